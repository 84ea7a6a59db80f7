package de.velbefen.epaper.android.base.plugins.renderer.interfaces;

import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;

/**
 * Interface for the View provided by a Webview class
 *
 * @param <T> type of a class What implements this interface
 */
public interface RendererViewInterface<T extends RendererViewInterface> extends RendererChildViewInterface {

    /**
     * Set the On Initialize Listener
     * Will be called from the PageView If the renderer View was created
     */
    void setOnInitializeListener(PageMetaDataViewHelper.OnInitializeListener<T> onInitializeListener);
}
