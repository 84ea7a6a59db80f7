/*
 * View holder for one library card. create() looks up the title, image and icon views and sizes
 * the card from the display width. bind fills the title and status icon, then starts an async
 * cover load. The load first tries a cache keyed by remote id, then renders page 1 of a locally
 * stored file, and on failure falls back to the thumbnail URL through the image cache.
 * imageAsyncTaskStartedForUrl discards results that arrive after the holder has been rebound to
 * another document, and loadImage runs each cover through the helper to add the status overlay.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.android.generic.cache.ImageCache;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;

public class LibraryRecyclerItemHolder extends RecyclerView.ViewHolder {
    public int position;
    public final ViewGroup root;
    public ImageView image, icon;
    public TextView title;
    public long documentRemoteId;
    public Document.DocumentLibraryStatus documentLibraryStatus;
    /**
     * URL of the most recent load; callbacks carrying any other URL are dropped.
     */
    private String imageAsyncTaskStartedForUrl;
    protected final LibraryAdapterHelper libraryAdapterHelper;

    public LibraryRecyclerItemHolder(View itemView, LibraryAdapterHelper libraryAdapterHelper) {
        super(itemView);
        this.root = (ViewGroup) itemView;
        this.libraryAdapterHelper = libraryAdapterHelper;
    }

    /**
     * Must run before bind, because the view fields stay null until here.
     */
    public LibraryRecyclerItemHolder create() {
        title = (TextView) root.findViewById(R.id.title);
        image = (ImageView) root.findViewById(R.id.image);
        icon = (ImageView) root.findViewById(R.id.icon);

        setSizes();
        return this;
    }

    protected void setSizes() {
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        // The card takes half the display width. With a 1080px display, 30dp = 90px and a ratio of
        // 1.4, the card is 540, the image 448 wide and 627 tall.
        lp.width = AppContext.getDisplayWidth() / 2;

        ViewGroup.LayoutParams lpImage = image.getLayoutParams();
        lpImage.width = lp.width - AppContext.dp2px(30) - 2;
        lpImage.height = (int) (lpImage.width * AppContext.modConfig().getDouble(AbstractModConfig.Doubles.PREVIEW_PAGE_RATIO));
    }

    public void bind(Document item, int position) {
        this.position = position;
        documentLibraryStatus = item.getDocumentLibraryStatus();

        title.setText(item.getTitle());
        documentRemoteId = item.getRemoteId();

        String url = AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.DOCUMENT_THUMBNAIL_IMAGE, item.getRemoteId(), Cfg.getImageThumbnailFormat());

        // The image is cleared only when the URL changes, so rebinding the same document, for
        // example on a progress update, keeps the old cover shown until the new one is drawn.
        if (!url.equals(imageAsyncTaskStartedForUrl)) {
            image.setImageBitmap(null);
        }

        imageAsyncTaskStartedForUrl = url;

        // A new task starts on every bind, even when the URL is the same.
        new LibraryImageAsyncTask(imageAsyncTaskStartedForUrl, item, position).execute();

        //show document status icon if downloaded or update available
        switch (documentLibraryStatus) {
            case DOWNLOADED:
                icon.setImageResource(R.drawable.ic_library_document_downloaded);
                icon.setVisibility(View.VISIBLE);
                break;
            case UPDATE:
                icon.setImageResource(R.drawable.ic_library_document_update);
                icon.setVisibility(View.VISIBLE);
                break;
            default:
                icon.setVisibility(View.GONE);
                break;
        }
    }

    public class LibraryImageAsyncTask extends AbstractAsyncTask<Bitmap> {
        private final String url;
        private final Document item;
        private final int position;

        public LibraryImageAsyncTask(String url, Document item, int position) {
            this.url = url;
            this.item = item;
            this.position = position;
        }

        @Override
        protected Bitmap extendedDoInBackground() {
            // The key depends only on the remote id, not on the thumbnail URL or format.
            String key = "libraryDocumentCover" + item.getRemoteId();
            Bitmap result = AppContext.imageCache().findImageInCache(key, true);

            // not cached: render the first page preview of a locally stored document
            if (result == null && (item.getId() != null || item.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.DOWNLOADED)) {
                AbstractFileDocument fileDoc = AppContext.fileStorage().getAdapter().getFileDocument(item);

                if (fileDoc != null) {
                    result = fileDoc.getPreviewImageForPage(1);
                    if (result != null) {
                        // The rendered preview is stored so that the next bind finds it in the
                        // cache.
                        AppContext.imageCache().storeImageInCacheNow(key, 0, result);
                    }
                }
            }

            return result;
        }

        @Override
        public void onSuccess(Bitmap result) {
            // A null result from the background step does not trigger the URL fallback here; that
            // fallback only happens in onFailed.
            if (result != null && url.equals(imageAsyncTaskStartedForUrl)) {
                loadImage(result, position);
            }
        }

        @Override
        public void onFailed(FailHolder failHolder, Bitmap result) {
            if (url.equals(imageAsyncTaskStartedForUrl)) {
                // The URL is checked again inside the callback, because the holder may be rebound
                // while the image is loading.
                AppContext.imageCache().displayImage(url, new ImageCache.OnImageLoadedInterface() {
                    @Override
                    public void onImageLoaded(String url, Bitmap image) {
                        if (image != null && url.equals(imageAsyncTaskStartedForUrl)) {
                            loadImage(image, position);
                        }
                    }
                });
            }
        }
    }

    /**
     * Bitmaps that are null or already recycled are skipped. Sizes come from the layout params set
     * in setSizes.
     */
    private void loadImage(Bitmap bitmap, int position) {
        if(bitmap != null && !bitmap.isRecycled()) {
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            // If the tracked download maps to this position, its live status and progress take
            // priority over the status stored by bind; otherwise progress is passed as 0.
            if (libraryAdapterHelper.isDocumentBeingDownloaded(position)) {
                LibraryAdapterHelper.DownloadUpdateStatus downloadUpdateStatus = libraryAdapterHelper.getDownloadUpdateStatus();
                bitmap = libraryAdapterHelper.updateBitmap(bitmap, downloadUpdateStatus.documentLibraryStatus, downloadUpdateStatus.progress, lp.width, lp.height);
            } else {
                bitmap = libraryAdapterHelper.updateBitmap(bitmap, documentLibraryStatus, 0, lp.width, lp.height);
            }

            image.setImageBitmap(bitmap);
        }
    }

}
