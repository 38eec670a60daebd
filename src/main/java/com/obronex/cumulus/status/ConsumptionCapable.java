package com.obronex.cumulus.status;

/**
 * Marker interface for rooms that report their energy consumption.
 */
public interface ConsumptionCapable {
}
