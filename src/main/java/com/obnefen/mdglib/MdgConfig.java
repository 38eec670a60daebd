/*
 * Holds a fixed configuration: named integer settings, allowed public keys in hex, a name, and two
 * sizes that are passed on as the buffer and window size. MdgLibNative reads the package-private
 * fields when it encodes this configuration for the native library.
 */
package com.obnefen.mdglib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MdgConfig {

	/**
	 * Settings, key names and values.
	 */
	public static class Setting {
		public final String name;
		public final int value;

		public Setting(String name, int value) {
			this.name = name;
			this.value = value;
		}
	}

    final Collection<Setting> settings;
    final Collection<String> keys;
    final String name;
	final int bufferSize;
	final int windowSize;

    public MdgConfig(Collection<Setting> settings, Collection<String> allowedKeys, String name,
                     int MDG_E2E_ACK_THRESHOLD, int MDG_E2E_WINDOW_SIZE) {
        // The parameters are replaced by unmodifiable copies, so later changes to the caller's
        // collections do not show up here. A null collection stays null, and the encoder then
        // passes null instead of an empty array.
        settings = copyCollection(settings);
        allowedKeys = copyCollection(allowedKeys);
        this.settings = settings;
        this.keys = allowedKeys;
        this.name = name;
		this.bufferSize = MDG_E2E_ACK_THRESHOLD;
		this.windowSize = MDG_E2E_WINDOW_SIZE;
    }

    public MdgConfig(Collection<Setting> settings, Collection<String> allowedKeys, String name) {
        // The defaults are 0x80 for the threshold and 0x600 for the window size.
        this(settings, allowedKeys, name, 0x80, 0x600);
    }

    private static Collection copyCollection(Collection collection) {
        return (collection == null)
                ? null
                : Collections.unmodifiableCollection(new ArrayList(collection));
    }

	public Collection<Setting> getSettings() {
        return settings;
    }

    public Collection<String> getKeys() {
        return keys;
    }

    public String getName() {
        return name;
    }
}
