/*
 * Serves one fixed demo house with no rooms; every other repository call falls to the no-op
 * defaults of EmptyHouseStore.
 */
package com.obronex.cumulus.home.storage;

import com.obronex.cumulus.model.House2;
import com.obronex.cumulus.model.Room;
import com.obronex.cumulus.model.Thermostat;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DemoStore extends EmptyHouseStore {
  private final Thermostat demoHouse = new Thermostat(1, "Demo", 1, true, "DnaClientDemo");

  @Override
  public Set<House2> getHouses() {
    // A fresh set is built on each call, but the Thermostat inside is the same instance every
    // time.
    Set<House2> rv = new HashSet<>();
    rv.add(demoHouse);

    return rv;
  }

  @Override
  public List<Room> getPairingsByHouse(int house) {
    return Collections.emptyList();
  }
}
