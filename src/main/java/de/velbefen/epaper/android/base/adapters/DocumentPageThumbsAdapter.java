/*
 * Supplies the page thumbnails of a horizontal page bar, one view per page with its textual page
 * number. A page with one thumbnail file shows it at the bar item size. A page with two files is
 * drawn as a spread by joining both bitmaps side by side at double width. Placeholder views only
 * set the page number, and the screen enter and leave callbacks load the images when a view comes
 * into sight and drop them when it goes.
 */
package de.velbefen.epaper.android.base.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Page;
import de.velbefen.epaper.android.base.ui.horizontalListView.HorizontalListViewAdapter;
import de.velbefen.epaper.android.base.util.ImageSize;

public class DocumentPageThumbsAdapter  extends HorizontalListViewAdapter {

    public DocumentPageThumbsAdapter(final Context context) {
        super(context);
    }

    @Override
    public View getPlaceholderView(final int position, final View v, final ViewGroup parent) {
        return getView(position, v, parent, true);
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        return getView(position, v, parent, false);
    }

    /**
     * The placeholder and normal paths share inflation and holder lookup; the holder is kept under
     * TAG_VIEW_HOLDER so that the screen callbacks can find it.
     */
    public View getView(final int position, View v, final ViewGroup parent, final boolean isPlaceHolder) {

        final ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            holder.image = (ImageView) (v = LayoutInflater.from(context).inflate(R.layout.document_page_shortcut, null)).findViewById(R.id.image);
            holder.text = (TextView) v.findViewById(R.id.page);
            v.setTag(TAG_VIEW_HOLDER, holder);
        } else {
            holder = (ViewHolder) v.getTag(TAG_VIEW_HOLDER);
        }

        setDataToHolder(holder, position, isPlaceHolder);
        return v;
    }

    private void setDataToHolder(final ViewHolder holder, final int position, final boolean isPlaceHolder) {
        final Page page = items.get(position);

        // Placeholders skip image decoding and keep whatever image the view already shows; only
        // the page number is set.
        if (!isPlaceHolder) {
            Bitmap finalBmp = null;
            final String[] thumbnailPaths = page.getThumbnailsPaths();
            final Point size = ImageSize.getHtmlBottomBarItemSize();
            // The height is always the bar item height; the width depends on how many thumbnail
            // files the page has.
            holder.image.getLayoutParams().height = size.y;

            // Pages with no thumbnail paths or more than two get no bitmap and keep their previous
            // width.
            if (thumbnailPaths.length == 1) {//One page
                finalBmp = BitmapFactory.decodeFile(thumbnailPaths[0]);
                holder.image.getLayoutParams().width = size.x;
            } else if (page.getThumbnailsPaths().length == 2) {//two pages
                final Bitmap bmpLeft = BitmapFactory.decodeFile((thumbnailPaths[0]));
                final Bitmap bmpRight = BitmapFactory.decodeFile((thumbnailPaths[1]));
                int finalWidth = 0;
                int verticalLeft = 0;
                int verticalRight = 0;

                if (bmpLeft != null) {
                    finalWidth += bmpLeft.getWidth();
                    verticalLeft = bmpLeft.getHeight();

                }
                if (bmpRight != null) {
                    finalWidth += bmpRight.getWidth();
                    verticalRight = bmpRight.getHeight();
                }
                // The combined bitmap is as wide as both decoded pages together and as tall as the
                // taller one, so a left page of 100x140 and a right page of 100x150 give 200x150.
                // If neither file decodes, the image is cleared.
                if (finalWidth > 0) {
                    finalBmp = Bitmap.createBitmap(finalWidth, Math.max(verticalLeft,verticalRight), Bitmap.Config.ARGB_4444);
                    final Canvas canvas = new Canvas(finalBmp);
                    if (bmpLeft != null) {
                        canvas.drawBitmap(bmpLeft, 0, 0, null);
                    }
                    if (bmpRight != null) {
                        // The right page starts at the left page's width, or at 0 without it.
                        canvas.drawBitmap(bmpRight, bmpLeft != null ? bmpLeft.getWidth() : 0, 0, null);
                    }
                }
                // A spread takes two item widths even if one side failed to decode.
                holder.image.getLayoutParams().width = size.x * 2;
            }
            holder.image.setImageBitmap(finalBmp);
        }

        holder.text.setText(page.getTextualPageNumber());
    }

    @Override
    protected long extendedGetItemId(final int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

    @Override
    public void templateViewEnteringScreen(final View v, final int position) {
        //when a view enters screen the image may change since some images might not be downloaded before.
        final ViewHolder holder = (ViewHolder) v.getTag(TAG_VIEW_HOLDER);
        // Binds again with full images, since a thumbnail file may have been written after the
        // view was first bound.
        setDataToHolder(holder, position, false);
    }

    @Override
    public void templateViewLeavingScreen(final View v, final int position) {
        final ViewHolder holder = (ViewHolder) v.getTag(TAG_VIEW_HOLDER);
        // Releases the bitmap while the view is off screen; it is decoded again when the view
        // comes back.
        holder.image.setImageBitmap(null);
    }

    public static class ViewHolder {
        public ImageView image;
        public TextView text;
    }
}
