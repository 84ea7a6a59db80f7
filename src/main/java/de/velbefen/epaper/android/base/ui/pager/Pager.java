/*
 * A ViewPager whose paging can be switched off: while the flag is false, both touch hooks return
 * false without calling the superclass, so the pager neither steals touches from its children nor
 * pages on drags.
 */
package de.velbefen.epaper.android.base.ui.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class Pager extends ViewPager {

    public Pager(Context context) {
        super(context);
    }

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts true, so a new pager acts like a plain ViewPager until setScrollingAllowed(false) is
     * called.
     */
    private boolean isScrollingAllowed = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isScrollingAllowed && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isScrollingAllowed && super.onTouchEvent(event);
    }

    public void setScrollingAllowed(boolean isScrollingAllowed) {
        this.isScrollingAllowed = isScrollingAllowed;
    }
}
