/*
 * Hosts a library screen of two pager tabs, shop and local, tied to a TabLayout and a toolbar. The
 * opening tab comes from an optional "extras_landing_fragment" intent extra, then from saved
 * state. The HAS_NEWS_ACTIVITY flag of the mod config decides whether the launcher hook runs here
 * and whether the up and back buttons lead to other activities. Lifecycle events go to
 * BackgroundForegroundActivityHelper and to a UiComponentContext, which also shows and hides the
 * progress bar for the library fragments. Results of the GET_ACCOUNTS permission request are
 * broadcast, and a permanent denial is stored in prefs.
 */
package de.velbefen.epaper.android.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.ui.library.LibraryViewPagerFragmentAdapter;
import de.velbefen.epaper.android.base.util.ActivityUtil;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class LibraryActivity extends AppCompatActivity implements
        LibraryFragmentAbstract.LibraryFragmentInterface, LibraryFragmentLocal.LibraryFragmentLocalInterface {

    /**
     * Request code for the GET_ACCOUNTS permission request
     */

    public static final int REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN = 129;

	/**
	 * Bundle key for the current pager position; onCreate reads it back with -1 as the value for
	 * absent.
	 */
	private static final String SELECTED_TAB_POSITION = "selected_tab_position";

    private LibraryViewPagerFragmentAdapter pagerAdapter;
    private ViewPager pager;


    // region activity life cycle
    ///////////////////////////////////////////////////////////////////////
    // activity life cycle
    ///////////////////////////////////////////////////////////////////////

    protected UiComponentContext uiComponentContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.library_activity);

        pager = (ViewPager) findViewById(R.id.pager);

        // The adapter is attached before it gets its items; the list below passes SHOP first and
        // LOCAL second.
        pagerAdapter = new LibraryViewPagerFragmentAdapter(getSupportFragmentManager(), this);
		pager.setAdapter(pagerAdapter);

        List<LibraryViewPagerFragmentAdapter.FragmentType> pagerItems = new ArrayList<>();
        pagerItems.add(LibraryViewPagerFragmentAdapter.FragmentType.SHOP);
        pagerItems.add(LibraryViewPagerFragmentAdapter.FragmentType.LOCAL);

        pagerAdapter.setItems(pagerItems);

        // The launcher hook's onPreCreate runs here only when the app has no news activity.
        if (!AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.HAS_NEWS_ACTIVITY)) {
            AppContext.modConfig().getLauncherActivity(this).onPreCreate();
        }

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        // Must be set in onCreate, because onStart, onStop, onDestroy and the progress bar methods
        // use it without a null check.
        this.uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.LIBRARY);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
            // The home button shows as up only with a news activity; pressing it calls
            // gotoLaunchActivity in onOptionsItemSelected.
            ab.setDisplayHomeAsUpEnabled(AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.HAS_NEWS_ACTIVITY));
            ab.setHomeButtonEnabled(AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.HAS_NEWS_ACTIVITY));

			ActivityUtil.setupActionBar(ab);
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Runs after the adapter has its items, so the tabs are built from both pages.
        tabLayout.setupWithViewPager(pager);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            if (intentExtras != null && intentExtras.containsKey("extras_landing_fragment")) {
                LibraryViewPagerFragmentAdapter.FragmentType landingFragmentType = intentExtras.getParcelable("extras_landing_fragment");
                pager.setCurrentItem(pagerAdapter.getPositionByType(landingFragmentType));
            }
        }

        // Applied after the landing extra, so on recreation the saved tab wins: if the intent
        // asked for LOCAL and the user moved to SHOP, a rotation restores SHOP.
        if (savedInstanceState != null) {
			int position = savedInstanceState.getInt(SELECTED_TAB_POSITION, -1);
			if (position != -1) {
				pager.setCurrentItem(position);
			}
		}

	}



	@Override
	protected void onStart() {
		super.onStart();
		BackgroundForegroundActivityHelper.onActivityStart();

        uiComponentContext.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BackgroundForegroundActivityHelper.onActivityStop();

		uiComponentContext.onActivityStop(this);
	}

    // endregion activity life cycle

    @Override
    public void onLibraryEmpty() {
        // Called through LibraryFragmentInterface; it moves the pager to the shop tab, and if the
        // lookup throws, the pager stays where it is.
        try {
            pager.setCurrentItem(pagerAdapter.getPositionByType(LibraryViewPagerFragmentAdapter.FragmentType.SHOP));
        } catch (IllegalStateException e) {
            // ignored if the shop tab position can't be resolved
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate on recreation.
		outState.putInt(SELECTED_TAB_POSITION, pager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_menu, menu);

        //hide bookmarks on phones and below the minimum API version for full downloads
        if (AppContext.isPhone()
                || Build.VERSION.SDK_INT < AppContext.config().getMinApiVersionDownloadVariantFull()) {
            // Reached on any phone, or on a tablet whose SDK level is below the configured minimum
            // for full downloads, e.g. a minimum of 21 on API 19.
            MenuItem menuItem = menu.findItem(R.id.bookmarks);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            FragmentUtil.showSettingsDialogFragment(this);
        } else if (item.getItemId() == android.R.id.home) {
            AppContext.modConfig().gotoLaunchActivity(this);
        } else if (item.getItemId() == R.id.bookmarks) {
            FragmentUtil.showBookmarksFragment(this, false);
        } else if (item.getItemId() == R.id.search) {
            IntentUtil.startSearchResultsActivity(this);
        } else {
            // forward action to current or visible fragment
            Fragment fragment = pagerAdapter.getFragment(pager.getCurrentItem());
            // Null when the adapter has no fragment for the current page, in which case the item
            // is dropped; either way the method returns true.
            if (fragment != null) {
                fragment.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    // region progress bar
    ///////////////////////////////////////////////////////////
    // progress bar
    ///////////////////////////////////////////////////////////
    @Override
    public void showProgressBar() {
        uiComponentContext.showProgressBar();
    }

    @Override
    public void hideProgressBar() {
        uiComponentContext.hideProgressBar();
    }
    // endregion progress bar

    @Override
    public void onBackPressed() {
        // With a news activity, back opens it instead of running the default back handling.
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.HAS_NEWS_ACTIVITY)) {
            IntentUtil.startNewsActivity(LibraryActivity.this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so the context and pager listeners don't outlive the
        // activity.
        this.uiComponentContext.unbind();
        pager.clearOnPageChangeListeners();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    de.velbefen.android.generic.util.IntentUtil.broadcastPermissionAllowanceChanged(
                            this, requestCode, PackageManager.PERMISSION_GRANTED);

                } else {

                    // permission denied

                    // no rationale to show: the user chose not to be asked again
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.GET_ACCOUNTS)) {

                        // save permission for further checks
                        AppContext.prefs().setPermissionsGetAccountsDeniedForever(true);
                    }

                    // The denial is broadcast whether or not it was stored as permanent, so
                    // listeners learn of both denial cases.
                    de.velbefen.android.generic.util.IntentUtil.broadcastPermissionAllowanceChanged(
                            this, requestCode, PackageManager.PERMISSION_DENIED);

                }

                return;
            }

            // Other request codes go to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
