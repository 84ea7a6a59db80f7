/*
 * Tests the anonymous device registration that a fresh install makes on its first request, and the
 * toast a login task shows when the server refuses it.
 */
package de.velbefen.epaper.android.base.task;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Anonymous device registration (J23) before the first request of a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class AbstractDownloadJsonAsyncTaskTest {

    @Test
    public void firstRequestRegistersTheDeviceAndKeepsCodeAndToken() throws Exception {
        Host.backend();
        // A fresh install starts without stored authorization.
        assertFalse(AppContext.prefs().isAuthorized());
        Host.launch();
        Host.settle();

        // the stand-in gives a device the same account each time
        JSONObject account;
        // Asks the backend's register endpoint directly with the same device uid the app sends.
        try (InputStream in = new URL("http://127.0.0.1:18089/register?output=json&mac=" + AppContext.getDeviceUid() + "&newsstand=0").openStream()) {
            // The \A delimiter makes Scanner return the whole response as one token.
            account = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        assertEquals(account.getString("code"), AppContext.prefs().getRedeemCode());
        assertEquals(account.getString("token"), AppContext.prefs().getAuthToken());
    }

    /** A login task built with only a URL shows the server's refusal. */
    @Test
    public void loginTaskBuiltWithAUrlShowsTheRefusal() throws Exception {
        Host.backend();
        // Fills the login URL's placeholders with an encoded address and an empty password, and
        // the task is told not to require a login.
        new LoginAsyncTask(String.format(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.LOGIN), "nobody%40example.org", ""))
                .setRequireLogin(false).execute();
        Host.settle();

        // The toast carries the server's own message.
        assertEquals("Username and password are required.", ShadowToast.getTextOfLatestToast());
    }
}
