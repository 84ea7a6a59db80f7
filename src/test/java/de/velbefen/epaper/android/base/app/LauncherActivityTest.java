package de.velbefen.epaper.android.base.app;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.cyvidex.pc.epaper.android.uni.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Play services (a package signed by Google) is not on this device: the launcher offers to get it instead. */
    @Test
    public void withoutPlayServicesTheLauncherOffersThemAndDoesNotRegisterForPush() throws Exception {
        Host.backend();
        Host.launch();
        Host.settle();

        boolean offered = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            offered |= dialog.isShowing() && String.valueOf(shadowOf(dialog).getTitle()).contains("Google Play");
        }
        assertTrue(offered);
        assertEquals("", AppContext.prefs().getNotificationRegId());
    }
}
