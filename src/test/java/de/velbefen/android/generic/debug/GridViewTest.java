/*
 * Checks that the debug grid draws its lines only while the "Show grid" row of the layout options
 * dialog is checked. The test finds that row's check view by its label and clicks it on and then
 * off. After each step, drawnPixels renders the same GridView at 100 by 100 px into a new bitmap
 * and counts the painted pixels along one row. The grid instance is never rebuilt, so a toggle
 * must take effect on the view's next draw.
 */
package de.velbefen.android.generic.debug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.velbefen.android.generic.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The layout options dialog's "Show grid" switches the debug grid's lines on and off. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridViewTest {

    @Test
    public void drawsWhileItsOptionIsOn() {
        // setup() takes the activity through create, start and resume, so the dialog has a window
        // to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutOptionsDialog dialog = new LayoutOptionsDialog(activity);
        dialog.show();
        // This stays null if no row is labelled "Show grid", and then the first performClick
        // throws and fails the test.
        View showGrid = null;
        ViewGroup options = (ViewGroup) dialog.findViewById(R.id.options);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            // Matching on the displayed label rather than on a child index keeps the lookup
            // independent of the order of the rows.
            if ("Show grid".equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                showGrid = row.findViewById(R.id.check);
            }
        }
        GridView grid = new GridView(activity);
        // The option starts off, so nothing is painted before the first click.
        assertEquals(0, drawnPixels(grid));

        showGrid.performClick();
        // 10 dp between lines by default: a line each 10 px across the 100 px
        assertTrue(drawnPixels(grid) >= 9);

        // A second click on the same check view turns the option off again.
        showGrid.performClick();
        assertEquals(0, drawnPixels(grid));
    }

    /** Pixels the grid draws in a row between two of its horizontal lines. */
    private static int drawnPixels(GridView grid) {
        // The view is measured and laid out before every draw, because draw alone paints at the
        // size from the last layout, which is zero before the first one.
        grid.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 100, 100);
        // A new ARGB_8888 bitmap is fully transparent (pixel value 0), so any pixel the grid
        // paints reads as nonzero.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < 100; x++) {
            // With lines every 10 px, the horizontal lines fall at y = 50 and y = 60, so row 55
            // meets only vertical lines, at x = 0, 10 … 90, about 9 or 10 of them.
            if (bitmap.getPixel(x, 55) != 0) {
                drawn++;
            }
        }
        return drawn;
    }
}
