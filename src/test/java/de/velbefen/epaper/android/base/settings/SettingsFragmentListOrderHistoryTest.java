/*
 * Tests of the order history page in the settings dialog, which openOrderHistory reaches through
 * the options menu. The first test registers a fresh account through the welcome and register
 * dialogs, adds a purchase to it on the backend and checks the single row and the shop detail
 * screen its tap starts. The second combines a print subscription with an issue downloaded before
 * launch, then follows the subscription row into its issues and back.
 */
package de.velbefen.epaper.android.base.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.cyvidex.base.epaper.android.plugins.renderer.html.HtmlActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.SubscribersLibraryDialogFragmentTest;
import de.velbefen.epaper.android.base.fragmentDialogs.WelcomeScreenDialogFragment;
import de.velbefen.epaper.android.base.util.Cfg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Order history (J33): the purchases of the account from the stand-in, and where a tap on one leads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentListOrderHistoryTest {

    @Test
    public void listsThePurchaseOfTheLoggedInAccountAndOpensItsDetail() throws Exception {
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // nanoTime makes the address unique per run, so registration creates a new account with no
        // earlier purchases.
        String email = "buyer." + System.nanoTime() + "@example.org";
        Host.dialog(activity, WelcomeScreenDialogFragment.TAG).findViewById(R.id.register).performClick();
        Host.settle();
        View form = Host.dialog(activity, "REGISTER");
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.re_password)).setText("secret1");
        form.findViewById(R.id.ok).performClick();
        Host.settle();
        // The purchase is added after registration and before the list is opened, so the list's
        // load is the first to see it.
        Host.backend().addPurchase(email, 112501);

        ListView list = openOrderHistory(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Magazine 11 - January 2025", text(list, 0, R.id.name));
        // An issue not on the device offers the download label on its button.
        assertEquals(activity.getString(R.string.download_indifferent), text(list, 0, R.id.button));

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the detail activity named by the mod
        // config is built from it.
        Activity detail = Robolectric.buildActivity(((Class<?>) AppContext.modConfig().getShopDetailActivity()).asSubclass(Activity.class), intent).setup().get();
        Host.settle();
        assertEquals("Magazine 11 - January 2025", ((TextView) detail.findViewById(R.id.name)).getText().toString());
    }

    /** A downloaded issue opens in the reader; a print subscription is a group that opens its issues, back closes it. */
    @Test
    public void downloadedIssueOpensTheReaderAndAGroupItsIssues() throws Exception {
        // A code that changes between runs; a remainder of 1234567, for example, gives 21234567.
        String code = String.valueOf(20000000 + System.nanoTime() % 70000000);
        Host.backend().addSubscriber(code, "Muster");
        // The issue is downloaded before launch, so its row offers open instead of download.
        Host.downloadIssue(112502, Cfg.DownloadVariant.FULL);
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        SubscribersLibraryDialogFragmentTest.subscribeFromWelcomeScreen(activity, code, "Muster");

        ListView list = openOrderHistory(activity);
        // Two rows: the subscription group at 0 and the downloaded issue at 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Magazine 11 - February 2025", text(list, 1, R.id.name));
        assertEquals(activity.getString(R.string.open), text(list, 1, R.id.button));
        shadowOf(list).performItemClick(1);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        // The reader intent is resolved through the package manager to the activity that would
        // handle it.
        assertEquals(HtmlActivity.class.getName(), activity.getPackageManager().resolveActivity(reader, 0).activityInfo.name);

        assertEquals("Print subscription " + code, text(list, 0, R.id.name));
        shadowOf(list).performItemClick(0);
        // Tapping the group replaces the list's rows with the group's four issues in the same list
        // view.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Magazine 11 - February 2025", text(list, 0, R.id.name));
        assertEquals(activity.getString(R.string.open), text(list, 0, R.id.button));
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG);
        // Back on the settings dialog leaves the group and brings the two top rows back, rather
        // than closing the dialog.
        settings.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, list.getAdapter().getCount());
    }

    private static ListView openOrderHistory(FragmentActivity activity) throws InterruptedException {
        // The settings menu item opens the settings dialog fragment.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Host.settle();
        View settings = Host.dialog(activity, SettingsDialogFragment.TAG);
        settings.findViewById(R.id.order_history).performClick();
        Host.settle();
        // The headline switches to the order history title once the page is shown.
        assertEquals(activity.getString(R.string.order_history), ((TextView) settings.findViewById(R.id.settings_headline)).getText().toString());
        ListView list = null;
        // The page is a child fragment of the settings dialog, so it is looked up in that dialog's
        // child fragment manager.
        for (android.support.v4.app.Fragment page : activity.getSupportFragmentManager().findFragmentByTag(SettingsDialogFragment.TAG)
                .getChildFragmentManager().getFragments()) {
            if (page instanceof SettingsFragmentListOrderHistory) {
                list = page.getView().findViewById(R.id.list);
            }
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static String text(ListView list, int position, int id) {
        // getView with no view to reuse builds a new row, so the text reflects the adapter's
        // current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

}
