package de.velbefen.epaper.android.base.plugins.renderer.interfaces;

import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;

/**
 * Interface for a subview class provided by a WebView
 */
public interface RendererChildViewInterface {
    /**
     * Called from reusable item. Bookmark for restore of current reading position
     */
    void setBookmark(Bookmark bookmark);

    /**
     * Set the On Scale Listener
     *
     * Will be called when ever the WebView finished his scale animation.
     */
    void setOnScaleListener(PageMetaDataViewHelper.OnScaleListener l);

    /**
     * Set the On Tap outside the Interactive Layer Listener
     * Will be called wenn ever the User taped while no Interactive Layer is shown
     */
    void setOnTapOutsideOfICListener(PageMetaDataViewHelper.OnTapOutsideOfILListener l);

    /**
     * Pairs with the tap listeners below: the outside-tap listener is meant for taps while this is
     * false.
     */
    void setShowInteractiveLayer(boolean show);

    void setOnTapInsideOfILListener(PageMetaDataViewHelper.OnTapInsideOfILListener l);

    /**
     * Article to highlight when the page is rendered.
     */
    void setHighlightArticleId(long articleId);
}
