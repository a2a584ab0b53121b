// Stand-in for the pull-to-refresh widget library: a list that refreshes when pulled down past its top.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshView extends PullRefreshLayout {
	private OnHeaderRefreshListener listener;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		listener = l;
	}

	/** Hides the header spinner; the next pull refreshes again. */
	public void onHeaderRefreshComplete() {
		done();
	}

	@Override
	void onPulled() {
		if (listener != null)
			listener.onHeaderRefresh(this);
	}
}
