package com.obnefen.mdglib;

import java.util.Properties;

/**
 * User implementation of the MdgLib library.
 * <p/>
 * What ever instance you pass to {@link MdgLib} will keep you up to date
 * with changes in the network.
 */
public interface MdgCallbacks {

	/**
	 * Get a peerId by index. null if empty.
	 */
	String getPairingByIndex(int index);

	/**
	 * Received asynchronous information about a connection eg.
	 * has been obtained, has been lost.
	 */
	void onTransportEvent(
			MdgLib.PeerConnection conn,
			MdgLib.RoutingState info);

	/**
	 * Reports a change in control state.
	 */
	void onConnectionEvent(
			MdgLib.ControlState state);

	/**
	 * Incoming data.
	 */
	void onPeerData(MdgLib.PeerConnection conn, byte[] data);

	/**
	 * Asynchronous pairing operation has been updated with a new state.
	 */
	void onPairingEvent(MdgLib.PairingState state);

	/**
	 * An error occurred.
	 */
	void onError(Throwable t);

	/**
	 * Add a new pairing (id) to the user storage.
	 */
	void addPairing(String peerId);

	/**
	 * Remove peerId from storage.
	 */
	void removePairing(String peer);

	/**
	 * Retrieve license key for this application in string hex format
	 */
	String getLicenseKey();

	/**
	 * Returns true if peer should be trusted.
	 */
	boolean verifyPeer(String peer);

	/**
	 * A (semi-) permanent id that will be used when pairing with other parties
	 */
	String getPresetPairingToken();

	/**
	 * Returns true if one is willing to access a peer
	 */
	boolean isPeerAllowed(String peerKey);

    /**
     * Returns the configuration for the library.
     */
    MdgConfig getConfiguration();

    /**
     * Key/value pairs sent on connect; keys must be Strings, and zero characters become spaces.
     */
    Properties getClientProperties();

	/**
	 * Hex string that must decode to exactly 32 bytes, otherwise the library receives null.
	 */
	String getPrivateKey();
}
