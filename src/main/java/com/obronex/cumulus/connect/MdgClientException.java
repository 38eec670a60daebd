/*
 * Checked base for client errors; subclasses must supply getMessage, and catch (Exception) does
 * not catch it.
 */
package com.obronex.cumulus.connect;

public abstract class MdgClientException extends Throwable {
    @Override
    public abstract String getMessage();
}
