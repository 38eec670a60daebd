/*
 * Declares an empty interface with no members.
 */
package com.obronex.cumulus.model;

public interface Marker {}
