// Stand-in for the Google Maps v1 add-on: moves and zooms a MapView at once (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.moveTo(point, map.getZoomLevel());
	}

	/**
	 * Jumps at once here, unlike the add-on, which animates the move.
	 */
	public void animateTo(GeoPoint point) {
		map.moveTo(point, map.getZoomLevel());
	}

	public int setZoom(int level) {
		map.moveTo(map.getMapCenter(), level);
		return map.getZoomLevel();
	}
}
