package de.cyvidex.pc.epaper.android.uni;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the backend stand-in and the app from its launcher, as Android would,
 * and saves a screenshot of each screen it shows under target/screens. Not a test (surefire runs it only
 * when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in on port " + Host.backend().getPort());
        Activity activity = Host.launch().get();
        Host.settle();
        System.out.println("Screen: " + Host.screenshot(activity.getWindow().getDecorView(), activity.getClass().getSimpleName()));
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Screen: " + Host.screenshot(dialog.getWindow().getDecorView(), "Dialog" + ++n));
            }
        }
    }
}
