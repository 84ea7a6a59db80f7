/*
 * A WebView that shows one HTML issue page and draws interactive-layer regions and bookmarks over
 * it through a PageMetaDataViewHelper. The helper handles touch, listeners and overlay drawing. It
 * reads scroll, scale and offsets back from this view through the callback interface built in the
 * constructor. onDraw feeds the helper the layout values it needs: once the WebView's scale has
 * settled near the scale that fits the page, initValues records the margins, the scale and the
 * content size, and marks the content as ready. loadPage asks the helper whether to load at all,
 * and can rewrite a local page file so that search matches are highlighted.
 */
package de.velbefen.epaper.android.base.plugins.renderer.html.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velbefen.android.generic.util.FileUtil;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.PageInfo;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.renderer.AbstractRenderActivity;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererChildViewInterface;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterChildItemInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("ViewConstructor")
public class DocumentWebView extends WebView implements RendererChildViewInterface, ReusableItemsViewPagerAdapterChildItemInterface {

    /**
     * Redrawing once a page has finished lets the overlays be drawn against the new content
     * height.
     */
    private class InnerWebViewClient extends WebViewClient {
        @Override public void onPageFinished(WebView view, String url) {
            DocumentWebView.this.invalidate();
            super.onPageFinished(view, url);
        }
    }

    /**
     * This Rect is reused for every drawing-rect query to avoid allocating one on each draw.
     */
    private Rect drawingRect = new Rect();
    /**
     * These headers are sent with every loadUrl call made by loadPage.
     */
    private Map<String, String> noCacheHeaders;
    private PageMetaDataViewHelper pageMetaDataViewHelper;
    /**
     * Set only when a highlighted copy of a page was actually written, and read by PageHolderView
     * to detect changes to the search query.
     */
    private String highlightedSearchQuery;

    public DocumentWebView(Context context, Document document, final AbstractFileDocument fileDocument) {
        super(context);

        noCacheHeaders = new HashMap<String, String>(2);
        noCacheHeaders.put("Pragma", "no-cache");
        noCacheHeaders.put("Cache-Control", "no-cache");

        // The helper has no view of its own, so every geometry query and every redraw request goes
        // back through this callback object.
        pageMetaDataViewHelper = new PageMetaDataViewHelper(fileDocument, getContext(), document, new PageMetaDataViewHelper.PageMetaDataViewHelperInterface() {
            @Override public float getScale() { return DocumentWebView.this.getScale(); }

            @Override public void invalidate() {
                DocumentWebView.this.invalidate();
            }

            @Override public int getScrollX() {
                return DocumentWebView.this.getScrollX();
            }

            @Override public int getScrollY() {
                return DocumentWebView.this.getScrollY();
            }

            @Override public void postDelayed(Runnable runnable, long msDelay) {
                DocumentWebView.this.postDelayed(runnable, msDelay);
            }

            @Override public void rescaleILRectangles(PageMetaDataViewHelper.ILHolder[] ILHolders) {}

            @Override public float getLeftOffset() {
                DocumentWebView.this.getDrawingRect(drawingRect);
                return drawingRect.left;
            }

            @Override public float getTopOffset() {
                DocumentWebView.this.getDrawingRect(drawingRect);
                return drawingRect.top;
            }

            @Override public int getPageWidth() {
                // The display width is halved per page and grows with zoom relative to the initial
                // scale, e.g. display 1080 at twice the initial scale gives 1080.
                return (int)(((getScale()/pageMetaDataViewHelper.getInitialScale())* AppContext.getDisplayWidth())/2);
            }

            // Page 1 gets its x position shifted by one page width, and every other page gets 0.
            @Override public int alterXPositionForFirstOrLastPage(float xPosition) {
                if (pageMetaDataViewHelper.getPageNumber() == 1) {
                    return getPageWidth();
                } else {
                    return 0;
                }
            }

            @Override public void onDoubleTap(float deltaX, float deltaY) {

            }
        });

        setWebViewClient(new InnerWebViewClient());
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean epaperEventConsumed = pageMetaDataViewHelper.onTouchEvent(ev);
        // When the helper consumes the event, the WebView's own scrolling and zooming never see
        // it, because the || short-circuits.
        return epaperEventConsumed || super.onTouchEvent(ev);
    }

