/*
 * Opens ScoresActivity from MainActivity's drawer with records stored in a FaceScoreStore, then
 * checks row order, text and colour, opening a record into EvaluationActivity without a new face
 * detection, and deleting a single record with a swipe. Tests rely on SharedState to pass the
 * store, the opened image and its faces or couple between activities.
 */
package one.lkbl.camera;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ScoresActivityTest extends AppTest {
    /**
     * Premium is set first, because without it the drawer buttons only show a dialog; the intent
     * MainActivity started is reused so ScoresActivity gets the same extras.
     */
    private ScoresActivity openFromDrawer(int button) {
        setPremium();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = started(main, ScoresActivity.class);
        ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class, intent).setup().get();
        play(scores, 100);
        return scores;
    }

    @Test
    public void singleRecordsAreListedTintedOpenedAndSwipedAway() throws InterruptedException {
        // Scores 6, 9 and 7 are listed best first: 9, 7, 6. The second face value is the gender
        // score, so the 9 (gender 8) row gets the female colour and the 6 (gender 2) row the male
        // colour.
        SharedState.scoreStore = new FaceScoreStore(app.getSharedPreferences("records", 0), app.getFilesDir());
        SharedState.scoreStore.insertSingle(face(6f, 2f), photo(), "a");
        SharedState.scoreStore.insertSingle(face(9f, 8f), photo(), "b");
        SharedState.scoreStore.insertSingle(face(7f, 5f), photo(), "c");
        ScoresActivity activity = openFromDrawer(R.id.single_scores_button);
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(app.getString(R.string.best_single_scores), ((TextView) activity.findViewById(R.id.scores_header)).getText());
        assertEquals(3, list.getChildCount());
        TextView best = (TextView) list.getChildAt(0);
        // Rank, two-digit groups split by slashes and a colon, then the score with two decimals,
        // using a dot or a comma as the locale requires.
        assertTrue(best.getText().toString().matches("  1\\. \t\\d\\d/\\d\\d/\\d{4}  \\d\\d:\\d\\d +\t9[.,]00\t"));
        assertEquals(ContextCompat.getColor(app, R.color.colorFemale), best.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.colorMale), ((TextView) list.getChildAt(2)).getCurrentTextColor());

        // A tap on the middle row opens the score-7 record. The evaluation must show that very
        // stroke, and the store must still hold three records, so nothing is added again.
        View row = list.getChildAt(1);
        touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        touch(row, MotionEvent.ACTION_UP, 10, 10);
        playUntil(activity, () -> SharedState.sourceImage != null);
        play(activity, 100);
        assertNotNull(started(activity, EvaluationActivity.class));
        Stroke opened = SharedState.faces[0];
        assertEquals(7f, opened.getScore(), 0);
        EvaluationActivity evaluation = Robolectric.buildActivity(EvaluationActivity.class, new Intent()).setup().get();
        play(evaluation, 1000);
        assertSame(opened, label(evaluation, R.id.detect_faces_score_label_0).getScoreObject());
        assertEquals(3, SharedState.scoreStore.singleScoreCount());

        File image = new File(opened.getImagePath());
        assertTrue(image.exists());
        // A swipe from x 10 across the full row width deletes the record: its image file and its
        // ".score" key go at once, the adapter shrinks after the animation, 6 moves up to index 1
        // and the last row moves up.
        int top = list.getChildAt(2).getTop();
        touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        touch(row, MotionEvent.ACTION_MOVE, 60, 10);
        touch(row, MotionEvent.ACTION_MOVE, row.getWidth(), 10);
        touch(row, MotionEvent.ACTION_UP, row.getWidth(), 10);
        assertEquals(2, SharedState.scoreStore.singleScoreCount());
        assertFalse(image.exists());
        assertFalse(app.getSharedPreferences("records", 0).contains(opened.getName() + ".score"));
        play(activity, 300);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(6f, SharedState.scoreStore.getSingleScore(1).getScore(), 0);
        assertTrue(list.getChildAt(1).getTop() < top);

        // Back finishes the list and resets shownScoreList to -1.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(-1, SharedState.shownScoreList);
    }

    @Test
    public void coupleRecordOpensTheStoredCoupleWithoutDetecting() throws InterruptedException {
        SharedState.scoreStore = new FaceScoreStore(app.getSharedPreferences("records", 0), app.getFilesDir());
        // Scores 8 and 7.5 differ by 0.5, so the couple scores 10 - 0.5 = 9.5 and is a perfect
        // match.
        ItemPair stored = new ItemPair(face(8f, 2f), face(7.5f, 7f));
        SharedState.scoreStore.insertCouple(stored, twoFaces(), "pair");
        ScoresActivity activity = openFromDrawer(R.id.couple_scores_button);
        ListView list = activity.findViewById(R.id.list_view);
        TextView row = (TextView) list.getChildAt(0);
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), row.getCurrentTextColor());
        assertTrue(row.getText().toString().contains("9.50") || row.getText().toString().contains("9,50"));

        touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        touch(row, MotionEvent.ACTION_UP, 10, 10);
        playUntil(activity, () -> SharedState.sourceImage != null);
        // The stored couple object itself is handed over and shown, so the evaluation skips
        // detection.
        assertSame(stored, SharedState.couple);
        EvaluationActivity evaluation = Robolectric.buildActivity(EvaluationActivity.class, new Intent()).setup().get();
        play(evaluation, 1500);
        assertSame(stored, label(evaluation, R.id.detect_faces_score_label_0).getScoreObject());
        assertTrue(stored.isPerfectMatch());
        assertTrue(shown(evaluation, R.id.perfect_match_text_view));
    }
}
