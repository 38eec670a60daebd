/*
 * Bridges the app and the messaging library, acting as the callback object the library is built
 * with. Outgoing calls (calls, pairing, the connect switch) go straight to lib. Incoming callbacks
 * are posted to the main thread and delivered to a copy of the listener list, so listeners run on
 * the UI thread and may add or remove listeners while handling an event. Each library connection
 * is wrapped once in MdgPeerConnection and kept in a map, so all callbacks for one connection
 * reach listeners with the same wrapper. Pairings are served from HomeManager's peer ids plus one
 * peer kept from addPairing. Connect properties describe the app build and the device.
 */
package com.obronex.cumulus.connect;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.device.FormatUtils;
import com.obnefen.mdglib.MdgConfig;
import com.obnefen.mdglib.MdgLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class MdgLibClient extends com.obnefen.mdglib.platform.MdgClientBase {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MdgLibClient instance;

    private final SharedPreferences prefs;

    /**
     * Holds the last peer id given by addPairing; loadPairingByIndex serves it after HomeManager's
     * ids.
     */
    private String pairedPeerId;

    /**
     * Snapshot of HomeManager's peer ids, taken again whenever loadPairingByIndex is asked for
     * index 0.
     */
    private List<String> peerIds;

    /**
     * Callbacks read only copies of this list, so a listener can remove itself during dispatch.
     */
    private List<MdgClient.MdgClientListener> listeners = new ArrayList<>();

    /**
     * Keeps one wrapper per library connection. It is filled by placeRemoteCall, placeLocalCall
     * and connected routing events for unknown connections. An entry is removed when any other
     * routing state arrives for its connection.
     */
    private Map<MdgLib.PeerConnection, MdgPeerConnection> connections = new HashMap<>();

    public final MdgLib lib;

    /**
     * These two caches are filled by getCpuInfo and getDeviceName on first use, so every later set
     * of connect properties carries the same values.
     */
    private String cpuInfoCache = null;

    private String deviceNameCache = null;

    public MdgLibClient(Context context) {
        // This is the same preference file that hasBrokenPrivateKey reads, and the store handed to
        // the library base class through getPreferences.
        prefs = context.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        lib = MdgLib.getInstance(this);
    }

    /**
     * Returns true only on API 23 or later when a stored private key is longer than 64 characters
     * and KeyTransfer fails to import it. A missing key, a shorter key or a successful import
     * gives false.
     */
    public static boolean hasBrokenPrivateKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        String key = prefs.getString("tdg.lib.private.key", null);
        if (key != null && Build.VERSION.SDK_INT >= 23) {
            //check if key is the broken format
            com.obnefen.mdglib.platform.KeyTransfer keyTransfer = com.obnefen.mdglib.platform.KeyTransfer.getInstance();
            if (key.length() > 64) {
                try {
                    // Any exception from the import counts as a broken key; the imported result
                    // itself is not kept.
                    keyTransfer.importKey(key);
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(MdgClient.MdgClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MdgClient.MdgClientListener listener) {
        listeners.remove(listener);
    }

    public MdgPeerConnection placeRemoteCall(String peerId, String protocol, int idleTimeoutSeconds) {
        Log.d("MdgLibClient", "Place call remote, peerId=" + peerId);
        MdgLib.PeerConnection tpc = lib.placeCallRemote(peerId, protocol, idleTimeoutSeconds);
        // If the library returns null, the wrapper constructor throws IllegalArgumentException
        // before anything is put in the map.
        MdgPeerConnection mdgPeerConnection = new MdgPeerConnection(tpc);
        // Registered before returning, so routing and data callbacks for this connection find this
        // wrapper instead of building a new one.
        connections.put(tpc, mdgPeerConnection);
        return mdgPeerConnection;
    }

    public MdgPeerConnection placeLocalCall(String peerId, String protocol, String ip, int port, int idleTimeoutSeconds) {
        Log.d("MdgLibClient", "placeCallLocal, peerId=" + peerId);
        MdgLib.PeerConnection tpc = lib.placeCallLocal(peerId, protocol, ip, port, idleTimeoutSeconds);
        MdgPeerConnection mdgPeerConnection = new MdgPeerConnection(tpc);
        connections.put(tpc, mdgPeerConnection);
        return mdgPeerConnection;
    }

    public void pairRemote(String otp) {
        lib.pairRemote(otp);
    }

    public void connect() {
        lib.setConnectSwitch(true);
    }

    public void disconnect() {
        lib.setConnectSwitch(false);
    }

    /**
     * Synchronized so that two threads cannot each build an instance. The context is used only on
     * the first call; later calls get the existing client.
     */
    public synchronized static MdgLibClient getInstance(final Context context) {
        if (instance == null) {
            instance = new MdgLibClient(context);
        }
        return instance;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return prefs;
    }

    @Override
    public void addPairing(String peerId) {
        // Keeps only the most recent peer, in memory only; a later call replaces it and nothing is
        // written to preferences.
        pairedPeerId = peerId;
        Log.d("MdgLibClient", "addPairing from MDGLIb for device "+peerId+" ignored.");
    }

    @Override
    public void removePairing(String peerId) {
        // Nothing is removed, so pairedPeerId still holds the peer after this call.
        Log.d("MdgLibClient", "removePairing from MDGLIb for device "+peerId+" ignored.");
    }

    /**
     * Called with rising indexes to list pairings. Index 0 re-reads HomeManager; indexes below the
     * list size return those ids; the index equal to the size returns pairedPeerId; anything
     * higher returns null. With peers a and b, index 0 gives a, 1 gives b, 2 gives pairedPeerId
     * and 3 gives null; if pairedPeerId is null, index 2 already ends the list.
     */
    @Override
    public String loadPairingByIndex(int i) {
        // Also loads when no snapshot exists yet, so a first call with a non-zero index does not
        // fail on null.
        if (i==0 || peerIds == null){
            peerIds = new ArrayList<>(HomeManager.getInstance().getPeerIds());
        }
        if (i<peerIds.size()) {
            String peerId = peerIds.get(i);
            Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb. i="+i+", peerId="+peerId);
            return peerId;
        }
        else if (i == peerIds.size()) {
            Log.d("MdgLibClient", "Setting share to/from pairing to: "+ pairedPeerId);
            return pairedPeerId;
        }
        else {
            Log.d("MdgLibClient", "Finished settings pairings");
            return null;
        }
    }

    @Override
    public boolean isPairingAccepted(String peerId) {
        Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb - saying no. Need changing once we do p2p pairing transfers");

        // Only the peer taken over from addPairing is accepted
        return pairedPeerId!=null && pairedPeerId.equals(peerId);
    }

    @Override
    public void pairingStateChanged(final MdgLib.PairingState pairingState) {
        Log.d("MdgLibClient", "pairingStateChanged: " + pairingState);
        // Posting to the main looper makes every listener callback run on the UI thread, whichever
        // thread the library calls from; the same holds for the other callbacks below.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (MdgClient.MdgClientListener l : new ArrayList<>(listeners)) {
                    // Each listener gets its own MdgPairingState wrapper over the same library
                    // state.
                    l.onPairingStateChanged(new MdgPairingState(pairingState));
                }
            }
        });
    }

    @Override
    public void routingStateChanged(final MdgLib.PeerConnection tpc, final MdgLib.RoutingState routingState) {
        Log.d("MdgLibClient", "Routing state changed, tpc="+tpc+", state="+ routingState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read before the map changes. On a non-connected state, listeners therefore still
                // receive the wrapper that is removed next, or null if the connection was never
                // tracked.
                MdgPeerConnection mdgPeerConnection = connections.get(tpc);
                if (routingState == MdgLib.RoutingState.mdg_routing_connected) {
                    // A connection opened from the remote side has no wrapper yet; one is made
                    // here so later data callbacks find it.
                    if (mdgPeerConnection == null) {
                        mdgPeerConnection = new MdgPeerConnection(tpc);
                        connections.put(tpc, mdgPeerConnection);
                    }
                }
                else {
                    // Any state other than connected drops the wrapper, so a later connected event
                    // for the same library connection gets a new one.
                    connections.remove(tpc);
                }
                RoutingState state = RoutingState.fromLibState(routingState);
                for(MdgClient.MdgClientListener l : new ArrayList<>(listeners)) {
                    l.onRoutingStateChanged(mdgPeerConnection, state);
                }
            }
        });
    }

    @Override
    public void incomingDataFromPeer(final MdgLib.PeerConnection tpc, final byte[] data) {
        Log.d("MdgLibClient", "incomingDataFromPeer: " + tpc);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This can be null when data arrives for a connection that has no wrapper, and
                // listeners receive it as is.
                MdgPeerConnection mdgPeerConnection = connections.get(tpc);
                for(MdgClient.MdgClientListener l : new ArrayList<>(listeners)) {
                    l.onDataReceived(mdgPeerConnection, data);
                }
            }
        });
    }

    @Override
    public void controlStateChanged(final MdgLib.ControlState controlState) {
        Log.d("MdgLibClient", "controlStateChanged: " + controlState);
        // Converted before posting, so an unmatched ordinal throws on the library's calling thread
        // rather than on the main thread.
        final ControlState state = ControlState.fromId(controlState.ordinal());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for(MdgClient.MdgClientListener l : new ArrayList<>(listeners)) {
                    l.onControlStateChanged(state);
                }
            }
        });
    }

    public void restartPairing(int durationSeconds) {
        // Disabling first means each call starts from pairing mode off before enabling it for
        // durationSeconds.
        lib.disablePairingMode();
        lib.enablePairingMode(durationSeconds);
    }

    public void stopPairing() {
        lib.disablePairingMode();
    }

    public void notifyPairingsChanged() {
        lib.notifyPairingsChanged();
    }

    @Override
    public void onException(Throwable throwable) {
        // Exceptions reported by the library are only logged at debug level; nothing reaches
        // listeners.
        Log.d("MdgLibClient", "caught exception ", throwable);
    }

    /**
     * Builds a fresh config on each call: four server settings, all on port 443, plus a one-entry
     * fingerprint list, with null as the third argument.
     */
    @Override
    public MdgConfig getConfig() {
        int numAddresses = 4;

        List<MdgConfig.Setting> config = new ArrayList<>(numAddresses);
        config.add(new MdgConfig.Setting("203.0.113.1", 443));
        config.add(new MdgConfig.Setting("203.0.113.2", 443));
        config.add(new MdgConfig.Setting("203.0.113.3", 443));
        config.add(new MdgConfig.Setting("203.0.113.4", 443));

        List<String> fingerprints = Collections.singletonList("7eb219940becd950fffdde114729a902ceed93cfc5e112b5d52daa18e7a53d30");

        return new MdgConfig(config, fingerprints, null);
    }

    /**
     * This method and getAlternativeValue both return null, so neither value is supplied.
     */
    @Override
    public String getOverrideValue() {
        return null;
    }


    @Override
    public String getAlternativeValue() {
        return null;
    }


    public String getLocalId() {
        return lib.whoAmI();
    }

    /**
     * Accepts every value passed in.
     */
    @Override
    public boolean isAccepted(String s) {
        return true;
    }

    /**
     * Rebuilt on each call, so battery level and network type are current, while CPU info and
     * device name come from their caches.
     */
    @Override
    public Properties getConnectProperties() {
        return buildConnectProperties();
    }

    private Properties buildConnectProperties() {
        // The fixed app keys are set before the try block, so they survive when a device lookup
        // throws.
        Properties props = new Properties();
        props.setProperty("app.package.name", "com.example.app");
        props.setProperty("app.display.name", "release");
        props.setProperty("app.flavor.name", "dna");
        props.setProperty("app.version.name", "Android-1.1.1");
        props.setProperty("app.version.code", String.valueOf(12276));
        props.setProperty("app.git.sha", "78ead2bb2ac380d0f3f230f10cf9f73a4c913e9e");
        props.setProperty("app.build.time", "2019-03-25T10:02Z");
        props.setProperty("app.device.os", "Android API " + Build.VERSION.SDK_INT);
        // The four lookups run in order and stop at the first exception, leaving the later keys
        // unset.
        try {
            props.setProperty("app.device.type", getDeviceName());
            props.setProperty("app.device.battery", String.valueOf(getBatteryLevel()));
            props.setProperty("app.cpu.info", getCpuInfo());
            props.setProperty("app.network.type", FormatUtils.getNetworkType());
        } catch (Exception e) {
            Log.e("MdgLibClient", "clientProps failed, only partial info", e);
        }
        Log.d("MdgLibClient", "Connect properties:" + props.toString());
        return props;
    }

    private float getBatteryLevel() {
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // broadcast intent; no receiver stays registered.
        Intent batteryIntent = CumulusApplication.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return -1;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing level or scale yields -1 instead of a percentage.
        if (level == -1 || scale == -1) {
            return -1;
        }
        // Gives level as a percentage of scale: level 45 with scale 100 gives 45.0, and level 3
        // with scale 4 gives 75.0.
        return ((float) level / (float) scale) * 100.0f;
    }

    private String getCpuInfo() {
        // Once set, the cache is returned on every later call without rereading the file. This
        // includes an empty string from a missing or unreadable file.
        if (cpuInfoCache != null) {
            return cpuInfoCache;
        }
        StringBuilder cpuInfo = new StringBuilder();
        if (new File("/proc/cpuinfo").exists()) {
            FileReader fr = null;
            try {
                fr = new FileReader(new File("/proc/cpuinfo"));
                BufferedReader reader = new BufferedReader(fr);
                boolean havePrinted = false;
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Only the first Processor line that yields a value is taken, while every
                    // Hardware line with a value is appended.
                    if (!havePrinted) {
                        havePrinted = appendCpuField(cpuInfo, line, "Processor");
                    }
                    appendCpuField(cpuInfo, line, "Hardware");
                }
            } catch (IOException ioe) {
                // Ignore
            } finally {
                // After a read error the text collected so far is kept. Closing the FileReader
                // closes the file the BufferedReader reads from.
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception ioe) {
                        // Ignore
                    }
                }
            }
        }
        cpuInfoCache = cpuInfo.toString();
        return cpuInfoCache;
    }

    /**
     * Appends "Name:value" when the line starts with the field name (case-sensitive), has a colon
     * after position 0 and has at least one character after the colon and the character following
     * it; entries are joined by ", ". For "Hardware : X1" the colon is at 9, the value starts at
     * 11, and "Hardware:X1" is added. Returns whether anything was appended.
     */
    private boolean appendCpuField(StringBuilder cpuInfo, String line, String fieldName) {
        if (line.startsWith(fieldName)) {
            int start = line.indexOf(':');
            if (start > 0) {
                // Skips the colon and the one character after it, usually a space.
                int realStart = start + 2;
                if ((realStart) < line.length()) {
                    if (cpuInfo.length() > 0)
                        cpuInfo.append(", ");
                    cpuInfo.append(fieldName);
                    cpuInfo.append(':');
                    cpuInfo.append(line.substring(realStart));
                    return true;
                }
            }
        }
        return false;
    }

    private String getDeviceName() {
        // Computed once from Build.BRAND and Build.MODEL; a null value is treated as empty.
        if (deviceNameCache != null) {
            return deviceNameCache;
        }
        // Get manufacturer - Look for OEM name
        String manufacturer = "";
        if (Build.BRAND != null) {
            manufacturer = Build.BRAND;
        }
        // Get model - Look for OEM model name
        String model = "";
        if (Build.MODEL != null) {
            model = Build.MODEL;
        }

        // A case-insensitive prefix check avoids repeating the brand. Brand "Foo" with model "FOO
        // 7" gives "FOO 7", while model "7" gives "Foo 7". An empty brand always matches, giving
        // the model alone.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            deviceNameCache = model;
        } else {
            deviceNameCache = manufacturer + " " + model;
        }
        return deviceNameCache;
    }
}
