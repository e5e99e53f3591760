/*
 * Exercises two custom views without an activity: ProgressWheel's completion callback after a stop
 * request, and CircleLabel's rules for when a touch counts as a click. Views are laid out and
 * drawn by hand on bitmap canvases, and the calls counter records each callback or click.
 */
package one.lkbl.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ViewsTest extends AppTest {
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * Steps the main looper by 50 ms between draws, so both posted work and per-draw progress move
     * the wheel over the given time.
     */
    private void spin(ProgressWheel wheel, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            wheel.draw(canvas);
        }
    }

    @Test
    public void progressWheelCallsItsListenerOnceTheSpinAfterAStopRequestEnds() {
        // Three seconds of spinning alone never call the listener; after requestStop, it must be
        // called exactly once.
        ProgressWheel wheel = new ProgressWheel(app, null);
        wheel.layout(0, 0, 50, 50);
        wheel.setCompletionListener(calls::incrementAndGet);
        wheel.startSpinning();
        spin(wheel, 3000);
        assertEquals(0, calls.get());
        wheel.requestStop();
        spin(wheel, 3000);
        assertEquals(1, calls.get());
    }

    @Test
    public void circleLabelClicksOnReleaseUnlessMovedOutOrNotClickable() {
        // The touchFeedback attribute is set to true through a built attribute set.
        CircleLabel label = new CircleLabel(app, Robolectric.buildAttributeSet().addAttribute(R.attr.touchFeedback, "true").build());
        label.layout(0, 0, 100, 100);
        label.setOnClickListener(view -> calls.incrementAndGet());
        touch(label, MotionEvent.ACTION_DOWN, 50, 50);
        touch(label, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, calls.get());

        // Moving to x 150, outside the 100 px width, cancels the click that the release would
        // make.
        touch(label, MotionEvent.ACTION_DOWN, 50, 50);
        touch(label, MotionEvent.ACTION_MOVE, 150, 50);
        touch(label, MotionEvent.ACTION_UP, 150, 50);
        assertEquals(1, calls.get());

        // After a cancel event, a later release counts as no click.
        touch(label, MotionEvent.ACTION_DOWN, 50, 50);
        touch(label, MotionEvent.ACTION_CANCEL, 50, 50);
        touch(label, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, calls.get());

        label.setClickable(false);
        touch(label, MotionEvent.ACTION_DOWN, 50, 50);
        touch(label, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, calls.get());

        // A zero-height layout must still draw without throwing.
        label.layout(0, 0, 100, 0);
        label.draw(new Canvas(Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888)));
    }
}
