/*
 * Translates a room's raw mode into a house-level mode; MIN_FLOOR, MAX_FLOOR and
 * TEMPERATURE_WARNING are never produced by fromMode.
 */
package com.obronex.cumulus.model;

public enum HouseMode {
  AT_HOME,
  TEMPORARY_AT_HOME,
  AWAY,
  ASLEEP,
  VACATION,
  PAUSE,
  MANUAL,
  MIN_FLOOR,
  MAX_FLOOR,
  TEMPERATURE_WARNING;

  public static HouseMode fromMode(RawMode mode) {
    switch (mode) {
      case Manual:
        return MANUAL;
      case AtHome:
        return AT_HOME;
      case Away:
        return AWAY;
      case Asleep:
        return ASLEEP;
      case Vacation:
        return VACATION;
      case Pause:
        return PAUSE;
      case AtHomeOverride:
        return TEMPORARY_AT_HOME;
    }

    // Configuring, Fatal and Off reach here and give null; a null argument throws in the switch
    // instead.
    return null;
  }
}
