package com.obnefen.mdglib.platform;

/**
 * Imports a private key stored in the older, longer format: the hex of the 32-byte key followed
 * by its 32-byte public key.
 */
public class KeyTransfer {

    private static KeyTransfer instance;

    public static synchronized KeyTransfer getInstance() {
        if (instance == null) {
            instance = new KeyTransfer();
        }
        return instance;
    }

    /**
     * Returns the 64-character hex key; throws if the stored value is not in the older format.
     */
    public String importKey(String storedKey) throws Exception {
        // Only a 128-character hex string is the older format: 64 hex characters of private key,
        // then 64 of public key.
        if (storedKey.length() != 128 || !storedKey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Not a key in the older format");
        }
        // The private half, lowercased, so 'AB..' and 'ab..' give the same key; the public half is
        // dropped.
        return storedKey.substring(0, 64).toLowerCase();
    }
}
