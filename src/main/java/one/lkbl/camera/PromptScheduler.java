/*
 * On each show call, decides whether to display a dialog supplied by a subclass or just run the
 * caller's action. Its counters live in the named SharedPreferences file. A prompt is due once the
 * call count reaches a randomized threshold and, when an interval is set, enough time has passed
 * since the last display. Passive calls only count. When showDialog reports that it displayed, the
 * action is handed to it instead of being run here.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public abstract class PromptScheduler {
    private String prefsName;
    private int minTries;
    private int maxTries;
    private int firstTry;
    private long intervalMillis;
    protected Context context;

    public PromptScheduler(String prefsName, int firstTry, int minTries, int maxTries, long millis, Context context) {
        this.prefsName = prefsName;
        this.firstTry = firstTry;
        this.minTries = minTries;
        this.maxTries = maxTries;
        this.intervalMillis = millis;
        this.context = context;
    }

    public void neverShowAgain() {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("dontShowAgain", true);
        editor.apply();
    }

    public void show(Runnable action, boolean passiveShow) {

        // Prefs, Tries

        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // After neverShowAgain, the action runs directly and calls are no longer counted.
        if(preferences.getBoolean("dontShowAgain", false)) {
            if(action != null) {
                action.run();
            }
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        int triesCount = preferences.getInt("triesCount", 0);
        // Every call adds to the count, passive ones included.
        triesCount++;

        editor.putInt("triesCount", triesCount);

        // Time

        boolean intervalPassed = true;

        // 'intervalMillis' == 0 means interval not used.

        if(intervalMillis > 0) {
            Long lastDisplay = preferences.getLong("timeOfLastDisplay", 0);

            // 'lastDisplay' == 0 means the prompt was never displayed.

            if(lastDisplay == 0) {
                lastDisplay = System.currentTimeMillis();
                editor.putLong("timeOfLastDisplay", lastDisplay);
            }

            if(System.currentTimeMillis() - lastDisplay > intervalMillis) {
                intervalPassed = true;
            }

            else {
                intervalPassed = false;
            }
        }

        // Show

        boolean admitShow = false;
        int nextTry = preferences.getInt("nextTry", firstTry);

        // Example: with firstTry 3 and no interval, the third call tries the dialog if that call
        // is not passive.
        if(intervalPassed && triesCount >= nextTry && !passiveShow) {
            admitShow = true;

            if(admitShow) {
                admitShow = showDialog(action);

                if(admitShow) {
                    // nextInt(maxTries - minTries) gives minTries up to maxTries - 1, e.g. 5..9
                    // for 5 and 10. maxTries must exceed minTries, or nextInt throws. The count
                    // then restarts at 0.
                    nextTry = minTries + (new Random().nextInt(maxTries - minTries));
                    editor.putInt("nextTry", nextTry);
                    editor.putInt("triesCount", 0);

                    if(intervalMillis > 0) {
                        editor.putLong("timeOfLastDisplay", System.currentTimeMillis());
                    }
                }
            }
        }

        editor.apply();

        // If showDialog returned true, running the action is up to it. In every other case the
        // action runs here, after the preferences are saved.
        if(! admitShow && action != null) {
            action.run();
        }
    }

    /**
     * Returns whether the dialog was shown; on true, the implementation takes over running the
     * action.
     */
    protected abstract boolean showDialog(Runnable action);
}
