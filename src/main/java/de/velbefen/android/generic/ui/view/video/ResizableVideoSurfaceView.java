/*
 * Drives one MediaPlayer through a fixed cycle. setItemToBePlayed creates the player and sets its
 * source, and preparation begins once both the player and the surface exist: whichever comes
 * second, setItemToBePlayed or surfaceCreated, calls prepare. onPlayerPrepared then starts
 * playback and may go fullscreen. The flags isPreparing and isPrepared stop a second prepare and
 * keep the player from being queried before it is ready; releasePlayer resets both and clears the
 * item. Fullscreen moves backgroundVideoView into the decor view and remembers its parent, index
 * and params so toInline can put it back at the inline size. The receiver, registered while
 * attached, turns orientation and control broadcasts into these same steps.
 */
package de.velbefen.android.generic.ui.view.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.velbefen.android.generic.ui.view.video.receivers.VideoViewReceiver;
import de.velbefen.android.generic.util.IntentUtil;
import de.velbefen.android.generic.util.Log;

/**
 * Plays a {@link VideoItem} with a MediaPlayer. Inline, the background video container is sized
 * like the anchor view; for fullscreen the container is moved into the window's decor view and
 * back again. The video keeps its aspect ratio inside the container. Playback state goes out as
 * the video broadcasts of {@link IntentUtil}; the fullscreen, orientation and pause/stop/start
 * requests come in through a {@link VideoViewReceiver}. A tap pauses or resumes.
 */
