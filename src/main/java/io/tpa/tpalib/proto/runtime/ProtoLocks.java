package io.tpa.tpalib.proto.runtime;

/**
 * Monitor guarding the lazily built shared default arrays of the messages.
 */
public final class ProtoLocks {
    /**
     * A single object for every message type, so building one default array blocks building any
     * other.
     */
    public static final Object LOCK = new Object();
}
