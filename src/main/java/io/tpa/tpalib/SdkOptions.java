package io.tpa.tpalib;

import io.tpa.tpalib.feedback.FeedbackCallback;

/**
 * Options the app hands to the SDK at start.
 */
public class SdkOptions {

    /**
     * The custom feedback trigger. The app sets none, so a shake opens the built-in screenshot and
     * feedback screen.
     */
    public FeedbackCallback getFeedbackCallback() {
        // Always null, so every caller must handle null.
        return null;
    }
}
