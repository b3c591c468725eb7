/* Stand-in for the DynamicGrid library (org.askerov.dynamicgid), which no registry serves:
 * list helper used by the reorderable grid's adapters. */
package org.askerov.dynamicgid;

import java.util.List;

public class DynamicGridUtils {
	/** Moves the element at indexFrom to indexTo, shifting the ones between. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void reorder(List list, int indexFrom, int indexTo) {
		if (indexFrom == indexTo) {
			return;
		}
		Object item = list.remove(indexFrom);
		list.add(indexTo, item);
	}
}
