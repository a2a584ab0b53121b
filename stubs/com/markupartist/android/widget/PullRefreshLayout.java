// Stand-in for the pull-to-refresh widget library: the shared mechanics of its header and footer pulls.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout around a list. Pulling the list past its top (header) or bottom (footer)
 * shifts it; let go past the threshold, a spinner shows in the gap and onPulled() runs once,
 * until done() is called.
 */
abstract class PullRefreshLayout extends LinearLayout {
	private final boolean footer;
	private final int bar, slop;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY;
	private int pull;
	private boolean refreshing;

	PullRefreshLayout(Context context, AttributeSet attrs, boolean footer) {
		super(context, attrs);
		setOrientation(VERTICAL);
		this.footer = footer;
		bar = (int) (50 * getResources().getDisplayMetrics().density);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(bar / 12f);
		paint.setColor(Color.GRAY);
	}

	abstract void onPulled();

	void done() {
		refreshing = false;
		setPull(0);
	}

	private void setPull(int p) {
		pull = p;
		scrollTo(0, footer ? p : -p);
		invalidate();
	}

	/** True when the list shows its first (header) or last (footer) row in full. */
	private boolean atEdge() {
		View v = getChildCount() > 0 ? getChildAt(0) : null;
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof AdapterView)
				v = getChildAt(i);
		if (!(v instanceof AdapterView))
			return v == null || !v.canScrollVertically(footer ? 1 : -1);
		AdapterView<?> list = (AdapterView<?>) v;
		int n = list.getChildCount();
		if (n == 0)
			return true;
		if (!footer)
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			return false;
		}
		float dy = footer ? downY - e.getY() : e.getY() - downY;
		return e.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && dy > slop && atEdge();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (refreshing)
			return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			return atEdge();
		case MotionEvent.ACTION_MOVE:
			setPull((int) Math.max(0, (footer ? downY - e.getY() : e.getY() - downY) / 2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pull >= bar && e.getActionMasked() == MotionEvent.ACTION_UP) {
				refreshing = true;
				setPull(bar);
				onPulled();
			} else {
				setPull(0);
			}
			break;
		}
		return true;
	}

	/** The gap left by the pull: a turning arc while refreshing, a growing one while pulled. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pull == 0)
			return;
		float r = bar / 4f, cx = getWidth() / 2f, cy = footer ? getHeight() + pull / 2f : -pull / 2f;
		float start = refreshing ? (System.currentTimeMillis() % 1000) * 0.36f : -90;
		canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start,
				refreshing ? 270 : 360f * Math.min(pull, bar) / bar, false, paint);
		if (refreshing)
			postInvalidateOnAnimation();
	}
}
