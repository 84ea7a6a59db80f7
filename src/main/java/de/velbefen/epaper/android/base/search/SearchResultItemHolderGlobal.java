/*
 * Fills a global search result row with the title of the hit's document and that document's
 * thumbnail, which is loaded asynchronously through the app image cache. The base holder inflates
 * the layout and then calls create to look up the extra views. bindLocally sets the document title
 * and requests the thumbnail, then sizes the image view for phone or tablet once the bitmap
 * arrives.
 */
package de.velbefen.epaper.android.base.search;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.android.generic.cache.ImageCache;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.SearchResult;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.ImageSize;

/**
 * Item view holder for every search result for global search.
 *
 */
public class SearchResultItemHolderGlobal extends SearchResultItemHolderAbstract {

	protected ImageView image;
	protected TextView documentTitle;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getLayoutResId() {
		return R.layout.search_result_item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void create() {
		image = (ImageView) root.findViewById(R.id.image);
		documentTitle = (TextView) root.findViewById(R.id.document_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void bindLocally(final SearchResult searchResult, int position) {
		// Both extra views are null-checked, so a layout that lacks them still binds without
		// failing.
		if (documentTitle != null) documentTitle.setText(searchResult.getDocument().getTitle());
		if (image != null) {
			AppContext.imageCache().displayImage(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.DOCUMENT_THUMBNAIL_IMAGE,
					searchResult.getDocument().getRemoteId(), Cfg.getImageThumbnailFormat()), new ImageCache.OnImageLoadedInterface() {
				@Override
				public void onImageLoaded(String url, Bitmap bitmap) {
					// When no bitmap could be loaded, the image is hidden instead of leaving an
					// empty slot. A reused row that later gets a bitmap is made visible again.
					if (bitmap == null) image.setVisibility(View.GONE);
					else {
						image.setVisibility(View.VISIBLE);

						final ImageSize.Type imageType = AppContext.isPhone() ? ImageSize.Type.SEARCH_PHONE : ImageSize.Type.SEARCH_TABLET;
						ViewGroup.LayoutParams lp = image.getLayoutParams();
						// The target size is derived from the display and bitmap dimensions and
						// from the device type. The layout params are changed in place before the
						// bitmap is set.
						PointF point = ImageSize.getSize(AppContext.getDisplayHeight(), bitmap.getHeight(),
								AppContext.getDisplayWidth(), bitmap.getWidth(), imageType);
						lp.width = (int) point.x;
						lp.height = (int) point.y;

						image.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
