/*
 * Shows a downloaded document as swipeable pages in a ViewPager, with configured ad pages mixed
 * in, a thumbnail strip of page shortcuts and a toolbar that fade in and out together, and single
 * or double page layouts chosen by orientation and tabs. Three page numbers are in use: the pager
 * position counted from 1 including ads (currentPageNumber once the pages are built), the content
 * page number taken from a page's content index, and the single page number of the printed issue.
 * The static converters and getAbsolutePageNumberFromContentPageNumber translate between these
 * numbers. Intents, saved state, bookmarks, catalogue picks and in-page links all resolve to a
 * content page and end in directlySelectNewPage. Subclasses supply the layout, the pager adapter
 * and openPage, which fills each view once setupNewView's initialize listener has built its
 * PageHolder.
 */
package de.velbefen.epaper.android.base.plugins.renderer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.TextView;

import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.android.generic.util.DeprecatedAndroid;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.DocumentPageThumbsAdapter;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.Page;
import de.velbefen.epaper.android.base.bookmarks.BookmarksDialogFragment;
import de.velbefen.epaper.android.base.catalogue.CatalogueFragmentInterface;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.link.Link;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.renderer.adapter.ReusableItemsViewPagerAdapter;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterItemInterface;
import de.velbefen.epaper.android.base.search.SearchResultsActivity;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.ui.horizontalListView.HorizontalListView;
import de.velbefen.epaper.android.base.util.ActivityUtil;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;
import de.velbefen.epaper.android.base.util.Serializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"PMD"})
public abstract class AbstractRenderActivity<T extends RendererViewInterface> extends AppCompatActivity implements BookmarksDialogFragment.BookmarksDialogFragmentInterface, CatalogueFragmentInterface {

    // Request code for the phone catalogue activity; onActivityResult reads the chosen page back.
    public static final int REQUEST_CODE_CATALOGUE = 1;

    // Keys of the saved instance state. SIS_PAGE holds the content page number rather than the
    // pager position, and SIS_WAS_DOUBLE_PAGE_SHOWN holds the layout that number was counted in,
    // so a restore after rotation can convert it.
    private static final String SIS_SHOW_IL = "SIS_SHOW_IL";
    private static final String SIS_MODE = "SIS_MODE";
    private static final String SIS_SEARCH_QUERY = "SIS_SEARCH_QUERY";
    private static final String SIS_SHOW_BARS = "SIS_SHOW_BARS";
    private static final String SIS_PAGE = "SIS_PAGE";
    private static final String SIS_WAS_DOUBLE_PAGE_SHOWN = "SIS_WAS_DOUBLE_PAGE_SHOWN";

    // Count of single pages, taken from the number of thumbnails each time initPages runs. It is
    // static so the static helpers can read it, and the document built most recently by any
    // instance sets it for every instance.
    protected static int numberOfPages;

    protected UiComponentContext uiComponentContext;

    protected Document document;
    protected AbstractFileDocument fileDocument;
    /**
     * name of searched query - if any made
     */
    protected String searchedQuery;
    // Bookmark waiting to be handed to a view; setupNewView's initialize listener passes it to the
    // first view built on its page and then clears it.
    protected Bookmark bookmark;
    // Id of the article the views should highlight; -1 when the intent carries none.
    protected long highlightedArticleId;
    /**
     * counted from 1; position in the pager, including ad pages
     */
    protected int currentPageNumber = 1;
    // Whether the interactive layer is shown; the menu item flips it, and it is re-applied to the
    // loaded views after each page selection.
    protected boolean showIL = false;
    // AUTO until a tab picks SINGLE or DOUBLE; in landscape, AUTO and DOUBLE both show double
    // pages.
    protected Mode mode = Mode.AUTO;
    /**
     * pages shown in the pager, including ad pages
     **/
    protected List<Page> pages;
    // Created by the subclass in initAdapter; initPages tells it how many items the pages list
    // holds.
    protected ReusableItemsViewPagerAdapter<?> pagerAdapter;
    protected AlphaAnimation showBarsAnimation;
    protected AlphaAnimation hideBarsAnimation;
    // Holds only content pages, so a strip position is a content index, not a pager position.
    protected DocumentPageThumbsAdapter pageShortcutsAdapter;
    protected ViewPager pager;
    protected HorizontalListView pageShortcutsRoot;
    protected PagerListener pagerListener;
    protected TextView toast;

    // Layout the current pages were built for; it is saved with the state and compared on restore
    // to convert the saved page number.
    protected boolean wasDoublePageShown;

    private AppBarLayout toolbarRoot;
    private TabLayout tabLayout;

    // page is counted in the current layout. With 8 single pages in double mode, page 5 gives
    // doublePage2Single 8, equal to the count, so it is last; in single mode page 8 matches the
    // count directly. Page 1 is always first.
    public static boolean isPageFirstOrLast(final int page, final Mode mode) {
        return isPageFirst(page) || (isDoublePageShown(mode) && doublePage2Single(page) == getSinglePageCount()) || page == getSinglePageCount();
    }

