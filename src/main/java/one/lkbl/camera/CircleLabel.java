/*
 * Draws a filled circle with a soft drop shadow, clips whatever a subclass paints to that circle,
 * and can shrink while pressed as touch feedback. The constructor reads XML attributes, sets up
 * the paints and installs the touch listener only when touch feedback is on. onMeasure makes the
 * view square and derives the blur radius from the display size. onSizeChanged then works out
 * center and radius and marks the view dirty, and onDraw rebuilds the offscreen bitmaps when dirty
 * before compositing circle, content, mask and shadow. Subclasses draw their content by overriding
 * drawContent.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class CircleLabel extends View {

    Canvas canvas;
    /**
     * Stays null until computeLayout runs with a non-zero size, so drawing depends on
     * onSizeChanged having run first.
     */
    protected PointF center;
    protected float radius;
    private int height = 0;
    private int width = 0;
    private Bitmap buffer;
    private Bitmap shadowBitmap;
    private float displaySize = 0;
    private Bitmap maskBitmap;

    /**
     * Scales the radius of the fill, shadow and mask alike; 1 draws the full circle, 0.5 a circle
     * of half the radius.
     */
    protected float circleProgress = 1f;
    /**
     * Fractions of halfSpan: an x of 0.5 with a halfSpan.x of 100 moves the center 50 pixels
     * right.
     */
    protected PointF circleOffset = new PointF(0f, 0f);
    protected PointF halfSpan = new PointF(0f, 0f);
    protected int circleColor = 0xFF1976D2;
    /**
     * Replaced in onMeasure; the initial 6 only reaches the shadow filter built in initPaints
     * before the first layout.
     */
    protected float blurRadius = 6f;
    protected float shadowAlpha = .4f;

    private Paint maskPaint = new Paint();
    private Paint clearPaint = new Paint();
    private Paint shadowPaint = new Paint();
    private Paint circlePaint = new Paint();

    boolean touchEnabled = false;
    boolean pressed = false;
    /**
     * When true, release overshoots back to full size and clicks at once; when false, a linear 100
     * ms return runs and the click is posted after it.
     */
    boolean quickRelease = true;

    /**
     * Set on a size or progress change so the next onDraw recreates the bitmaps.
     */
    protected boolean dirty = true;

    DecelerateInterpolator pressInterpolator = new DecelerateInterpolator();
    OvershootInterpolator releaseInterpolator = new OvershootInterpolator(2f);
    LinearInterpolator linearInterpolator = new LinearInterpolator();
    private float pressScale = 0.9f;

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent e) {
            // swallow consumes down, move, up and cancel and lets other actions through; action
            // runs the release animation, and execClick also performs the click.
            boolean swallow = true,
                    action = false,
                    execClick = false;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A non-clickable view never enters the pressed state, so its later up event
                    // neither animates nor clicks.
                    if (isClickable()) {
                        animate().setDuration(100).setInterpolator(pressInterpolator).scaleX(pressScale).scaleY(pressScale);
                        pressed = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!pressed) break;
                    // r is in parent coordinates while the event's x and y are view-local, so the
                    // view's left and top are added before the test.
                    Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // Moving outside the view cancels the press without clicking
                    if (!r.contains(v.getLeft() + (int) e.getX(), v.getTop() + (int) e.getY())) {
                        pressed = false;
                        action = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        execClick = true;
                        action = true;
                    }
                    else
                        action = false;
                    pressed = false;
                    break;
                // A parent taking over the gesture ends the press without clicking.
                case MotionEvent.ACTION_CANCEL:
                    action = pressed;
                    pressed = false;
                    break;
                default:
                    swallow = false;
            }

            if (action) {
                if (execClick && !quickRelease) {
                    animate().setDuration(100).setInterpolator(linearInterpolator).scaleX(1f).scaleY(1f);
                    if (execClick) {
                        // The delay matches the 100 ms scale-back, so the click fires once the
                        // view is back at full size.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    v.performClick();
                                } catch (IllegalStateException ex) {
                                    Log.e("LKBL", "CircleLabel.onTouchListener: " + ex.getMessage());
                                }
                            }
                        }, 100);
                    }
                }
                else {
                    animate().setDuration(200).setInterpolator(releaseInterpolator).scaleX(1f).scaleY(1f);
                    if (execClick) {
                        try {
                            v.performClick();
                        } catch (IllegalStateException ex) {
                            Log.e("LKBL", "CircleLabel.onTouchListener: " + ex.getMessage());
                        }
                    }
                }
            }

            return swallow;
        }
    };

    public CircleLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context.obtainStyledAttributes(attrs, R.styleable.CircleLabel));

        initPaints();

        if (touchEnabled)
            setOnTouchListener(touchListener);
    }

    /**
     * The array is recycled at the end and must not be read afterwards.
     */
    private void applyAttributes(TypedArray arr) {
        // Only attributes actually set are visited, so the getter defaults rarely apply.
        for (int i=0; i<arr.getIndexCount(); i++) {
            int attr = arr.getIndex(i);
            switch (attr) {
                case R.styleable.CircleLabel_circleColor:
                    circleColor = arr.getColor(attr, 0);
                    break;
                case R.styleable.CircleLabel_touchFeedback:
                    touchEnabled = arr.getBoolean(attr, false);
                    break;
                case R.styleable.CircleLabel_quickRelease:
                    quickRelease = arr.getBoolean(attr, false);
                    break;
                case R.styleable.CircleLabel_circleOffsetX:
                    circleOffset.x = arr.getFloat(attr, 0);
                    break;
                case R.styleable.CircleLabel_circleOffsetY:
                    circleOffset.y = arr.getFloat(attr, 0);
                    break;
                case R.styleable.CircleLabel_pressScale:
                    pressScale = arr.getFloat(attr, pressScale);
                    break;
                default:
                    break;
            }
        }

        arr.recycle();
    }

    private boolean hasSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    private void computeLayout() {
        if (!hasSize()) {
            return;
        }
        // Worked case, 300 by 200 with no padding, zero offset and a blur of 5: wExtra is 100,
        // both halfSpans are 100, radius 100 and center (200, 100), so the circle sits against the
        // right edge; the final radius is 100 minus 10, or 90.
        int shortSide = Math.min(width, height);
        float wExtra = width - shortSide;
        float hExtra = height - shortSide;
        halfSpan.x = (getWidth() - wExtra - getPaddingLeft() - getPaddingRight()) / 2f;
        halfSpan.y = (getHeight() - hExtra - getPaddingBottom() - getPaddingTop()) / 2f;
        float hOffset = circleOffset.x * halfSpan.x,
                vOffset = circleOffset.y * halfSpan.y;
        radius = Math.min(halfSpan.x, halfSpan.y);
        center = new PointF(wExtra + getPaddingLeft() + radius + hOffset,
                hExtra + getPaddingTop() + radius + vOffset);
        // The radius widens by the size of each offset, taking the smaller of the two sides.
        radius = Math.min(halfSpan.x + Math.abs(hOffset), halfSpan.y + Math.abs(vOffset));
        // Shrinks by twice the blur radius so the blurred shadow edge still fits inside the view.
        radius -= blurRadius * 2f;

        // Rebuilt here because onMeasure may have changed blurRadius after initPaints made the
        // first filter.
        shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
    }

    private void buildBuffers() {
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);
        buildShadow();
        buildMask();
    }

    private void buildShadow() {
        shadowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas shadowCanvas = new Canvas(shadowBitmap);
        shadowCanvas.drawCircle(center.x, center.y, (circleProgress) * radius, shadowPaint);
    }

    /**
     * An opaque circle with the same geometry as the fill, used in onDraw as the DST_IN source.
     */
    private void buildMask() {
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawCircle(center.x, center.y, (circleProgress) * radius, maskPaint);
    }

    protected void initPaints() {
        maskPaint.setColor(0xFF000000);
        maskPaint.setAntiAlias(true);

        clearPaint.setColor(0xFF000000);
        clearPaint.setAntiAlias(true);
        // DST_IN keeps buffer pixels only where the mask is opaque, clipping whatever drawContent
        // painted outside the circle.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shadowPaint.setColor(SharedState.argbColor(shadowAlpha, 0f, 0f, 0f));
        shadowPaint.setAntiAlias(true);
        shadowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));

        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
    }

    /**
     * Called after the circle is painted into the buffer and before masking, so its output is
     * clipped to the circle.
     */
    protected void drawContent(Canvas canvas) {

    }

    public float getCircleAnimationProgress() {
        return circleProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasSize()) {
            return;
        }
        if (buffer == null || dirty) {
            buildBuffers();
            dirty = false;
        }
        this.canvas.drawCircle(center.x, center.y, (circleProgress) * radius, circlePaint);
        drawContent(this.canvas);
        this.canvas.drawBitmap(maskBitmap, 0, 0, clearPaint);
        // The shadow goes underneath, shifted down by half the blur radius, and the masked buffer
        // is drawn over it.
        canvas.drawBitmap(shadowBitmap, 0, blurRadius / 2f, null);
        canvas.drawBitmap(buffer, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth(),
                h = getMeasuredHeight();
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        int size;
        int hMode = MeasureSpec.getMode(heightMeasureSpec),
                wMode = MeasureSpec.getMode(widthMeasureSpec);

        // With no limit on one side the larger side is used, otherwise the smaller one.
        if (hMode == MeasureSpec.UNSPECIFIED || wMode == MeasureSpec.UNSPECIFIED)
            size = Math.max(h, w);
        else
            size = Math.min(h, w);


        // A displaySize of 0 falls back to the screen diagonal in pixels; a 1080 by 1920 screen
        // gives about 2203, so a blur radius of about 12.2.
        float screenDiagonal = displaySize;
        if (screenDiagonal == 0) {
            screenDiagonal = (float)Math.sqrt(getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().widthPixels + getResources().getDisplayMetrics().heightPixels * getResources().getDisplayMetrics().heightPixels);
        }
        blurRadius = screenDiagonal / 180f;

        // Example: an exact 400 by 300 spec with 10 px padding on every side leaves 380 and 280,
        // the smaller 280 wins, and the view measures 300 by 300.
        setMeasuredDimension(getPaddingLeft() + size + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Layout is recomputed before marking dirty so the next draw builds its bitmaps with the
        // new geometry.
        computeLayout();
        dirty = true;
    }

    /**
     * postInvalidate allows calls from outside the UI thread; each call forces a full bitmap
     * rebuild on the next draw.
     */
    public void setCircleAnimationProgress(float progress) {
        this.circleProgress = progress;
        dirty = true;
        postInvalidate();
    }

    /**
     * Only the fill paint changes, and the fill is redrawn on every onDraw, so no rebuild is
     * needed.
     */
    public void setCircleColor(int color) {
        circleColor = color;
        circlePaint.setColor(circleColor);
        invalidate();
    }

    /**
     * Keeps the passed PointF itself and neither recomputes layout nor marks dirty, so it takes
     * effect at the next size change.
     */
    public void setCircleOffset(PointF circleOffset) {
        this.circleOffset = circleOffset;
    }

    public void setDisplaySize(float displaySize) {
        this.displaySize = displaySize;
    }
}
