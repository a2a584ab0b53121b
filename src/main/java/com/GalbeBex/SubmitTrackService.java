/*
 * A main-thread tick runs every minute and decides, from the chosen interval and the login flag,
 * whether to take a point. The point is the freshest last known fix of any provider. Writing and
 * uploading run on ThreadManager's pool. onDestroy removes both the tick and the location
 * listener.
 */
package com.GalbeBex;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.OfflineLocation.CreateFiles;

import java.io.IOException;

/**
 * While the user is logged in, takes the device's position at the interval chosen in the system
 * settings ("gps_time"), adds it to the footprint file in SelectFootprint's record format and
 * uploads the file's points (SubmitFootprintRecord).
 */
public class SubmitTrackService extends Service {
	private static final String FILE_NAME = "footprint.txt";	// SelectFootprint's file
	private static final long MINUTE = 60 * 1000;
	private LocationManager locationManager;
	private Handler handler = new Handler();
	/**
	 * -1 means no point has been taken yet, so the first tick with a non-zero interval takes one
	 * at once. elapsedRealtime keeps the gap correct when the wall clock changes.
	 */
	private long lastTime = -1;	// elapsed time of the last point taken

	// Keeps the providers producing fixes; the points are read from their last known locations.
	private LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	// Runs every minute, so a new interval chosen in the settings counts from the last point.
	private Runnable tick = new Runnable() {
		public void run() {
			int minutes = getIntervalMinutes();
			long now = SystemClock.elapsedRealtime();
			// Example: with interval 15 and the last point at 10 min elapsed, the tick at 24 min
			// is skipped and the tick at 25 min takes a point. A tick that finds no location
			// leaves lastTime unchanged, so the next tick tries again.
			if (minutes > 0 && GlobalVariables.isLogin && (lastTime < 0 || now - lastTime >= minutes * MINUTE)) {
				final Location location = getLocation();
				if (location != null) {
					lastTime = now;
					// Runs off the main thread. Both steps take SubmitFootprintRecord's class
					// lock, so they never interleave with another write or upload.
					ThreadManager.threadPool.execute(new Runnable() {
						public void run() {
							writePoint(location);
							new SubmitFootprintRecord().submitFootprintData();
						}
					});
				}
			}
			// Reschedules itself every time, even when logged out or switched off, so a later
			// login or settings change takes effect within a minute.
			handler.postDelayed(this, MINUTE);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, MINUTE, 0, listener);
		}
		handler.post(tick);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		locationManager.removeUpdates(listener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** "gps_time" of SystemSetupActivity: unset or "time_0" is off; an unknown value counts as 30. */
	private int getIntervalMinutes() {
		String value = new SharedPreferencesHelper(this, "system").getValue("gps_time");
		if (value == null || "time_0".equals(value)) {
			return 0;
		} else if ("time_5".equals(value)) {
			return 5;
		} else if ("time_10".equals(value)) {
			return 10;
		} else if ("time_15".equals(value)) {
			return 15;
		}
		return 30;
	}

	/** The newest last known location of all providers, or null. */
	private Location getLocation() {
		Location location = null;
		for (String provider : locationManager.getAllProviders()) {
			Location l = locationManager.getLastKnownLocation(provider);
			// Fixes are compared by their time, so an older cached fix never replaces a newer one
			// from another provider.
			if (l != null && (location == null || l.getTime() > location.getTime())) {
				location = l;
			}
		}
		return location;
	}

	/** One record "time,lat,lng,olat,olng,accuracy,speed,altitude,ptime|" (times in seconds). */
	private void writePoint(Location l) {
		// olat/olng repeat lat/lng. The first time is when the record is written and the last is
		// the fix's own time, both in whole seconds.
		String record = System.currentTimeMillis() / 1000 + "," + l.getLatitude() + "," + l.getLongitude() + ","
				+ l.getLatitude() + "," + l.getLongitude() + "," + l.getAccuracy() + "," + l.getSpeed() + ","
				+ l.getAltitude() + "," + l.getTime() / 1000 + "|";
		synchronized (SubmitFootprintRecord.class) {
			CreateFiles file = new CreateFiles();
			try {
				file.print(record, file.CreateText(FILE_NAME), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
