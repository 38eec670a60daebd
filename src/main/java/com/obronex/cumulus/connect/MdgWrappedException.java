/*
 * Carries an MdgLibException and reports that exception's message as its own.
 */
package com.obronex.cumulus.connect;

import com.obnefen.mdglib.MdgLibException;

public class MdgWrappedException extends MdgClientException {


    /**
     * Kept in its own field and not passed to Throwable, so getCause() returns null.
     */
    MdgLibException cause;

    public MdgWrappedException(MdgLibException e) {
        cause = e;
    }

    @Override
    public String getMessage() {
        return cause.getMessage();
    }
}
