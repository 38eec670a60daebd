package io.tpa.tpalib.lifecycle;

/**
 * Interface to register with {@link AppLifeCycle} for getting app
 * lifecycle events.
 */
public interface LifecycleCallback {

    /**
     * App entered foreground, i.e. an activity has been resumed and starts receiving input.
     */
    void onForeground();

    /**
     * App entered background, i.e. the last tracked activity has been stopped.
     */
    void onBackground();
}
