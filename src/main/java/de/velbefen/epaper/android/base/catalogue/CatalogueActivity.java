/*
 * Shows the table of contents of one newspaper issue, or sends the user to the shop when the
 * issue's files are not available locally. onCreate reads the document and download variant from
 * the intent, resolves the local file document, and places one or two CatalogueFragment instances
 * depending on phone, tablet landscape or tablet portrait. The fragments call back through
 * CatalogueFragmentInterface to load the catalogue and to report clicks. The expanded section
 * index is kept here across recreation and handed to each new fragment as an argument, so the open
 * section survives rotation.
 */
package de.velbefen.epaper.android.base.catalogue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.ActivityUtil;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.List;
import java.util.Map;

/**
 * Activity for displaying the catalogue of a newspaper document.
 */
public class CatalogueActivity extends AppCompatActivity implements CatalogueFragmentInterface {

    /**
     * Tells which screen started this activity, read from the "extras_caller" extra; NEWS makes
     * item clicks open articles whatever the download variant is.
     */
    public enum CallType {NEWS, HTML}

    protected UiComponentContext uiComponentContext;
    private Document document;
    protected AbstractFileDocument fileDocument;
    /**
     * Index of the section the user last opened, updated by onGroupClicked; 0 by default, which
     * leaves the first section expanded in a fresh fragment.
     */
    private int expandedGroupPosition;

    private CallType callType;
    private Cfg.DownloadVariant downloadVariant;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key the fragments use for their argument, and read back in
        // onCreate.
        outState.putInt(CatalogueFragmentHelper.ARG_EXPANDED_GROUP_POSITION, expandedGroupPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            expandedGroupPosition = savedInstanceState.getInt(CatalogueFragmentHelper.ARG_EXPANDED_GROUP_POSITION);
        }

        Log.debug("CatalogueActivity - onCreate()");

