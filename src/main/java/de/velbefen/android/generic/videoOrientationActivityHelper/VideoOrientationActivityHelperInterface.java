package de.velbefen.android.generic.videoOrientationActivityHelper;

import android.os.Bundle;

/**
 * Callbacks of the VideoOrientationActivityHelper into its activity.
 */
public interface VideoOrientationActivityHelperInterface {

	public void VAHOnResumed(int videoViewPosition, Bundle extras);

	public void VAHOnVideoPlayButtonTapped();

	public void VAHOrientationChangeListenerVideoToFullscreen(int requestedOrientation);

	public void VAHOrientationChangeListenerVideoLeaveFullscreen(int requestedOrientation);

	public void VAHOrientationChangeListenerOrientationChanged(int requestedOrientation);

	public void VAHOnVideoToFullScreen();

	/**
	 * @return false to keep the video in fullscreen
	 */
	public boolean VAHCanLeaveFullScreen();

	public void VAHOnVideoLeavesFullscreen();
}
