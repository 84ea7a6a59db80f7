package de.velbefen.android.generic.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Memory {

	private static Map<Integer, String> objects = new HashMap<Integer, String>();

	public static void log(final String logText, final String... values) {
		String parameter = "";
		// Each value is appended after ", ". With none, the trailing field is empty.
		for (String s : values) {
			parameter += ", " + s;
		}
		Log.debug(String.format("%1$s |app allowed: %2$8s, left (app - heap): %3$8s, current heap: %4$8s, current heap free %5$8s %6$s",
				logText,
				Util.formatSize(Runtime.getRuntime().maxMemory()),
				Util.formatSize((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())),
				Util.formatSize(Runtime.getRuntime().totalMemory()),
				Util.formatSize(Runtime.getRuntime().freeMemory()),
				parameter
				));
	}

	public static boolean canSafelyLoadNewBitmap(int pixelByteCount) {
		// Counts the heap the runtime may still grow (max minus total) and the free space inside the
		// current heap.
		long leftMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
		log("Memory.canSafelyLoadNewBitmap", String.format("needed by this image: %1$8s", Util.formatSize(pixelByteCount)));
		if (leftMemory < pixelByteCount * 1) {
			Log.error("Out of memory risk detected, skip image loading");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Just simple verbose identification of passed object. 
	 * @param target
	 * @return
	 */
	public static String identifyObject(Object target) {
		int identityHashCode = System.identityHashCode(target);
		// The label is the first three characters of a hash of the identity hash code. A null hash
		// gives an empty label.
		String label = Util.getMd5Hash("" + identityHashCode);
		if (label == null) {
			label = "";
		} else {
			label = label.substring(0, 3);
		}
		if (objects.containsValue(label)) {
			Iterator<Map.Entry<Integer, String>> it = objects.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, String> entry = it.next();
				if (entry.getValue().equals(label)) {
					label = new String(label + " #" + entry.getKey());
					break;
				}
			}
		} else {
			// Keys count up from 0 because nothing is removed, so the third new label gets " #2".
			// Equal labels from different objects share one number.
			objects.put(objects.size(), label);
			label = new String(label + " #" + (objects.size() - 1));
		}
		return label;
	}

}
