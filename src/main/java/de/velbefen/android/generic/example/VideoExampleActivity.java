/*
 * Connects a VideoViewGroup and a VideoOrientationActivityHelper inside one activity. onCreate
 * builds the group around a single Item and hands an OrientationChangedListener to the helper.
 * onStart, onPause and onStop are then forwarded to the helper. Every VAH callback is empty except
 * VAHCanLeaveFullScreen, which always returns true.
 */
package de.velbefen.android.generic.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.ui.view.video.BaseVideoAdapter;
import de.velbefen.android.generic.ui.view.video.OrientationChangedListener;
import de.velbefen.android.generic.ui.view.video.ResizableVideoSurfaceView;
import de.velbefen.android.generic.ui.view.video.VideoViewGroup;
import de.velbefen.android.generic.ui.view.video.VideoViewGroupItemInterface;
import de.velbefen.android.generic.videoOrientationActivityHelper.VideoOrientationActivityHelper;
import de.velbefen.android.generic.videoOrientationActivityHelper.VideoOrientationActivityHelperInterface;

/**
 * Example of the generic video classes: a VideoViewGroup with one video item, the URI of the
 * intent's data. A tap on its picture plays it inline; turning the device to landscape while it
 * plays takes it to fullscreen and back to portrait leaves fullscreen, through the
 * VideoOrientationActivityHelper and an OrientationChangedListener.
 */
public class VideoExampleActivity extends Activity implements VideoOrientationActivityHelperInterface {

	/**
	 * Created in onCreate. The lifecycle methods below call it without a null check, so they
	 * depend on onCreate having run.
	 */
	private VideoOrientationActivityHelper<VideoExampleActivity> videoOrientationHelper;
	/**
	 * Kept as a field so onDestroy can disable it. Nothing else here does.
	 */
	private OrientationChangedListener orientationChangedListener;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_video_activity);

		// The cast is unchecked, hence the suppression. The layout has to contain a VideoViewGroup
		// with the id video_group.
		VideoViewGroup<Item> videoViewGroup = (VideoViewGroup<Item>) findViewById(R.id.video_group);
		// no image URL, so no image cache: the picture is a placeholder
		videoViewGroup.initialize(new BaseVideoAdapter<Item>(this), this, null, null,
				new Item(getString(R.string.example_video_title), getIntent().getDataString()), 0);
		((ImageView) videoViewGroup.findViewById(R.id.image)).setImageResource(R.drawable.example_video_poster);

		// The activity is passed both to the helper and to the listener, so it receives the VAH
		// callbacks from both.
		videoOrientationHelper = new VideoOrientationActivityHelper<VideoExampleActivity>(this);
		orientationChangedListener = new OrientationChangedListener(this);
		videoOrientationHelper.setOnOrientationChangedListener(orientationChangedListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The helper is told after super.onStart, while onPause and onStop tell it before calling
		// super.
		videoOrientationHelper.activityOnStart();
	}

	@Override
	protected void onPause() {
		videoOrientationHelper.activityOnPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		videoOrientationHelper.activityOnStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Disabling happens before super.onDestroy, so the listener is shut off while the activity
		// still exists.
		orientationChangedListener.disable();
		super.onDestroy();
	}

	@Override
	public void VAHOnResumed(int videoViewPosition, Bundle extras) {
	}

	@Override
	public void VAHOnVideoPlayButtonTapped() {
	}

	@Override
	public void VAHOrientationChangeListenerVideoToFullscreen(int requestedOrientation) {
	}

	@Override
	public void VAHOrientationChangeListenerVideoLeaveFullscreen(int requestedOrientation) {
	}

	@Override
	public void VAHOrientationChangeListenerOrientationChanged(int requestedOrientation) {
	}

	@Override
	public void VAHOnVideoToFullScreen() {
	}

	@Override
	public boolean VAHCanLeaveFullScreen() {
		// Always true, so this activity never blocks leaving fullscreen.
		return true;
	}

	@Override
	public void VAHOnVideoLeavesFullscreen() {
	}

	/**
	 * Fixed title and source. Headline, image source and extras are always null. The inline sizes
	 * passed to its getters are ignored.
	 */
	private static class Item implements VideoViewGroupItemInterface {
		private final String title;
		private final String src;

		Item(String title, String src) {
			this.title = title;
			this.src = src;
		}

		@Override
		public String getVideoTeaserText() {
			return title;
		}

		@Override
		public String getHeadline() {
			return null;
		}

		@Override
		public String getVideoImageSrc(int inlineWidth, int inlineHeight) {
			return null;
		}

		@Override
		public ResizableVideoSurfaceView.VideoItem getVideoItem(int inlineWidth, int inlineHeight) {
			// A new VideoItem is built on every call from the intent's data string, which is null
			// when the intent carries no data.
			return new ResizableVideoSurfaceView.VideoItem(src);
		}

		@Override
		public Bundle getExtras() {
			return null;
		}
	}
}
