package de.velbefen.android.generic.interfaces;

/**
 * Callbacks for the whole app changing visibility.
 */
public interface AppLifecycle {

	/**
	 * App went into background
	 */
	public void onBackground();

	/**
	 * App went into foreground
	 */
	public void onForeground();

}
