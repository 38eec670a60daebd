/*
 * Keeps one process-wide selected house, chosen from the repository of HomeManager, and stores its
 * id in shared preferences. selectHouse is the central path: it resolves an id to a house, stores
 * it, and then attachConnection drops all peers, lets the new house sync with ConnectManager and
 * refreshes HomeState. The editing methods write to the repository first and then patch the cached
 * selected house, so it matches without a reselect. removeHouse uses selectHouse to reach houses
 * other than the current one, so it triggers these reconnects as side effects.
 */
package com.obronex.cumulus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.connect.ConnectManager;
import com.obronex.cumulus.home.storage.HomeManager;
import com.obronex.cumulus.home.storage.HomeRepository;

import java.util.ArrayList;
import java.util.List;

public class HouseManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static HouseManager instance;
    private House2 selectedHouse = null;
    private final SharedPreferences preferences;

    private HouseManager() {
        Context context = CumulusApplication.getAppContext();
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call, which reads the application context, so that context
     * must exist by then.
     */
    public static HouseManager getInstance() {
        if (instance == null) {
            instance = new HouseManager();
        }
        return instance;
    }

    /**
     * Selects the house with the given id, or the first available house if there is none with that id.
     */
    public void selectHouse(int id) {
        // Example with houses of ids 3 and 5 and id 5: candidate 3 does not match and becomes the
        // fallback, then candidate 5 matches and replaces it. With id 9, house 3 stays selected.
        House2 house = null;
        for (House2 candidate : HomeManager.getRepository().getHouses()) {
            if (candidate.getId() == id) {
                house = candidate;
                break;
            }
            if (house == null) {
                house = candidate;
            }
        }
        if (house != null) {
            selectedHouse = house;
            saveSelection();
            Log.d("HouseManager", "Selected house was set to house " + selectedHouse.getId() + ": " + selectedHouse.getDescription());
        } else {
            Log.d("HouseManager", "No houses available, clear selection");
            // The stored preference is not cleared here, so the last saved id stays in
            // preferences.
            selectedHouse = null;
        }
        // Runs even when nothing is selected, so all peers are disconnected in that case too.
        attachConnection();
    }

    private void attachConnection() {
        ConnectManager manager = ConnectManager.getInstance();
        manager.disconnectAllPeers();
        House2 house = this.selectedHouse;
        if (house != null) {
            house.syncWith(manager);
            HomeState.getInstance().refresh();
        }
    }

    public void reselectHouse() {
        House2 house = this.selectedHouse;
        // With no selection the id is -1, which in practice makes selectHouse fall back to the
        // first house.
        selectHouse(house != null ? house.getId() : -1);
    }

    private void saveSelection() {
        SharedPreferences.Editor editor = preferences.edit();
        // Needs a non-null selectedHouse; selectHouse calls this only after assigning one.
        editor.putInt("selectedHouse", selectedHouse.getId());
        editor.apply();
    }

    public House2<? extends Room> getSelectedHouse() {
        return selectedHouse;
    }

    public List<House2> getHouses() {
        // Returns a new list, so callers can change it without touching the repository's list.
        return new ArrayList<>(HomeManager.getRepository().getHouses());
    }

    /**
     * The houses of the repository in use, which are the demo houses while the demo runs.
     */
    public List<House2> getDemoHouses() {
        return getHouses();
    }

    /**
     * Id of the house with this name; a house is created when there is none.
     */
    public Integer getHouseIdByName(String name) {
        // name must not be null, because equals is called on it.
        for (House2 house : HomeManager.getRepository().getHouses()) {
            if (name.equals(house.getDescription())) {
                return house.getId();
            }
        }
        // When no description matches, the id comes from the repository's addHouse.
        return HomeManager.getRepository().addHouse(name);
    }

    public void addHouse(String key, String name, int id, String value) {
        // Registers a pairing under key, names it, links it to house id and sets its zone from
        // value with 1 as the last argument.
        HomeRepository store = HomeManager.getRepository();
        store.addPairing(key);
        store.renamePairing(key, name);
        store.setPairingHouse(key, id);
        store.setPairingZone(key, value, 1);
    }

    public void renameHouse(int id, String name) {
        HomeManager.getRepository().renameHouse(id, name);
        House2 house = this.selectedHouse;
        // The cached object is updated as well, so the current selection shows the new name
        // without a reselect.
        if (house != null && house.getId() == id) {
            this.selectedHouse.setName(name);
        }
    }

    public void setNotificationMask(int id, int mask) {
        Log.d("HouseManager", "Setting notification mask: id=" + id + ", mask=" + mask);
        HomeManager.getRepository().setHouseNotifications(id, mask);
        House2 house = this.selectedHouse;
        if (house != null && house.getId() == id) {
            this.selectedHouse.setNotificationMask(mask);
        }
    }

    public void removeHouse(int id) {
        House2<? extends Room> current = getSelectedHouse();
        House2 target;
        // Needs a current selection, because getId is called on it directly.
        if (current.getId() == id) {
            target = current;
        } else {
            // Switches to the target only to fetch its object, then switches back; each switch
            // saves the preference and reconnects peers.
            selectHouse(id);
            target = getSelectedHouse();
            selectHouse(current.getId());
        }
        // Thermostats are removed from the house object only when the target is a House.
        if (target instanceof House) {
            for (Room room : (List<Room>) target.getThermostats()) {
                target.removeThermostat(room);
            }
        }
        HomeManager.getRepository().removeHouse(id);
        // After deleting the selected house, moves to any other remaining house; if none remain,
        // reselectHouse below clears the selection.
        if (current.getId() == id) {
            for (House2 other : getHouses()) {
                if (other.getId() != id) {
                    selectHouse(other.getId());
                    return;
                }
            }
        }
        // Also reached when the selected house was deleted and no other house was found;
        // reselecting its id then finds no match and falls back to the first house or clears the
        // selection.
        House2 house = this.selectedHouse;
        if (house == null || house.getId() == id) {
            reselectHouse();
        }
    }
}
