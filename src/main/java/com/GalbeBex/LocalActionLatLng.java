/*
 * Corrects a position using an offset table in gps.db and stores the result in lat and lng.
 */
package com.GalbeBex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalActionLatLng {
	public double lat = 0d;
	public double lng = 0d;	
	public void getGPSLatLng(double nowLat,double nowLng)
	{
		String path = DBManager.DB_PATH + "/" + "gps.db";
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		if (db != null) {
			Cursor cursor = null;
			int offlat = 0;
			int offlng = 0;			
			// The cast truncates toward zero: 39.987 gives 399, and -0.55 gives -5.
			int nlat = (int) (nowLat*10);
			int nlng = (int) (nowLng*10);
			String querySqlString = "select offLat,offLog from gpsT where lat=? and log=?";	
			cursor = db.rawQuery(querySqlString, new String[] { (""+nlat), (""+nlng)});
			// With no matching row, lat and lng keep their earlier values, which are 0 at first.
			if (cursor != null && cursor.moveToFirst()) {
				offlat = cursor.getInt(cursor.getColumnIndex("offLat"));
				offlng = cursor.getInt(cursor.getColumnIndex("offLog"));	
				// Each offset unit adds 0.0001, so offLat 12 turns 39.987 into 39.9882.
				lat = nowLat + 0.0001d * offlat;
				lng = nowLng + 0.0001d * offlng;
			}
			db.close();				
		}		
	}
}
