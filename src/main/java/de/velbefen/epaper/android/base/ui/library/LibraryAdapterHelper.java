/*
 * Draws status overlays onto library cover bitmaps and remembers the progress of one downloading
 * document at a time. The adapter forwards progress reports to setDownloadUpdateProgress, which
 * keeps or clears a single shared downloadUpdateStatus record. Item holders ask
 * isDocumentBeingDownloaded for their position and pass their cover to updateBitmap. For failed,
 * update and downloading states, updateBitmap scales the cover onto a new canvas and paints a dark
 * band with a message or progress text. The three paints are built once in the constructor and
 * reused for every drawing call.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;

public class LibraryAdapterHelper {

    private final LibraryRecyclerAdapter libraryAdapter;
    /**
     * textPaint is right-aligned for the progress text, centeredTextPaint is centred for status
     * messages, and textBgPaint is the semi-transparent black fill behind both.
     */
    private final Paint textPaint, centeredTextPaint, textBgPaint;
    private final Context context;

    public LibraryAdapterHelper(Context context, LibraryRecyclerAdapter libraryAdapter) {
        this.context = context;
        this.libraryAdapter = libraryAdapter;

        textPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(AppContext.dp2px(16));
        textPaint.setTextAlign(Paint.Align.RIGHT);

        centeredTextPaint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG);
        centeredTextPaint.setColor(Color.WHITE);
        centeredTextPaint.setAntiAlias(true);
        centeredTextPaint.setTextSize(AppContext.dp2px(16));
        centeredTextPaint.setTextAlign(Paint.Align.CENTER);

        textBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBgPaint.setColor(0xbb000000);
    }

    /**
     * Only one download is tracked; this is null unless the last reported status was DOWNLOADING.
     */
    protected DownloadUpdateStatus downloadUpdateStatus;

    protected class DownloadUpdateStatus {
        public Document.DocumentLibraryStatus documentLibraryStatus;
        public int progress;
        public long documentRemoteId;
    }

    /**
     * Any status other than DOWNLOADING drops the record, so a finished or failed download removes
     * the progress overlay from every row.
     */
    public void setDownloadUpdateProgress(Document.DocumentLibraryStatus documentLibraryStatus, long documentRemoteId, int progress) {
        if(documentLibraryStatus == Document.DocumentLibraryStatus.DOWNLOADING) {
            Log.debug("Library adapter - update download progress, status: " + documentLibraryStatus.toString());
            downloadUpdateStatus = new DownloadUpdateStatus();
            downloadUpdateStatus.documentLibraryStatus = documentLibraryStatus;
            downloadUpdateStatus.progress = progress;
            downloadUpdateStatus.documentRemoteId = documentRemoteId;
        } else {
            downloadUpdateStatus = null;
        }
    }

    public DownloadUpdateStatus getDownloadUpdateStatus() {
        return downloadUpdateStatus;
    }

    public void cleanDownloadUpdateStatus() {
        downloadUpdateStatus = null;
    }

    /**
     * Centres the resource text in a dark band placed at two thirds of the height, spanning from
     * imagePaddingLeft to the right edge.
     */
    private void showText(int resId, int finalWidth, int finalHeight, int imagePaddingLeft, Canvas wideBmpCanvas) {
        String text = context.getResources().getText(resId).toString();

        Rect textRect = new Rect();
        centeredTextPaint.getTextBounds(text, 0, text.length(), textRect);

        int paddingHorizontalText = GenericAppContext.dp2px(8);
        // Integer division comes first, so a height of 300 gives 300/3*2 = 200.
        int centerY = finalHeight / 3 * 2;
        int maxTextRowWidth = finalWidth - imagePaddingLeft - 20;
        // With centerY 200, text height 16 and 8px padding, the box runs from 184 to 216.
        Rect updateReadyBox = new Rect(imagePaddingLeft, centerY - textRect.height() / 2 - paddingHorizontalText, finalWidth, centerY + textRect.height() / 2 + paddingHorizontalText);

        String[] splittedUpdate = new String[] {text};

        // text too wide for one row: put each word on its own row
        if(textRect.width() > maxTextRowWidth) {
            splittedUpdate = text.split(" ");
            // Each extra row adds the text height plus a quarter of it; three words at height 16
            // add 2*(16+4) = 40, moving the bottom from 216 to 256.
            updateReadyBox.bottom += (splittedUpdate.length - 1) * (textRect.height() + textRect.height() / 4);
        }

        wideBmpCanvas.drawRect(updateReadyBox, textBgPaint);

        // Baseline of the first row, so the glyphs sit centred on centerY.
        float posY = centerY + textRect.height()/2;

        for(String strPartUpdate : splittedUpdate) {
            // The x position is the middle of the area to the right of imagePaddingLeft, matching
            // the centred paint.
            wideBmpCanvas.drawText(strPartUpdate, finalWidth / 2 + imagePaddingLeft/2, posY, centeredTextPaint);
            posY += textRect.height() + textRect.height()/4;
        }
    }

    /**
     * True only when the tracked status is DOWNLOADING and that document's remote id currently
     * resolves to this position, which is found by a linear scan in the adapter.
     */
    public final boolean isDocumentBeingDownloaded(int position) {
        return (downloadUpdateStatus != null && downloadUpdateStatus.documentLibraryStatus == Document.DocumentLibraryStatus.DOWNLOADING && libraryAdapter.getItemPositionByRemoteItemId(downloadUpdateStatus.documentRemoteId) == position);
    }

    /**
     * NONE and DOWNLOADED return the given bitmap object unchanged; every other status returns a
     * new ARGB_4444 bitmap of finalWidth by finalHeight, with the cover scaled to fill it and the
     * overlay drawn on top.
     */
    public Bitmap updateBitmap(Bitmap bmp, Document.DocumentLibraryStatus documentLibraryStatus, int downloadProgress, int finalWidth, int finalHeight) {
        Bitmap wideBmp;

        switch (documentLibraryStatus) {
            case NONE:
            case DOWNLOADED:
                wideBmp = bmp;
                break;

            default:
                wideBmp = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_4444);
                Canvas wideBmpCanvas = new Canvas(wideBmp);
                // With zero padding, the status band spans the full width.
                int paddingWidth = 0;
                Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, finalWidth, finalHeight, true);
                Rect src = new Rect(0, 0, scaledBmp.getWidth(), scaledBmp.getHeight());
                Rect dest = new Rect(0, 0, finalWidth, finalHeight);
                wideBmpCanvas.drawBitmap(scaledBmp, src, dest, null);

                Log.debug("Library adapter, update bitmap, lib status: " + documentLibraryStatus.toString() + ", downloadProgress: " + downloadProgress);

                switch(documentLibraryStatus) {
                    case DOWNLOADED:
                    case NONE:
                        break;

                    case FAILED:
                        showText(R.string.document_download_failed, finalWidth, finalHeight, paddingWidth, wideBmpCanvas);
                        break;

                    case UPDATE:
                        showText(R.string.update_ready, finalWidth, finalHeight, paddingWidth, wideBmpCanvas);
                        break;

                    case DOWNLOADING:
                        Bitmap downloadingBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_downloading_transparent);

                        // Below 100 the text is a percentage; at 100 or more it is the processing
                        // string, and the icon is not drawn.
                        String progressText = (downloadProgress < 100 ? downloadProgress + "%" : context.getString(R.string.processing));
                        Rect textBound = new Rect();

                        // Only the first character "0" is measured, so the band height does not
                        // change as the percentage text changes.
                        textPaint.getTextBounds("0%", 0, 1, textBound);

                        // The band height is the taller of the text and the icon, plus 10px; if
                        // the icon fails to decode, only the text height counts.
                        int maxBoxHeight = Math.max(textBound.height(), downloadingBmp == null ? 0 : downloadingBmp.getHeight()) + 10;
                        Rect progressBarBg = new Rect(0, finalHeight - maxBoxHeight, finalWidth, finalHeight);
                        wideBmpCanvas.drawRect(progressBarBg, textBgPaint);

                        //show small download icon
                        if(downloadProgress < 100 && downloadingBmp != null) {
                            wideBmpCanvas.drawBitmap(downloadingBmp, 0, finalHeight - maxBoxHeight + (maxBoxHeight - downloadingBmp.getHeight()) / 2, null);
                        }

                        // The icon is decoded on each call and recycled as soon as it has been
                        // drawn.
                        if(downloadingBmp != null) {
                            downloadingBmp.recycle();
                        }

                        // Centres the text height vertically in the band; with a band of 40 and
                        // text height 12, the baseline sits 14px above the bottom.
                        int textY = finalHeight - (maxBoxHeight - textBound.height()) / 2;

                        // The paint is right-aligned, so this x marks the text's right edge, inset
                        // by 5dp.
                        wideBmpCanvas.drawText(progressText, finalWidth - AppContext.dp2px(5), textY, textPaint);

                        break;
                }
                break;
        }

        return wideBmp;
    }
}
