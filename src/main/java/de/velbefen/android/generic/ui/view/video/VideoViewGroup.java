/*
 * A layout that shows a video item as a main image with title and teaser, and plays the video in a
 * background container supplied by a playback adapter. The constructors inflate the base layout,
 * plus an optional extra layout, and look up the child views. initialize() then binds an adapter
 * and an item, wires the adapter's listeners back into this group, and shows the item. Showing an
 * item releases the adapter and makes the image tappable to start playback. initPlayback() asks
 * the adapter to start. If data are missing, it shows progress and lets the adapter load them. The
 * item, adapter and inline size are shared by all these steps, so initialize() must run before any
 * method that touches the adapter.
 */
package de.velbefen.android.generic.ui.view.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.cache.ImageCache;
import de.velbefen.android.generic.ui.view.PresetSizeImageView;
import de.velbefen.android.generic.util.IntentUtil;
import de.velbefen.android.generic.util.Log;

/**
 * Big view that contains everything for use with video instead of just the video view: the main image,
 * title, teaser and the background container the video adapter is inflated into.
 */
public class VideoViewGroup<T extends VideoViewGroupItemInterface> extends LinearLayout {

	/**
	 * Root for the main image and main title with teaser.
	 */
	protected ViewGroup mainImageTextRoot;
	/**
	 * Showed main image.
	 */
	protected PresetSizeImageView mainImage;

	protected TextView teaser;
	protected TextView title;

	/**
	 * Set by initialize(); it stays null before that, so adapter-based methods need initialize()
	 * first.
	 */
	protected AbstractVideoAdapter adapter;
	/**
	 * Built once from boolean resources and then kept across later initialize() calls, so
	 * overrides from setConfStartAlwaysInFullscreen() survive rebinding.
	 */
	protected ResizableVideoSurfaceView.VideoSurfaceViewConfiguration configuration;

	/**
	 * Handed to the adapter together with the background container, and sized by
	 * updateAnchorViewSize() in showItem().
	 */
	private RelativeLayout anchorView;

	/**
	 * Container used as background of the video view.
	 */
	protected RelativeLayout backgroundVideoView;

	/**
	 * Default width used for inline video playback. The height defaults to 2/3 * {@link #inlineWidth}.
	 */
	protected int inlineWidth;
	/**
	 * Default height used for inline video playback.
	 */
	protected int inlineHeight;

	/**
	 * Stored so prepareForNewVideo() can apply it to the main image again.
	 */
	protected View.OnLongClickListener onLongClickListener;

	private ImageCache imageCache;
	protected ImageCache.OnImageLoadedInterface onImageLoadedInterface;

	/**
	 * The item from the latest initialize(); the no-argument initPlayback() and
	 * playbackFailedLoadMissingData() work on it.
	 */
	private T item;

	private ProgressBar progress;

	/**
	 * Only stored here; the visibility change happens directly in setShowMainImageText().
	 */
	protected boolean showMainImageText;

	public VideoViewGroup(Context context) {
		super(context);
		constructorInit(null);
	}

