/*
 * Wraps a GridView in a focusable PopupWindow that drops below the anchor view. The grid is public
 * so the caller can give it an adapter and handle clicks, then call show() and later
 * dismissWindow().
 */
package com.GalbeBex;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

/**
 * The quick-action popup of a friend row: a one-row grid under the row's button; the
 * caller sets the grid's adapter after show().
 */
public class QuickActions {
	public GridView grid;
	private PopupWindow window;
	private View anchor;

	/** rows: number of grid rows the actions fill (the friend list uses 1). */
	public QuickActions(Context context, View anchor, int rows) {
		this.anchor = anchor;
		grid = new GridView(context);
		// Four actions are spread over the rows: rows 1 gives 4 columns and rows 2 gives 2. rows
		// must be non-zero.
		grid.setNumColumns(4 / rows);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setBackgroundColor(0xDD333333);
		window = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable must be set so that outside touches and the back key reach the
		// popup and dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	/** Any style but 0 fades the popup in and out. */
	public void setAnimStyle(int style) {
		window.setAnimationStyle(style == 0 ? 0 : R.style.popwindow_anim_style);
	}

	public void show() {
		window.showAsDropDown(anchor);
	}

	public void dismissWindow() {
		window.dismiss();
	}
}
