/*
 * Each touch on the list becomes either a swipe of one row or an ordinary touch. ACTION_DOWN finds
 * the row under the finger and starts a VelocityTracker. ACTION_MOVE decides once, past the slop
 * and mostly sideways, that the touch is a swipe, then drags and fades the row. ACTION_UP chooses
 * a slide-out or a spring-back, and ACTION_CANCEL springs back. Slide-outs are counted in
 * mAnimating and queued in mPendingDismisses, so dismissals that overlap reach onDismiss in a
 * single call.
 */
package com.valsazo.callforwarding.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets a row of a ListView be swiped off sideways. A swipe past half the row's width, or a fling,
 * slides the row out and collapses it, then hands its position to DismissCallbacks.onDismiss;
 * a shorter swipe springs back. A touch that is no swipe goes on to the list, so taps still click.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private static class PendingDismiss {
		final int position;
		final View row;
		final int height;

		PendingDismiss(int position, View row, int height) {
			this.position = position;
			this.row = row;
			this.height = height;
		}
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	/**
	 * The distance in pixels a finger must move sideways before a touch becomes a swipe.
	 */
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;
	private final ArrayList<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
	/**
	 * The number of slide-outs whose collapse has not yet ended.
	 */
	private int mAnimating;

	private boolean mEnabled = true;
	/**
	 * Set by the scroll listener; while true, no new swipe starts and moves are ignored.
	 */
	private boolean mPaused;
	private float mDownX;
	private float mDownY;
	private View mDownView;
	private int mDownPosition;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		mSlop = configuration.getScaledTouchSlop();
		// Multiplied by 16 so that only fast flings count: a system minimum of 50 px/s gives a
		// threshold of 800 px/s.
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/**
	 * @return a scroll listener for the list that pauses swiping while the list scrolls
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Swiping pauses only while a finger scrolls the list; a fling scroll or going
				// idle lifts the pause.
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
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
			if (mEnabled && !mPaused)
				startTracking(event);
			// Returning false lets the list receive the down event too, so it can still scroll or
			// register a click.
			return false;
		case MotionEvent.ACTION_MOVE:
			// The tracker is null when the down landed on no dismissable row or swiping was
			// disabled, so the whole gesture is left to the list.
			if (mVelocityTracker == null || mPaused)
				return false;
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			// The move must be mostly sideways: with deltaX of 40 px past a 16 px slop, the
			// vertical drift must stay under 20 px.
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
				mSwiping = true;
				// Keeps parent views from taking the rest of this gesture.
				mListView.requestDisallowInterceptTouchEvent(true);
				// The list stops handling this touch, so no row is pressed or clicked.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				// With a list 1000 px wide and deltaX of 300, alpha is 0.7. Math.max(1, …) avoids
				// dividing by zero before the list is laid out.
				mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, mListView.getWidth())));
			}
			// Returning true consumes the moves while swiping, so the list does not scroll
			// underneath.
			return mSwiping;
		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null)
				return false;
			// Captured here because stopTracking resets mSwiping before the return.
			boolean swiped = mSwiping;
			mVelocityTracker.addMovement(event);
			// Units of 1000 give pixels per second, the same unit as the fling limits.
			mVelocityTracker.computeCurrentVelocity(1000);
			float distance = event.getRawX() - mDownX;
			float velocityX = mVelocityTracker.getXVelocity();
			// A fling must also run in the same direction as the drag, so a drag right that ends
			// with a quick flick left is not a fling.
			boolean fling = Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityX) <= mMaxFlingVelocity
					&& Math.abs(mVelocityTracker.getYVelocity()) < Math.abs(velocityX) && (velocityX > 0) == (distance > 0);
			// The width is halved with integer division, so a 1000 px list needs more than 500 px.
			// A touch that never became a swipe animates nothing and returns false, so the list
			// handles the up as a click.
			if (swiped && (Math.abs(distance) > mListView.getWidth() / 2 || fling))
				slideOut(mDownView, mDownPosition, distance > 0);
			else if (swiped)
				springBack();
			stopTracking();
			return swiped;
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping)
				springBack();
			// Always returns false, whether or not a swipe was under way.
			stopTracking();
			return false;
		default:
			return false;
		}
	}

	/**
	 * event.getX/getY are relative to the list, matching the children's hit rects. Only the first
	 * row hit is considered; if it may not be dismissed, no tracker starts and the gesture stays
	 * with the list.
	 */
	private void startTracking(MotionEvent event) {
		Rect hit = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View row = mListView.getChildAt(i);
			row.getHitRect(hit);
			if (hit.contains((int) event.getX(), (int) event.getY())) {
				int position = mListView.getPositionForView(row);
				if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
					mDownView = row;
					mDownPosition = position;
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
				}
				return;
			}
		}
	}

	/**
	 * setListener(null) removes the slide-out listener that the row's animator keeps, so springing
	 * back never triggers a collapse.
	 */
	private void springBack() {
		mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
	}

	private void stopTracking() {
		if (mVelocityTracker != null)
			mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mSwiping = false;
	}

	private void slideOut(final View row, final int position, boolean toRight) {
		// Incremented before the animation starts and decremented when its collapse ends.
		mAnimating++;
		row.animate().translationX(toRight ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
				.setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						collapse(row, position);
					}
				});
	}

	/**
	 * Shrinks the row to nothing; once every running dismissal has ended, the callbacks get their
	 * positions, highest first, and the rows get their looks back for reuse.
	 */
	private void collapse(final View row, int position) {
		final ViewGroup.LayoutParams params = row.getLayoutParams();
		mPendingDismisses.add(new PendingDismiss(position, row, params.height));
		// Animates from the row's current height down to 1 px; Math.max keeps the start value at 1
		// or more.
		ValueAnimator animator = ValueAnimator.ofInt(Math.max(1, row.getHeight()), 1).setDuration(mAnimationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The layout height is reset on each frame, so the rows below move up step by
				// step.
				params.height = (Integer) animation.getAnimatedValue();
				row.setLayoutParams(params);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the last collapse to finish goes on; earlier ones just return.
				if (--mAnimating > 0)
					return;
				ArrayList<Integer> positions = new ArrayList<Integer>();
				for (PendingDismiss dismiss : mPendingDismisses)
					positions.add(dismiss.position);
				// Sorted highest first so the callback can remove by index without shifting the
				// rest: positions 1 and 3 arrive as [3, 1].
				Collections.sort(positions, Collections.<Integer>reverseOrder());
				int[] reverseSortedPositions = new int[positions.size()];
				for (int i = 0; i < reverseSortedPositions.length; i++)
					reverseSortedPositions[i] = positions.get(i);
				// The callback runs before the rows are restored below, so the adapter changes
				// while the rows are still collapsed.
				mCallbacks.onDismiss(mListView, reverseSortedPositions);
				// The list reuses these row views for other items, so their alpha, offset and
				// original height are put back.
				for (PendingDismiss dismiss : mPendingDismisses) {
					dismiss.row.setAlpha(1f);
					dismiss.row.setTranslationX(0);
					ViewGroup.LayoutParams rowParams = dismiss.row.getLayoutParams();
					rowParams.height = dismiss.height;
					dismiss.row.setLayoutParams(rowParams);
				}
				// Emptied so the next batch of dismissals starts fresh.
				mPendingDismisses.clear();
			}
		});
		animator.start();
	}
}
