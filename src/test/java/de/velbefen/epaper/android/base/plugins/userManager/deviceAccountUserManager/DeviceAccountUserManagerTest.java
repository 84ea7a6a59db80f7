/*
 * Runs the login flow with a ModConfig subclass whose user manager is DeviceAccountUserManager,
 * against one account added to the shadow AccountManager. The config is set and AppContext
 * initialized before Host.launch(). Logging in means getting the GET_ACCOUNTS permission, picking
 * the single account from the LOGIN dialog's list and tapping OK. The second test then opens a
 * shop item's detail screen and checks that a print subscription saved only on the device is
 * dropped.
 */
package de.velbefen.epaper.android.base.plugins.userManager.deviceAccountUserManager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.cyvidex.pc.epaper.android.uni.app.ModConfig;
import de.velbefen.epaper.android.base.LibraryFragmentShop;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device-account login and subscription validation (J30), with a config whose getUserManager() selects
 * DeviceAccountUserManager (the app's own config keeps DefaultUserManager).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountUserManagerTest {

    /** The app's config with the device-account user manager. */
    public static class DeviceAccountModConfig extends ModConfig {
        @Override
        public AbstractUserManager getUserManager() {
            // Returns a new instance on every call. Everything else comes from ModConfig.
            return new DeviceAccountUserManager();
        }
    }

    private Application application;
    private FragmentActivity activity;
    /**
     * A per-test account name. The login entry and the stored username are compared against it.
     */
    private String email;

    @Before
    public void launch() throws Exception {
        Host.backend();
        application = RuntimeEnvironment.getApplication();
        // The config must be in place before AppContext.initialize and the launch, or the app
        // would start with the config's default user manager.
        AppContext.setModConfig(new DeviceAccountModConfig());
        AppContext.initialize(application);
        // System.nanoTime() keeps the account name unique for each test.
        email = "device" + System.nanoTime() + "@example.org";
        // The account is added before launch, and chooseAccountAndSubmit requires exactly one
        // account in the dialog's list.
        shadowOf(AccountManager.get(application)).addAccount(new Account(email, "com.google"));
        activity = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    /** Signs up with the chosen account; after logging out, the same account logs in (username-exists). */
    @Test
    public void logInWithTheDeviceAccountAfterAskingForThePermission() throws Exception {
        View settings = Host.openSettings(activity);
        // With this user manager the settings view hides register from the start, so login is the
        // only entry.
        assertEquals(View.GONE, settings.findViewById(R.id.register).getVisibility());
        settings.findViewById(R.id.login).performClick();
        Host.settle();
        View login = dialog("LOGIN");
        TextView ok = (TextView) login.findViewById(R.id.ok);
        // Until the permission is held, OK is labelled as a permission request, and tapping it
        // requests GET_ACCOUNTS rather than logging in.
        assertEquals(activity.getString(R.string.login_button_need_permissions), ok.getText().toString());
        ok.performClick();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request but does not answer it. The test grants the permission
        // on the shadow application and calls onRequestPermissionsResult itself before settling.
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(129, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();
        chooseAccountAndSubmit(login);
        // The first login with a new account signs it up, so the toast is reg_success, not
        // login_success.
        assertEquals(activity.getString(R.string.reg_success), ShadowToast.getTextOfLatestToast());
        assertEquals(email, ((TextView) settings.findViewById(R.id.login)).getText().toString());

        settings.findViewById(R.id.logout).performClick();
        Host.settle();
        assertNull(AppContext.prefs().getAuthUsername());
        settings.findViewById(R.id.login).performClick();
        Host.settle();
        // The permission is still granted, so the dialog goes straight to account choice, and the
        // same account now gets login_success.
        chooseAccountAndSubmit(dialog("LOGIN"));
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(email, AppContext.prefs().getAuthUsername());
    }

    /** The detail screen drops a print subscription that validate-vdi-user does not confirm. */
    @Test
    public void shopDetailDropsAnUnconfirmedPrintSubscription() throws Exception {
        // Granting up front skips the permission step, so the first OK tap already submits the
        // chosen account.
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Host.openSettings(activity).findViewById(R.id.login).performClick();
        Host.settle();
        chooseAccountAndSubmit(dialog("LOGIN"));
        assertEquals(email, AppContext.prefs().getAuthUsername());
        // The print auth is saved after the login, so the detail screen checks it for a logged-in
        // user.
        AppContext.prefs().savePrintAuth("12345678", "Muster");   // kept on the device, unknown to the server

        RecyclerView grid = null;
        // Searches the activity's fragments for LibraryFragmentShop and takes its grid. If more
        // than one matches, the last one wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryFragmentShop) {
                grid = (RecyclerView) fragment.getView().findViewById(R.id.grid);
            }
        }
        grid.getChildAt(0).performClick();
        // The click only records the started intent. The test builds the detail activity from that
        // intent's class name and passes the intent along.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        Activity shopDetail = Robolectric.buildActivity(Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class), detail).setup().get();
        Host.settle();

        String info = ((TextView) shopDetail.findViewById(R.id.info)).getText().toString();
        // The info text is also the assertion message, so a failure shows what was displayed.
        assertTrue(info, info.contains(activity.getString(R.string.err_subscription_expired)));
        assertFalse(AppContext.prefs().isPrintSubscribed());
        // Dropping the unconfirmed subscription also clears the stored username, yet the detail
        // screen stays open.
        assertNull(AppContext.prefs().getAuthUsername());
        assertFalse(shopDetail.isFinishing());
    }

    private void chooseAccountAndSubmit(View login) throws Exception {
        ViewGroup accounts = (ViewGroup) login.findViewById(R.id.accounts);
        // Exactly one account must be listed, the one added in launch().
        assertEquals(1, accounts.getChildCount());
        accounts.getChildAt(0).performClick();
        login.findViewById(R.id.ok).performClick();
        Host.settle();
    }

    private View dialog(String tag) {
        return Host.dialog(activity, tag);
    }
}
