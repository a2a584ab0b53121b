// Stand-in for the Google Maps v1 add-on: a plain map (no tiles) with centre, zoom, overlays and placed child views.
package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private float lastX, lastY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads no apiKey attribute and does not check for a MapActivity host, unlike the add-on,
	 * which throws without either.
	 */
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setWillNotDraw(false);
	}

	/**
	 * The key is ignored here; the add-on uses it to fetch tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public MapController getController() {
		return controller;
	}

	/** The live list, drawn in order. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getLatitudeSpan() {
		return Math.abs(projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6());
	}

	public int getLongitudeSpan() {
		return Math.abs(projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6());
	}

	public Projection getProjection() {
		return projection;
	}

	// No tiles, zoom buttons, satellite or street layers to show.
	public void setBuiltInZoomControls(boolean on) {
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	void moveTo(GeoPoint c, int z) {
		int lat = Math.max(-85000000, Math.min(85000000, c.getLatitudeE6()));
		int lng = ((c.getLongitudeE6() + 180000000) % 360000000 + 360000000) % 360000000 - 180000000;
		center = new GeoPoint(lat, lng);
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		requestLayout();
		invalidate();
	}

	// Mercator: the world is a square of 128 << zoom pixels (at the lowest zoom it fits the view).
	private double world() {
		return 128.0 * (1 << zoom);
	}

	private static double worldX(int lngE6) {
		return lngE6 / 360e6 + 0.5;
	}

	private static double worldY(int latE6) {
		double s = Math.sin(Math.toRadians(latE6 / 1e6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double w = world();
			out.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * w + getWidth() / 2.0);
			out.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * w + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double w = world();
			double wx = worldX(center.getLongitudeE6()) + (x - getWidth() / 2.0) / w;
			double wy = worldY(center.getLatitudeE6()) + (y - getHeight() / 2.0) / w;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((wx - 0.5) * 360e6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * world() / 40075016.686);
		}
	};

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		measureChildren(widthSpec, heightSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
	}

	/** Puts each child at its point (or at x, y in view pixels when it has none), by its alignment. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) c.getLayoutParams();
			p.set(0, 0);
			if (lp.point != null)
				projection.toPixels(lp.point, p);
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
			int x = p.x + lp.x, y = p.y + lp.y;
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			x -= hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0;
			y -= vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0;
			c.layout(x, y, x + w, y + h);
		}
	}

	/** Plain ground, then the overlays in order, then the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 222));
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	/** Overlays see every event first (topmost first); then a drag pans and a tap goes to Overlay.onTap. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).onTouchEvent(e, this))
				return true;
		if (!isEnabled() || !isClickable())
			return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - lastX, dy = e.getY() - lastY;
			if (!moved && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				break;
			moved = true;
			moveTo(projection.fromPixels(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy)), zoom);
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (moved)
				break;
			GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).onTap(p, this))
					break;
			break;
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/** A child placed at a point (or at view pixels x, y when point is null), offset by x, y, by alignment. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int LEFT = Gravity.LEFT, RIGHT = Gravity.RIGHT, TOP = Gravity.TOP, BOTTOM = Gravity.BOTTOM,
				CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL, CENTER_VERTICAL = Gravity.CENTER_VERTICAL,
				CENTER = Gravity.CENTER, TOP_LEFT = TOP | LEFT, BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;
		public GeoPoint point;
		public int x, y;
		public int alignment = TOP_LEFT;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		public LayoutParams(int width, int height, int x, int y, int alignment) {
			this(width, height, null, x, y, alignment);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
