/*
 * Gives HomeRepository a do-nothing base: adds and counts return 0, writes do nothing, getPeerIds
 * returns null and hasPairings returns true, so a subclass such as DemoStore or SampleStore
 * overrides only the reads it needs.
 */
package com.obronex.cumulus.home.storage;

import com.obronex.cumulus.model.Room;

import java.util.Collection;

public abstract class EmptyHouseStore implements HomeRepository {
  @Override
  public int addPairing(String peerId) {
    // No row is created, so 0 is returned as the id.
    return 0;
  }

  @Override
  public int addHouse(String peerId, String name, boolean pairing) {
    return 0;
  }
  @Override
  public Collection<String> getPeerIds() {
    // Callers get null here rather than an empty collection and must check for it before
    // iterating.
    return null;
  }

  @Override
  public void removeHouse(int houseId) {

  }

  @Override
  public void setHouseNotifications(int id, int notifications) {

  }

  @Override
  public void renameHouse(int id, String name) {

  }

  @Override
  public void updatePairing(Room sample) {

  }

  @Override
  public void setPairingHouse(String peerId, int house) {

  }

  @Override
  public void renamePairing(String peerId, String name) {

  }

  @Override
  public void setPairingZone(String peerId, String zoneName, int thermostat) {

  }

  @Override
  public void reset() {

  }

  @Override
  public int countPairings() {
    return 0;
  }

  @Override
  public void removePairing(String pairingId) {

  }

  @Override
  public int addHouse(String peerId) {
    return 0;
  }

  @Override
  public boolean hasPairings() {
    return true;
  }
}
