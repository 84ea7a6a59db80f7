/*
 * Contract for the orientation tracker that the helper drives. It is given a
 * VideoOrientationHandlerInterface and started by enable(). It holds the fullscreen, ignore-change
 * and playing state, plus the last played video position, which the helper reads and sets.
 */
package de.velbefen.android.generic.videoOrientationActivityHelper;

public interface ActivityOrientationChangedListener {

	public void setVideoOrientationHandlerListener(VideoOrientationHandlerInterface listener);

	public void enable();
	public boolean isCurrentOrientationLandscape ();
	public boolean isVideoInFullscreen ();
	public void setVideoInFullscreen (boolean isFullScreen);
	public void setIgnoreOrientationChange();
	public boolean ignoreOrientationChange();
	public boolean shouldSwitchLayoutsAfterOrientationChange();
	public int getLastPlayedVideoViewPosition ();
	public void videoHasFinished();
	public void videoHasStarted(int position);	
	public void setVideoIsPlaying(boolean val, int position);
}
