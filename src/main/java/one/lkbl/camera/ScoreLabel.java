/*
 * Displays an Annotation's score in a circular label. Zoomed out, the score is drawn as an integer
 * part and a decimal part with a stepped glow behind them. Zoomed in, it is drawn as a rounded
 * score out of 10, with a caption and a tinted icon. showScore stores the annotation and either
 * sets scoreValue directly or animates it with ObjectAnimator through setScoreValue, which
 * redraws. slideIn and slideOut move the view from or toward its aligned parent edge. zoomIn saves
 * the current geometry, animates to a centred square and then commits new layout params; zoomOut
 * animates back and restores the saved geometry. Layout code casts to RelativeLayout parent and
 * params.
 */
package one.lkbl.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class ScoreLabel extends CircleDrawableLabel {
    /**
     * The annotation being shown; drawScoreText and drawContent read it, so showScore must set it
     * before a zoomed-in draw.
     */
    private Annotation scoreObject;
    /**
     * The number drawn when zoomed out; it can differ from the annotation's score while showScore
     * animates it.
     */
    private float scoreValue;

    private Paint valuePaint;
    private Paint glowValuePaint;
    private Paint labelPaint;
    private Paint glowLabelPaint;

    /**
     * glowSize is the glow depth as a fraction of radius. glowFalloff is the total amount, on a 0
     * to 1 scale, by which each colour channel darkens across the glow layers.
     */
    private float glowSize = 0.25f;
    private float glowFalloff = 0.1f;
    private float decimalGap = 1.0f;

    /**
     * Offset of the zoomed-out number from the centre, in units of radius.
     */
    protected PointF textOffset = new PointF(0, 0);
    protected float integerSizeRatio = .65f;
    protected float decimalSizeRatio = .5f;

    /**
     * The saved fields hold the geometry from the last zoomIn, and zoomOut restores them.
     */
    private boolean zoomedIn = false;
    private int savedWidth = 0;
    private int savedLeft = 0;
    private int savedTop = 0;
    private int savedLeftMargin = 0;
    private int savedRightMargin = 0;
    private int savedTopMargin = 0;
    private int savedBottomMargin = 0;

    public ScoreLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context.obtainStyledAttributes(attrs, R.styleable.ScoreLabel));
    }

    /**
     * Sets the sizes used only by the zoomed-in layout; the value paint is fixed at 0.3 of the
     * scaled radius.
     */
    private void applyTextScale(float labelRatio) {
        valuePaint.setTextSize(0.3f * circleProgress * radius);
        labelPaint.setTextSize(labelRatio * circleProgress * radius);
    }

    private void applyAttributes(TypedArray a) {
        for (int i = 0; i < a.getIndexCount(); i++) {
            int index = a.getIndex(i);

            switch (index) {
                case R.styleable.ScoreLabel_integerSizeRatio:
                    integerSizeRatio = a.getFloat(index, 0);
                    break;
                case R.styleable.ScoreLabel_decimalSizeRatio:
                    decimalSizeRatio = a.getFloat(index, 0);
                    break;
                case R.styleable.ScoreLabel_textOffsetX:
                    textOffset.x = a.getFloat(index, 0);
                    break;
                case R.styleable.ScoreLabel_textOffsetY:
                    textOffset.y = a.getFloat(index, 0);
                    break;
                default:
                    break;
            }
        }

        a.recycle();
    }

    private void updateTextSizes() {
        valuePaint.setTextSize(integerSizeRatio * circleProgress * radius);
        glowValuePaint.setTextSize(integerSizeRatio * circleProgress * radius);
        float[] decimalSize = new float[4];
        valuePaint.getTextWidths("0.00", decimalSize);
        // This is the distance from the end of "0." to the centre of "0.00". Example: a "0" of 10
        // px and a "." of 4 px give 34 / 2 - 14 = 3, so the decimals start 3 px left of the centre
        // point.
        decimalGap = (decimalSize[0] + decimalSize[1] + decimalSize[2] + decimalSize[3]) / 2 - decimalSize[0] - decimalSize[1]; // gap between the end of the integer part and the text centre
        labelPaint.setTextSize(decimalSizeRatio * circleProgress * radius);
        glowLabelPaint.setTextSize(decimalSizeRatio * circleProgress * radius);
    }

    @Override
    protected void initPaints() {
        super.initPaints();

        valuePaint = new Paint();
        valuePaint.setColor(0xffffffff);
        valuePaint.setAntiAlias(true);

        glowValuePaint = new Paint();
        glowValuePaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(0xffffffff);
        labelPaint.setAntiAlias(true);

        glowLabelPaint = new Paint();
        glowLabelPaint.setAntiAlias(true);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Zoomed out, only the number is drawn; zoomed in, a sentence with a caption is drawn
        // instead.
        if (!zoomedIn) {
            drawScoreWithGlow(canvas);
        } else {
            String label;
            boolean outside = true;
            // A face, not a full body, draws its label with the larger value paint; other labels
            // use the label paint.
            if (scoreObject instanceof Stroke) {
                Stroke sObj = (Stroke) scoreObject;
                if (!sObj.isFullBody()) {
                    outside = false;
                    label = getResources().getText(R.string.likes_for_you).toString();
                } else {
                    label = getResources().getText(R.string.likes_for_picture).toString();
                }
            } else {
                label = getResources().getText(R.string.likes_for_couple).toString();
            }
            drawScoreText(canvas, label, outside);
        }
    }

    void drawScoreText(Canvas canvas, String label, boolean outside) {
        // Overrides the sizes updateTextSizes set; each drawing path sets its own sizes first.
        applyTextScale(0.2f);

        // The zoomed-in layout shows the score rounded to a whole number, followed by the out-of
        // text and " 10".
        String score = String.format("%d ", Math.round(scoreObject.getScore()));
        String outOf = getResources().getText(R.string.out_of).toString();

        float scoreLen = valuePaint.measureText(score);
        float outOfLen = labelPaint.measureText(outOf);
        float scoreOutOfLen = scoreLen + outOfLen + valuePaint.measureText(" 10");

        // The three pieces are measured together so their combined line is centred horizontally.
        float startX = center.x - scoreOutOfLen / 2;
        // Subtracting half of descent plus ascent centres the text vertically. The score line is
        // centred half a radius above the view centre, and the caption below is centred on the
        // centre itself.
        float scoreY = center.y - radius / 2 - (valuePaint.descent() + valuePaint.ascent()) / 2;
        canvas.drawText(score, startX, scoreY, valuePaint);
        canvas.drawText(outOf, startX + scoreLen, scoreY, labelPaint);
        canvas.drawText(" 10", startX + scoreLen + outOfLen, scoreY, valuePaint);

        Paint fPaint = outside ? labelPaint : valuePaint;
        float textStartX = center.x - fPaint.measureText(label) / 2;
        float textStartY = center.y - (fPaint.descent() + fPaint.ascent()) / 2;
        canvas.drawText(label, textStartX, textStartY, fPaint);

        if (icon != null) {
            // 0.6 * radius / sqrt 2 is the side of a square inscribed in a circle of radius 0.3 *
            // radius. With a radius of 100 this gives 42 px.
            int iconSize = (int) Math.round(radius * 0.6f / Math.sqrt(2));
            int left = Math.round(center.x - iconSize / 2);
            int top = Math.round(textStartY + radius * 0.45f - iconSize / 2);
            // SRC_ATOP tints the icon's opaque pixels with the label colour.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);
        }
    }

    /**
     * Slide the label into view.
     *
     * @param listener notified about the animation, may be null
     */
    public void slideIn(Animation.AnimationListener listener) {
        setVisibility(VISIBLE);
        PointF direction = slideDirection();
        // Offsets are in units of the view's own size. A label aligned to the parent's left starts
        // one width to its left; otherwise it starts one width to its right, so it enters from the
        // edge it is aligned to.
        TranslateAnimation t = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -direction.x, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -direction.y, Animation.RELATIVE_TO_SELF, 0.0f);
        t.setInterpolator(new DecelerateInterpolator());
        t.setDuration(400);
        if (listener != null) {
            t.setAnimationListener(listener);
        }
        startAnimation(t);
    }

    /**
     * Show the score; when animating, slide the label into view and animate the score value.
     */
    public void showScore(Annotation score, boolean animate, final Runnable onDone) {
        setVisibility(VISIBLE);
        scoreObject = score;
        if (animate) {
            // ObjectAnimator given a single end value reads the start value through getScoreValue,
            // so resetting to 0 makes the count run up from 0.
            scoreValue = 0;

            setClickable(false);

            // The property name maps to setScoreValue, which redraws on each animation frame.
            ObjectAnimator a = ObjectAnimator.ofFloat(this, "scoreValue", score.getScore());
            a.setInterpolator(new DecelerateInterpolator());
            a.setDuration(800);
            a.start();

            // Clicks stay disabled until the slide finishes, and only then is onDone run.
            slideIn(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation a) {
                    setClickable(true);
                    if (onDone != null) onDone.run();
                }
            });
        } else {
            // Without animation, onDone runs at once; visibility is set, but no slide is started.
            setScoreValue(score.getScore());
            if (onDone != null) onDone.run();
        }
    }

    PointF slideDirection() {
        // Each axis is -1 unless the label is aligned to the parent's left or top edge, in which
        // case it becomes 1; slideIn and slideOut negate these values.
        PointF p = new PointF(-1.0f, -1.0f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if (layoutParams.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
            p.x = 1.0f;
        }
        if (layoutParams.getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0) {
            p.y = 1.0f;
        }
        return p;
    }

    void drawScoreWithGlow(Canvas canvas) {
        updateTextSizes();

        String score;

        // Values from 9.995 upward would round to 10.00 with two decimals, so "10.0" is used
        // instead; the split below then gives "10" and ".0".
        if (scoreValue >= 9.995)
            score = "10.0";
        else
            score = String.format("%.2f", scoreValue);

        if (score.length() < 4)
            score += "0";

        // The first two characters hold the digit and the decimal point, such as "7." from "7.46",
        // and are drawn larger with valuePaint; the next two are drawn with labelPaint.
        String intPart = score.substring(0, 2);
        String realPart = score.substring(2, 4);

        float[] decimalSize = new float[4];
        valuePaint.getTextWidths(intPart, decimalSize);

        float saveX = center.x + textOffset.x * radius;
        float saveY = center.y + textOffset.y * radius;
        // The decimals start decimalGap left of the anchor, and the integer part ends where they
        // start. For "10" both parts shift right by half a digit width, keeping the wider number
        // centred.
        float saveXStart = saveX - decimalGap - decimalSize[0] - decimalSize[1];
        float saveXCenter = saveX - decimalGap;
        if (scoreValue >= 9.995) {
            saveXStart += decimalSize[1] / 2;
            saveXCenter += decimalSize[1] / 2;
        }
        // Subtracting half of descent plus ascent centres the glyphs on saveY. Example: ascent -30
        // and descent 8 put the baseline 11 px below saveY.
        float saveYStart = saveY - (valuePaint.descent() + valuePaint.ascent()) / 2.f;

        float y = glowSize * radius;

        float r = (float) Color.red(circleColor) / 255;
        float g = (float) Color.green(circleColor) / 255;
        float b = (float) Color.blue(circleColor) / 255;

        // Example: a radius of 100 gives 25 one-pixel layers, with each channel lowered by 0.004
        // per layer. The farthest layer, drawn first, keeps the circle colour, and each closer
        // layer, drawn on top, is darker.
        float offset = glowFalloff / y;

        // Draw the text repeatedly with a diagonal offset and darkening colour to form the glow
        while (y > 0) {
            int glowColor = SharedState.rgbColor(r, g, b);
            glowValuePaint.setColor(glowColor);
            glowLabelPaint.setColor(glowColor);

            canvas.drawText(intPart, saveXStart + y, saveYStart + y, glowValuePaint);
            canvas.drawText(realPart, saveXCenter + y, saveYStart + y, glowLabelPaint);

            y -= 1;
            r = Math.max(0.0f, r - offset);
            g = Math.max(0.0f, g - offset);
            b = Math.max(0.0f, b - offset);

        }

        // The white number is drawn last, so it lies over every glow layer.
        canvas.drawText(intPart, saveXStart, saveYStart, valuePaint);
        canvas.drawText(realPart, saveXCenter, saveYStart, labelPaint);
    }

    public void slideOut(Animation.AnimationListener listener) {
        // The view is hidden before the slide starts, so it stays hidden once the slide ends.
        setVisibility(INVISIBLE);
        PointF direction = slideDirection();
        TranslateAnimation t = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -direction.x,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -direction.y);
        t.setInterpolator(new AccelerateDecelerateInterpolator());
        t.setDuration(400);
        if (listener != null) {
            t.setAnimationListener(listener);
        }
        startAnimation(t);
    }

    public void toggleZoom() {
        if (zoomedIn)
            zoomOut();
        else
            zoomIn();
    }

    public void zoomIn() {
        zoomedIn = true;
        setClickable(false);
        // Geometry saved here is what zoomOut restores, so zooming out relies on a prior
        // zoom-in.
        savedWidth = getWidth();
        savedLeft = getLeft();
        savedTop = getTop();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        savedLeftMargin = params.leftMargin;
        savedRightMargin = params.rightMargin;
        savedTopMargin = params.topMargin;
        savedBottomMargin = params.bottomMargin;
        final RelativeLayout parent = (RelativeLayout) getParent();
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();
        // Example: a 1080 x 1920 parent gives a target size of 810, and a 270 px label then scales
        // by 3.
        final int size = Math.round(Math.min(parentWidth, parentHeight) * 0.75f);
        float scaleFactor = ((float) size) / getWidth();

        // The translation centres the view at its current size; the scale then grows it about its
        // own centre.
        int xDest = parentWidth / 2 - getWidth() / 2;
        int yDest = parentHeight / 2 - getHeight() / 2;
        int xDelta = xDest - getLeft();
        int yDelta = yDest - getTop();

        TranslateAnimation xLinear = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, xDelta, TranslateAnimation.ABSOLUTE,
                0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
        // Each axis has its own interpolator with the flag reversed between x and y, and zoomOut
        // swaps them. AnimationSet(false) keeps these per-axis interpolators.
        xLinear.setInterpolator(new EaseInterpolator(true));

        TranslateAnimation yLinear = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                0.0f, TranslateAnimation.ABSOLUTE, yDelta);
        yLinear.setInterpolator(new EaseInterpolator(false));

        ScaleAnimation scale =
                new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        // The duration set on the AnimationSet applies to all three animations.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(xLinear);
        set.addAnimation(yLinear);
        set.setDuration(300);

        // The animation only moves the drawing; this listener sets the real margins and size so
        // the layout ends up where the animation finished.
        set.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                if (params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                    // The margin is measured from the edge the label is aligned to. For a 1080 px
                    // wide parent and a size of 810 it is 540 - 405 = 135.
                    params.rightMargin = parentWidth / 2 - size / 2;
                } else {
                    params.leftMargin = parentWidth / 2 - size / 2;
                }
                if (params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {
                    params.bottomMargin = parentHeight / 2 - size / 2;
                } else {
                    params.topMargin = parentHeight / 2 - size / 2;
                }
                params.width = size;
                params.height = size;
                // The animation is cleared before the new layout so its transform is not applied
                // on top of the new margins and size.
                clearAnimation();
                requestLayout();
                setClickable(true);
                invalidate();
            }
        });

        startAnimation(set);
    }

    public void zoomOut() {
        zoomedIn = false;
        setClickable(false);
        // This relies on the width saved by the last zoomIn.
        float scaleFactor = ((float) savedWidth) / getWidth();

        // Because the scale pivots on the centre, the shrunken left edge lands half the size
        // difference to the right of getLeft. Example: left 135, width 810, saved left 20 and
        // saved width 270 give 20 - 135 - 270 = -385.
        int xDelta = savedLeft - getLeft() - (getWidth() - savedWidth) / 2;
        int yDelta = savedTop - getTop() - (getWidth() - savedWidth) / 2;

        TranslateAnimation xLinear = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, xDelta, TranslateAnimation.ABSOLUTE,
                0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
        xLinear.setInterpolator(new EaseInterpolator(false));

        TranslateAnimation yLinear = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE,
                0.0f, TranslateAnimation.ABSOLUTE, yDelta);
        yLinear.setInterpolator(new EaseInterpolator(true));

        ScaleAnimation scale =
                new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(xLinear);
        set.addAnimation(yLinear);
        set.setDuration(300);

        set.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.rightMargin = savedRightMargin;
                params.leftMargin = savedLeftMargin;
                params.bottomMargin = savedBottomMargin;
                params.topMargin = savedTopMargin;
                params.width = savedWidth;
                // The saved width is used for both sides, so the label returns as a square.
                params.height = savedWidth;
                clearAnimation();
                requestLayout();
                setClickable(true);
                invalidate();
            }
        });

        startAnimation(set);
    }

    public Annotation getScoreObject() {
        return scoreObject;
    }

    public float getScoreValue() {
        return scoreValue;
    }

    public boolean getZoomedIn() {
        return zoomedIn;
    }

    /**
     * Animation frames from showScore call this setter, and each call schedules a redraw.
     */
    public void setScoreValue(float val) {
        scoreValue = val;
        postInvalidate();
    }

    /**
     * The PointF is stored, not copied, so later changes to it move the text on the next draw.
     */
    public void setTextOffset(PointF offset) {
        textOffset = offset;
    }
}
