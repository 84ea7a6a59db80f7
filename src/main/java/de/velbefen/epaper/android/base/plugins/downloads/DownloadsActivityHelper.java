/*
 * Handles the downloads menu entry and callbacks for a hosting activity that delegates to it.
 * Selecting the entry shows the progress bar and starts DownloadsDialogFragment.getData, which
 * answers through onOneDownloadFound or onMoreDownloadsFound. One download opens its link in a web
 * fragment, and several open the downloads fragment. Both callbacks hide the progress bar again.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import java.util.List;
import java.util.Map;

/**
 * T must be both a FragmentActivity and the downloads interface, so the same object can go to
 * getData and to FragmentUtil.
 */
public class DownloadsActivityHelper<T extends FragmentActivity & DownloadsDialogFragment.DownloadsFragmentInterface> {

    private final ActionBar            actionBar;
    private final FileDocumentV2Downloads fileDocument;
    private final T                    activity;
    private final UiComponentContext   uiComponentContext;


    public DownloadsActivityHelper( FileDocumentV2Downloads fileDocument, ActionBar actionBar, T activity, UiComponentContext uiComponentContext ) {
        this.fileDocument = fileDocument;
        this.actionBar = actionBar;
        this.activity = activity;
        this.uiComponentContext = uiComponentContext;
    }


    /**
     * Hides R.id.downloads when downloads are not available and an action bar is present.
     */
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // With no action bar the item is left visible, even when downloads are unavailable.
        if( !fileDocument.isDownloadsAvailable() && actionBar != null ) {
            MenuItem downloadsItem = menu.findItem( R.id.downloads );
            if( downloadsItem != null ) {
                downloadsItem.setVisible( false );
            }
        }
        // Returning true lets the menu be displayed.
        return true;
    }


    /**
     * Shows the progress bar and loads the downloads when R.id.downloads is selected.
     */
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Other items return false so the activity can handle them itself.
        boolean res = false;
        if( item.getItemId() == R.id.downloads ) {
            uiComponentContext.showProgressBar();
            DownloadsDialogFragment.getData( activity );
            res = true;
        }
        return res;
    }


    public FileDocumentV2Downloads getDownloadsFileDocument() {
        return fileDocument;
    }


    public void onOneDownloadFound( Download download ) {
        FragmentUtil.showDownloadsWebFragment( activity, download.getLink() );
        // The progress bar shown on selection is hidden only by this method and
        // onMoreDownloadsFound.
        uiComponentContext.hideProgressBar();
    }


    public void onMoreDownloadsFound( Map<Integer, Map<String, List<Download>>> data ) {
        FragmentUtil.showDownloadsFragment( activity, data );
        uiComponentContext.hideProgressBar();
    }

}
