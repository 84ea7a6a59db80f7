package de.velbefen.epaper.android.base.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.velbefen.epaper.android.base.app.AppContext;

import static org.junit.Assert.assertEquals;

/** The placeholders that BackendTask.finalizeUrl fills in the backend URLs (section 5 of the job notes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi") // not HD: the full variant is "full"
public class BackendTaskTest {

    @Test
    public void finalizeUrlFillsTokenVariantsMacAndPlatform() {
        BackendTask backendTask = AppContext.modConfig().getBackendTask();
        String domain = "http://127.0.0.1:18089/";

        // no token yet: the placeholder stays until the device is registered
        assertEquals(domain + "issues?output=json&token=TOKEN&published=2025-01-01:2025-12-31&publication=12&variants=full,lite",
                backendTask.getUrl(BackendTask.Url.SHOP_DATE, "2025-01-01:2025-12-31", "12"));

        AppContext.prefs().saveAuth("17", "a b+c/d");
        assertEquals(domain + "issues?output=json&token=a%20b%2Bc%2Fd&variants=full,lite", backendTask.getUrl(BackendTask.Url.SHOP));
        assertEquals(domain + "register?output=json&mac=" + AppContext.getDeviceUid() + "&newsstand=0",
                backendTask.getUrl(BackendTask.Url.GET_REDEEM_CODE));
        assertEquals(domain + "set-notification-token?output=json&token=a%20b%2Bc%2Fd&notification=r1&platform=android",
                backendTask.getUrl(BackendTask.Url.SET_NOTIFICATION_TOKEN, "r1"));
        // the token as the first query parameter
        assertEquals(domain + "frontend-images?token=a%20b%2Bc%2Fd", backendTask.getUrl(BackendTask.Url.WEB_IMAGES));

        // below the remote config's minimum API for the full version only the lite one is asked for
        AppContext.config().setMinApiVersionDownloadVariantFull(android.os.Build.VERSION.SDK_INT + 1);
        assertEquals(domain + "issues?output=json&token=a%20b%2Bc%2Fd&id=112501&variants=lite",
                backendTask.getUrl(BackendTask.Url.SHOP_ONE_ISSUE, 112501L));
    }
}
