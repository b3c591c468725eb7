/* Stand-in for the Aviary SDK's IOUtils (com.aviary.android.feather), which no registry
 * serves: quiet closing of streams. */
package com.aviary.android.feather.headless.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/** Closes c if not null, ignoring any IOException. */
	public static void closeSilently(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
