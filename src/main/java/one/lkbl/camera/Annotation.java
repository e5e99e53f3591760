/*
 * Holds the data shared by scored items: an optional score, a rank, a name, image path, link id,
 * bitmap hash and a creation time in milliseconds. Constructors chain from the no-argument one, so
 * each sets the timestamp to the current time before any override, and setters change single
 * fields afterwards. The class is Serializable, so subclasses are written out with these fields.
 */
package one.lkbl.camera;

import java.io.Serializable;

/**
 * Base for scored items. The score stays null until one is given, and rank is -1 until set.
 */
public class Annotation implements Serializable {
    private Float score = null;
    private int rank = -1;
    private String name = null, imagePath = null, linkId = null, bitmapHash = null;
    private long timestamp = 0;

    public Annotation() {
        this.timestamp = System.currentTimeMillis();
    }

    public Annotation(Float score) {
        this();
        this.score = score;
    }

    public Annotation(Float score, String name) {
        this(score);
        this.name = name;
    }

    /**
     * Chains through the shorter constructors, so the score and name are set and the current time
     * is stored first; the given timestamp then replaces it.
     */
    public Annotation(Float score, String name, long timestamp, String imagePath, String bitmapHash) {
        this(score, name);
        this.imagePath = imagePath;
        this.timestamp = timestamp;
        this.bitmapHash = bitmapHash;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setBitmapHash(String bitmapHash) {
        this.bitmapHash = bitmapHash;
    }

    public Float getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRank() {
        return rank;
    }

    public String getLinkId() {
        return linkId;
    }

    public String getBitmapHash() {
        // Callers always get a non-null hash. A null hash reads as empty.
        if (bitmapHash == null)
            return "";
        return bitmapHash;
    }
}
