/*
 * Covers what free and premium users see and can do in MainActivity: locked features and their
 * dialogs, the automatic upgrade for users who had the free version, the rate prompt, the drawer's
 * rate and share buttons, an interstitial ad that runs ahead of an action, and the choice of
 * application mode. State lives in the SharedPreferences files "run_info", "RATE_APP", "SHOW_AD"
 * and "options", which the tests preset with commit() so it is written before the activity reads
 * it.
 */
package one.lkbl.camera;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTest {
    /**
     * The store page that the rate prompt, the drawer's rate button and the share text must all
     * use.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=one.lkbl.camera";

    /**
     * Takes whichever dialog was shown last, so each call must come right after the action that
     * opens the expected dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void premiumStaysLockedThroughThePurchaseFlowAndIsRecheckedOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // In the free state the upgrade button and the premium markers are shown and the
        // full-picture radio is hidden.
        play(activity, 100);
        assertTrue(shown(activity, R.id.upgrade_button) && shown(activity, R.id.premium_mode_full)
                && shown(activity, R.id.premium_single_scores) && shown(activity, R.id.premium_couple_scores));
        assertFalse(shown(activity, R.id.mode_full_radio));

        // A locked feature shows an explanation dialog instead of starting ScoresActivity.
        activity.findViewById(R.id.single_scores_button).performClick();
        assertTrue(message(dialog()).startsWith(app.getString(R.string.records_not_available)));
        assertNull(started(activity, ScoresActivity.class));

        activity.findViewById(R.id.upgrade_button).performClick();
        assertTrue(message(dialog()).startsWith(app.getString(R.string.premium_info)));
        // Accepting the premium info dialog must not unlock anything by itself; the upgrade button
        // stays visible.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(activity, 500);
        assertTrue(shown(activity, R.id.upgrade_button));

        // With userHadFreeVersion set, a pause and resume rechecks premium: the auto-upgrade
        // dialog appears once, userAutoUpdateInformed is stored, every premium marker disappears
        // and the full-mode radio shows.
        app.getSharedPreferences("run_info", 0).edit().putBoolean("userHadFreeVersion", true).commit();
        controller.pause().resume();
        play(activity, 100);
        assertEquals(app.getString(R.string.auto_upgrade_text), message(dialog()));
        assertTrue(app.getSharedPreferences("run_info", 0).getBoolean("userAutoUpdateInformed", false));
        assertFalse(shown(activity, R.id.upgrade_button) || shown(activity, R.id.premium_mode_full)
                || shown(activity, R.id.premium_single_scores) || shown(activity, R.id.premium_couple_scores));
        assertTrue(shown(activity, R.id.mode_full_radio));
    }

    @Test
    public void ratePromptDrawerRateAndShareAppUseTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences rate = app.getSharedPreferences("RATE_APP", 0);
        // Five tries and a last display 200 s ago make the prompt due. The positive button must
        // open the store page and set dontShowAgain.
        rate.edit().putInt("triesCount", 5).putLong("timeOfLastDisplay", System.currentTimeMillis() - 200000).commit();
        new RateAppPrompt(activity).show(null, false);
        assertEquals(app.getString(R.string.rate_message), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(activity, 50);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertTrue(rate.getBoolean("dontShowAgain", false));

        // The drawer's rate button opens the store page directly, without the prompt.
        activity.findViewById(R.id.rate_button).performClick();
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        // Sharing wraps a send intent in a chooser; the store page is the text and
        // share_app_subject the subject.
        activity.findViewById(R.id.share_app_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.share_app_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void interstitialAdShowsBeforeTheActionWhichStillRuns() {
        SharedPreferences ads = app.getSharedPreferences("SHOW_AD", 0);
        // With 19 tries counted, the next click shows the ad and resets the counter to 0. The
        // storage request comes only after some time passes, so the action still runs after the
        // ad.
        ads.edit().putInt("triesCount", 19).putLong("timeOfLastDisplay", System.currentTimeMillis() - 200000).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.load_image_button).performClick();
        assertEquals(0, ads.getInt("triesCount", -1));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        play(activity, 50);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void modeChoiceNeedsPremiumPersistsAndIsRestored() {
        // Without premium, the full mode button only shows the not-available dialog and writes no
        // applicationMode.
        MainActivity free = Robolectric.buildActivity(MainActivity.class).setup().get();
        free.findViewById(R.id.mode_full_button).performClick();
        assertTrue(message(dialog()).startsWith(app.getString(R.string.full_picture_not_available)));
        assertFalse(app.getSharedPreferences("options", 0).contains("applicationMode"));

        // With premium, the click stores FULL's ordinal, and a fresh activity reads it back into
        // mode and checks the matching radio only.
        setPremium();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.mode_full_button).performClick();
        assertEquals(PhotoActivity.Mode.FULL.ordinal(), app.getSharedPreferences("options", 0).getInt("applicationMode", -1));

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PhotoActivity.Mode.FULL, restored.mode);
        assertTrue(((RadioButton) restored.findViewById(R.id.mode_full_radio)).isChecked());
        assertFalse(((RadioButton) restored.findViewById(R.id.mode_face_radio)).isChecked());
    }
}
