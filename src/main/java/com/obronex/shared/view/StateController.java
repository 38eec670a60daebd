/*
 * Lets ScrollSelectorView report user scrolling and ask whether it accepts input.
 */
package com.obronex.shared.view;

public interface StateController {

	void onScrollStarted();

	boolean isInteractive();

}
