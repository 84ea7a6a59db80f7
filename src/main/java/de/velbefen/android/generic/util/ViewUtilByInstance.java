package de.velbefen.android.generic.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to find instances (Class/Object) of a given {@link ViewGroup}.
 * @param <INSTANCE> set the instance className to search
 */
public class ViewUtilByInstance<INSTANCE> {

	private final Class<INSTANCE> instanceClassType;

	/**
	 * Create new instance of ViewUtil to search for elements of this type of class or instance
	 * @param instanceClassType the class type of the instance we want to search
	 */
	public ViewUtilByInstance(Class<INSTANCE> instanceClassType) {
		this.instanceClassType = instanceClassType;
	}

	/**
	 * Find instances within the parent {@link ViewGroup} you wish to search.
	 * @param parent
	 * @return instances found, an empty list if none was found
	 */
	public List<INSTANCE> find(ViewGroup parent) {
		List<INSTANCE> instanceList = new ArrayList<INSTANCE>();
		find(parent, instanceList);
		return instanceList;
	}

	private void find(ViewGroup parent, List<INSTANCE> instanceList) {
		// The parent itself is never tested, only its descendants.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (instanceClassType.isAssignableFrom(child.getClass())) {
				// The unchecked cast is backed by the isAssignableFrom test above.
				instanceList.add((INSTANCE)child);
			} else if (child instanceof ViewGroup) {
				find((ViewGroup) child, instanceList);
			}
		}
	}
}
