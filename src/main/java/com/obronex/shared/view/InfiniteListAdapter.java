/*
 * Wraps a BaseAdapter so a list shows its items repeating without end. The count becomes
 * Integer.MAX_VALUE and every position-based call maps the position onto the wrapped adapter with
 * a modulo over a cached item count; other calls pass straight through.
 */
package com.obronex.shared.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class InfiniteListAdapter extends BaseAdapter {

	static final String TAG = "a";

	private BaseAdapter wrappedAdapter;
	private int wrappedCount;

	public InfiniteListAdapter(BaseAdapter listAdapter) {
		if (listAdapter == null) {
			throw new IllegalArgumentException("listAdapter cannot be null.");
		}

		this.wrappedAdapter = listAdapter;
		// Cached because the modulo needs it on every call; notifyDataSetChanged is the only place
		// that refreshes it.
		this.wrappedCount = wrappedAdapter.getCount();
	}

	@Override
	public int getCount() {
		// Reported as endless when items exist; real positions wrap with modulo over the wrapped count.
		return wrappedCount == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Position 7 over 3 items maps to item 1.
		return wrappedAdapter.getItem(position % wrappedCount);
	}

	@Override
	public long getItemId(int pos) {
		return wrappedAdapter.getItemId(pos % wrappedCount);
	}

	@Override
	public boolean hasStableIds() {
		return wrappedAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrappedAdapter.getView(position
				% wrappedCount, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return wrappedAdapter.getItemViewType(position
				% wrappedCount);
	}

	@Override
	public int getViewTypeCount() {
		// Reporting the wrapped view types lets recycled views be reused for the mapped items.
		return wrappedAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrappedAdapter.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrappedAdapter.isEnabled(position
				% wrappedCount);
	}

	@Override
	public void notifyDataSetChanged() {
		wrappedAdapter.notifyDataSetChanged();
		// Read after the wrapped notify and before this adapter's observers run, so they see the
		// new count.
		wrappedCount = wrappedAdapter.getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		wrappedAdapter.notifyDataSetInvalidated();
		super.notifyDataSetInvalidated();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return wrappedAdapter.getDropDownView(position
				% wrappedCount, convertView, parent);
	}

}
