/*
 * Tests PromptScheduler's counting rules with a subclass whose showDialog only counts the call and
 * returns a fixed answer instead of showing anything. The scheduler keeps its tries, next
 * threshold and last display time in the "TEST" SharedPreferences file, which the tests read and
 * change directly. The action counter shows when the scheduler ran the action itself.
 */
package one.lkbl.camera;

import android.content.Context;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PromptSchedulerTest extends AppTest {
    private final AtomicInteger shown = new AtomicInteger();
    private final AtomicInteger actions = new AtomicInteger();
    private final Runnable action = actions::incrementAndGet;

    /**
     * Constructed with the arguments 3, 4 and 6; the tests show that the third call brings the
     * first dialog and that later thresholds are drawn from 4 up to but not including 6.
     */
    private PromptScheduler scheduler(long interval, boolean accept) {
        return new PromptScheduler("TEST", 3, 4, 6, interval, app) {
            @Override
            protected boolean showDialog(Runnable action) {
                shown.incrementAndGet();
                return accept;
            }
        };
    }

    private int tries() {
        return app.getSharedPreferences("TEST", Context.MODE_PRIVATE).getInt("triesCount", -1);
    }

    @Test
    public void showsOnTheFirstThresholdThenAfterMinToMaxTries() {
        // The third call shows the dialog, and this stub never runs the action it receives, so
        // only the first two calls add to actions. An accepted dialog resets the tries to 0.
        PromptScheduler prompt = scheduler(0, true);
        prompt.show(action, false);
        prompt.show(action, false);
        assertEquals(0, shown.get());
        prompt.show(action, false);
        assertEquals(1, shown.get());
        assertEquals(2, actions.get());
        assertEquals(0, tries());
        int next = app.getSharedPreferences("TEST", 0).getInt("nextTry", 0);
        assertTrue(next >= 4 && next < 6);
    }

    @Test
    public void waitsForTheIntervalAndPassiveCallsOnlyCount() {
        // A second argument of true only counts the call: once the 60 s interval has passed, the
        // fifth, passive call raises the tries to 5 but shows nothing, and the next non-passive
        // call shows the dialog.
        PromptScheduler prompt = scheduler(60000, true);
        for (int i = 0; i < 4; i++) {
            prompt.show(action, i % 2 == 0);
        }
        assertEquals(0, shown.get());
        app.getSharedPreferences("TEST", 0).edit().putLong("timeOfLastDisplay", System.currentTimeMillis() - 61000).commit();
        prompt.show(action, true);
        assertEquals(0, shown.get());
        assertEquals(5, tries());
        prompt.show(action, false);
        assertEquals(1, shown.get());
    }

    @Test
    public void aRefusedDialogKeepsTheTriesAndNeverShowAgainStopsCounting() {
        // A refused dialog keeps the tries at 3 and the action still runs on every call. After
        // neverShowAgain, calls only run the action and leave the counter unchanged.
        PromptScheduler prompt = scheduler(0, false);
        for (int i = 0; i < 3; i++) {
            prompt.show(action, false);
        }
        assertEquals(1, shown.get());
        assertEquals(3, actions.get());
        assertEquals(3, tries());
        prompt.neverShowAgain();
        prompt.show(action, false);
        assertEquals(1, shown.get());
        assertEquals(4, actions.get());
        assertEquals(3, tries());
    }
}
