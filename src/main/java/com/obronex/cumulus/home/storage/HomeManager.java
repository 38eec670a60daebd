/*
 * Routes pairing and house operations to a HouseStore that is picked once in the constructor, and
 * keeps a lazily loaded set of houses in memory. getRepository returns a demo repository while
 * MdgProxy.isDemoActive() is true; otherwise it returns the singleton. Pairing calls go straight
 * to the store and are logged as successful only when exactly one row changed. House writes that
 * succeed either add the new house to the cached set or reload the whole set from the store. reset
 * drops the set, so the next getHouses reads the store again.
 */
package com.obronex.cumulus.home.storage;

import android.content.Context;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.connect.MdgProxy;
import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HomeManager implements HomeRepository {
    /**
     * Set once from CumulusApplication.isSupported(); every read and write in this class goes
     * through it.
     */
    private final HouseStore dataSource;
    /**
     * Null until the first getHouses and again after reset. getHouses hands out an unmodifiable
     * view of this same set, so a view shows later additions from addHouse. Rename, remove and
     * notification changes replace the set, so views handed out earlier keep the old contents.
     */
    private Set<House2> cachedHouses;
    
    private static HomeManager instance;
    /**
     * Built on the first demo-mode call to getRepository and kept after that; which class it is
     * gets decided only at that moment.
     */
    private static HomeRepository sharedRepository;

    private HomeManager(Context ctx){
        if (CumulusApplication.isSupported()) {
            dataSource = new SqliteStore(ctx);
        } else {
            dataSource = new SqliteHomeDataSource(ctx);
        }
    }

    /**
     * The demo check runs on every call, so callers get the singleton again once demo mode ends.
     * sharedRepository is kept and is reused if demo mode comes back.
     */
    public static HomeRepository getRepository() {
        if (MdgProxy.isDemoActive()) {
            if (sharedRepository == null) {
                if (CumulusApplication.isSupported()) {
                    sharedRepository = new DemoStore();
                } else {
                    sharedRepository = new SampleStore();
                }
            }

            return sharedRepository;
        }
        return getInstance();
    }

    public static HomeManager getInstance(){
        // Uses the application context, so the singleton does not hold on to an activity.
        if(instance == null) instance = new HomeManager(CumulusApplication.getAppContext());
        return instance;
    }

    @Override
    public int addPairing(String peerId){
        Log.d("HomeDB", "Adding pairing with peer "+peerId);
        return dataSource.addHouse(peerId);
    }
    @Override
    public Collection<String> getPeerIds(){
        return dataSource.getPeerIds();
    }

    @Override
    public int countPairings() {
        // With SqliteHomeDataSource, getPeerIds returns only pairings that have a house_id. A peer
        // added through addPairing but not yet given a house is therefore not counted.
        int count = getPeerIds().size();
        Log.d("HomeDB", "countPairings, count="+count);
        return count;
    }

    @Override
    public boolean hasPairings(){
        return countPairings() > 0;
    }

    @Override
    public void removePairing(String peerId){
        // peer_id is UNIQUE in that store, so a delete removes 0 or 1 rows; 0 means no pairing had
        // this peer.
        if(dataSource.deleteHouseByPeerId(peerId) == 1){
            Log.d("HomeDB","Removed pairing with peer "+peerId);
        } else{
            Log.e("HomeDB","Failed to remove pairing with peer "+peerId);
        }
    }

    @Override
    public int addHouse(String name){
        // A house made this way has no peer and has editUsers set to true.
        return addHouse(null, name, true);
    }

    @Override
    public int addHouse(String peerId, String name, boolean editUsers) {
        Log.d("HomeDB", "Adding house " + name);
        // New houses always start with notifications 0.
        House2 house = dataSource.createHouse(peerId, name, (byte) 0, editUsers);
        // The set is updated only if it is already loaded; when it is null, the next getHouses
        // loads the new row from the store anyway.
        if(cachedHouses != null) cachedHouses.add(house);
        // The id the store assigned comes back through getId, and is -1 if the insert
        // failed.
        return house.getId();
    }

    @Override
    public Set<House2> getHouses(){
        if(cachedHouses == null) cachedHouses = dataSource.getHouses();
        return Collections.unmodifiableSet(cachedHouses);
    }

    @Override
    public List<Room> getPairingsByHouse(int houseId){
        return dataSource.getRooms(houseId);
    }

    @Override
    public void setPairingHouse(String peerId, int houseId){
        if(dataSource.addHouseWithNotifications(peerId, houseId) == 1){
            Log.d("HomeDB", "Peer "+peerId+" belongs to house "+houseId);
        } else{
            Log.e("HomeDB", "Setting associated house failed!");
        }
    }

    @Override
    public void renamePairing(String peerId, String newPeerName){
        if(dataSource.renameHouseByPeer(peerId, newPeerName) == 1){
            Log.d("HomeDB", "Peer "+peerId+" named "+newPeerName);
        } else{
            Log.e("HomeDB", "Renaming peer failed!");
        }
    }

    @Override
    public void setPairingZone(String peerId, String zone, int sortOrder){
        if(dataSource.addHouseWithoutPeer(peerId, zone, sortOrder) == 1){
            Log.d("HomeDB", "Peer "+peerId+" zone="+zone+" and sortOrder="+sortOrder);
        } else{
            Log.e("HomeDB", "Changing peer zone failed!");
        }
    }

    @Override
    public void updatePairing(Room room){
        if(dataSource.addRoom(room) == 1){
            Log.d("HomeDB", "Updated peer "+room.getId());
        } else{
            Log.e("HomeDB", "Failed to update peer "+room.getId());
        }
    }

    @Override
    public void renameHouse(int houseId, String newName) {
        if(dataSource.renameHouse(houseId, newName) == 1){
            Log.d("HomeDB", "Renamed house "+houseId+" to "+newName);
            // The whole set is reloaded so that the cached House2 objects carry the new name.
            cachedHouses = dataSource.getHouses();
        } else{
            Log.e("HomeDB", "Failed to rename house with id "+houseId);
        }
    }

    @Override
    public void removeHouse(int houseId) {
        // A house that still has pairings is refused, so no pairing is left with a house_id for a
        // deleted row. An empty room list lets the delete go ahead.
        if (getPairingsByHouse(houseId).size() > 0){
            Log.e("HomeDB", "Can't remove house with rooms in it");
            return;
        }
        if(dataSource.deleteHouse(houseId) == 1){
            Log.d("HomeDB", "Removed house with id "+houseId);
            cachedHouses = dataSource.getHouses();
        } else{
            Log.e("HomeDB", "Failed to remove house with id "+houseId);
        }
    }

    @Override
    public void reset() {
        cachedHouses = null;
    }

    @Override
    public void setHouseNotifications(int houseId, int notifications) {
        if(dataSource.setNotifications(houseId, notifications) == 1){
            Log.d("HomeDB", "Updated notifications for house with id "+houseId);
            cachedHouses = dataSource.getHouses();
        } else{
            Log.e("HomeDB", "Failed to remove house with id "+houseId);
        }
    }
}
