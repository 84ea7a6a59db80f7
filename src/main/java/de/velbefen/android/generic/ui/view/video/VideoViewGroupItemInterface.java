package de.velbefen.android.generic.ui.view.video;

import android.os.Bundle;
import android.support.annotation.Nullable;

public interface VideoViewGroupItemInterface {
	String getVideoTeaserText();
	String getHeadline();
	String getVideoImageSrc(int inlineWidth, int inlineHeight);
	/**
	 * @return the video item for the given inline size, may be null.
	 */
	@Nullable ResizableVideoSurfaceView.VideoItem getVideoItem(int inlineWidth, int inlineHeight);

	Bundle getExtras();
}
