/*
 * Manages the overlay for one rendered page or page pair: the article regions (the "IL"), the
 * bookmark marker and the touch gestures that act on them. loadPage stores the page and starts
 * preparePageMetaData, which loads that page's articles through the file document. drawIL then
 * turns each article's coordinates, which are fractions of the page, into pixel rectangles using
 * the content size, the margins and the ratio of the current to the initial scale, and animates
 * them sliding in. The view must call setContentHeight, setContentWidth, setHorizontalMargin and
 * countVerticalMargin, and then setContentReady(true), before the regions are drawn. Touch events
 * feed a gesture detector and a scale detector, which map taps to articles, long presses to new
 * bookmarks, and scroll and pinch gestures to the registered listeners.
 */
package de.velbefen.epaper.android.base.plugins.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.Page;
import de.velbefen.epaper.android.base.backend.model.PageInfo;
import de.velbefen.epaper.android.base.backend.model.PageInfoWrapper;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.renderer.interfaces.RendererViewInterface;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import java.util.List;

public class PageMetaDataViewHelper {

	private static final String LOG = "PageMetaDataViewHelper";

	/**
	 * Default and sentinel value for mInitialScale. Rectangles are laid out for the initial scale
	 * and then multiplied by currentScale / mInitialScale, so scale 75 with initial 50 enlarges
	 * them by 1.5.
	 */
	private static final float INITIAL_SCALE = 50.0f;
	/**
	 * Content size and margins in pixels, set by the view; projectRectToPage reads all four, so
	 * they must be set before any region is drawn.
	 */
	private int contentHeight;
	private int contentWidth;
	private int horizontalMargin;

	private int verticalMargin;
	private Paint mILPaint;

	private Paint mILHighlightPaint;
	private final Context context;
	private PageHolder page;

	private boolean mShowIL;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	protected float mInitialScale = INITIAL_SCALE;
	protected OnScaleListener onScaleListener;
//	True, if the callbacks in the renderview may start drawing
	private boolean mContentReady = false;

	/**
	 * One holder per article of the current page; null until the articles have loaded, or when
	 * none were found.
	 */
	private ILHolder[] mILDataForPage;
	//	Bookmarks status
	private boolean isBookmarkShown;
	private Bookmark bookmark;
	private Bitmap bookmarkBitmap;

	private Paint bookmarkPaint;

	/**
	 * Runs from 1 to 0, and each frame offsets every region by that fraction of half the screen,
	 * so the regions slide from outside into their final places.
	 */
	private final ValueAnimator mILShowAnimation;
	/**
	 * drawIL moves the status from NOT_STARTED to RUNNING, the listener sets FINISHED when the
	 * animation ends or is cancelled, and setShowInteractiveLayer resets it to NOT_STARTED.
	 */
	private static final int IL_ANIMATION_NOT_STARTED = 0;
	private static final int IL_ANIMATION_RUNNING = 1;
	private static final int IL_ANIMATION_FINISHED = 2;

	/**
	 * Article loading goes NONE, then IN_PROGRESS, then READY; only loadPage sets it back to NONE.
	 */
	private static final int DATA_PREPARED_STATE_NONE = 0;

	private int mILAnimationStatus = IL_ANIMATION_NOT_STARTED;

	private static final int DATA_PREPARED_STATE_IN_PROGRESS = 1;
	private static final int DATA_PREPARED_STATE_READY = 2;

	private int mILDataPrepared = DATA_PREPARED_STATE_NONE;

	private final PageMetaDataViewHelperInterface viewInterface;
	private final AbstractFileDocument fileDocument;
	private final Document document;
	/**
	 * Only a positive id that matches an article's id selects the highlight paint; the default 0
	 * highlights nothing.
	 */
	private long mHighlightArticleId;

	protected OnScrollInterface onScrollInterface;
	protected OnTapInsideOfILListener onTapInsideOfILListener;
	protected OnTapOutsideOfILListener onTapOutsideOfILListener;