        // The extra must hold the exact name of a Cfg.DownloadVariant constant; valueOf throws for
        // any other value, including a missing extra.
        downloadVariant = Cfg.DownloadVariant.valueOf(getIntent().getStringExtra("extras_download_variant"));
        document = new Document().fromBundle(getIntent().getBundleExtra("domain_document"));
        fileDocument = AppContext.fileStorage().getAdapter().getFileDocument(document, downloadVariant);
        // Created before the availability check so that onDestroy, which Android still calls after
        // finish() inside onCreate, has something to unbind.
        uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.CATALOGUE);

        // Without local files there is nothing to list, so the shop detail screen for this
        // document opens instead and this activity closes.
        if (!fileDocument.isAvailable()) {
            IntentUtil.startShopDocumentDetailActivity(this, document);
            finish();
        } else {
            // Without the extra, callType stays null and only the download variant decides what an
            // item click does.
            String callTypeName = getIntent().getStringExtra("extras_caller");
            if (callTypeName != null)
                callType = CallType.valueOf(callTypeName);

            setContentView(R.layout.catalogue_activity);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Phone: one fragment configured by resource flags. Tablet landscape: a groups-only
            // list on the left drives a full list on the right. Tablet portrait: one full list
            // without icon or header.
            if (AppContext.isPhone()) {
                Fragment catalogueFragment = new CatalogueFragment();
                catalogueFragment.setArguments(FragmentUtil.createCatalogueArgs(
                        getResources().getBoolean(R.bool.catalogue_full_phone_groups_only),
                        getResources().getBoolean(R.bool.catalogue_full_phone_show_icon),
                        getResources().getBoolean(R.bool.catalogue_full_phone_show_header),
                        false, expandedGroupPosition));
                ft.replace(R.id.fragment_container, catalogueFragment);
            } else if (AppContext.isLandscape()) {
                // The left pane shows only section titles; its group clicks reach
                // passGroupPositionClicked, which expands the same section in the right pane.
                Fragment catalogueFragmentLeft = new CatalogueFragment();
                catalogueFragmentLeft.setArguments(FragmentUtil.createCatalogueArgs(true, false, false, false, expandedGroupPosition));
                ft.replace(R.id.fragment_container_left, catalogueFragmentLeft);
                Fragment catalogueFragmentRight = new CatalogueFragment();
                catalogueFragmentRight.setArguments(FragmentUtil.createCatalogueArgs(false, true, false, false, expandedGroupPosition));
                ft.replace(R.id.fragment_container, catalogueFragmentRight);
            } else {
                Fragment catalogueFragment = new CatalogueFragment();
                catalogueFragment.setArguments(FragmentUtil.createCatalogueArgs(false, false, false, false, expandedGroupPosition));
                ft.replace(R.id.fragment_container, catalogueFragment);
            }
            // Because replace() swaps in fresh fragments on every creation, rotation included, the
            // restored expandedGroupPosition passed as an argument is what reopens the section.
            ft.commit();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                ActivityUtil.setupActionBar(actionBar);

            // Both extras must be present (not -1) to jump straight to an article, on the first
            // creation only. This always opens the LITE variant, whatever downloadVariant is.
            int page = getIntent().getIntExtra("domain_page", -1);
            long articleId = getIntent().getLongExtra("domain_article_id", -1);
            if (savedInstanceState == null && page != -1 && articleId != -1) {
                String articleFilename = Article.assembleArticleFilename(page, articleId);
                IntentUtil.startNewsActivity(this, document, articleFilename, Cfg.DownloadVariant.LITE);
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
    public void getCatalogueItems(AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>> listener) {
        fileDocument.getCatalogue(listener);
    }

    @Override
    public void catalogueItemClicked(Article catalogueItem) {
        // A LITE issue, or any issue opened from NEWS, opens the article's news screen. Otherwise
        // a click on an article on page 7 returns RESULT_OK with domain_page 7 and closes the
        // catalogue, so the caller can show that page.
        if (downloadVariant == Cfg.DownloadVariant.LITE || callType == CallType.NEWS) {
            IntentUtil.startNewsActivity(this, document,
                    Article.assembleArticleFilename(catalogueItem.getPage(),
                            catalogueItem.getArticleId()), downloadVariant);
        } else {
            Intent resultData = new Intent();
            resultData.putExtra("domain_page", catalogueItem.getPage());
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

    @Override
    public void passGroupPositionClicked(int groupPosition) {
        FragmentManager fm = getSupportFragmentManager();
        // Looks only in fragment_container, the right pane in tablet landscape and the single pane
        // elsewhere; if no fragment is attached there, the click has no effect.
        CatalogueFragment fragment = (CatalogueFragment) fm.findFragmentById(R.id.fragment_container);
        if (fragment != null)
            fragment.expandGroup(groupPosition);
    }

    @Override
    public void onGroupClicked(int groupPosition) {
        // Only records the index for onSaveInstanceState; the fragments do the expanding
        // themselves.
        expandedGroupPosition = groupPosition;
    }

    @Override
    protected void onStart() {
        super.onStart();
        uiComponentContext.onActivityStart(this);

        AppContext.flurry().pageView();
        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_ISSUE_LITE);
        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CATALOGUE);
        BackgroundForegroundActivityHelper.onActivityStart();
    }

    @Override
    protected void onStop() {
        uiComponentContext.onActivityStop(this);
        // Mirrors the onStart report with the same class name, orientation and category, so each
        // start has a matching stop.
        AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CATALOGUE);
        super.onStop();
        BackgroundForegroundActivityHelper.onActivityStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalogue_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.catalogue);
        // The catalogue button is shown only on tablets in portrait; phones and tablet landscape
        // hide it.
        if (!AppContext.isLandscape() && !AppContext.isPhone()) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.catalogue) {
            FragmentUtil.showCatalogueFragment(this, true, false);
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    @Override
    protected void onDestroy() {
        uiComponentContext.unbind();
        super.onDestroy();
    }

}
