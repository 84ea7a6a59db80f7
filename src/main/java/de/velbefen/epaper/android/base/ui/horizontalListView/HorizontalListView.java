package de.velbefen.epaper.android.base.ui.horizontalListView;

import static de.velbefen.epaper.android.base.ui.horizontalListView.HorizontalListViewAdapter.TAG_POSITION;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Page;
import de.velbefen.epaper.android.base.ui.horizontalListView.HorizontalListViewAdapter.PositionHolder;

import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * A view that shows items in a horizontally scrolling list. The items come
 * from the {@link HorizontalListViewAdapter} associated with this
 * view. </p>
 */
public class HorizontalListView extends HorizontalScrollView {

    /**
     * Adapter that is used to provide data to the list. (Set by {@link #setAdapter(HorizontalListViewAdapter)}).
     */
    private HorizontalListViewAdapter adapter;

    /**
     * 0-based position of the highlighted item.
     */
    private int selectedPosition;

    /**
     * Receives notification of changes of the adapter's data set.
     */
    private DataSetObserver dataSetObserver;

    /**
     * Whether dataSetObserver is registered with the adapter: from setAdapter or an attach until
     * the next detach.
     */
    private boolean observing;

    /**
     * OnItemClickListener for entries.
     */
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Default width, height of normal items, width of edge items.
     */
    private int itemWidth, itemHeight, edgeItemWidth;

    /**
     * Container to add all elements to.
     */
    private HorizontalListViewChild scroller;

    /**
     * Stores the width of the display.
     */
    private int width;

    /**
     * Contains all added elements, sorted by position index.
     */
    private TreeMap<Integer, View> recycler = new TreeMap<Integer, View>();

    /**
     * Flag to indicate whether we already measured all the children.
     */
    private boolean childrenMeasured = false;

    /**
     * Init area for left and right. (this decides what area is within the "active zone"). Items outside the screen
     * area are preloaded, so that scrolling the list is smoother, as the item is already prepared.
     * This value decides how far beyond the screen area items are preloaded.
     */
    private static final int INIT_EDGE_NOT_VISIBLE = 500;

    /**
     * Indices that describe the current visible area the user views.
     */
    private int visibleLeftEdge = -1, visibleRightEdge = -1;

