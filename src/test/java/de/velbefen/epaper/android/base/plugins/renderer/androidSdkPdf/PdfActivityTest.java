/*
 * Runs the PDF reader under Robolectric with a mod config that selects the PDF document format and
 * a shadow of Android's hidden PdfProcessor in place of native rendering. The shadow parses each
 * page's MediaBox size and first fill colour out of the downloaded file and paints whole bitmaps
 * in that colour. A shown page can therefore be identified by colour alone and compared with its
 * thumbnail. Tests open an issue from the library and page through it, open one whose PDF was
 * deleted, and check that BitmapUtil.update reuses part of an old picture when the visible
 * rectangle moves.
 */
package de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.cyvidex.pc.epaper.android.uni.app.ModConfig;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf.view.PdfImageView;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.current;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.launchWithIssue;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.openFromLibrary;
import static de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reading a PDF issue (J11), with a config whose getDocumentFormat() selects PDF (the app's own config reads
 * HTML issues) and the PDF engine that Android's PdfRenderer uses stood in by a reader of the stand-in's PDF.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfActivityTest.PdfEngine.class)
public class PdfActivityTest {

    /** The app's config for PDF issues. */
    public static class PdfModConfig extends ModConfig {
        /**
         * Only the document format differs from ModConfig; each test installs this config through
         * AppContext.setModConfig and then initializes AppContext.
         */
        @Override
        public AbstractModConfig.DocumentFormat getDocumentFormat() {
            return AbstractModConfig.DocumentFormat.PDF;
        }
    }

    /** Android's PDF engine (native on a device): reads the pages' sizes and fill colours from the file. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * One entry per page in file order: index 0 holds the width, 1 the height, and 2 the
         * packed ARGB fill colour.
         */
        private final List<int[]> pages = new ArrayList<>();   // width, height, colour

