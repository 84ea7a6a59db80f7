/*
 * Backs a ViewPager with an ordered list of fragment pages and, optionally, a row of TextView tabs
 * that follow the selected page. The pager is passed in at construction. allowTabs must run before
 * the addItem calls whose tabs should appear, and the adapter must be registered as the pager's
 * page-change listener so that onPageSelected can move the selected state. Each addItem appends an
 * Item holding the fragment, its lookup tag and its tab, so an item's list index is both its page
 * index and its tab's click target.
 */
package de.velbefen.epaper.android.base.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Pages in display order; an Item's index is the position used by getItem, by the tab tags and
     * by onPageSelected.
     */
    private List<Item> items = new ArrayList<Item>();
    private Context context;
    /**
     * Parent of the tab views. It is null until allowTabs runs, and while it is null addItem
     * creates no tabs and onPageSelected does nothing.
     */
    private ViewGroup tabsParent;
    private ViewPager pager;

    public PagerAdapter(FragmentManager fm, Context context, ViewPager pager) {
        super(fm);
        this.context = context;
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Tabs are only created by later addItem calls; items already added never get one.
     */
    public void allowTabs(ViewGroup tabsParent) {
        this.tabsParent = tabsParent;
    }

    public void addItem(Fragment fragment, String tag) {
        addItem(fragment, null, -1, tag);
    }

    public void addItem(Fragment fragment, String tabName, int tabViewResource, String tag) {
        Item item = new Item();
        item.fragment = fragment;
        item.tag = tag;
        // A page added without a tab layout (-1) gets no tab.
        if (tabsParent != null && tabViewResource != -1) {
            // Inflating with attachToRoot true appends the tab to tabsParent, so it is read back
            // as the last child; the inflated layout's root must be a TextView for the cast to
            // hold.
            LayoutInflater.from(context).inflate(tabViewResource, tabsParent, true);
            TextView tab = (TextView) tabsParent.getChildAt(tabsParent.getChildCount() - 1);
            tab.setText(tabName);
            // The tag is the position this item is about to take (the size before the add), e.g.
            // the third item gets 2, and the click listener passes that to setCurrentItem.
            tab.setTag(items.size());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem((Integer) v.getTag());
                }
            });
            // Only the first tab is marked selected here; later selection changes come through
            // onPageSelected.
            if (items.size() == 0)
                tab.setSelected(true);
            item.tab = tab;
        }
        items.add(item);
        // Lets the pager see the new count and page.
        notifyDataSetChanged();
    }

    /**
     * Checks every item and moves the pager at each tag match, because the loop does not stop;
     * with duplicate tags the last match wins.
     */
    public void setCurrentItemByFragmentTag(String tag) {
        int i = 0;
        for (Item item : items) {
            if (item.tag != null && tag.equals(item.tag)) {
                this.pager.setCurrentItem(i);
            }

            i++;
        }
    }

    public String getCurrentFragmentTag() {
        return this.getTagByPosition(pager.getCurrentItem());
    }

    /**
     * Position must lie in 0..getCount()-1, otherwise ArrayList.get throws.
     */
    public String getTagByPosition(int position) {
        Item item = items.get(position);

        return item == null ? null : item.tag;
    }

    @Override
    public Fragment getItem(int position) {
        Item item = items.get(position);
        return item == null ? null : item.fragment;
    }

    /**
     * Clears and drops the items list and releases the context and pager; tabsParent is kept.
     */
    public void unbind() {
        items.clear();
        items = null;
        context = null;
        pager = null;
    }

    // OnPageChangeListener

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Deselects every tab and then selects the one at position, so at most one tab ends up
        // selected.
        if (tabsParent != null) {
            for (Item item : items) {
                if (item.tab != null)
                    item.tab.setSelected(false);
            }

            Item item = items.get(position);
            if (item != null && item.tab != null)
                item.tab.setSelected(true);
        }
    }

    // models

    public static class Item {
        public Fragment fragment;
        public TextView tab;
        public String tag;
    }
}
