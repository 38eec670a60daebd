/*
 * Keeps the app's peer connections to the thermostats open through the connect library, from the
 * control connection down to the messages sent to each peer. It starts automatic peer connecting
 * when the control connection is up and stops it, dropping every peer, on any state other than
 * connected or connecting. While connecting is active, a single poll task on the main handler
 * reconnects peers whose retry delay has run out, pings connected peers about every five seconds
 * and drops peers that have been quiet too long. It also rebuilds the pairing message from
 * preferences and the selected house, and sends it to connected peers. PeerListener feeds routing
 * and data events back in, and all of this state is changed on the main thread.
 */
package com.obronex.cumulus.connect;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.cumulus.app.sharepairings.PairingActivity;
import com.obronex.cumulus.mapping.DominionProtocol;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.DeviceConnection;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the peer connections between the app and the thermostats:
 * connects known peers, keeps the connections alive with pings and sends
 * the pairing message to connected peers.
 *
 * All peer state is handled on the main thread.
 */
public class ConnectManager {

    /**
     * Created eagerly, before mainHandler and pingMessage are assigned, so the constructor and
     * instance field initializers must not use those two statics.
     */
    private static final ConnectManager instance = new ConnectManager();
    /**
     * Package-private so PeerListener can post its callbacks onto the main thread; the poll task
     * is posted here under the token "ConnectManager".
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once and reused for every ping: a single empty section with section type 1 and a zero
     * length byte.
     */
    private static final MessageBuilder pingMessage = createPingMessage();

    /**
     * Null until start or refresh builds it, and replaced by each rebuild; PeerListener sends it
     * to a peer after that peer's first accepted message.
     */
    MessageBuilder pairingMessage;
    /**
     * May be null; every caller checks before reporting pairing states.
     */
    PairingActivity pairingListener;
    /**
     * Set by PeerListener when the paired partner's routing connects; forwardData writes to it and
     * setPairingListener closes it.
     */
    PeerConnection activeChannel;
    /**
     * Elapsed-realtime of the last ping round; while it is still 0 the first check measures idle
     * time from boot.
     */
    private long lastPollTime;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    private boolean peerConnecting = false;      // automatic connecting to known peers
    private boolean started = false;

    /**
     * Keyed by DeviceConnection.getName(), but looked up with PeerConnection.getPeerId() in
     * bindChannel, onChannelReady and PeerListener, so the two must be the same string.
     */
    Map<String, PeerConnectionState> peers = new HashMap<>();

