/*
 * Checks in Robolectric that a PagerAdapter given a tab strip through allowTabs still counts a
 * page added with addItem but adds no child view to that strip. It uses a bare FragmentActivity, a
 * new ViewPager and a plain LinearLayout as the strip.
 */
package de.velbefen.epaper.android.base.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The pager of the settings dialog (J31) with a tab strip. */
@RunWith(RobolectricTestRunner.class)
public class PagerAdapterTest {

    @Test
    public void pageAddedWithoutATabLayoutGetsNoTab() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout tabs = new LinearLayout(activity);
        PagerAdapter adapter = new PagerAdapter(activity.getSupportFragmentManager(), activity, new ViewPager(activity));
        adapter.allowTabs(tabs);
        // The page is an empty Fragment titled "overview"; only the count and the strip's children
        // are checked.
        adapter.addItem(new Fragment(), "overview");

        assertEquals(1, adapter.getCount());
        assertEquals(0, tabs.getChildCount());
    }
}
