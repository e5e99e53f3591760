package one.lkbl.camera;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only need to know when an animation has ended.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
