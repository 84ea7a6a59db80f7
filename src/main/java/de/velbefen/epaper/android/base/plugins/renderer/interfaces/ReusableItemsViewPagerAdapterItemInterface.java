package de.velbefen.epaper.android.base.plugins.renderer.interfaces;

/**
 * provides method for PageView to use the parent classes of its renderer plugin
 */
public interface ReusableItemsViewPagerAdapterItemInterface extends ReusableItemsViewPagerAdapterChildItemInterface {
    /**
     * called from PageView instance to inform the renderer about new searched query and/or high lighted article ID
     * @param searchedQuery is empty if nothing is query searched
     */
    void updateSearchedQuery(String searchedQuery);

    /**
     * @param page the number of the current shown page (could be the backside)
     */
    void initialize(final int page);

    /**
     * @param newActiveState is true if interactive layer is shown
     */
    void setShowInteractiveLayer(boolean newActiveState);

}