        /**
         * Reads the whole file behind the descriptor into memory in 4096-byte chunks before
         * matching, so a page's pattern can span chunk borders; params is not read.
         */
        @Implementation
        protected void create(ParcelFileDescriptor input, android.graphics.pdf.LoadParams params) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Each match needs a MediaBox with origin 0 0 and integer width and height, then,
            // lazily, the first stream after it that starts with three numbers and the PDF rg
            // operator, which sets an RGB fill colour in 0..1. For "/MediaBox [0 0 595 842] ...
            // stream\n1 0.5 0 rg" the page is 595 by 842 in rgb(255, 128, 0), since 0.5 × 255 =
            // 127.5 rounds to 128.
            Matcher page = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\][\\s\\S]*?stream\\n([\\d.]+) ([\\d.]+) ([\\d.]+) rg")
                    .matcher(new String(bytes.toByteArray(), StandardCharsets.US_ASCII));
            while (page.find()) {
                pages.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2)), Color.rgb(
                        Math.round(Float.parseFloat(page.group(3)) * 255), Math.round(Float.parseFloat(page.group(4)) * 255),
                        Math.round(Float.parseFloat(page.group(5)) * 255))});
            }
            // A file with no matching page fails the way an unreadable one does, with an
            // IOException.
            if (pages.isEmpty()) {
                throw new IOException("not a PDF");
            }
        }

        @Implementation
        protected int getNumPages() {
            return pages.size();
        }

        /**
         * A page index outside 0 to getNumPages() - 1 throws IndexOutOfBoundsException from the
         * list; the same holds for getPageHeight.
         */
        @Implementation
        protected int getPageWidth(int page) {
            return pages.get(page)[0];
        }

        @Implementation
        protected int getPageHeight(int page) {
            return pages.get(page)[1];
        }

        /**
         * When a clip is given, it must lie inside the bitmap: a 100 × 100 bitmap with clip (0, 0,
         * 200, 200) throws. The transform and render params are not read, and the whole bitmap is
         * filled with the page's colour, so every pixel of a rendered picture equals it.
         */
        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, android.graphics.pdf.RenderParams params, boolean forPrinting) {
            if (clip != null && !new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(clip)) {
                throw new IllegalArgumentException("destClip not in bounds"); // as the engine checks
            }
            bitmap.eraseColor(pages.get(page)[2]);
        }

        /**
         * The shadow holds only the page list, so retaining, releasing and destroying have nothing
         * to do.
         */
        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }

    @Test
    public void pdfIssueOpensOnItsFirstPageAndPagesOn() throws Exception {
        // Both calls run before the library opens the issue, so the reader it builds is the PDF
        // one, which the assertion below checks.
        AppContext.setModConfig(new PdfModConfig());
        AppContext.initialize(RuntimeEnvironment.getApplication());
        Activity reader = openFromLibrary(122501, Cfg.DownloadVariant.FULL).get();
        assertTrue(reader instanceof PdfActivity);
        ViewPager pager = reader.findViewById(R.id.pager);
        // Five pager items: four pages plus the ad page.
        assertEquals(5, pager.getAdapter().getCount()); // with the ad page
        // Pager item 0 is page 1.
        assertShowsPage(pager, 1);

        pager.setCurrentItem(1);
        settle();
        assertShowsPage(pager, 2);
        // Item 2 is the ad page, so item 3 shows page 3.
        pager.setCurrentItem(3); // past the ad page
        settle();
        assertShowsPage(pager, 3);
    }

    /** A PDF issue whose file is gone asks for the download again and closes before a page renders. */
    @Test
    public void pdfIssueWithoutItsFileAsksForTheDownloadAgain() throws Exception {
        AppContext.setModConfig(new PdfModConfig());
        AppContext.initialize(RuntimeEnvironment.getApplication());
        launchWithIssue(122501, Cfg.DownloadVariant.FULL);
        Document issue = AppContext.documentDao().findByRemoteId(122501);
        // delete() returns false if the file is already missing, so this assertion also proves
        // that the download wrote it.
        assertTrue(new File(AppContext.fileStorage().getAdapter().getFileDocument(issue, Cfg.DownloadVariant.FULL).getPdfPath()).delete());
        // Taken only through create(); the intent comes from the HTML intent builder with page -1,
        // and the PDF activity reads it too.
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class,
                IntentUtil.getHtmlActivityIntent(issue, -1, -1, null, false, null)).create();
        settle();
        // The reader finishes itself and shows a toast asking for the issue to be downloaded
        // again.
        assertTrue(reader.get().isFinishing());
        assertEquals(reader.get().getString(R.string.re_download_issue), ShadowToast.getTextOfLatestToast());
        reader.destroy();
    }

    /**
     * A picture drawn for one part of a page, moved down and right (or right only), keeps what both parts share
     * at its new place and renders the page into the strips uncovered.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void movedPictureKeepsTheSharedPartAndRendersTheUncoveredStrips() throws Exception {
        // Native graphics mode makes Canvas drawing and getPixel work on real pixels, which the
        // colour checks below need.
        AppContext.setModConfig(new PdfModConfig());
        AppContext.initialize(RuntimeEnvironment.getApplication());
        Document issue = Host.downloadIssue(122501, Cfg.DownloadVariant.FULL);
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(AppContext.fileStorage().getAdapter()
                .getFileDocument(issue, Cfg.DownloadVariant.FULL).getPdfPath()), ParcelFileDescriptor.MODE_READ_ONLY));
        PdfRenderer.Page page = renderer.openPage(0);
        // A 1 × 1 render with no clip yields the page's fill colour, the value expected wherever
        // the page is rendered afresh.
        Bitmap pageColour = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        page.render(pageColour, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        Bitmap old = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        old.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // The old picture is black except for the white square from (50, 50) to (100, 100).
        new Canvas(old).drawRect(50, 50, 100, 100, white); // the lower right quarter

        // The visible rectangle moves from (0, 0, 100, 100) to (10, 20, 110, 120), so old pixel
        // (x, y) should appear at (x - 10, y - 20). New (30, 20) comes from old (40, 40), black,
        // and new (45, 35) from old (55, 55), white. New (95, 40) maps to old (105, 60) and new
        // (40, 90) to old (50, 110), both outside the old picture, so the page is rendered there.
        Bitmap moved = BitmapUtil.update(old, page, new Rect(0, 0, 100, 100), new Rect(10, 20, 110, 120), new Matrix(),
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        assertEquals(Color.BLACK, moved.getPixel(30, 20));
        assertEquals(Color.WHITE, moved.getPixel(45, 35));
        assertEquals(pageColour.getPixel(0, 0), moved.getPixel(95, 40));
        assertEquals(pageColour.getPixel(0, 0), moved.getPixel(40, 90));

        // Moved right only, by 10: new (45, 55) comes from old (55, 55), white, while new (95, 40)
        // maps to old (105, 40), outside the old picture, so it takes the page colour.
        moved = BitmapUtil.update(old, page, new Rect(0, 0, 100, 100), new Rect(10, 0, 110, 100), new Matrix(),
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        assertEquals(Color.WHITE, moved.getPixel(45, 55));
        assertEquals(pageColour.getPixel(0, 0), moved.getPixel(95, 40));
        // The page is closed before its renderer, because PdfRenderer refuses to close while a
        // page is still open.
        page.close();
        renderer.close();
    }

    /** The current page's picture has the colour of the page, as its thumbnail does. */
    private static void assertShowsPage(ViewPager pager, int page) {
        // The pager's current view must be a PdfImageView showing a BitmapDrawable, or these casts
        // throw.
        PdfImageView view = (PdfImageView) current(pager);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        Bitmap thumbnail = BitmapFactory.decodeFile(AppContext.fileStorage().getAdapter()
                .getFileDocument(((PdfActivity) pager.getContext()).getDocument(), Cfg.DownloadVariant.FULL).getThumbnailsPaths()[page - 1]);
        int expected = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        // Compares the centre pixels by the sum of absolute red, green and blue differences,
        // ignoring alpha. (200, 100, 50) against (204, 98, 53) gives 4 + 2 + 3 = 9 and passes,
        // while a total of 12 or more fails.
        assertTrue(Integer.toHexString(pixel) + " for " + Integer.toHexString(expected),
                Math.abs(Color.red(pixel) - Color.red(expected)) + Math.abs(Color.green(pixel) - Color.green(expected))
                        + Math.abs(Color.blue(pixel) - Color.blue(expected)) < 12);
    }
}
