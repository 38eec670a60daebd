/*
 * Keeps one process-wide connection manager and gives its subclasses shared connection state, a
 * main-thread handler, a throttled status poll and decoders for values in the device data model.
 * Subclasses implement run as a step of a State machine: scheduleRun posts the instance to the
 * main looper, and each step may call refreshStatus to send the shared two-entry status request.
 * Events reach a single ConnectListener through notifyListener. Every read goes through readRaw,
 * which gives null until a subclass has created dataChannel.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obronex.cumulus.app.AppLog;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.DeviceDataModel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Controls the connection with the gateway and keeps track of its state.
 */
public abstract class BaseConnectManager implements Runnable {
	private final String tag = "LocalConnectManager";
	private static BaseConnectManager instance;
	/**
	 * Built on the first call, when AppLog.AppReadyState picks the subclass; later calls return
	 * that same object even if the ready state changes.
	 */
	public static BaseConnectManager getInstance() {
		if(instance == null) {
            if(AppLog.AppReadyState.isReady()) {
				instance = new LocalConnectManager();
			} else {
				instance = new WifiConnectManager();
			}
		}
		return instance;
	}

	/**
	 * Shared status request with two empty entries, added by the static block below; refreshStatus
	 * sends it.
	 */
	public final static MessageBuilder protocolTable = new MessageBuilder();
	public boolean isConnected() {
		return state == BaseConnectManager.State.CONNECTED;
	}

	public boolean isActive() {
		return state != BaseConnectManager.State.UNCONNECTED;
	}

	/**
	 * Stays null until a subclass creates a model, so until then readRaw returns null, readFlag
	 * returns false and isVersionBelow returns true.
	 */
	protected DeviceDataModel dataChannel;
	protected State state = State.UNCONNECTED;
	/**
	 * Bound to the main looper, so every posted run and every listener event from it happens on
	 * the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Context context;
	/**
	 * Uptime in milliseconds of the last status send; it starts at 0, so the first refreshStatus
	 * call sends at once.
	 */
	protected long lastPollTime;

	protected BaseConnectManager() {}

	public abstract void sendMessage(MessageBuilder builder);

	/**
	 * Whether everything sent has left the phone; a message over MDG is sent at once.
	 */
	public boolean isWriteComplete() {
		return true;
	}

	protected void refreshStatus() {
		// Sends at most about once a second: with a last send at 5000 ms, nothing goes out until
		// uptime passes 6000.
		if(lastPollTime + 1000 < SystemClock.uptimeMillis()) {
                            sendMessage(protocolTable);
			lastPollTime = SystemClock.uptimeMillis();
		}
	}

	public void scheduleRun(int delayMillis) {
		// Dropping pending posts first keeps at most one queued run of this instance, whatever the
		// delay.
		handler.removeCallbacks(BaseConnectManager.this);
		handler.postDelayed(BaseConnectManager.this, delayMillis);
	}

	public interface ConnectListener {
		void onEvent(Event event);
	}


	static {
		protocolTable.addEmpty(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPendingPairing);
		protocolTable.addEmpty(ProtocolIds.instance.systemDomain, ProtocolIds.instance.systemMdgConnectProgress);
	}

	protected enum State {
		UNCONNECTED,
		SCANNING,
		CONNECTING_TO_AP,
		CONNECTING_TO_PEER,
		AWAITING_CONFIRM,
		AWAITING_DATA,
		CONNECTED
	}

	public enum Event {
		CONFIRMATION_REQUIRED,
		WAITING_FOR_DATA,
		CONNECTION_ESTABLISHED,
		DEVICE_NOT_FOUND,
		MANUAL_WIFI_NEEDED,
		CONNECTION_FAILED
	}


    /**
     * The one-argument form always lets the subclass notify the listener.
     */
    protected void setState(State state) {
        setState(state, true);
    }
    protected abstract void setState(State state, boolean notify);

	protected ConnectListener listener;

	/**
	 * With no listener attached the event is dropped.
	 */
	protected void notifyListener(Event event) {
		if(listener != null)
			listener.onEvent(event);
	}

	public abstract String getConnectedPeerId();

	// READ methods
	public String readString(int domain, int key) {
		byte bytes[] = readRaw(domain, key);
		// Value layout is a length byte followed by content, and the second byte must be non-zero.
		// {3,'a','b','c'} gives "abc", while {5,'a','b'} gives null because 5 + 1 > 3.
		if(bytes == null || bytes.length <= 1 || bytes[0] == 0 || bytes[1] == 0 || (bytes[0] & 0xFF) + 1 > bytes.length)
			return null;
		byte[] subset = Arrays.copyOfRange(bytes, 1, (bytes[0] & 0xFF) + 1);
		return new String(bytes, 1, bytes[0] & 0xFF, Charset.forName("UTF-8"));
	}

	public byte[] readBytes(int domain, int key) {
		byte bytes[] = readRaw(domain, key);
		// valid string should at least have size as length byte and content-type byte (non-zero)
		if(bytes == null || bytes.length <= 1 || bytes[0] == 0 || bytes[1] == 0 || (bytes[0] & 0xFF) + 1 > bytes.length)
			return null;
		// Returns the content after the length byte: {2,7,9,4} gives {7,9}, and the trailing byte
		// is ignored.
		return Arrays.copyOfRange(bytes, 1, (bytes[0] & 0xFF) + 1);
	}

	public boolean readFlag(int domain, int key) {
		byte bytes[] = readRaw(domain, key);
		// True only when the first byte is exactly 1; a null or empty value gives false.
		return bytes != null && bytes.length > 0 && bytes[0] == 1;
	}

	public byte[] readRaw(int domain, int key) {
		return dataChannel != null ? dataChannel.getValue(domain, key) : null;
	}

	public abstract void start();

	public abstract boolean isEmulated();

	public abstract boolean isHardware();

	public abstract boolean connectIfReady();

	public abstract void disconnect();

	public abstract void startScan();

	public boolean isVersionBelow(int version, int revision, int build) {
		byte[] deviceVersionBytes = readRaw(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalRevision);
		byte[] buildBytes = readRaw(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalSoftwareBuildRevision);
		// Only a 4-byte version value and a 2-byte build value are decoded; any other shape
		// returns true, so the device counts as older.
		if(deviceVersionBytes != null && deviceVersionBytes.length == 4 && buildBytes != null && buildBytes.length == 2) {
			int devVersion = deviceVersionBytes[1] & 0xFF;
			int devRevision = deviceVersionBytes[0] & 0xFF;
			// Little-endian build number: {0x34,0x12} gives 0x1234, which is 4660.
			int devBuild = buildBytes[0] & 0xFF | buildBytes[1] << 8 & 0xFF00;
			// Compares version, then revision, then build: a device at 2.5 build 10 against
			// (2,5,12) returns true, and against (2,4,99) returns false.
			if(devVersion < version) {
				return true;
			} else if(devVersion == version) {
				if(devRevision < revision) {
					return true;
				} else if(devRevision == revision) {
					return devBuild < build;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The context must also be a ConnectListener, because subclasses store it as both context and
	 * listener.
	 */
	public abstract <T extends Context & ConnectListener> void attachContext(T context);

	public abstract void release();

	abstract public ArrayList<byte[]> getPayloads();
}
