/*
 * Stand-in for the native MDG library "mdglib-java", which is not to be had. The JNI shim
 * stubs/native/mdglib-java.c hands each native method of com.obnefen.mdglib.MdgLibNative to the
 * static method of the same name here, and the native methods below deliver the library's
 * callbacks (c_*) back. In place of the MDG cloud it talks to the relay stand-in (RelayStandIn)
 * on this machine, at the address the system property "mdglib.relay" gives (host:port, default
 * 127.0.0.1:14600); the server addresses in the library configuration are never dialled.
 *
 * It refuses to start whatever licence key c_loadLicenseKey hands in: a stand-in cannot tell a
 * real key from a made one. The app supplies none and runs its demo client. Only tests start it,
 * by calling startWithoutLicenceForTests() first.
 *
 * Callbacks are delivered on the main looper, after the call that caused them has returned.
 * Local calls ("wifi-bootstrap") reach the device through the relay stand-in too, but need no
 * control connection: they open the link to the relay when there is none.
 */
package com.obnefen.mdglib.standin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnefen.mdglib.Hex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MdgNativeStandIn {
    private static final String TAG = "MdgNativeStandIn";
    public static final String RELAY_SETTING = "mdglib.relay";
    static final String DEFAULT_RELAY = "127.0.0.1:14600";

    static final int OK = 0;
    static final int ERR_NOT_STARTED = 1;
    static final int ERR_NOT_CONNECTED = 2;
    static final int ERR_UNKNOWN_CONNECTION = 3;
    static final int ERR_NO_PRIVATE_KEY = 4;
    static final int ERR_LICENCE = 5;
    static final int ERR_NOT_SUPPORTED = 6;

    private static boolean withoutLicenceForTests;
    private static Object lib;
    private static byte[] ownId;
    private static final List<String> pairings = new ArrayList<>();
    /** Open routing connections: id to peer id (null until known), protocol, "local" or "remote". */
    private static final Map<Integer, String[]> connections = new HashMap<>();
    private static boolean connectSwitch;
    private static boolean pairingMode;
    private static Session session;
    private static Handler main;

    private MdgNativeStandIn() {
    }

    /** Only tests call this: the library then starts without a licence key. */
    public static synchronized void startWithoutLicenceForTests() {
        withoutLicenceForTests = true;
    }

    // ---- native methods of MdgLibNative, in the same order ----

    static int init(Object nativeLib, int maxNumEventData) {
        synchronized (MdgNativeStandIn.class) {
            lib = nativeLib;
            main = new Handler(Looper.getMainLooper());
        }
        if (!withoutLicenceForTests) {
            Log.w(TAG, "Licence key refused; not starting.");
            return ERR_LICENCE;
        }
        byte[] privateKey = loadPrivateKey(nativeLib);
        if (privateKey == null) {
            return ERR_NO_PRIVATE_KEY;
        }
        synchronized (MdgNativeStandIn.class) {
            ownId = sha256(privateKey);
        }
        reloadPairings(nativeLib);
        return OK;
    }

    static int mdgSetConfiguration(Object nativeLib, byte[] settings, byte[] keys, byte[] name, int bufferSize, int windowSize) {
        // The configured servers are not used: the relay stand-in is reached at RELAY_SETTING.
        return keys != null && keys.length % 32 != 0 ? ERR_NOT_SUPPORTED : OK;
    }

    static synchronized int mdg_enable_pairing_mode(Object nativeLib, int seconds) {
        if (!isConnected()) {
            return ERR_NOT_CONNECTED;
        }
        pairingMode = true;
        session.send("PAIRMODE " + seconds);
        return OK;
    }

    static synchronized void mdg_disable_pairing_mode(Object nativeLib) {
        if (pairingMode && isConnected()) {
            session.send("PAIRSTOP");
        }
        pairingMode = false;
    }

    static synchronized int mdg_connect(Object nativeLib, byte[] properties, int count) {
        if (ownId == null) {
            return ERR_NOT_STARTED;
        }
        connectSwitch = true;
        post(() -> controlStateCallback(nativeLib, 1));
        if (session == null) {
            openSession();
        } else if (session.linkUp) {
            post(() -> controlStateCallback(nativeLib, 2));
        }
        return OK;
    }

    static int mdg_disconnect(Object nativeLib) {
        synchronized (MdgNativeStandIn.class) {
            connectSwitch = false;
            pairingMode = false;
            // Calls through the cloud end; local calls keep the link to the relay stand-in open.
            boolean local = false;
            for (Integer id : new ArrayList<>(connections.keySet())) {
                if (connections.get(id)[2].equals("local")) {
                    local = true;
                } else {
                    connections.remove(id);
                    session.send("CLOSE " + id);
                }
            }
            if (session != null && !local) {
                session.close();
                session = null;
            }
        }
        post(() -> controlStateCallback(nativeLib, 0));
        return OK;
    }

    static synchronized int mdgSendToPeer(Object nativeLib, int connectionId, byte[] data, int length, int category) {
        if (!connections.containsKey(connectionId)) {
            return ERR_UNKNOWN_CONNECTION;
        }
        session.send("DATA " + connectionId + " " + Hex.toHex(data, length));
        return OK;
    }

    static void mdgNotifyPairingsChanged(Object nativeLib) {
        reloadPairings(nativeLib);
    }

    static synchronized int mdgPlaceCallRemote(Object nativeLib, byte[] peerId, byte[] protocol, int[] outId, int idleSeconds) {
        if (!isConnected()) {
            return ERR_NOT_CONNECTED;
        }
        String peer = Hex.toHex(peerId, peerId.length);
        String proto = text(protocol);
        int id = newConnection(peer, proto, "remote");
        outId[0] = id;
        if (!pairings.contains(peer)) {
            post(() -> routing(nativeLib, id, -3, null, proto));
        } else {
            session.send("CALL " + id + " " + peer + " " + proto);
        }
        return OK;
    }

    static synchronized int mdgPlaceCallLocal(Object nativeLib, byte[] peerId, byte[] protocol, byte[] address, int port, int[] outId, int idleSeconds) {
        if (ownId == null) {
            return ERR_NOT_STARTED;
        }
        // The device is reached through the relay stand-in, not at the address given.
        if (session == null) {
            openSession();
        }
        int id = newConnection(null, text(protocol), "local");
        outId[0] = id;
        session.send("LOCAL " + id + " " + (peerId == null ? "-" : Hex.toHex(peerId, peerId.length)) + " " + text(protocol));
        return OK;
    }

    static synchronized int pairRemote(Object nativeLib, byte[] otp) {
        if (!isConnected()) {
            return ERR_NOT_CONNECTED;
        }
        session.send("PAIR " + text(otp));
        return OK;
    }

    static synchronized int whoAmI(Object nativeLib, byte[] out) {
        if (ownId == null) {
            return ERR_NOT_STARTED;
        }
        System.arraycopy(ownId, 0, out, 0, 32);
        return OK;
    }

    static synchronized int closeRoutingConnection(Object nativeLib, int connectionId) {
        if (connections.remove(connectionId) != null) {
            session.send("CLOSE " + connectionId);
        }
        return OK;
    }

    static int mdgMakePrivateKey(Object nativeLib, byte[] out) {
        new SecureRandom().nextBytes(out);
        return OK;
    }

    // ---- callbacks into MdgLibNative, delivered by the JNI shim ----

    private static native void routingStateCallback(Object lib, int connectionId, int state, byte[] peerId, byte[] protocol, byte[] address);

    private static native void controlStateCallback(Object lib, int state);

    private static native int incomingCallFromPeer(Object lib, byte[] address);

    private static native void incomingDataCallback(Object lib, int connectionId, byte[] data);

    private static native void pairingStateCallback(Object lib, int status, int role, int notBefore, int notAfter, byte[] text, byte[] remotePublic);

    private static native byte[] loadPairingByIndex(Object lib, int index);

    private static native byte[] loadPrivateKey(Object lib);

    private static native int peerVerifying(Object lib, byte[] publicKey);

    private static native int storageAddPairing(Object lib, byte[] publicKey);

    // ---- inside the library ----

    private static void reloadPairings(Object nativeLib) {
        List<String> loaded = new ArrayList<>();
        byte[] pairing;
        while ((pairing = loadPairingByIndex(nativeLib, loaded.size())) != null) {
            loaded.add(Hex.toHex(pairing, pairing.length));
        }
        synchronized (MdgNativeStandIn.class) {
            pairings.clear();
            pairings.addAll(loaded);
        }
    }

    /** Connected to the cloud: switched on, and the link to the relay stand-in is up. */
    private static boolean isConnected() {
        return connectSwitch && session != null && session.linkUp;
    }

    private static void openSession() {
        session = new Session(System.getProperty(RELAY_SETTING, DEFAULT_RELAY));
        session.start();
    }

    private static int newConnection(String peer, String protocol, String kind) {
        int id = 1;
        while (connections.containsKey(id)) {
            id++;
        }
        connections.put(id, new String[]{peer, protocol, kind});
        return id;
    }

    private static void routing(Object nativeLib, int connectionId, int state, String peer, String protocol) {
        routingStateCallback(nativeLib, connectionId, state, peer == null ? null : unhex(peer),
                (protocol + "\0").getBytes(StandardCharsets.UTF_8), null);
    }

    private static void post(Runnable r) {
        main.post(r);
    }

    /** One line from the relay, handled on the main looper. */
    private static void onRelayLine(Session from, String line) {
        Object nativeLib;
        String[] f = line.split(" ", -1);
        synchronized (MdgNativeStandIn.class) {
            if (from != session) {
                return;
            }
            nativeLib = lib;
            if (f[0].equals("CONTROL")) {
                from.linkUp = Integer.parseInt(f[1]) == 2;
                if (!connectSwitch) {
                    return;
                }
            } else if (f[0].equals("ROUTE")) {
                String[] c = connections.get(Integer.parseInt(f[1]));
                if (c == null) {
                    return;
                }
                if (Integer.parseInt(f[2]) == 1) {
                    c[0] = f[3];
                } else {
                    connections.remove(Integer.parseInt(f[1]));
                }
            } else if (f[0].equals("DATA") && !connections.containsKey(Integer.parseInt(f[1]))) {
                return;
            }
        }
        switch (f[0]) {
            case "CONTROL":
                controlStateCallback(nativeLib, Integer.parseInt(f[1]));
                break;
            case "ROUTE":
                routing(nativeLib, Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3].equals("-") ? null : f[3], f[4]);
                break;
            case "DATA":
                incomingDataCallback(nativeLib, Integer.parseInt(f[1]), unhex(f[2]));
                break;
            case "PAIRING":
                onPairing(nativeLib, f);
                break;
            case "INCOMING":
                onIncomingCall(nativeLib, f[1], f[2], f[3]);
                break;
            default:
                Log.w(TAG, "Unknown line from relay: " + line);
        }
    }

    private static void onPairing(Object nativeLib, String[] f) {
        int status = Integer.parseInt(f[1]);
        byte[] remote = f[6].equals("-") ? null : unhex(f[6]);
        if (status == 2 && remote != null) {
            synchronized (MdgNativeStandIn.class) {
                pairingMode = false;
                if (!pairings.contains(f[6])) {
                    pairings.add(f[6]);
                }
            }
            storageAddPairing(nativeLib, remote);
        }
        pairingStateCallback(nativeLib, status, Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                f[5].equals("-") ? null : (f[5] + "\0").getBytes(StandardCharsets.UTF_8), remote);
    }

    private static void onIncomingCall(Object nativeLib, String callKey, String peer, String protocol) {
        boolean accepted = incomingCallFromPeer(nativeLib, (peer + "\0").getBytes(StandardCharsets.UTF_8)) == 0
                && peerVerifying(nativeLib, unhex(peer)) == 0;
        int id;
        synchronized (MdgNativeStandIn.class) {
            if (!isConnected()) {
                return;
            }
            if (!accepted) {
                session.send("REJECT " + callKey);
                return;
            }
            id = newConnection(peer, protocol, "remote");
            session.send("ACCEPT " + callKey + " " + id);
        }
        routing(nativeLib, id, 1, peer, protocol);
    }

    /** The link to the relay stand-in: lines of text, one reader thread. */
    private static class Session extends Thread {
        private final String address;
        private Socket socket;
        private Writer out;
        /** Lines sent before the socket is open. */
        private final List<String> queued = new ArrayList<>();
        volatile boolean linkUp;

        Session(String address) {
            super("mdglib-standin");
            this.address = address;
            setDaemon(true);
        }

        @Override
        public void run() {
            final Object nativeLib = lib;
            try {
                int colon = address.lastIndexOf(':');
                Socket s = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                synchronized (this) {
                    socket = s;
                    out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    queued.add(0, "HELLO " + Hex.toHex(ownId, 32));
                    for (String line : queued) {
                        send(line);
                    }
                    queued.clear();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    final String l = line;
                    post(() -> onRelayLine(this, l));
                }
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "Relay connection ended: " + e);
            }
            post(() -> {
                Map<Integer, String[]> lost;
                synchronized (MdgNativeStandIn.class) {
                    if (session != this) {
                        return;
                    }
                    session = null;
                    lost = new HashMap<>(connections);
                    connections.clear();
                }
                for (Map.Entry<Integer, String[]> c : lost.entrySet()) {
                    routing(nativeLib, c.getKey(), 0, c.getValue()[0], c.getValue()[1]);
                }
                if (connectSwitch) {
                    controlStateCallback(nativeLib, 3);
                }
            });
        }

        synchronized void send(String line) {
            if (out == null) {
                queued.add(line);
                return;
            }
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "Send to relay failed: " + e);
            }
        }

        synchronized void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    // ---- helpers ----

    static byte[] unhex(String hex) {
        return Hex.fromHex(hex, hex.length() / 2);
    }

    private static String text(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
