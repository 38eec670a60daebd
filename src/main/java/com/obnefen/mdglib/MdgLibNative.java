/*
 * Bridges Java and the native mdglib-java library. It loads the library once and declares the
 * native entry points, and its private c_ methods serve as callbacks for the native side. The
 * callbacks turn raw byte arrays into hex or zero-terminated UTF-8 strings and forward them to
 * MdgLib's static instance, to the user callbacks, or to the MdgLib stored by getInstance. They
 * answer with integer status codes. Most callbacks catch every Throwable and report it through
 * onError, so the error reaches native code only as a return value.
 */
package com.obnefen.mdglib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

@SuppressWarnings({"JniMissingFunction", "UnnecessaryLocalVariable", "ThrowableResultOfMethodCallIgnored"})
class MdgLibNative {
    // Every string that crosses the native boundary is encoded and decoded as UTF-8.
    public static final Charset UTF8 = Charset.forName("UTF-8");

    // Byte lengths of keys; in hex form they double, giving 64 characters for a public or private
    // key and 256 for a license key.
    public static final int MDG_PUBLIC_KEY_BYTE_LEN = 32;
    public static final int MDG_PRIVATE_KEY_BYTE_LEN = 32;
    public static final int MDG_LICENSE_KEY_BYTE_LEN = 128;

    // Set by getInstance and used only by the transport callbacks. If it is still null, they hit a
    // NullPointerException, report it, and return their failure value.
    private static MdgLib mdgLib;
    private static final MdgLibNative instance;

    static {
        // Initialize mdglib
        System.loadLibrary("mdglib-java");
        // The class cannot load unless the native library loads first, so the native methods are
        // bound before any caller obtains the instance.
        instance = new MdgLibNative();
    }

    // Each call replaces the stored MdgLib, so the most recent caller wins, and all callers share
    // the same instance.
    static MdgLibNative getInstance(MdgLib lib) {
        mdgLib = lib;
        return instance;
    }

    private MdgLibNative() {
        // Ensure singleton.
    }

    void init() {
        int init_result; // Init library
        // Any nonzero result from the native init becomes an IllegalStateException that carries
        // the code.
        if ((init_result = init(0)) != 0) {
            throw new IllegalStateException("MdgLibNative init failed with " + init_result);
        }
    }

    private native int init(int max_num_event_data);

    // The token is cut at its first zero byte. The connection id must be exactly 32 bytes;
    // otherwise toHex throws, the error is reported, and routingStateChanged is not called.
    private void c_routingStateCallback(int state, int error, byte[] data, byte[] token, byte[] connection_id) {
        try {
            String routingToken = null;
            if (token != null) {
                int length = findFirstZero(token);
                routingToken = new String(token, 0, length, UTF8);
            }

            String connectionIdStr = null;
            if (connection_id != null) {
                connectionIdStr = Hex.toHex(connection_id, MDG_PUBLIC_KEY_BYTE_LEN);
            }
            MdgLib.instance.routingStateChanged(state, error, data, routingToken, connectionIdStr);
        } catch (Throwable e) {
            onException(e);
        }
    }

    // There is no try/catch here, unlike most callbacks, so exceptions from the handler are not
    // passed to onError.
    private void c_controlStateCallback(int state) {
        MdgLib.instance.controlStateChanged(state);
    }

    /**
     * Returns 0 if the peer is "allowed", 1 otherwise.
     *
     * @param data - Byte array containing a null terminated string.
     */
    private int c_incomingCallFromPeer(byte[] data) {
        // Takes the text before the first zero byte; for example {'a','b',0,'c'} gives "ab". The
        // callback returns 0 to allow the peer and 1 to refuse it.
        int length = findFirstZero(data);
        String address = new String(data, 0, length, UTF8);
        return MdgLib.user.isPeerAllowed(address) ? 0 : 1;
    }

    private void c_incomingDataCallback(int connection_id, byte[] data) {
        MdgLib.instance.incomingDataCallback(connection_id, data);
    }

