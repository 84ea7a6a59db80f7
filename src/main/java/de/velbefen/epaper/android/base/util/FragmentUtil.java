/*
 * Each public method builds one dialog fragment, configures it through constructor arguments or
 * setters, and hands it to the private show together with a tag. show runs a single transaction on
 * the activity's support FragmentManager. The tag is the fragment class's own TAG constant, except
 * for the library account and settings dialogs, which use the toString of an
 * AbstractLibraryDialogFragment.Dialogs constant. Short overloads pass fixed defaults on to the
 * full ones, so both forms share one tag.
 */
package de.velbefen.epaper.android.base.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.bookmarks.AddBookmarkDialogFragment;
import de.velbefen.epaper.android.base.bookmarks.BookmarksDialogFragment;
import de.velbefen.epaper.android.base.catalogue.CatalogueDialogFragment;
import de.velbefen.epaper.android.base.catalogue.CatalogueFragmentHelper;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentAdsDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.LibraryFilterDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.SettingsLibraryDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.SubscribersLibraryDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.WebViewDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.WelcomeScreenDialogFragment;
import de.velbefen.epaper.android.base.plugins.downloads.Download;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadDetailDialogFragment;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadsDialogFragment;
import de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager.ChangePasswordLibraryDialogFragment;
import de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager.RegisterLibraryDialogFragment;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;

import java.util.List;
import java.util.Map;

/**
 * Creates the dialog fragments and shows them with the activity's support FragmentManager under
 * their tags. An instance already shown under the same tag is replaced.
 */
public final class FragmentUtil {

    /**
     * DialogFragment.show(ft, tag) adds the fragment and commits ft, so the removal and the add
     * land in one commit. Without the remove, a second call with the same tag would add another
     * instance beside the first one.
     */
    private static void show(FragmentActivity activity, DialogFragment fragment, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // This is null the first time a tag is shown, and then the transaction only adds.
        Fragment previous = fm.findFragmentByTag(tag);
        if (previous != null) {
            ft.remove(previous);
        }
        fragment.show(ft, tag);
    }

    // catalogue

    public static Bundle createCatalogueArgs(boolean groupsOnly, boolean showIcon, boolean showHeader, boolean keepOpenedAfterOrientationChange, int expandedGroupPosition) {
        // The bundle is public so a caller can build the same arguments itself. The keys are
        // CatalogueFragmentHelper's constants, so they match the names that class defines.
        Bundle args = new Bundle();
        args.putBoolean(CatalogueFragmentHelper.ARG_GROUPS_ONLY, groupsOnly);
        args.putBoolean(CatalogueFragmentHelper.ARG_SHOW_ICON, showIcon);
        args.putBoolean(CatalogueFragmentHelper.ARG_SHOW_HEADER, showHeader);
        args.putBoolean(CatalogueFragmentHelper.ARG_KEEP_OPENED_AFTER_ORIENTATION_CHANGE, keepOpenedAfterOrientationChange);
        args.putInt(CatalogueFragmentHelper.ARG_EXPANDED_GROUP_POSITION, expandedGroupPosition);
        return args;
    }

    public static void showCatalogueFragment(FragmentActivity activity, boolean groupsOnly, boolean showIcon, boolean showHeader, boolean keepOpenedAfterOrientationChange) {
        CatalogueDialogFragment fragment = new CatalogueDialogFragment();
        // The expanded group is fixed at 0 here. A caller that needs another position has to build
        // the bundle with createCatalogueArgs and show the fragment itself.
        fragment.setArguments(createCatalogueArgs(groupsOnly, showIcon, showHeader, keepOpenedAfterOrientationChange, 0));
        show(activity, fragment, CatalogueDialogFragment.TAG);
    }

    /**
     * Without header, not kept opened after an orientation change.
     */
    public static void showCatalogueFragment(FragmentActivity activity, boolean groupsOnly, boolean showIcon) {
        // For example, showCatalogueFragment(a, true, false) becomes groupsOnly true, showIcon
        // false, showHeader false, keepOpened false, and expanded group 0.
        showCatalogueFragment(activity, groupsOnly, showIcon, false, false);
    }

    // bookmarks

    public static void showBookmarksFragment(FragmentActivity activity, boolean canInsertNew) {
        // The flag goes in through the constructor rather than an arguments bundle.
        show(activity, new BookmarksDialogFragment(canInsertNew), BookmarksDialogFragment.TAG);
    }

    public static void showAddBookmarkFragment(FragmentActivity activity, String documentTitle, Bookmark bookmark) {
        // Both add-bookmark overloads use the same tag, so either one replaces an add-bookmark
        // dialog that is already open.
        show(activity, new AddBookmarkDialogFragment(documentTitle, bookmark), AddBookmarkDialogFragment.TAG);
    }

    public static void showAddBookmarkFragment(FragmentActivity activity, String documentTitle, Bookmark bookmark, String articleTitle) {
        show(activity, new AddBookmarkDialogFragment(documentTitle, bookmark, articleTitle), AddBookmarkDialogFragment.TAG);
    }

    // account

    public static void showLoginFragment(FragmentActivity activity, DialogFragment fragment) {
        // The caller supplies the login fragment, so any login implementation can be shown. Only
        // its default tag is fixed here.
        showLoginFragment(activity, fragment, AbstractLibraryDialogFragment.Dialogs.LOGIN.toString());
    }

