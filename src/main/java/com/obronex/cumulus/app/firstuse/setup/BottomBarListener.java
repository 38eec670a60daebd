/*
 * Receives the left and right button clicks passed on by BottomBar.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface BottomBarListener {
    void onLeftClick();
    void onRightClick();
}
