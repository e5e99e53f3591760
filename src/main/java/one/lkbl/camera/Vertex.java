/*
 * Stores one landmark position and its kind; the point is copied into two floats when set and
 * handed out as a new PointF, so callers never share it.
 */
package one.lkbl.camera;

import android.graphics.PointF;

import java.io.Serializable;

public class Vertex implements Serializable {
    private float posX, posY;
    private int kind;

    public Vertex(PointF point, int kind) {
        setPoint(point);
        setKind(kind);
    }

    public PointF getPoint() {
        return new PointF(posX, posY);
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setPoint(PointF point) {
        posX = point.x;
        posY = point.y;
    }

    public int getKind() {
        return kind;
    }
}
