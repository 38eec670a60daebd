/*
 * App-side pairing statuses. fromLibState maps each of the five library statuses to the status of
 * the same name.
 */
package com.obronex.cumulus.connect;

import com.obnefen.mdglib.MdgLib;

public enum PairingStatus {
    starting,
    otp_ready,
    completed,
    failed_generic,
    failed_otp;

    public static PairingStatus fromLibState(MdgLib.PairingStatus libState) {
        switch(libState) {
            case mdg_pairing_starting: return starting;
            case mdg_pairing_otp_ready: return otp_ready;
            case mdg_pairing_completed: return completed;
            case mdg_pairing_failed_generic: return failed_generic;
            case mdg_pairing_failed_otp: return failed_otp;
        }
        // Reached only for a library status not listed above.
        throw new IllegalArgumentException("No enum value for status=" + libState);

    }
}