    /**
     * SharedPreferences holds registered listeners weakly, so this field keeps the listener
     * reachable while it is registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only these two keys feed the pairing message, so only they cause a rebuild.
            if ("pushRegistrationToken".equals(key) || "pushSubscriptions".equals(key)) {
                preparePairingMessage();
            }
            // Runs after any preference change, so connected peers get the current pairing message
            // again even when it was not rebuilt.
            if (pairingMessage != null) {
                broadcast(pairingMessage);
            }
        }
    };
    /**
     * Registered only while peer connecting is active; see startPeerConnecting and
     * stopPeerConnecting.
     */
    final MdgClient.MdgClientListener peerListener = new PeerListener(this);
    final MdgClient.MdgClientListener controlListener = new MdgClient.MdgClientListener() {
        @Override
        public void onControlStateChanged(final ControlState state) {
            Log.d("ConnectManager", "ControlState changed: " + state.toString());
            // The library calls back on its own thread, so the state change is applied on the main
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MdgProxy.setControlState(state);
                    // Once connected, peer connecting starts, and reselecting the house can add
                    // the house's peers again.
                    if (state == ControlState.control_connected) {
                        startPeerConnecting();
                        HouseManager housemaned = HouseManager.getInstance();
                        housemaned.reselectHouse();
                    } else if (state != ControlState.control_connecting) {
                        stopPeerConnecting();
                        if (pairingListener != null) {
                            pairingListener.onPairingState(PairingActivity.PairingState.LOST_SDG_CONNECTION);
                        }
                    }
                }
            });
        }
    };

    private ConnectManager() {
    }

    private static MessageBuilder createPingMessage() {
        MessageBuilder message = new MessageBuilder();
        message.addEmpty(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalBrandId);
        return message;
    }

    public static ConnectManager getInstance() {
        return instance;
    }

    /**
     * Calling it again is a no-op until stop clears the started flag.
     */
    public void start() {
        if (started) {
            return;
        }
        Log.d("ConnectManager", "Mdg connection active");
        CumulusApplication.getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        preparePairingMessage();
        MdgProxy.addListener(controlListener);
        started = true;
    }

    /**
     * Rebuilds the message so a changed house or subscription mask is picked up, then sends it to
     * every connected peer.
     */
    public void refresh() {
        preparePairingMessage();
        if (pairingMessage != null) {
            broadcast(pairingMessage);
        }
    }

    /**
     * Builds the message in four sections: the local id as bytes, the push token, the notification
     * mask of the selected house (0 when none is selected) as a 4-byte int, and the pairing type
     * byte.
     */
    private void preparePairingMessage() {
        String token = CumulusApplication.getPrefs().getString("pushRegistrationToken", null);
        House2 selectedHouse = HouseManager.getInstance().getSelectedHouse();
        int subscriptions = selectedHouse != null ? selectedHouse.getNotificationMask() : 0;
        MessageBuilder addMdg = new MessageBuilder();
        byte[] localHex = InstallationCode.hexToBytes(MdgProxy.getLocalId());
        addMdg.addPayload(DominionProtocol.DeviceGroup.MDG.id, DominionProtocol.PairingMessageType.MDG_ADD_PAIRING.code, localHex);

        // With no token the payload is empty, and MessageBuilder then writes a single zero length
        // byte with no value.
        byte[] payload = token == null ? new byte[0] : token.getBytes(Charset.forName("UTF-8"));
        addMdg.addPayload(DominionProtocol.DeviceGroup.MDG.id, DominionProtocol.PairingMessageType.MDG_PAIRING_NOTIFICATION_TOKEN.code, payload);
        addMdg.addInt(DominionProtocol.DeviceGroup.MDG.id, DominionProtocol.PairingMessageType.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.code, subscriptions);

        // pairing type by build variant
        int ptype = "tpaDevelopment".equals("release") ? 10 :
                "tpaTest".equals("release") ? 12 :
                        "tpaRelease".equals("release") ? 14 :
                                "releaseGooglePlay".equals("release") ? 16 : 0;
        addMdg.addByte(DominionProtocol.DeviceGroup.MDG.id, DominionProtocol.PairingMessageType.MDG_PAIRING_TYPE.code, ptype);
        // Replaced only after the whole message is built, so readers see either the old message or
        // the complete new one.
        pairingMessage = addMdg;
    }

    private void startPeerConnecting() {
        if (peerConnecting) {
            return;
        }
        Log.d("ConnectManager", "Peer connecting is active.");
        peerConnecting = true;
        MdgProxy.addListener(peerListener);
    }

    /**
     * Peer connecting is stopped even if start was never called, since the control listener may
     * have started it.
     */
    public void stop() {
        if (started) {
            MdgProxy.removeListener(controlListener);
            CumulusApplication.getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
            started = false;
        }
        stopPeerConnecting();

    }

    /**
     * Cancels the pending poll, so poll is not scheduled again until startPeerConnecting and a
     * later addPeer.
     */
    private void stopPeerConnecting() {
        if (!peerConnecting) {
            return;
        }
        Log.d("ConnectManager", "Peer connecting stopped.");
        MdgProxy.removeListener(peerListener);
        mainHandler.removeCallbacksAndMessages("ConnectManager");
        // The map is cleared too, so peers must be added again through addPeer after the next
        // control connect.
        disconnectAllPeers();
        peerConnecting = false;
    }

    public void disconnectAllPeers() {
        for (PeerConnectionState peerState : peers.values()) {
            peerState.disconnect();
        }
        peers.clear();
    }

    /**
     * A name already in the map keeps its first DeviceConnection; a repeat call only resets the
     * retry state of an unconnected peer, and schedules no poll.
     */
    public void addPeer(DeviceConnection pd) {
        String peerName = pd.getName();
        if (!peers.containsKey(peerName)) {
            PeerConnectionState pcs = new PeerConnectionState(pd);
            peers.put(peerName, pcs);
            Log.d("ConnectManager", "Added peer " + peerName + " to peers.");
            // The library only routes to the pairings it has loaded, so a new peer makes it reload them.
            MdgProxy.notifyPairingsChanged();
            // A delay of 0 runs poll on the next turn of the main loop, replacing any pending
            // poll.
            schedulePoll(0);
        } else {
            PeerConnectionState pcs = peers.get(peerName);
            if (!pcs.isConnected()) {
                pcs.resetDelay();
                pcs.setPending(false);
                Log.d("ConnectManager", "Reset delay for unconnected peer " + peerName);
            }
        }
    }


    /**
     * checks if the peer is connected
     *
     * @param peerName name of the peer
     * @return true if the peer is known and connected else false
     */
    public boolean isPeerConnected(String peerName) {
        PeerConnectionState peerState = peers.get(peerName);
        if (peerState != null) {
            return peerState.isConnected();
        }
        return false;
    }

    /**
     * An unconnected peer is only removed; a connected one is disconnected first.
     */
    public void removePeer(String peerName) {
        PeerConnectionState removed = peers.remove(peerName);
        if (removed != null) {
            if (removed.isConnected()) {
                removed.disconnect();
            }
            Log.d("ConnectManager", "Removed peer " + peerName + " from peers.");
        }
    }

    /**
     * Removing by the same token first keeps at most one poll pending.
     */
    private void schedulePoll(long delay) {
        mainHandler.removeCallbacksAndMessages("ConnectManager");
        mainHandler.postAtTime(pollTask, "ConnectManager", SystemClock.uptimeMillis() + delay);
    }

    /**
     * After peer connecting stops, a poll that still runs neither connects nor reschedules.
     */
    private void poll() {
        if (peerConnecting) {
            connectPeers();
            maybePing();
            // The next poll is at the earlier of the next peer retry and the next ping; for
            // example, with lastPollTime 10000, now 12000 and one peer 1200 ms from its retry, the
            // poll is set 1200 ms ahead rather than 3000.
            long delay = minOf(nextConnectDelay(), getNextPollDelay());
            schedulePoll(delay);
        }
    }

    void disconnectPeer(PeerConnectionState peerState) {
        if (peerState != null) {
            // The failed connection is dropped, so the peer counts as unconnected and is retried
            // after its delay; the peer is marked enabled and the home state refreshed.
            peerState.disconnect();
            peerState.setEnabled(true);
            HomeState.getInstance().refresh();
        }
    }

    private long getNextPollDelay() {
        // Negative once the five seconds have passed; postAtTime then gets a time in the past and
        // the poll runs at once.
        return (lastPollTime + 5000L) - SystemClock.elapsedRealtime();
    }

    /**
     * Keep the channels alive with a ping message
     */
    private void maybePing() {
        long idle = SystemClock.elapsedRealtime() - lastPollTime;
        // Resetting lastPollTime only when a ping round runs keeps the rounds about five seconds
        // apart, however often poll runs.
        if (idle >= 5000L) {
            pingPeers();
            lastPollTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Runs when routing for the peer connects; blocked marks that the peer's first message has not
     * arrived yet, and PeerListener clears it when it does.
     */
    void bindChannel(String deviceName, PeerConnection channel) {
        PeerConnectionState peerState = peers.get(deviceName);
        if (peerState != null && channel != null) {
            peerState.setConnection(channel);
            peerState.setBlocked(true);
            if (peerState.isEnabled()) {
                peerState.setEnabled(false);
            }
        }
    }

    /**
     * The entry stays in the map, so addPeer takes its existing-name branch, which resets the
     * delay and pending flag if the peer now reports unconnected, so the next connect round picks
     * it up.
     */
    void dropPeer(PeerConnectionState peerState) {
        if (peerState != null) {
            peerState.disconnect();
            addPeer(peerState.getPeer());
        }
    }

    /**
     * Messages to unknown or unconnected peers are dropped without notice.
     */
    public void sendToPeer(String peerName, MessageBuilder message) {
        PeerConnectionState peerState = peers.get(peerName);
        if (peerState != null && peerState.isConnected()) {
            peerState.getConnection().sendMessage(message);
        }
    }

    private void connectPeers() {
        List<PeerConnectionState> toConnect = peersToConnect();
        for (PeerConnectionState peerState : toConnect) {
            Log.d("ConnectManager", "Connecting to peer " + peerState.getPeerName());
            // The pending flag keeps a peer out of later connect rounds until a routing state
            // clears it through findPeer. A call that could not be placed leaves nothing pending, so
            // it is retried after its delay.
            PeerConnection connection = MdgProxy.placeRemoteCall(peerState.getPeerName(), "dominion-1.0");
            peerState.setConnection(connection);
            peerState.setPending(connection != null);
            // Runs even when placeRemoteCall returned null, so the peer is retried according to
            // its own retry state.
            peerState.scheduleRetry();
        }
        Log.d("ConnectManager", "Done connecting peers.");
    }

    /**
     * returns the delay for a disconnected peer to reopen a new connection
     *
     * @return lowest remaining delay of the unconnected peers without a pending
     * connect, or Long.MAX_VALUE if there is none
     */
    private long nextConnectDelay() {
        long delay = Long.MAX_VALUE;
        for (PeerConnectionState peerState : peers.values()) {
            // Pending peers are skipped because their connect result is still awaited; for
            // example, unconnected peers with 800 and 3000 ms left give 800, and an empty map
            // gives Long.MAX_VALUE.
            if (!peerState.isConnected() && peerState.getRemainingDelay() < delay && !peerState.hasPending()) {
                delay = peerState.getRemainingDelay();
            }
        }
        return delay;
    }

    private List<PeerConnectionState> peersToConnect() {
        List<PeerConnectionState> result = new ArrayList<>();
        for (PeerConnectionState peerState : peers.values()) {
            // Uses the same filter as nextConnectDelay, except that the delay must have run out.
            if (!peerState.isConnected() && peerState.getRemainingDelay() <= 0 && !peerState.hasPending()) {
                result.add(peerState);
            }
        }
        return result;
    }

    /**
     * Pings every connected peer. A connected peer that has been quiet for
     * too long is dropped and added again, so that it gets reconnected.
     */
    private void pingPeers() {
        for (PeerConnectionState peerState : peers.values()) {
            if (peerState.isConnected()) {
                // dropPeer only changes the entry, not the map's keys, because the name is already
                // present, so the loop over values goes on.
                if (peerState.getIdleTime() > 10001L) {
                    Log.d("ConnectManager", "Peer is too quiet, disconnecting " + peerState.getPeerName());
                    dropPeer(peerState);
                } else {
                    Log.d("ConnectManager", "Pinging peer " + peerState.getPeerName());
                    peerState.getConnection().sendMessage(pingMessage);
                }
            }
        }
    }

    void onChannelReady(PeerConnection channel) {
        // Updates the last activity that the idle check in pingPeers reads.
        PeerConnectionState peerState = peers.get(channel.getPeerId());
        if (peerState != null) {
            peerState.touchLastActivity();
        }
    }

    public void broadcast(MessageBuilder data) {
        for (PeerConnectionState pcs : peers.values()) {
            // sendToPeer checks the connection again, so a peer that disconnects in between is
            // skipped.
            if (pcs.isConnected()) {
                sendToPeer(pcs.getPeerName(), data);
            }
        }
    }

    public boolean isPeerActive(String peerName) {
        PeerConnectionState pcs = peers.get(peerName);
        if (pcs != null) {
            return pcs.isEnabled();
        }
        return false;
    }

    /**
     * Any open channel to the sharing partner is closed and pairing is stopped before the new
     * listener, which may be null, takes over.
     */
    public void setPairingListener(PairingActivity pa) {
        if (activeChannel != null) {
            activeChannel.close();
            activeChannel = null;
        }
        MdgProxy.stopPairing();
        pairingListener = pa;
    }

    public void forwardData(byte[] buffer, int offset, int len) {
        // Reads the field once, so a change made between the check and the send does not affect
        // this call.
        final PeerConnection channel = activeChannel;
        if (channel != null) {
            channel.sendData(buffer, offset, len);
        }
    }

    /**
     * Returns false for an empty map.
     */
    public boolean hasDisconnectedPeer() {
        for (PeerConnectionState peerState : peers.values()) {
            if (!peerState.isConnected())
                return true;
        }
        return false;
    }

    public DeviceConnection getPeerState(String peerName) {
        PeerConnectionState pdc = peers.get(peerName);
        if (pdc != null) {
            return pdc.getPeer();
        }
        return null;
    }


    /**
     * Returns the smaller value, and right when both are equal.
     */
    private long minOf(long left, long right) {
        return left >= right ? (right) : (left);
    }
}
