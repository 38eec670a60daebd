/*
 * Pairing progress as seen by listeners: status, one-time password and peer id.
 */
package com.obronex.cumulus.connect;

public interface PairingState {

    PairingStatus getState();

    String getOtp();

    String getPeerId();

    @Override
    String toString();
}