	public VideoViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructorInit(attrs);
	}
	@SuppressLint("NewApi")
	public VideoViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constructorInit(attrs);
	}

	/**
	 * The optional inflateLayoutResId attribute names an extra layout; 0, also used when attrs is
	 * null, means no extra layout is inflated.
	 */
	private void constructorInit(AttributeSet attrs) {
		int layoutResId = 0;
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VideoViewGroup);
			layoutResId = a.getResourceId(R.styleable.VideoViewGroup_inflateLayoutResId, 0);
			a.recycle();
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.video_view_group, this, true);

		// Inflating with attachToRoot true appends to this group, so the last child is the root
		// just inflated.
		ViewGroup root = (ViewGroup) getChildAt(getChildCount() - 1);
		if (layoutResId != 0) {
			ViewGroup mainContent = (ViewGroup) root.findViewById(R.id.main_content);
			// The extra layout goes into main_content when the base layout has one, otherwise
			// straight into the root.
			inflater.inflate(layoutResId, mainContent == null ? root : mainContent, true);
		}

		mainImage = (PresetSizeImageView) findViewById(R.id.image);

		mainImageTextRoot = (ViewGroup) findViewById(R.id.main_image_text_root);
		title = (TextView) mainImageTextRoot.findViewById(R.id.title);
		teaser = (TextView) mainImageTextRoot.findViewById(R.id.teaser);

		backgroundVideoView = (RelativeLayout) findViewById(R.id.surface_background);
		anchorView = (RelativeLayout) findViewById(R.id.anchor_view);
		progress = (ProgressBar) findViewById(R.id.progress_bar);

		inlineWidth = GenericAppContext.getDisplayWidth();
		// Example: a display 1080 wide gives 0.6666667 * 1080 = 720.00004, truncated to 720.
		inlineHeight = (int) (0.6666667F * inlineWidth);

		// This runs inside the superclass constructor chain, so subclass field initializers have
		// not run yet when the hook is called.
		afterConstructorInit();
	}
	protected int getInlineHeight(int inlineWidth) {
		return (int) (0.6666667F * inlineWidth);
    }
	/**
	 * Called at the end of {@link #constructorInit(AttributeSet)}.
	 */
	protected void afterConstructorInit() {

	}


	public void initialize(AbstractVideoAdapter adapter, final Activity activity,
			final MediaPlayer.OnCompletionListener onCompletionListener,
			ImageCache imageCache, final T item, int position) {
		this.item = item;

		// remove views of the previous playback adapter
		if (this.adapter != null) {
			backgroundVideoView.removeAllViews();
		}

		this.adapter = adapter;
		this.imageCache = imageCache;
		this.adapter.inflate(backgroundVideoView, activity.getLayoutInflater());

		// The caller's listener may be null. After it runs, the group is reset so the image shows
		// and can be tapped again.
		this.adapter.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
				prepareForNewVideo(item);
			}
		});

		this.adapter.setRequiredViews(anchorView, backgroundVideoView, activity.getWindow().getDecorView());
		this.adapter.setProgressView(progress);
		// Start requests from the adapter go through initPlayback() with the item captured in this
		// call.
		this.adapter.setOnStartRequestedListener(new ResizableVideoSurfaceView.OnStartRequestedListener() {

			@Override
			public void onStartRequested() {
				initPlayback(item);
			}
		});
		this.adapter.setListPosition(position);
		// onPrepare removes the image click so a tap during playback cannot start it again;
		// onRelease hides the container and restores the click.
		this.adapter.setVideoViewListener(new ResizableVideoSurfaceView.ResizableVideoSurfaceViewListener() {

			@Override
			public void onRelease() {
				backgroundVideoView.setVisibility(View.GONE);

				setMainImageOnClickListener(item);
			}

			@Override
			public void onPrepare() {
				backgroundVideoView.setVisibility(View.VISIBLE);
				mainImage.setOnClickListener(null);
			}
		});

		// The configuration must exist before configure(); configure() runs before showItem().
		initConfiguration();
		adapter.configure(configuration);

		// showItem() ends in prepareForNewVideo(), so a fresh binding leaves the adapter released
		// and the image waiting for a tap.
		showItem(item);
	}
	/**
	 * Only the first call reads resources; later calls leave every field as is, including any
	 * override.
	 */
	private void initConfiguration() {
		if (configuration == null) {
			Resources r = getResources();
			configuration = new ResizableVideoSurfaceView.VideoSurfaceViewConfiguration();
			configuration.isLandscapeInlineAllowed = r.getBoolean(R.bool.is_landscape_inline_allowed);
			configuration.isPortraitFullscreenAllowed = r.getBoolean(R.bool.is_portrait_fullscreen_allowed);
			configuration.pauseWhenLeavingFullscreenOnLandscape = r.getBoolean(R.bool.pause_when_leaving_fullscreen_on_landscape);
			configuration.startAlwaysInFullscreen = r.getBoolean(R.bool.start_always_in_fullscreen);
			configuration.landscapePlaybackAlwaysGoesFullscreen = r.getBoolean(R.bool.while_playing_change_to_landscape_always_goes_fullscreen);
		}
	}

	protected T getItem() {
		return item;
	}

	public void setOuterPlaybackController(ResizableVideoSurfaceView.OuterPlaybackController outerPlaybackController) {
		adapter.setOuterPlaybackController(outerPlaybackController);
	}

	public void setShowMainImageText(boolean val) {
		this.showMainImageText = val;
		mainImageTextRoot.setVisibility(val ? View.VISIBLE : View.GONE);
	}
	public void setConfStartAlwaysInFullscreen(boolean val) {
		initConfiguration();
		configuration.startAlwaysInFullscreen = val;
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}
	public void setTeaser(String teaser) {
		this.teaser.setText(teaser);
	}

	/**
	 * Only stores the size, without deriving the height. It takes effect at the next showItem(),
	 * initPlayback() or data load.
	 */
	public void setSize(int inlineWidth, int inlineHeight) {
		this.inlineWidth = inlineWidth;
		this.inlineHeight = inlineHeight;
	}

	private void showItem(VideoViewGroupItemInterface item) {
		adapter.updateAnchorViewSize(inlineWidth, inlineHeight);
		updateMainImage(item);
	}

	protected void setMainImageOnClickListener(final T item) {
		mainImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Broadcasts the tap with the adapter's list position before starting playback.
				IntentUtil.broadcastVideoPlayButtonTapped(getContext(), adapter.getListPosition());
				initPlayback(item);
			}
		});
	}

	/**
	 * Releases the adapter and hides the video container. The click listener is built from the
	 * stored item, not from the argument.
	 */
	protected void prepareForNewVideo(VideoViewGroupItemInterface item) {
		adapter.release();

		backgroundVideoView.setVisibility(View.GONE);

		setMainImageOnClickListener(this.item);

		if (onLongClickListener != null) {
			mainImage.setOnLongClickListener(onLongClickListener);
		}
	}
	@Override
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
		// mainImage is null until constructorInit() has assigned it.
		if (mainImage != null) {
			mainImage.setOnLongClickListener(onLongClickListener);
		}
	}

	/**
	 * Starts video playback of the current item. When data are missing they are loaded
	 * first and then the video playback starts.
	 */
	public final void initPlayback() {
		initPlayback(item);
	}

	/**
	 * Starts video playback of the given item. When data are missing they are loaded
	 * first and then the video playback starts.
	 */
	protected final void initPlayback(VideoViewGroupItemInterface item) {
		// The item may return null here, and that value is passed to the adapter unchanged. A
		// false result means data are missing and must be loaded first.
		ResizableVideoSurfaceView.VideoItem videoItem = item.getVideoItem(inlineWidth, inlineHeight);
		if (adapter.initPlayback(videoItem,
				inlineWidth, inlineHeight, getResources().getConfiguration().orientation)) {
			playbackStarted(item);
		} else {
			playbackFailedLoadMissingData();
		}
	}

	/**
	 * Loads data for the stored item, not for one passed to initPlayback(). The result object is
	 * cast to the item interface before playbackStarted().
	 */
	protected void playbackFailedLoadMissingData() {
		/* Show progress */
		progress.setVisibility(View.VISIBLE);

		adapter.getMissingDataToStartVideoPlayback(item,
				new AbstractVideoAdapter.OnCompletionListener() {

					@Override
					public void onComplete(Object result) {
						playbackStarted((VideoViewGroupItemInterface) result);
					}

				}, inlineWidth, inlineHeight, getResources().getConfiguration().orientation);
	}

	protected void playbackStarted(VideoViewGroupItemInterface item) {
		// GINGERBREAD_MR1 is API 10, so only API 11 and up show the container and remove the image
		// click here.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			backgroundVideoView.setVisibility(View.VISIBLE);
			mainImage.setOnClickListener(null);
		}
	}

	protected void updateMainImage(VideoViewGroupItemInterface item) {
		/* Image */
		Log.debug("video - VideoViewGroup - updateMainImage(), imageHeight: " + inlineHeight);
		showImage(item.getVideoImageSrc(inlineWidth, inlineHeight), mainImage);

		/* Title and Teaser */
		String text = item.getHeadline();
		title.setText(text);
		// TextUtils.isEmpty treats null and "" alike, so a missing headline hides the title.
		title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

		if (teaser != null) {
			text = item.getVideoTeaserText();
			teaser.setText(text);
			teaser.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		// Each item update ends by resetting playback state, which is how showItem() leaves the
		// group idle.
		prepareForNewVideo(item);
	}
	protected void showImage(String imageSrc, PresetSizeImageView imageView) {
		// A null source skips loading, and the image view keeps what it showed before.
		if (imageSrc != null) {
			imageCache.displayImage(imageSrc, imageView, onImageLoadedInterface);
		}
	}

	public void setOnImageLoadedListener(ImageCache.OnImageLoadedInterface onImageLoadedListener) {
		this.onImageLoadedInterface = onImageLoadedListener;
	}

	public View getAnchorView() {
		return anchorView;
	}
}