    public static boolean isPageFirst(final int page) {
        return page == 1;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.debug("HtmlActivity - onSaveInstanceState()");
        Log.debug("HtmlActivity - onSaveInstanceState() - isDoublePageShown(mode): " + wasDoublePageShown);

        outState.putBoolean(SIS_SHOW_IL, showIL);
        outState.putString(SIS_MODE, mode.name());
        outState.putString(SIS_SEARCH_QUERY, searchedQuery);
        outState.putBoolean(SIS_WAS_DOUBLE_PAGE_SHOWN, wasDoublePageShown);
        // The strip's visibility stands for both bars; onRestoreInstanceState applies it to the
        // toolbar as well.
        outState.putInt(SIS_SHOW_BARS, pageShortcutsRoot.getVisibility());
        // The content page number is saved, not the pager position; onCreate converts it between
        // layouts and initPages maps it back to a pager position.
        outState.putInt(SIS_PAGE, getContentCurrentPageNumber());
    }

    // Order matters here. The layout must exist before any view lookup, handleIntent must set
    // document and fileDocument before they are checked, the adapter must be set before initPages
    // hands it the page count, and wasDoublePageShown is read only after the pages are built.
    // Subclasses hook in through initLayout first and doOnPostCreate last.
    @Override
    @SuppressWarnings({"PMD.EmptyIfStmt", "PMD.DataflowAnomalyAnalysis"})
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("AbstractRenderActivity - onCreate()");

        initLayout();

