/*
 * Receives the connect library's routing, data and pairing callbacks and splits them between two
 * paths. Events from the sharing partner, the peer id saved in pairedPeerId when pairing
 * completes, go to the pairing screen. All other events drive ConnectManager's per-peer state on
 * the main thread. Pairing callbacks store the value from getPeerId as otp and, on completion, the
 * value from getOtp as pairedPeerId, and they place a configuration call to the partner when the
 * completed state matches the stored otp.
 */
package com.obronex.cumulus.connect;

import android.util.Log;

import com.obronex.cumulus.app.sharepairings.PairingActivity;

class PeerListener extends MdgClient.MdgClientListener {

    final private ConnectManager connectManager;
    /**
     * Set by the otp_ready pairing state and compared when pairing completes.
     */
    String otp;
    /**
     * Null until pairing completes; while null every routing and data event takes the thermostat
     * path.
     */
    String pairedPeerId;

    PeerListener(ConnectManager parent) {
        connectManager = parent;
    }

    @Override
    public void onRoutingStateChanged(final PeerConnection connection, final RoutingState state) {
        Log.d("ConnectManager", "PeerConnectionState changed: " + state.toString());
        // Takes the thermostat path for every connection except one whose peer id equals the
        // paired partner's, including a null connection or peer id.
        if (connection == null || connection.getPeerId() == null || pairedPeerId == null || !connection.getPeerId().equals(pairedPeerId)) {
            // This report runs on the calling thread, before the post, for any state other than
            // connected.
            if (state != RoutingState.routing_connected && connectManager.pairingListener != null) {
                connectManager.pairingListener.onPairingState(PairingActivity.PairingState.LOST_THERMOSTAT_CONNECTION);
            }
            // Looked up before the post on the calling thread; a match also has its pending flag
            // cleared, which lets the peer into later connect rounds.
            final PeerConnectionState peer = findPeer(connection);
            connectManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == RoutingState.routing_connected) {
                        // The peer id is used as the map key, so routing for an unknown id binds
                        // nothing.
                        connectManager.bindChannel(connection.getPeerId(), connection);
                    } else if (state == RoutingState.routing_peer_not_available) {
                        // Unavailable and failed routing both lead to a retry after the peer's
                        // delay; a disconnect instead goes through dropPeer, which resets the
                        // delay. Other states are ignored here.
                        connectManager.disconnectPeer(peer);
                    } else if (state == RoutingState.routing_failed) {
                        connectManager.disconnectPeer(peer);
                    } else if (state == RoutingState.routing_disconnected) {
                        connectManager.dropPeer(peer);
                    }
                }
            });
        } else {
            switch (state) {
                case routing_connected:
                    connectManager.activeChannel = connection;
                    // This runs on the calling thread and only reports when a pairing listener is set.
                    if (connectManager.pairingListener != null) {
                        connectManager.pairingListener.onErrorMessage(connection.getPeerId());
                    }
                    break;
                case routing_disconnected:
                case routing_failed:
                // Every unsuccessful state of the partner connection is reported as one lost-peer
                // state.
                case routing_peer_not_available:
                case routing_peer_not_paired:
                    if (connectManager.pairingListener != null) {
                        connectManager.pairingListener.onPairingState(PairingActivity.PairingState.LOST_PEER_CONNECTION);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDataReceived(final PeerConnection channel, final byte[] data) {
        Log.d("ConnectManager", "received data from peer: " + channel.getPeerId() + ": length=" + data.length);
        ConnectManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Partner data never reaches the peer map, so it does not touch blocked flags or
                // activity times.
                if (pairedPeerId != null && channel.getPeerId().equals(pairedPeerId)) {
                    Log.d("ConnectManager", "Received data from sharing partner!");
                    // Data from the sharing partner goes to the pairing screen, if one is set.
                    if (connectManager.pairingListener != null) {
                        connectManager.pairingListener.onDataReceived(data);
                    }
                } else {

                    PeerConnectionState state = connectManager.peers.get(channel.getPeerId());
                    // the first message after connecting decides whether the peer is kept
                    boolean wasBlocked = state != null && state.isBlocked();
                    if (wasBlocked) {
                        state.setBlocked(false);
                        // A first message whose first byte is not zero drops the peer for
                        // reconnection, and its data is not mapped; a zero first byte sends the
                        // pairing message back on this channel.
                        if (data[0] != 0) {
                            connectManager.dropPeer(state);
                            return;
                        }
                        if (connectManager.pairingMessage != null) {
                            channel.sendMessage(connectManager.pairingMessage);
                        }
                    }
                    connectManager.onChannelReady(channel);

                    if (state != null) {
                        Log.d("ConnectManager", "Mapping data from peer: " + channel.getPeerId() + ":");
                        // wasBlocked tells the model that this is the peer's first message since
                        // the channel was bound.
                        state.getPeer().onBytesReceived(data, wasBlocked);
                    } else {
                        Log.d("ConnectManager", "Ignoring data, as no model exists for dpc=" + channel);
                    }
                }
            }
        });

    }

    private PeerConnectionState findPeer(PeerConnection connection) {
        for (PeerConnectionState p : connectManager.peers.values()) {
            // Matches by object identity with the connection stored by connectPeers or
            // bindChannel.
            if (connection == p.getConnection()) {
                p.setPending(false);
                return p;
            }
        }
        return null;
    }

    @Override
    public void onPairingStateChanged(final PairingState state) {
        Log.d("ConnectManager", "pairingState changed: " + state.toString());
        ConnectManager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a listener every pairing state is ignored, so otp and pairedPeerId also
                // stay unchanged.
                if (connectManager.pairingListener == null) {
                    return;
                }
                switch (state.getState()) {
                    case otp_ready:
                        String peerOtp = state.getPeerId();
                        otp = peerOtp;
                        connectManager.pairingListener.setOtp(peerOtp);
                        break;
                    case failed_otp:
                        connectManager.pairingListener.onPairingState(PairingActivity.PairingState.OTP_MISMATCH);
                        break;
                    case failed_generic:
                        connectManager.pairingListener.onPairingState(PairingActivity.PairingState.OTP_TIMEOUT);
                        break;
                    case completed:
                        String remotePeerid = state.getOtp();
                        connectManager.pairingListener.onPairingState(PairingActivity.PairingState.PAIRING_COMPLETE);
                        // Set before the otp check, so later routing and data for this peer id
                        // take the partner path even when no call is placed.
                        pairedPeerId = remotePeerid;
                        if (otp != null) {
                            // The configuration call is placed 1.5 seconds later and only when the
                            // completed state's getPeerId equals the otp stored at otp_ready.
                            if (state.getPeerId().equals(otp)) {
                                ConnectManager.mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        MdgProxy.placeRemoteCall(pairedPeerId, "dominion-configuration-1.0");
                                    }
                                }, 1500);
                            }
                        }
                        break;
                }
            }
        });
    }
}
