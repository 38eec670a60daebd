/*
 * Raw room modes; HouseMode.fromMode maps all but Configuring, Fatal and Off.
 */
package com.obronex.cumulus.model;

public enum RawMode {
  Configuring,
  Manual,
  AtHome,
  Away,
  Asleep,
  Vacation,
  Fatal,
  Pause,
  Off,
  AtHomeOverride;
}