        toolbarRoot = (AppBarLayout) findViewById(R.id.toolbar_root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Phones in landscape get no up button, home icon or logo.
            boolean showActionBar = !(AppContext.isLandscape() && AppContext.isPhone());
            actionBar.setDisplayHomeAsUpEnabled(showActionBar);
            actionBar.setHomeButtonEnabled(showActionBar);

            ActivityUtil.setupActionBar(actionBar);

            actionBar.setDisplayUseLogoEnabled(showActionBar);
            actionBar.setDisplayShowHomeEnabled(showActionBar);

            // The bars start hidden; onRestoreInstanceState or a tap on a page shows them.
            toolbarRoot.setVisibility(View.GONE);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Tabs exist only in landscape with the resource flag on. Their order, SINGLE then
            // DOUBLE, matches the Mode ordinals that toggleModeButton uses as tab positions.
            if (AppContext.isLandscape() && getResources().getBoolean(R.bool.renderer_action_bar_show_tabs)) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.single_page).setTag(Mode.SINGLE));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.double_page).setTag(Mode.DOUBLE));
                tabLayout.setOnTabSelectedListener(new TabListener());
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // Created before the availability check, so onDestroy can unbind it even when the activity
        // finishes early.
        uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.HTML);

        handleIntent(getIntent());

        // Without the full download, the shop detail opens instead and nothing below runs, which
        // leaves the pager and the strip unset.
        if (!fileDocument.isAvailable()) {
            IntentUtil.startShopDocumentDetailActivity(this, document);
            finish();
            return;
        }

        // Only dev builds with an overridden online download address show this warning.
        if (AppContext.isDev() && AppContext.prefs().hasHtmlIssueOverriddenDownloadUrl(DevelopmentDialogFragment.HtmlIssueDownloadUrlType.ONLINE)) {
            Util.toastMeLonger(this, "Be aware this is dev version with overridden show url, issue will be shown from: '" + AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOnline() + "'", 5);
        }

        pageShortcutsRoot = (HorizontalListView) findViewById(R.id.page_shortcuts_root);
        pageShortcutsRoot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_BOTTOM_BAR_DIRECT_PAGE_SELECTED);
                // position is the tapped thumbnail counted from 0; adding 1 gives the page passed
                // on, and the loaded views keep their current search query.
                directlySelectNewPage(position + 1, false);
            }
        });

        // Resource default; a restore replaces it with the saved value.
        showIL = getResources().getBoolean(R.bool.renderer_IL_default_state_shown);

        // On restore, the saved content page number replaces the intent's. isDoublePageShown(mode)
        // now reflects the new orientation, so rotating from landscape double to portrait turns
        // double page 3 into single page 4, and the reverse turns single page 5 into double page
        // 3.
        if (savedInstanceState != null) {
            showIL = savedInstanceState.getBoolean(SIS_SHOW_IL, true);
            currentPageNumber = savedInstanceState.getInt(SIS_PAGE);
            mode = Mode.valueOf(savedInstanceState.getString(SIS_MODE));
            searchedQuery = savedInstanceState.getString(SIS_SEARCH_QUERY);

            // wasDoublePageShown
            boolean wasDoublePageShown = savedInstanceState.getBoolean(SIS_WAS_DOUBLE_PAGE_SHOWN);
            Log.debug("HtmlActivity - savedInstance - wasDoublePageShown: " + wasDoublePageShown);
            Log.debug("HtmlActivity - savedInstance - page: " + currentPageNumber);
            if (wasDoublePageShown && !isDoublePageShown(mode)) {
                Log.debug("HtmlActivity - savedInstance - double to single");
                currentPageNumber = doublePage2Single(currentPageNumber);
            } else if (!wasDoublePageShown && isDoublePageShown(mode)) {
                Log.debug("HtmlActivity - savedInstance - single to double");
                currentPageNumber = singlePage2Double(currentPageNumber);
            }

            Log.debug("HtmlActivity - savedInstance - page final: " + currentPageNumber);
        }

        // The strip and the toolbar share this fade-in; when it starts, the strip selects the
        // current content page, counted from 0.
        showBarsAnimation = new AlphaAnimation(0, 1);
        showBarsAnimation.setDuration(500);

        showBarsAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                pageShortcutsRoot.setSelectedPosition(getContentCurrentPageNumber() - 1);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });


        // Fade-out that hideBars starts right after setting each bar to GONE.
        hideBarsAnimation = new AlphaAnimation(1, 0);
        hideBarsAnimation.setDuration(500);

        toast = (TextView) findViewById(R.id.toast);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setPageMargin(-1);
        //noinspection NullableProblems
        pagerAdapter = initAdapter();
        pagerListener = new PagerListener();
        // The adapter is attached here and again by initPages after it sets the item count.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pagerListener);

        // root initialization
        initPages(true);

        // Read after initPages, so it records the layout the pages were just built in.
        this.wasDoublePageShown = isDoublePageShown(mode);

        // Subclass work runs last, when the pages, the adapter and the listeners already exist.
        doOnPostCreate(savedInstanceState);
    }

    protected abstract void initLayout();

    protected abstract void doOnPostCreate(Bundle savedInstanceState);

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to GONE when no visibility was saved. As in showBars and hideBars, the toolbar
        // follows the strip only when an action bar exists.
        int pageShortcutsVisibility = savedInstanceState.getInt(SIS_SHOW_BARS, View.GONE);
        ActionBar ab = getSupportActionBar();
        if (pageShortcutsVisibility == View.VISIBLE) {
            if (ab != null) {
                toolbarRoot.setVisibility(View.VISIBLE);
            }
            pageShortcutsRoot.setVisibility(View.VISIBLE);
        } else {
            if (ab != null) {
                toolbarRoot.setVisibility(View.GONE);
            }
            pageShortcutsRoot.setVisibility(View.GONE);
        }
    }

    /**
     * @param intent to handle as possible one with different parameters then current activity intent
     */
    @Override
    @SuppressWarnings({"PMD.DataflowAnomalyAnalysis"})
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // The shown document is kept so the code can tell whether the intent brings another one.
        Document shownDocument = document;
        handleIntent(intent);

        // update activity intent
        setIntent(intent);

        // Another document replaces the pages and the views of the one shown.
        if (document.getRemoteId() != shownDocument.getRemoteId()) {
            initPages(false);
        }

        // handleIntent left a content page number in currentPageNumber, so it is mapped to a pager
        // position here; for the same document the existing pages are reused. Loaded views also
        // receive the intent's search query.
        directlySelectNewPage(getAbsolutePageNumberFromContentPageNumber(currentPageNumber), true);
    }

    // Reads the document, its full-download file adapter and the target page from the intent;
    // onCreate and onNewIntent both call it. The page it leaves in currentPageNumber is a content
    // page number, not yet mapped to a pager position.
    private void handleIntent(final Intent intent) {
        document = (new Document()).fromBundle(intent.getBundleExtra("domain_document"));
        fileDocument = AppContext.fileStorage().getAdapter().getFileDocument(document, Cfg.DownloadVariant.FULL);

        // A missing extra keeps the current value and anything below 1 becomes 1; a bookmark's
        // page then replaces it.
        currentPageNumber = intent.getIntExtra("domain_page", currentPageNumber);
        if (currentPageNumber < 1) {
            currentPageNumber = 1;
        }
        bookmark = intent.getParcelableExtra("domain_bookmark");
        if (bookmark != null) {
            currentPageNumber = bookmark.getPage();
        }

        // The caller can pass a single page to be converted to double pages when they are shown.
        // During onCreate, mode is still AUTO here, so this depends on the orientation alone.
        if (intent.getBooleanExtra("EXTRAS_ALTER_PAGE_IF_DOUBLE", false) && isDoublePageShown(mode)) {
            currentPageNumber = singlePage2Double(currentPageNumber);
        }

        highlightedArticleId = intent.getLongExtra("domain_article_id", -1L);

        //noinspection ConstantConditions
        if (getResources().getBoolean(R.bool.feature_is_search_highlighting_allowed)) {
            // When search highlighting is off, the previous query is kept.
            searchedQuery = intent.getStringExtra("extras_search_query");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.renderer_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (!fileDocument.isCatalogueAvailable()) {
            menu.findItem(R.id.catalogue).setVisible(false);
        }

        // The IL item is shown only when the document has an interactive layer and the resource
        // allows the switch; its check mark and icon follow showIL.
        if (fileDocument.isILAvailable() && getResources().getBoolean(R.bool.renderer_action_bar_show_IL_switch)) {
            if (showIL) {
                menu.findItem(R.id.interactive_layer).setChecked(true);
            }
        } else {
            menu.findItem(R.id.interactive_layer).setVisible(false);
        }

        MenuItem menuItemIL = menu.findItem(R.id.interactive_layer);
        if (menuItemIL != null) {
            toggleILButton(menuItemIL);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_APP_LOGO_TAPED);
            finish();
            result = true;
        } else if (itemId == R.id.interactive_layer) {
            AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_TOGGLE_IL);
            showIL = !showIL;
            toggleILButton(item);
            doToggleIL(showIL);
            result = true;
        } else if (itemId == R.id.catalogue) {
            AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_OPEN_CATALOGUE);
            // Phones open a separate activity, and its picked page comes back in onActivityResult;
            // other devices show the catalogue as a fragment with resource-driven options.
            if (AppContext.isPhone()) {
                IntentUtil.startCatalogueActivityForResult(this, document, AbstractRenderActivity.REQUEST_CODE_CATALOGUE, Cfg.DownloadVariant.FULL);
            } else {
                FragmentUtil.showCatalogueFragment(this, getResources().getBoolean(R.bool.catalogue_dialog_groups_only), getResources().getBoolean(R.bool.catalogue_dialog_show_icon), getResources().getBoolean(R.bool.catalogue_dialog_show_header), true);
            }
            result = true;
        } else if (itemId == R.id.bookmarks) {
            AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_OPEN_BOOKMARKS);
            FragmentUtil.showBookmarksFragment(this, true);
            result = true;
        } else if (itemId == R.id.search) {
            AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_OPEN_SEARCH);
            IntentUtil.startSearchResultsActivity(this, document, Cfg.DownloadVariant.FULL, SearchResultsActivity.Caller.LOCAL);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void toggleILButton(final MenuItem item) {
        // A distinct icon marks the layer as shown.
        item.setIcon(DeprecatedAndroid.getDrawable(this, showIL ? R.drawable.ic_interactive_layer_4 : R.drawable.ic_interactive_layer));
    }

    // Reacts to a tab selection by reading the Mode stored as the selected tab's tag, and rebuilds
    // only when that Mode differs from the layout shown. Before rebuilding, the current content
    // page is converted: double page 3 becomes single page 4, or single page 5 becomes double page
    // 3, and initPages later maps it to a pager position. Does nothing before onCreate has set
    // pagerListener, or when no tab is selected.
    public final void toggleModeIfNeeded() {
        if (pagerListener != null) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                if (tabLayout != null) {
                    Mode mode = null;
                    int position = tabLayout.getSelectedTabPosition();
                    if (position != TabLayout.Tab.INVALID_POSITION) {
                        TabLayout.Tab tab = tabLayout.getTabAt(position);
                        if (tab != null) {
                            mode = (Mode) tab.getTag();
                        }
                    }
                    if (mode != null) {
                        if (isDoublePageShown(this.mode) && mode == Mode.SINGLE) {
                            this.mode = Mode.SINGLE;
                            currentPageNumber = doublePage2Single(getContentCurrentPageNumber());
                            toggleMode();
                        } else if (!isDoublePageShown(this.mode) && mode == Mode.DOUBLE) {
                            this.mode = Mode.DOUBLE;
                            currentPageNumber = singlePage2Double(getContentCurrentPageNumber());
                            toggleMode();
                        }
                    }
                }
            }
        }
    }

    // pageModeChanged lets the next onPageSelected through even if it lands on the same pager
    // position as before. initPages(true) rebuilds the pages in place and maps the converted
    // content page to a pager position.
    private void toggleMode() {
        pagerListener.pageModeChanged = true;
        wasDoublePageShown = isDoublePageShown(mode);
        initPages(true); // not recreating!!!
        AppContext.flurry().logEvent(Flurry.Event.TAP_ISSUE_VIEW_FULL_TOGGLE_DOUBLE_PAGES);
    }

    // Selects the tab that matches the shown layout, using Mode ordinals as tab positions: SINGLE
    // 0, DOUBLE 1. toggleModeIfNeeded then finds no difference and leaves the pages alone.
    private void toggleModeButton() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            Mode mode = isDoublePageShown(this.mode) ? Mode.DOUBLE : Mode.SINGLE;
            TabLayout.Tab tab = tabLayout.getTabAt(mode.ordinal());
            if (tab != null) {
                tab.select();
            }
        }
    }

    // Tells the loaded view for the given page that it is no longer centered; pages the adapter
    // has not loaded are skipped.
    protected void pageLeavesCentralPosition(final int page) {
        if (pagerAdapter != null) {
            ReusableItemsViewPagerAdapterItemInterface item = pagerAdapter.getView(pager, page);
            if (item != null) {
                item.leaveCenterPosition();
            }
        }
    }

    protected void flipToPage(final int pageNumber) {
        // pageNumber is the pager position counted from 1. Content pages show their textual
        // number, such as 2-3 in double mode, in a toast hidden 3 seconds later; ad pages show
        // nothing.
        Page page = pages.get(pageNumber - 1);

        if (page.getType() != Page.Type.AD) {
            toast.setText(String.format(getString(R.string.page_with_number), (page.getTextualPageNumber())));
            toast.setVisibility(View.VISIBLE);

            // clear it sometimes
            toast.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    // page is a pager position counted from 1, so callers map content pages first with
    // getAbsolutePageNumberFromContentPageNumber. The old page is told it leaves the center before
    // currentPageNumber changes. With updateCurrentViews true, every loaded view receives the
    // current search query.
    protected final void directlySelectNewPage(final int page, final boolean updateCurrentViews) {
        pageLeavesCentralPosition(currentPageNumber);
        Log.debug("HtmlActivity - directlySelectNewPage(), page:" + page);
        currentPageNumber = page;

        pager.setCurrentItem(page - 1);

        if (updateCurrentViews) {
            List<ReusableItemsViewPagerAdapterItemInterface> loadedItemsInAdapter = (List<ReusableItemsViewPagerAdapterItemInterface>) pagerAdapter.getAllViews(pager);
            if (loadedItemsInAdapter != null) {
                for (ReusableItemsViewPagerAdapterItemInterface item : loadedItemsInAdapter) {
                    item.updateSearchedQuery(searchedQuery);
                }
            }
        }
    }

    /**
     * @param singlePage single page, counted from 1
     * @return double page, counted from 1
     */
    public static int singlePage2Double(final int singlePage) {
        // Single 1 gives double 1, singles 2 and 3 give double 2, and single 5 gives double 3:
        // page 1 stands alone, and each later even page pairs with the odd page after it.
        return (int) (Math.floor(((float) singlePage) / 2) + 1);
    }

    /**
     * @param doublePage double page, counted from 1
     * @return single page, counted from 1
     */
    public static int doublePage2Single(final int doublePage) {
        // Returns the left single page: double 1 gives 1, double 2 gives 2, double 3 gives 4.
        return (doublePage == 1 ? 1 : doublePage * 2 - 2);
    }

    /**
     * @param page page in the current mode
     * @return left single page
     */
    protected int getLeftPage(final int page) {
        // Same rule as doublePage2Single in double mode; in single mode the page is returned
        // unchanged.
        int leftPage = page;
        if (isDoublePageShown(mode)) {
            if (page == 1) {
                leftPage = 1;
            } else {
                leftPage = page * 2 - 2;
            }
        }
        return leftPage;
    }

    /**
     * @param page page in the current mode
     * @return right single page
     */
    protected int getRightPage(final int page) {
        // Reads numberOfPages. With 8 single pages, double page 3 gives right page 5, but double
        // page 5 starts at single page 8, the last, so its right page is also 8. Double page 1
        // gives right page 1, equal to its left.
        int rightPage = page;
        if (isDoublePageShown(mode)) {
            if (doublePage2Single(page) == numberOfPages) {
                rightPage = (page - 1) * 2;
            } else {
                rightPage = (page - 1) * 2 + 1;
            }
        }
        return rightPage;
    }

    /**
     * @param currentPage page of issue
     * @return array of shown page(s) -> if showed just one page then array length is 1
     */
    protected int[] getRealPages(final int currentPage) {
        // Equal left and right pages collapse to one entry, so double page 1 or a lone last page
        // yields a single page.
        int[] pages;

        if (isDoublePageShown(mode)) {
            int leftPage = getLeftPage(currentPage);
            int rightPage = getRightPage(currentPage);

            if (leftPage == rightPage) {
                pages = new int[]{leftPage};
            } else {
                pages = new int[]{leftPage, rightPage};
            }

        } else {

            pages = new int[]{currentPage};
        }
        return pages;
    }

    protected String getTextualPageNumber(final int currentPage) {
        int[] pages = getRealPages(currentPage);

        // Gives 3 for one page and 2-3 for a pair.
        return pages.length == 1 ? "" + pages[0]
                : pages.length == 2
                ? pages[0] + "-" + pages[1]
                : "";
    }

    public static boolean isDoublePageShown(final Mode mode) {
        // Portrait is always single. Landscape is double unless SINGLE was chosen, so AUTO behaves
        // like DOUBLE.
        return AppContext.isLandscape() && mode != Mode.SINGLE;
    }

    protected int getPageCount() {
        // Double pages are the lone first page plus pairs: 8 single pages give 8/2+1 = 5, and 7
        // give 4. Ad pages are not counted.
        return isDoublePageShown(mode) ? (numberOfPages / 2) + 1 : numberOfPages;
    }

    /**
     * Sometimes clients want to now number when in double pages are, when they now single pages
     *
     * @return see numberOfPages
     */
    public static int getSinglePageCount() {
        return numberOfPages;
    }

    protected int getProperPageFromSingle(final int singlePage) {
        // For example, bookmark page 5 becomes double page 3 in double mode.
        return isDoublePageShown(mode) ? singlePage2Double(singlePage) : singlePage;
    }

    protected int getSinglePage() {
        // Single page of the issue; onStop stores it in the restore point.
        return getCurrentPageNumber();
    }

    // Must return the pager's adapter, which is created before initPages fills it.
    protected abstract ReusableItemsViewPagerAdapter initAdapter();

    public void passGroupPositionClicked(final int groupPosition) {
        // non-used
    }

    // Both bars fade in together; the toolbar does so only when an action bar exists.
    protected void showBars() {
        pageShortcutsRoot.setVisibility(View.VISIBLE);
        pageShortcutsRoot.startAnimation(showBarsAnimation);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarRoot.setVisibility(View.VISIBLE);
            toolbarRoot.startAnimation(showBarsAnimation);
        }
    }

    // The strip is animated only when it was visible; the toolbar is animated every time.
    protected void hideBars() {
        if (pageShortcutsRoot.getVisibility() == View.VISIBLE) {
            pageShortcutsRoot.setVisibility(View.GONE);
            pageShortcutsRoot.startAnimation(hideBarsAnimation);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            toolbarRoot.setVisibility(View.GONE);
            toolbarRoot.startAnimation(hideBarsAnimation);
        }
    }

    // Turns the pager position into the content page number by reading the page's content index;
    // with an ad at position 3, the page at position 4 gives 3. Before the pages exist, or past
    // their end, the pager position is returned unchanged.
    private int getContentCurrentPageNumber() {
        int pageNumber;
        if (pages != null && currentPageNumber - 1 < pages.size()) {
            Page currentPage = pages.get(currentPageNumber - 1);
            pageNumber = currentPage.getContentIndex() + 1;
        } else {
            Log.warn("If this happened there is for sure some problem.");
            pageNumber = currentPageNumber;
        }
        return pageNumber;
    }

    // Finds the first page whose content index plus 1 equals the given number and returns its
    // position counted from 1; with an ad at position 3, content page 3 gives 4. With no match the
    // input is returned unchanged. Ad pages never match a positive number because their index is
    // -100.
    private int getAbsolutePageNumberFromContentPageNumber(final int contentPageNumber) {
        int pageNumber = contentPageNumber;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.getContentIndex() + 1 == contentPageNumber) {
                pageNumber = i + 1;
                return pageNumber;
            }
        }
        Log.warn("Fix me!");
        return pageNumber;
    }

    // Applies the flag to every view the adapter has loaded. Views created later get it from
    // setupNewView when they are on the current page, or from onPageSelected.
    protected final void doToggleIL(final boolean showIL) {
        List<? extends ReusableItemsViewPagerAdapterItemInterface> views = pagerAdapter.getAllViews(pager);
        if (views != null) {
            for (ReusableItemsViewPagerAdapterItemInterface view : views) {
                if (view != null) {
                    view.setShowInteractiveLayer(showIL);
                }
            }
        }
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public AbstractFileDocument getFileDocument() {
        return fileDocument;
    }

    @Override
    public void getCatalogueItems(final AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>> onJsonDataReadyListener) {
        // The file document delivers the catalogue data to the given listener.
        fileDocument.getCatalogue(onJsonDataReadyListener);
    }

    @Override
    @SuppressWarnings({"PMD.DataflowAnomalyAnalysis"})
    public void onBookmarkClicked(final Bookmark bookmark) {
        // The bookmark is kept so the view initialized on its page can show it; its single page is
        // converted to the layout, then to a pager position.
        this.bookmark = bookmark;
        int currentPage = getProperPageFromSingle(bookmark.getPage());
        directlySelectNewPage(getAbsolutePageNumberFromContentPageNumber(currentPage), false);
    }

    @Override
    public int getCurrentPageNumber() {
        // Reports the single page, which in double mode is the left page: double page 3 reports 4.
        int pageNumber = getContentCurrentPageNumber();
        if (isDoublePageShown(mode)) {
            pageNumber = doublePage2Single(pageNumber);
        }

        return pageNumber;
    }

    @Override
    public void onGroupClicked(final int groupPosition) {
        // non-used
    }

    @Override
    public void catalogueItemClicked(final Article catalogueItem) {
        // The article's page is a single page; it is converted to double when double pages are
        // shown, then mapped to a pager position.
        int pageNumber = catalogueItem.getPage();
        if (isDoublePageShown(mode)) {
            pageNumber = singlePage2Double(pageNumber);
        }
        directlySelectNewPage(getAbsolutePageNumberFromContentPageNumber(pageNumber), false);
    }

    protected Mode getStrictMode() {
        // Resolves AUTO to the layout actually shown.
        return isDoublePageShown(mode) ? Mode.DOUBLE : Mode.SINGLE;
    }

    // The subclass fills the view from the PageHolder built in setupNewView.
    protected abstract void openPage(final PageMetaDataViewHelper.PageHolder pageHolder, final RendererViewInterface view);

    /**
     * Builds the pages of the pager and of the page shortcuts, inserting ad pages where configured
     *
     * @param fixCurrentPageNumber <code>true</code> when the current page number is a content page number to be mapped to the absolute one
     */
    @SuppressWarnings({"MagicNumber"})
    protected final void initPages(final boolean fixCurrentPageNumber) {
        // clear it!
        pages = new ArrayList<>();
        // Only content pages go into pagesAdapterPages, for the thumbnail strip, while pages also
        // holds the ad pages in pager order.
        List<Page> pagesAdapterPages = new ArrayList<>();

        String[] thumbnailsPaths = fileDocument.getThumbnailsPaths();

        // Without thumbnails the issue must be downloaded again: the user is told, the activity
        // finishes and pages stays empty.
        if (thumbnailsPaths == null) {
            Util.toastMeLonger(this, getString(R.string.re_download_issue), 5);
            finish();
        } else {
            // Every rebuild resets the single page count, which the page helpers called below
            // read.
            numberOfPages = thumbnailsPaths.length;

            pageShortcutsAdapter = new DocumentPageThumbsAdapter(this);
            pageShortcutsRoot.setAdapter(pageShortcutsAdapter);

            // Ad positions are pager positions counted from 1; sorting makes the binary search
            // below valid.
            int[] swipeAdPages = getResources().getIntArray(R.array.swipe_ad_pages);
            Arrays.sort(swipeAdPages);

            int absolutePage = 1;
            int contentPage = 1;
            int[] pageNumbers;
            Page.Type pageType;

            String[] pagesThumbnailPaths;
            // absolutePage counts pager positions and contentPage counts content pages, both from
            // 1. In double mode the first thumbnail stays alone, later ones pair up and a final
            // odd one stays alone, so 8 thumbnails give 1, 2-3, 4-5, 6-7, 8. With ad positions {3}
            // and 4 single pages, the pager holds content 1, content 2, ad, content 3, content 4.
            for (int i = 0; i < thumbnailsPaths.length; i++) {
                // first adds AD pages (if needed)
                if (Arrays.binarySearch(swipeAdPages, absolutePage) >= 0) {
                    Page currentPage = new Page();
                    currentPage.setType(Page.Type.AD);
                    // A negative content index marks ad pages, and content page lookups never
                    // match it.
                    currentPage.setContentIndex(-100);
                    currentPage.setOverallIndex(absolutePage - 1);
                    pages.add(currentPage);
                    absolutePage++;
                }
                pageType = Page.Type.STANDARD;
                // then standard pages
                if (isDoublePageShown(mode) && i != 0 && i + 1 < thumbnailsPaths.length) {
                    pageNumbers = new int[2];
                    pagesThumbnailPaths = new String[2];
                    pageNumbers[0] = i;
                    pagesThumbnailPaths[0] = thumbnailsPaths[i];
                    i++;
                    pageNumbers[1] = i;
                    pagesThumbnailPaths[1] = thumbnailsPaths[i];
                } else {
                    pageNumbers = new int[1];
                    pagesThumbnailPaths = new String[1];
                    pageNumbers[0] = i;
                    pagesThumbnailPaths[0] = thumbnailsPaths[i];
                }

                Page currentPage = new Page();
                currentPage.setType(pageType);
                currentPage.setContentIndex(contentPage - 1);
                currentPage.setOverallIndex(absolutePage - 1);
                currentPage.setPages(pageNumbers);
                currentPage.setThumbnailsPaths(pagesThumbnailPaths);
                // numberOfPages is already set, so the textual number of a pair such as 2-3 can be
                // worked out.
                currentPage.setTextualPageNumber(getTextualPageNumber(contentPage));
                pages.add(currentPage);

                pagesAdapterPages.add(currentPage);
                absolutePage++;
                contentPage++;
            }

            // second save current content page number
            if (fixCurrentPageNumber && currentPageNumber > 1) {
                // When fixCurrentPageNumber is true, currentPageNumber holds a content page number
                // here and is replaced by its pager position; 3 becomes 4 after an ad at position
                // 3.
                currentPageNumber = getAbsolutePageNumberFromContentPageNumber(currentPageNumber);
            }

            // third set current position to absolute content page number
            Log.debug("AbstractRenderActivity - doInitPages(), set current item to: " + currentPageNumber);

            // The adapter is attached again after its count changes, and the pager then moves to
            // the current position, counted from 0.
            pageShortcutsAdapter.setItems(pagesAdapterPages);
            pagerAdapter.setItemsCount(pages.size());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentPageNumber - 1);
        }
    }

    /**
     * Attaches the page listeners to a newly created view.
     * A pending bookmark is handed to the first view initialized on its page and then cleared.
     *
     * @param view to setup
     */
    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.DataflowAnomalyAnalysis", "PMD.NPathComplexity"})
    public void setupNewView(final RendererViewInterface<T> view) {
        // The listeners read the activity's fields when they are called, not when they are
        // attached, so they see the current pages, page number and search query.
        view.setOnInitializeListener(new PageMetaDataViewHelper.OnInitializeListener<T>() {
            @Override
            public void onInitialize(int viewPagerPosition, RendererViewInterface view) {
                // viewPagerPosition counts from 0 into pages, which includes ads; pageNumber is
                // the content page counted from 1.
                Page page = pages.get(viewPagerPosition);
                int pageNumber = page.getContentIndex() + 1;

                // The bookmark's single page is converted to the layout before the comparison.
                if (bookmark != null && pageNumber == getProperPageFromSingle(bookmark.getPage())) {
                    view.setBookmark(bookmark);
                    bookmark = null;
                }

                // Only the view at the current position takes the IL flag here; other views
                // receive it through doToggleIL or onPageSelected.
                if (viewPagerPosition + 1 == currentPageNumber) {
                    view.setShowInteractiveLayer(showIL);
                }
                // Every view gets the highlighted article id, which is -1 when there is none.
                view.setHighlightArticleId(highlightedArticleId);
                if (viewPagerPosition + 1 == currentPageNumber) {
                    view.setShowInteractiveLayer(showIL);
                }

                PageMetaDataViewHelper.PageHolder pageHolder = new PageMetaDataViewHelper.PageHolder();
                pageHolder.page = page;
                pageHolder.pageNumber = pageNumber;
                pageHolder.mode = getStrictMode();
                // Lists the single pages the view covers, such as 4 and 5 for double page 3.
                pageHolder.pages = getRealPages(pageNumber);
                pageHolder.searchedQuery = searchedQuery;
                openPage(pageHolder, view);
            }
        });
        view.setOnTapOutsideOfICListener(new PageMetaDataViewHelper.OnTapOutsideOfILListener() {
            @Override
            public void onTapOutsideOfIL() {
                // A tap outside the interactive layer toggles both bars, using the strip's
                // visibility as their shared state.
                if (pageShortcutsRoot.getVisibility() == View.VISIBLE) {
                    hideBars();
                } else {
                    showBars();
                }
            }
        });
        view.setOnScaleListener(new PageMetaDataViewHelper.OnScaleListener() {
            @Override
            public void onScale(float initialScale, float oldScale, float newScale) {
                // Only a zoom-in that starts at the initial scale hides the bars; further zooming,
                // or zooming out, leaves them as they are.
                if (initialScale == oldScale && newScale > oldScale) {
                    hideBars();
                }
            }
        });
        view.setOnTapInsideOfILListener(new PageMetaDataViewHelper.OnTapInsideOfILListener() {
            @Override
            public void onTapInsideOfIL(Article article) {
                // A tap on an article runs its link. When the link is handled as a full-page
                // target, the page id in the extras is a single page, which is converted to the
                // layout and mapped to a pager position.
                new Link.Builder(AbstractRenderActivity.this)
                        .setDocument(document)
                        .setLink(article.getLink())
                        .setDownloadVariant(Cfg.DownloadVariant.FULL)
                        .setLegacyIntention(Link.TYPE_ARTICLE_DETAIL, article)
                        .build()
                        .run(new Link.IntentionHandler(Link.TYPE_FULL_PAGE) {
                            @Override
                            public void handleIntention(Bundle extras) {
                                directlySelectNewPage(getAbsolutePageNumberFromContentPageNumber(getProperPageFromSingle(extras.getInt(Link.PARAM_PAGE_ID))), false);
                            }
                        });
            }
        });
    }

    @Override
    @SuppressWarnings({"PMD.CyclomaticComplexity"})
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CATALOGUE:
                // A phone catalogue returns the chosen page under domain_page; with -1 or no data
                // the page stays unchanged.
                if (data != null) {
                    int pageNumber = data.getIntExtra("domain_page", -1);
                    if (pageNumber != -1) {
                        directlySelectNewPage(getAbsolutePageNumberFromContentPageNumber(pageNumber), false);
                    }
                }
                break;

            default:
                break;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first hides visible bars, and finishes only when they are already hidden.
        if (pageShortcutsRoot.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            finish();
        }
    }

    @Override
    @SuppressWarnings({"PMD.AvoidInstantiatingObjectsInLoops"})
    protected void onStart() {
        super.onStart();

        uiComponentContext.onActivityStart(this);

        AppContext.flurry().pageView();

        // When this start brings the app back to the foreground, the stored restore point is
        // cleared.
        if (BackgroundForegroundActivityHelper.onActivityStart()) {
            AppContext.prefs().clearRestoreAppOnIssue();
            Log.debug("BackgroundForeground - HtmlActivity - app went foreground, clear restore point.");
        }

        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_DOCUMENT_FULL);

        // Syncs the tabs to the layout shown, for example after a restore, under the same
        // condition that created the tabs.
        if (AppContext.isLandscape() && getResources().getBoolean(R.bool.renderer_action_bar_show_tabs)) {
            toggleModeButton();
        }
    }

    @Override
    protected void onStop() {
        uiComponentContext.onActivityStop(this);

        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_DOCUMENT_FULL);

        super.onStop();

        // When this stop sends the app to the background, the single page and the document are
        // stored as a restore point; a null serialization stores nothing.
        if (BackgroundForegroundActivityHelper.onActivityStop()) {
            String serializedRestorePoint = Serializer.serRestorePoint(getSinglePage(), document);
            if (serializedRestorePoint != null) {
                AppContext.prefs().setRestoreAppOnIssue(serializedRestorePoint);
                Log.debug("BackgroundForeground - HtmlActivity - app went background, set restore point.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        uiComponentContext.unbind();

        // The pager is missing when onCreate() returned early for a document without the full
        // download.
        if (pager != null) {
            pager.removeOnPageChangeListener(pagerListener);
        }

        super.onDestroy();
    }

    // AUTO is the starting value and means double pages in landscape.
    public enum Mode {SINGLE, DOUBLE, AUTO}

    // Only selection matters: toggleModeIfNeeded compares the tab's Mode with the shown layout.
    public class TabListener implements TabLayout.OnTabSelectedListener {

        /**
         * Called when a tab enters the selected state.
         *
         * @param tab The tab that was selected
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            toggleModeIfNeeded();
        }

        /**
         * Called when a tab exits the selected state.
         *
         * @param tab The tab that was unselected
         */
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        /**
         * Called when a tab that is already selected is chosen again by the user. Some applications
         * may use this action to return to the top level of a category.
         *
         * @param tab The tab that was reselected.
         */
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    // Keeps currentPageNumber, the strip selection, the orientation lock and the IL flag in step
    // with the pager.
    private class PagerListener implements ViewPager.OnPageChangeListener {

        /**
         * Last pager position handled, counted from 1; the starting value -1 lets the first
         * selection through.
         */
        private int donePage = -1;

        /**
         * Set by toggleMode so that a rebuild landing on the same position is still handled.
         */
        public boolean pageModeChanged = false;

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // nothing to do now
        }

        @Override
        @SuppressWarnings({"PMD.DataflowAnomalyAnalysis"})
        public void onPageSelected(final int selectedPageNumber) {
            // selectedPageNumber is the pager index counted from 0.
            Page currentPage = pages.get(selectedPageNumber);
            int pageNumber = selectedPageNumber + 1;
            Log.debug("onPageSelected() called, page: " + pageNumber);
            if (pageNumber == donePage && !pageModeChanged) {
                Log.debug("onPageSelected() ignored, page: " + pageNumber);
            } else {
                Log.debug("onPageSelected() past ignore clause, page: " + pageNumber);
                pageModeChanged = false;
                // On an ad page the strip has nothing to select and the orientation is locked to
                // the current one; content pages select their thumbnail by content index and
                // release the lock.
                if (currentPage.getType() == Page.Type.AD) {
                    pageShortcutsRoot.deselect();
                    setRequestedOrientation(AppContext.isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    pageShortcutsRoot.setSelectedPosition(currentPage.getContentIndex());
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                pageLeavesCentralPosition(currentPageNumber); // at beginning before change of currentPageNumber!
                currentPageNumber = pageNumber;
                flipToPage(pageNumber);
                donePage = pageNumber;
                // The IL flag is re-applied to all loaded views only while the layer is shown.
                if (showIL) {
                    doToggleIL(true);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // nothing to do now
        }
    }
}
