package de.velbefen.epaper.android.base.ui.horizontalListView;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The single child of {@link HorizontalListView} that holds the item views. Its width can be set
 * to the total width of all items, so the scroll range also covers items not yet added.
 */
public class HorizontalListViewChild extends LinearLayout {

    /**
     * Forced width in pixels, or -1 to measure the children as usual.
     */
    private int width = -1;

    public HorizontalListViewChild(Context context) {
        super(context);
    }

    public void setWidth(int width) {
        this.width = width;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width >= 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
