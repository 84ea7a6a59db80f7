/*
 * Covers the library filter dialog in two ways. The first test opens the dialog from the calendar
 * menu item, takes the activity down as Android does before it kills a background process, and
 * sends the saved state through a Parcel. It then builds a new LibraryActivity from that state and
 * checks that the restored dialog has its extras again. The second test shows the dialog directly
 * and records what its listener receives when the positive button is pressed with nothing else
 * chosen.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The filter dialog (J3) when Android restores it after it ended the app's process in the background. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFilterDialogFragmentTest {

    @Test
    public void openFilterComesBackWithItsPublicationsAfterTheProcessWasEnded() throws Exception {
        Host.backend();
        ActivityController<? extends android.app.Activity> controller = Host.launch();
        Host.settle();
        // The calendar menu item is what opens the filter dialog.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.calendar));
        Host.settle();
        Bundle state = new Bundle();
        // The order pause, stop, save and destroy is the one Android follows before it ends a
        // process in the background. saveInstanceState fills the bundle, including the dialog
        // fragment's state.
        controller.pause().stop().saveInstanceState(state).destroy();

        // the saved state crosses the process boundary as a Parcel
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it has to be rewound or readBundle would find
        // no data.
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle recreate the app's own Parcelable classes when
        // they are read.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // setup(restored) creates, starts and resumes the activity with the saved state, as
        // Android does after a process restart.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup(restored).get();
        Host.settle();
        AlertDialog dialog = (AlertDialog) ((LibraryFilterDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LibraryFilterDialogFragment.TAG)).getDialog();
        // Six entries is the count the test expects once the restored dialog has its publications
        // loaded again.
        assertEquals(6, dialog.<Spinner>findViewById(R.id.extras).getAdapter().getCount());
    }

    @Test
    public void extrasShownWithoutAListFilterByTheYearAlone() throws Exception {
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // Built directly rather than from the menu, so the year and the extras option are set by
        // the test.
        LibraryFilterDialogFragment filter = new LibraryFilterDialogFragment();
        filter.setCurrentYear(2025);
        filter.setShowExtras(true);
        List<String> set = new ArrayList<>();
        // The listener records each call as "year month extras" in a list, so both the number of
        // calls and their values can be checked.
        filter.setOnFilterSetListener((year, month, extras) -> set.add(year + " " + month + " " + extras));
        filter.show(activity.getSupportFragmentManager(), LibraryFilterDialogFragment.TAG);
        Host.settle();

        ((AlertDialog) filter.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // A single call came in, with the year 2025, month -1 and extras null, since only the year
        // was chosen.
        assertEquals("[2025 -1 null]", set.toString());
    }
}