    @Override public void setShowInteractiveLayer(boolean showIL) {
        pageMetaDataViewHelper.setShowInteractiveLayer(showIL);
    }

    public String getHighlightedSearchQuery() {
        return highlightedSearchQuery;
    }

    public void loadPage(PageMetaDataViewHelper.PageHolder page, String url, boolean forceReload) {
        // The helper decides whether this page needs loading (for example, when it is already
        // loaded and no reload is forced), and nothing below runs when it says no.
        if(loadHtmlPage(page, forceReload)) {
            // A url that does not start with http is treated as a plain file system path.
            if (!url.startsWith("http")) { // is file document
                if(page.searchedQuery != null) {
                    String content = Util.readFile(new File(url), false);
                    if (content != null) {
                        highlightedSearchQuery = page.searchedQuery;
                        String highlightColor = AppContext.context().getResources().getString(R.string.search_query_highlight_color);
                        // The query is quoted, so it matches literally and case-insensitively, and
                        // $1 keeps the original casing, e.g. "Berlin" in the text stays "Berlin"
                        // inside the font tag.
                        String newContent = content.replaceAll("(?i)("+Pattern.quote(page.searchedQuery)+")", "<font style=\"background-color:"+highlightColor+"\">$1</font>");
                        // For "/data/p/page3.html" the file name is "page3.html" and the directory
                        // is "/data/p/".
                        String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
                        String dir = url.replace(filename, "");
                        // The highlighted copy is written beside the original as
                        // "page3.html_search", and its returned path replaces the url. If the file
                        // could not be read, the original is loaded without highlights.
                        url = FileUtil.saveFile(new File(dir), filename + "_search", newContent.getBytes());
                    }
                }
                // The file scheme is added only after any highlighted copy has been saved, because
                // saveFile works with a plain path.
                url = "file://" + url;
            }
            Log.debug("DocumentWebView - loadHtmlPage(), page: "+page.pageNumber+" | "+System.identityHashCode(this)+", link: "+url);
            loadUrl(url, noCacheHeaders);
        }
    }

    private boolean loadHtmlPage(PageMetaDataViewHelper.PageHolder page, boolean forceReload) {
        return pageMetaDataViewHelper.loadPage(page, forceReload);
    }

    @Override public void setOnTapInsideOfILListener(PageMetaDataViewHelper.OnTapInsideOfILListener onTapInsideOfILListener) {
        pageMetaDataViewHelper.setOnTapInsideOfILListener(onTapInsideOfILListener);
    }

    @Override public void setOnTapOutsideOfICListener(PageMetaDataViewHelper.OnTapOutsideOfILListener onTapOutsideOfICListener) {
        pageMetaDataViewHelper.setOnTapOutsideOfICListener(onTapOutsideOfICListener);
    }

    @Override public void setOnScaleListener(PageMetaDataViewHelper.OnScaleListener onScaleListener) {
        pageMetaDataViewHelper.setOnScaleListener(onScaleListener);
    }

    @Override public void setHighlightArticleId(long highlightArticleId) {
        pageMetaDataViewHelper.setHighlightArticleId(highlightArticleId);
    }

    @Override public void setBookmark(Bookmark bookmark) {
        pageMetaDataViewHelper.setBookmark(bookmark);
    }

    @Override public int getPage() {
        return pageMetaDataViewHelper.getPageNumber();
    }

    /**
     * Tells whether the WebView has settled at the scale that fits the page into the view, within
     * a tolerance of 0.03.
     */
    private boolean isScaleWithinAcceptableErrorRange(PageInfo pageInfo, int verticalMargin) {
        boolean isInRange = true;
        final float errorSensitivity = 0.03f;
        // Fit to height first, e.g. view height 1000, page height 800 and margins of 100 each give
        // 1000/1000 = 1.0.
        float theoreticalScale = getHeight()/((float)(pageInfo.y+(verticalMargin*2)));
        boolean isDouble = false;
        if(pageMetaDataViewHelper.getPageHolder().mode == AbstractRenderActivity.Mode.DOUBLE) {
            isDouble = true;
        }
        float width = pageInfo.x*theoreticalScale;
        if(isDouble) {
            width *= 2;
        }
        // Either branch rescales so that the width fills the view, e.g. page width 600 at scale
        // 1.0 in a 720 view gives 1.0*720/600 = 1.2. A current scale of 1.18 is then in range.
        if(width > getWidth()) {
            theoreticalScale *= getWidth()/width;
        } else if(width < getWidth()) {
            theoreticalScale *= getWidth()/width;
        }
        float currentScale = getScale();
        isInRange = theoreticalScale < currentScale+errorSensitivity && theoreticalScale > currentScale-errorSensitivity;
        return isInRange;
    }

