/*
 * Switches a debuggable build to a custom backend domain through the development dialog and
 * follows the restart it triggers. A temporary SecurityManager turns the app's call to end the
 * process into an exception, so the test can continue. The test then checks that the stored token
 * is cleared and that an alarm is set to start LibraryActivity. It also checks that
 * BackendTask.getDomain and the URLs built from it use the custom domain. Finally it clears the
 * debuggable flag and checks that the live domain comes back.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The development dialog (J36): the server domain that BackendTask.getDomain follows in a development build. */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentDialogFragmentTest {

    /**
     * The trailing slash matters because URLs are built by appending a path straight to the
     * domain, as checked below.
     */
    private static final String CUSTOM = "http://localhost:18089/";

    @Test
    public void customDomainIsTheBackendOfADevelopmentBuildAfterTheRestart() throws Exception {
        // The flag is set before launch, so the app treats the build as a development build from
        // the start.
        setDebuggable(true);
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // The token is read before the dialog opens, so it can be compared with the dialog's
        // "Token: " line and shown to be cleared after the restart.
        String token = AppContext.prefs().getAuthToken();
        FragmentUtil.showDevelopmentFragment(activity); // the settings entry shows only where R.bool.show_developer_menu is set
        Host.settle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DevelopmentDialogFragment.TAG))
                .getDialog().getWindow().getDecorView();
        assertEquals("Token: " + token, ((TextView) dialog.findViewById(R.id.token)).getText().toString());

        dialog.findViewById(R.id.domain_custom).performClick();
        ((TextView) dialog.findViewById(R.id.domain_custom_url)).setText(CUSTOM);
        SecurityManager before = System.getSecurityManager();
        // This manager lets every other permission check pass and refuses only process exit. A
        // restart that calls System.exit therefore throws here instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(R.id.domain_restart).performClick();
            // Reached only when the restart button returns normally without trying to exit.
            fail("the app did not end for the restart");
        } catch (SecurityException expected) {
            // the process ends here; the alarm starts the app again
        } finally {
            // Restoring the previous manager in finally keeps later tests from running with exit
            // blocked.
            System.setSecurityManager(before);
        }

        assertNull(AppContext.prefs().getAuthToken());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(CUSTOM, BackendTask.getDomain());
        assertEquals(CUSTOM + "register?output=json&mac=" + AppContext.getDeviceUid() + "&newsstand=0",
                AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.GET_REDEEM_CODE));

        // a release build keeps to the live backend whatever was chosen
        setDebuggable(false);
        // Once the flag is cleared, getDomain ignores the stored choice and returns the live URL
        // string.
        assertEquals(activity.getString(R.string.backend_url_live), BackendTask.getDomain());
    }

    /**
     * As Android sees a debuggable build: the flag on the package's application info, in the package manager
     * and in the running application's copy of it.
     */
    private static void setDebuggable(boolean debuggable) {
        // Android keeps two ApplicationInfo objects: the running application's own copy and the
        // package manager's record. Both are updated so that code checking either one sees the
        // same flag.
        Context app = RuntimeEnvironment.getApplication();
        for (ApplicationInfo info : new ApplicationInfo[] {app.getApplicationInfo(),
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo}) {
            // OR sets FLAG_DEBUGGABLE and AND NOT clears it, leaving every other flag bit as it
            // was.
            info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
