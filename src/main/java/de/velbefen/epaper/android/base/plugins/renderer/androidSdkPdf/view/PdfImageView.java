/*
 * Displays one PDF page as an image and lets the user pinch to zoom it. Touches go to a
 * PageMetaDataViewHelper, whose scale and scroll callbacks update currentGlobalScale and
 * currentScrollPosition. While a pinch lasts, onDraw enlarges the first bitmap rendered for the
 * page around the pinch centre. When a finger lifts, the page is rendered again at the new scale.
 * loadPage resets the zoom and renders from the shared PdfRenderer, which setRenderer must supply
 * first.
 */
package de.velbefen.epaper.android.base.plugins.renderer.androidSdkPdf.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterItemInterface;

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfImageView extends ImageView implements RendererViewInterface<PdfImageView>, ReusableItemsViewPagerAdapterItemInterface {

    /**
     * Bounds that the scale listener enforces on currentGlobalScale.
     */
    private static final int MAX_SCALE = 20;
    private static final int INITIAL_SCALE = 1;
    /**
     * True from a second finger going down until a finger lifts; it blocks panning and turns on
     * the scaled drawing in onDraw.
     */
    private boolean isScaling;

    private PdfRenderer renderer;
    private PageMetaDataViewHelper.OnInitializeListener<PdfImageView> onInitializeListener;

    private final PageMetaDataViewHelper pageMetaDataViewHelper;
    /**
     * Pan offset, moved by scroll gestures and recomputed when a pinch ends.
     */
    private PointF currentScrollPosition = new PointF();
    private PointF renderedPosition = new PointF();
    /**
     * Total zoom of the page; the helper reads it through getScale.
     */
    private float currentGlobalScale = 1F;
    private float currentLocalScale = 1F;

    /**
     * Screen size, read once at construction; it fixes the bitmap size in render and the centring
     * at pinch end.
     */
    private final int displayWidth = AppContext.getDisplayWidth();
    private final int displayHeight = AppContext.getDisplayHeight();
    /**
     * First bitmap rendered after loadPage, at scale 1; it is shown again when a pinch starts so
     * onDraw can enlarge it.
     */
    private Bitmap initialBitmap;
    private PageMetaDataViewHelper.OnScaleListener onScaleListener;
    /**
     * Pinch centre in unscaled bitmap coordinates; it is set only while a pinch is in progress.
     */
    private PointF scalingPivotPoint;

    public PdfImageView(Context context, Document document, AbstractFileDocument fileDocument) {
        super(context);
        // Of the callbacks given to the helper, only getScale returns live state; the rest do
        // nothing or report zero.
        pageMetaDataViewHelper = new PageMetaDataViewHelper(fileDocument, getContext(), document,
            new PageMetaDataViewHelper.PageMetaDataViewHelperInterface() {
                @Override
                public float getScale() {
                    return currentGlobalScale;
                }

                @Override
                public void invalidate() {

                }

                @Override
                public int getScrollX() {
                    return 0;
                }

                @Override
                public int getScrollY() {
                    return 0;
                }

                @Override
                public void postDelayed(Runnable runnable, long delayMillis) {

                }

                @Override
                public void rescaleILRectangles(PageMetaDataViewHelper.ILHolder[] iLHolders) {

                }

                @Override
                public float getLeftOffset() {
                    return 0;
                }

                @Override
                public float getTopOffset() {
                    return 0;
                }

                @Override
                public int getPageWidth() {
                    return 0;
                }

                @Override
                public int alterXPositionForFirstOrLastPage(float x) {
                    return 0;
                }

                @Override
                public void onDoubleTap(float x, float y) {

                }
            });
        pageMetaDataViewHelper.setOnScaleListener(new PageMetaDataViewHelper.OnScaleListener() {
            @Override
            public void onScale(float initialScale, float oldScale, float newScale) {
                // Damps the pinch: a raw factor of 2 becomes 1 + 1/16 = 1.0625, and 0.5 becomes
                // 0.96875.
                float scaleFactor = 1 + (newScale - 1) / 16; // scale down the pinch factor
                float newGlobalScaleLimitless = currentGlobalScale * scaleFactor;
                currentGlobalScale = Math.max(INITIAL_SCALE, Math.min(currentGlobalScale * scaleFactor, MAX_SCALE));
                // keep the local factor consistent with the clamped global scale
                if (newGlobalScaleLimitless != currentGlobalScale) {
                    // Shrinks the step to what the clamp allowed. At 19.5, a step of 1.0625 would
                    // reach 20.72, which clamps to 20. The step then becomes 1.0625 * 20 / 20.72,
                    // about 1.0256, which equals 20 / 19.5.
                    scaleFactor *= currentGlobalScale / newGlobalScaleLimitless;
                }
                currentLocalScale = (currentLocalScale * scaleFactor);

                invalidate();
                if (onScaleListener != null) {
                    // Outside listeners get the damped and clamped step, not the raw pinch factor.
                    onScaleListener.onScale(initialScale, oldScale, scaleFactor);
                }
            }
        });

        pageMetaDataViewHelper.setOnScrollInterface(new PageMetaDataViewHelper.OnScrollInterface() {
            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distX, float distY) {
                // Pans only when zoomed and not pinching; returning false at scale 1 leaves the
                // swipe to the parent pager.
                if (currentGlobalScale != 1 && !isScaling) {
                    Log.debug("PDF - onScroll() - do scroll");
                    // Keeps the parent from taking over the drag; ACTION_UP in onTouchEvent
                    // releases this lock.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The distances are the previous point minus the current one, so subtracting
                    // them moves the page with the finger.
                    currentScrollPosition.x -= distX;
                    currentScrollPosition.y -= distY;
                    render(pageMetaDataViewHelper.getPageNumber(), true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void setBookmark(Bookmark bookmark) {

    }

    @Override
    public void setHighlightArticleId(long articleId) {

    }

    @Override
    public void updateSearchedQuery(String searchedQuery) {

    }

    @Override
    public void setOnInitializeListener(PageMetaDataViewHelper.OnInitializeListener<PdfImageView> onInitializeListener) {
        this.onInitializeListener = onInitializeListener;
    }

    @Override
    public void setOnTapInsideOfILListener(PageMetaDataViewHelper.OnTapInsideOfILListener onTapInsideOfILListener) {
        pageMetaDataViewHelper.setOnTapInsideOfILListener(onTapInsideOfILListener);
    }

    @Override
    public void setOnTapOutsideOfICListener(PageMetaDataViewHelper.OnTapOutsideOfILListener onTapOutsideOfILListener) {
        pageMetaDataViewHelper.setOnTapOutsideOfICListener(onTapOutsideOfILListener);
    }

    @Override
    public void setOnScaleListener(PageMetaDataViewHelper.OnScaleListener onScaleListener) {
        this.onScaleListener = onScaleListener;
    }

    @Override
    public void initialize(int page) {
        // The listener is used without a null check, so setOnInitializeListener must run before
        // the adapter calls this.
        onInitializeListener.onInitialize(page, this);
    }

    @Override
    public void clean() {

    }

    @Override
    public void leaveCenterPosition() {

    }

    @Override
    public int getPage() {
        return 0;
    }

    @Override
    public void setShowInteractiveLayer(boolean show) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the last finger hands touch handling back to the parent pager.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            Log.debug("PDF - PdfImageView - onTouchEvent(), scaling start");
            isScaling = true;

            // The pivot is the mean of all pointers plus the pan divided by the scale: fingers at
            // (100,200) and (300,400) with no pan give (200,300).
            final int pointerCount = e.getPointerCount();
            float x = 0;
            float y = 0;
            for (int i = 0; i < pointerCount; i++) {
                x += e.getX(i);
                y += e.getY(i);
            }

            scalingPivotPoint = new PointF(x / pointerCount + currentScrollPosition.x / currentGlobalScale, y / pointerCount + currentScrollPosition.y / currentGlobalScale);
            // Shows the scale-1 bitmap, which onDraw then enlarges by currentGlobalScale until the
            // pinch ends.
            currentLocalScale = 1;
            setImageBitmap(initialBitmap);
        }

        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && scalingPivotPoint != null) {
            Log.debug("PDF - PdfImageView - onTouchEvent(), scaling stop");
            // Turns the pivot into a pan that centres it on screen. Pivot (200,300) at scale 2 on
            // a 1080 by 1920 display gives -(400 - 540) = 140 and -(600 - 960) = 360.
            currentScrollPosition.x = (scalingPivotPoint.x * currentGlobalScale - displayWidth / 2) * -1;
            currentScrollPosition.y = (scalingPivotPoint.y * currentGlobalScale - displayHeight / 2) * -1;
            // Runs before the pivot is cleared, so render scales about it.
            render(pageMetaDataViewHelper.getPageNumber(), false);
            isScaling = false;
            scalingPivotPoint = null;
        }

        // Every event also reaches the helper, which drives the scale and scroll listeners; super
        // handles it only if the helper does not.
        return pageMetaDataViewHelper.onTouchEvent(e) || super.onTouchEvent(e);
    }

    public void setRenderer(PdfRenderer renderer) {
        this.renderer = renderer;
    }

    public void loadPage(PageMetaDataViewHelper.PageHolder pageHolder, boolean force) {
        // Does nothing unless the helper accepts the page. The scale is reset and initialBitmap
        // cleared before rendering, so this scale-1 render becomes the new initialBitmap.
        if (pageMetaDataViewHelper.loadPage(pageHolder, force)) {
            currentGlobalScale = INITIAL_SCALE;
            initialBitmap = null;
            render(pageHolder.pageNumber, false);
            currentScrollPosition = new PointF();
            pageMetaDataViewHelper.setInitialScale(currentGlobalScale);
        }
    }

    private void render(int pageNumber, boolean withTranslate) {
        // The page is opened and closed within this call, since PdfRenderer allows only one open
        // page at a time and several views share it.
        PdfRenderer.Page page = renderer.openPage(pageNumber - 1); // page index starts with 0
        Log.debug("PDF - render() - currentGlobalScale:" + currentGlobalScale);

        // The matrix maps page coordinates to bitmap pixels and only scales: about the pivot when
        // a pinch ends, about the origin otherwise.
        Matrix matrix = new Matrix();
        if (scalingPivotPoint != null) {
            Log.debug("PDF - render() - scale - pivot [x,y]: [" + scalingPivotPoint.x + ", " + scalingPivotPoint.y + "]");
            matrix.preScale(currentGlobalScale, currentGlobalScale, scalingPivotPoint.x + currentGlobalScale * 46f, scalingPivotPoint.y + currentGlobalScale * 46f);
        } else {
            matrix.preScale(currentGlobalScale, currentGlobalScale);
        }

        int bitmapWidth = (int) (((float) displayHeight / displayWidth / ((float) page.getHeight() / page.getWidth())) * displayWidth);
        Log.debug("PDF, page width: " + page.getWidth() + ", page height: " + page.getHeight() + ", screen width: " + displayWidth + ", screen height: " + displayHeight + ", bitmapWidth: " + bitmapWidth);
        // The bitmap's size follows the display, not the page, and every render allocates a new
        // one.
        final Bitmap bitmap = Bitmap.createBitmap(displayWidth + 46, displayHeight, Bitmap.Config.ARGB_8888);
        // translation is disabled
        if (false && withTranslate) {
            Log.debug("PDF - render() - translate - [x,y]: [" + currentScrollPosition.x + ", " + currentScrollPosition.y + "]");
            matrix.postTranslate(currentScrollPosition.x, currentScrollPosition.y);
        }
        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        page.close();

        // Keeps only the first render after loadPage.
        if (initialBitmap == null) {
            initialBitmap = bitmap;
        }

        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // During a pinch, the bitmap on show is scaled on the canvas instead of being rendered
        // again, which is why it must be the scale-1 bitmap.
        if (isScaling && scalingPivotPoint != null) {
            canvas.scale(currentGlobalScale, currentGlobalScale, scalingPivotPoint.x, scalingPivotPoint.y);
        }
        super.onDraw(canvas);
    }

}
