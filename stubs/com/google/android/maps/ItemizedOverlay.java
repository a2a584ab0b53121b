// Stand-in for the Google Maps v1 add-on: an overlay of markers, one per item, with taps per item.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items from createItem(0..size()-1). */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++)
			items.add(createItem(i));
		lastFocusedIndex = -1;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws nothing on the shadow pass, unlike the add-on, which draws marker shadows when
		// shadow is true.
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			Drawable d = markerOf(item);
			if (d == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker holds the tapped pixel and hands it to onTap(int). */
	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Projection pr = mapView.getProjection();
		Point t = pr.toPixels(tap, null), p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable d = markerOf(items.get(i));
			if (d == null)
				continue;
			Rect r = d.getBounds();
			if (r.isEmpty()) { // not drawn yet: as bound by boundCenterBottom
				int w = d.getIntrinsicWidth();
				r = new Rect(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
			}
			pr.toPixels(items.get(i).getPoint(), p);
			if (r.contains(t.x - p.x, t.y - p.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
