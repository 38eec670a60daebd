/*
 * Starts a Logger session when the app comes to the foreground and ends it on background.
 */
package io.tpa.tpalib.lifecycle;

import io.tpa.tpalib.installation.Logger;

/**
 * The default lifecycle handler. Sets up the Logger Session Cycle Management.
 */
public class DefaultLifecycleCallback implements LifecycleCallback {
    public void onForeground() {
        Logger.startSession();
    }

    public void onBackground() {
        Logger.endSession();
    }

    /**
     * All instances compare equal and share one hash, so AppLifeCycle's HashSet holds just one.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof DefaultLifecycleCallback) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 7;
    }
}
