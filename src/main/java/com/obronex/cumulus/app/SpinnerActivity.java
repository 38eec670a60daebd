package com.obronex.cumulus.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.obronex.cumulus.animation.AnimationEndListener;
import com.obronex.dna.icon.R;

/**
 * Base activity for screens that show a spinner animation in the root view.
 *
 * The layout must contain a view with id rootview_spinner and a view with id glassPane.
 * The glass pane is enabled while the control connection is lost.
 */
public class SpinnerActivity extends  CumulusBaseActivity
{
     private View spinnerView;
     private Animation fadeInAnimation;
     private Animation fadeOutAnimation;
     private AnimationSet spinnerAnimation;
     private View glassPane;



    @Override
    protected void createConnectionHandler() {
        super.createConnectionHandler();

        // This runs from setContentView, so both views must already be in the layout being set,
        // not added later.
        spinnerView = findViewById(R.id.rootview_spinner);
        if (spinnerView == null) {
            throw new IllegalStateException("When using CumulusBaseActivity, there must be a rootview_spinner view.");

        } else {
            spinnerView.setVisibility(View.INVISIBLE);
        }

        glassPane = findViewById(R.id.glassPane);
        if (glassPane == null) {
            throw new IllegalStateException("When using CumulusBaseActivity, there must be a glassPane view.");
        }
    }

    private void initAnimations() {
        // The animations are reloaded on every show.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.cc_outstanding_anim);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.cc_outstanding_fadeout);

        fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade-out finishes, the spinner hides and its animation is cleared.
                spinnerView.setVisibility(View.INVISIBLE);
                spinnerView.clearAnimation();
            }
        });

        spinnerAnimation = new AnimationSet(true);
        spinnerAnimation.setInterpolator(new LinearInterpolator());
        spinnerAnimation.addAnimation(fadeInAnimation);
    }


    @Override
    public void setSpinnerVisible(boolean visible) {
        if (visible) {
            initAnimations();
            spinnerView.setVisibility(View.VISIBLE);
            spinnerView.startAnimation(spinnerAnimation);

        } else {
            // Hiding starts the fade-out on the spinner instead of hiding at once. Before any
            // show, or after a hide, spinnerAnimation is null and this does nothing.
            if (spinnerAnimation != null) {
                spinnerView.startAnimation(fadeOutAnimation);
                spinnerAnimation = null;
            }
        }
    }


    @Override
    protected void onConnectionChanged(boolean connectedState) {
        super.onConnectionChanged(connectedState);
        // Offline, the glass pane blocks input and the spinner shows until the connection is back.
        glassPane.setEnabled(!connectedState);
        setSpinnerVisible(!connectedState);
    }

    @Override
    protected void setGlassPaneEnabled(boolean enabled) {
        super.setGlassPaneEnabled(enabled);
        // This is inverted, so the glass pane is enabled exactly when enabled is false.
        glassPane.setEnabled(!enabled);
    }
}
