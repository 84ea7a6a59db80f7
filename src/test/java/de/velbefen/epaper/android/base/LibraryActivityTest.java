/*
 * Checks that the launched LibraryActivity offers exactly two tabs, shop first and library second,
 * by reading their labels from its TabLayout.
 */
package de.velbefen.epaper.android.base;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    @Test
    public void launcherShowsShopAndLibraryTabs() throws Exception {
        // The cast fails if Host.launch() brings up any activity other than LibraryActivity.
        LibraryActivity activity = (LibraryActivity) Host.launch().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.shop), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.library), tabs.getTabAt(1).getText().toString());
    }
}
