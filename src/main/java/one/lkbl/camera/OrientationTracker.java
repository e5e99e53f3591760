/*
 * Turns the device rotation angles reported by OrientationEventListener into four coarse
 * orientations. The listener is called only when the coarse value changes. Once an orientation is
 * known, each band shrinks by 10 degrees at both edges, so readings near a boundary keep the
 * previous value instead of flipping between two.
 */
package one.lkbl.camera;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {
    public enum Orientation {
        REVERSED_LANDSCAPE,
        LANDSCAPE,
        PORTRAIT,
        REVERSED_PORTRAIT,
        UNKNOWN
    }

    /**
     * This public field is read from outside. It starts as UNKNOWN, which also sets the first
     * reading's offset to 0.
     */
    public Orientation orientation = Orientation.UNKNOWN;
    private OrientationListener listener;

    public OrientationTracker(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        setListener(listener);
    }

    public interface OrientationListener {
        void onChanged(Orientation orientation);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Readings of ORIENTATION_UNKNOWN are dropped and the stored orientation is kept.
        if(orientation == ORIENTATION_UNKNOWN) return;

        // Compute new orientation

        // Use offset to avoid un-needed rotations.
        // Larger offset to avoid flipping only when absolutely sure.

        int offset = (this.orientation != Orientation.UNKNOWN) ? 10 : 0;
        // Starting from the current value means an angle inside a band's margin leaves the
        // orientation unchanged.
        Orientation newOrientation = this.orientation;

        // Example with PORTRAIT current: 50 fails 55..125 and every later band, so PORTRAIT stays,
        // while 60 gives REVERSED_LANDSCAPE. With UNKNOWN the offset is 0, and a boundary angle
        // such as 45 goes to the first branch that matches.
        if(orientation >= 45 + offset && orientation <= 135 - offset) {
            newOrientation = Orientation.REVERSED_LANDSCAPE;
        }

        else if(orientation >= 135 + offset && orientation <= 225 - offset) {
            newOrientation = Orientation.REVERSED_PORTRAIT;
        }

        else if(orientation >= 225 + offset && orientation <= 315 - offset) {
            newOrientation = Orientation.LANDSCAPE;
        }

        else if(orientation >= 315 + offset || orientation <= 45 - offset) {
            newOrientation = Orientation.PORTRAIT;
        }

        // Proceed (on change)

        if(newOrientation != this.orientation) {
            this.orientation = newOrientation;

            if(listener != null) {
                listener.onChanged(this.orientation);
            }
        }
    }
}