    /**
     * Fills the helper's layout values, so the last call also sets the content-ready flag that
     * overlay handling depends on.
     */
    private void initValues() {
        PageMetaDataViewHelper.PageHolder pageHolder = pageMetaDataViewHelper.getPageHolder();
        PageInfo pageInfo = pageHolder.pageInfo;
        float originalPageRatio = ((float)pageInfo.y)/pageInfo.x;
        Log.debug("DocumentWebView - page: "+pageHolder.pageNumber+" - initValues()");
        // initialize horizontal margin
        int pageWidth = (int)(getContentHeight()/originalPageRatio);
        if(pageHolder.mode == AbstractRenderActivity.Mode.DOUBLE) {
            pageWidth = pageWidth*2;
        }
        int refinedPageWidth = (int)(pageWidth*getScale());
        int horizontalMargin = (getWidth()-refinedPageWidth)/2;
        // A narrower page or a bigger margin replaces the stored margin, so once the page is wider
        // than the view the margin never shrinks.
        if(refinedPageWidth < getWidth() || horizontalMargin > pageMetaDataViewHelper.getHorizontalMargin()) {
            pageMetaDataViewHelper.setHorizontalMargin(horizontalMargin);
        }
        // The current scale becomes the reference that getPageWidth and the re-check in onDraw
        // compare against.
        pageMetaDataViewHelper.setInitialScale(getScale());
        pageMetaDataViewHelper.setContentHeight(getCurrentRefinedContentHeight());
        pageMetaDataViewHelper.setContentWidth(AppContext.getDisplayWidth());
        pageMetaDataViewHelper.setContentReady(true);
    }

    /**
     * The content height is scaled and both vertical margins are removed, e.g. 1200*0.8 - 2*30 =
     * 900.
     */
    private int getCurrentRefinedContentHeight() {
        return (int)((getContentHeight()*getScale())-(pageMetaDataViewHelper.getVerticalMargin()*2));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PageMetaDataViewHelper.PageHolder pageHolder = pageMetaDataViewHelper.getPageHolder();
        if(pageHolder != null && pageHolder.pageInfo != null) {
            // The vertical margin is recomputed on every draw, before anything that reads it.
            pageMetaDataViewHelper.countVerticalMargin(getHeight(), getWidth());
            // init scale | horizontal margin
            if(!pageMetaDataViewHelper.isInitialScaleInitialized() && getContentHeight() != 0 && pageMetaDataViewHelper.isReady() && isScaleWithinAcceptableErrorRange(pageHolder.pageInfo, pageMetaDataViewHelper.getVerticalMargin())) {
                initValues();
            }
            // While the user has not zoomed away from the initial scale, a content height that
            // grows later, for example as images load, triggers a new measurement.
            if (pageMetaDataViewHelper.getContentHeight() != 0 && pageMetaDataViewHelper.getInitialScale() == getScale()) {
                // check if content height has been updated, if so, re-initialize values
                int currentContentHeight = getCurrentRefinedContentHeight();
                if (pageMetaDataViewHelper.getContentHeight() < currentContentHeight) {
                    initValues();
                }
            }
            // The drawing rect is the visible area in scrolled content coordinates, so the
            // overlays follow scrolling.
            getDrawingRect(drawingRect);
            RectF dr = Util.createRectFfromRect(drawingRect);
            pageMetaDataViewHelper.drawIL(canvas, dr);
            pageMetaDataViewHelper.drawBookmark(canvas, dr);
        }
    }

    /**
     * Blanking the view keeps a recycled pager item from showing its previous page before the next
     * one loads.
     */
    @Override public void clean() {
        clearView();
        loadUrl("about:blank");
    }

    @Override public void leaveCenterPosition() {
        pageMetaDataViewHelper.leaveCenterPosition();
    }

}
