/*
 * Side dialog listing bookmarks, either for the document the hosting activity has open or all of
 * them. Data is loaded in a background task on every start, and again whenever a bookmark-saved
 * broadcast arrives while the dialog is started; the receiver is registered in onStart and
 * unregistered in onStop. A tap opens the bookmark and a long press asks to delete it. An optional
 * button prepares a new bookmark for the current page and hands it to the add-bookmark dialog. The
 * hosting activity supplies the document, page and click handling through
 * BookmarksDialogFragmentInterface, which is required only when inserting is allowed.
 */
package de.velbefen.epaper.android.base.bookmarks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.adapters.BookmarksAdapter;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.dialogs.Abstract2ButtonsOkCancelAlertDialog;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractRightDialogFragment;
import de.velbefen.epaper.android.base.settings.SettingsPagerFragmentInterface;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.List;

public class BookmarksDialogFragment extends AbstractRightDialogFragment implements SettingsPagerFragmentInterface {

	public final static String TAG = "BOOKMARKS_DIALOG_FRAGMENT";

	/**
	 * Kept so that only one delete confirmation is open at a time and so onStop can close it.
	 */
	protected Abstract2ButtonsOkCancelAlertDialog deleteBookmarkDialog;

	private TextView info;
	private BookmarksAdapter adapter;

	private BookmarksDialogFragmentInterface activityInterface;
	private boolean canInsertNew;
	private BroadcastReceiver bookmarkSavedReceiver;
	/**
	 * Defaults to true; it must be set before the view is created, since onCreateView reads it,
	 * and is kept across recreation in the saved state.
	 */
	private boolean showHeadline = true;

	public BookmarksDialogFragment() {/* constructor needed for Fragment */}

	/**
	 * 
	 * @param canInsertNew
	 *            Indicates if user can insert new bookmarks. If true, calling Activity has to implement BookmarksDialogFragmentInterface.
	 */
	public BookmarksDialogFragment(boolean canInsertNew) {
		this.canInsertNew = canInsertNew;
	}

	/**
	 * The constant names serve as the bundle keys for the saved flags.
	 */
	private enum Attributes {
		CAN_INSERT_NEW, SHOW_HEADLINE
	}
	
	public void setShowHeadline(boolean showHeadline) {
		this.showHeadline = showHeadline;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(Attributes.CAN_INSERT_NEW.name(), canInsertNew);
		outState.putBoolean(Attributes.SHOW_HEADLINE.name(), showHeadline);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.canInsertNew = savedInstanceState.getBoolean(Attributes.CAN_INSERT_NEW.name());
			this.showHeadline = savedInstanceState.getBoolean(Attributes.SHOW_HEADLINE.name());
		}
		// The interface is picked up whenever the activity implements it, even when inserting is
		// off, and it then also drives document filtering and the tap shortcut; only with
		// inserting on is a missing implementation an error.
		if (getActivity() instanceof BookmarksDialogFragmentInterface) {
			this.activityInterface = ((BookmarksDialogFragmentInterface) getActivity());
		} else if (this.canInsertNew) {
			throw new ClassCastException(
					"Because bookmark fragment is set to let user insert new bookmarks, calling activity has to implement BookmarksDialogFragmentInterface.");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = getRoot(R.layout.bookmarks_dialog_fragment, inflater, container);

		info = (TextView) root.findViewById(R.id.info);
		ListView list = (ListView) root.findViewById(R.id.list);
		setMainContentDefaultHeight(list);
		adapter = new BookmarksAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Closes a confirmation left from an earlier long press before creating a new one.
				if (deleteBookmarkDialog != null) {
					deleteBookmarkDialog.dismiss();
				}

				deleteBookmarkDialog = new Abstract2ButtonsOkCancelAlertDialog() {
					@Override
					public void onOk() {
						// Reads the item at the long-pressed position when OK is pressed, not when
						// the dialog opened.
						final Bookmark bookmark = adapter.getItem(position);
						new AbstractAsyncTask<Boolean>() {
							@Override
							public void onSuccess(Boolean result) {
								adapter.clearItem(bookmark);
							   // Removing the last entry switches the list to the empty-state
							   // message without reloading.
							   if (adapter.getCount() == 0) {
								   zeroResults();
							   }
							   IntentUtil.startBookmarksSyncToBackend(getActivity());
							   Toast.makeText(getActivity(), R.string.bookmark_removed, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onFailed(FailHolder failHolder, Boolean aBoolean) {
								Toast.makeText(getActivity(), R.string.failed_remove, Toast.LENGTH_LONG).show();
							}

							@Override
							protected Boolean extendedDoInBackground() {
								// Sets the deleted flag for the bookmark's id; the adapter entry
								// is dropped only after this task succeeds.
								AppContext.bookmarkDao().updateDeleted(bookmark.getId(), true);
								return true;
							}
						}.setShowProgressBar().setContextListener(uiComponentContext).execute();
					}

					@Override
					public void onCancel() {
						dismiss();
					}
				};
				deleteBookmarkDialog.createAndShow(getActivity(), R.string.confirm_delete);
				return true;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
				final Bookmark bookmark = adapter.getItem(position);

				// A bookmark on the document the activity has open goes straight to the activity's
				// handler; any other bookmark needs its document looked up first.
				if ((activityInterface != null) && (activityInterface.getDocument().getRemoteId() == bookmark.getDocumentRemoteId())) {
					activityInterface.onBookmarkClicked(bookmark);
					dismiss();
				} else {
					new AbstractAsyncTask<Document>() {
						@Override
						public void onSuccess(Document result) {
							IntentUtil.startDocumentActivity(getActivity(), result, Cfg.DownloadVariant.FULL, bookmark);
						}

						@Override
						public void onFailed(FailHolder failHolder, Document document) {
							// When the lookup reports failure, the shop detail screen for the
							// bookmark's remote document id opens instead.
							IntentUtil.startShopDocumentDetailActivity(getActivity(), bookmark.getDocumentRemoteId(), ShopDetailActivity.CallType.BOOKMARKS);
						}

						@Override
						public void extendedOnPostExecuteEnds(Document document) {
							// The dialog is dismissed after the lookup only on non-phone devices;
							// on phones it stays open.
							if (!AppContext.isPhone()) dismiss();
						}

						@Override
						protected Document extendedDoInBackground() {
							return AppContext.documentDao().findByRemoteId(bookmark.getDocumentRemoteId());
						}
					}.setShowProgressBar().setContextListener(uiComponentContext).execute();
				}
			}
		});

