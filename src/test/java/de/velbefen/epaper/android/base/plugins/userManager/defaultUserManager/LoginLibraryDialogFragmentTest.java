/*
 * Drives the default user manager's login dialogs through the UI. Each test launches the app with
 * Host, opens the settings view or the welcome dialog, fills dialog fields by view id and taps OK.
 * It then checks the latest toast, the settings labels and their visibility, and the auth stored
 * in AppContext.prefs(). register() and logIn() open a dialog from the settings view and pass
 * field values to submit(), which finds the dialog by its fragment tag. Every click is followed by
 * Host.settle() before the next step reads the UI.
 */
package de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.WelcomeScreenDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, register, recover and change the password, log out (J24-J28): the app's own dialogs from the
 * settings overview and the welcome screen, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLibraryDialogFragmentTest {

    /**
     * The password every registration uses, so logIn can repeat it. Only the change-password test
     * moves the account to "secret2".
     */
    private static final String PASSWORD = "secret1";
    /**
     * A static counter shared by all tests in the run. Only newEmail increments it.
     */
    private static int accounts;

    private FragmentActivity activity;

    /**
     * Host.backend() is called before Host.launch(). The launched activity is kept for fragment
     * lookups and getString calls in every test.
     */
    @Before
    public void launch() throws Exception {
        Host.backend();
        activity = (FragmentActivity) Host.launch().get();
        Host.settle();
    }

    @Test
    public void registerFromWelcomeScreen() throws Exception {
        String email = newEmail();
        // Starts from the welcome dialog's register button. The other tests open their dialogs
        // from the settings view.
        dialog(WelcomeScreenDialogFragment.TAG).findViewById(R.id.register).performClick();
        Host.settle();
        submit("REGISTER", R.id.email, email, R.id.password, PASSWORD, R.id.re_password, PASSWORD);

        assertToast(R.string.reg_success);
        // A successful registration must close the dialog, so no fragment is left under its tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("REGISTER"));
        View settings = Host.openSettings(activity);
        assertEquals(email, text(settings, R.id.login));
        // Once the user is logged in, the login entry shows the address and the register entry is
        // hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.register).getVisibility());
    }

    @Test
    public void logOutAndLogInAgain() throws Exception {
        View settings = Host.openSettings(activity);
        String email = register(settings);

        settings.findViewById(R.id.logout).performClick();
        Host.settle();
        // After logout the login entry falls back to the login_settings text, logout is hidden and
        // register is shown again.
        assertEquals(activity.getString(R.string.login_settings), text(settings, R.id.login));
        assertEquals(View.GONE, settings.findViewById(R.id.logout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.register).getVisibility());

        logIn(settings, email, PASSWORD);
        assertToast(R.string.login_success);
        assertEquals(email, text(settings, R.id.login));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout).getVisibility());
    }

    /** The login registers the device first (as after a domain change) and still posts the password. */
    @Test
    public void logInOnADeviceWithoutRegistration() throws Exception {
        View settings = Host.openSettings(activity);
        String email = register(settings);
        settings.findViewById(R.id.logout).performClick();
        Host.settle();
        // Switching the domain between logout and login is what leaves the device unregistered for
        // the login to handle.
        AppContext.changeDomain();

        logIn(settings, email, PASSWORD);
        assertToast(R.string.login_success);
        assertTrue(AppContext.prefs().isAuthorized());
        assertEquals(email, AppContext.prefs().getAuthUsername());
    }

    @Test
    public void recoverPasswordThenLogInWithTheMailedOne() throws Exception {
        View settings = Host.openSettings(activity);
        String email = register(settings);
        settings.findViewById(R.id.logout).performClick();
        Host.settle();

        settings.findViewById(R.id.login).performClick();
        Host.settle();
        View login = dialog("LOGIN");
        ((TextView) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.forgot_password).performClick();
        // The confirmation is a plain AlertDialog, not a dialog fragment, so it comes from
        // ShadowAlertDialog rather than from a tag lookup.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_pwd_reset), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertToast(R.string.pwd_sent);
        List<String> outbox = Host.backend().outbox();
        // Checks the newest outbox entry. Pattern.quote keeps the dots in the address literal, and
        // the greedy [\s\S]* makes group 1 the word after the last ": " that ends a line. For
        // example, "To: a@b\nSubject: Reset\nPassword: Xy12\n" yields "Xy12".
        Matcher mail = Pattern.compile("To: " + Pattern.quote(email) + "\n[\\s\\S]*: (\\w+)\n").matcher(outbox.get(outbox.size() - 1));
        assertTrue(mail.find());
        logIn(settings, email, mail.group(1));
        assertToast(R.string.login_success);
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        View settings = Host.openSettings(activity);
        String email = register(settings);

        settings.findViewById(R.id.change_password).performClick();
        Host.settle();
        // Fills in the current password, then the new one twice.
        submit("CHANGE_PASSWORD", R.id.current_password, PASSWORD, R.id.password, "secret2", R.id.re_password, "secret2");
        assertToast(R.string.pwd_changed);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CHANGE_PASSWORD"));

        settings.findViewById(R.id.logout).performClick();
        Host.settle();
        logIn(settings, email, "secret2");
        assertToast(R.string.login_success);
    }

    /** An empty field is caught before any request; a wrong password, an unknown user and a taken name get their texts. */
    @Test
    public void wrongInputGetsItsMessage() throws Exception {
        View settings = Host.openSettings(activity);
        String email = register(settings);
        settings.findViewById(R.id.logout).performClick();
        Host.settle();

        // The empty-password toast is compared after trim(), unlike assertToast's exact match.
        logIn(settings, email, "");
        assertEquals(activity.getString(R.string.err_pwd_empty), ShadowToast.getTextOfLatestToast().trim());
        // The LOGIN dialog stays open after each error, so only the password is replaced and the
        // typed address stays.
        submit("LOGIN", R.id.password, "wrong12");
        assertToast(R.string.err_invalid_login_credentials);
        // A fresh address that was never registered, so this is the unknown-user case.
        submit("LOGIN", R.id.email, newEmail(), R.id.password, PASSWORD);
        assertToast(R.string.err_invalid_login_credentials);
        // Failed logins leave the dialog open and store no username.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LOGIN"));
        assertNull(AppContext.prefs().getAuthUsername());

        settings.findViewById(R.id.register).performClick();
        Host.settle();
        // Registering the address created at the start of this test again must be refused.
        submit("REGISTER", R.id.email, email, R.id.password, PASSWORD, R.id.re_password, PASSWORD);
        assertToast(R.string.err_username_exists);
    }

    private static String newEmail() {
        // The counter plus System.nanoTime() keeps every address unique. The third call in a run,
        // for example, gives "user3.<nanoTime>@example.org".
        return "user" + (++accounts) + "." + System.nanoTime() + "@example.org";
    }

    /**
     * Registers a new address with PASSWORD and asserts the prefs now hold it, so callers start
     * out logged in.
     */
    private String register(View settings) throws Exception {
        String email = newEmail();
        settings.findViewById(R.id.register).performClick();
        Host.settle();
        submit("REGISTER", R.id.email, email, R.id.password, PASSWORD, R.id.re_password, PASSWORD);
        assertEquals(email, AppContext.prefs().getAuthUsername());
        return email;
    }

    /**
     * Asserts nothing itself. Callers check the toast or the prefs afterwards.
     */
    private void logIn(View settings, String email, String password) throws Exception {
        settings.findViewById(R.id.login).performClick();
        Host.settle();
        submit("LOGIN", R.id.email, email, R.id.password, password);
    }

    /** Fills the dialog's fields (id, text, ...) and taps OK. */
    private void submit(String tag, Object... fields) throws Exception {
        View form = dialog(tag);
        // The fields alternate between an Integer view id and the String text for it. (R.id.email,
        // email, R.id.password, PASSWORD) makes two passes, with i = 0 and i = 2.
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        form.findViewById(R.id.ok).performClick();
        Host.settle();
    }

    private View dialog(String tag) {
        return Host.dialog(activity, tag);
    }

    private void assertToast(int message) {
        // Exact match with no trim, so the toast text must equal the resource string.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
