/*
 * Events AppLifeCycle passes to each registered listener, in no fixed order, when an activity is
 * created, resumed, paused or saving state.
 */
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityListener {
    void onCreate(Activity activity, Bundle savedInstanceState);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onSaveInstanceState(Activity activity, Bundle bundle);
}
