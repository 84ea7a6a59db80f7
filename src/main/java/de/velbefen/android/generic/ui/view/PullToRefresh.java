/*
 * Adapts the legacy swipe-refresh layout so that whether its child can still scroll up is asked of
 * a registered scrolling child. Each answer is remembered, and when it turns from true to false
 * the inherited pending-reset flag is raised; callers can also set the inherited drag start Y
 * directly.
 */
package de.velbefen.android.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import de.velbefen.android.generic.ui.view.SwipeRefreshLayoutLegacy.SwipeRefreshLayoutLegacy;

public class PullToRefresh extends SwipeRefreshLayoutLegacy{

    private PullToRefreshScrollingChildInterface scrollingChild;
    /**
     * Starts false, so a first answer of false raises no reset.
     */
    private boolean lastTimeCouldChildScrollUp;

    public PullToRefresh(Context context) {
        super(context);
    }

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingChild(PullToRefreshScrollingChildInterface scrollingChild){
        this.scrollingChild = scrollingChild;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no child registered, the answer is always true.
        boolean canChildScrollUp = true;
        if(scrollingChild != null && scrollingChild.canChildScrollUp() == false){
            canChildScrollUp = false;
        }

        // the child has just reached its top, so the drag start position has to be reset
        if(!canChildScrollUp && lastTimeCouldChildScrollUp){
            lastTimeCouldChildScrollUp = false;
            pendingResetStartY = true;
        }else {
            lastTimeCouldChildScrollUp = canChildScrollUp;
        }
        return canChildScrollUp;
    }

    public void resetPullToRefreshDownMotionEvent(float y){
        mStartY = y;
    }

    public interface PullToRefreshScrollingChildInterface{
        boolean canChildScrollUp();
    }

}