    private void c_pairingStateCallback(int i_status, int i_role, int i_not_before_sec, int i_not_after_sec, byte[] text, byte[] remote_public) {
        try {
            String name = null;
            String publicKey = null;

            if (text != null)
                name = new String(text, 0, findFirstZero(text), UTF8);

            // A remote key of any length other than 32 bytes is left as null rather than rejected.
            if (remote_public != null && remote_public.length == MDG_PUBLIC_KEY_BYTE_LEN) {
                publicKey = Hex.toHex(remote_public, MDG_PUBLIC_KEY_BYTE_LEN);
            }

            long now_millis = System.currentTimeMillis();
            // Role 2 maps to true. The end time is now plus the length of the window in
            // milliseconds; for example, not_before 10 and not_after 70 give now + 60000. The
            // 1000L factors keep the arithmetic in long.
            MdgLib.PairingState pairing = new MdgLib.PairingState(intToStatusEnum(i_status), i_role == 2, now_millis, now_millis + 1000L * i_not_after_sec - 1000L * i_not_before_sec, name, publicKey);

            MdgLib.user.onPairingEvent(pairing);
        } catch (Throwable e) {
            onException(e);
        }
    }

    private MdgLib.PairingStatus intToStatusEnum(int i_status) {
        // Codes 0 to 4 map to named statuses, and any other value falls back to a generic failure.
        switch (i_status) {
            case 0:
                return MdgLib.PairingStatus.mdg_pairing_starting;
            case 1:
                return MdgLib.PairingStatus.mdg_pairing_otp_ready;
            case 2:
                return MdgLib.PairingStatus.mdg_pairing_completed;
            case 3:
                return MdgLib.PairingStatus.mdg_pairing_failed_generic;
            case 4:
                return MdgLib.PairingStatus.mdg_pairing_failed_otp;
        }
        return MdgLib.PairingStatus.mdg_pairing_failed_generic;
    }

