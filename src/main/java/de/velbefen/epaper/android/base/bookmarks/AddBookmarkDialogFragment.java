/*
 * Dialog that lets the user name and save a bookmark for a page. The caller passes the document
 * title, a prepared bookmark and optionally an article title. These are kept in the saved state
 * because a recreated fragment comes back through the empty constructor. The view pre-fills a name
 * from them, and the collected name must be non-empty. The save runs as a background insert; on
 * success it shows a toast, starts a sync to the backend and broadcasts that a bookmark was saved.
 */
package de.velbefen.epaper.android.base.bookmarks;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class AddBookmarkDialogFragment extends AbstractLibraryDialogFragment {

	public final static String TAG = "ADD_BOOKMARK_DiALOG_FRAGMENT";

	public final static String BOOKMARK = "bookmark";

	private EditText bookmarkName;
	private String articleTitle;
	private String documentTitle;
	private Bookmark bookmark;

	public AddBookmarkDialogFragment(String documentTitle, Bookmark bookmark, String articleTitle) {
		init(documentTitle, bookmark, articleTitle);
	}

	public AddBookmarkDialogFragment(String documentTitle, Bookmark bookmark) {
		init(documentTitle, bookmark, null);
	}

	public AddBookmarkDialogFragment() {
		// fragment always needs an empty constructor
	}

	private void init(String documentTitle, Bookmark bookmark, String articleTitle) {
		this.documentTitle = documentTitle;
		this.articleTitle = articleTitle;
		this.bookmark = bookmark;
	}

	/**
	 * Stores the three constructor arguments so onCreate can restore them after the system
	 * recreates the fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(BOOKMARK, bookmark);
		outState.putString("article_title", articleTitle);
		outState.putString("document_title", documentTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			bookmark = savedInstanceState.getParcelable(BOOKMARK);
			articleTitle = savedInstanceState.getString("article_title");
			documentTitle = savedInstanceState.getString("document_title");
		}
	}

	@Override
	protected View templateOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.add_bookmark_dialog_fragment, container, false);

		bookmarkName = (EditText) root.findViewById(R.id.bookmark_name);
		// Builds the default name: document title "Daily", page 3 and article "Weather" give
		// "Daily, <page label> 3, Weather", and without an article title the last part is left
		// off. bookmark must be non-null here.
		String name = documentTitle + ", " + getString(R.string.page) + " " + bookmark.getPage();
		if (!TextUtils.isEmpty(articleTitle)) {
			name += ", " + articleTitle;
		}
		bookmarkName.setText(name);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_BOOKMARK_ADD_UI_OPENED);
		AppContext.iolTracking()
				.onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_BOOKMARKS_ADD);
	}

	@Override
	protected ContentValues collectValues() {
		ContentValues contentValues = new ContentValues();

		// The name is stored under the BOOKMARK key, which validate and the background insert read
		// back.
		contentValues.put(BOOKMARK, bookmarkName.getText().toString());

		return contentValues;
	}

	@Override
	protected boolean validate(ContentValues contentValues) {
		boolean ok = true;
		String name = contentValues.getAsString(BOOKMARK);
		if (TextUtils.isEmpty(name)) {
			ok = false;
			addValidationError(R.string.err_bookmark_name_cannot_be_empty);
		}
		return ok;
	}

	@Override
	protected void onValidationSuccessful(final ContentValues contentValues) {
		// Disabled so a second tap cannot start another insert; it is re-enabled when the task
		// ends, just before the dialog closes.
		okButton.setEnabled(false);
		new AbstractAsyncTask<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				AppContext.flurry().logEvent(Flurry.Event.ACTION_BOOKMARK_ADD_INSERTED);
				Toast.makeText(getActivity(), R.string.bookmark_saved, Toast.LENGTH_LONG).show();
				IntentUtil.startBookmarksSyncToBackend(getActivity());
				IntentUtil.broadcastBookmarkSaved(getActivity());
			}

			@Override
			public void onFailed(FailHolder failHolder, Boolean aBoolean) {
				Toast.makeText(getActivity(), R.string.bookmark_failed, Toast.LENGTH_LONG).show();
			}

			@Override
			public void extendedOnPostExecuteEnds(Boolean result) {
				okButton.setEnabled(true);
				// Runs after either outcome, so the dialog closes whether or not the insert
				// worked.
				dismiss();
			}

			@Override
			protected Boolean extendedDoInBackground() {
				bookmark.setTitle(contentValues.getAsString(BOOKMARK));
				try {
					// The row id returned by the insert becomes the bookmark's position.
					long id = AppContext.bookmarkDao().insert(bookmark);
					bookmark.setPosition(id);
				} catch (Exception e) {
					// An exception is recorded in the failed holder while true is still returned,
					// so failure is signalled through that holder and not through the result.
					failed = new FailHolder(e);
				}
				return true;
			}
		}.setShowProgressBar().setContextListener(activityContext).execute();
	}

	@Override
	public void onStop() {
		// Stops the view tracking started in onStart, using the same category.
		AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_BOOKMARKS_ADD);
		super.onStop();
	}

}
