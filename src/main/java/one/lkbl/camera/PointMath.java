/*
 * Static helpers that each return a new PointF: a point scaled by a weight, or the midpoint of two
 * points.
 */
package one.lkbl.camera;

import android.graphics.PointF;

public class PointMath {
    public static PointF scalePoint(PointF a, float weight) {
        return new PointF(a.x * weight, a.y * weight);
    }

    public static PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }
}
