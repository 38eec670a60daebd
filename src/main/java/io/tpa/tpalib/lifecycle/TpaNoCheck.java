package io.tpa.tpalib.lifecycle;

/**
 * Marks an activity on which the SDK runs no check of its own.
 */
public interface TpaNoCheck {
}
