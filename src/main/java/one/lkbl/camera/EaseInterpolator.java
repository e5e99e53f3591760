/*
 * Maps animation progress onto a quarter wave: with the flag set it uses sin, so 0.5 gives about
 * 0.707; otherwise it uses 1 - cos, so 0.5 gives about 0.293.
 */
package one.lkbl.camera;

import android.view.animation.Interpolator;

public class EaseInterpolator implements Interpolator {
    boolean accelerate;

    public EaseInterpolator(boolean accelerate) {
        this.accelerate = accelerate;
    }

    @Override
    public float getInterpolation(float input) {
        if(accelerate)
            return (float)Math.sin(input * Math.PI / 2);
        return 1 - (float)Math.cos(input * Math.PI / 2);
    }
}
