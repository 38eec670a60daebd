/*
 * Adapts the MdgLibClient singleton to the MdgClient interface. Most calls pass straight through.
 * The three library calls that can fail log the MdgLibException and rethrow it wrapped in
 * MdgWrappedException, which is the checked type MdgProxy catches. Listeners are registered on the
 * library client, which delivers its events on the main thread.
 */
package com.obronex.cumulus.connect;

import android.content.Context;
import android.util.Log;

import com.obnefen.mdglib.MdgLibException;

class MdgClientAdapter implements MdgClient {

    private final String tag = "ClientMdg";
    private final MdgLibClient libClient;

    public MdgClientAdapter (Context context) {
        // Every adapter shares the library client that getInstance created first, so this context
        // matters only on the first call in the process.
        libClient = MdgLibClient.getInstance(context);
    }

    @Override
    public PeerConnection placeRemoteCall(String peerId, String protocol, int idleTimeoutSeconds) throws MdgWrappedException {
        try {
            // The returned connection is already stored in the library client's connection map, so
            // later routing and data callbacks hand listeners this same object.
            return libClient.placeRemoteCall(peerId, protocol, idleTimeoutSeconds);
        }
        catch (MdgLibException e) {
            Log.d(tag, "Unable to place call remote", e);
            throw new MdgWrappedException(e);
        }
    }

    @Override
    public void pairRemote(String otp) throws MdgWrappedException {
        try {
            libClient.pairRemote(otp);
        }
        catch (MdgLibException e) {
            Log.d(tag, "Unable to pair remote", e);
            throw new MdgWrappedException(e);
        }
    }
    @Override
    public void placeLocalCall(String peerId, String protocol, String ip, int port, int idleTimeoutSeconds) throws MdgWrappedException {
        try {
            // The connection the library client returns is dropped here but stays in that client's
            // map, so routing callbacks for it still reach listeners.
            libClient.placeLocalCall(peerId, protocol, ip, port, idleTimeoutSeconds);
        }
        catch (MdgLibException e) {
            Log.d(tag, "Unable to place call local", e);
            throw new MdgWrappedException(e);
        }
    }

    @Override
    public void addListener(MdgClientListener listener) {
        Log.d(tag, "Adding listener to MDG client.");
        libClient.addListener(listener);
    }

    @Override
    public void removeListener(MdgClientListener listener){
        Log.d(tag, "Removing listener from MDG client.");
        libClient.removeListener(listener);
    }

    @Override
    public void connect() {
        libClient.connect();
    }

    @Override
    public void disconnect() {
        libClient.disconnect();
    }

    @Override
    public void enablePairingMode(int durationSeconds) {
        // Pairing mode is switched off and then on with the new duration, so calling this while
        // pairing is running starts a new window.
        libClient.restartPairing(durationSeconds);
    }

    @Override
    public void stopPairing() {
        libClient.stopPairing();
    }

    @Override
    public String getLocalId() {
        return libClient.getLocalId();
    }

    /**
     * This is not part of MdgClient; MdgProxy calls it only while this adapter is the active
     * client.
     */
    public void notifyPairingsChanged() {
        libClient.notifyPairingsChanged();
    }

}
