package one.lkbl.camera;

import java.io.Serializable;

/**
 * Base for scored items. The score stays null until one is given, and type is -1 until set.
 */
public class Annotation implements Serializable {
    private Float score = null;
    private int type = -1;
    private String name = null, owner = null, tag = null, note = null;
    private long timestamp = 0;

    public Annotation() {
        // Creation time. The full constructor overwrites it with the given timestamp.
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

    public Annotation(Float score, String name, long timestamp, String owner, String note) {
        this(score, name);
        this.owner = owner;
        this.timestamp = timestamp;
        this.note = note;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * May be null, so unboxing it into a float throws.
     */
    public Float getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getNote() {
        // Callers always get a non-null note. A null note reads as empty.
        if (note == null)
            return "";
        return note;
    }
}
