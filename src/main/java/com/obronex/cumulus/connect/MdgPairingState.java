/*
 * Wraps one library pairing state for listeners; MdgLibClient.pairingStateChanged builds one per
 * listener. getState converts the library status through PairingStatus.fromLibState, which throws
 * for a status it does not map.
 */
package com.obronex.cumulus.connect;

import com.obnefen.mdglib.MdgLib;

class MdgPairingState implements PairingState {

    MdgLib.PairingState state;

    public MdgPairingState(MdgLib.PairingState pairingState) {
        state = pairingState;
    }

    @Override
    public PairingStatus getState() {
        return PairingStatus.fromLibState(state.status);
    }

    @Override
    public String getOtp() {
        return state.peerId;
    }

    @Override
    public String getPeerId() {
        return state.otp;
    }

    @Override
    public String toString() {
        return "DominionPairingStateMdg{" +
                "pairingState=" + state +
                '}';
    }

}
