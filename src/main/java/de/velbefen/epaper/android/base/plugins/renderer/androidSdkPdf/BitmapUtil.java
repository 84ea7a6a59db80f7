/*
 * Refreshes a bitmap of a PDF page region after the visible region moves. It keeps the pixels that
 * the old and new regions share and renders only the strips that become uncovered. update picks
 * one of four cases from the direction of the move. It then builds the kept source area, its
 * target place and up to two strips, and composes them on a new bitmap the size of the input.
 */
package de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;

public class BitmapUtil {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Bitmap update(Bitmap bitmap, PdfRenderer.Page page, Rect oldRect, Rect newRect, Matrix matrix, int mode) {
        Log.debug("PDF update oldRect: " + Util.rectToString(oldRect));
        Log.debug("PDF update newRect: " + Util.rectToString(newRect));

        Rect rectToKeep, rectToKeepPlacement, rectToRender1, rectToRender2;

        // The branch depends on whether the new rect moved above the old one and whether it
        // moved left of it. Rect takes left, top, right, bottom, so the third and fourth arguments
        // are edges, not sizes.
        if (newRect.top < oldRect.top) {
            if (newRect.left < oldRect.left) {
                // Moved up and left: the kept block lands lower right, strip 1 is the full-width
                // top band and strip 2 is the left band below it. For old (20,20,120,120) and new
                // (0,0,100,100), (0,0,80,80) is kept at (20,20,100,100), with strips (0,0,100,20)
                // and (0,20,20,100).
                Log.debug("PDF update option1");
                rectToKeep = new Rect(0, 0, newRect.right - oldRect.left, newRect.bottom - oldRect.top);
                rectToKeepPlacement = new Rect(oldRect.left - newRect.left, oldRect.top - newRect.top, newRect.width(), newRect.height());
                rectToRender1 = new Rect(0, 0, newRect.width(), oldRect.top - newRect.top);
                rectToRender2 = new Rect(0, oldRect.top - newRect.top, oldRect.left - newRect.left, newRect.height());
            } else {
                // Moved up but not left: strip 1 is the full-width top band and strip 2 is the
                // right band below it.
                Log.debug("PDF update option2");
                rectToKeep = new Rect(newRect.left - oldRect.left, 0, oldRect.width(), newRect.bottom - oldRect.top);
                rectToKeepPlacement = new Rect(0, oldRect.top - newRect.top, oldRect.right - newRect.left, newRect.height());
                rectToRender1 = new Rect(0, 0, newRect.width(), oldRect.top - newRect.top);
                rectToRender2 = new Rect(oldRect.right - newRect.left, oldRect.top - newRect.top, newRect.width(), newRect.height());
            }
        } else {
            if (newRect.left < oldRect.left) {
                // Moved left but not up: strip 1 is the full-height left band and strip 2 is the
                // bottom band to its right.
                Log.debug("PDF update option3");
                rectToKeep = new Rect(0, newRect.top - oldRect.top, newRect.right - oldRect.left, oldRect.height());
                rectToKeepPlacement = new Rect(oldRect.left - newRect.left, 0, newRect.width(), oldRect.bottom - newRect.top);
                rectToRender1 = new Rect(0, 0, oldRect.left - newRect.left, newRect.height());
                rectToRender2 = new Rect(oldRect.left - newRect.left, oldRect.bottom - newRect.top, newRect.width(), newRect.height());
            } else {
                Log.debug("PDF update option4");
                rectToKeep = new Rect(newRect.left - oldRect.left, newRect.top - oldRect.top, oldRect.width(), oldRect.height());
                rectToKeepPlacement = new Rect(0, 0, oldRect.right - newRect.left, oldRect.bottom - newRect.top);
                rectToRender1 = new Rect(0, oldRect.bottom - newRect.top, oldRect.right - newRect.left, newRect.height());
                rectToRender2 = new Rect(oldRect.right - newRect.left, 0, newRect.width(), newRect.height());
            }
        }

        // All placement rects are relative to newRect's top-left, so the composition lines up when
        // the input bitmap has newRect's size.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint();

        // The kept source and its placement have equal size (90 by 80 in the case 4 example), so
        // drawBitmap moves the pixels without stretching them.
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap, rectToKeep.left, rectToKeep.top, rectToKeep.width(), rectToKeep.height());

        canvas.drawBitmap(tempBitmap, bitmapToRect(tempBitmap), rectToKeepPlacement, paint);

        Matrix stripMatrix;
        // A strip is empty when the rect moved along one axis only, and is then skipped, as
        // createBitmap takes no zero size. Each strip is rendered with the caller's matrix and
        // mode, moved so that the strip's place on the page lands at the strip bitmap's origin.
        if (!rectToRender1.isEmpty()) {
            tempBitmap = Bitmap.createBitmap(rectToRender1.width(), rectToRender1.height(), Bitmap.Config.ARGB_8888);
            stripMatrix = new Matrix(matrix);
            stripMatrix.postTranslate(-newRect.left - rectToRender1.left, -newRect.top - rectToRender1.top);
            page.render(tempBitmap, null, stripMatrix, mode);
            canvas.drawBitmap(tempBitmap, bitmapToRect(tempBitmap), rectToRender1, paint);
        }

        if (!rectToRender2.isEmpty()) {
            tempBitmap = Bitmap.createBitmap(rectToRender2.width(), rectToRender2.height(), Bitmap.Config.ARGB_8888);
            stripMatrix = new Matrix(matrix);
            stripMatrix.postTranslate(-newRect.left - rectToRender2.left, -newRect.top - rectToRender2.top);
            page.render(tempBitmap, null, stripMatrix, mode);
            canvas.drawBitmap(tempBitmap, bitmapToRect(tempBitmap), rectToRender2, paint);
        }

        return finalBitmap;
    }

    /**
     * Full bounds of the bitmap, used as the drawBitmap source so the whole temporary bitmap is
     * drawn.
     */
    public static Rect bitmapToRect(Bitmap bitmap) {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
