package com.obronex.cumulus.app.settings;

import java.util.List;

/**
 * Represents actions that can be performed on an item in the list.
 * 
 * @param <T>
 *            Type of the items in the list.
 */
interface ListManager<T extends SettingsItem> {
	/** Can new items be added to the list? */
	public boolean canAdd();

	/** Can existing items be edited? */
	public boolean canEdit();

	/** The items in the list. */
	public List<T> list();

	/** Remove a selected item. */
	public void remove(T item);
}
