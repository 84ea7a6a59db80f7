package de.cyvidex.pc.epaper.android.uni;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Screen: " + Host.screenshot(dialog.getWindow().getDecorView(), fragment.getClass().getSimpleName()));
            }
        }
    }
}
