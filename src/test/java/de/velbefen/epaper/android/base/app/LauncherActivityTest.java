package de.velbefen.epaper.android.base.app;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.cyvidex.pc.epaper.android.uni.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** With Play services on the device, the launcher registers for push and sends the id to the backend. */
    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withPlayServicesTheLauncherRegistersForPushAndSendsTheId() throws Exception {
        Host.backend();
        Host.launch();
        Host.settle();

        String regId = AppContext.prefs().getNotificationRegId();
        assertFalse(regId.isEmpty());
        assertTrue(Host.backend().notificationTokens(AppContext.getDeviceUid()).contains(regId));
    }

    /** A device with Play services installed and up to date. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(android.content.Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
