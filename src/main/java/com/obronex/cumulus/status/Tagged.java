package com.obronex.cumulus.status;

/**
 * Marker interface to mark tagged interface
 */
public interface Tagged {
}
