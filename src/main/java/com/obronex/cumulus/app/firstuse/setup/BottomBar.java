/*
 * Wraps the three setup navigation buttons in a given layout and routes their clicks: left and
 * right go to a BottomBarListener, and help runs a stored Runnable. The setters return the same
 * instance, so calls can be chained after construction. restoreState reapplies saved visibility
 * and text from a Bundle. The layout passed in must contain all three button ids, because each
 * lookup is cast and given a click handler at once.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.dna.icon.R;

public class BottomBar implements View.OnClickListener {

    private final TextView rightButton;
    private final ImageView leftButton;
    private final TextView helpButton;
    /**
     * Null until setHelpAction is called; while null, help clicks do nothing.
     */
    private Runnable helpAction;

    /**
     * May be null; onClick then ignores every click, help included.
     */
    private BottomBarListener listener;

    public BottomBar(View rootView, BottomBarListener listener) {
        this.listener = listener;
        rightButton = (TextView)rootView.findViewById(R.id.setup_button_right);
        rightButton.setOnClickListener(this);

        leftButton = (ImageView)rootView.findViewById(R.id.setup_button_left);
        leftButton.setOnClickListener(this);

        helpButton = (TextView)rootView.findViewById(R.id.setup_button_help);
        helpButton.setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the other buttons stay in place.
     */
    public BottomBar setRightVisible(boolean isVisible) {
        rightButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BottomBar setLeftVisible(boolean isVisible) {
        leftButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BottomBar setRightText(int resId) {
        rightButton.setText(resId);
        return this;
    }

    /**
     * A non-null action shows the help button and a null one removes it with GONE, so the button
     * is visible only when a click would do something.
     */
    public BottomBar setHelpAction(Runnable action) {
        helpAction = action;

        if(null != action)
            helpButton.setVisibility(View.VISIBLE);
        else
            helpButton.setVisibility(View.GONE);

        return this;
    }

    public BottomBar setHelpText(int resID) {
        helpButton.setText(resID);
        return this;
    }

    /**
     * Takes a raw View visibility constant and can override what setHelpAction chose.
     */
    public BottomBar setHelpVisibility(int visibility) {
        helpButton.setVisibility(visibility);
        return this;
    }


    /**
     * Each key is applied only if present, so missing keys leave those parts as they were; a null
     * Bundle changes nothing.
     */
    public BottomBar restoreState(Bundle savedInstanceState) {
        if(null != savedInstanceState) {
            if(savedInstanceState.containsKey("BottomBar_leftVisible")) {
                setLeftVisible(savedInstanceState.getBoolean("BottomBar_leftVisible"));
            }
            if(savedInstanceState.containsKey("BottomBar_rightVisible")) {
                setRightVisible(savedInstanceState.getBoolean("BottomBar_rightVisible"));
            }
            if(savedInstanceState.containsKey("BottomBar_rightText")) {
                setRightText(savedInstanceState.getInt("BottomBar_rightText"));
            }
        }
        return this;
    }

    @Override
    public void onClick(View view) {
        if(null != listener) {
            // Any other view id falls through with no effect.
            switch (view.getId()) {
                case R.id.setup_button_help:
                    if(null != helpAction) {
                        helpAction.run();
                    }
                    break;
                case R.id.setup_button_left:
                    listener.onLeftClick();
                    break;
                case R.id.setup_button_right:
                    listener.onRightClick();
                    break;
            }
        }
    }

    /**
     * Uses GONE for all three, so the bar takes no space, unlike the INVISIBLE used by the
     * visibility setters.
     */
    public BottomBar hideAll() {
        rightButton.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        return this;
    }
}
