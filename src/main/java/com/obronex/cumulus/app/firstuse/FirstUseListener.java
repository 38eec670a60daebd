package com.obronex.cumulus.app.firstuse;

/**
 * Listener interface for the first use flow.
 */
public interface FirstUseListener {

    /**
     * This is called when the first-use flow is done. The implementer starts the main screen.
     */
    void proceedToMain();
}
