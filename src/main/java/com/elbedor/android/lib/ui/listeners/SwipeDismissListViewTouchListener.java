/*
 * Follows one touch sequence on a ListView through onTouch. ACTION_DOWN finds the touched row and
 * keeps it if canDismiss allows it. ACTION_MOVE decides when the drag becomes a horizontal swipe
 * and then moves the row. ACTION_UP or ACTION_CANCEL animates the row out or back. The down
 * coordinates, the row and the swiping flag are shared across these calls and reset when the
 * gesture ends. The paused flag is set only by the listener from makeScrollListener, which the
 * caller has to install on the list.
 */
package com.elbedor.android.lib.ui.listeners;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a list be swiped away sideways: a row dragged further than half its width
 * slides out and the callbacks are told its position; a shorter drag slides it back. While the
 * list scrolls (see makeScrollListener) no swipe starts.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	/**
	 * Used for both the slide-out and the slide-back animation.
	 */
	private static final long ANIMATION_MS = 200;

	private final ListView listView;
	private final DismissCallbacks callbacks;
	/**
	 * The platform touch slop: the movement in pixels a drag needs before it can count as a swipe.
	 */
	private final int slop;
	private float downX;
	private float downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private boolean paused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping; a fling or idle state clears the
				// flag.
				paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cleared first, so a paused or missed touch leaves no row from an earlier
				// gesture.
				downView = null;
				if (paused) {
					return false;
				}
				Rect rect = new Rect();
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);
					child.getHitRect(rect);
					// Hit rects are in the list's coordinates, so the event's local x and y are
					// used here, while the drag later uses raw screen coordinates.
					if (rect.contains((int) event.getX(), (int) event.getY())) {
						downPosition = listView.getPositionForView(child);
						if (callbacks.canDismiss(downPosition)) {
							downView = child;
							downX = event.getRawX();
							downY = event.getRawY();
						}
						// The loop stops at the first row hit, even when that row cannot be
						// dismissed.
						break;
					}
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				if (downView == null) {
					return false;
				}
				float deltaX = event.getRawX() - downX;
				// A swipe starts once the horizontal travel beats both the slop and the vertical
				// travel. For example, with slop 8, dx 12 and dy 5 start it, but dx 12 and dy 15
				// do not.
				if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
					swiping = true;
					// The parent stops intercepting, and the list gets a synthetic cancel so it
					// drops its own scroll or press handling for this gesture.
					listView.requestDisallowInterceptTouchEvent(true);
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					downView.setTranslationX(deltaX);
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (downView == null || !swiping) {
					downView = null;
					return false;
				}
				final View swiped = downView;
				final int position = downPosition;
				// A cancel counts as no travel, so on cancel the row always slides back.
				float delta = event.getActionMasked() == MotionEvent.ACTION_UP ? event.getRawX() - downX : 0;
				downView = null;
				swiping = false;
				// For example, in a list 1080 pixels wide a 600-pixel drag dismisses the row and a
				// 500-pixel drag does not. The sign of delta picks the side the row leaves by.
				if (Math.abs(delta) > listView.getWidth() / 2f) {
					swiped.animate().translationX(Math.signum(delta) * listView.getWidth()).setDuration(ANIMATION_MS).withEndAction(() -> {
						// The offset is reset before the callback runs, so the view shows
						// unshifted if it is used again.
						swiped.setTranslationX(0);
						// Each dismissal reports exactly one position.
						callbacks.onDismiss(listView, new int[] { position });
					});
				} else {
					swiped.animate().translationX(0).setDuration(ANIMATION_MS);
				}
				return true;
			default:
				return false;
		}
	}
}
