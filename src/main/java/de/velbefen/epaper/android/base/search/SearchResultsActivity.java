/*
 * Shows search results for a query, either over all documents or inside one document, and lets the
 * user open a hit or run a new search. On first creation the query, the optional document and the
 * caller come from the starting intent; after recreation they come from saved state. The download
 * variant is always read from the intent. Each onStart runs the search through an anonymous
 * AbstractSearchResultsAsyncTask whose results feed the adapter and the count text. Submitting a
 * new query from the toolbar search field runs the search again.
 */
package de.velbefen.epaper.android.base.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.SearchResult;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.ActivityUtil;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.List;

public class SearchResultsActivity extends AppCompatActivity {

	private SearchResultsAdapter adapter;
	private TextView info;
	private String query;
	private Document document;
	/**
	 * Stays GLOBAL when the starting intent names no caller. It decides the row layout and,
	 * together with document, which screen a tapped hit opens.
	 */
	private Caller caller = Caller.GLOBAL;
	private UiComponentContext uiComponentContext;
	/**
	 * Read from the intent on every creation instead of from saved state, and stays null if the
	 * intent has no variant.
	 */
	private Cfg.DownloadVariant downloadVariant;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("query", query);
		// The document is saved only when present, so onCreate restores it only when the key
		// exists.
		if (document != null) outState.putBundle("document", document.toBundle());
		outState.putString("caller", caller.name());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.SEARCH_RESULTS);
		setContentView(R.layout.search_results_activity);

		AdapterView<ListAdapter> adapterView = (AdapterView<ListAdapter>) findViewById(R.id.adapter_view);
		info = (TextView) findViewById(R.id.info);

		//on first start take the extras from the intent, otherwise restore them from the saved state
		if (null == savedInstanceState) {
			query = getIntent().getStringExtra("extras_search_query");
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("domain_document")) {
				document = new Document().fromBundle(extras.getBundle("domain_document"));
			}
			String caller = getIntent().getStringExtra("extras_caller");
			if (caller != null) {
				// valueOf throws IllegalArgumentException for a name that is not a Caller
				// constant.
				this.caller = Caller.valueOf(caller);
			}
		} else {
			query = savedInstanceState.getString("query");
			if (savedInstanceState.containsKey("document")) {
				document = new Document().fromBundle(savedInstanceState.getBundle("document"));
			}
			// The caller is always written in onSaveInstanceState, so this name is never missing
			// after a restore.
			caller = Caller.valueOf(savedInstanceState.getString("caller"));
		}
		final String downloadVariantName = getIntent().getStringExtra("extras_download_variant");
		if (downloadVariantName != null) {
			downloadVariant = Cfg.DownloadVariant.valueOf(downloadVariantName);
		}

		if (!AppContext.isPhone()) {
			GridView gridView = (GridView) adapterView;
			// On tablets each grid column is four fifths of the display width, with integer
			// division done first; for example 1280 px gives 1280 / 5 * 4 = 1024.
			gridView.setColumnWidth(AppContext.getDisplayWidth() / 5 * 4);
		}

		adapter = new SearchResultsAdapter(this, caller);
		adapterView.setAdapter(adapter);
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final SearchResult searchResult = (SearchResult) parent.getItemAtPosition(position);
				// Without a document the search was global, so the hit opens the shop detail of
				// its own document. With a document, the NEWS caller opens the article in the news
				// view, and every other caller opens the document at the hit's page and passes the
				// query along.
				if (document == null) {
					IntentUtil.startShopDocumentDetailActivity(SearchResultsActivity.this, searchResult.getDocument(), searchResult.getPage(), searchResult.getId());
				} else if (caller == Caller.NEWS) {
					IntentUtil.startNewsActivity(SearchResultsActivity.this, document, searchResult.getArticleFilename(), downloadVariant);
				} else {
					IntentUtil.startDocumentActivity(SearchResultsActivity.this, document, downloadVariant, searchResult.getPage(), searchResult.getId(), true, query);
				}
			}
		});

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) ActivityUtil.setupActionBar(ab);
	}

	protected void loadData() {
		// A null or empty query starts no request and leaves the list as it is.
		if (!TextUtils.isEmpty(query)) {
			new AbstractSearchResultsAsyncTask(uiComponentContext, query, document) {

				@Override
				public void onSuccess(final List<SearchResult> items) {
					// The count text is formatted with the number of results. A failed parse shows
					// zero, because prepareResult returns an empty list in that case.
					SearchResultsActivity.this.showInfo(String.format(SearchResultsActivity.this.getString(R.string.search_results_found), items.size()));
					SearchResultsActivity.this.adapter.setItems(items);
				}
			}.execute();
		}
	}

	protected void showInfo(final String message) {
		info.setText(message);
	}

	protected TextViewOnEditorActionListener getTextViewOnEditorActionListener() {
		return new EPaperTextViewOnEditorActionListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.search);
		final EditText searchView = (EditText) MenuItemCompat.getActionView(menuItem);
		if (searchView != null) {
			searchView.requestFocus();
			searchView.setOnEditorActionListener(getTextViewOnEditorActionListener());
			// Showing the keyboard is posted to the UI thread's queue, so it runs after the
			// current menu setup has finished.
			searchView.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		BackgroundForegroundActivityHelper.onActivityStart();
		uiComponentContext.onActivityStart(this);
		AppContext.flurry().pageView();
		AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_SEARCH_RESULTS);
		// Because the search runs in onStart, the query runs again each time the activity comes
		// back to the foreground, not only once at creation.
		loadData();
		AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SEARCH);
	}

	@Override
	protected void onStop() {
		uiComponentContext.onActivityStop(this);
		AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SEARCH);
		super.onStop();
		BackgroundForegroundActivityHelper.onActivityStop();
	}

	@Override
	protected void onDestroy() {
		uiComponentContext.unbind();
		super.onDestroy();
	}

	public enum Caller {
		GLOBAL, LOCAL, NEWS
	}

	protected class EPaperTextViewOnEditorActionListener extends TextViewOnEditorActionListener {

		public EPaperTextViewOnEditorActionListener(Context context) {
			super(context);
		}

		@Override
		public void onSuccess(final String query) {
			AppContext.flurry().logEvent(Flurry.Event.TAP_RUN_GLOBAL_SEARCH);
			// The new query replaces the field, so it is also the value that onSaveInstanceState
			// stores and that later onStart calls search for.
			SearchResultsActivity.this.query = query;
			loadData();
		}
	}
}
