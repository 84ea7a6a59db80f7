/*
 * A pager item that holds one DocumentWebView and passes renderer calls straight to it. For pages
 * of type AD, it hides and blanks the web view and shows a publisher ad view in the same slot. The
 * ad unit is chosen by where the page sits in the sorted swipe_ad_pages list. The last page holder
 * and url are kept so that a change of search query can reload the same page with forceReload.
 */
package de.velbefen.epaper.android.base.plugins.renderer.html.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.plugins.renderer.PageMetaDataViewHelper;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.ReusableItemsViewPagerAdapterItemInterface;

import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class PageHolderView extends RelativeLayout implements RendererViewInterface<PageHolderView>, ReusableItemsViewPagerAdapterItemInterface {

    private static int[] swipeAdPages;
    static {
        // Read once when the class loads and shared by every instance.
        swipeAdPages = AppContext.context().getResources().getIntArray(R.array.swipe_ad_pages);
        // The array must be sorted because loadPage looks pages up in it with binarySearch.
        Arrays.sort(swipeAdPages);
    }

    private final DocumentWebView documentWebView;
    private PublisherAdView adView;
    /**
     * Kept together with lastPageHolder so that updateSearchedQuery can replay the last load.
     */
    private String lastUrl;
    private PageMetaDataViewHelper.PageHolder lastPageHolder;
    private PageMetaDataViewHelper.OnInitializeListener onInitializeListener;

    @SuppressLint("InflateParams")
    public PageHolderView(Context context, DocumentWebView documentWebView) {
        super(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT, CENTER_VERTICAL);
        this.documentWebView = documentWebView;
        addView(documentWebView, lp);
    }

    /**
     * Reloads only if a page was loaded before and the new query differs from the highlighted one.
     * The check also counts null as a change in either direction, e.g. null to "tax" or "tax" to
     * null.
     */
    @Override public void updateSearchedQuery(String searchedQuery) {
        String formerQuery = documentWebView.getHighlightedSearchQuery();
        if(lastPageHolder != null && ((searchedQuery != null && !searchedQuery.equals(formerQuery)) || (formerQuery != null && !formerQuery.equals(searchedQuery)))) {
            lastPageHolder.searchedQuery = searchedQuery;
            loadPage(lastPageHolder, lastUrl, true);
        }
    }

    @Override public void setBookmark(Bookmark bookmark) {
        documentWebView.setBookmark(bookmark);
    }

    @Override public void setHighlightArticleId(long articleId) {
        documentWebView.setHighlightArticleId(articleId);
    }

    /**
     * This must be set before initialize is called, because initialize uses it without a null
     * check.
     */
    @Override public void setOnInitializeListener(PageMetaDataViewHelper.OnInitializeListener<PageHolderView> onInitializeListener) {
        this.onInitializeListener = onInitializeListener;
    }

    @Override public void setOnTapInsideOfILListener(PageMetaDataViewHelper.OnTapInsideOfILListener onTapInsideOfILListener) {
        documentWebView.setOnTapInsideOfILListener(onTapInsideOfILListener);
    }

    @Override public void setOnTapOutsideOfICListener(PageMetaDataViewHelper.OnTapOutsideOfILListener onTapOutsideOfICListener) {
        documentWebView.setOnTapOutsideOfICListener(onTapOutsideOfICListener);
    }

    @Override public void setOnScaleListener(PageMetaDataViewHelper.OnScaleListener onScaleListener) {
        documentWebView.setOnScaleListener(onScaleListener);
    }

    @Override public void initialize(int position) {
        onInitializeListener.onInitialize(position, this);
    }

    @Override public void clean() {
        documentWebView.clean();
    }

    @Override public void leaveCenterPosition() {
        documentWebView.leaveCenterPosition();
    }

    @Override public int getPage() {
        return documentWebView.getPage();
    }

    @Override public void setShowInteractiveLayer(boolean showIL) {
        documentWebView.setShowInteractiveLayer(showIL);
    }

    /**
     * The holder and url are recorded before the type switch, so even an ad page can be replayed
     * by updateSearchedQuery. Page types other than STANDARD and AD only get recorded.
     */
    public void loadPage(PageMetaDataViewHelper.PageHolder pageHolder, String url, boolean forceReload) {
        lastPageHolder = pageHolder;
        lastUrl = url;
        switch(pageHolder.page.getType()) {
            case STANDARD:
                // An ad from an earlier load of this recycled view is destroyed and detached
                // before the web page is shown again.
                if(adView != null) {
                    adView.destroy();
                    removeView(adView);
                    adView = null;
                }
                documentWebView.setVisibility(VISIBLE);
                documentWebView.loadPage(pageHolder, url, forceReload);
                break;
            case AD:
                // The web view is hidden and blanked while an ad fills the slot. An ad view of an
                // earlier load is released first.
                documentWebView.setVisibility(GONE);
                documentWebView.clean();
                if(adView != null) {
                    adView.destroy();
                    removeView(adView);
                }
                Resources res = getContext().getResources();
                adView = new PublisherAdView(getContext());
                adView.setAdSizes(new AdSize(res.getInteger(R.integer.swipe_ad_width), res.getInteger(R.integer.swipe_ad_height)));
                // The 1-based page position is looked up in the sorted list, e.g. with list {5,
                // 12} overall index 11 searches 12 and gets index 1.
                int adIndex = Arrays.binarySearch(swipeAdPages, pageHolder.page.getOverallIndex()+1);
                String adUnitId = null;
                // Only the first three entries of the list have ad units; a miss gives a negative
                // index, and a position past the third gives no unit.
                switch(adIndex) {
                    case 0:
                        adUnitId = getResources().getString(R.string.swipe_ad_1);
                        break;

                    case 1:
                        adUnitId = getResources().getString(R.string.swipe_ad_2);
                        break;

                    case 2:
                        adUnitId = getResources().getString(R.string.swipe_ad_3);
                        break;
                }
                if(adUnitId != null) {
                    adView.setAdUnitId(adUnitId);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    addView(adView, lp);
                    PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
                    // The entries are read as alternating key and value, e.g.
                    // {"k1","v1","k2","v2"} gives two targeting pairs, and an odd trailing key is
                    // skipped by the loop bound.
                    String[] additionalKeyValuePairs = getContext().getResources().getStringArray(R.array.swipe_ad_additional_key_value_pairs);
                    if(additionalKeyValuePairs != null) {
                        for(int i = 0; i < additionalKeyValuePairs.length-1; i+=2) {
                            Log.debug("ads - add custom targeting: "+additionalKeyValuePairs[i]+":"+additionalKeyValuePairs[i+1]);
                            publisherAdRequestBuilder.addCustomTargeting(additionalKeyValuePairs[i], additionalKeyValuePairs[i+1]);
                        }
                    }
                    adView.loadAd(publisherAdRequestBuilder.build());
                    adView.setAdListener(new AdListener() {
                        @Override public void onAdLoaded() {
                           Log.debug("ads - on ad loaded");
                        }

                        @Override public void onAdFailedToLoad(int errorCode) {
                            Log.debug("ads - on ad failed to load, errorCode: "+errorCode);
                        }
                    });
                } else {
                    // The ad view was never added to the layout here, so it is only destroyed, and
                    // the web view stays hidden.
                    adView.destroy();
                    adView = null;
                    Log.error("AdUnitId not found");
                }
                break;
        }

    }

}
