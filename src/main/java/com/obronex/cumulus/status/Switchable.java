/*
 * Contract exposing a single flag telling whether the object is enabled.
 */
package com.obronex.cumulus.status;

public interface Switchable {
    boolean isEnabled();
}