	public PageMetaDataViewHelper(AbstractFileDocument fileDocument, Context context, Document document, PageMetaDataViewHelperInterface viewInterface) {
		this.fileDocument = fileDocument;
		this.context = context;
		this.document = document;
		this.viewInterface = viewInterface;
		gestureDetector = new GestureDetector(context, new TouchListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mILPaint = new Paint();
		mILPaint.setColor(context.getResources().getColor(R.color.interactive_layer_stroke));
		mILPaint.setStyle(Paint.Style.STROKE);
		mILPaint.setStrokeCap(Paint.Cap.ROUND);
		mILPaint.setStrokeWidth(2.0F);
		mILPaint.setAntiAlias(true);

		mILHighlightPaint = new Paint(mILPaint);
		mILHighlightPaint.setColor(context.getResources().getColor(R.color.interactive_layer_highlight_stroke));

		mILShowAnimation = ValueAnimator.ofFloat(1.0f, 0.0f);
		mILShowAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (mILDataForPage != null) {
					Display display = GenericAppContext.getDisplay();
					float animValue = (float) animation.getAnimatedValue();
					for (ILHolder icHolder : mILDataForPage) {
						// The animated rectangle is rebuilt on every frame from the article's place
						// on the page, as reScaleILRects builds rect, and scaled to the current zoom.
						icHolder.animatedRect = new RectF(icHolder.article.getCoordinates());
						projectRectToPage(icHolder.animatedRect, icHolder.article.getPage());
						scaleRectF(icHolder.animatedRect, viewInterface.getScale());
						// The offset reaches half the display width horizontally and half the
						// content height vertically when the animated value is 1.
						final int xDiff = display.getWidth() / 2;
						final int yDiff = contentHeight / 2;

						int leftDirection = 1;
						int topDirection = 1;
						// A region whose centre lies left of the screen's middle starts further
						// left and slides right. Example: display width 1080 gives an xDiff of
						// 540, so a region centred at x 200 starts 540 px left of its place and
						// ends at its place when the value reaches 0.
						if ((icHolder.animatedRect.right + icHolder.animatedRect.left) / 2 < display.getWidth() / 2) {
							leftDirection *= -1;
						}
						if ((icHolder.animatedRect.bottom + icHolder.animatedRect.top) / 2 < (contentHeight / 2)) {
							topDirection *= -1;
						}
						icHolder.animatedRect.left += leftDirection * xDiff * animValue;
						icHolder.animatedRect.top += topDirection * yDiff * animValue;
						icHolder.animatedRect.right += leftDirection * xDiff * animValue;
						icHolder.animatedRect.bottom += topDirection * yDiff * animValue;
					}
					viewInterface.invalidate();
				}
			}
		});
		mILShowAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mILAnimationStatus = IL_ANIMATION_FINISHED;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mILAnimationStatus = IL_ANIMATION_FINISHED;
			}
		});
		// The regions start moving 250 ms after the animation starts and take 500 ms to arrive.
		mILShowAnimation.setStartDelay(250);
		mILShowAnimation.setDuration(500);
	}


	/**
	 * Starts loading only in state NONE with a page set; in READY it just redraws, and while
	 * IN_PROGRESS it does nothing. If the loader returns null, the state stays IN_PROGRESS, so
	 * later calls do nothing until loadPage resets it.
	 */
	public void preparePageMetaData() {
		if (mILDataPrepared == DATA_PREPARED_STATE_NONE && page != null) {
			Log.debug("PageMetaDataViewHelper preparePageMetaData() - called.");
			mILDataPrepared = DATA_PREPARED_STATE_IN_PROGRESS;

			fileDocument.getPageArticles(page.pages, new AbstractFileDocument.OnJsonDataReadyListener<List<Article>>() {
				@Override
				public void onJsonDataReady(List<Article> articlesForPage) {
					if (articlesForPage == null) {
						Log.debug("PageMetaDataViewHelper preparePageMetaData() - no IL as no articles for page were found, page: " + page.pageNumber);
						mILDataForPage = null;
					} else {
						// countVerticalMargin needs pageInfo. It is taken from the wrapper by page
						// number, or replaced by a fixed default size when the wrapper has no
						// entry for that page.
						if (page.pageInfo == null) {
							PageInfoWrapper pageInfoWrapper = fileDocument.getPageInfoWrapper();
							if (pageInfoWrapper != null && page.pageNumber < pageInfoWrapper.pageInfo.size()) {
								page.pageInfo = pageInfoWrapper.pageInfo.get(page.pageNumber);
							} else {
								page.pageInfo = new PageInfo();
								page.pageInfo.x = 1060;
								page.pageInfo.y = 1511;
								page.pageInfo.page = page.pageNumber;
								Log.error("PageMetaDataViewHelper htmlInfo is null, IL might be misplaced, page: " + page.pageNumber);
							}
						}
						// Holders start without rectangles; reScaleILRects fills them when drawIL
						// first runs.
						mILDataForPage = new ILHolder[articlesForPage.size()];

						for (int i = 0; i < articlesForPage.size(); i++) {
							mILDataForPage[i] = new ILHolder();
							mILDataForPage[i].article = articlesForPage.get(i);
						}

						mILDataPrepared = DATA_PREPARED_STATE_READY;
						viewInterface.invalidate();
					}
				}
			});
		} else if (mILDataPrepared == DATA_PREPARED_STATE_READY) {
			viewInterface.invalidate();
		}
	}

	public boolean isReady() {
		return mILDataPrepared == DATA_PREPARED_STATE_READY;
	}

	/**
	 * Resetting the animation status makes the next drawIL replay the slide-in after the regions
	 * are shown or hidden.
	 */
	public void setShowInteractiveLayer(boolean val) {
		if (mShowIL != val) {
			mShowIL = val;
			mILAnimationStatus = IL_ANIMATION_NOT_STARTED;
			preparePageMetaData();
		}
	}

	/**
	 * Reloads only when forced, when nothing is loaded yet, or when the page number or mode
	 * differs. The reload blocks drawing until setContentReady(true), drops the articles, and
	 * resets the initial scale to its sentinel. Returns true when a reload happened.
	 */
	public boolean loadPage(PageHolder newPage, boolean forceLoad) {
		boolean changed = false;
		if (forceLoad || this.page == null || newPage.pageNumber != this.page.pageNumber || newPage.mode != this.page.mode) {
			this.page = newPage;
			mContentReady = false;
			mILDataPrepared = DATA_PREPARED_STATE_NONE;
			mInitialScale = INITIAL_SCALE;
			preparePageMetaData();
			changed = true;
		}
		return changed;
	}


	public int getPageNumber() {
		return page == null ? -1 : page.pageNumber;
	}

	public PageHolder getPageHolder() {
		return page;
	}

	/**
	 * Adds the view's scroll to the touch point and tests it against each region with strict
	 * comparisons, so a point exactly on an edge misses. Where regions overlap, the smallest area
	 * wins: a 100x200 region (20000) and a 50x50 one (2500) both hit return the 50x50; on equal
	 * areas the first one found stays.
	 */
	protected ILHolder getInteractiveLayoutClicked(MotionEvent e) {
		ILHolder smallestFound = null;
		if (mILDataForPage != null) {
			for (ILHolder item : mILDataForPage) {
				if (item.rect == null) {
					Log.warn("PageMetaDataViewHelpermILDataForPage[i].rect is null!. "
							+ "In drawIL rescaleILRects() was not called.");
					continue;
				}

				if (e.getX() + viewInterface.getScrollX() > item.rect.left)
					if (e.getX() + viewInterface.getScrollX() < item.rect.right)
						if (e.getY() + viewInterface.getScrollY() > item.rect.top)
							if (e.getY() + viewInterface.getScrollY() < item.rect.bottom) {
								float area = item.rect.height() * item.rect.width();
								if (smallestFound == null || (smallestFound.rect.height() * smallestFound.rect.width() > area))
									smallestFound = item;
							}

			}
		}
		return smallestFound;
	}

	/**
	 * Rebuilds every region's rectangle from the article's coordinates at the current scale, then
	 * passes the array to the view.
	 */
	private void reScaleILRects() {
		if (isReady() && mILDataForPage != null) {
			float scale = viewInterface.getScale();
			for (ILHolder holder : mILDataForPage) {
				RectF r = new RectF(holder.article.getCoordinates());
				projectRectToPage(r, holder.article.getPage());
				scaleRectF(r, scale);
				holder.rect = r;
			}
			viewInterface.rescaleILRectangles(mILDataForPage);
		}
	}


	/**
	 * The parameter page is the article's page number; this.page gives the display mode. Example
	 * in single mode, with contentWidth 1000, horizontalMargin 20 (so screenWidth 960),
	 * contentHeight 1500 and verticalMargin 30: left 0.5 becomes 480 + 40 = 520, and top 0.1
	 * becomes 150 + 30 = 180. In double mode on an odd page, left 0.5 becomes 480 + 960 + 40 =
	 * 1480 and is halved to 740.
	 */
	private void projectRectToPage(RectF r, int page) {
		int screenWidth = contentWidth - horizontalMargin * 2;
		r.bottom *= contentHeight;
		r.top *= contentHeight;

		r.right *= screenWidth;
		r.left *= screenWidth;
		if (this.page.mode == AbstractRenderActivity.Mode.DOUBLE && page % 2 != 0) {
			r.right += screenWidth;
			r.left += screenWidth;
		}
		r.top += verticalMargin;
		r.bottom += verticalMargin;

		r.left += horizontalMargin * 2;
		r.right += horizontalMargin * 2;

		if (this.page.mode == AbstractRenderActivity.Mode.DOUBLE) {
			r.right *= 0.5;
			r.left *= 0.5;
		}
	}

	/**
	 * Multiplies every edge by currentScale / mInitialScale; for example, scale 100 with initial
	 * 50 doubles all coordinates.
	 */
	private void scaleRectF(RectF r, float scale) {
		r.bottom *= (scale / mInitialScale);
		r.top *= (scale / mInitialScale);
		r.right *= (scale / mInitialScale);
		r.left *= (scale / mInitialScale);
	}

	public void setOnTapInsideOfILListener(OnTapInsideOfILListener onTapInsideOfILListener) {
		this.onTapInsideOfILListener = onTapInsideOfILListener;
	}

	public void setOnTapOutsideOfICListener(OnTapOutsideOfILListener onTapOutsideOfICListener) {
		this.onTapOutsideOfILListener = onTapOutsideOfICListener;
	}

	public void setOnScrollInterface(OnScrollInterface onScrollInterface) {
		this.onScrollInterface = onScrollInterface;
	}

	public void setHighlightArticleId(long val) {
		mHighlightArticleId = val;
	}

	public interface OnScrollInterface {
		boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
	}

	public interface OnTapInsideOfILListener {
		void onTapInsideOfIL(Article article);
	}

	public interface OnTapOutsideOfILListener {
		void onTapOutsideOfIL();
	}

	public static class ILHolder {
		public Article article;
		public RectF rect;
		public RectF animatedRect;
	}

	/**
	 * Decodes the marker bitmap on every call; drawBookmark relies on it being set whenever
	 * bookmark is non-null.
	 */
	public void setBookmark(Bookmark bookmark) {
		this.bookmark = bookmark;
		bookmarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookmark_target);
		bookmarkPaint = new Paint();
	}

	public void setContentHeight(int val) {
		contentHeight = val;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public void setContentWidth(int val) {
		contentWidth = val;
	}

	public void setOnScaleListener(OnScaleListener onScaleListener) {
		this.onScaleListener = onScaleListener;
	}

	public int getVerticalMargin() {
		return verticalMargin;
	}

	public int getHorizontalMargin() {
		return horizontalMargin;
	}

	/**
	 * Requires page and page.pageInfo to be non-null, which holds after preparePageMetaData has
	 * received articles. Example: height 2000 and width 1000 give a screen ratio of 2, and a page
	 * ratio of 1.5 gives (1 - 0.75) * 2000 / 2 = 250 px above and below. When the page ratio is
	 * not smaller than the screen ratio, the previous margin is kept.
	 */
	public void countVerticalMargin(int height, int width) {
		PageInfo pageInfo = page.pageInfo;
		Log.debug("PageMetaDataViewHelper pageInfo.x: " + pageInfo.x);
		Log.debug("PageMetaDataViewHelper pageInfo.y: " + pageInfo.y);

		float screenRatio = (float) height / width;
		float originalPageRatio = (float) pageInfo.y / pageInfo.x;

		if (originalPageRatio < screenRatio) {
			verticalMargin = Math.round((1 - (originalPageRatio / screenRatio)) * height / 2);
		}
	}

	public void setHorizontalMargin(int val) {
		horizontalMargin = val;
	}

	public void setContentReady(boolean val) {
		mContentReady = val;
	}

	public void setInitialScale(float val) {
		mInitialScale = val;
	}

	public float getInitialScale() {
		return mInitialScale;
	}

	/**
	 * An explicitly set value of exactly 50 also counts as not initialized.
	 */
	public boolean isInitialScaleInitialized() {
		return mInitialScale != INITIAL_SCALE;
	}

	public void leaveCenterPosition() {
		Log.debug("PageMetaDataViewHelper page: " + page.pageNumber + " - leaveCenterPosition()");
	}

	/**
	 * Any touch removes a bookmark that has already been drawn, so drawBookmark stops showing it.
	 * The scale detector sees the event first, and the gesture detector's result is returned.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (isBookmarkShown) {
			bookmark = null;
			isBookmarkShown = false;
		}
		mScaleDetector.onTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * The first permitted draw computes the rectangles and starts the animation without drawing
	 * anything itself. While the animation runs, the moving rectangles are drawn unclipped. After
	 * it ends, the rectangles are recomputed on every draw so they follow the current scale.
	 */
	public void drawIL(Canvas canvas, RectF drawingRect) {
		if (mShowIL && mILDataForPage != null && mContentReady) {
			if (mILAnimationStatus == IL_ANIMATION_NOT_STARTED) {
				mILAnimationStatus = IL_ANIMATION_RUNNING;
				reScaleILRects();
				mILShowAnimation.start();
			} else if (mILAnimationStatus == IL_ANIMATION_RUNNING) {
				for (ILHolder icHolder : mILDataForPage) {
					if (icHolder.animatedRect != null) {
						canvas.drawRect(icHolder.animatedRect, mILPaint);
					}
				}
			} else {
				reScaleILRects();
				for (ILHolder icHolder : mILDataForPage) {
					RectF r = new RectF(icHolder.rect);
					// setIntersect replaces r with the overlap and returns false when there is
					// none, so regions outside the visible area are skipped.
					if (r.setIntersect(r, drawingRect)) {
						canvas.drawRoundRect(r, 5, 5,
								mHighlightArticleId > 0 && mHighlightArticleId == icHolder.article.getArticleId()
										? mILHighlightPaint : mILPaint);
					}
				}
			}
		}
	}

	/**
	 * Turns a screen point into unscaled page coordinates: adds the scroll offset, subtracts the
	 * margins scaled by the ratio of current to initial scale, then divides by the current scale.
	 */
	public TapedPointMetaData getTapedPointRawMetadata(float x, float y) {
		float currentScale = viewInterface.getScale();
		float bookmarkScale = currentScale / mInitialScale;

		float scrollOffsetLeft = viewInterface.getLeftOffset();
		float scrollOffsetTop = viewInterface.getTopOffset();

		TapedPointMetaData res = new TapedPointMetaData();
		res.x = (scrollOffsetLeft + x - (horizontalMargin * bookmarkScale)) / currentScale;
		res.y = (scrollOffsetTop + y - (verticalMargin * bookmarkScale)) / currentScale;
		int bPage;
		// For a spread that is neither first nor last, a point beyond one page width belongs to
		// the right page and is shifted back. Example: scale 2 and page width 800 give 400, so x
		// 500 becomes page pages[1] with x 100.
		if (AbstractRenderActivity.isDoublePageShown(page.mode)) {
			if (AbstractRenderActivity.isPageFirstOrLast(page.pageNumber, page.mode)) {
				bPage = page.pages[0];
			} else {
				float refinedPageWidth = viewInterface.getPageWidth() / currentScale;

				if (res.x < refinedPageWidth) {
					bPage = page.pages[0];
				} else {
					bPage = page.pages[1];
					res.x -= refinedPageWidth;
				}
			}
		} else {
			bPage = page.pageNumber;
		}
		res.singlePageNumber = bPage;

		return res;
	}

	/**
	 * Maps stored page coordinates back to view pixels for drawing. Offsets are subtracted, a
	 * point on the right page of a spread is shifted by one page width, and then the scale and
	 * margins are applied.
	 */
	public TapedPointMetaData getTapedPointRefinedMetadata(float x, float y, int page) {
		float currentScale = viewInterface.getScale();
		TapedPointMetaData res = new TapedPointMetaData();
		res.x = x - viewInterface.getLeftOffset();
		res.y = (y - viewInterface.getTopOffset()) * currentScale + verticalMargin;
		if (AbstractRenderActivity.isDoublePageShown(this.page.mode)) {
			if (AbstractRenderActivity.isPageFirstOrLast(this.page.pageNumber, this.page.mode)) {
				res.x += viewInterface.alterXPositionForFirstOrLastPage(res.x);
			} else if (this.page.pages[1] == page) {
				res.x += viewInterface.getPageWidth() / currentScale;
			}
		}
		res.x = res.x * currentScale + horizontalMargin;

		return res;
	}

	/**
	 * Marks the bookmark as shown so the next touch clears it. The bitmap's bottom-left corner
	 * sits on the point, and it is drawn only when that point lies inside drawingRect.
	 */
	public void drawBookmark(Canvas canvas, RectF drawingRect) {
		if (bookmark != null) {
			isBookmarkShown = true;
			TapedPointMetaData tapedPointMetaData = getTapedPointRefinedMetadata((float) bookmark.getX(), (float) bookmark.getY(), bookmark.getPage());
			if (drawingRect.contains(tapedPointMetaData.x, tapedPointMetaData.y)) {
				canvas.drawBitmap(bookmarkBitmap, tapedPointMetaData.x, tapedPointMetaData.y - bookmarkBitmap.getHeight(), bookmarkPaint);
			}
		}
	}

	/**
	 * Turns confirmed taps, long presses, double taps and scrolls into the helper's callbacks.
	 */
	private class TouchListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// With the regions hidden, every tap counts as outside; the tap is always reported as
			// consumed.
			if (mShowIL) {
				ILHolder icHolder = getInteractiveLayoutClicked(e);
				if (icHolder != null) {
					if (onTapInsideOfILListener != null) {
						onTapInsideOfILListener.onTapInsideOfIL(icHolder.article);
					}
				} else {
					onSingleTapConfirmedOutsideOfIC();
				}
			} else {
				onSingleTapConfirmedOutsideOfIC();
			}
			return true;
		}

		private void onSingleTapConfirmedOutsideOfIC() {
			if (onTapOutsideOfILListener != null) {
				onTapOutsideOfILListener.onTapOutsideOfIL();
			}
		}

		/**
		 * Builds a bookmark from the pressed point, the zoom, the rotation and the mode. context
		 * must be a FragmentActivity for the cast. The hit test runs even when the regions are
		 * hidden; a hit adds the article's file path and title to the dialog.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			float scale = viewInterface.getScale();
			FragmentActivity fragmentActivity = (FragmentActivity) context;

			ILHolder IL = getInteractiveLayoutClicked(e);

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Bookmark bookmark = Bookmark.createDefault();
			bookmark.setDocumentRemoteId(document.getRemoteId());
			bookmark.setOrientation(wm.getDefaultDisplay().getRotation());
			TapedPointMetaData tapedPointMetaData = getTapedPointRawMetadata(e.getX(), e.getY());
			bookmark.setPage(tapedPointMetaData.singlePageNumber);
			bookmark.setX(tapedPointMetaData.x);
			bookmark.setY(tapedPointMetaData.y);
			bookmark.setZoom(scale);
			bookmark.setMode(Bookmark.translateHtmlMode(page.mode));

			if (IL == null) {
				FragmentUtil.showAddBookmarkFragment(fragmentActivity, document.getTitle(), bookmark);
			} else {
				bookmark.setArticleFilepath(IL.article.getFilename());

				FragmentUtil.showAddBookmarkFragment(fragmentActivity, document.getTitle(), bookmark, IL.article.getTitle());
			}
		}

		/**
		 * Hides the regions for 500 ms while the view handles the double tap, and restores them
		 * only if they were visible before.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			final boolean wereShown = mShowIL;
			mShowIL = false;
			viewInterface.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (wereShown) {
						mShowIL = true;
						viewInterface.invalidate();
					}
				}
			}, 500);
			viewInterface.onDoubleTap(e.getX(), e.getY());
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return onScrollInterface != null && onScrollInterface.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Reports the initial scale, the current scale and the initial scale times the detector's
	 * factor. Returning false keeps the detector accumulating, so the factor is relative to the
	 * start of the gesture.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (onScaleListener != null) {
				onScaleListener.onScale(mInitialScale, viewInterface.getScale(), mInitialScale * detector.getScaleFactor());
			}
			return false;
		}
	}

	/**
	 * Holds page units when built by getTapedPointRawMetadata and view pixels when built by
	 * getTapedPointRefinedMetadata; only the raw method sets singlePageNumber.
	 */
	public static class TapedPointMetaData {
		public float x;
		public float y;
		public int singlePageNumber;

	}

	public static interface OnScaleListener {
		public void onScale(float initScale, float oldScale, float newScale);
	}

	/**
	 * Implemented by the render view, which supplies the scale, scroll and offsets and receives
	 * redraw requests and delayed tasks.
	 */
	public interface PageMetaDataViewHelperInterface {
		public float getScale();

		public void rescaleILRectangles(ILHolder[] ilDataForPage);

		public void invalidate();

		public void onDoubleTap(float x, float y);

		public int getPageWidth();

		public float getLeftOffset();

		public float getTopOffset();

		public void postDelayed(Runnable runnable, long delayMillis);

		public int getScrollX();

		public int getScrollY();

		public int alterXPositionForFirstOrLastPage(float x);
	}

	/**
	 * pages lists the page numbers shown, with index 0 and 1 used for the left and right page of a
	 * spread; pageInfo is filled in once the articles have loaded.
	 */
	public static class PageHolder {
		public Page page;
		public int pageNumber;
		public int[] pages;
		public String searchedQuery;
		public AbstractRenderActivity.Mode mode;
		public PageInfo pageInfo;
	}

	public interface OnInitializeListener<T extends RendererViewInterface> {
		public void onInitialize(int pageNumber, T rendererViewInterface);
	}
}
