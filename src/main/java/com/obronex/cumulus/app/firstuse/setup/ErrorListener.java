/*
 * Declares a single callback that is passed one ErrorType value.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface ErrorListener {

    enum ErrorType {
        RETRY_CLOUD_CONNECT,
        PROCEED_TO_APP,
        C1,C2,C3,
        OTHER_ERROR
    }

    void onEvent(ErrorType type);
}
