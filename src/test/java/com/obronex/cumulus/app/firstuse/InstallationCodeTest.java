/*
 * Tests the installation code encoder and decoder. Choices encoded with the breakout flag become
 * an eight-character code that decodes back to the same choices. A code without the flag decodes
 * but is not accepted as breakout. A code with a broken checksum, or with seven characters,
 * decodes to null.
 */
package com.obronex.cumulus.app.firstuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obronex.cumulus.app.firstuse.InstallationCode.ControlMode;
import com.obronex.cumulus.app.firstuse.InstallationCode.FlooringType;
import com.obronex.cumulus.app.firstuse.InstallationCode.RoomType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SelectedSetupValues;
import com.obronex.cumulus.app.firstuse.InstallationCode.SensorType;
import com.obronex.cumulus.app.firstuse.InstallationCode.SetupTimer;

import org.junit.Test;

public class InstallationCodeTest {

    /**
     * Every choice is fixed except the output in watts, so each test varies only the output.
     */
    private static SelectedSetupValues values(int watts) {
        return new SelectedSetupValues(SetupTimer.ON, FlooringType.LAMINATE, RoomType.KITCHEN,
                SensorType.FENIX_10K, ControlMode.FLOOR, watts);
    }

    @Test
    public void encodedCodeDecodesToTheSameSelections() {
        String code = InstallationCode.encode(values(1000), true);
        assertEquals(8, code.length());
        // The code is upper-cased before decoding, so upper case must be accepted whatever case
        // encode returns.
        SelectedSetupValues back = InstallationCode.decode(code.toUpperCase());
        assertEquals(SetupTimer.ON, back.timer);
        assertEquals(FlooringType.LAMINATE, back.flooringType);
        assertEquals(RoomType.KITCHEN, back.roomType);
        assertEquals(SensorType.FENIX_10K, back.sensorType);
        assertEquals(ControlMode.FLOOR, back.controlMode);
        assertEquals(1000, back.outputWatts);
        assertTrue(InstallationCode.isBreakoutCode(code));
    }

    @Test
    public void codeForAnotherDeviceOrWithABadChecksumIsRefused() {
        // Without the breakout bit the code decodes but is not valid for this device.
        String notBreakout = InstallationCode.encode(values(0), false);
        // An output of 0 encodes and decodes back as 0.
        assertEquals(0, InstallationCode.decode(notBreakout).outputWatts);
        assertFalse(InstallationCode.isBreakoutCode(notBreakout));

        String code = InstallationCode.encode(values(1000), true);
        char last = code.charAt(7);
        // Changes only the last character, to 1 if it was 0 and to 0 otherwise, so the code
        // differs in exactly one place.
        String corrupt = code.substring(0, 7) + (last == '0' ? '1' : '0');
        // decodeOrNull gives null for a code it refuses.
        assertNull(InstallationCode.decodeOrNull(corrupt));
        // A code of seven characters, one short of the encoded length.
        assertNull(InstallationCode.decodeOrNull("1201008"));
        // Outputs from 1 to 99 W cannot be coded.
        assertNull(InstallationCode.encode(values(50), true));
    }
}
