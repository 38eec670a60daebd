/*
 * Static entry point for the rest of the app. getInstance must run once first to choose the active
 * client; after that, every static call goes to activeClient. The library-backed adapter is
 * preferred, and if it cannot be created the demo client becomes active. Listeners are kept in a
 * static list as well as on the active client, so that activateRealClient and activateDemo can
 * move them when switching. controlState is a separate static flag changed only by setControlState
 * and disconnect.
 */
package com.obronex.cumulus.connect;

import android.content.Context;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.mapping.DemoClient;
import com.obronex.cumulus.mapping.DominionClient;

import java.util.ArrayList;
import java.util.List;

public class MdgProxy {

    /**
     * Null until getInstance runs; the static methods that use it throw NullPointerException
     * before then.
     */
    private static MdgClient activeClient;

    /**
     * Stays null when the library could not start; hasRealClient and activateRealClient check for
     * this.
     */
    private static MdgClientAdapter realClient;

    private static MdgClient demoClient;

    private static MdgProxy instance;

    private static final List<MdgClient.MdgClientListener> listeners = new ArrayList<>();

    /**
     * Set from outside through setControlState; disconnect resets it to control_not_desired.
     */
    static ControlState controlState = ControlState.control_not_desired;

    private MdgProxy(final Context context) {
        // The demo client is picked from two singletons according to
        // CumulusApplication.isSupported().
        if (!CumulusApplication.isSupported()) {
            demoClient = DominionClient.getInstance();
        } else {
            demoClient = DemoClient.getInstance();
        }
        try {
            realClient = createRealClient(context);
            activeClient = realClient;
        } catch (Exception | LinkageError e) {
            // A library that cannot be loaded fails with an Error, not an Exception.
            Log.e("MdgProxy", "No Mdglib for this platform was able to start. Not creating real Mdg client.", e);
            activeClient = demoClient;
        }
    }

    public static void connect() {
        Log.d("MdgProxy", "Connecting to MDG.");
        activeClient.connect();
    }

    public static boolean isDemoActive() {
        return activeClient==demoClient;
    }

    public static MdgProxy getInstance(final Context context) {
        // Only the first call's context is used; later calls return the same proxy.
        if(instance == null) {
            instance = new MdgProxy(context);
        }
        return instance;
    }

    public static void setControlState(ControlState newState) {
        controlState = newState;
    }

    public static boolean isControlConnected() {
        return controlState == ControlState.control_connected;
    }

    public static String getLocalId() {
        return activeClient.getLocalId();
    }

    private static MdgClientAdapter createRealClient(final Context context) {
        return new MdgClientAdapter(context);
    }

    public static PeerConnection placeRemoteCall(String peerId, String protocol) {
        try {
            // Calls idle out after 10 seconds.
            int idleTimeoutSeconds = 10;
            return activeClient.placeRemoteCall(peerId, protocol, idleTimeoutSeconds);
        } catch (MdgClientException e) {
            Log.e("MdgProxy", "failed to setPeerConnection to peer.", e);
        }
        return null;
    }

    public static boolean activateRealClient() {
        // Returns false when the real client is already active or was never created. The demo is
        // disconnected, but the real client is not connected here, so callers must call connect.
        if (activeClient != realClient && realClient != null) {
            Log.d("MdgProxy", "makeRealMdgActive: ");
            demoClient.disconnect();
            switchTo(realClient);
            return true;
        }
        return false;
    }

    public static boolean hasRealClient() {
        return realClient != null;
    }

    public static boolean activateDemo() {
        if (activeClient != demoClient) {
            Log.d("MdgProxy", "makeDemoActive: ");
            try {
                // disconnect also resets controlState. Any failure from the old client is ignored
                // so that the switch still happens.
                disconnect();
            } catch (Throwable t) {
                //Ignore
            }
            switchTo(demoClient);
            // Unlike activateRealClient, this connects the demo right away.
            connect();
            return true;
        }
        return false;
    }

    public static void disconnect() {
        setControlState(ControlState.control_not_desired);
        activeClient.disconnect();
        Log.d("MdgProxy", "Disconnected from MDG.");
    }

    /**
     * Returns false instead of throwing when the client reports an error.
     */
    public static boolean pairRemote(String otp) {
        try {
            Log.d("MdgProxy", "Pairing with remote peer on :0 using OTP");
            activeClient.pairRemote(otp);
            return true;
        } catch (MdgClientException ex) {
            Log.e("MdgProxy", ex.getMessage(), ex);
            return false;
        }
    }

    public static void startPairingMode() {
        int durationSeconds = 2 * 60; // 2 minutes.
        activeClient.enablePairingMode(durationSeconds);
    }

    public static void stopPairing(){
        activeClient.stopPairing();
    }

    public static void addListener(MdgClient.MdgClientListener listener) {
        // Listeners go to the currently active client and move with it when the client switches.
        listeners.add(listener);
        activeClient.addListener(listener);
    }

    public static void removeListener(MdgClient.MdgClientListener listener) {
        listeners.remove(listener);
        activeClient.removeListener(listener);
    }

    /**
     * Must run before activeClient changes, because each listener is removed from the old client;
     * the new client receives them in the same order.
     */
    private static void switchTo(MdgClient client) {
        for (MdgClient.MdgClientListener listener : listeners) {
            activeClient.removeListener(listener);
            client.addListener(listener);
        }
        activeClient = client;
    }

    /** Lets the real library load the pairings again, e.g. after a thermostat was added. */
    public static void notifyPairingsChanged() {
        // The demo client is never told.
        if (activeClient == realClient) {
            realClient.notifyPairingsChanged();
        }
    }

    /**
     * Places a local call with no peer id, the "wifi-bootstrap" protocol and a 10-second idle
     * timeout. True means the call was placed without a client error; no connection object is
     * returned.
     */
    public static boolean startWifiBootstrap(String serverIp, int serverPort) {
        try {
            Log.d("MdgProxy", "Performing wifi bootstrap with local peer on " + serverIp + ":" + serverPort);
            int idleTimeoutSeconds = 10;
            String protocolString = "wifi-bootstrap";
            activeClient.placeLocalCall( null, protocolString, serverIp, serverPort, idleTimeoutSeconds);
            return true;
        }
        catch (MdgClientException e) {
            Log.e("MdgProxy", "Caught exception when performing wifi bootstrap", e);
        }
        return false;
    }

    public static boolean isSupported() {
        // Returns true on every platform.
        return true;
    }
}
