/*
 * Runs the video example activity under Robolectric and follows its VideoViewGroup through
 * tap-to-play, a turn to landscape and a turn back. Rotation is driven by sending readings from a
 * shadow accelerometer, with auto-rotate switched on in system settings. The clip gets media info
 * in the shadow MediaPlayer so it can be opened, and the fake SurfaceHolder's callbacks are called
 * by hand to create the surface. The checks follow the surface_background view as it moves between
 * its inline parent and the window's decor view. The second test uses a clip with no media info
 * and checks that each tap falls back to the picture.
 */
package de.velbefen.android.generic.ui.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import de.cyvidex.pc.epaper.android.uni.Host;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.example.VideoExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's video example (README): its VideoViewGroup plays the item inline when its picture is tapped, and
 * goes fullscreen when the device turns to landscape and back inline when it turns back to portrait. Also the way
 * to run the example: the clip is a name only, Robolectric's MediaPlayer plays it as 10 s long.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoViewGroupTest {

    /**
     * The same Uri must reach both addMediaInfo and the activity's Intent, because the shadow
     * player looks up media info by data source.
     */
    private static final Uri CLIP = Uri.parse("file:///sdcard/Movies/example.mp4");

    @Test
    public void playsInlineGoesFullscreenOnRotationAndBack() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is registered before the activity is built, so the activity's listeners find
        // an accelerometer when they register.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // MediaInfo(10000, 100) gives a duration of 10 000 ms and a preparation delay of 100 ms,
        // and the 1 s idle below covers that delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, CLIP), new ShadowMediaPlayer.MediaInfo(10000, 100));

        Activity activity = Robolectric.buildActivity(VideoExampleActivity.class, new Intent().setData(CLIP)).setup().get();
        View group = activity.findViewById(R.id.video_group);
        View background = group.findViewById(R.id.surface_background);
        ResizableVideoSurfaceView video = (ResizableVideoSurfaceView) background.findViewById(R.id.video);
        View inlineParent = (View) background.getParent();
        // Before any tap the video box is hidden, and only the picture shows.
        assertEquals(View.GONE, background.getVisibility());
        // the item's headline (none) above, its teaser below
        assertEquals(View.GONE, group.findViewById(R.id.title).getVisibility());
        assertEquals(activity.getString(R.string.example_video_title), ((TextView) group.findViewById(R.id.teaser)).getText().toString());

        group.findViewById(R.id.image).performClick();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // The surface is announced by hand, because playback can attach to the surface only after
        // surfaceCreated.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder); // the window shows the now visible surface
        }
        // Idling 1 s of main-looper time finishes the 100 ms preparation and moves the playback
        // position past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(video.isOrWillBePlaying());
        assertTrue(video.getCurrentPosition() > 0);
        assertSame(inlineParent, background.getParent());
        // The inline box height is two thirds of the screen width, within 1 px for rounding: a
        // width of 480 px gives 320, and a width of 320 px gives 213.3 against 213 laid out.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels * 2 / 3.0, background.getLayoutParams().height, 1);
        // The result of Host.screenshot is only printed, and no assertion depends on it.
        System.out.println("Screen: " + Host.screenshot(activity.getWindow().getDecorView(), "VideoExampleInline"));

        // Gravity along x reads as the device lying on its side.
        turn(sensors, accelerometer, 9.81f, 0); // landscape
        assertTrue(video.isFullscreen());
        // Going fullscreen moves the box from its inline parent straight into the decor view, at
        // full height.
        assertSame(activity.getWindow().getDecorView(), background.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, background.getLayoutParams().height);
        // The requested orientation is held at sensor landscape until the portrait reading below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(video.isOrWillBePlaying());
        System.out.println("Screen: " + Host.screenshot(activity.getWindow().getDecorView(), "VideoExampleFullscreen"));

        turn(sensors, accelerometer, 0, 9.81f); // portrait
        assertFalse(video.isFullscreen());
        // The box returns to the same parent instance with the two-thirds height again, and
        // playback survives both moves.
        assertSame(inlineParent, background.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels * 2 / 3.0, background.getLayoutParams().height, 1);
        assertTrue(video.isOrWillBePlaying());
    }

    @Test
    public void aClipThatCannotBeOpenedGivesThePictureBack() {
        // no media info for it: Robolectric's MediaPlayer throws from setDataSource, as a device does for a missing file
        Activity activity = Robolectric.buildActivity(VideoExampleActivity.class,
                new Intent().setData(Uri.parse("file:///sdcard/Movies/deleted-clip.mp4"))).setup().get();
        View image = activity.findViewById(R.id.image);
        View background = activity.findViewById(R.id.surface_background);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((ResizableVideoSurfaceView) activity.findViewById(R.id.video))
                .getFakeSurfaceHolder();
        // The picture is tapped twice, so a failed open must leave it ready for another attempt.
        for (int tap = 0; tap < 2; tap++) {
            image.performClick();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder); // the window shows the box before the failure is reported
            }
            // idle() runs only the tasks that are already due, without moving the clock, which is
            // enough to deliver the failure.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, background.getVisibility());
            // The image keeps its click listener after the failure, so retries stay possible.
            assertTrue(image.hasOnClickListeners());
        }
    }

    /** The accelerometer reads gravity along the device's x and y axes. */
    private static void turn(SensorManager sensors, Sensor accelerometer, float x, float y) {
        // Each reading is stamped with System.nanoTime so it is newer than the last, and idle()
        // then delivers whatever the listener posts to the main thread.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
