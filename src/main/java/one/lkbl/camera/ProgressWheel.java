/*
 * Draws a spinner arc whose length grows and shrinks spinsPerCycle times per spinDuration,
 * switching between the primary and secondary colour at each spin boundary. Each onDraw calls
 * updateAnimation to advance the time-based state, and while spinning that method posts another
 * invalidate, so drawing drives the animation loop. requestStop lets the current spin run to its
 * boundary, where onLoopCompleted notifies the listener and ends the loop. startSpinning resumes
 * from the stored fraction. onSizeChanged must run before drawing gives a visible arc, because it
 * sets the square bounds and the stroke paint that onDraw uses.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ProgressWheel extends View {
    /**
     * Fraction of the current cycle, from 0 to 1; startSpinning uses it to back-date startTime so
     * a resumed wheel continues where it stopped.
     */
    private float progressFraction;
    /**
     * Position within the current spin, from 0 to 1, after updateAnimation subtracts the spins
     * already completed in this cycle.
     */
    private float spinProgress;

    /**
     * Interface for callbacks when the spinning has finished
     */
    public interface OnSpinCompleteListener {
        /**
         * Called when a spin has ended after a stop request
         */
        void onComplete();
    }

    private OnSpinCompleteListener completionListener;

    private int viewHeight = 0;
    private int viewWidth = 0;

    /**
     * Only a starting value; the constructor replaces it with a size taken from the screen
     * diagonal.
     */
    private int barWidth = 10;

    protected int barColor = 0xff1976d2;
    protected int secondaryBarColor = 0xff1976d2;
    protected boolean isPrimaryColor = true;

    private Paint paint = new Paint();
    private RectF circleBounds = new RectF();

    /**
     * Uptime in milliseconds when the current cycle began, as read by SystemClock.uptimeMillis.
     */
    private float startTime = 0.0f;

    /**
     * Spin boundaries already passed in this cycle, so that onLoopCompleted fires once per
     * boundary and not on every frame.
     */
    private int completedLoops = 0;
    /**
     * The duration of one full cycle in ms
     */
    private float spinDuration = 4000;
    /**
     * Number of spins that occur during one cycle; the colour switches after each spin
     */
    private float spinsPerCycle = 3.0f;

    /**
     * Whether the drawing loop is running
     */
    private boolean isSpinning = true;

    /**
     * If this is set, the spinning stops when the next spin completes.
     */
    private boolean stopRequested = false;

    /**
     * With factor 1.5 the accelerate curve is t cubed and the decelerate curve is 1 minus (1 minus
     * t) cubed; onDraw uses both to shape the arc.
     */
    AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator(1.5f);
    DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));

        float width = Resources.getSystem().getDisplayMetrics().widthPixels;
        float height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Stroke width is 0.7% of the screen diagonal; for 1080 x 1920 the diagonal is about 2203
        // px, giving 15.
        barWidth = Math.round((float) Math.sqrt(width * width + height * height) * 0.007f);
    }

    private void loadAttributes(TypedArray a) {
        for (int i = 0; i < a.getIndexCount(); i++) {
            int index = a.getIndex(i);

            switch (index) {
                case R.styleable.ProgressWheel_wheelColor:
                    barColor = a.getColor(index, 0);
                    break;
                case R.styleable.ProgressWheel_wheelSecondaryColor:
                    secondaryBarColor = a.getColor(index, 0);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray is recycled here, so it must not be read after this call.
        a.recycle();
    }

    private void updatePaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(isPrimaryColor ? barColor : secondaryBarColor);
    }

    private void updateBounds() {
        int minValue = Math.min(viewWidth, viewHeight);

        // The square is centred, and insetting by half the bar width keeps the stroke, which is
        // centred on the path, inside the view.
        float xOffset = (viewWidth - minValue) / 2.0f + barWidth / 2.0f;
        float yOffset = (viewHeight - minValue) / 2.0f + barWidth / 2.0f;

        circleBounds = new RectF(xOffset,
                                 yOffset,
                                 this.getWidth() - xOffset,
                                 this.getHeight() - yOffset);
    }

    private void updateAnimation() {
        if (!isSpinning) return;

        float timeElapsed = (SystemClock.uptimeMillis() - startTime);

        // With the defaults, at 2000 ms progressFraction is 0.5 and spinProgress is 1.5. The third
        // boundary at 4000 ms is taken by this branch, which restarts the cycle and counts the
        // boundary there.
        if (timeElapsed >= spinDuration) {
            // Completed a full cycle
            resetAnimation();
            onLoopCompleted();

        } else {
            progressFraction = timeElapsed / spinDuration; // value from 0 to 1
            spinProgress = spinsPerCycle * progressFraction; // value from 0 to spinsPerCycle
            int temp = (int) spinProgress;
            // The boundaries at 1/3 and 2/3 of a cycle raise the truncated spin count above
            // completedLoops exactly once each, which toggles the colour.
            if (temp > completedLoops) {
                completedLoops = temp;
                onLoopCompleted();
            }
            spinProgress -= completedLoops;
        }

        // Scheduling the next frame from inside drawing keeps the wheel animating; once isSpinning
        // is false, no further frames are posted.
        postInvalidate();
    }

    private void onLoopCompleted() {
        isPrimaryColor = !isPrimaryColor;
        paint.setColor(isPrimaryColor ? barColor : secondaryBarColor);

        if (stopRequested) {
            if (completionListener != null) {
                completionListener.onComplete();
            }
            // Together with the subtraction of completedLoops that follows in updateAnimation,
            // flooring leaves spinProgress at 0, so the arc is drawn with zero sweep.
            spinProgress = (float) Math.floor(spinProgress);
            isSpinning = false;
            stopRequested = true;
        }
    }

    public void resetAnimation() {
        startTime = SystemClock.uptimeMillis();
        progressFraction = 0;
        spinProgress = 0;
        completedLoops = 0;
    }

    public void setCompletionListener(OnSpinCompleteListener listener) {
        this.completionListener = listener;
    }

    public void startSpinning() {
        isSpinning = true;
        stopRequested = false;
        // Example: stopped at fraction 0.25 of a 4000 ms cycle, startTime is set 1000 ms in the
        // past, so the next frame computes 0.25 again.
        startTime = SystemClock.uptimeMillis() - progressFraction * spinDuration; // correct startTime for the currently passed fraction
        postInvalidate();
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the spinner progress
        updateAnimation();
        // At the ends of a spin both curves give the same value, so the sweep is 0. At
        // spinProgress 0.5 the sweep is 0.875 minus 0.125 = 0.75, or 270 degrees.
        float size = decelerateInterpolator.getInterpolation(spinProgress) - accelerateInterpolator.getInterpolation(spinProgress); // value from 0 to 1
        // Canvas angles start at three o'clock, so subtracting 90 starts the arc at the top.
        // Example: fraction 0.5 and spinProgress 0.5 give (0.5 + 0.125) * 360 - 90 = 135 degrees.
        canvas.drawArc(circleBounds, (progressFraction + accelerateInterpolator.getInterpolation(spinProgress)) * 360.0f - 90, size * 360, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        int widthSize = viewWidth - getPaddingLeft() - getPaddingRight();
        int heightSize = viewHeight - getPaddingTop() - getPaddingBottom();
        int size;

        // Keep the wheel square: the smaller side if both are constrained, else the larger one
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(heightSize, widthSize);
        } else {
            size = Math.max(heightSize, widthSize);
        }
        setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        viewWidth = width;
        viewHeight = height;

        updateBounds();
        // The bounds and stroke width must match the new size before the next onDraw, which is
        // requested just below.
        updatePaint();
        invalidate();
    }
}
