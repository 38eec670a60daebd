/*
 * Converts between byte arrays and lowercase hexadecimal text, two characters per byte, and checks
 * the expected byte count in both directions; the native bridge relies on it for keys.
 */
package com.obnefen.mdglib;

public class Hex {
    public static String toHex(byte[] pairings, int numBytes)
    {
        if (pairings.length != numBytes) throw new IllegalArgumentException("must get byte[] with correct number of bytes");
        final StringBuilder sb = new StringBuilder(2 * numBytes + 2);
        for (byte aPairing : pairings) {
            // Masking with 0xFF gives 0..255, so byte -1 becomes 255 and prints as "ff" rather
            // than the sign-extended "ffffffff".
            int val = (int) (aPairing & 0xFF);
            if (val < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(val));
        }
        String s = sb.toString();
        if (s.length() != numBytes * 2) throw new IllegalArgumentException("failed to represent bytes correctly, length is wrong...");
        return s;
    }

    public static byte[] fromHex(String str, int numBytes) {
        if (str.length() != numBytes * 2) throw new IllegalArgumentException("must get string with two chars/byte.");
        byte[] pairing = new byte[numBytes];
        for (int i = 0; i < pairing.length; i++) {
            // Each pair is parsed in base 16, and the cast to byte wraps values above 127, so "ff"
            // gives 255 and then -1.
            pairing[i] = (byte) (int) Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16);
        }
        return pairing;
    }
}
