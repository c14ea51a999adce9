/*
 * Lays its children side by side, each measured to this view's full size, and changes page by
 * scrolling its own content. onInterceptTouchEvent takes the gesture from the children once a
 * horizontal move passes the touch slop, or at once while a snap is running. onTouchEvent then
 * drags the scroll position and, on release, picks a page from the fling velocity or from the
 * nearest page. snapToScreen starts the Scroller, and computeScroll advances it frame by frame.
 */
package com.ixrozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one page as wide as this view. A swipe or snapToScreen
 * scrolls to a page and tells the OnViewChangeListener.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Threshold in pixels per second; a faster fling moves one page whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private OnViewChangeListener listener;
	/**
	 * Page last snapped to; it is set when a snap starts, not when the animation ends.
	 */
	private int curScreen;
	private float lastX;
	private float downX;
	private boolean dragging;
	private int touchSlop;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces every child to exactly this view's measured width and height, so each page is one
		// view wide.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children are skipped and take no horizontal slot.
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
				left += child.getMeasuredWidth();
			}
		}
		// After a size change, jumps straight back to the current page unless a snap animation is
		// still running.
		if (changed && scroller.isFinished()) {
			scrollTo(curScreen * getWidth(), 0);
		}
	}

	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// The duration is 2 ms per pixel; at width 480, moving from scroll 100 to page 1 gives a
		// delta of 380 and a 760 ms animation.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		curScreen = whichScreen;
		invalidate();
		if (listener != null) {
			listener.OnViewChange(curScreen);
		}
	}

	private void snapToDestination() {
		// Rounds to the nearest page; scroll 300 at width 480 gives (300+240)/480 = 1.
		snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// postInvalidate causes another draw, which calls computeScroll again until the
			// Scroller reports it is finished.
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = downX = ev.getX();
			// A touch during a running snap is intercepted immediately, so the user can catch the
			// moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// True hands the rest of the gesture to onTouchEvent and cancels it for the child.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = downX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// dx is positive when the finger moves left, which scrolls forward. The result is
			// clamped to 0..(pages-1)*width, so there is no overscroll past the first or last
			// page.
			int dx = (int) (lastX - x);
			lastX = x;
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Pixels per second; a positive vx means a rightward fling, which goes to the previous
			// page.
			velocityTracker.computeCurrentVelocity(1000);
			float vx = velocityTracker.getXVelocity();
			if (vx > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (vx < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is released after every gesture and obtained again at the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
