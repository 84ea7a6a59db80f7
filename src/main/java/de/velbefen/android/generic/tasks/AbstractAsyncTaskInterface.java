package de.velbefen.android.generic.tasks;

/**
 * UI side of an {@link AbstractAsyncTask}: progress bar, connection lost view, and whether the
 * component is gone so that the task skips its callbacks.
 */
public interface AbstractAsyncTaskInterface {

	public void showProgressBar();

	public void hideProgressBar();

	public void showConnectionLostView();

	public void hideConnectionLostView();

	public boolean isUnbound();
}
