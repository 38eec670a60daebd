/*
 * Lists the pairings of the selected house and revokes a chosen sharepairing. loadPairings reads
 * the selected house from HouseManager and, for each thermostat peer, reads id and description
 * values from the MDG group of that peer's data model held by ConnectManager. It returns
 * PairingInfo items that are either device rows, with null pairing data, or sharepairings, with
 * raw id bytes. revoke and matchesLocalKey only work on sharepairing items taken from that list,
 * since they read pairingData. The blank instance made by the no-argument constructor exists only
 * to call loadPairings.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.model.device.FormatUtils;
import com.obronex.cumulus.mapping.DominionProtocol.DeviceGroup;
import com.obronex.cumulus.mapping.DominionProtocol.PairingMessageType;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.connect.MessageBuilder;
import com.obronex.cumulus.model.DeviceDataModel;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Thermostat;
import com.obronex.cumulus.model.ThermostatDevice;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PairingInfo {
	/** Indicates if the item is a device or a sharepairing. */
	private boolean device;

	/** User-friendly name for the item. */
	private String	name;

	/** Data for a sharepairing. */
	private byte[]	pairingData;

	/** Peer id of the thermostat. */
	private String	deviceId;

	/**
	 * Used only by loadPairings; device true marks a thermostat row whose pairingData is null.
	 */
	private PairingInfo(String name, byte[] pairingData, String deviceId, boolean device) {
		this.name = name;
		this.pairingData = pairingData;
		this.deviceId = deviceId;
		this.device = device;
	}

	/**
	 * Leaves every field unset, so this instance is only good for calling loadPairings.
	 */
	PairingInfo() {
	}

	List<PairingInfo> loadPairings() {
		List<PairingInfo> result = new ArrayList<PairingInfo>();

		House2 selectedHouse = HouseManager.getInstance().getSelectedHouse();

		// A House yields a device row for each thermostat, followed by its sharepairings; a single
		// Thermostat yields only sharepairings and no device row.
		if (selectedHouse instanceof House) {
			// iterate over thermostats and each one's sharepairings
			for(ThermostatDevice thermostat : ((House) selectedHouse).getThermostats()){

				String peerId = thermostat.getSerialNumber();
				result.add(new PairingInfo(thermostat.getDescription(), null, peerId, true));

				// When the peer has no data model yet, the thermostat keeps its device row but
				// lists no sharepairings.
				DeviceDataModel data = ConnectManager.getInstance().getPeerState(peerId).getDataModel();

				if (data != null) {
					DeviceGroup devGroup = DeviceGroup.MDG;
					// HashMap iteration order is unspecified, so sharepairings are not listed in
					// slot order 0 to 9.
					for (PairingMessageType pairID : pairingDescriptions.keySet()) {
						PairingMessageType descID = pairingDescriptions.get(pairID);

						byte[] id = data.getValue(devGroup.groupId, pairID.messageId);
						byte[] description = data.getValue(devGroup.groupId, descID.messageId);
						String name = null;

						if (id != null && description != null) {
							// A slot whose byte at index 1 is zero is treated as empty and is left
							// out of the list.
							if (description[1] != 0) {
								// Byte 0 holds the text length and the text starts at byte 1; for
								// example, {3, 'A', 'b', 'c'} gives "Abc".
								name = new String(description, 1, description[0], Charset.forName("UTF-8"));
							}

							if (name != null) {
								result.add(new PairingInfo(name, id, peerId, false));
							}
						}
					}
				}
			}

		} else if (selectedHouse instanceof Thermostat) {
			// Same slot reading as the House branch, for the one peer of this thermostat.
			String peerId = ((Thermostat) selectedHouse).getPeerId();

			DeviceDataModel data = ConnectManager.getInstance().getPeerState(peerId).getDataModel();

			if (data != null) {
				DeviceGroup devGroup = DeviceGroup.MDG;
				for (PairingMessageType pairID : pairingDescriptions.keySet()) {
					PairingMessageType descID = pairingDescriptions.get(pairID);

					byte[] id = data.getValue(devGroup.groupId, pairID.messageId);
					byte[] description = data.getValue(devGroup.groupId, descID.messageId);
					String name = null;

					if (id != null && description != null) {
						if (description[1] != 0) {
							name = new String(description, 1, description[0], Charset.forName("UTF-8"));
						}

						if (name != null) {
							result.add(new PairingInfo(name, id, peerId, false));
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Revokes the selected sharepairing.
	 * 
	 * Cannot revoke the key being used for the communication.
	 * 
	 */
	public void revoke() {
		// A sharepairing that matches the local key is left alone, so nothing is sent for it.
		if (!matchesLocalKey()) {
			MessageBuilder messageBuilder = new MessageBuilder();

			// The first byte of the id is skipped: offset 1 and count length - 1 are passed, so a
			// 9-byte id sends 8 bytes.
			messageBuilder.addPayloadRange(DeviceGroup.MDG.groupId, PairingMessageType.MDG_REVOKE_SPECIFIC_PAIRING.messageId, pairingData, 1, pairingData.length - 1);

			ConnectManager.getInstance().sendToPeer(deviceId, messageBuilder);
		}
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PairingInfo) {
			PairingInfo o = (PairingInfo) obj;

			// The same key can be stored on several thermostats, so the thermostat must match too.
			if (device != o.device || !deviceId.equals(o.deviceId)) {
				return false;
			}

			// Device entries have null pairingData, so two device entries for the same
			// thermostat are equal without comparing pairing data.
			if (device) {
				return true;
			}

			byte[] data = o.getPairingData();

			if (data.length != pairingData.length) {
				return false;
			}

			boolean equal = true;
			// Every byte is compared with no early exit; the loop only runs once the two lengths
			// are known to be equal.
			for (int i = 0; i < data.length; i++) {
				equal &= pairingData[i] == data[i];
			}

			return equal;
		}

		return false;
	}

	public byte[] getPairingData() {
		return pairingData;
	}

	/**
	 * Checks if this item references the same sharepairing as that being used for the communication.
	 * 
	 * @return true if the pairing data matches the local id
	 */
	boolean matchesLocalKey() {
		// Compares the local id with the hex form of the id bytes from offset 1, the same range
		// that revoke sends.
		return MdgProxy.getLocalId().equals(FormatUtils.toHex(getPairingData(), 1, getPairingData().length - 1));
	}

	public boolean isDevice() {
		return device;
	}

	/** Message IDs and their respective description IDs to use for this device. */
	private static final Map<PairingMessageType, PairingMessageType> pairingDescriptions = new HashMap<PairingMessageType, PairingMessageType>();
	static {
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_0_ID, PairingMessageType.MDG_PAIRING_0_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_1_ID, PairingMessageType.MDG_PAIRING_1_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_2_ID, PairingMessageType.MDG_PAIRING_2_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_3_ID, PairingMessageType.MDG_PAIRING_3_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_4_ID, PairingMessageType.MDG_PAIRING_4_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_5_ID, PairingMessageType.MDG_PAIRING_5_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_6_ID, PairingMessageType.MDG_PAIRING_6_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_7_ID, PairingMessageType.MDG_PAIRING_7_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_8_ID, PairingMessageType.MDG_PAIRING_8_DESCRIPTION);
		pairingDescriptions.put(PairingMessageType.MDG_PAIRING_9_ID, PairingMessageType.MDG_PAIRING_9_DESCRIPTION);
	}
}
