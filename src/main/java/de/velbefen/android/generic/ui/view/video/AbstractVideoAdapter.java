/*
 * Defines the contract a host uses to drive an embedded video player: inflate its views into a
 * parent, attach helper views and listeners, then start playback with initPlayback, and finally
 * call release. When an item lacks what playback needs, getMissingDataToStartVideoPlayback takes
 * item parameters of type T and reports back through OnCompletionListener.
 */
package de.velbefen.android.generic.ui.view.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class AbstractVideoAdapter<T> {

    /**
     * Callback for getMissingDataToStartVideoPlayback; onComplete hands back an untyped result
     * that the caller must cast.
     */
    public static interface OnCompletionListener {

        void onComplete(Object data);

    }

    /**
     * Kept for subclasses, for example to launch another app's player when playback can't happen
     * in the view.
     */
    protected final Activity activity;

    public AbstractVideoAdapter(final Activity activity) {
        this.activity = activity;
    }

    public abstract void inflate(final ViewGroup parent, final LayoutInflater inflater);

    public abstract void configure(final ResizableVideoSurfaceView.VideoSurfaceViewConfiguration configuration);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener lst);

    public abstract int getCurrentPosition();

    public abstract void setRequiredViews(RelativeLayout anchorView, RelativeLayout backgroundVideoView, View windowDecorView);

    public abstract void setProgressView(View progressView);

    public abstract void setOnStartRequestedListener(ResizableVideoSurfaceView.OnStartRequestedListener lst);

    public abstract void setListPosition(int position);

    public abstract int getListPosition();

    public abstract void release();

    public abstract void updateAnchorViewSize(int top, int left);

    public abstract void setOnPlayPauseListener(ResizableVideoSurfaceView.OnPlayPauseListener lst);

    /**
     * Returns whether playback was started for the item; the base implementation returns false
     * only for a null item.
     */
    public abstract boolean initPlayback(ResizableVideoSurfaceView.VideoItem videoItem, int inlineWidth, int inlineHeight, int initialOrientation);

    public abstract boolean isVideoInFullscreen();

    public abstract void getMissingDataToStartVideoPlayback(T itemParams, OnCompletionListener lst, int inlineWidth, int inlineHeight, int initialOrientation);

    public abstract void setOuterPlaybackController(ResizableVideoSurfaceView.OuterPlaybackController outerPlaybackController);

    public abstract void setVideoViewListener(ResizableVideoSurfaceView.ResizableVideoSurfaceViewListener lst);

    public abstract boolean isOrWillBePlaying();

}
