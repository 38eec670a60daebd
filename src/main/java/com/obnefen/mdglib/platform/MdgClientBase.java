package com.obnefen.mdglib.platform;

import android.content.SharedPreferences;
import android.os.Build;

import com.obnefen.mdglib.MdgCallbacks;
import com.obnefen.mdglib.MdgConfig;
import com.obnefen.mdglib.MdgLib;

import java.util.Properties;

/**
 * Base of a platform client: turns the library callbacks into the client's hooks and keeps the
 * private key in the client's preferences.
 */
public abstract class MdgClientBase implements MdgCallbacks {

    /**
     * Changing this name loses every stored key, and the next call makes a new one.
     */
    private static final String PRIVATE_KEY = "tdg.lib.private.key";

    protected abstract SharedPreferences getPreferences();

    public abstract String loadPairingByIndex(int index);

    public abstract boolean isPairingAccepted(String peerId);

    public abstract void pairingStateChanged(MdgLib.PairingState pairingState);

    public abstract void routingStateChanged(MdgLib.PeerConnection connection, MdgLib.RoutingState routingState);

    public abstract void incomingDataFromPeer(MdgLib.PeerConnection connection, byte[] data);

    public abstract void controlStateChanged(MdgLib.ControlState controlState);

    public abstract void onException(Throwable throwable);

    public abstract MdgConfig getConfig();

    /** The licence key in hex, or null. */
    public abstract String getOverrideValue();

    /** The preset pairing token, or null. */
    public abstract String getAlternativeValue();

    public abstract boolean isAccepted(String peerKey);

    public abstract Properties getConnectProperties();

    /**
     * The overrides below only forward to the abstract hooks, so a client implements the hooks and
     * never the library callbacks.
     */
    @Override
    public String getPairingByIndex(int index) {
        return loadPairingByIndex(index);
    }

    @Override
    public void onTransportEvent(MdgLib.PeerConnection conn, MdgLib.RoutingState info) {
        routingStateChanged(conn, info);
    }

    @Override
    public void onConnectionEvent(MdgLib.ControlState state) {
        controlStateChanged(state);
    }

    @Override
    public void onPeerData(MdgLib.PeerConnection conn, byte[] data) {
        incomingDataFromPeer(conn, data);
    }

    @Override
    public void onPairingEvent(MdgLib.PairingState state) {
        pairingStateChanged(state);
    }

    @Override
    public void onError(Throwable t) {
        onException(t);
    }

    /**
     * The licence key comes from getOverrideValue and the preset pairing token from
     * getAlternativeValue; either may be null.
     */
    @Override
    public String getLicenseKey() {
        return getOverrideValue();
    }

    @Override
    public String getPresetPairingToken() {
        return getAlternativeValue();
    }

    @Override
    public boolean verifyPeer(String peer) {
        return isPairingAccepted(peer);
    }

    @Override
    public boolean isPeerAllowed(String peerKey) {
        return isAccepted(peerKey);
    }

    @Override
    public MdgConfig getConfiguration() {
        return getConfig();
    }

    @Override
    public Properties getClientProperties() {
        return getConnectProperties();
    }

    /**
     * The stored key, made and stored on first use. A stored key longer than 64 characters is in
     * the older format and is imported on API 23 and newer.
     */
    @Override
    public String getPrivateKey() {
        SharedPreferences prefs = getPreferences();
        String key = prefs.getString(PRIVATE_KEY, null);
        // First use: make a key and store it, so every later call returns the same key.
        if (key == null) {
            // Called during the library's init, when getInstance already returns the library.
            key = MdgLib.getInstance(this).mdgMakePrivateKey();
            // apply() writes to disk in the background, but the in-memory preferences hold the key
            // at once, so the next getString already finds it.
            prefs.edit().putString(PRIVATE_KEY, key).apply();
        } else if (key.length() > 64 && Build.VERSION.SDK_INT >= 23) {
            try {
                key = KeyTransfer.getInstance().importKey(key);
            } catch (Exception e) {
                // A failed import is reported through onException, and the caller gets null in
                // place of a key.
                onException(e);
                return null;
            }
        }
        return key;
    }
}
