/*
 * Exercises FaceScoreStore over the records preferences and the app's files folder: ranking on
 * insert, repeated tags, eviction from a full list of 100, reloading by a second store, and
 * removal of keys and image files. openStore runs after AppTest's setup and opens the store each
 * test uses. Entries come from AppTest.face, so only their scores and gender scores differ.
 */
package one.lkbl.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FaceScoreStoreTest extends AppTest {
    private SharedPreferences prefs;
    private FaceScoreStore store;
    /**
     * A 2 × 2 bitmap, enough for the store to write an image file.
     */
    private final Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

    @Before
    public void openStore() {
        prefs = app.getSharedPreferences("records", 0);
        store = new FaceScoreStore(prefs, app.getFilesDir());
    }

    @Test
    public void higherScoresRankFirstAndTiesRankAboveOlderEntries() {
        // insertSingle returns the rank the new entry lands at.
        assertEquals(0, store.insertSingle(face(5f, 1f), image, "a"));
        assertEquals(0, store.insertSingle(face(8f, 1f), image, "b"));
        Stroke tie = face(8f, 1f);
        // A new 8 ties the stored 8 and ranks above it, at 0.
        assertEquals(0, store.insertSingle(tie, image, "c"));
        // An entry with score 2 ranks last of four, at 3. An empty tag is still stored.
        assertEquals(3, store.insertSingle(face(2f, 1f), image, ""));
        assertSame(tie, store.getSingleScore(0));
        // The order is now 8, 8, 5, 2, so 5 is at rank 2.
        assertEquals(5f, store.getSingleScore(2).getScore(), 0);
    }

    @Test
    public void aRepeatedTagReturnsTheStoredRankWithoutStoringAndAnEmptyTagNeverMatches() {
        store.insertSingle(face(9f, 1f), image, "hash0F");
        store.insertSingle(face(4f, 1f), image, "hash1F");
        // The repeated tag hash1F returns the stored rank 1, although the new score differs, and
        // nothing new is stored.
        assertEquals(1, store.insertSingle(face(7f, 1f), image, "hash1F"));
        assertEquals(2, store.singleScoreCount());
        store.insertSingle(face(3f, 1f), image, "");
        store.insertSingle(face(3f, 1f), image, "");
        // Entries with empty tags are never treated as repeats, so both are stored.
        assertEquals(4, store.singleScoreCount());
    }

    @Test
    public void aFullListEvictsTheMiddleEntryAndNeverTheNewOne() {
        // Scores run from 100 down to 1, at ranks 0 to 99, which fills the list.
        for (int i = 0; i < 100; i++) {
            store.insertSingle(face(100 - i, 1f), image, "t" + i);
        }
        Stroke middle = face(50.5f, 1f);
        // 50.5 lands at rank 50, where the 50 was. The 50 is then evicted, so the count stays 100
        // and 49 stays at rank 51.
        assertEquals(50, store.insertSingle(middle, image, "middle"));
        assertEquals(100, store.singleScoreCount());
        assertSame(middle, store.getSingleScore(50));
        assertEquals(49f, store.getSingleScore(51).getScore(), 0);

        // After 200 is inserted at rank 0, the middle entry at rank 50 is the 51. It is evicted,
        // which leaves 52 at rank 49 and 50.5 at rank 50.
        assertEquals(0, store.insertSingle(face(200f, 1f), image, "top"));
        assertEquals(100, store.singleScoreCount());
        assertEquals(52f, store.getSingleScore(49).getScore(), 0);
        assertSame(middle, store.getSingleScore(50));

        Stroke last = face(0.5f, 1f);
        // 0.5 scores below every entry, yet it is stored at rank 99: the new entry is not the one
        // dropped.
        assertEquals(99, store.insertSingle(last, image, "last"));
        assertSame(last, store.getSingleScore(99));

        for (int i = 0; i < 100; i++) {
            // The couples have second faces from 1 to 5.95 and no image. The last couple's 0.5
            // face is expected to put it at rank 99 of the full list.
            store.insertCouple(new ItemPair(face(10f, 1f), face(1f + i / 20f, 1f)), null, "c" + i);
        }
        ItemPair lastCouple = new ItemPair(face(10f, 1f), face(0.5f, 1f));
        assertEquals(99, store.insertCouple(lastCouple, null, "lastCouple"));
        assertSame(lastCouple, store.getCoupleScore(99));
    }

    @Test
    public void entriesAreReloadedAfterARestart() {
        store.insertSingle(face(6f, 7f), image, "a");
        store.insertSingle(face(9f, 2f), image, "b");
        // The couple is built from copies of the two stored strokes, so their ranks 0 and 1 are
        // kept with it.
        ItemPair pair = new ItemPair(new Stroke(store.getSingleScore(0)), new Stroke(store.getSingleScore(1)));
        store.insertCouple(pair, image, "ab");
        String path = store.getSingleScore(0).getImagePath();

        // A second store on the same preferences rebuilds both lists from what the first one
        // wrote.
        FaceScoreStore reloaded = new FaceScoreStore(prefs, app.getFilesDir());
        assertEquals(2, reloaded.singleScoreCount());
        Stroke best = reloaded.getSingleScore(0);
        assertEquals(9f, best.getScore(), 0);
        assertEquals(2f, best.getGenderScore(), 0);
        assertEquals(path, best.getImagePath());
        // The tag given on insert comes back as the bitmap hash.
        assertEquals("b", best.getBitmapHash());
        assertEquals(store.getSingleScore(0).getStartPoint().x, best.getStartPoint().x, 0);
        ItemPair couple = reloaded.getCoupleScore(0);
        assertEquals(pair.getScore(), couple.getScore(), 0);
        assertEquals(0, couple.getFirst().getRank());
        assertEquals(1, couple.getSecond().getRank());
        // The next image path differs from the stored entry's path.
        assertFalse(path.equals(reloaded.nextBitmapPath()));
        // Another load() leaves one couple, not two.
        reloaded.load();
        assertEquals(1, reloaded.coupleScoreCount());
    }

    @Test
    public void removalDeletesTheStoredKeysAndTheImageFile() throws InterruptedException {
        store.insertCouple(new ItemPair(face(6f, 7f), face(8f, 2f)), image, "ab");
        ItemPair pair = store.getCoupleScore(0);
        File file = new File(pair.getImagePath());
        // The image file is written in the background, so the test waits for it, up to 500 × 20
        // ms.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(file.exists());
        store.removeCoupleAt(0);
        assertEquals(0, store.coupleScoreCount());
        assertFalse(file.exists());
        for (String key : prefs.getAll().keySet()) {
            // After removal, no preference key starts with the couple's name.
            assertFalse(key, key.startsWith(pair.getName()));
        }

        // Entries stored with a null image are removed without an image file.
        store.insertSingle(face(5f, 1f), null, "no image");
        store.removeSingleAt(0);
        store.insertCouple(new ItemPair(face(6f, 7f), face(8f, 2f)), null, "no image");
        store.removeCoupleAt(0);
        assertEquals(0, store.singleScoreCount() + store.coupleScoreCount());
    }
}
