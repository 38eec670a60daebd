package com.obronex.cumulus.app.firstuse.setup;

public interface TextListener {

    /**
     * Called with the text the user has entered.
     */
    void onStringEntered(String value);
}
