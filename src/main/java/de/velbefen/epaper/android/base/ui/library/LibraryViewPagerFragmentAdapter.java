/*
 * Backs a ViewPager with the library and shop pages in the order given to setItems, mapping each
 * FragmentType to a new fragment, a page title and an index. getItem builds fresh fragments for
 * the pager, while getFragment looks up one already held by the FragmentManager. Until setItems is
 * called the pager has no pages.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.velbefen.epaper.android.base.LibraryFragmentLocal;
import de.velbefen.epaper.android.base.LibraryFragmentShop;
import de.velbefen.epaper.android.base.R;

import java.util.List;

public class LibraryViewPagerFragmentAdapter extends FragmentPagerAdapter {

    private List<FragmentType> items;
    private final FragmentManager fm;
    private final Context context;

    public LibraryViewPagerFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the list, or any position before setItems, yields null instead of
        // throwing.
        if (items == null || position >= items.size()) {
            return null;
        }
        switch (items.get(position)) {
            case LOCAL:
                return new LibraryFragmentLocal();
            case SHOP:
                return new LibraryFragmentShop();
            default:
                return null;
        }
    }

    public Fragment getFragment(int position) {
        if (items == null || position >= items.size()) {
            return  null;
        }
        // Matching is by class over every fragment in the manager, so the first instance of the
        // wanted class is returned whatever its page; break only leaves the switch, and the loop
        // goes on to the next fragment.
        for (Fragment fragment : fm.getFragments()) {
            switch (items.get(position)) {
                case LOCAL:
                    if (fragment instanceof LibraryFragmentLocal) {
                        return fragment;
                    }
                    break;
                case SHOP:
                    if (fragment instanceof LibraryFragmentShop) {
                        return fragment;
                    }
                    break;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public void setItems(List<FragmentType> items) {
        this.items = items;
        // Without this notification the pager keeps its old page count.
        notifyDataSetChanged();
    }

    public int getPositionByType(FragmentType fType) {
        // Gives -1 both when the type is absent and before any items are set.
        return items != null ? items.indexOf(fType) : -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (items == null || position >= items.size()) {
            // Out-of-range positions fall back to the base title.
            return super.getPageTitle(position);
        }
        switch (items.get(position)) {
            case LOCAL:
                return context.getString(R.string.library);
            case SHOP:
                return context.getString(R.string.shop);
            default:
                return super.getPageTitle(position);
        }
    }

    public enum FragmentType {
        LOCAL, SHOP
    }
}