public class ResizableVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnPlayPauseListener {
	}

	public interface OnStartRequestedListener {
		/**
		 * The user asked for playback while no video is loaded.
		 */
		void onStartRequested();
	}

	public interface OuterPlaybackController {
	}

	public interface ResizableVideoSurfaceViewListener {
		void onRelease();

		void onPrepare();
	}

	public static class VideoItem {
		private final String src;
		/**
		 * Configuration.ORIENTATION_* of the screen when playback was started.
		 */
		public int initialOrientation;

		public VideoItem(String src) {
			this.src = src;
		}

		public String getSrc() {
			return src;
		}
	}

	public static class VideoSurfaceViewConfiguration {
		/**
		 * false: playback started in landscape goes fullscreen.
		 */
		public boolean isLandscapeInlineAllowed;
		/**
		 * false: fullscreen in portrait asks the activity to rotate to landscape, and turning to
		 * portrait leaves fullscreen.
		 */
		public boolean isPortraitFullscreenAllowed;
		public boolean pauseWhenLeavingFullscreenOnLandscape;
		public boolean startAlwaysInFullscreen;
		/**
		 * true: turning to landscape while playing goes fullscreen.
		 */
		public boolean landscapePlaybackAlwaysGoesFullscreen;
	}

	private MediaPlayer player;
	private boolean isPreparing;
	private boolean isPrepared;
	private boolean isSurfaceReady;
	private VideoItem item;

	private RelativeLayout anchorView;
	private RelativeLayout backgroundVideoView;
	private View windowDecorView;
	private View progressView;
	private int inlineWidth;
	private int inlineHeight;

	private boolean isFullscreen;
	/**
	 * Set while the container is moved, so the detach does not release the player.
	 */
	private boolean isMoving;
	private ViewGroup inlineParent;
	private int inlineIndex;
	private ViewGroup.LayoutParams inlineLayoutParams;

	private int listPosition;
	private VideoSurfaceViewConfiguration configuration = new VideoSurfaceViewConfiguration();
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private OnStartRequestedListener onStartRequestedListener;
	private OnPlayPauseListener onPlayPauseListener;
	private OuterPlaybackController outerPlaybackController;
	private ResizableVideoSurfaceViewListener videoViewListener;

	/**
	 * fullscreenOrientationChanged acts only when its position equals listPosition, so only one of
	 * several registered video views moves to fullscreen. The other handlers act on every
	 * registered view, and each target method has its own guard against a missing player or a
	 * wrong fullscreen state.
	 */
	private final VideoViewReceiver receiver = new VideoViewReceiver() {
		@Override
		public void fullscreenOrientationChanged(int requestedOrientation, int videoViewPosition) {
			if (videoViewPosition == listPosition && player != null) {
				toFullscreen();
			}
		}

		@Override
		public void fullscreenInvalidateOrientationChanged(int requestedOrientation, android.os.Bundle extras) {
			toInline();
		}

		@Override
		public void orientationChanged(int requestedOrientation) {
			if (player == null) {
				return;
			}
			if (requestedOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// requestedOrientation holds a Configuration.ORIENTATION_* value here. For
				// example, with isLandscapeInlineAllowed true and
				// landscapePlaybackAlwaysGoesFullscreen true, a turn to landscape goes fullscreen
				// only while playing or preparing. With isLandscapeInlineAllowed false, any turn
				// to landscape goes fullscreen as long as a player exists.
				if (!configuration.isLandscapeInlineAllowed || (configuration.landscapePlaybackAlwaysGoesFullscreen && isOrWillBePlaying())) {
					toFullscreen();
				}
			} else if (requestedOrientation == Configuration.ORIENTATION_PORTRAIT && !configuration.isPortraitFullscreenAllowed) {
				toInline();
			}
		}

		@Override
		public void requestVideoPause() {
			pause();
		}

		@Override
		public void requestVideoStop() {
			release();
		}

		@Override
		public void requestVideoStart() {
			resume();
		}
	};

	public ResizableVideoSurfaceView(Context context) {
		super(context);
		init();
	}

	public ResizableVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ResizableVideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The surface callback is needed because the player can only be given a display after
	 * surfaceCreated.
	 */
	private void init() {
		getHolder().addCallback(this);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no player, a tap asks the listener to start. While the player is still
				// preparing, isPrepared is false, so the tap falls through to resume, which then
				// does nothing.
				if (player == null) {
					if (onStartRequestedListener != null) {
						onStartRequestedListener.onStartRequested();
					}
				} else if (isPrepared && player.isPlaying()) {
					pause();
				} else {
					resume();
				}
			}
		});
	}

	public void configure(VideoSurfaceViewConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Adds the centre rule only when this view already has RelativeLayout params, so call this
	 * after the view is in a RelativeLayout. The space that onMeasure leaves beside the video is
	 * then split evenly.
	 */
	public void setRequiredViews(RelativeLayout anchorView, RelativeLayout backgroundVideoView, View windowDecorView) {
		this.anchorView = anchorView;
		this.backgroundVideoView = backgroundVideoView;
		this.windowDecorView = windowDecorView;
		if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		}
	}

	public void setProgressView(View progressView) {
		this.progressView = progressView;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.onCompletionListener = listener;
	}

	public void setOnStartRequestedListener(OnStartRequestedListener listener) {
		this.onStartRequestedListener = listener;
	}

	public void setOnPlayPauseListener(OnPlayPauseListener listener) {
		this.onPlayPauseListener = listener;
	}

	public void setOuterPlaybackController(OuterPlaybackController controller) {
		this.outerPlaybackController = controller;
	}

	public void setVideoViewListener(ResizableVideoSurfaceViewListener listener) {
		this.videoViewListener = listener;
	}

	public void setListPosition(int position) {
		this.listPosition = position;
	}

	public int getListPosition() {
		return listPosition;
	}

	public boolean isFullscreen() {
		return isFullscreen;
	}

	/**
	 * true while playing or while preparing to play.
	 */
	public boolean isOrWillBePlaying() {
		// A player that exists but is not yet prepared is either preparing or waiting for its
		// surface, and counts as will be playing.
		return player != null && (!isPrepared || player.isPlaying());
	}

	/**
	 * Playback position in ms.
	 */
	public int getCurrentPosition() {
		// Asking an unprepared player for its position is avoided; 0 is returned then.
		return player != null && isPrepared ? player.getCurrentPosition() : 0;
	}

	/**
	 * Sets the inline size of the anchor view and of the background video container.
	 */
	public void updateAnchorViewSize(int width, int height) {
		// Stored so toInline can restore this size. While fullscreen, only the anchor is resized,
		// because the container fills the decor view.
		inlineWidth = width;
		inlineHeight = height;
		setSize(anchorView, width, height);
		if (!isFullscreen) {
			setSize(backgroundVideoView, width, height);
		}
	}

	/**
	 * Skips views that are null or have no layout params yet, for example before setRequiredViews.
	 */
	private static void setSize(View view, int width, int height) {
		if (view != null && view.getLayoutParams() != null) {
			view.getLayoutParams().width = width;
			view.getLayoutParams().height = height;
			view.requestLayout();
		}
	}

	/**
	 * Starts playing the item inline at the given size, replacing any current video.
	 */
	public void setItemToBePlayed(VideoItem item, int inlineWidth, int inlineHeight) {
		// Frees any earlier player, so its callbacks cannot act on the new item. releasePlayer
		// also sets item to null, so the item must be assigned after it. It does not leave
		// fullscreen.
		releasePlayer();
		this.item = item;
		updateAnchorViewSize(inlineWidth, inlineHeight);

		if (videoViewListener != null) {
			videoViewListener.onPrepare();
		}
		// Stays visible until onPlayerPrepared or releasePlayer hides it.
		setProgressVisible(true);

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onPlayerPrepared();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Leaving fullscreen first means the resized-to-non-fullscreen broadcast goes out
				// before the finished one.
				toInline();
				IntentUtil.broadcastVideoFinished(getContext());
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.error("Video - playback error, what: " + what + ", extra: " + extra);
				release();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// Runs onMeasure again so the aspect fit uses the new video size.
				requestLayout();
			}
		});

		try {
			player.setDataSource(getContext(), Uri.parse(item.getSrc()));
		} catch (Exception e) {
			Log.error("Video - cannot play: " + item.getSrc(), e);
			releasePlayer(); // so a surface created meanwhile prepares nothing
			// reported after the play call has returned, as a playback error is
			post(new Runnable() {
				@Override
				public void run() {
					release();
				}
			});
			return;
		}

		// Without a surface the player cannot show anything yet, so preparation waits for
		// surfaceCreated.
		if (isSurfaceReady) {
			player.setDisplay(getHolder());
			prepare();
		}
		// otherwise surfaceCreated prepares it
	}

	private void prepare() {
		// Both setItemToBePlayed and surfaceCreated reach this, and a surface recreated after
		// preparation must not prepare again.
		if (!isPreparing && !isPrepared) {
			isPreparing = true;
			player.prepareAsync();
		}
	}

	private void onPlayerPrepared() {
		isPreparing = false;
		isPrepared = true;
		setProgressVisible(false);
		// The video size can be read only from now on, so this view is measured again to fit it.
		requestLayout();
		player.start();
		IntentUtil.broadcastVideoStarted(getContext(), listPosition);

		// For example, an item whose initialOrientation is landscape, with
		// isLandscapeInlineAllowed false, goes fullscreen right after start. Started in portrait,
		// it stays inline unless startAlwaysInFullscreen is set.
		if (configuration.startAlwaysInFullscreen
				|| (item.initialOrientation == Configuration.ORIENTATION_LANDSCAPE && !configuration.isLandscapeInlineAllowed)) {
			toFullscreen();
		}
	}

	private void pause() {
		if (player != null && isPrepared && player.isPlaying()) {
			player.pause();
			IntentUtil.broadcastVideoPaused(getContext(), listPosition);
		}
	}

	private void resume() {
		if (player != null && isPrepared && !player.isPlaying()) {
			player.start();
			IntentUtil.broadcastVideoResumed(getContext(), listPosition);
		}
	}

	/**
	 * Stops playback, leaves fullscreen and frees the player.
	 */
	public void release() {
		// Puts the container back inline before freeing the player. releasePlayer by itself
		// neither leaves fullscreen nor tells videoViewListener.
		toInline();
		releasePlayer();
		if (videoViewListener != null) {
			videoViewListener.onRelease();
		}
	}

	/**
	 * Used when a new item replaces the old one and on a real detach, where neither fullscreen
	 * handling nor onRelease is wanted.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		isPreparing = false;
		isPrepared = false;
		item = null;
		setProgressVisible(false);
	}

	private void setProgressVisible(boolean visible) {
		if (progressView != null) {
			progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void toFullscreen() {
		// Returns early when already fullscreen or when the decor view or the container's parent
		// is not a ViewGroup, so isFullscreen is set only after a real move.
		if (isFullscreen || !(windowDecorView instanceof ViewGroup) || backgroundVideoView == null
				|| !(backgroundVideoView.getParent() instanceof ViewGroup)) {
			return;
		}
		// Remembered so toInline can reinsert the container at the same index with the same params
		// object.
		inlineParent = (ViewGroup) backgroundVideoView.getParent();
		inlineIndex = inlineParent.indexOfChild(backgroundVideoView);
		inlineLayoutParams = backgroundVideoView.getLayoutParams();

		// Index -1 appends, so the container lies above the decor view's other children and fills
		// it.
		moveBackgroundVideoView((ViewGroup) windowDecorView, -1,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		isFullscreen = true;

		// isFullscreen is already true at this point, so the landscape orientationChanged that may
		// follow this request hits the guard in toFullscreen instead of moving the container
		// again.
		if (isPortrait() && !configuration.isPortraitFullscreenAllowed) {
			IntentUtil.broadcastRequestOrientationChange(getContext(), Configuration.ORIENTATION_LANDSCAPE);
		}
		IntentUtil.broadcastVideoViewResizedToFullscreen(getContext(), listPosition);
	}

	private void toInline() {
		if (!isFullscreen) {
			return;
		}
		isFullscreen = false;
		// updateAnchorViewSize may have changed the inline size while fullscreen without touching
		// the container, so the latest size is written into the stored params here.
		inlineLayoutParams.width = inlineWidth;
		inlineLayoutParams.height = inlineHeight;
		moveBackgroundVideoView(inlineParent, inlineIndex, inlineLayoutParams);

		// Only in landscape and only when configured; pause itself ignores a player that is not
		// playing.
		if (!isPortrait() && configuration.pauseWhenLeavingFullscreenOnLandscape) {
			pause();
		}
		IntentUtil.broadcastVideoViewResizedToNonFullscreen(getContext());
	}

	private void moveBackgroundVideoView(ViewGroup newParent, int index, ViewGroup.LayoutParams lp) {
		// removeView and addView detach this view from the window and attach it again, so
		// onDetachedFromWindow and onAttachedToWindow both run while the flag is set, and the
		// receiver is unregistered and registered again.
		isMoving = true;
		((ViewGroup) backgroundVideoView.getParent()).removeView(backgroundVideoView);
		newParent.addView(backgroundVideoView, index, lp);
		isMoving = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the spec size for AT_MOST and EXACTLY, and 0 for
		// UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		// fit the video into the available size, keeping its aspect ratio
		if (player != null && isPrepared && player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();
			// Compares the two aspect ratios by cross-multiplying, without floats. For example, a
			// 1920x1080 video in a 1080x1920 area gives 1920*1920 > 1080*1080, so height becomes
			// 1080*1080/1920 = 607 and width stays 1080.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered here and unregistered on detach, so only attached views react to broadcasts.
		receiver.registerReceiver(getContext());
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(receiver);
		// A detach that is not part of moveBackgroundVideoView frees the player.
		if (!isMoving) {
			releasePlayer();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If the player already exists it was waiting for this surface; otherwise
		// setItemToBePlayed prepares it once it is created.
		isSurfaceReady = true;
		if (player != null) {
			player.setDisplay(holder);
			prepare();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isSurfaceReady = false;
		if (player != null) {
			// The player keeps its state without a display. A later surfaceCreated hands it the
			// new surface, and prepare then does nothing if the player is already prepared.
			player.setDisplay(null);
		}
	}
}
