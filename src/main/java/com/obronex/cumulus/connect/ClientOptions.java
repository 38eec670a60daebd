package com.obronex.cumulus.connect;

/**
 * Carries no methods; implementations hold their own option fields.
 */
public interface ClientOptions {
    // Marker interface for ClientOptions
}
