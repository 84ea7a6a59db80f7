/*
 * Checks the welcome screen on the first launch: all six of its views are visible, and its login
 * button closes it and opens the login dialog. A second launch in the same test must not show it
 * again. That depends on the first launch having recorded that the screen was already shown.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The welcome screen (J37): on the first start only, with its texts and buttons. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenDialogFragmentTest {

    @Test
    public void showsOnTheFirstStartOnly() throws Exception {
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // On the first launch, the welcome dialog is already present once the activity has
        // settled.
        DialogFragment welcome = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(WelcomeScreenDialogFragment.TAG);
        View screen = welcome.getDialog().getWindow().getDecorView();
        for (int id : new int[] {R.id.headline, R.id.description, R.id.login, R.id.register, R.id.subscribers, R.id.ok}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }

        screen.findViewById(R.id.login).performClick();
        Host.settle();
        // Pressing login closes the welcome screen and shows the dialog tagged with the name of
        // AbstractLibraryDialogFragment.Dialogs.LOGIN.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WelcomeScreenDialogFragment.TAG));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(AbstractLibraryDialogFragment.Dialogs.LOGIN.toString()));

        // The second launch runs in the same test, so the state stored by the first launch is
        // still there.
        activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(WelcomeScreenDialogFragment.TAG));
    }
}
