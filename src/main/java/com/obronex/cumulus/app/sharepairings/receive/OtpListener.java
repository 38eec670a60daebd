/*
 * Callback through which the code-entry screen hands its code to the host.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import com.obronex.cumulus.app.firstuse.setup.TextListener;

public interface OtpListener extends TextListener {
    void setOtp(String otp);
}
