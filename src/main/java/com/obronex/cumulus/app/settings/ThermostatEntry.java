package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.HomeState;
import com.obronex.cumulus.model.HouseManager;
import com.obronex.cumulus.model.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A CUMULUS or radiator thermostat.
 * 
 */
public class ThermostatEntry implements SettingsItem {
	/** Index into list of thermostats in HouseManager. */
	private int		index;

	/** Display name for the entry. */
	private String	name;

	ThermostatEntry(String name, int index) {
		this.name = name;
		this.index = index;
	}

	@SuppressWarnings("unused")
	private ThermostatEntry() {
	}

	/**
	 * Entries listed again for the same id are the same item, so pending removals can be left out
	 * of a reloaded list.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ThermostatEntry && ((ThermostatEntry) obj).index == index;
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
		if (newLabel == null || newLabel.isEmpty()) {
			return;
		}

		name = newLabel;

		// The entry's own name changes even when no room is found, but the room and its linked
		// device are renamed only when it exists.
		Room room = findThermostat();

		if (room != null) {
			room.setName(newLabel);
			// Both the room and its linked device get the new name, then HomeState is refreshed so
			// other views show it.
			room.getSettings().setName(newLabel);
			HomeManager.getRepository().updatePairing(room);

			HomeState.getInstance().refresh();
		}
	}

	/**
	 * @return Room at our index in the selected house
	 */
	private Room findThermostat() {
		House2 house = HouseManager.getInstance().getSelectedHouse();
		// The room is looked up by index in whichever house is selected now, so changing the
		// selection in between points the index at another house.
		Room remote = house.getThermostat(index);
		return remote;
	}

	/**
	 * Provides list management for the thermostats of the selected house.
	 * 
	 */
	public static class ThermostatManager implements ListManager<ThermostatEntry> {

		public ThermostatManager() {
		}

		@Override
		public boolean canAdd() {
			return true;
		}

		@Override
		public boolean canEdit() {
			// Only a House allows editing; a single Thermostat selection does not.
			return HouseManager.getInstance().getSelectedHouse() instanceof House;
		}

		@Override
		public List<ThermostatEntry> list() {
			List<ThermostatEntry> entries = new ArrayList<ThermostatEntry>();

			Collection<? extends Room> thermostats = HouseManager.getInstance().getSelectedHouse().getThermostats();
			for(Room thermostat : thermostats){
				// The entry index comes from getId(), and findThermostat looks the room up
				// by that value.
				entries.add(new ThermostatEntry(thermostat.getDescription(), thermostat.getId()));
			}

			return entries;
		}

		/**
		 * Removes the selected thermostat from the list of rooms in the house.
		 * 
		 * @param item
		 *            Item to remove.
		 */
		@Override
		public void remove(ThermostatEntry item) {
			Room remote = item.findThermostat();

			if (remote != null) {
				HouseManager.getInstance().getSelectedHouse().removeThermostat(remote);
			}
		}

	}
	public int getIndex(){
		return index;
	}

}
