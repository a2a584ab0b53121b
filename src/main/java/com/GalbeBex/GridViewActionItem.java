/*
 * Immutable pair of an icon key and a display label for one quick action, both set once in the
 * constructor.
 */
package com.GalbeBex;

/** One quick action of a friend row: icon key ("where", "leer", "sayhi", "tease") and label. */
public class GridViewActionItem {
	private String icon;
	private String title;

	public GridViewActionItem(String icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
