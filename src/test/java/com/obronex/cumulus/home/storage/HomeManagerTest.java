/*
 * Checks that the repository keeps pairings and houses across a new HomeManager, and that a house
 * is only removed once it has no pairings. newHomeManager is shared with RealClient, which uses it
 * to give each real-client test its own storage.
 */
package com.obronex.cumulus.home.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obronex.cumulus.model.House;
import com.obronex.cumulus.model.ThermostatDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeManagerTest {

    /**
     * A new HomeManager, as after a restart of the app, on the test's own database; the singleton
     * has no reset of its own.
     */
    public static HomeRepository newHomeManager() {
        // Clearing the static instance makes getInstance build a new manager on the current test's
        // database.
        ReflectionHelpers.setStaticField(HomeManager.class, "instance", null);
        return HomeManager.getInstance();
    }

    private HomeRepository repository;

    @Before
    public void setUp() {
        // Each test starts on a fresh manager, since the singleton outlives the test that made it.
        repository = newHomeManager();
    }

    @Test
    public void pairingsAndHousesSurviveANewHomeManager() {
        int houseId = repository.addHouse(null, "Cottage", false);
        repository.addPairing("peer-a");
        repository.addPairing("peer-b");
        repository.setPairingHouse("peer-a", houseId);
        repository.setPairingHouse("peer-b", houseId);
        repository.renamePairing("peer-a", "Kitchen");
        repository.setPairingZone("peer-a", "None", 3);
        repository.renameHouse(houseId, "Cabin");
        repository.setHouseNotifications(houseId, 5);
        // Removing peer-b leaves peer-a as the house's only pairing, which the checks below rely
        // on.
        repository.removePairing("peer-b");

        // The new manager can only know the changes above by reading them back from the database.
        repository = newHomeManager();
        House house = (House) repository.getHouses().iterator().next();
        assertEquals(1, repository.getHouses().size());
        assertEquals("Cabin", house.getDescription());
        assertEquals(5, house.getNotificationMask());
        // The house's online state is false after reloading, whatever it was before.
        assertFalse(house.isOnline());
        // getPeerIds is copied to a list, so the comparison does not depend on its collection
        // type.
        assertEquals(Collections.singletonList("peer-a"), new ArrayList<>(repository.getPeerIds()));
        List<?> rooms = repository.getPairingsByHouse(houseId);
        assertEquals(1, rooms.size());
        ThermostatDevice room = (ThermostatDevice) rooms.get(0);
        assertEquals("peer-a", room.getSerialNumber());
        assertEquals("Kitchen", room.getDescription());
        assertEquals("None", room.getRoomType());
        assertEquals(3, room.getFloor());
    }

    @Test
    public void aHouseIsRemovedOnlyOnceItHasNoPairings() {
        int houseId = repository.addHouse("Cottage");
        repository.addPairing("peer-a");
        repository.setPairingHouse("peer-a", houseId);

        // The house still has peer-a, so this removal leaves the count at one.
        repository.removeHouse(houseId);
        assertEquals(1, repository.getHouses().size());

        repository.removePairing("peer-a");
        // With no pairings left, the same call now removes the house.
        repository.removeHouse(houseId);
        assertEquals(0, repository.getHouses().size());
    }
}
