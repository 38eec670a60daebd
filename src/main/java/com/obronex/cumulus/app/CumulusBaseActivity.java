/*
 * Base activity that ties a ConnectionLostHandler to the activity lifecycle and relays control
 * connection changes to UI hooks that subclasses override. A new handler is built each time a
 * content view is set, so setContentView must run before onResume. onStart registers the handler's
 * listener with MdgProxy and onStop removes it. onResume and onPause flip the shared resumed flag
 * and the handler's paused state. Listener callbacks post to the UI thread only while resumed,
 * calling onConnectionChanged and setGlassPaneEnabled; back presses go to a set action, then to
 * consumeBackPress, then to the default.
 */
package com.obronex.cumulus.app;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.connect.ControlState;
import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.connect.MdgProxy;

public class CumulusBaseActivity extends AppCompatActivity {

    /**
     * Set true in onResume after super and false in onPause; the handler reads it to drop UI
     * notifications while the activity is not in the foreground.
     */
    protected boolean resumed;

    /**
     * Null until a content view is set; each setContentView call replaces it with a fresh handler.
     */
    private ConnectionLostHandler connectionHandler;

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(layoutResId);
        // Runs after super so an override can look up views in the layout that was just set.
        createConnectionHandler();
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        createConnectionHandler();
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        createConnectionHandler();
    }

    /**
     * Creates the connection handler. Called whenever the content view is set.
     *
     * SpinnerActivity overrides this to also look up its spinner and glass pane views.
     */
    protected void createConnectionHandler() {
        connectionHandler = new ConnectionLostHandler();
    }

    @Override
    protected void onResume() {
        if (connectionHandler == null)
            throw new IllegalStateException("Subclasses of CumulusBaseActivity must invoke setContentView()");

        super.onResume();
        this.resumed = true;
        // Runs after resumed is set, so the spinner update that resume posts is not dropped.
        connectionHandler.resume();
        // Pushes the live state from MdgProxy instead of the handler's cached flag; this call is
        // ignored unless resumed is already true.
        connectionHandler.notifyConnectionChanged(MdgProxy.isControlConnected());
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
        connectionHandler.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with register in onStart, so the listener receives callbacks only between start
        // and stop.
        connectionHandler.unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectionHandler.register();
    }

    @Override
    protected void onDestroy() {
        connectionHandler.release();
        super.onDestroy();
    }

    public void setBackPressAction(Runnable backPressAction) {
        this.backPressAction = backPressAction;
    }

    /**
     * When set, it takes over back handling entirely and consumeBackPress is not consulted.
     */
    private Runnable backPressAction = null;

    /**
     * Final, so subclasses change back handling only through setBackPressAction or
     * consumeBackPress.
     */
    @Override
    public final void onBackPressed() {
        if (backPressAction != null) {
            backPressAction.run();

        } else if (! consumeBackPress()) {
            super.onBackPressed();
        }
    }

    public void resetConnection() {
        connectionHandler.reset();
    }

    /**
     * Called when receiving notification on the connection changing, to take any UI-related actions.
     *
     * Always called on the Ui thread.
     */
    protected void onConnectionChanged(boolean connectedState){}


    protected void setSpinnerVisible(boolean visible){

    }

    protected void setGlassPaneEnabled(boolean enabled){

    }

    protected boolean consumeBackPress() {
        return false;
    }

    /**
     * Inner class, so it reads the activity's resumed flag and posts through its runOnUiThread.
     */
    public class ConnectionLostHandler {
        /**
         * Starts true, so the first resume skips re-sending the cached connected value, which is
         * still false.
         */
        private boolean paused = true;
        private boolean connected = false;
        /**
         * Passed to setSpinnerVisible by notifyStateChanged; reset sets it to false.
         */
        private boolean needsRefresh = false;

        /**
         * Any state other than control_connected counts as disconnected; the result is cached and
         * forwarded.
         */
        private MdgClient.MdgClientListener listener = new MdgClient.MdgClientListener()
        {
            @Override
            public void onControlStateChanged(ControlState state) {
                if(state == ControlState.control_connected) {
                    connected = true;
                    Log.d("ConnectionLostHandler","connectionOk");
                    notifyConnectionChanged(connected);
                }
                else{
                    connected = false;
                    Log.d("ConnectionLostHandler","connectionFailed");
                    notifyConnectionChanged(connected);
                }
            }
        };

        /**
         * The value is captured in a final parameter so the posted runnable uses the state from
         * the time of the call.
         */
        public void notifyConnectionChanged(final boolean online) {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CumulusBaseActivity.this.onConnectionChanged(online);
                        CumulusBaseActivity.this.setGlassPaneEnabled(online);
                    }
                });
            }
        }

        public void notifyStateChanged() {

            if (resumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CumulusBaseActivity.this.setSpinnerVisible(needsRefresh);
                    }
                });
            }
        }

        public void pause() {
            paused = true;
        }

        /**
         * Re-sends the cached state only when resume arrives without a pause in between; it then
         * clears paused and updates the spinner.
         */
        public void resume() {
            if (!paused) {
                notifyConnectionChanged(connected);
            }
            paused = false;

            notifyStateChanged();
        }

        /**
         * Leaves the handler paused, reports the connection as up and hides the spinner, so a
         * following resume does not re-send the cached state.
         */
        public void reset() {
            paused = true;
            needsRefresh = false;
            notifyConnectionChanged(true);
            notifyStateChanged();
        }

        public void release() {

        }


        public void register() {
            MdgProxy.addListener(listener);
        }

        public void unregister() {
            MdgProxy.removeListener(listener);
        }

    }
}
