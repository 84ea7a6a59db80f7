/*
 * Shows an issue's PDF pages with the platform PdfRenderer. The renderer is opened from the file
 * document's PDF path after creation. It is handed to every page view the pager's adapter requests
 * and closed when the activity is destroyed.
 */
package de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Page;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivity;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;
import de.velbefen.epaper.android.base.plugins.renderer.adapter.ReusableItemsViewPagerAdapter;
import de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf.view.PdfImageView;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfActivity extends AbstractRenderActivity<PdfImageView>
	implements ReusableItemsViewPagerAdapter.ReusableItemsViewPagerAdapterInterface<PdfImageView> {

	private PdfRenderer renderer;

	@Override
	protected void initLayout() {
		setContentView(R.layout.html_activity);
	}

	@Override
	protected ReusableItemsViewPagerAdapter initAdapter() {
		// The activity is the adapter's view factory, so each instantiateItem ends in getNewView.
		return new ReusableItemsViewPagerAdapter<>(this);
	}

	@Override
	protected void doOnPostCreate(Bundle savedInstanceState) {
		// If opening fails, the user is asked to download the issue again, as for missing
		// thumbnails, and the activity closes before any page renders.
		try {
			// Views take the renderer when they are created, so it must be open before the pager
			// first asks for a view; if opening fails it stays null.
			renderer = new PdfRenderer(
				ParcelFileDescriptor.open(new File(fileDocument.getPdfPath()), ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (Exception e) {
			Log.error("PDF", e);
			Util.toastMeLonger(this, getString(R.string.re_download_issue), 5);
			finish();
		}
	}

	@Override
	protected void openPage(PageMetaDataViewHelper.PageHolder pageHolder, RendererViewInterface rendererViewInterface) {
		Log.debug("PDF - openPage(), page: "+pageHolder.pageNumber);
		// the PDF renderer has no ad view: an ad page stays empty
		if (pageHolder.page.getType() != Page.Type.AD) {
			((PdfImageView) rendererViewInterface).loadPage(pageHolder, false);
		}
	}

	@Override
	public PdfImageView getNewView() {
		// All page views share this one renderer, and each view opens and closes its page within a
		// single render.
		PdfImageView imageView = new PdfImageView(this, document, fileDocument);
		setupNewView(imageView);
		Log.debug("PDF - getNewView()");
		imageView.setRenderer(renderer);

		// Clickable, so ImageView's own touch handling consumes the events the helper does not.
		imageView.setClickable(true);

		return imageView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when opening failed in doOnPostCreate.
		if (renderer != null) {
			renderer.close();
		}
	}
}
