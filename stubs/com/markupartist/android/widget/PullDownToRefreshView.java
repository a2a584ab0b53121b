// Stand-in for the pull-to-refresh widget library: a list that loads more when pulled up past its bottom.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PullDownToRefreshView extends PullRefreshLayout {
	private OnFooterRefreshListener listener;

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullDownToRefreshView view);
	}

	public PullDownToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		listener = l;
	}

	/** Hides the footer spinner; the next pull loads again. */
	public void onFooterRefreshComplete() {
		done();
	}

	@Override
	void onPulled() {
		if (listener != null)
			listener.onFooterRefresh(this);
	}
}
