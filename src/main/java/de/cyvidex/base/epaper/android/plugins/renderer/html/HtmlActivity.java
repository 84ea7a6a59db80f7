/*
 * Adds the downloads menu and result callbacks to the HTML renderer activity by handing all of
 * that work to a DownloadsActivityHelper. The helper is created in doOnPostCreate, after the
 * superclass has set up the file document and action bar. Each DownloadsFragmentInterface method
 * forwards to it.
 */
package de.cyvidex.base.epaper.android.plugins.renderer.html;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.velbefen.epaper.android.base.plugins.downloads.Download;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadsActivityHelper;
import de.velbefen.epaper.android.base.plugins.downloads.DownloadsDialogFragment;
import de.velbefen.epaper.android.base.plugins.downloads.FileDocumentV2Downloads;

import java.util.List;
import java.util.Map;

public class HtmlActivity extends de.velbefen.epaper.android.base.plugins.renderer.html.HtmlActivity implements DownloadsDialogFragment.DownloadsFragmentInterface {

    private DownloadsActivityHelper downloadsActivityHelper;

    @Override
    protected void doOnPostCreate(final Bundle savedInstanceState) {
        super.doOnPostCreate(savedInstanceState);

        // This must follow super.doOnPostCreate so that fileDocument and the action bar exist. The
        // cast needs fileDocument to be a FileDocumentV2Downloads.
        downloadsActivityHelper = new DownloadsActivityHelper<>((FileDocumentV2Downloads) fileDocument, getSupportActionBar(), this, uiComponentContext);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu can be prepared before doOnPostCreate has created the helper, so preparation is
        // skipped until then.
        if (downloadsActivityHelper != null) {
            downloadsActivityHelper.onPrepareOptionsMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Short-circuit evaluation: the superclass sees the item only when the helper returns
        // false, meaning it did not consume it.
        return downloadsActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /* DownloadsFragmentInterface */

    @Override
    public FileDocumentV2Downloads getDownloadsFileDocument() {
        // The helper receives fileDocument in doOnPostCreate and returns the downloads file
        // document here.
        return downloadsActivityHelper.getDownloadsFileDocument();
    }

    @Override
    public void onOneDownloadFound(final Download download) {
        downloadsActivityHelper.onOneDownloadFound(download);
    }

    @Override
    public void onMoreDownloadsFound(final Map<Integer, Map<String, List<Download>>> downloadGroup) {
        downloadsActivityHelper.onMoreDownloadsFound(downloadGroup);
    }

}
