/*
 * Adds a downloads menu entry to the catalogue screen. It is disabled when the file document
 * reports no downloads. Selecting it shows a progress bar and requests download data. One of the
 * two result callbacks then opens either the single download's web fragment or the grouped list,
 * and hides the progress bar.
 */
package de.cyvidex.base.epaper.android.catalogue;

import android.view.Menu;
import android.view.MenuItem;

import de.cyvidex.base.epaper.android.R;
import de.velbefen.epaper.android.base.plugins.downloads.Download;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadsDialogFragment;
import de.velbefen.epaper.android.base.plugins.downloads.FileDocumentV2Downloads;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import java.util.List;
import java.util.Map;

public class CatalogueActivity extends de.velbefen.epaper.android.base.catalogue.CatalogueActivity implements DownloadsDialogFragment.DownloadsFragmentInterface {

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs on every menu preparation and can disable the item but never enables it again.
        // The null check covers a menu without that item.
        if (!getDownloadsFileDocument().isDownloadsAvailable()) {
            MenuItem downloadsItem = menu.findItem(R.id.downloads);
            if (downloadsItem != null) {
                downloadsItem.setEnabled(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.downloads) {
            // The progress bar is shown before the data request, and both onOneDownloadFound and
            // onMoreDownloadsFound hide it again.
            uiComponentContext.showProgressBar();
            DownloadsDialogFragment.getData(this);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public FileDocumentV2Downloads getDownloadsFileDocument() {
        // The cast relies on fileDocument being a FileDocumentV2Downloads, which the config's
        // getFileDocument creates. Any other type throws ClassCastException.
        return (FileDocumentV2Downloads) fileDocument;
    }

    @Override
    public void onOneDownloadFound(final Download download) {
        FragmentUtil.showDownloadsWebFragment(this, download.getLink());
        uiComponentContext.hideProgressBar();
    }

    @Override
    public void onMoreDownloadsFound(final Map<Integer, Map<String, List<Download>>> downloadGroup) {
        FragmentUtil.showDownloadsFragment(this, downloadGroup);
        uiComponentContext.hideProgressBar();
    }

}