		View insertNew = root.findViewById(R.id.insert_new);
		if (canInsertNew) {
			insertNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Document document = activityInterface.getDocument();
					// The new bookmark takes the open document's remote id, the display rotation
					// and the activity's current page before the naming dialog is shown;
					// activityInterface is non-null here because onCreate throws when inserting is
					// allowed without it.
					Bookmark bookmark = Bookmark.createDefault();
					bookmark.setDocumentRemoteId(document.getRemoteId());
					bookmark.setOrientation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
					bookmark.setPage(activityInterface.getCurrentPageNumber());

					FragmentUtil.showAddBookmarkFragment(getActivity(), document.getTitle(), bookmark);
				}
			});
		} else {
			insertNew.setVisibility(View.GONE);
		}

		ViewGroup dialogInnerRoot = (ViewGroup) root.findViewById(R.id.root);
		View headline = dialogInnerRoot.findViewById(R.id.headline);
		if (!showHeadline) {
			headline.setVisibility(View.GONE);
		}
		
		setViews(root, dialogInnerRoot);
		View icon = root.findViewById(R.id.icon);
		// The icon is optional in the layout; when present, it closes the dialog even if the state
		// has already been saved.
		if (icon != null) {
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookmarksDialogFragment.this.dismissAllowingStateLoss();
				}
			});
		}

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		AppContext.iolTracking()
				.onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_BOOKMARKS);

		// A new receiver is created on each start, so onStop must unregister it to avoid leaking
		// it on the activity.
		bookmarkSavedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadData();
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.BROADCAST_BOOKMARK_SAVED);
		getActivity().registerReceiver(bookmarkSavedReceiver, intentFilter);

		// Loads once here as well, since no broadcast arrives for bookmarks that existed before
		// the dialog opened.
		loadData();
	}
	
	protected void zeroResults() {
		showInfo(R.string.bookmark_zero_results);
	}

	protected void loadData() {
		new AbstractAsyncTask<List<Bookmark>>() {
			@Override
			protected List<Bookmark> extendedDoInBackground() {
				// An activity interface with an open document limits the list to that document's
				// remote id; otherwise all bookmarks are shown.
				if (activityInterface != null) {
					Document document = activityInterface.getDocument();
					if (document != null) {
						return AppContext.bookmarkDao().findForFrontend(document.getRemoteId());
					}
				}
				return AppContext.bookmarkDao().findAllForFrontend();
			}

			@Override
			public void onSuccess(List<Bookmark> result) {
				// A null result hides the empty-state message just like a non-empty list, and is
				// still passed to the adapter.
				if ((result != null) && (result.size() == 0)) {
					zeroResults();
				} else {
					info.setVisibility(View.GONE);
				}
				adapter.setItems(result);
			}

			@Override
			public void onFailed(FailHolder failHolder, List bookmarks) {
				showInfo(R.string.generic_error);
			}
		}.setShowProgressBar().setContextListener(uiComponentContext).execute();
	}

	protected void showInfo(int stringResId) {
		info.setVisibility(View.VISIBLE);
		info.setText(stringResId);
	}

	@Override
	public void onStop() {
		AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_BOOKMARKS);
		// Pairs with the registration in onStart; the delete confirmation is closed as well so it
		// does not outlive the visible dialog.
		getActivity().unregisterReceiver(bookmarkSavedReceiver);
		if (deleteBookmarkDialog != null) deleteBookmarkDialog.dismiss();
		super.onStop();
	}

	@Override
	public void onFragmentVisible() {
		// nothing needed
	}

	@Override
	public void onFragmentGone() {
		// nothing needed
	}

	/**
	 * Implemented by the hosting activity to supply the open document and page and to react to a
	 * tapped bookmark of that document.
	 */
	public static interface BookmarksDialogFragmentInterface {
		Document getDocument();

		int getCurrentPageNumber();

		void onBookmarkClicked(Bookmark bookmark);
	}
}
