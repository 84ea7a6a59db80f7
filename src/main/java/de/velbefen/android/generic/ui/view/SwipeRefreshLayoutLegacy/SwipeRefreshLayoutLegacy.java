package de.velbefen.android.generic.ui.view.SwipeRefreshLayoutLegacy;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout with one child that can be pulled down when the child cannot scroll up any further; on
 * release the child slides back, and a pull of at least {@link #REFRESH_DISTANCE_DP} calls the
 * {@link OnRefreshListener}. Subclasses decide by {@link #canChildScrollUp()} and may set
 * {@link #pendingResetStartY} to make the next move event the new start of the drag.
 */
public class SwipeRefreshLayoutLegacy extends ViewGroup {

	private static final float DRAG_RATE = 0.5f;
	/**
	 * How far the child must be pulled down for a refresh.
	 */
	private static final int REFRESH_DISTANCE_DP = 64;

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Y of the event where the current drag started.
	 */
	protected float mStartY;
	/**
	 * When set, the next move event resets {@link #mStartY}.
	 */
	protected boolean pendingResetStartY;

	private final int touchSlop;
	private final float refreshDistance;
	private boolean isBeingDragged;
	private OnRefreshListener onRefreshListener;

	public SwipeRefreshLayoutLegacy(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayoutLegacy(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshDistance = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * @return true if the child can still scroll up, so a downward drag scrolls it instead of
	 * pulling the layout
	 */
	public boolean canChildScrollUp() {
		View child = getChild();
		return child != null && ViewCompat.canScrollVertically(child, -1);
	}

	private View getChild() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View child = getChild();
		if (child != null) {
			child.measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View child = getChild();
		if (child != null) {
			child.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// canChildScrollUp runs on every event, so subclasses can track when the child reaches its top
		if (!isEnabled() || canChildScrollUp()) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mStartY = ev.getY();
			}
			return false;
		}

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = ev.getY();
				isBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				resetStartYIfPending(ev);
				if (ev.getY() - mStartY > touchSlop) {
					isBeingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isBeingDragged = false;
				break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View child = getChild();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				resetStartYIfPending(ev);
				if (child != null && !canChildScrollUp()) {
					ViewCompat.setTranslationY(child, Math.max(0, (ev.getY() - mStartY) * DRAG_RATE));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isBeingDragged = false;
				if (child != null) {
					boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP
							&& ViewCompat.getTranslationY(child) >= refreshDistance;
					ViewCompat.animate(child).translationY(0).start();
					if (refresh && onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				}
				return true;
		}
		return super.onTouchEvent(ev);
	}

	private void resetStartYIfPending(MotionEvent ev) {
		if (pendingResetStartY) {
			pendingResetStartY = false;
			mStartY = ev.getY();
		}
	}
}
