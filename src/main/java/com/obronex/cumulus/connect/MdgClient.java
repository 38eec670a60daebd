/*
 * Lists what the app needs from a peer-to-peer client: connecting, pairing, placing calls and
 * listening for state. MdgProxy holds one MdgClient, either the library-backed MdgClientAdapter or
 * a demo client, and forwards every call to it.
 */
package com.obronex.cumulus.connect;

public interface MdgClient {

    PeerConnection placeRemoteCall(String peerId, String protocol, int idleTimeoutSeconds) throws MdgWrappedException;

    void enablePairingMode(int durationSeconds);

    void addListener(MdgClientListener listener);

    void disconnect();

    void connect();

    void pairRemote(String otp) throws MdgWrappedException;

    void placeLocalCall(String peerId, String protocol, String ip, int port, int idleTimeoutSeconds) throws MdgWrappedException;

    void stopPairing();

    void removeListener(MdgClientListener mdgClientListener);

    String getLocalId();


    /**
     * Every callback has an empty body, so a subclass overrides only the events it needs.
     */
    abstract class MdgClientListener {
        public void onControlStateChanged(ControlState state) {
        }

        public void onDataReceived(PeerConnection peerConnection, byte[] data) {
        }

        public void onRoutingStateChanged(PeerConnection peerConnection, RoutingState routingState) {
        }

        public void onPairingStateChanged(PairingState pairingState) {
        }
    }
}
