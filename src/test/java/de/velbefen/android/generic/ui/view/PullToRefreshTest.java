/*
 * Checks that PullToRefresh calls its refresh listener only for a downward drag that is long
 * enough and that starts while its scrolling child reports it cannot scroll up. The child's scroll
 * state is a flag that the test flips between drags. drag() sends a down event, ten evenly spaced
 * moves and an up event to the 320 by 480 px layout and its single child.
 */
package de.velbefen.android.generic.ui.view;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.velbefen.android.generic.ui.view.SwipeRefreshLayoutLegacy.SwipeRefreshLayoutLegacy;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    @Test
    public void pullDownFromTheTopCallsItsListener() {
        // One-element arrays let the anonymous classes below read values that the test method
        // changes, and change values that it reads.
        final boolean[] childAtTop = {false};
        final int[] refreshes = {0};
        PullToRefresh pullToRefresh = new PullToRefresh(RuntimeEnvironment.getApplication());
        pullToRefresh.addView(new View(pullToRefresh.getContext()));
        pullToRefresh.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        // The view is measured and laid out like an on-screen view before any touch event arrives.
        pullToRefresh.layout(0, 0, 320, 480);
        pullToRefresh.setScrollingChild(new PullToRefresh.PullToRefreshScrollingChildInterface() {
            @Override
            public boolean canChildScrollUp() {
                return !childAtTop[0];
            }
        });
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayoutLegacy.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        });

        // childAtTop is still false, so canChildScrollUp returns true and even this long drag is
        // left to the child.
        drag(pullToRefresh, 300); // the child still scrolls up
        assertEquals(0, refreshes[0]);
        childAtTop[0] = true;
        // With the child at the top, 60 px stays below the pull needed to refresh, while the 300
        // px drag below reaches it.
        drag(pullToRefresh, 60); // too short a pull
        assertEquals(0, refreshes[0]);
        drag(pullToRefresh, 300);
        assertEquals(1, refreshes[0]);
    }

    private static void drag(View view, int distance) {
        // Every event shares downTime 0 and x = 100, and only y changes, so the gesture is purely
        // vertical.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int step = 1; step <= 10; step++) {
            // Integer arithmetic multiplies before dividing: for a distance of 60 this gives y =
            // 106, 112 … 160, and step 10 lands exactly on the full distance.
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, 100, 100 + distance * step / 10, 0));
        }
        // The up event repeats the last position, so the release happens at the full pull.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
    }
}
