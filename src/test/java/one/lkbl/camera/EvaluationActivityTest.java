/*
 * Drives EvaluationActivity on real pictures, handed in through SharedState or a share intent. The
 * looper is played until detection and scoring show their results, then the labels,
 * SharedState.scoreStore, preferences, toasts, dialogs and started intents are checked. The work
 * runs on background threads, so the tests wait through playUntil, which also gives real time, not
 * a fixed number of frames. Premium and mode are written to preferences before the activity is
 * built.
 */
package one.lkbl.camera;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EvaluationActivityTest extends AppTest {
    /**
     * Waits until the first label holds a score object and the share button is visible. Most tests
     * start from this state.
     */
    private EvaluationActivity scored(Bitmap picture) throws InterruptedException {
        EvaluationActivity activity = evaluate(picture).get();
        playUntil(activity, () -> label(activity, R.id.detect_faces_score_label_0).getScoreObject() != null
                && shown(activity, R.id.share_picture_button));
        return activity;
    }

    private String text(EvaluationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void receivedSharedImageOpensTheEvaluationOnIt() throws InterruptedException {
        // EXTRA_STREAM carries a file uri of the test photo, as another app sharing an image would
        // send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(PHOTO));
        // A return to the screen while the image waits to load starts no second load.
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks AsyncTask's default serial executor until the latch opens. Anything
        // queued on that executor behind it waits while the activity is paused and resumed.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        EvaluationActivity activity = Robolectric.buildActivity(EvaluationActivity.class, send).setup().pause().resume().get();
        // The latch opens only after the pause and resume, so the queued work runs after the
        // return to the screen.
        hold.countDown();
        playUntil(activity, () -> SharedState.sourceImage != null);
        // Real time, then frames, give any second load the chance to start a second screen before
        // the checks run.
        Thread.sleep(500);
        play(activity, 100);
        // Exactly one EvaluationActivity start is expected: the first call finds it, and the
        // second finds no other.
        assertNotNull(started(activity, EvaluationActivity.class));
        assertNull(started(activity, EvaluationActivity.class));
        assertTrue(activity.isFinishing());
        // The loaded image is expected at the photo's full width.
        assertEquals(photo().getWidth(), SharedState.sourceImage.getWidth());
    }

    @Test
    public void faceIsDetectedScoredShownAndStored() throws InterruptedException {
        EvaluationActivity activity = scored(photo());
        Annotation shown = label(activity, R.id.detect_faces_score_label_0).getScoreObject();
        assertEquals(1, SharedState.scoreStore.singleScoreCount());
        // The label shows the same object that the store keeps at rank 0, not a copy.
        assertSame(shown, SharedState.scoreStore.getSingleScore(0));
        assertTrue(shown.getScore() >= 3 && shown.getScore() <= 10);
        assertFalse(shown(activity, R.id.no_faces_found_text_view));
        // 2100 ms of frames lets delayed work run. triesCount in RATE_APP is then expected to be 1
        // after this one evaluation.
        play(activity, 2100);
        assertEquals(1, app.getSharedPreferences("RATE_APP", 0).getInt("triesCount", 0));

        // The margin makes a different picture with the same face, and the store is expected to
        // hold a second entry for it.
        EvaluationActivity again = scored(withMargin(photo()));
        assertEquals(2, SharedState.scoreStore.singleScoreCount());
        play(again, 1300);
        boolean best = SharedState.scoreStore.getSingleScore(0) == label(again, R.id.detect_faces_score_label_0).getScoreObject();
        // The best-score toast is expected exactly when the new face's object ranks first in the
        // store. Otherwise no toast text is expected.
        assertEquals(best ? app.getString(R.string.best_single_score) : null, ShadowToast.getTextOfLatestToast());
    }

    /** The photo with a plain margin: the same face, another picture. */
    private static Bitmap withMargin(Bitmap photo) {
        // A 200 px grey strip is added on the left, and the photo is drawn to its right.
        Bitmap wide = Bitmap.createBitmap(photo.getWidth() + 200, photo.getHeight(), Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFF808080);
        new Canvas(wide).drawBitmap(photo, 200, 0, null);
        return wide;
    }

    @Test
    public void noFaceGivesTheNoFacesText() throws InterruptedException {
        EvaluationActivity activity = evaluate(noFaces()).get();
        playUntil(activity, () -> shown(activity, R.id.no_faces_found_text_view));
        assertEquals(app.getString(R.string.no_faces_found), text(activity, R.id.no_faces_found_text_view));
        // The load-image button is offered again when no face is found.
        assertTrue(shown(activity, R.id.load_image_button));
    }

    @Test
    public void coupleWithPremiumShowsBothScoresThenTheCoupleScoreStoredOnce() throws InterruptedException {
        // Premium unlocks the two-face analysis. Without it the picture is cut to one face, as the
        // test below shows.
        setPremium();
        EvaluationActivity activity = evaluate(twoFaces()).get();
        // The switch button is awaited, not the share button, since it appears once both faces are
        // scored.
        playUntil(activity, () -> shown(activity, R.id.switch_button));
        Annotation first = label(activity, R.id.detect_faces_score_label_0).getScoreObject();
        // The second face is shown on the _lb label, and both labels hold separate Stroke objects.
        Annotation second = label(activity, R.id.detect_faces_score_label_lb).getScoreObject();
        assertTrue(first instanceof Stroke && second instanceof Stroke && first != second);
        assertEquals(2, SharedState.scoreStore.singleScoreCount());

        // The switch turns the view to the couple score, shown on the first label.
        activity.findViewById(R.id.switch_button).performClick();
        play(activity, 1000);
        Annotation couple = label(activity, R.id.detect_faces_score_label_0).getScoreObject();
        assertTrue(couple instanceof ItemPair);
        // The couple score is 10 minus the gap between the two scores. For example, 7.5 and 6 give
        // 8.5.
        assertEquals(10f - Math.abs(first.getScore() - second.getScore()), couple.getScore(), 1e-4);
        assertEquals(1, SharedState.scoreStore.coupleScoreCount());
        // The first couple stored is always the best, so its toast is expected.
        assertEquals(app.getString(R.string.best_couple_score), ShadowToast.getTextOfLatestToast());
        assertEquals(((ItemPair) couple).isPerfectMatch(), shown(activity, R.id.perfect_match_text_view));

        // Switching away and back again must not store the couple a second time, so the count
        // stays 1.
        activity.findViewById(R.id.switch_button).performClick();
        play(activity, 1000);
        activity.findViewById(R.id.switch_button).performClick();
        play(activity, 1000);
        assertEquals(1, SharedState.scoreStore.coupleScoreCount());
    }

    @Test
    public void coupleWithoutPremiumIsCutToOneFaceWithTheCoupleNotice() throws InterruptedException {
        EvaluationActivity activity = scored(twoFaces());
        // Without premium, the second label stays hidden and only one face is stored.
        assertFalse(shown(activity, R.id.detect_faces_score_label_lb));
        assertEquals(1, SharedState.scoreStore.singleScoreCount());
        play(activity, 2100);
        // The dialog's message is expected to begin with the couple notice; more text may follow.
        assertTrue(dialogMessage().startsWith(app.getString(R.string.couple_analysis_not_available)));
    }

    @Test
    public void fullModeScoresTheWholePersonOrFindsNoPeople() throws InterruptedException {
        setPremium();
        // The mode is stored as its ordinal under applicationMode in the options preferences.
        setMode(PhotoActivity.Mode.FULL);
        EvaluationActivity activity = scored(photo());
        Stroke person = (Stroke) label(activity, R.id.detect_faces_score_label_0).getScoreObject();
        assertTrue(person.isFullBody());
        // In full mode the whole person is scored and no blur is applied.
        assertEquals(0f, activity.getBlurIntensity(), 0);

        EvaluationActivity none = evaluate(noFaces()).get();
        playUntil(none, () -> shown(none, R.id.no_faces_found_text_view));
        // Full mode has its own text for a picture without people.
        assertEquals(app.getString(R.string.no_people_found), text(none, R.id.no_faces_found_text_view));
    }

    @Test
    public void aPauseWhileDetectingStartsNoSecondDetection() throws InterruptedException {
        setPremium();
        setMode(PhotoActivity.Mode.FULL);
        // The pause and resume happen while detection is still running.
        EvaluationActivity activity = evaluate(photo()).pause().resume().get();
        playUntil(activity, () -> app.getSharedPreferences("RATE_APP", 0).getInt("triesCount", 0) > 0);
        // Real time lets any duplicate detection finish and count a try before the final check.
        Thread.sleep(500);
        play(activity, 2100);
        // One detection counts exactly one try.
        assertEquals(1, app.getSharedPreferences("RATE_APP", 0).getInt("triesCount", 0));
    }

    @Test
    public void scoresFinishedAfterTheScreenIsLeftAreDropped() throws InterruptedException {
        EvaluationActivity activity = evaluate(noFaces()).get();
        // A ScoreThread is built directly with one-point arrays and run to its end with join.
        ScoreThread task = new ScoreThread(activity, photo(), new PointF[]{new PointF(0, 0)}, new PointF[]{new PointF(1, 1)}, true);
        task.start();
        task.join();
        // The activity is cleared after the thread ends but before the looper is played, as
        // leaving the screen does. Any result that reaches the main thread then finds no activity,
        // and the label stays empty.
        task.setActivity(null);
        play(activity, 100);
        assertNull(label(activity, R.id.detect_faces_score_label_0).getScoreObject());
    }

    @Test
    public void zoomedLabelGrowsToTheCentreAndReturnsOnTap() throws InterruptedException {
        EvaluationActivity activity = scored(photo());
        ScoreLabel label = label(activity, R.id.detect_faces_score_label_0);
        int size = label.getWidth();
        View parent = (View) label.getParent();
        label.performClick();
        play(activity, 500);
        assertTrue(label.getZoomedIn());
        // The zoomed label's width is 75% of the parent's smaller side. For example, a 480 × 800
        // parent gives 360.
        assertEquals(Math.round(Math.min(parent.getWidth(), parent.getHeight()) * 0.75f), label.getWidth());
        // Zooming starts the side buttons' slide-out animation.
        assertSame(activity.sideButtonsSlideOut, activity.findViewById(R.id.side_buttons).getAnimation());

        View top = activity.findViewById(R.id.top_view);
        // A tap on the top view unzooms. The slide-in starts at once, before any frame is played.
        touch(top, MotionEvent.ACTION_DOWN, 10, 10);
        touch(top, MotionEvent.ACTION_UP, 10, 10);
        assertSame(activity.sideButtonsSlideIn, activity.findViewById(R.id.side_buttons).getAnimation());
        play(activity, 500);
        assertFalse(label.getZoomedIn());
        // After the return animation the label has its original width again.
        assertEquals(size, label.getWidth());
    }

    @Test
    public void shareSendsTheRenderedImageToOtherAppsOrShowsTheError() throws Exception {
        // A fake gallery activity that accepts image sends, so the share has an app to offer.
        ComponentName other = new ComponentName("org.example.gallery", "org.example.gallery.Receive");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        EvaluationActivity activity = scored(photo());

        activity.findViewById(R.id.share_picture_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent is aimed at that app, and the chooser gets no extra initial intents.
        assertEquals(other, send.getComponent());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out through the app's file provider, as a PNG in the cache's images
        // folder.
        assertEquals("one.lkbl.camera.fileprovider", uri.getAuthority());
        File image = new File(new File(app.getCacheDir(), "images"), uri.getLastPathSegment());
        assertTrue(image.getName().endsWith(".png") && image.length() > 0);

        // The images folder is emptied and replaced by a plain file of the same name. Saving the
        // next share image then fails, and the error toast is expected.
        for (File file : image.getParentFile().listFiles()) {
            file.delete();
        }
        image.getParentFile().delete();
        assertTrue(image.getParentFile().createNewFile());
        activity.findViewById(R.id.share_picture_button).performClick();
        assertEquals(app.getString(R.string.share_image_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backUnzoomsThenLeavesToTheRecordsItCameFrom() throws InterruptedException {
        EvaluationActivity activity = scored(photo());
        ScoreLabel label = label(activity, R.id.detect_faces_score_label_0);
        label.performClick();
        play(activity, 500);
        // The first back press only unzooms; the screen stays open.
        activity.onBackPressed();
        play(activity, 500);
        assertFalse(label.getZoomedIn());
        assertFalse(activity.isFinishing());

        // Marks the screen as opened from score list 0.
        SharedState.shownScoreList = 0;
        activity.onBackPressed();
        // The second back press finishes the screen and opens ScoresActivity on list 0, and
        // SharedState.scoreTask is expected to be cleared.
        assertTrue(activity.isFinishing());
        Intent records = started(activity, ScoresActivity.class);
        assertEquals(0, records.getIntExtra("scoreToShow", -1));
        assertNull(SharedState.scoreTask);
    }
}
