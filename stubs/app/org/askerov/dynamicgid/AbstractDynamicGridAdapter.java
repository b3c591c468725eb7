/* Stand-in for the DynamicGrid library (org.askerov.dynamicgid), which no registry serves:
 * the base adapter of a reorderable grid, giving each item a stable id. */
package org.askerov.dynamicgid;

import android.widget.BaseAdapter;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDynamicGridAdapter extends BaseAdapter {
	public static final int INVALID_ID = -1;

	private int nextStableId = 0;
	// Keyed by identity, so equal-looking copies still get ids of their own.
	private final Map<Object, Integer> idMap = new IdentityHashMap<Object, Integer>();

	/** Gives each item the next free id. */
	protected void addAllStableId(List<?> items) {
		for (Object item : items) {
			if (!idMap.containsKey(item)) {
				idMap.put(item, nextStableId++);
			}
		}
	}

	protected void clearStableIdMap() {
		idMap.clear();
	}

	/** The id of the item at position, or -1 if unknown or out of range. */
	@Override
	public final long getItemId(int position) {
		if (position < 0 || position >= getCount()) {
			return INVALID_ID;
		}
		Integer id = idMap.get(getItem(position));
		return id == null ? INVALID_ID : id;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	public abstract int getColumnCount();

	/** Moves the item at originalPosition to newPosition in the backing data. */
	public abstract void reorderItems(int originalPosition, int newPosition);
}