    /**
     * With a custom tag, this login dialog replaces only fragments under that tag and can sit
     * beside one under the LOGIN tag.
     */
    public static void showLoginFragment(FragmentActivity activity, DialogFragment fragment, String tag) {
        show(activity, fragment, tag);
    }

    public static void showRegisterFragment(FragmentActivity activity) {
        // The tag is the enum constant's toString, so the register dialog and the other account
        // dialogs have distinct tags.
        show(activity, new RegisterLibraryDialogFragment(), AbstractLibraryDialogFragment.Dialogs.REGISTER.toString());
    }

    public static void showChangePasswordFragment(FragmentActivity activity) {
        show(activity, new ChangePasswordLibraryDialogFragment(), AbstractLibraryDialogFragment.Dialogs.CHANGE_PASSWORD.toString());
    }

    public static void showSubscribersFragment(FragmentActivity activity) {
        show(activity, new SubscribersLibraryDialogFragment(), AbstractLibraryDialogFragment.Dialogs.SUBSCRIBERS.toString());
    }

    // settings

    public static void showSettingsDialogFragment(FragmentActivity activity) {
        // This dialog and the one from showSettingsFragment are different classes with different
        // tags. Showing one therefore never removes the other.
        show(activity, new SettingsDialogFragment(), SettingsDialogFragment.TAG);
    }

    public static void showSettingsFragment(FragmentActivity activity) {
        show(activity, new SettingsLibraryDialogFragment(), AbstractLibraryDialogFragment.Dialogs.SETTINGS.toString());
    }

    public static void showDevelopmentFragment(FragmentActivity activity) {
        // The development dialog and the development ads dialog each have their own TAG, so they
        // replace only themselves.
        show(activity, new DevelopmentDialogFragment(), DevelopmentDialogFragment.TAG);
    }

    public static void showDevelopmentAdsFragment(FragmentActivity activity) {
        show(activity, new DevelopmentAdsDialogFragment(), DevelopmentAdsDialogFragment.TAG);
    }

    public static void showWelcomeScreenFragment(FragmentActivity activity) {
        // Shown like the others: an open welcome screen under the same TAG is removed first.
        show(activity, new WelcomeScreenDialogFragment(), WelcomeScreenDialogFragment.TAG);
    }

    // library

    /**
     * A month or year of -1 leaves that spinner hidden; null items leave the extras spinner hidden.
     */
    public static void showLibraryFilterFragment(FragmentActivity activity, int month, int year, LibraryFilterItem currentItem, LibraryFilterItem[] items, LibraryFilterDialogFragment.OnFilterSetListener listener) {
        // A setter is skipped for -1, so the fragment keeps whatever state it starts with for that
        // field. Passing month -1 with a real year calls only setCurrentYear.
        LibraryFilterDialogFragment fragment = new LibraryFilterDialogFragment();
        if (month != -1) {
            fragment.setCurrentMonth(month);
        }
        if (year != -1) {
            fragment.setCurrentYear(year);
        }
        if (items != null) {
            // currentItem is passed only when items is non-null, and may itself be null.
            fragment.setCurrentExtras(currentItem, items);
        }
        // The listener is set in every case, null included.
        fragment.setOnFilterSetListener(listener);
        show(activity, fragment, LibraryFilterDialogFragment.TAG);
    }

    // web

    public static void showWebFragment(FragmentActivity activity, String url) {
        // The type stays at the fragment's default.
        show(activity, new WebViewDialogFragment(url), WebViewDialogFragment.TAG);
    }

    public static void showWebFragment(FragmentActivity activity, String url, WebViewDialogFragment.Type type) {
        WebViewDialogFragment fragment = new WebViewDialogFragment(url);
        // setType runs before show, so the type is already set when the fragment is added.
        fragment.setType(type);
        show(activity, fragment, WebViewDialogFragment.TAG);
    }

    // downloads

    /**
     * The link of a single software download, shown in a web view.
     */
    public static void showDownloadsWebFragment(FragmentActivity activity, String url) {
        // This goes through the plain web dialog, so it shares WebViewDialogFragment.TAG and
        // replaces any web page already open.
        showWebFragment(activity, url);
    }

    public static void showDownloadsFragment(FragmentActivity activity, Map<Integer, Map<String, List<Download>>> data) {
        DownloadsDialogFragment fragment = new DownloadsDialogFragment();
        // The map is handed to the fragment before show adds it.
        fragment.setData(data);
        show(activity, fragment, DownloadsDialogFragment.TAG);
    }

    public static void showDownloadDetailFragment(FragmentActivity activity, Download download) {
        // The two detail overloads take either the Download itself or its id. They share one tag,
        // so only one detail dialog is open at a time.
        show(activity, new DownloadDetailDialogFragment(download), DownloadDetailDialogFragment.TAG);
    }

    public static void showDownloadDetailFragment(FragmentActivity activity, String downloadId) {
        show(activity, new DownloadDetailDialogFragment(downloadId), DownloadDetailDialogFragment.TAG);
    }

    /**
     * Only static helpers, so there are no instances.
     */
    private FragmentUtil() {
    }
}
