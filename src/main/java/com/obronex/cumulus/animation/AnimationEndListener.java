package com.obronex.cumulus.animation;

import android.view.animation.Animation;

/**
 * Animation listener for callers that only care about the end; start and repeat do nothing unless
 * overridden.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    /**
     * Empty, so a subclass writes only the end handler.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Redeclared abstract so that every subclass must handle the end.
     */
    @Override
    public abstract void onAnimationEnd(Animation animation);

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
