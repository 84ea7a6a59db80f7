/*
 * Implements the adapter by inflating a layout that contains a ResizableVideoSurfaceView and
 * forwarding almost every call to it. inflate must run before any other method, because it assigns
 * videoView and each delegating method dereferences it. Playback goes from initPlayback to play,
 * which either gives the item to the view or opens its source through IntentUtil, depending on the
 * API level. getMissingDataToStartVideoPlayback has an empty body here, so it never calls its
 * listener.
 */
package de.velbefen.android.generic.ui.view.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.util.IntentUtil;
import de.velbefen.android.generic.util.Log;

public class BaseVideoAdapter<T> extends AbstractVideoAdapter<T> {

    /**
     * Stays null until inflate has run.
     */
    protected ResizableVideoSurfaceView videoView;

    public BaseVideoAdapter(final Activity activity) {
        super(activity);
    }

    @Override public void inflate(ViewGroup parent, LayoutInflater inflater) {
        // With attachToRoot true the layout is added to parent, so the parent's findViewById can
        // then locate the view with id video.
        inflater.inflate(R.layout.video_adapter_base, parent, true);

        videoView = (ResizableVideoSurfaceView) parent.findViewById(R.id.video);
    }

    @Override public void setOnCompletionListener(MediaPlayer.OnCompletionListener lst) {
        videoView.setOnCompletionListener(lst);
    }

    @Override public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override public void setRequiredViews(RelativeLayout anchorView, RelativeLayout backgroundVideoView, View windowDecorView) {
        videoView.setRequiredViews(anchorView, backgroundVideoView, windowDecorView);
    }

    @Override public void setProgressView(View progressView) {
        videoView.setProgressView(progressView);
    }

    @Override public void setOnStartRequestedListener(ResizableVideoSurfaceView.OnStartRequestedListener lst) {
        videoView.setOnStartRequestedListener(lst);
    }

    @Override public void setListPosition(int position) {
        videoView.setListPosition(position);
    }

    @Override public int getListPosition() {
        return videoView.getListPosition();
    }

    @Override public void release() {
        videoView.release();
    }

    @Override public void updateAnchorViewSize(int top, int left) {
        videoView.updateAnchorViewSize(top, left);
    }

    @Override public void setOnPlayPauseListener(ResizableVideoSurfaceView.OnPlayPauseListener lst) {
        videoView.setOnPlayPauseListener(lst);
    }

    @Override public boolean initPlayback(ResizableVideoSurfaceView.VideoItem video, int inlineWidth, int inlineHeight, int initialOrientation) {
        // A null item returns false and leaves the view alone; otherwise the orientation is stored
        // on the item before play, so the view receives it with the item.
        if(video != null) {
            video.initialOrientation = initialOrientation;
            play(video, inlineWidth, inlineHeight);
            return true;
        }
        else {
            return false;
        }
    }

    protected void play(ResizableVideoSurfaceView.VideoItem video, final int inlineWidth, final int inlineHeight) {
        // GINGERBREAD_MR1 is API level 10, so devices on API 11 and above play inside the view.
        // Older devices get an intent built from the item's source, which uses the activity kept
        // by the base class.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Log.debug("Video - BaseVideoAdapter - play()");
            videoView.setItemToBePlayed(video, inlineWidth, inlineHeight);
        }
        else {
            IntentUtil.video(activity, video.getSrc());
        }
    }

    @Override public boolean isVideoInFullscreen() {
        return videoView.isFullscreen();
    }

    @Override public void configure(ResizableVideoSurfaceView.VideoSurfaceViewConfiguration configuration) {
        videoView.configure(configuration);
    }

    /**
     * Empty here: no data is fetched and lst is never invoked, so callers that wait on it get no
     * callback unless a subclass overrides this.
     */
    @Override public void getMissingDataToStartVideoPlayback(T itemParams, OnCompletionListener lst, final int inlineWidth, final int inlineHeight, final int initialOrientation) {

    }

    @Override public void setOuterPlaybackController(ResizableVideoSurfaceView.OuterPlaybackController outerPlaybackController) {
        videoView.setOuterPlaybackController(outerPlaybackController);
    }

    @Override public void setVideoViewListener(ResizableVideoSurfaceView.ResizableVideoSurfaceViewListener lst) {
        videoView.setVideoViewListener(lst);
    }

    @Override public boolean isOrWillBePlaying() {
        return videoView.isOrWillBePlaying();
    }

}
