/*
 * Connects to a thermostat through its own Wi-Fi access point: scan, join the AP, start the proxy
 * bootstrap to the gateway on port 14641, send a pending-pairing request to the peer, then wait
 * for device data. run is a main-thread state machine that reposts itself every 500 ms, stops once
 * the state is UNCONNECTED and enforces a 30 s AP timeout and a 120 s overall timeout. setState
 * records timestamps, tears down resources and notifies the listener. peerListener takes routing
 * and data callbacks from MdgProxy and installs the peer connection and a fresh DeviceDataModel.
 * attachContext must come first, because it sets context and wifiScanner.
 */
package com.obronex.cumulus.app.firstuse;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.WifiAvoidanceHelper;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogUtils;
import com.obronex.cumulus.app.firstuse.setup.flow.DhcpServerResolver;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiGatewayResolver;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiHelper;
import com.obronex.cumulus.connect.MdgClient;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.connect.PeerConnection;
import com.obronex.cumulus.connect.RoutingState;
import com.obronex.cumulus.mapping.ProtocolIds;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.wifi.WifiNetworkScanner;
import com.obronex.cumulus.wifi.WifiScanner;
import com.obronex.dna.icon.R;

import java.util.ArrayList;
import java.util.List;

/* Using MDG proxy to connect to the thermostat over its local Wifi. */
public class WifiConnectManager extends BaseConnectManager {
	private static final String logTag = "f";
	private WifiScanner wifiScanner;
	/**
	 * Set the first time connectToNetwork starts a scan; nothing here clears it, so later calls
	 * only reconnect.
	 */
	private boolean scanStarted = false;
	/**
	 * Set when entering CONNECTING_TO_AP; used only for the 30 s manual-Wi-Fi timeout.
	 */
	private long connectStartedAt;
	/**
	 * Base of the 120 s timeout. SCANNING, AWAITING_CONFIRM, AWAITING_DATA and refreshConnection
	 * set it, but CONNECTING_TO_AP does not, so AP time counts from the scan.
	 */
	private long stateChangedAt;
	/**
	 * True from a routing connect until the first data chunk, which receive gets with flag 1;
	 * later chunks get 0.
	 */
	private boolean awaitingFirstChunk;
	private PeerConnection peerConnection;
	/**
	 * SSID in use when attachContext ran, passed to restoreNetwork on teardown.
	 */
	private String savedSsid;

	protected WifiConnectManager() {}

	@Override
	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	@Override
	public String getConnectedPeerId() {
		return peerConnection != null ? peerConnection.getPeerId() : null;
	}

	@Override
	public void sendMessage(MessageBuilder builder) {
		if(peerConnection != null)
			peerConnection.sendMessage(builder);
	}
	@Override
	public boolean isActive() {
		return state != State.UNCONNECTED;
	}

	@Override
	public void run() {
		// Returning without scheduleRun ends the loop.
		if(!(isActive())) {
			Log.d(logTag, "Stopping runnable. State=" + state);
			return;
		}

		// With connectStartedAt at 10000 and the device still known, uptime past 40000 quietly
		// drops to UNCONNECTED and asks for a manual Wi-Fi connection.
		if(state == State.CONNECTING_TO_AP && (connectStartedAt + 30000L < SystemClock.uptimeMillis() && wifiScanner.getDevice() != null)) {
			Log.d(logTag, "Unable to connect thermostat, ask user for manual connection");
			setState(State.UNCONNECTED, false);
			notifyListener(Event.MANUAL_WIFI_NEEDED);
			return;
		} else if(!isConnected() && stateChangedAt + 120000L < SystemClock.uptimeMillis()) {
			Log.d(logTag, "Connection timout! State=" + state);
			setState(State.UNCONNECTED);
			return;
		}

		Log.d(logTag, "Running. State=" + state);
		boolean locationDisabledOrDenied = false;
		ScanResult wifi;
		String gatewayIpAddress;

		switch(state) {
			case SCANNING:
				List<ScanResult> scanResult = wifiScanner.getScanResults();
				// Null means no results yet, so the state stays SCANNING and the next pass checks
				// again.
				if(scanResult != null) {
					// On M and later an empty list may mean location is off; then a dialog is
					// shown and run returns without rescheduling, leaving the state at SCANNING.
					if (scanResult.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						try {
							// no scan results on M and later: check whether location is switched off
							int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
							locationDisabledOrDenied = mode==Settings.Secure.LOCATION_MODE_OFF;
						} catch (Settings.SettingNotFoundException e) {
							Log.d(logTag, "Unable to get location setting", e);
						}
						if(locationDisabledOrDenied) {
							String title = context.getString(R.string.setup_enable_location_title);
							String message = context.getString(R.string.setup_enable_location_body);
							DialogUtils.showAlert(context, title, message, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									context.startActivity(intent);
								}
							});
							return;
						}
					}
					// Reached with results, or with an empty list while location is on.
					setState(State.CONNECTING_TO_AP);
				}
				break;
			case CONNECTING_TO_AP:
				wifi = wifiScanner.getDevice();
				// No thermostat network was found: quiet teardown, then DEVICE_NOT_FOUND in place
				// of CONNECTION_FAILED.
				if(wifi == null) {
					Log.d(logTag, "No wifi found");
					setState(State.UNCONNECTED, false);
					notifyListener(Event.DEVICE_NOT_FOUND);
					break;
				}
				if(WifiHelper.isConnectedTo(context, wifi)) {
					Log.d(logTag, "Connection to " + wifi.SSID + " established, performing bootstrap");
					gatewayIpAddress = getGatewayIp();
					// Without a gateway address it tries to join again and rechecks on the next
					// pass.
					if(gatewayIpAddress == null || gatewayIpAddress.equals("")) {
						Log.d(logTag, "GatewayIP is empty!");
						connectToNetwork(wifi);
						break;
					}

					// Binds the process to the Wi-Fi network so the bootstrap socket goes over the
					// thermostat's AP.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						bindToWifi(context);
					}

