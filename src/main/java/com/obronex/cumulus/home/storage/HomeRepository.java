/*
 * Declares the operations the app uses on pairings with peers and on the houses they are grouped
 * into. HomeManager implements it over a HouseStore, and HomeManager.getRepository can return
 * other implementations in demo mode.
 */
package com.obronex.cumulus.home.storage;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface HomeRepository {
    int addPairing(String peerId);
    Collection<String> getPeerIds();
    int countPairings();
    boolean hasPairings();
    void removePairing(String peerId);

    int addHouse(String name);
    int addHouse(String peerId, String name, boolean editUsers);
    Set<House2> getHouses();
    /**
     * The wildcard lets an implementation return a list of any Room subtype.
     */
    List<? extends Room> getPairingsByHouse(int houseId);
    void setPairingHouse(String peerId, int houseId);
    void renamePairing(String peerId, String newPeerName);
    void setPairingZone(String peerId, String zone, int sortOrder);
    void updatePairing(Room room);
    void renameHouse(int houseId, String newName);
    void removeHouse(int houseId);

    void setHouseNotifications(int houseId, int notifications);

    /**
     * Forgets cached data, so the next read comes from the store.
     */
    void reset();
}
