package de.velbefen.android.generic.videoOrientationActivityHelper;

/**
 * Called by an ActivityOrientationChangedListener when a device rotation should move a video to
 * or from fullscreen, or just rotate the activity. Values are ActivityInfo.SCREEN_ORIENTATION_*.
 */
public interface VideoOrientationHandlerInterface {

	public void videoToFullscreen(int requestedOrientation);

	public void videoLeaveFullscreen(int requestedOrientation);

	public void orientationChanged(int requestedOrientation);

	public void setRequestedOrientation(int requestedOrientation);
}
