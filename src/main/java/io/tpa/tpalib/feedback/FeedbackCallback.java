package io.tpa.tpalib.feedback;

/**
 * Currently, used for custom trigger of shown of the feedback view
 */
public interface FeedbackCallback {
	/**
	 * When set through SdkOptions, this is called on shake instead of the built-in screenshot and
	 * feedback screen.
	 */
	void trigger();
}
