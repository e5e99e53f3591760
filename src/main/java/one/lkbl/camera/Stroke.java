package one.lkbl.camera;

import android.graphics.PointF;

/**
 * Strokes order by weight ascending.
 */
public class Stroke extends Annotation implements Comparable {

    private Vertex[] vertices;
    private float weight, length;
    private float anchorX, anchorY;

    private float rating = 0;
    private boolean selected = false;

    private int startIndex = 10, endIndex = 4;
    private int altStartIndex = 11, altEndIndex = 5;

    public Stroke(Stroke stroke) {
        this(stroke.getVertices(), stroke.getWeight(), stroke.getLength(), stroke.getAnchor(), stroke.getScore(), stroke.getRating(), stroke.getName(), stroke.getTimestamp(), stroke.getOwner(), stroke.getName(), "", false);
    }

    public Stroke(Vertex[] vertices, float weight, float length, PointF anchor, float score, float rating, String name, long timestamp, String owner, String tag, String note, boolean selected) {
        super(score, name, timestamp, owner, note);

        // clone copies only the array. The Vertex objects are shared with the caller.
        setVertices(vertices.clone());
        setWeight(weight);
        setLength(length);
        setAnchor(anchor);
        setRating(rating);
        setTag(tag);

        setSelected(selected);
    }

    /**
     * Leaves the score null and stamps the current time through the Annotation no-arg constructor.
     */
    public Stroke(Vertex[] vertices, float weight, float length, PointF anchor, boolean selected) {
        setVertices(vertices.clone());
        setWeight(weight);
        setLength(length);
        setAnchor(anchor);

        setSelected(selected);
    }

    public int compareWith(Stroke stroke) {
        // Float.compareTo puts NaN last and -0 before 0.
        return Float.valueOf(getWeight()).compareTo(stroke.getWeight());
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setAnchor(PointF anchor) {
        // The coordinates are copied, so later changes to the caller's PointF have no effect.
        anchorX = anchor.x;
        anchorY = anchor.y;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVertices(Vertex[] vertices) {
        this.vertices = vertices;

        // Swap the index sets when the start point lies to the right of the end point
        startIndex = 10;
        endIndex = 4;
        altStartIndex = 11;
        altEndIndex = 5;
        // If either kind is missing, the defaults stay.
        if (findStartPoint() != null && findEndPoint() != null && findStartPoint().x > findEndPoint().x) {
            startIndex = 4;
            endIndex = 10;
            altStartIndex = 5;
            altEndIndex = 11;
        }
    }

    public Vertex[] getVertices() {
        return vertices;
    }

    public float getWeight() {
        return weight;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public float getLength() {
        return length;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything other than a Stroke.
        return compareWith((Stroke)o);
    }

    public PointF getAnchor() {
        return new PointF(anchorX, anchorY);
    }

    public PointF computeDirection() {
        // End point first, then start point.
        return PointMath.midpoint(findEndPoint(), findStartPoint());
    }

    /**
     * Returns a copy of the first vertex of kind startIndex, or null if there is none.
     */
    public PointF findStartPoint() {
        for (Vertex v: getVertices())
            if (v.getKind() == startIndex)
                return v.getPoint();
        return null;
    }

    public PointF findEndPoint() {
        for (Vertex v: getVertices()) {
            if (v.getKind() == endIndex)
                return v.getPoint();
        }
        return null;
    }

    public float getRating() {
        return rating;
    }

    public boolean isLowRating() {
        // A rating of exactly 5 counts as high.
        return rating < 5;
    }

    public boolean isHighRating() {
        return !isLowRating();
    }

    public boolean isSelected() {
        return selected;
    }
}
