/*
 * Supplies ViewPager pages from views that a host-supplied factory builds. instantiateItem gets a
 * fresh view, initializes it with its position and adds it to the container. destroyItem removes
 * the view and calls clean on it. The page count changes only through setItemsCount, and each view
 * doubles as its own item key.
 */
package de.velbefen.epaper.android.base.plugins.renderer.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterChildItemInterface;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterItemInterface;

import java.util.ArrayList;
import java.util.List;

public class ReusableItemsViewPagerAdapter<T extends View & ReusableItemsViewPagerAdapterItemInterface> extends PagerAdapter {

    /**
     * Zero until setItemsCount is first called, so the pager starts empty.
     */
    private int count;

    private final ReusableItemsViewPagerAdapterInterface<T>
            reusableItemsViewPagerAdapterInterface;

    public ReusableItemsViewPagerAdapter(ReusableItemsViewPagerAdapterInterface<T> reusableItemsViewPagerAdapterInterface) {
        this.reusableItemsViewPagerAdapterInterface = reusableItemsViewPagerAdapterInterface;
    }

    /**
     * Stores the count and notifies the pager in one step, so the pager re-reads getCount and its
     * items.
     */
    public void setItemsCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    /**
     * Returns the first child whose getPage equals page, or null when none matches; every child
     * must implement the child-item interface or the cast throws.
     */
    public T getView(ViewGroup container, int page) {
        T view = null;
        for (int i = 0, childCount = container.getChildCount(); i < childCount; i++) {
            View childAt = container.getChildAt(i);
            if (((ReusableItemsViewPagerAdapterChildItemInterface) childAt).getPage() == page) {
                view = (T) childAt;
                break;
            }
        }
        return view;
    }

    /**
     * The cast is unchecked, so a child of another type shows up only where an element is used as
     * T.
     */
    public List<T> getAllViews(ViewGroup container) {
        List<T> res = new ArrayList<>();
        for (int i = 0, childCount = container.getChildCount(); i < childCount; i++) {
            res.add((T) container.getChildAt(i));
        }
        return res;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final T item = reusableItemsViewPagerAdapterInterface.getNewView();
        item.initialize(position);
        container.addView(item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        ((ReusableItemsViewPagerAdapterChildItemInterface) object).clean();
    }

    /**
     * Cleans each child but leaves it attached, unlike destroyItem, which also removes it.
     */
    public void clean(ViewGroup viewPager) {
        for (int i = 0, childCount = viewPager.getChildCount(); i < childCount; i++) {
            ((ReusableItemsViewPagerAdapterChildItemInterface) viewPager.getChildAt(i)).clean();
        }
    }

    /**
     * instantiateItem adds each result to the container, so getNewView must return a new view that
     * has no parent.
     */
    public interface ReusableItemsViewPagerAdapterInterface<T> {
        T getNewView();
    }
}
