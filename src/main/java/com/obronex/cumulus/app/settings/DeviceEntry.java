package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HouseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A CUMULUS device.
 * 
 */
public class DeviceEntry implements SettingsItem {
	/** Display name for the entry. */
	private String	name;

	/** Index into list of devices in HouseManager. */
	private int		index;

	@SuppressWarnings("unused")
	private DeviceEntry() {
	}

	/**
	 * index is the position passed to HouseManager when renaming or removing this house.
	 */
	DeviceEntry(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * Entries listed again for the same id are the same item, so pending removals can be left out
	 * of a reloaded list.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceEntry && ((DeviceEntry) obj).index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public void setLabel(String newLabel) {
		// A null or empty label is ignored, so a house never gets a blank name.
		if (newLabel == null || newLabel.isEmpty()) {
			return;
		}

		name = newLabel;

		HouseManager.getInstance().renameHouse(index, newLabel);
	}

	/**
	 * Provides list management for the list of CUMULUS devices.
	 * 
	 */
	public static class DeviceManager implements ListManager<DeviceEntry> {

		public DeviceManager() {
		}

		@Override
		public boolean canAdd() {
			return true;
		}

		@Override
		public boolean canEdit() {
			return true;
		}

		@Override
		public List<DeviceEntry> list() {
			List<DeviceEntry> entries = new ArrayList<DeviceEntry>();

			List<House2> houses = HouseManager.getInstance().getHouses();

			for (House2 house : houses) {
				// The index given here comes from getId(), not from the position in the
				// list; rename and remove use this value.
				entries.add(new DeviceEntry(house.getDescription(), house.getId()));
			}

			return entries;
		}

		@Override
		public void remove(DeviceEntry item) {
			HouseManager.getInstance().removeHouse(item.index);
		}
	}
}
