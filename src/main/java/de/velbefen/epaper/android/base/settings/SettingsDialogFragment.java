/*
 * Builds a settings dialog whose pages sit in a pager: an overview page, an order history page and
 * a bookmarks page, each added to the adapter under the name of a Fragments constant. Pages are
 * switched through the SettingsDialogFragmentInterface callback handed to the overview and order
 * history pages, and each switch also queues a return-to-overview action. The dialog's key
 * listener takes the newest queued action on a back release and runs it, so pages can push their
 * own back steps with addBackRunnable. The page-change listener maps the selected position back to
 * a Fragments constant to set the headline and tells the incoming and outgoing pages about their
 * visibility.
 */
package de.velbefen.epaper.android.base.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.PagerAdapter;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.bookmarks.BookmarksDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractRightDialogFragment;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.ui.pager.Pager;

import java.util.LinkedList;

/**
 * Dialog for showing all settings supported by the app. Displays the required views (e.g. list, about) reachable via Pager depending on the selection on the main menu.
 * 
 */
public class SettingsDialogFragment extends AbstractRightDialogFragment {

    public static final String TAG = SettingsDialogFragment.class.getCanonicalName();

    /**
     * Stack of back actions: the key listener takes entries from the end, so the most recently
     * added one runs first. Both switchFragment and addBackRunnable append to it.
     */
    private LinkedList<Runnable> backButtonCurrentRunnables = new LinkedList<Runnable>();

    /**
     * One shared action that returns the pager to the overview page; it is created in onCreateView
     * and appended again by every switchFragment call.
     */
    private Runnable backButtonDefaultRunnable;

    private PagerAdapter pagerAdapter;

    /**
     * Page currently shown. onPageSelected calls onFragmentGone on it without a null check, so it
     * must be set before the first page change; onCreateView sets it to the overview page.
     */
    private SettingsPagerFragmentInterface currentFragment;

    /**
     * Page identities: the constant names are the tags the pages are added under, and valueOf maps
     * a tag back to the headline string resource.
     */
    public static enum Fragments {

        FRAGMENT_MAIN(R.string.settings),
        FRAGMENT_LIST_ORDER_HISTORY(R.string.order_history),
        FRAGMENT_BOOKMARKS(R.string.bookmarks);

        private int headline;

        private Fragments(int headline) {
            this.headline = headline;
        }

        public int headline() {
            return headline;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = getRoot(R.layout.settings_dialog_fragment, inflater, container);
        ViewGroup innerRoot = (ViewGroup) root.findViewById(R.id.root);
        setViews(root, innerRoot);
        final TextView headline = (TextView) root.findViewById(R.id.settings_headline);

        backButtonDefaultRunnable = new Runnable() {
            @Override
            public void run() {
                // toString is not overridden in Fragments, so it returns the same constant name
                // that addItem used as the tag.
                pagerAdapter.setCurrentItemByFragmentTag(Fragments.FRAGMENT_MAIN.toString());
            }
        };

        Pager pager = (Pager) root.findViewById(R.id.pager);
        setMainContentDefaultHeight(pager);
        // The child fragment manager is used because the pages are nested inside this dialog
        // fragment.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity(), pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                String tag = pagerAdapter.getTagByPosition(position);

                // valueOf throws IllegalArgumentException for a tag that is not a Fragments
                // constant name; every page added below uses such a name.
                Fragments fragmentTag = Fragments.valueOf(tag);
                headline.setText(fragmentTag.headline());

                pagerAdapter.onPageSelected(position);

                // The cast requires every page, including the bookmarks page, to implement
                // SettingsPagerFragmentInterface. The new page is marked visible before the old
                // one is marked gone, and only then does currentFragment move on.
                SettingsPagerFragmentInterface fragment = (SettingsPagerFragmentInterface) pagerAdapter.getItem(position);
                fragment.onFragmentVisible();
                currentFragment.onFragmentGone();
                currentFragment = fragment;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setScrollingAllowed(false);

        SettingsDialogFragmentInterface settingsDialogInterface = new SettingsDialogFragmentInterface() {

            @Override
            public void switchFragment(Fragments fragment) {
                pagerAdapter.setCurrentItemByFragmentTag(fragment.toString());
                // Every switch pushes the default back action, so back from any page returns to
                // the overview. Two switches push it twice.
                backButtonCurrentRunnables.add(backButtonDefaultRunnable);
            }

            @Override
            public void addBackRunnable(Runnable runnable) {
                backButtonCurrentRunnables.add(runnable);
            }

        };

        // alle fragments anlegen und erzeugte fragments mit view-callback interface laden
        SettingsFragmentOverview settingsFragmentMain = AppContext.modConfig().getSettingsFragmentOverview();
        // The overview is the first page and no page change has fired yet, so it is marked visible
        // directly; onPageSelected handles every later change.
        currentFragment = settingsFragmentMain;
        currentFragment.onFragmentVisible();
        settingsFragmentMain.setSettingsDialogFragmentInterface(settingsDialogInterface);
        pagerAdapter.addItem(settingsFragmentMain, Fragments.FRAGMENT_MAIN.name());

        SettingsFragmentListOrderHistory settingsFragmentListOrderHistory = new SettingsFragmentListOrderHistory();
        settingsFragmentListOrderHistory.setSettingsDialogFragmentInterface(settingsDialogInterface);
        pagerAdapter.addItem(settingsFragmentListOrderHistory, Fragments.FRAGMENT_LIST_ORDER_HISTORY.name());

        // The bookmarks page gets no settings callback, so it cannot add back actions of its own.
        BookmarksDialogFragment bookmarksDialogFragment = new BookmarksDialogFragment(false);
        bookmarksDialogFragment.setShowHeadline(false);
        pagerAdapter.addItem(bookmarksDialogFragment, Fragments.FRAGMENT_BOOKMARKS.name());

        // tracking für das öffnen der einstellungen
        AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_SHOWN);

        // Back button handling: runs the most recently added back runnable
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Stays false for the down event, for other keys and for an empty stack, so in
                // those cases the dialog's own key handling applies, including its default back
                // behaviour.
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && backButtonCurrentRunnables.size() != 0) {
                        Runnable doOnBackPressed = backButtonCurrentRunnables.getLast();
                        if (doOnBackPressed != null) {
                            // remove(Object) deletes the first equal entry, which is not always
                            // the last one: with the default action queued twice, the earlier copy
                            // is removed. Either way the stack shrinks by exactly one.
                            backButtonCurrentRunnables.remove(doOnBackPressed);
                            doOnBackPressed.run();
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });

        return root;

    }

    @Override
    public void onStart() {
        super.onStart();
        // IOL start tracking for the settings view, paired with the stop call in onStop.
        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SETTINGS);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SETTINGS);
        super.onStop();
    }

    /**
     * Callback interface from the {@link SettingsPagerFragmentInterface}s for custom button handling.
     */
    public interface SettingsDialogFragmentInterface {

        /**
         * Switch the current pager page to the given fragment.
         * 
         * @param fragment
         *            Fragment to display
         */
        void switchFragment(Fragments fragment);

        /**
         * Add a custom backbutton handling.
         * 
         * @param runnable
         *            Runnable that will be executed when the back button is pressed.
         */
        void addBackRunnable(Runnable runnable);

    }

}
