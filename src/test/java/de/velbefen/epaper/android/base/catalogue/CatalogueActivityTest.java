package de.velbefen.epaper.android.base.catalogue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.menu;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.next;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.openFromLibrary;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue of an issue's articles (J13) and the lite issue's articles (J14). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AbstractRenderActivityTest.PageWebView.class)
public class CatalogueActivityTest {

    @Test
    public void catalogueListsTheArticlesAndATapGoesToItsPage() throws Exception {
        Activity reader = openFromLibrary(122501).get();
        menu(reader, R.id.catalogue);
        Intent started = shadowOf(reader).peekNextStartedActivityForResult().intent;
        Activity catalogue = next(reader).get();

        ExpandableListView list = catalogue.findViewById(R.id.list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Practice", ((TextView) list.getExpandableListAdapter().getGroupView(2, false, null, list)).getText().toString());
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 0);
        settle();
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        assertEquals("Smart home security", ((TextView) list.getChildAt(child - list.getFirstVisiblePosition()).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(child - list.getFirstVisiblePosition()), child, 0);

        shadowOf(reader).receiveResult(started, shadowOf(catalogue).getResultCode(), shadowOf(catalogue).getResultIntent());
        settle();
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }
}