    /**
     * Creates a new horizontal list view with the given context.
     *
     * @param context see {@link HorizontalScrollView#HorizontalScrollView(Context)}.
     */
    public HorizontalListView(Context context) {
        super(context);

        // A HorizontalScrollView holds a single child, so all items go into this container, never
        // directly into this view.
        scroller = new HorizontalListViewChild(getContext());
        scroller.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(scroller, lp);

        // Any data set change rebuilds the whole list from scratch.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                Log.debug("HorizontalListView - setAdapter() - onChanged()");
                onDataSetChanged();
            }
        };
        init();
    }

    /**
     * Creates a new horizontal list view with the given context and attribute set
     *
     * @param context see {@link HorizontalScrollView#HorizontalScrollView(Context, AttributeSet)}.
     * @param attrs   the attributes for the horizontal list view, see
     *                {@link HorizontalScrollView#HorizontalScrollView(Context, AttributeSet)}.
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scroller = new HorizontalListViewChild(getContext());
        scroller.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(scroller, lp);

        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                Log.debug("HorizontalListView - setAdapter() - onChanged()");
                onDataSetChanged();
            }
        };
        init();
    }

    /**
     * Creates a new horizontal list view with the given context, attribute set and style
     *
     * @param context  see {@link HorizontalScrollView#HorizontalScrollView(Context, AttributeSet, int)}.
     * @param attrs    the attributes for the horizontal list view, see
     *                 {@link HorizontalScrollView#HorizontalScrollView(Context, AttributeSet, int)}.
     * @param defStyle the def style used for the horizontal list view, see
     *                 {@link HorizontalScrollView#HorizontalScrollView(Context, AttributeSet, int)}.
     */
    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scroller = new HorizontalListViewChild(getContext());
        scroller.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(scroller, lp);

        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                Log.debug("HorizontalListView - setAdapter() - onChanged()");
                onDataSetChanged();
            }
        };
        init();
    }

    /**
     * Initializes the horizontal list view.
     */
    private void init() {
        // The init area math uses the display width read once here, not this view's own width.
        width = AppContext.getDisplayWidth();
    }

    /**
     * Returns the adapter that is assigned to this list view.
     */
    public BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets the adapter that provides the data and the views to represent the
     * data in this widget.
     *
     * @param adapter the new adapter to use.
     */
    public void setAdapter(HorizontalListViewAdapter adapter) {
        // The previous adapter no longer reports to this view.
        if (observing) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        // Views are built only by onDataSetChanged, so nothing appears until the adapter reports a
        // change.
        this.adapter.registerDataSetObserver(dataSetObserver);
        observing = true;
    }

    /**
     * Refreshes the visible state of the list. Resets all the values and sets the default state.
     */
    protected void onDataSetChanged() {
        // Everything is discarded, so views created before a change are never reused.
        scroller.removeAllViews();
        recycler.clear();

        if (adapter.getCount() == 0) {
            // Nothing to show.
            return;
        }

        // Create the first views and measure them for the later lookups.
        // The first and last elements are expected to be "edge" elements, and all in-between elements to be "standard" items.
        edgeItemWidth = 0;
        itemWidth = 0;
        itemHeight = 0;

        View child;

        // First item.
        child = adapter.getView(0, null, scroller);
        measureChild(child);
        edgeItemWidth = child.getMeasuredWidth();
        itemHeight = child.getMeasuredHeight();
        addChild(child, 0);

        // With a single item, itemWidth stays 0.
        if (adapter.getCount() > 1) {
            // Second item.
            child = adapter.getView(1, null, scroller);
            measureChild(child);
            itemWidth = child.getMeasuredWidth();
            addChild(child, 1);
        }

        int scrollerWidth = 0;

        // Items with one page count as edge items. E.g. five items with single-page ends: 2 *
        // edgeItemWidth + 3 * itemWidth.
        for (Page p : adapter.getItems()) {
            if (p.getPages().length == 1) {
                // Edge item.
                scrollerWidth += edgeItemWidth;
            } else {
                // Normal item.
                scrollerWidth += itemWidth;
            }
        }

        // An explicit width keeps the scroll range covering all items, even those not yet added as
        // views.
        scroller.setWidth(scrollerWidth);

        // This must be set before load, which does nothing otherwise.
        childrenMeasured = true;

        // The first load centres on the selected item, with one display width plus
        // INIT_EDGE_NOT_VISIBLE on each side. E.g. width 1000, item at 2000 with width 300: area
        // 500..3800.
        int targetWidth = getChildWidth(selectedPosition);
        int targetLeftEdge = getChildLeft(selectedPosition);
        int targetRightEdge = targetLeftEdge + targetWidth;

        // Put into "prefetch" mode.
        int leftAreaEdge = targetLeftEdge - width - INIT_EDGE_NOT_VISIBLE;
        int rightAreaEdge = width + targetRightEdge + INIT_EDGE_NOT_VISIBLE;

        load(leftAreaEdge, rightAreaEdge);
    }

    /**
     * Measures a single child.
     *
     * @param child the view to measure.
     */
    private void measureChild(View child) {
        // UNSPECIFIED in both directions lets each child report its natural size, independent of
        // the scroller.
        int childMeasureSpecWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childMeasureSpecHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childMeasureSpecWidth, childMeasureSpecHeight);
    }

    /**
     * Adds a child to the scroller.
     *
     * @param child    the view to add.
     * @param position index that indicates the position in the list.
     * @return Returns the width of the child.
     */
    private int addChild(View child, final int position) {
        LinearLayout.LayoutParams lp;

        // Fixed sizes keep every view at the measured size that the position math assumes.
        if (adapter.getItem(position).getPages().length == 1) {
            // Overwrite wrap_content here, as we calculated the view size.
            lp = new LinearLayout.LayoutParams(edgeItemWidth, itemHeight);
        } else {
            // Overwrite wrap_content here, as we calculated the view size.
            lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        }

        int childWidth = getChildWidth(position);

        scroller.addView(child, lp);
        recycler.put(position, child);
        // The holder stores left and right in scroller coordinates, derived from the position
        // rather than from layout. isWithinInitArea starts true, so a fresh view counts as loaded.
        PositionHolder holder = new PositionHolder();
        holder.left = getChildLeft(position);
        holder.right = holder.left + getChildWidth(position);
        holder.isWithinInitArea = true;
        child.setTag(TAG_POSITION, holder);

        // The listener gets null as parent and the page's overall index as position, not the list
        // position.
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Page page = adapter.getItem(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(null, child, page.getOverallIndex(), adapter.getItemId(position));
                }
            }
        });

        return childWidth;
    }

    /**
     * Ensures that the left edge of the area is never outside the view area.
     *
     * @param initAreaLeft the left edge of the area.
     * @return the left edge, never negative.
     */
    private int fixLeftArea(int initAreaLeft) {
        // Don't have a negative init area.
        if (initAreaLeft < 0 && (initAreaLeft + INIT_EDGE_NOT_VISIBLE) >= 0) {
            // Any negative edge becomes 0; positive values pass through unchanged.
            initAreaLeft = 0;
        } else if (initAreaLeft < 0) {
            initAreaLeft = 0;
        }

        return initAreaLeft;
    }

    /**
     * Loads the given edges. (views) and populates the "in view" indicators.
     *
     * @param initAreaLeft  the left edge of the area to load.
     * @param initAreaRight the right edge of the area to load.
     */
    private void load(int initAreaLeft, int initAreaRight) {
        // Before the first data set change, sizes are unknown and every position would be wrong.
        if (!childrenMeasured) {
            return;
        }

        initAreaLeft = fixLeftArea(initAreaLeft);

        int rightInitPos = 0;

        // Appending resumes at the right edge of the last stored item.
        if (recycler.size() != 0) {
            View latestInitializedView = recycler.get(recycler.size() - 1);
            PositionHolder latestInitializedViewHolder = (PositionHolder) latestInitializedView.getTag(TAG_POSITION);
            rightInitPos = latestInitializedViewHolder.right;
        }

        // Both edges are recomputed from the items that intersect the area.
        visibleLeftEdge = -1;
        visibleRightEdge = -1;

        int position = 0;
        // position counts the stored views in sorted key order.
        for (Map.Entry<Integer, View> item : recycler.entrySet()) {
            PositionHolder holder = (PositionHolder) item.getValue().getTag(TAG_POSITION);

            // Stored views are told whether they are in or out. The adapter ignores a call that
            // doesn't change their state.
            if (isItemIntersectingArea(initAreaLeft, initAreaRight, holder.left, holder.right)) {
                adapter.viewEnteringScreen(item.getValue(), item.getKey());

                if (visibleLeftEdge == -1) {
                    visibleLeftEdge = position;
                }
                visibleRightEdge = position;
            } else {
                adapter.viewLeavingScreen(item.getValue(), item.getKey());
            }

            // Update the selection status of the items within the loaded area.
            if (selectedPosition == position) {
                item.getValue().setSelected(true);
            } else {
                item.getValue().setSelected(false);
            }

            position++;
        }

        // Items are appended until the area's right edge or the end of the data. Items outside the
        // area get placeholders, so positions further right stay correct.
        for (; rightInitPos < initAreaRight && position < adapter.getCount(); position++) {
            int currentWidth = getChildWidth(position);
            int futureRight = rightInitPos + currentWidth;

            View v;

            if (isItemIntersectingArea(initAreaLeft, initAreaRight, rightInitPos, futureRight)) {
                v = adapter.getView(position, null, scroller);
                addChild(v, position);

                if (visibleLeftEdge == -1) {
                    visibleLeftEdge = position;
                }
                visibleRightEdge = position;
            } else {
                // Outside the init area: only reserve the space the item will take when filled.
                v = adapter.getPlaceholderView(position, null, scroller);
                // addChild marks the view as inside, so the flag is reset; a later
                // viewEnteringScreen then fills the placeholder.
                addChild(v, position);
                ((PositionHolder) v.getTag(TAG_POSITION)).isWithinInitArea = false;
            }

            // Mark the selected item.
            if (selectedPosition == position) {
                v.setSelected(true);
            }

            // Advancing by the computed width keeps rightInitPos equal to getChildLeft of the next
            // position.
            rightInitPos += currentWidth;
        }

        // If no item intersected, the right edge falls back to the last position handled.
        if (visibleRightEdge == -1) {
            visibleRightEdge = position - 1;

        }
    }

    /**
     * Returns the absolute left position of the item in a child view.
     *
     * @param position the position to get the left for.
     * @return Returns the left of the child with the given index, relative to
     *         the scrollLayout.
     */
    private int getChildLeft(int position) {
        // Only position 0 counts as an edge item to the left. E.g. edge 100, item 300, position 3:
        // 100 + 2 * 300 = 700.
        return position == 0 ? 0                           // First item.
                : (edgeItemWidth + (position - 1) * itemWidth);   // Item with index > 0.
    }

    /**
     * Returns the width of an item in the list.
     *
     * @param position the position to get the width for.
     * @return Returns the width of the child with the given index.
     */
    private int getChildWidth(int position) {
        // The first and last positions use the edge width regardless of their page count.
        return position == 0 || position == adapter.getCount() - 1 ? edgeItemWidth  // First or last item.
                : itemWidth;     // Item with index > 0.
    }

    /**
     * Returns true if the left or the right edge of the item lies within the area.
     *
     * @param initAreaLeft  left edge of the area.
     * @param initAreaRight right edge of the area.
     * @param itemLeft      left edge of the item.
     * @param itemRight     right edge of the item.
     * @return whether the item intersects the area.
     */
    private boolean isItemIntersectingArea(int initAreaLeft, int initAreaRight, int itemLeft, int itemRight) {
        // True when either item edge lies strictly inside the area; touching borders don't count.
        // E.g. area 0..1000, item 1000..1300: false.
        return itemRight > initAreaLeft && itemRight < initAreaRight
                || itemLeft < initAreaRight && itemLeft > initAreaLeft;
    }

    /**
     * Returns true if item is inside the area.
     *
     * @param initAreaLeft  left edge of the area.
     * @param initAreaRight right edge of the area.
     * @param itemLeft      left edge of the item.
     * @param itemRight     right edge of the item.
     * @return whether the item lies completely within the area.
     */
    private boolean isItemInsideArea(int initAreaLeft, int initAreaRight, int itemLeft, int itemRight) {
        return !(itemLeft < initAreaLeft || itemRight > initAreaRight);
    }

    /**
     * Sets the item at the index as selected.
     *
     * @param position the position to select.
     */
    public void setSelectedPosition(final int position) {
        // Stored even before measuring, so the first onDataSetChanged loads around it.
        selectedPosition = position;

        if (childrenMeasured && adapter != null) {
            int targetWidth = getChildWidth(position);
            int targetLeftEdge = getChildLeft(position);
            int targetRightEdge = targetLeftEdge + targetWidth;

            int leftAreaEdge = targetLeftEdge - width - INIT_EDGE_NOT_VISIBLE;
            int rightAreaEdge = width + targetRightEdge + INIT_EDGE_NOT_VISIBLE;

            load(leftAreaEdge, rightAreaEdge);

            // Posted, so the request runs after this call returns, once the new children can be
            // laid out. Only the horizontal span of the rect matters.
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    scroller.requestRectangleOnScreen(new Rect(targetLeftEdge, 0, targetRightEdge, 1));
                }
            });
        }
    }

    /**
     * Deselects every item in the horizontal list.
     */
    public void deselect() {
        View selected = recycler.get(selectedPosition);
        if (selected != null) {
            selected.setSelected(false);
        }
        // -1 matches no position, so load marks no item as selected.
        selectedPosition = -1;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // E.g. scroll offset 2000, width 1000: area 1500..3500 before clamping.
        int initAreaLeft = l - INIT_EDGE_NOT_VISIBLE;
        int initAreaRight = width + l + INIT_EDGE_NOT_VISIBLE;

        // Edges are -1 until a load with data has run.
        if (visibleLeftEdge == -1 || visibleRightEdge == -1) {
            load(initAreaLeft, initAreaRight);
        }

        // An empty adapter leaves no item views, so there are no edges to walk.
        if (recycler.isEmpty()) {
            super.onScrollChanged(l, t, oldl, oldt);
            return;
        }

        initAreaLeft = fixLeftArea(initAreaLeft);

        // Walks the left edge down while items reach into the area. Each step releases at most one
        // item at the right edge once its left lies past the area.
        if (l < oldl) { // Moving left
            View item;
            PositionHolder holder = (PositionHolder) recycler.get(visibleLeftEdge).getTag(TAG_POSITION);
            int current = holder.right;

            while (current > initAreaLeft) {

                visibleLeftEdge--;
                // At position 0 the edge is restored and the walk stops.
                if (visibleLeftEdge < 0) {
                    visibleLeftEdge++;
                    break;
                }
                item = recycler.get(visibleLeftEdge);
                holder = (PositionHolder) item.getTag(TAG_POSITION);
                current = holder.right;

                adapter.viewEnteringScreen(item, visibleLeftEdge);

                item = recycler.get(visibleRightEdge);
                holder = (PositionHolder) item.getTag(TAG_POSITION);

                // Release the right edge once it left the init area.
                if (holder.left > initAreaRight) {
                    adapter.viewLeavingScreen(item, visibleRightEdge);
                    visibleRightEdge--;
                }
            }
        } else { // Moving right
            View item;
            PositionHolder holder = (PositionHolder) recycler.get(visibleRightEdge).getTag(TAG_POSITION);
            int current = holder.left;

            while (current < initAreaRight) {
                // Walks the right edge up while items start inside the area. Each step releases at
                // most one item at the left edge once its right lies before the area.
                visibleRightEdge++;

                // Check if we reached the end of the current data.
                if (visibleRightEdge >= adapter.getCount()) {
                    visibleRightEdge--;
                    break;
                }

                item = recycler.get(visibleRightEdge);

                // Items not yet stored are created as full views here, not placeholders. addChild
                // already marks them as inside.
                if (item == null) {
                    item = adapter.getView(visibleRightEdge, null, scroller);
                    addChild(item, visibleRightEdge);
                } else {
                    adapter.viewEnteringScreen(item, visibleRightEdge);
                }

                holder = (PositionHolder) item.getTag(TAG_POSITION);
                current = holder.left;

                item = recycler.get(visibleLeftEdge);
                holder = (PositionHolder) item.getTag(TAG_POSITION);

                // Release the left edge once it left the init area.
                if (holder.right < initAreaLeft) {
                    adapter.viewLeavingScreen(item, visibleLeftEdge);
                    visibleLeftEdge++;
                }
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered again after a detach; setAdapter registers the first time.
        if (adapter != null && !observing) {
            adapter.registerDataSetObserver(dataSetObserver);
            observing = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistered on detach, so the adapter keeps no reference to this view.
        if (observing) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            observing = false;
        }
    }

    /**
     * Returns the currently assigned onItemClickListener.
     *
     * @return the assigned listener, or null.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Sets the onItemClickListener of the HorizontalListView.
     *
     * @param onItemClickListener the listener to notify about clicks on items.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
