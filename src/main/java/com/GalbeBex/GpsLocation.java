/*
 * Keeps the device's latest location fix in static fields the rest of the app reads, and turns a
 * latitude and longitude into an address through Android's Geocoder. start() stores the
 * application context, seeds the fields from each enabled provider's last known fix, and registers
 * one shared listener. Every update then goes through setLocation(), and stop() unregisters the
 * listener. The geocoding methods need the stored context, so they return nothing until start()
 * has run. They parse the coordinates from strings, keep one Geocoder per locale and read only the
 * first address found.
 */
package com.GalbeBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The user's own position from the device's LocationManager. lat/lng is the position the app shows
 * and sends; listlat/listlng is the device's fix as it came (the same values: no offset is applied).
 */
public class GpsLocation {
	/**
	 * Both stay 0 until the first fix, and the map screen's check on GpsLocation.lat and
	 * GpsLocation.lng treats 0,0 as no position yet.
	 */
	public static double lat = 0, lng = 0;
	public static double listlat = 0, listlng = 0;
	/**
	 * Recomputed on every fix from the box test in setLocation(). For example, 39.9, 116.4 falls
	 * inside the box and gives true, while 51.5, -0.1 gives false.
	 */
	public static boolean isInChina = false;
	private static Context context;
	private static LocationManager manager;
	private static Map<Locale, Geocoder> geocoders = new HashMap<Locale, Geocoder>();
	/**
	 * One listener serves every provider, so the single removeUpdates(listener) in stop() ends all
	 * the registrations start() made.
	 */
	private static LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/** Takes the last known fix and follows the enabled providers. Call on the main thread. */
	public static void start(Context c) {
		// The application context does not keep the calling Activity alive, so the Geocoders built
		// from it later hold no screen.
		context = c.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are asked, and the passive one is skipped because it only relays
		// fixes that others requested.
		for (String p : manager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(p))
				continue;
			Location last = manager.getLastKnownLocation(p);
			// With several providers, the last one listed wins, whatever the age or accuracy of
			// its fix.
			if (last != null)
				setLocation(last);
			// Asks for at most one update every 5000 ms per provider, with no minimum distance.
			manager.requestLocationUpdates(p, 5000, 0, listener);
		}
	}

	public static void stop() {
		// Guards a stop() that comes before any start().
		if (manager != null)
			manager.removeUpdates(listener);
	}

	public static void setLocation(Location location) {
		// There is no check on accuracy or time, so a newer but coarser fix replaces a better one.
		listlat = lat = location.getLatitude();
		listlng = lng = location.getLongitude();
		isInChina = lat > 18 && lat < 54 && lng > 73 && lng < 135;
	}

	// One geocoder per language, made on first use (start() must have run).
	static synchronized Geocoder geocoder(Locale locale) {
		// The method is synchronized so two threads cannot each build a Geocoder for the same
		// locale.
		if (!geocoders.containsKey(locale))
			geocoders.put(locale, new Geocoder(context, locale));
		return geocoders.get(locale);
	}

	private static List<Address> geocode(String strLat, String strLng, Locale locale) {
		// Before start() there is no context to build a Geocoder with, so callers get null, which
		// they treat as no address.
		if (context == null)
			return null;
		// A non-numeric string, a geocoding I/O failure or an out-of-range coordinate all end in
		// the catch below as null.
		try {
			return geocoder(locale).getFromLocation(Double.parseDouble(strLat),
					Double.parseDouble(strLng), 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The address at a place, its lines joined; "" when unknown. Blocks: call off the UI thread. */
	public static String getAddressFromLatLng(String strLat, String strLng) {
		List<Address> list = geocode(strLat, strLng, Locale.getDefault());
		StringBuilder sb = new StringBuilder();
		if (list != null && !list.isEmpty()) {
			Address a = list.get(0);
			// getMaxAddressLineIndex() is -1 for an address with no lines, so nothing is appended
			// and the result is "".
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
				sb.append(i > 0 ? " " : "").append(a.getAddressLine(i));
		}
		return sb.toString();
	}

	/**
	 * The parts of the address at a place, smallest first, each with "long_name" and "types"
	 * (street_number, route, sublocality, locality, administrative_area_level_1, country).
	 * language is a tag such as "zh_CN" or "en".
	 */
	public static List<Map<String, Object>> geocodeAddr(String strLat, String strLng, String language) {
		// "zh_CN" splits into language zh and country CN, and "en" gives a language-only Locale.
		// Any third part is ignored.
		String[] tag = language.split("_");
		List<Address> list = geocode(strLat, strLng, tag.length > 1 ? new Locale(tag[0], tag[1]) : new Locale(tag[0]));
		List<Map<String, Object>> parts = new ArrayList<Map<String, Object>>();
		if (list == null || list.isEmpty())
			return parts;
		Address a = list.get(0);
		String[] names = { a.getSubThoroughfare(), a.getThoroughfare(), a.getSubLocality(), a.getLocality(),
				a.getAdminArea(), a.getCountryName() };
		String[] types = { "street_number", "route", "sublocality", "locality", "administrative_area_level_1", "country" };
		for (int i = 0; i < names.length; i++) {
			// A missing part is dropped rather than sent empty, so the list can hold fewer than
			// six entries, and its indexes need not match the order of types.
			if (names[i] == null)
				continue;
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("long_name", names[i]);
			m.put("types", types[i]);
			parts.add(m);
		}
		return parts;
	}
}
