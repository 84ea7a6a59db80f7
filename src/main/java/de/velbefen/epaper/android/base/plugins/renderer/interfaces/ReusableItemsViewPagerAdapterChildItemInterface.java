package de.velbefen.epaper.android.base.plugins.renderer.interfaces;

/**
 * provides method for PageView to use the sub classes of its renderer plugin
 */
public interface ReusableItemsViewPagerAdapterChildItemInterface {
    /**
     * @return Value greater zero if the reusable item was created
     */
    int getPage();

    /**
     * called to clean the webView
     */
    void clean();
    /**
     * called if the PageView leaves the "center" position.
     */
    void leaveCenterPosition();
}
