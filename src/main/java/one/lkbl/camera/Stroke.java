/*
 * Describes a figure by vertices tagged with Landmark kinds, plus width, height, an anchor point,
 * a gender score and a full-body flag, on top of the Annotation fields. setVertices chooses which
 * kinds count as start and end, so the start point found by scanning the vertices has the smaller
 * x of the two eyes. getCenter and the width ordering build on these fields.
 */
package one.lkbl.camera;

import android.graphics.PointF;

import com.google.android.gms.vision.face.Landmark;

/**
 * Strokes order by width ascending.
 */
public class Stroke extends Annotation implements Comparable {

    private Vertex[] vertices;
    private float width, height;
    private float anchorX, anchorY;

    private float genderScore = 0;
    private boolean fullBody = false;

    /**
     * Landmark kinds looked up among the vertices; setVertices resets them and may swap them.
     */
    private int startIndex = Landmark.RIGHT_EYE, endIndex = Landmark.LEFT_EYE;
    private int altStartIndex = Landmark.RIGHT_MOUTH, altEndIndex = Landmark.LEFT_MOUTH;

    public Stroke(Stroke stroke) {
        // The copy reuses the name as linkId, empties the bitmap hash and is never full body; the
        // source must have a score, because the Float is unboxed.
        this(stroke.getVertices(), stroke.getWidth(), stroke.getHeight(), stroke.getAnchor(), stroke.getScore(), stroke.getGenderScore(), stroke.getName(), stroke.getTimestamp(), stroke.getImagePath(), stroke.getName(), "", false);
    }

    public Stroke(Vertex[] vertices, float width, float height, PointF anchor, float score, float genderScore, String name, long timestamp, String imagePath, String linkId, String bitmapHash, boolean fullBody) {
        super(score, name, timestamp, imagePath, bitmapHash);

        // clone copies the array only; the Vertex objects stay shared with the caller.
        setVertices(vertices.clone());
        setWidth(width);
        setHeight(height);
        setAnchor(anchor);
        setGenderScore(genderScore);
        setLinkId(linkId);

        setFullBody(fullBody);
    }

    /**
     * Leaves the score and name unset, with the timestamp taken at construction.
     */
    public Stroke(Vertex[] vertices, float width, float height, PointF anchor, boolean fullBody) {
        setVertices(vertices.clone());
        setWidth(width);
        setHeight(height);
        setAnchor(anchor);

        setFullBody(fullBody);
    }

    public int compareWith(Stroke stroke) {
        // Width ascending: widths of 40 and 60 give a negative result.
        return Float.valueOf(getWidth()).compareTo(stroke.getWidth());
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setAnchor(PointF anchor) {
        anchorX = anchor.x;
        anchorY = anchor.y;
    }

    public void setFullBody(boolean fullBody) {
        this.fullBody = fullBody;
    }

    public void setVertices(Vertex[] vertices) {
        this.vertices = vertices;

        // Swap the index sets when the start point lies to the right of the end point
        startIndex = Landmark.RIGHT_EYE;
        endIndex = Landmark.LEFT_EYE;
        altStartIndex = Landmark.RIGHT_MOUTH;
        altEndIndex = Landmark.LEFT_MOUTH;
        // Example: a right eye at x 200 and a left eye at x 120 make the start greater, so the
        // start becomes the left eye at 120 and the end the right eye at 200; if either eye is
        // missing, the defaults stay.
        if (getStartPoint() != null && getEndPoint() != null && getStartPoint().x > getEndPoint().x) {
            startIndex = Landmark.LEFT_EYE;
            endIndex = Landmark.RIGHT_EYE;
            altStartIndex = Landmark.LEFT_MOUTH;
            altEndIndex = Landmark.RIGHT_MOUTH;
        }
    }

    public Vertex[] getVertices() {
        return vertices;
    }

    public float getWidth() {
        return width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public void setGenderScore(float genderScore) {
        this.genderScore = genderScore;
    }

    @Override
    public int compareTo(Object o) {
        // Any non-Stroke argument fails the cast with a ClassCastException.
        return compareWith((Stroke)o);
    }

    public PointF getAnchor() {
        // A new PointF on each call, so callers cannot change the stored anchor.
        return new PointF(anchorX, anchorY);
    }

    public PointF getCenter() {
        return PointMath.midpoint(getEndPoint(), getStartPoint());
    }

    public PointF getStartPoint() {
        // Returns the first vertex of the start kind, or null when none matches.
        for (Vertex v: getVertices())
            if (v.getKind() == startIndex)
                return v.getPoint();
        return null;
    }

    public PointF getEndPoint() {
        for (Vertex v: getVertices()) {
            if (v.getKind() == endIndex)
                return v.getPoint();
        }
        return null;
    }

    public float getGenderScore() {
        return genderScore;
    }

    public boolean isMale() {
        // A gender score of exactly 5 counts as female.
        return genderScore < 5;
    }

    public boolean isFemale() {
        return !isMale();
    }

    public boolean isFullBody() {
        return fullBody;
    }
}
