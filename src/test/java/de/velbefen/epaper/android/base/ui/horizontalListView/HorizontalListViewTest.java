/*
 * Tests of HorizontalListView with a DocumentPageThumbsAdapter. The first test detaches the strip,
 * swaps its adapter while detached and reattaches it. It then checks that item views come from the
 * new adapter's pages, and that after the pages are emptied the strip still scrolls and holds no
 * item views. The second draws a two-page spread whose left thumbnail file is missing and checks
 * that the right page's image is shown.
 */
package de.velbefen.epaper.android.base.ui.horizontalListView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.DocumentPageThumbsAdapter;
import de.velbefen.epaper.android.base.backend.model.Page;

import static org.junit.Assert.assertEquals;

/** The reader's strip of page thumbnails (J10): its views follow the adapter's pages. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

    @Test
    public void stripFollowsItsPagesAfterADetachAndScrollsOnceEmptied() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        HorizontalListView strip = new HorizontalListView(activity);
        root.addView(strip);
        strip.setAdapter(new DocumentPageThumbsAdapter(activity));
        // Detaching with the first adapter still set runs the detach path before the swap.
        root.removeView(strip);

        DocumentPageThumbsAdapter pages = new DocumentPageThumbsAdapter(activity);
        // The new adapter is set while the strip is detached, then the strip is attached, detached
        // and attached again.
        strip.setAdapter(pages);
        root.addView(strip);
        root.removeView(strip);
        root.addView(strip);
        pages.setItems(pages(20));
        // The strip's first child is the scroller holding one view per page.
        ViewGroup scroller = (ViewGroup) strip.getChildAt(0);
        // The first view shows the first page's textual number, "1".
        assertEquals(pages.getItem(0).getTextualPageNumber(), text(scroller.getChildAt(0)));

        pages.setItems(new ArrayList<Page>());
        // A width of exactly 480 and a height of at most 200, followed by layout, give the strip a
        // size before it is scrolled.
        strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        strip.layout(0, 0, 480, strip.getMeasuredHeight());
        strip.scrollTo(1000, 0); // the scroller keeps the width of the 20 pages
        assertEquals(1000, strip.getScrollX());
        // The scroll position is kept although the scroller has no item views left.
        assertEquals(0, scroller.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the pages
    public void spreadShowsItsRightPageWhileTheLeftIsNotDownloaded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A real 20 by 30 red PNG on disk serves as the right page's thumbnail.
        File right = File.createTempFile("thumb", ".png");
        Bitmap red = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(right)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Page spread = new Page();
        spread.setPages(new int[]{2, 3});
        // The left path gets a suffix so that no file exists for it.
        spread.setThumbnailsPaths(new String[]{right.getPath() + ".missing", right.getPath()});
        DocumentPageThumbsAdapter pages = new DocumentPageThumbsAdapter(activity);
        pages.setItems(Collections.singletonList(spread));

        View item = pages.getView(0, null, new FrameLayout(activity));
        Bitmap shown = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Pixel (10, 15) is the centre of the 20 by 30 bitmap, so red there means the right
        // thumbnail was drawn.
        assertEquals(Color.RED, shown.getPixel(10, 15));
    }

    /** COUNT single pages at either end and spreads between, with thumbnails not yet downloaded. */
    private static List<Page> pages(int count) {
        List<Page> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Page page = new Page();
            // The first and last entries hold one page, the rest a spread: i = 0 gives {1}, i = 1
            // gives {2, 3}, i = 2 gives {4, 5}.
            page.setPages(i == 0 || i == count - 1 ? new int[]{i + 1} : new int[]{2 * i, 2 * i + 1});
            page.setThumbnailsPaths(i == 0 || i == count - 1 ? new String[]{"/missing.png"} : new String[]{"/missing.png", "/missing.png"});
            // The textual number is the entry's position plus one.
            page.setTextualPageNumber("" + (i + 1));
            page.setOverallIndex(i);
            pages.add(page);
        }
        return pages;
    }

    private static String text(View item) {
        return ((android.widget.TextView) item.findViewById(R.id.page)).getText().toString();
    }
}
