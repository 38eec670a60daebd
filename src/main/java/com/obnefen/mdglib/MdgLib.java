/*
 * Wraps a native peer-to-peer library, turning its status codes into exceptions or nulls and
 * relaying its callbacks to one registered MdgCallbacks. getInstance must run first: it stores the
 * callbacks, creates the single MdgLib, binds the native library to it, sets the configuration and
 * calls init, and every other method relies on the static nativeLib it sets. Outgoing calls
 * (placeCallLocal, placeCallRemote, customConnect) and the native callbacks routingStateChanged
 * and incomingDataCallback share the routingConnections list, indexed by native connection id.
 * Custom channels are kept in transportConnections, indexed by transport id, so that native read,
 * write and state requests reach the matching MdgChannel.
 */
package com.obnefen.mdglib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MdgLib {
    /**
     * Callbacks receiver set once by getInstance; the native-facing callbacks use it without a
     * null check, so they depend on getInstance having run.
     */
    static MdgCallbacks user;
    /**
     * The single instance returned by getInstance; null means initialisation has not happened yet.
     */
    static MdgLib instance;
    private static MdgLibNative nativeLib;
    /**
     * Slot i holds the Java object for native connection id i; unused or closed ids are null
     * placeholders, so the size is one past the largest id seen, not a count of live connections.
     */
    private List<PeerConnection> routingConnections = new ArrayList<PeerConnection>();
    /**
     * Slot i holds the channel registered for native transport id i, with null gaps as in
     * routingConnections; findTransportId does the reverse lookup by identity.
     */
    private List<MdgChannel> transportConnections = new ArrayList<MdgChannel>();

    /**
     * Immutable snapshot decoded by getStatus from the native status bit field, one flag per bit.
     */
    public static class Status {
        public final boolean connectSwitch;
        public final boolean connectedToMdg;
        public final boolean pairingMode;
        public final boolean aggressivePing;
        public final boolean remoteLoggingEnabled;

        public Status(boolean connect_switch,
                      boolean connected_to_mdg,
                      boolean pairing_mode,
                      boolean aggressive_ping,
                      boolean remote_logging_enabled) {
            this.connectSwitch = connect_switch;
            this.connectedToMdg = connected_to_mdg;
            this.pairingMode = pairing_mode;
            this.aggressivePing = aggressive_ping;
            this.remoteLoggingEnabled = remote_logging_enabled;
        }

        public String toString() {
            return "Status{" +
                    "connect_switch=" + connectSwitch +
                    ", connected_to_mdg=" + connectedToMdg +
                    ", pairing_mode=" + pairingMode +
                    ", aggressive_ping=" + aggressivePing +
                    ", remote_logging_enabled=" + remoteLoggingEnabled +
                    '}';
        }
    }

    /**
     * The native call fills a caller-allocated 32-byte buffer; on status 0 the bytes come back as
     * hex, and any non-zero status yields null rather than an exception.
     */
    public String mdgMakePrivateKey() {
        byte[] key = new byte[32];
        int ret = nativeLib.mdgMakePrivateKey(key);
        if (ret == 0) {
            return Hex.toHex(key, 32);
        } else {
            return null;
        }
    }

    /**
     * Same pattern as mdgMakePrivateKey: a 32-byte id filled natively, returned as hex on success
     * and null on any failure code.
     */
    public String whoAmI() {
        byte[] peerId = new byte[32];
        int ret = nativeLib.whoAmI(peerId);
        if (ret == 0) {
            return Hex.toHex(peerId, 32);
        } else {
            return null;
        }
    }

    /**
     * The period is passed through unchecked; a non-zero native result becomes an MdgLibException.
     */
    public void aggressivePing(int period) {
        int ret = nativeLib.aggressivePing(period);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }

    public int startLocalListener(int port) {
        // A one-element array lets the native call write a port back; the method returns whatever
        // it leaves there, which is the requested port if the native side does not change it.
        int[] ports = {port};
        int ret = nativeLib.startLocalListener(ports);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
        return ports[0];
    }

    public void stopLocalListener() {
        int ret = nativeLib.stopLocalListener();
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }

    public void enablePairingMode(int timeOutSeconds) {
        int ret = nativeLib.mdg_enable_pairing_mode(timeOutSeconds);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }

    public void disablePairingMode() {
        // Unlike enablePairingMode, this ignores any result of the native call, so it never throws
        // MdgLibException.
        nativeLib.mdg_disable_pairing_mode();
    }


    // Grows the list up to the largest native connectionId used.
    private CustomConnection ensureCustomRoutingConnection(int connectionId, int transportId, MdgChannel channel) {
        // Pads with nulls so set(connectionId) is valid; with size 2 and connectionId 4, three
        // nulls are added, giving size 5.
        while (routingConnections.size() <= connectionId) {
            routingConnections.add(null);
        }
        PeerConnection conn = routingConnections.get(connectionId);
        if (conn != null) {
            // Clean up any previous connection with this id.
            conn.close();
        }
        // The new object is always stored, because conn.close() clears the slot only when it still
        // held that object.
        conn = new CustomConnection(connectionId, transportId, channel);
        routingConnections.set(connectionId, conn);

        // The transport list grows the same way, and the channel replaces whatever was registered
        // under that transport id.
        while (transportConnections.size() <= transportId) {
            transportConnections.add(null);
        }
        transportConnections.set(transportId, channel);

        return (CustomConnection) conn;
    }

    /**
     * Returns the existing object when the slot is filled, so repeated calls for one id share a
     * PeerConnection; only an empty or null slot gets a new one.
     */
    private PeerConnection ensureRoutingConnection(int connectionId) {
        while (routingConnections.size() <= connectionId) {
            routingConnections.add(null);
        }
        PeerConnection conn = routingConnections.get(connectionId);
        if (conn == null) {
            conn = new PeerConnection(connectionId);
            routingConnections.set(connectionId, conn);
        }
        return conn;
    }

    void routingStateChanged(int connectionId,
                             int state,
                             byte[] peerId,
                             String protocol,
                             String address) {

        // An unknown state code throws here in fromValue, before any list is touched or the user
        // is called.
        RoutingState rstate = RoutingState.fromValue(state);
        PeerConnection conn = null;
        // Only a connected event may create an entry; other states only look one up, so events for
        // ids never seen, or already closed, are dropped without a user callback.
        if (rstate == RoutingState.mdg_routing_connected) {
            conn = ensureRoutingConnection(connectionId);
        } else {
            if (connectionId < routingConnections.size()) {
                conn = routingConnections.get(connectionId);
            }
        }
        if (conn != null) {
            // Peer id and address keep their previous values when the event carries null, but
            // protocol is overwritten each time, null included.
            if (peerId != null) {
                conn.setPeerId(peerId);
            }
            if (address != null)
                conn.setIp(address);
            conn.setProtocol(protocol);
            // User callback
            user.onTransportEvent(conn, rstate);
        }
    }

    /**
     * Data for an id past the end of the list or for a null slot is discarded silently; otherwise
     * the registered PeerConnection and the array as received go to onPeerData.
     */
    public void incomingDataCallback(int connectionId, byte[] data) {
        if (routingConnections.size() <= connectionId) {
            return;
        }
        PeerConnection conn = routingConnections.get(connectionId);
        if (conn != null) {
            // User callback
            user.onPeerData(conn, data);
        }
    }

    void controlStateChanged(int state) {
        // An unknown state code makes fromValue throw, so the user callback is skipped.
        user.onConnectionEvent(ControlState.fromValue(state));
    }


    //////////////////////////////////////////////////////////////////////
    // For custom routing: the native library calls back into the
    // registered transports through these methods.
    //
    private MdgChannel getTransportById(int transportId) {
        // Ids past the end return null, as do null gaps; the callers below turn that null into -1,
        // or into a null chunk for reads.
        if (transportId < transportConnections.size()) {
            return transportConnections.get(transportId);
        } else {
            return null;
        }
    }

    /**
     * Returns the code of the channel's resulting ConnectionState, or -1 when the transport id is
     * unknown or the channel returns a null state; the request flag chooses which channel call is
     * made.
     */
    int transportConnect(int transportId, boolean request) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return -1;
        } else {
            MdgChannel.ConnectionState state;
            if (request) {
                state = transport.listen();
            } else {
                state = transport.getState();
            }
            if (state == null) {
                return -1;
            }
            return state.code;
        }
    }

    /**
     * Same contract as transportConnect: -1 for an unknown id or a null state, otherwise the
     * state's code.
     */
    int transportListen(int transportId) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return -1;
        } else {
            MdgChannel.ConnectionState state = transport.disconnect();
            if (state == null) {
                return -1;
            }
            return state.code;
        }
    }

    int transportAccept(int transportId, int param) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return -1;
        } else {
            MdgChannel.ConnectionState state = transport.reset();
            if (state == null) {
                return -1;
            }
            return state.code;
        }
    }

    int transportClose(int transportId) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return -1;
        } else {
            MdgChannel.ConnectionState state = transport.connect();
            if (state == null) {
                return -1;
            }
            return state.code;
        }
    }

    /**
     * Returns the channel's chunk for a read of at most maxLen bytes, or null when no channel is
     * registered for the id.
     */
    byte[] transportRead(int transportId, int maxLen) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return null;
        } else {
            return transport.readChunk(maxLen);
        }
    }

    /**
     * -1 stands for an unknown transport id; otherwise the channel's own send result is passed
     * back unchanged.
     */
    int transportWrite(int transportId, byte[] data) {
        MdgChannel transport = getTransportById(transportId);
        if (transport == null) {
            return -1;
        } else {
            return transport.send(data);
        }
    }
    //////////////////////////////////////////////////////////////////////

    public static MdgLib getInstance(MdgCallbacks user) {
        // Setup runs only on the first call; later calls return the existing instance and ignore
        // their argument, even null. The instance must exist before MdgLibNative.getInstance
        // receives it, and the configuration is set before init.
        if (instance == null) {
            if (user == null) {
                throw new IllegalArgumentException("MdgLibUser cannot be null");
            }
            MdgLib.user = user;
            instance = new MdgLib();
            nativeLib = MdgLibNative.getInstance(instance);
            MdgConfig config = MdgLib.user.getConfiguration();
            if (config == null) {
                // Fall back to a default configuration
                config = new MdgConfig(null, null, null, 128, 1536);
            }
            // A non-zero result throws here, before init is reached.
            int ret = nativeLib.mdgEncodeAndSetConfiguration(config);
            if (ret != 0) {
                throw new MdgLibException(ret);
            }
            nativeLib.init();
        }
        return instance;
    }

    public Status getStatus() {
        // -1 is tested first because all its bits are set, so it would otherwise decode as every
        // flag true.
        int x = nativeLib.getStatusBits();
        if (x == -1) {
            throw new MdgLibException(x);
        } else {
            // Bit 0x1 maps to connectSwitch through bit 0x10 for remoteLoggingEnabled; x = 0x5
            // gives connectSwitch and pairingMode true and the other three false. Higher bits are
            // ignored.
            Status status = new Status((x & 0x1) != 0,
                    (x & 0x2) != 0,
                    (x & 0x4) != 0,
                    (x & 0x8) != 0,
                    (x & 0x10) != 0);
            return status;
        }
    }

    public void setConnectSwitch(boolean value) {
        nativeLib.setConnectSwitch(value);
    }

    public int getGlobalBuffersAvailableCount() {
        // Two-slot array filled natively for the argument 0; only the first slot is returned.
        int[] stats = new int[2];
        int ret = nativeLib.mdgGetConnectionStats(0, stats);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
        return stats[0];
    }

    /**
     * Codes delivered to controlStateChanged; value holds the native number and fromValue maps it
     * back.
     */
    public enum ControlState {
        mdg_control_not_desired(0),
        mdg_control_connecting(1),
        mdg_control_connected(2),
        mdg_control_failed(3),
        ;

        int value;

        ControlState(int value) {
            this.value = value;
        }

        /**
         * Maps 0 to 3 to constants; any other code throws IllegalArgumentException instead of
         * returning null.
         */
        public static ControlState fromValue(int value) {
            switch (value) {
                case 0:
                    return mdg_control_not_desired;
                case 1:
                    return mdg_control_connecting;
                case 2:
                    return mdg_control_connected;
                case 3:
                    return mdg_control_failed;
                default:
                    throw new IllegalArgumentException("No enum value for id=" + value);
            }
        }
    }


    /**
     * The two non-negative codes are disconnected and connected; the negative codes are the
     * failure variants.
     */
    public enum RoutingState {
        mdg_routing_disconnected(0),
        mdg_routing_connected(1),
        mdg_routing_failed(-1),
        mdg_routing_peer_not_available(-2),
        mdg_routing_peer_not_paired(-3),
        ;

        int value;

        RoutingState(int value) {
            this.value = value;
        }

        /**
         * Same switch mapping as ControlState.fromValue, accepting -3 through 1 and throwing for
         * anything else.
         */
        public static RoutingState fromValue(int value) {
            switch (value) {
                case 0:
                    return mdg_routing_disconnected;
                case 1:
                    return mdg_routing_connected;
                case -1:
                    return mdg_routing_failed;
                case -2:
                    return mdg_routing_peer_not_available;
                case -3:
                    return mdg_routing_peer_not_paired;
                default:
                    throw new IllegalArgumentException("No enum value for id=" + value);
            }
        }
    }

    /**
     * Inner, non-static class, so each object reads the routingConnections of the MdgLib that
     * created it, plus the static nativeLib.
     */
    public class PeerConnection {
        public final int connectionId;
        /**
         * Stored as hex text; setPeerId converts raw 32-byte ids.
         */
        private String peerId;
        private String protocol;
        private String ip;

        public PeerConnection(int connectionId) {
            this.connectionId = connectionId;
        }

        public String getPeerId() {
            return peerId;
        }

        void setPeerId(byte[] peerId) {
            this.peerId = Hex.toHex(peerId, 32);
        }

        void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        void setIp(String ip) {
            this.ip = ip;
        }

        public String toString() {
            return "MdgPeerConnection{" +
                    "connection_id=" + connectionId +
                    ",peer_id=" + peerId +
                    '}';
        }

        public void close() {
            // Only act if not clobbered by a new incoming connection that reused this connectionId
            if (routingConnections.get(connectionId) == this) {
                // The native close is issued before the slot is cleared; once cleared, incoming
                // data for this id is dropped and a later connected event creates a fresh object.
                nativeLib.closeRoutingConnection(connectionId);
                routingConnections.set(connectionId, null);
            }
        }

        public void send(byte[] buffer, int offset, int len) {
            // A zero length returns before any other check, so send(null, 0, 0) succeeds without a
            // native call.
            if (len == 0) {
                return;
            }
            if (buffer == null) {
                throw new IllegalArgumentException("data cannot be null");
            }
            if (offset < 0) {
                throw new IllegalArgumentException("offset cannot be negative");
            }
            if (len < 0) {
                throw new IllegalArgumentException("length cannot be negative.");
            }
            // With a 10-byte buffer, offset 4 and len 6 pass because 10 < 10 is false, while len 7
            // is rejected.
            if (buffer.length < offset + len) {
                throw new IllegalArgumentException("offset+length exceeds data.length");
            }
            // The native call takes the data from its start, with its length and a category.
            int ret = nativeLib.mdgSendToPeer(connectionId, Arrays.copyOfRange(buffer, offset, offset + len), len, 0);
            if (ret != 0) {
                throw new MdgLibException(ret);
            }
        }
    }

    /**
     * Pairs a routing connection with the channel and transport id it was made on;
     * ensureCustomRoutingConnection builds these and registers the same channel in
     * transportConnections.
     */
    public class CustomConnection extends PeerConnection {
        private final int transportId;
        private final MdgChannel transport;

        public CustomConnection(int connectionId, int transportId, MdgChannel transport) {
            super(connectionId);
            this.transportId = transportId;
            this.transport = transport;
        }
    }

    /**
     * Unlike ControlState and RoutingState, this enum has no value field and no fromValue mapping.
     */
    public enum PairingStatus {
        mdg_pairing_starting,
        mdg_pairing_otp_ready,
        mdg_pairing_completed,
        mdg_pairing_failed_generic,
        mdg_pairing_failed_otp
    }

    /**
     * Immutable holder of pairing progress fields, which it only stores and prints.
     */
    public static class PairingState {
        public final PairingStatus status;
        public final boolean isRemote;
        public final long start;
        public final long end;
        public final String otp;
        public final String peerId;

        public PairingState(PairingStatus status, boolean isRemote, long start, long end, String otp, String peerId) {
            this.status = status;
            this.isRemote = isRemote;
            this.start = start;
            this.end = end;
            this.otp = otp;
            this.peerId = peerId;
        }

        public String toString() {
            return "PairingState{" +
                    "status=" + status +
                    ", isRemote=" + isRemote +
                    ", start=" + start +
                    ", end=" + end +
                    ", otp=" + otp +
                    ", peer_id=" + peerId +
                    '}';
        }
    }


    public PeerConnection placeCallLocal(String remotePeerId, String protocol, String ip, int port, int options) {
        // The peer id is optional; when given it must be 64 hex characters, two per byte of the
        // 32-byte id passed to the native call. The port is not range-checked here, unlike in
        // pairLocal.
        if (remotePeerId != null && remotePeerId.length() != 64) {
            throw new IllegalArgumentException("peer_id must be null or 64 chars.");
        }
        if (protocol == null || protocol.length() == 0) {
            throw new IllegalArgumentException("protocol is required.");
        }
        if (ip == null || ip.length() == 0) {
            throw new IllegalArgumentException("ip is required.");
        }
        // The native call writes the new connection id into this one-slot array.
        int[] connectionId = new int[1];
        byte[] peerId = remotePeerId == null ? null : Hex.fromHex(remotePeerId, 32);
        byte[] p = protocol.getBytes(MdgLibNative.UTF8);
        byte[] a = ip.getBytes(MdgLibNative.UTF8);
        int ret = nativeLib.mdgPlaceCallLocal(peerId, p, a, port, connectionId, options);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
        // Goes through ensureRoutingConnection, so if a connected event for this id already
        // created an object, that same object is returned.
        return ensureRoutingConnection(connectionId[0]);
    }

    /**
     * The peer id is mandatory here, unlike in placeCallLocal.
     */
    public PeerConnection placeCallRemote(String peerId, String protocol, int options) {
        if (peerId == null || peerId.length() != 64) {
            throw new IllegalArgumentException("peer_id must be 64 chars.");
        }
        if (protocol == null || protocol.length() == 0) {
            throw new IllegalArgumentException("protocol is required.");
        }
        int[] connectionId = new int[1];
        byte[] id = Hex.fromHex(peerId, 32);
        byte[] p = protocol.getBytes(MdgLibNative.UTF8);
        int ret = nativeLib.mdgPlaceCallRemote(id, p, connectionId, options);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
        int c = connectionId[0];
        // A fresh PeerConnection always replaces the slot, so any object that routingStateChanged
        // created earlier for this id is superseded.
        PeerConnection conn = new PeerConnection(c);
        while (routingConnections.size() <= c) {
            routingConnections.add(null);
        }
        routingConnections.set(c, conn);
        return conn;
    }

    public void notifyPairingsChanged() {
        nativeLib.mdgNotifyPairingsChanged();
    }

    public void pairRemote(String otp) {
        // Null and empty codes are rejected; otherwise the text is sent as UTF-8 bytes with no
        // further checks.
        if (otp == null || otp.length() == 0) {
            throw new IllegalArgumentException("otp is required");
        }
        byte[] b = otp.getBytes(MdgLibNative.UTF8);
        int ret = nativeLib.pairRemote(b);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }

    public void pairLocal(String otp, String ip, int port) {
        if (otp == null || otp.length() == 0) {
            throw new IllegalArgumentException("otp is required");
        }
        if (ip == null || ip.length() == 0) {
            throw new IllegalArgumentException("ip is required");
        }
        // Only 1 to 65535 is accepted; 0, negatives and values above 0xffff throw before any
        // native call.
        if (port <= 0 || port > 0xffff) {
            throw new IllegalArgumentException("port must be [1;65535]");
        }
        byte[] o = otp.getBytes(MdgLibNative.UTF8);
        byte[] a = ip.getBytes(MdgLibNative.UTF8);
        int ret = nativeLib.pairLocal(o, a, port);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }


    public CustomConnection customConnect(String remotePeerId, String protocol, int options, MdgChannel transport) {
        if (remotePeerId != null && remotePeerId.length() != 64) {
            throw new IllegalArgumentException("peer_id must be null or 64 chars.");
        }
        if (protocol == null || protocol.length() == 0) {
            throw new IllegalArgumentException("protocol is required.");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport is required.");
        }

        int[] connectionId = new int[1];
        int[] transportId = new int[1];
        byte[] peerId = remotePeerId == null ? null : Hex.fromHex(remotePeerId, 32);
        byte[] p = protocol.getBytes(MdgLibNative.UTF8);

        // The native call yields both a connection id and a transport id. Write interest is added
        // on the new transport right away, and the channel and connection are recorded only after
        // both calls succeed.
        int ret = nativeLib.mdgCustomConnect(peerId, p, connectionId, transportId, options);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }

        ret = nativeLib.mdgAddInterest(transportId[0], Interest.mdg_write.value);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }

        return ensureCustomRoutingConnection(connectionId[0], transportId[0], transport);
    }

    public void addInterest(MdgChannel transport, Interest interest) {
        // The channel must already be registered through customConnect; otherwise findTransportId
        // throws IllegalArgumentException before any native call.
        int transportId = findTransportId(transport);
        int ret = nativeLib.mdgAddInterest(transportId, interest.value);
        if (ret != 0) {
            throw new MdgLibException(ret);
        }
    }

    /**
     * value is the code passed to mdgAddInterest: 1 for read, 2 for write.
     */
    public enum Interest {
        mdg_read(1),
        mdg_write(2),
        ;

        int value;

        Interest(int value) {
            this.value = value;
        }
    }

    private int findTransportId(MdgChannel transport) {
        // Linear scan comparing references, not equals; the first slot holding this exact channel
        // wins.
        for (int i = 0; i < transportConnections.size(); i++) {
            if (transportConnections.get(i) == transport) {
                return i;
            }
        }
        throw new IllegalArgumentException("No transport known for transport " + transport);
    }
}