					Log.d(logTag, "Connecting to " + gatewayIpAddress + ":14641...");
					// On success CONNECTING_TO_PEER clears dataChannel until a routing connect
					// creates a new model.
					if(MdgProxy.startWifiBootstrap(gatewayIpAddress, 14641)) {
						Log.d(logTag, "MdgProxy.wifiBootstrap invoked.");
						setState(State.CONNECTING_TO_PEER);
					} else {
						Log.d(logTag, "Failed to connect to " + gatewayIpAddress + ":14641 locally.");
						connectToNetwork(wifi);
					}
				} else {
					try {
						boolean isPoorNetwork = WifiHelper.isPoorSignal(context, wifi);
						// If the signal is poor and the system would avoid the network, run
						// returns after showAdvancedWifi without rescheduling; exceptions from
						// these checks are logged, and it connects anyway.
						if(isPoorNetwork && WifiAvoidanceHelper.isPoorNetworkAvoidanceEnabled(context) && WifiAvoidanceHelper.showAdvancedWifi(context)){
							return;
						}
					} catch (Exception e){
						Log.d(logTag, "Exception while determining poorNetworkAvoidance", e);
					}
					connectToNetwork(wifi);
				}
				break;
			case CONNECTING_TO_PEER:
				if(dataChannel != null) {
					// Exactly one value means only the pending-pairing entry has arrived, so the
					// bootstrap request goes out; more than one means data is flowing.
					if(dataChannel.size() == 1) {
						byte[] data = readRaw(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPendingPairing);
						if(data != null)
							sendBootstrapRequest();
					} else if(dataChannel.size() > 1)
						setState(State.AWAITING_DATA);
				}
				break;
			case AWAITING_CONFIRM:
				if(dataChannel != null && dataChannel.size() > 1)
					setState(State.AWAITING_DATA);
				refreshStatus();
				break;
			case AWAITING_DATA:
				// CONNECTED needs both the pairing count and the system time in the model.
				if(dataChannel != null && dataChannel.getValue(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPairingCount) != null
					&& readRaw(ProtocolIds.instance.systemDomain, ProtocolIds.instance.systemTime) != null) {
					setState(State.CONNECTED);
				}
				refreshStatus();
				break;
			case CONNECTED:
				refreshStatus();
				break;
		}
		// Only paths that reach the end of the switch repost; the early returns above stop the
		// loop.
		scheduleRun(500);
	}

	private String getGatewayIp() {
		String gatewayIpAddress;
		// On API 21 and later the Wi-Fi gateway is used; older versions use the DHCP server
		// address.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WifiGatewayResolver resolver = new WifiGatewayResolver();
			gatewayIpAddress = resolver.getGatewayAddress(context);
		}
		else {
			DhcpServerResolver resolver = new DhcpServerResolver();
			gatewayIpAddress = resolver.getDhcpServerAddress(context);
		}
		return gatewayIpAddress;
	}

	private void connectToNetwork(ScanResult wifi) {
		Log.d(logTag, "Starting scan and trying to connect");
		if(!scanStarted) {
			wifiScanner.startScan();
			scanStarted = true;
		}
		WifiHelper.connect(context, wifi);
	}

	@Override
	public void scheduleRun(int ms) {
		handler.removeCallbacks(WifiConnectManager.this);
		handler.postDelayed(WifiConnectManager.this, ms);
	}

	@Override
	public void setState(State newState) {
		setState(newState, true);
	}


	/**
	 * Side effects run first and state is assigned last, so a listener called during the switch
	 * still sees the old state.
	 */
	@Override
	public void setState(State newState, boolean doNotify) {
		Log.d(logTag, "SetState : " + newState);
		switch (newState) {
			case SCANNING:
				wifiScanner.startScan();
				stateChangedAt = SystemClock.uptimeMillis();
				break;

			case CONNECTING_TO_AP:
				connectStartedAt = SystemClock.uptimeMillis();
				break;

			case CONNECTING_TO_PEER:
				dataChannel = null;
				break;

			case AWAITING_CONFIRM:
				stateChangedAt = SystemClock.uptimeMillis();
				if (doNotify)
					notifyListener(Event.CONFIRMATION_REQUIRED);
				break;

			case AWAITING_DATA:
				stateChangedAt = SystemClock.uptimeMillis();
				if (doNotify)
					notifyListener(Event.WAITING_FOR_DATA);
				break;

			case CONNECTED:
				if (doNotify)
					notifyListener(Event.CONNECTION_ESTABLISHED);
				break;

			case UNCONNECTED:
				// Teardown stops the loop, unbinds the process, closes the peer and restores the
				// earlier network; CONNECTION_FAILED is sent only when doNotify is true.
				handler.removeCallbacks(WifiConnectManager.this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					unbindFromWifi(context);
				}

				if(peerConnection != null) {
					peerConnection.close();
					peerConnection = null;
				}

				WifiHelper.restoreNetwork(context, wifiScanner.getDevice(), savedSsid);
				if(doNotify)
					notifyListener(Event.CONNECTION_FAILED);
				break;

		}
		state = newState;
	}

	/**
	 * Compares the version and revision of the connected device to the input version, revision
	 * Returns true if the connected device is lower in either version, revision or build
	 * @param version The version in which the feature is supported
	 * @param revision The revision in which the feature is supported
	 * @param build The build in which the feature is supported
	 * @return true if the connected device is from before version, revision, build. False if not.
	 */
	@Override
	public boolean isVersionBelow(int version, int revision, int build) {
		byte[] deviceVersionBytes = readRaw(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalRevision);
		byte[] buildBytes = readRaw(ProtocolIds.instance.cloudioDeviceGlobalDomain, ProtocolIds.instance.globalSoftwareBuildRevision);
		if(deviceVersionBytes != null && deviceVersionBytes.length == 4 && buildBytes != null && buildBytes.length == 2) {
			int devVersion = deviceVersionBytes[1] & 0xFF;
			int devRevision = deviceVersionBytes[0] & 0xFF;
			// {0x10,0x02} gives build 0x0210, which is 528.
			int devBuild = buildBytes[0] & 0xFF | buildBytes[1] << 8 & 0xFF00;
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

	public boolean isWifiReady() {
		ScanResult wifi = wifiScanner.getDevice();
		String gatewayIp;
		// Ready means the device is known, the phone is on its network and the gateway lookup
		// returned non-null.
		return wifi != null && WifiHelper.isConnectedTo(context, wifi) && (gatewayIp = getGatewayIp()) != null;
	}

	public void refreshConnection() {
		// When already connected, only the event is repeated.
		if(state == State.CONNECTED) {
			notifyListener(Event.CONNECTION_ESTABLISHED);
		}
		else if(isWifiReady()) {
			// Restarts at CONNECTING_TO_AP, skipping the scan because the phone is already on the
			// thermostat's Wi-Fi; it stays on it, so the peer is dropped without UNCONNECTED.
			MdgProxy.removeListener(peerListener);
			if (peerConnection != null) {
				peerConnection.close();
				peerConnection = null;
			}
			MdgProxy.addListener(peerListener);
			handler.removeCallbacks(WifiConnectManager.this);
			Log.d(logTag, "Starting with wifi connection already established");
			stateChangedAt = SystemClock.uptimeMillis();
			setState(State.CONNECTING_TO_AP);
			// Posting with no delay runs the first step at once.
			handler.post(WifiConnectManager.this);
		}
		else {
			// Otherwise a full restart from scanning.
			startScan();
		}
	}

	@Override
	public void start() {
		// Only tears down; work begins later through startScan or connectIfReady.
		disconnect();
	}

	@Override
	public boolean connectIfReady() {
		if (isWifiReady()) {
			refreshConnection();
			return true;
		}
		return false;
	}

	private void sendBootstrapRequest() {
		// Get the ID as bytes
		byte[] id = InstallationCode.hexToBytes(MdgProxy.getLocalId());

		MessageBuilder builder = new MessageBuilder();
		builder.addPayload(ProtocolIds.instance.mdgDomain, ProtocolIds.instance.mdgPendingPairing, id);

		// peerConnection is non-null here, because dataChannel, which this path needs, is created
		// in the same routing callback that sets it.
		peerConnection.sendMessage(builder);
		setState(State.AWAITING_CONFIRM);
	}

	private final MdgClient.MdgClientListener peerListener = new MdgClient.MdgClientListener() {
		@Override
		public void onDataReceived(PeerConnection peerConnection, byte[] data) {
			// Only data from the current peer, and only while a model exists, is decoded; data
			// from anything else is logged and dropped.
			if(WifiConnectManager.this.peerConnection != null && peerConnection.getPeerId().equals(WifiConnectManager.this.peerConnection.getPeerId()) && dataChannel != null) {
				dataChannel.receive(data, awaitingFirstChunk ? 1 : 0);
				awaitingFirstChunk = false;
			} else {
				Log.d(logTag, "Incoming data from unexpected peer: " + peerConnection.getPeerId());
			}
		}

		@Override
		public void onRoutingStateChanged(PeerConnection peerConnection, RoutingState routingState) {
			if(routingState == RoutingState.routing_connected) {
				// A routing connect adopts the new peer and replaces any earlier model with an
				// empty one.
				awaitingFirstChunk = true;
				WifiConnectManager.this.peerConnection = peerConnection;
				dataChannel = new DeviceDataModel();
			} else if(state == State.CONNECTING_TO_PEER) {
				// routing lost while connecting to the peer, try to connect to the AP again.
				setState(State.CONNECTING_TO_AP);
			} else if(state != State.UNCONNECTED) {
				// Losing routing in any later active state tears down and reports
				// CONNECTION_FAILED.
				setState(State.UNCONNECTED);
			}
		}
	};

	@Override
	public void disconnect() {
		// A quiet teardown with no event, and the proxy listener is removed until the next start.
		setState(State.UNCONNECTED, false);
		MdgProxy.removeListener(peerListener);
	}

	@Override
	public void startScan() {
		if(state == State.CONNECTED) {
			notifyListener(Event.CONNECTION_ESTABLISHED);
		} else {
			disconnect();
			if (state == State.UNCONNECTED) {
				// The listener is added again before scanning, because disconnect just removed it.
				MdgProxy.addListener(peerListener);
				handler.removeCallbacks(WifiConnectManager.this);
				Log.d(logTag, "Started scanning for networks.");
				setState(State.SCANNING);
				handler.post(WifiConnectManager.this);
			}
		}
	}

	@Override
	public <T extends Context & ConnectListener> void attachContext(T context) {
		// Switching to a new context releases the old one first.
		if(this.context != null) {
			release();
		}
		this.listener = context;
		this.context = context;
		savedSsid = WifiHelper.getCurrentSsid(context);
		this.wifiScanner = new WifiNetworkScanner(context);
	}

	@Override
	public void release() {
		disconnect();
		// wifiScanner is null afterwards, so run and getPayloads need another attachContext call.
		this.wifiScanner.release();
		this.wifiScanner = null;
		MdgProxy.removeListener(peerListener);
		context = null;
		Log.d(logTag, "LocalConnectManager was stopped.");
	}

	@Override
	public ArrayList<byte[]> getPayloads() {
		return wifiScanner.getPrioritizedNetworks();
	}

	@Override
	public boolean isEmulated() {
		return false;
	}

	@Override
	public boolean isHardware() {
		return true;
	}

	@TargetApi(23)
	private void bindToWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] allNetworks = connectivityManager.getAllNetworks();
		// Each Wi-Fi network found is bound in turn; bindProcessToNetwork replaces the earlier
		// binding, so the last one wins.
		for (Network network : allNetworks) {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				boolean connected = connectivityManager.bindProcessToNetwork(network);
				Log.d(logTag, "bindProcess on " + networkInfo.getSubtypeName() + " got " + connected);
			}
		}
	}

	@TargetApi(23)
	private void unbindFromWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null clears the process binding, so traffic uses the default network again.
		boolean success = connectivityManager.bindProcessToNetwork(null);
		Log.d(logTag, "unbindProcess got " + success);
	}
}
