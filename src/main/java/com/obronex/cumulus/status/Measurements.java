/*
 * Contract exposing on and availability flags plus power, energy and temperature readings.
 */
package com.obronex.cumulus.status;

public interface Measurements {
    public boolean isOn();

    public boolean isAvailable();

    public double getPower();

    public double getEnergy();

    public double getTemperature();
}
