package com.obronex.cumulus.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.comm.client.ConnectionManager;
import com.obronex.cumulus.model.storage.HouseStore;
import com.obronex.cumulus.model.storage.HouseStores;

import java.util.List;
import java.util.Set;

/**
 * Process-wide holder of the selected house; the lazy getInstance has no synchronization, so it
 * must be reached from one thread.
 */
public class HouseManager {
    private static HouseManager instance;
    private HouseModel selectedHouse = null;
    private final SharedPreferences preferences;

    private HouseManager() {
        Context context = CumulusApplication.getContext();
        // Calls getContext a second time and discards the result.
        CumulusApplication.getContext();
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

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
        HouseModel house = null;
        for (HouseModel candidate : HouseStores.getLocalStore().getHouses()) {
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
            Log.d("HouseManager", "Selected house was set to house " + selectedHouse.getId() + ": " + selectedHouse.getName());
        } else {
            Log.d("HouseManager", "No houses available, clear selection");
            selectedHouse = null;
        }
        // Runs even when the selection was cleared, so the connection manager is always reset.
        attachConnection();
    }

    private void attachConnection() {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.reset();
        HouseModel house = this.selectedHouse;
        if (house != null) {
            house.setConnectionManager(manager);
            ChangeNotifier.getInstance().notifyHouseChanged();
        }
    }

    public void refreshSelection() {
        HouseModel house = this.selectedHouse;
        // Passing -1 with nothing selected picks the first stored house, if any.
        selectHouse(house != null ? house.getId() : -1);
    }

    private void saveSelection() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("selectedHouse", selectedHouse.getId());
        editor.apply();
    }

    public HouseModel<? extends Room> getSelectedHouse() {
        return selectedHouse;
    }

    public Set<HouseModel> getHouses() {
        return HouseStores.getLocalStore().getHouses();
    }

    public Set<HouseModel> getSharedHouses() {
        return HouseStores.getSharedStore().getHouses();
    }

    public int getHouseId(String key) {
        return HouseStores.getLocalStore().getId(key);
    }

    public void addHouse(String key, String name, int id, String value) {
        HouseStore store = HouseStores.getLocalStore();
        store.create(key);
        store.setName(key, name);
        store.setId(key, id);
        store.setProperty(key, value, 1);
    }

    public void renameHouse(int id, String name) {
        HouseStores.getLocalStore().setName(id, name);
        HouseModel house = this.selectedHouse;
        if (house != null && house.getId() == id) {
            this.selectedHouse.setName(name);
        }
    }

    public void setNotificationMask(int id, int mask) {
        Log.d("HouseManager", "Setting notification mask: id=" + id + ", mask=" + mask);
        HouseStores.getLocalStore().setNotificationMask(id, mask);
        HouseModel house = this.selectedHouse;
        if (house != null && house.getId() == id) {
            this.selectedHouse.setNotificationMask(mask);
        }
    }

    public void deleteHouse(int id) {
        // Assumes a house is selected; a null selection fails here.
        HouseModel<? extends Room> current = getSelectedHouse();
        HouseModel target;
        if (current.getId() == id) {
            target = current;
        } else {
            // Briefly selects the target to get its model, then restores the old selection, which
            // resets connections twice.
            selectHouse(id);
            target = getSelectedHouse();
            selectHouse(current.getId());
        }
        if (target instanceof House) {
            for (Room room : (List<Room>) target.getRooms()) {
                target.removeRoom(room);
            }
        }
        HouseStores.getLocalStore().delete(id);
        // After deleting the selected house, moves to any other remaining house; if none remain,
        // refreshSelection below clears the selection.
        if (current.getId() == id) {
            for (HouseModel other : getHouses()) {
                if (other.getId() != id) {
                    selectHouse(other.getId());
                    return;
                }
            }
        }
        HouseModel house = this.selectedHouse;
        if (house == null || house.getId() == id) {
            refreshSelection();
        }
    }
}
