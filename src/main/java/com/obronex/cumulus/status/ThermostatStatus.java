/*
 * Connectable thermostat state: device time, uptime, heating, next update time, lock flag and
 * setup values.
 */
package com.obronex.cumulus.status;

import com.obronex.cumulus.app.firstuse.InstallationCode;

public interface ThermostatStatus extends Connectable {
    long getDeviceTime();

    long getUptime();

    boolean isHeating();

    long getNextUpdate();

    boolean isLocked();

    InstallationCode.SelectedSetupValues getSetupState();
}