    // Returns first index in bytes where index contains null,
    // or length of bytes if no zeros are found.
    private int findFirstZero(byte[] bytes) {
        // Scans from the start and returns the first zero's index, or the array length when there
        // is no zero, which makes the whole array the string.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0)
                return i;
        }
        return bytes.length;
    }

    private byte[] c_loadRandomBase(int length) {
        byte[] base = new byte[length];
        // A new SecureRandom is created on each call, and the length chosen by the native side
        // sets the size of the result.
        new SecureRandom().nextBytes(base);
        return base;
    }

    private byte[] c_loadPairingByIndex(int index) {
        byte[] pairing = null;
        try {
            // A null from the user means there is no pairing at this index, and native then
            // receives null.
            String str_pairing = MdgLib.user.getPairingByIndex(index);
            if (str_pairing != null) {
                // The stored string must be 64 hex characters. Otherwise fromHex throws, the error
                // is reported, and null is returned.
                pairing = Hex.fromHex(str_pairing, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
            }
        } catch (Throwable throwable) {
            onException(throwable);
        }

        if (pairing != null && pairing.length == MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN) {
            return pairing;
        }
        return null;
    }

    private byte[] c_loadPrivateKey() {
        byte[] private_key = null;
        try {
            // A null or malformed private key makes fromHex throw, and that error is reported to
            // onError. Native then receives null instead of a key.
            private_key = Hex.fromHex(MdgLib.user.getPrivateKey(), MDG_PRIVATE_KEY_BYTE_LEN);
        } catch (Throwable throwable) {
            onException(throwable);
        }
        if (private_key != null && private_key.length == MDG_PRIVATE_KEY_BYTE_LEN) {
            return private_key;
        }

        return null;
    }

    private byte[] c_loadPresetPairingToken() {
        byte[] token = null;
        try {
            String str_token = MdgLib.user.getPresetPairingToken();
            if (str_token != null) {
                // Unlike the keys, the preset token is sent as raw UTF-8 bytes, not decoded from
                // hex, and has no terminating zero.
                token = str_token.getBytes(UTF8);
            }
        } catch (Throwable throwable) {
            onException(throwable);
        }
        return token;
    }

    private byte[] c_loadLicenseKey() {
        byte[] license = null;
        try {
            String str_license = MdgLib.user.getLicenseKey();
            if (str_license != null) {
                // The license string must be 256 hex characters, which decode to 128 bytes. Any
                // other length is reported as an error and yields null.
                license = Hex.fromHex(str_license, MDG_LICENSE_KEY_BYTE_LEN);
            }
        } catch (Throwable throwable) {
            onException(throwable);
        }
        if (license != null && license.length == MDG_LICENSE_KEY_BYTE_LEN) {
            return license;
        }

        return null;
    }

    // Return codes: 1 for a missing key or one of the wrong length, 0 when the user trusts the
    // peer, 2 when the user rejects it, 3 when verifyPeer throws.
    private int c_peer_verifying_cb(byte[] public_key) {
        if (public_key == null || public_key.length != MDG_PUBLIC_KEY_BYTE_LEN)
            return 1;
        try {
            String keyAsHex = Hex.toHex(public_key, MDG_PUBLIC_KEY_BYTE_LEN);
            return MdgLib.user.verifyPeer(keyAsHex) ? 0 : 2;
        } catch (Throwable e) {
            onException(e);
            return 3;
        }
    }

    // Returns 1 for a bad key length, 0 once the user has stored the hex key, and 2 if addPairing
    // throws.
    private int c_storage_add_pairing(byte[] public_key) {
        if (public_key == null || public_key.length != MDG_PUBLIC_KEY_BYTE_LEN)
            return 1;

        try {
            String keyAsHex = Hex.toHex(public_key, MDG_PUBLIC_KEY_BYTE_LEN);
            MdgLib.user.addPairing(keyAsHex);
            return 0;
        } catch (Throwable e) {
            onException(e);
            return 2;
        }
    }

    // Same codes as adding: 1 for a bad length, 0 on removal, 2 if removePairing throws.
    private int c_storage_remove_pairing(byte[] public_key) {
        if (public_key == null || public_key.length != MDG_PUBLIC_KEY_BYTE_LEN)
            return 1;

        try {
            String keyAsHex = Hex.toHex(public_key, MDG_PUBLIC_KEY_BYTE_LEN);
            MdgLib.user.removePairing(keyAsHex);
            return 0;
        } catch (Throwable e) {
            onException(e);
            return 2;
        }
    }

    private int c_transport_connect_cb(int connectionId, int _isRemote) {
        // Native passes a flag as an int, and any nonzero value counts as remote.
        final boolean isRemote = _isRemote != 0;
        try {
            return mdgLib.transportConnect(connectionId, isRemote);
        } catch (Throwable t) {
            onException(t);
            return 1;
        }
    }

    // The transport callbacks share one pattern: they delegate to the stored MdgLib and answer 1
    // if it throws.
    private int c_transport_listen_cb(int connectionId) {
        try {
            return mdgLib.transportListen(connectionId);
        } catch (Throwable t) {
            onException(t);
            return 1;
        }
    }

    private int c_transport_accept_cb(int listeningConnectionId, int newConnectionId) {
        try {
            return mdgLib.transportAccept(listeningConnectionId, newConnectionId);
        } catch (Throwable t) {
            onException(t);
            return 1;
        }
    }

    private int c_transport_close_cb(int connectionId) {
        try {
            return mdgLib.transportClose(connectionId);
        } catch (Throwable t) {
            onException(t);
            return 1;
        }
    }

    // A failed read returns null instead of a status code.
    private byte[] c_transport_read_cb(int connectionId, int max_number_of_bytes_to_read) {
        try {
            return mdgLib.transportRead(connectionId, max_number_of_bytes_to_read);
        } catch (Throwable t) {
            onException(t);
            return null;
        }
    }

    // A failed write returns -1, unlike the other transport callbacks, which return 1.
    private int c_transport_write_cb(int connectionId, byte[] data) {
        try {
            return mdgLib.transportWrite(connectionId, data);
        } catch (Throwable t) {
            onException(t);
            return -1;
        }
    }

    // Anything thrown by onError itself, or a NullPointerException when no user is set, is
    // swallowed, so nothing escapes back into the native caller.
    private static void onException(Throwable e) {
        try {
            MdgLib.user.onError(e);
        }
        catch (Throwable ignore) {
            // ignore
        }
    }

    // Each setting is written as its UTF-8 name, a zero byte, then the low 16 bits of the value,
    // least significant byte first. For example ("x", 0x1234) gives 'x', 0, 0x34, 0x12, and higher
    // bits are dropped.
    int mdgEncodeAndSetConfiguration(MdgConfig conf) {
        byte[] settings;

        if (conf.getSettings() != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (MdgConfig.Setting setting : conf.getSettings()) {

                // Name
                byte[] strBytes = setting.name.getBytes(UTF8);
                bytes.write(strBytes, 0, strBytes.length);
                bytes.write(0);

                // Value
                bytes.write(setting.value & 0xFF);
                bytes.write((setting.value >> 8) & 0xFF);
            }
            settings = bytes.toByteArray();
        } else {
            settings = null;
        }

        byte[] keys;
        if (conf.getKeys() != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (String key : conf.getKeys()) {
                // Each allowed key must be 64 hex characters and becomes 32 bytes appended back to
                // back. A malformed key throws IllegalArgumentException out of this method before
                // anything reaches native.
                byte[] keyBytes = Hex.fromHex(key, MdgLibNative.MDG_PUBLIC_KEY_BYTE_LEN);
                bytes.write(keyBytes, 0, keyBytes.length);
            }
            keys = bytes.toByteArray();
        } else {
            keys = null;
        }

        // The name is sent as UTF-8 without a terminating zero.
        byte[] name = (conf.getName() == null) ? null : conf.getName().getBytes(UTF8);

        return mdgSetConfiguration(settings, keys, name, conf.bufferSize, conf.windowSize);
    }

    private native int mdgSetConfiguration(byte[] settings, byte[] keys, byte[] name, int buffer_size, int window_size);

    //
    // Pairing Module
    //

    native int mdg_enable_pairing_mode(int seconds_lifetime);

    native void mdg_disable_pairing_mode();


    //
    // Transport Module
    //

    private native int mdg_connect(byte[] clientProperties, int numberOfProperties);

    private native int mdg_disconnect();

    // True reads the user's client properties fresh, encodes them, and connects; false
    // disconnects. The native return codes are not passed back to the caller.
    public void setConnectSwitch(boolean connect_switch) {
        this.connect_switch = connect_switch;
        if (connect_switch) {
            EncodedProperties encoded = encodeClientProperties(MdgLib.user.getClientProperties());
            mdg_connect(encoded.data, encoded.count);
        } else {
            mdg_disconnect();
        }
    }

    private EncodedProperties encodeClientProperties(Properties clientProperties) {
        EncodedProperties encoded = new EncodedProperties();
        encoded.count = 0;

        try {
            final Enumeration<Object> keys = clientProperties.keys();
            // Each property is written as key bytes, a zero byte, value bytes, and a zero byte,
            // and count tracks the pairs. For example, {"a"="b"} gives 'a', 0, 'b', 0 with a count
            // of 1.
            ByteArrayOutputStream serialized = new ByteArrayOutputStream(1000);
            while (keys.hasMoreElements()) {
                String p = (String) keys.nextElement();
                String about = clientProperties.getProperty(p);
                serialized.write(zeroSafeArraySlice(p));
                serialized.write(0);
                serialized.write(zeroSafeArraySlice(about));
                serialized.write(0);
                encoded.count++;
            }
            encoded.data = serialized.toByteArray();
        } catch (IOException e) {
            // If writing fails, the result falls back to zero properties and an empty array, so
            // native never receives a partial list.
            encoded.count = 0;
            encoded.data = new byte[0];
        }

        return encoded;
    }

    private byte[] zeroSafeArraySlice(String str) {
        // Embedded NUL characters become spaces, so a zero byte only ever marks the end of a key
        // or value.
        return str.replace('\0', ' ').getBytes(UTF8);
    }

    // Carries the serialized key/value bytes together with the number of pairs they contain.
    static class EncodedProperties {
        int count;
        byte[] data;
    }

    native int mdgSendToPeer(int connection_id, byte[] cmp_data, int data_length, int category);

    native int mdgSendToPeerAppend(int connection_id, byte[] cmp_data, int data_length, int category, int flags);

    native void mdgNotifyPairingsChanged();

    native int mdgAddInterest(int format, int id);

    native int mdgGetConnectionStats(int i, int[] stats);

    native int mdgPlaceCallRemote(byte[] peerId, byte[] pairingPidExOrNull, int[] numberOfConnections, int len);

    native int mdgPlaceCallLocal(byte[] peerId, byte[] pairingPidEx, byte[] incomingAddress, int port, int[] numberOfConnections, int len);

    native int mdgCustomConnect(byte[] peerId, byte[] pairingPidEx, int[] args, int[] result, int length);

    native int pairLocal(byte[] peerId, byte[] otp, int otp_len);

    native int pairRemote(byte[] peerId);

    native int startLocalListener(int[] result);

    native int stopLocalListener();

    native int whoAmI(byte[] output);

    native int closeRoutingConnection(int flags);

    native int getStatusBits();

    native int aggressivePing(int roundsOfPings);

    native int mdgMakePrivateKey(byte[] secret);

    // Holds the last value passed to setConnectSwitch.
    private boolean connect_switch;

}
