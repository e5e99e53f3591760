/*
 * Keeps two ranked lists in memory, one of single-face scores and one of couple scores, and
 * mirrors every entry into SharedPreferences under its own key prefix. Captured images are written
 * as JPEG files in the given directory. The constructor calls load, which rebuilds both lists from
 * the persisted counters and sorts them by descending score. insertSingle and insertCouple place a
 * new entry by score, persist it with its image, and evict the middle entry once a list holds 100.
 * removeSingleAt and removeCoupleAt clear both the preference keys and the image file, and the
 * three counters are saved on every increment so a restart continues from the saved values.
 */
package one.lkbl.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.android.gms.vision.face.Landmark;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FaceScoreStore {
    /**
     * Number used for the next image file name, persisted as "currentBitmapId".
     */
    private int bitmapIdCounter = 0;
    /**
     * Number for the next couple key; keys below it may be absent once their entries are removed,
     * and load skips those.
     */
    private int coupleScoreIndex = 0;
    /**
     * Kept in descending score order, so an entry's index is its rank.
     */
    private List<ItemPair> coupleScores = new ArrayList();
    File directory;
    SharedPreferences prefs;
    /**
     * Number for the next single key, persisted as "currentSingleScoreIdx".
     */
    private int singleScoreIndex = 0;
    /**
     * Kept in descending score order like coupleScores.
     */
    private List<Stroke> singleScores = new ArrayList();

    /** Writes a bitmap to its file off the main thread. */
    private class SaveBitmapTask extends AsyncTask<Pair<String, Bitmap>, Void, Void> {
        SaveBitmapTask() {
        }

        @Override
        protected Void doInBackground(Pair<String, Bitmap>... p) {
            // png is false, so the image is written as JPEG at quality 80, which matches the
            // ".jpeg" name from nextBitmapPath.
            ScoreImageRenderer.saveBitmap(p[0].second, new File(p[0].first), false);
            return null;
        }
    }

    public FaceScoreStore(SharedPreferences prefs, File directory) {
        this.prefs = prefs;
        this.directory = directory;
        // Runs straight away, so both lists and all counters reflect the stored state before any
        // insert.
        load();
    }

    private Stroke loadFace(String prefix) {
        // Only the ".score" key decides whether the entry exists; any other missing key falls back
        // to 0, null or "".
        if (!this.prefs.contains(prefix + ".score")) {
            return null;
        }
        float score = this.prefs.getFloat(prefix + ".score", 0.0f);
        float genderScore = this.prefs.getFloat(prefix + ".genderScore", 0.0f);
        float posx = this.prefs.getFloat(prefix + ".pos.x", 0.0f);
        float posy = this.prefs.getFloat(prefix + ".pos.y", 0.0f);
        float rex = this.prefs.getFloat(prefix + ".re.x", 0.0f);
        float rey = this.prefs.getFloat(prefix + ".re.y", 0.0f);
        float lex = this.prefs.getFloat(prefix + ".le.x", 0.0f);
        float ley = this.prefs.getFloat(prefix + ".le.y", 0.0f);
        float width = this.prefs.getFloat(prefix + ".width", 0.0f);
        float height = this.prefs.getFloat(prefix + ".height", 0.0f);
        long timeStamp = this.prefs.getLong(prefix + ".timestamp", 0);
        String bitmapPath = this.prefs.getString(prefix + ".bitmapPath", null);
        String bitmapHash = this.prefs.getString(prefix + ".bitmapHash", "");
        String linkId = this.prefs.getString(prefix + ".linkId", null);
        boolean fullBody = this.prefs.getBoolean(prefix + ".isFromFullPicture", false);
        // The right-eye vertex comes first, matching writeFace, which stores the start point as
        // "re" and the end point as "le".
        return new Stroke(new Vertex[]{new Vertex(new PointF(rex, rey), Landmark.RIGHT_EYE), new Vertex(new PointF(lex, ley), Landmark.LEFT_EYE)}, width, height, new PointF(posx, posy), score, genderScore, prefix, timeStamp, bitmapPath, linkId, bitmapHash, fullBody);
    }

    private void writeCouple(ItemPair pair, SharedPreferences.Editor edit) {
        String prefix = pair.getName();
        // The faces are written under their own prefixes, which insertCouple sets to the couple
        // key plus ".face0" and ".face1".
        writeFace(pair.getFirst(), edit);
        writeFace(pair.getSecond(), edit);
        edit.putFloat(prefix + ".score", pair.getScore());
        edit.putString(prefix + ".bitmapPath", pair.getImagePath());
        edit.putString(prefix + ".bitmapHash", pair.getBitmapHash());
        edit.putLong(prefix + ".timestamp", pair.getTimestamp());
    }

    private void storeCouple(ItemPair pair, Bitmap bitmapSource) {
        // The path is set on the entry before it is written, so the stored bitmapPath names the
        // file even though the file itself is finished later on the background task; with a null
        // bitmap the existing image path is kept.
        if (bitmapSource != null) {
            String bitmapPath = nextBitmapPath();
            pair.setImagePath(bitmapPath);
            new SaveBitmapTask().execute(new Pair[]{new Pair<>(bitmapPath, bitmapSource)});
        }
        SharedPreferences.Editor edit = this.prefs.edit();
        writeCouple(pair, edit);
        edit.apply();
    }

    private void writeFace(Stroke face, SharedPreferences.Editor edit) {
        // This key set must stay in step with loadFace and removeFace, or entries will load with
        // default values or leave keys behind.
        String prefix = face.getName();
        edit.putFloat(prefix + ".score", face.getScore());
        edit.putFloat(prefix + ".genderScore", face.getGenderScore());
        edit.putFloat(prefix + ".pos.x", face.getAnchor().x);
        edit.putFloat(prefix + ".pos.y", face.getAnchor().y);
        edit.putFloat(prefix + ".re.x", face.getStartPoint().x);
        edit.putFloat(prefix + ".re.y", face.getStartPoint().y);
        edit.putFloat(prefix + ".le.x", face.getEndPoint().x);
        edit.putFloat(prefix + ".le.y", face.getEndPoint().y);
        edit.putFloat(prefix + ".width", face.getWidth());
        edit.putFloat(prefix + ".height", face.getHeight());
        edit.putLong(prefix + ".timestamp", face.getTimestamp());
        edit.putString(prefix + ".bitmapPath", face.getImagePath());
        edit.putString(prefix + ".bitmapHash", face.getBitmapHash());
        edit.putString(prefix + ".linkId", face.getLinkId());
        edit.putBoolean(prefix + ".isFromFullPicture", face.isFullBody());
    }

    private void storeFace(Stroke face, Bitmap bitmapSource) {
        if (bitmapSource != null) {
            String bitmapPath = nextBitmapPath();
            face.setImagePath(bitmapPath);
            new SaveBitmapTask().execute(new Pair[]{new Pair<>(bitmapPath, bitmapSource)});
        }
        SharedPreferences.Editor edit = this.prefs.edit();
        writeFace(face, edit);
        edit.apply();
    }

    private ItemPair loadCouple(String prefix) {
        if (!this.prefs.contains(prefix + ".score")) {
            return null;
        }
        // Each face is null when its own ".score" key is absent.
        Stroke first = loadFace(prefix + ".face0");
        Stroke second = loadFace(prefix + ".face1");
        float score = this.prefs.getFloat(prefix + ".score", 0.0f);
        String bitmapPath = this.prefs.getString(prefix + ".bitmapPath", null);
        String bitmapHash = this.prefs.getString(prefix + ".bitmapHash", "");
        long timeStamp = this.prefs.getLong(prefix + ".timestamp", 0);
        return new ItemPair(first, second, score, prefix, timeStamp, bitmapPath, bitmapHash);
    }

    private void removeCouple(ItemPair pair, SharedPreferences.Editor edit) {
        String prefix = pair.getName();
        // The face keys are removed as well, so no key under the couple or its faces remains.
        removeFace(pair.getFirst(), edit);
        removeFace(pair.getSecond(), edit);
        edit.remove(prefix + ".score");
        edit.remove(prefix + ".bitmapPath");
        edit.remove(prefix + ".bitmapHash");
        edit.remove(prefix + ".timestamp");
    }

    private void removeFace(Stroke face, SharedPreferences.Editor edit) {
        String prefix = face.getName();
        edit.remove(prefix + ".score");
        edit.remove(prefix + ".genderScore");
        edit.remove(prefix + ".pos.x");
        edit.remove(prefix + ".pos.y");
        edit.remove(prefix + ".re.x");
        edit.remove(prefix + ".re.y");
        edit.remove(prefix + ".le.x");
        edit.remove(prefix + ".le.y");
        edit.remove(prefix + ".width");
        edit.remove(prefix + ".height");
        edit.remove(prefix + ".timestamp");
        edit.remove(prefix + ".bitmapPath");
        edit.remove(prefix + ".bitmapHash");
        edit.remove(prefix + ".linkId");
        edit.remove(prefix + ".isFromFullPicture");
    }

    private String nextSingleKey() {
        // Returns the key for the current number and then increments it: with a counter of 4 this
        // gives "singleScore_4" and saves 5, so the number is not handed out again after a
        // restart.
        int key = this.singleScoreIndex;
        this.singleScoreIndex = key + 1;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("currentSingleScoreIdx", this.singleScoreIndex);
        edit.apply();
        return singleKey(key);
    }

    private String singleKey(int index) {
        return String.format("singleScore_%d", index);
    }

    private String nextCoupleKey() {
        // Same scheme as nextSingleKey, using "coupleScore_" and "currentCoupleScoreIdx".
        int key = this.coupleScoreIndex;
        this.coupleScoreIndex = key + 1;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("currentCoupleScoreIdx", this.coupleScoreIndex);
        edit.apply();
        return coupleKey(key);
    }

    private String coupleKey(int index) {
        return String.format("coupleScore_%d", index);
    }

    public int singleScoreCount() {
        return this.singleScores.size();
    }

    /**
     * A non-empty hash that matches a stored entry returns that entry's index and stores nothing.
     * An empty hash never matches. Otherwise the couple goes before the first entry whose score it
     * equals or beats, so on a tie it ranks above the older entry. Returns the new rank.
     */
    public int insertCouple(ItemPair couple, Bitmap image, String bitmapHash) {
        int deleteIdx = -1;
        if (!bitmapHash.isEmpty()) {
            for (int i = 0; i < this.coupleScores.size(); i++) {
                if (!this.coupleScores.get(i).getBitmapHash().isEmpty() && bitmapHash.equals(this.coupleScores.get(i).getBitmapHash())) {
                    return i;
                }
            }
        }
        // Linear scan for the first entry whose score the new one equals or beats; with scores 9,
        // 7, 5 and a new 7, rank is 1.
        int rank = 0;
        while (true) {
            if (rank >= this.coupleScores.size()) {
                break;
            } else if (couple.getScore() >= this.coupleScores.get(rank).getScore()) {
                // Every entry from rank downward moves one place lower, so its stored rank goes up
                // by one.
                for (int i = rank; i < this.coupleScores.size(); i++) {
                    ItemPair pair = this.coupleScores.get(i);
                    pair.setRank(pair.getRank() + 1);
                }
                break;
            } else {
                rank++;
            }
        }
        // When the list is full, the entry in the middle of the ranking is evicted
        if (this.coupleScores.size() == 100) {
            deleteIdx = this.coupleScores.size() / 2;
        }
        // If the new entry lands on the middle index, the target moves one further, so the new
        // entry is not the one removed; with 100 entries and rank 50, deleteIdx becomes 51, which
        // after the insert holds the entry that was at 50.
        if (rank == deleteIdx) {
            deleteIdx++;
        }
        // The couple and face names must be set before storeCouple, because writeCouple uses them
        // as key prefixes.
        String key = nextCoupleKey();
        couple.setName(key);
        couple.setBitmapHash(bitmapHash);
        couple.getFirst().setName(key + ".face0");
        couple.getSecond().setName(key + ".face1");
        storeCouple(couple, image);
        this.coupleScores.add(rank, couple);
        if (deleteIdx >= 0) {
            removeCoupleAt(deleteIdx);
            // Evicting an entry above the new one moves it up by one.
            if (deleteIdx < rank) {
                rank--;
            }
        }
        // With 100 entries and rank 70, the entry at 50 is removed, the new couple moves to 69,
        // and 69 is returned.
        couple.setRank(rank);
        return rank;
    }

    /**
     * Follows the same rules as insertCouple: a matching non-empty hash returns the existing index,
     * ties rank above older entries, and the middle entry is evicted at 100.
     */
    public int insertSingle(Stroke stroke, Bitmap image, String bitmapHash) {
        int deleteIdx = -1;
        if (!bitmapHash.isEmpty()) {
            for (int i = 0; i < this.singleScores.size(); i++) {
                if (!this.singleScores.get(i).getBitmapHash().isEmpty() && bitmapHash.equals(this.singleScores.get(i).getBitmapHash())) {
                    return i;
                }
            }
        }
        int rank = 0;
        while (true) {
            if (rank >= this.singleScores.size()) {
                break;
            } else if (stroke.getScore() >= this.singleScores.get(rank).getScore()) {
                for (int i = rank; i < this.singleScores.size(); i++) {
                    Stroke entry = this.singleScores.get(i);
                    entry.setRank(entry.getRank() + 1);
                }
                break;
            } else {
                rank++;
            }
        }
        // When the list is full, the entry in the middle of the ranking is evicted
        if (this.singleScores.size() == 100) {
            deleteIdx = this.singleScores.size() / 2;
        }
        if (rank == deleteIdx) {
            deleteIdx++;
        }
        // A single face uses its key alone as its prefix, without the ".face0" or ".face1" suffix
        // that couple faces get.
        stroke.setName(nextSingleKey());
        stroke.setBitmapHash(bitmapHash);
        storeFace(stroke, image);
        this.singleScores.add(rank, stroke);
        if (deleteIdx >= 0) {
            removeSingleAt(deleteIdx);
            // As in insertCouple, an eviction above the new entry moves it up by one.
            if (deleteIdx < rank) {
                rank--;
            }
        }
        stroke.setRank(rank);
        return rank;
    }

    /**
     * Returns the stored object itself, with its rank set to its current index.
     */
    public Stroke getSingleScore(int idx) {
        Stroke stroke = this.singleScores.get(idx);
        stroke.setRank(idx);
        return stroke;
    }

    public int coupleScoreCount() {
        return this.coupleScores.size();
    }

    /**
     * Each face's rank becomes the index of the single entry whose name equals its link id, or -1
     * when the link id is null or nothing matches.
     */
    public ItemPair getCoupleScore(int idx) {
        ItemPair pair = this.coupleScores.get(idx);
        Stroke[] faces = {pair.getFirst(), pair.getSecond()};
        for (int i = 0; i < faces.length; i++) {
            int index = -1;
            int j = 0;
            while (true) {
                if (j >= this.singleScores.size()) {
                    break;
                } else if (faces[i].getLinkId() != null && faces[i].getLinkId().equals(this.singleScores.get(j).getName())) {
                    index = j;
                    break;
                } else {
                    j++;
                }
            }
            faces[i].setRank(index);
        }
        // The pair's own rank is simply its list index.
        pair.setRank(idx);
        return pair;
    }

    public void load() {
        this.singleScores = new ArrayList();
        this.singleScoreIndex = this.prefs.getInt("currentSingleScoreIdx", 0);
        // Every number below the saved counter is probed; removed entries return null and are
        // skipped, so gaps in the key numbers are harmless.
        for (int idx = 0; idx < this.singleScoreIndex; idx++) {
            Stroke stroke = loadFace(singleKey(idx));
            if (stroke != null) {
                this.singleScores.add(stroke);
            }
        }
        // Descending by score; Collections.sort is stable, so equal scores keep their key order,
        // with the lower key first.
        Collections.sort(this.singleScores, new Comparator<Stroke>() {
            public int compare(Stroke left, Stroke right) {
                return right.getScore().compareTo(left.getScore());
            }
        });
        this.coupleScores = new ArrayList();
        this.coupleScoreIndex = this.prefs.getInt("currentCoupleScoreIdx", 0);
        for (int idx2 = 0; idx2 < this.coupleScoreIndex; idx2++) {
            ItemPair pair = loadCouple(coupleKey(idx2));
            if (pair != null) {
                this.coupleScores.add(pair);
            }
        }
        Collections.sort(this.coupleScores, new Comparator<ItemPair>() {
            public int compare(ItemPair left, ItemPair right) {
                return right.getScore().compareTo(left.getScore());
            }
        });
        // Restores the file-name counter so new images do not overwrite existing files.
        this.bitmapIdCounter = this.prefs.getInt("currentBitmapId", 0);
    }

    public void removeSingleAt(int idx) {
        SharedPreferences.Editor edit = this.prefs.edit();
        // The preference keys and the image file are cleared before the list removal, because both
        // read the entry at idx; an index out of range throws from ArrayList.get.
        removeFace(this.singleScores.get(idx), edit);
        edit.apply();
        if (this.singleScores.get(idx).getImagePath() != null) {
            new File(this.singleScores.get(idx).getImagePath()).delete();
        }
        this.singleScores.remove(idx);
    }

    public String nextBitmapPath() {
        // With a counter of 12 this returns the directory path plus "12.jpeg" and saves 13.
        String bitmapFileName = String.format("%d.jpeg", this.bitmapIdCounter);
        this.bitmapIdCounter++;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("currentBitmapId", this.bitmapIdCounter);
        edit.apply();
        return new File(this.directory, bitmapFileName).toString();
    }

    public void removeCoupleAt(int idx) {
        // Same order as removeSingleAt; only the couple's own image path is deleted here.
        SharedPreferences.Editor edit = this.prefs.edit();
        removeCouple(this.coupleScores.get(idx), edit);
        edit.apply();
        if (this.coupleScores.get(idx).getImagePath() != null) {
            new File(this.coupleScores.get(idx).getImagePath()).delete();
        }
        this.coupleScores.remove(idx);
    }
}
