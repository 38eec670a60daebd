/*
 * Contract for objects reporting connection and readiness as separate flags.
 */
package com.obronex.cumulus.status;

public interface Connectable {
    boolean isConnected();

    boolean isReady();
}
