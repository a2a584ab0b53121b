/*
 * Reads pending footprint points through SelectFootprint, merges them, joins them into one
 * semicolon-separated string and posts it with act=upload and the user id. The file is deleted
 * only after the server answers ret "1", or when merging left nothing to send. Any failure returns
 * false and keeps the file for the next call. The class lock is held across read, upload and
 * delete, so a point appended by writePoint cannot be lost by the delete.
 */
package com.GalbeBex;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the footprint points not yet sent (those in the footprint file) to the TRACK endpoint
 * and empties the file once the server has them. The file is written and read under this class's
 * lock, so SubmitTrackService adds no point between the read and the delete.
 */
public class SubmitFootprintRecord {

	/** The upload needs no context; callers hand theirs in before submitting. */
	public void init(Context context) {
	}

	/** Returns true when nothing is left to send. */
	public boolean submitFootprintData() {
		synchronized (SubmitFootprintRecord.class) {
			SelectFootprint select = new SelectFootprint();
			List<Map<String, String>> list = select.readFootprintData(new ArrayList<Map<String, String>>());
			if (list.isEmpty()) {
				return true;
			}
			// Drops inaccurate points and merges the stays (times "t1-t2-...").
			list = select.combineFootprintData(list);
			// Each point as the TRACK download gives it back: lat,lng,olat,olng,accuracy,speed,altitude,time;
			StringBuilder fd = new StringBuilder();
			for (Map<String, String> p : list) {
				fd.append(p.get("lat")).append(',').append(p.get("lng")).append(',').append(p.get("olat")).append(',')
						.append(p.get("olng")).append(',').append(p.get("accuracy")).append(',').append(p.get("speed"))
						.append(',').append(p.get("altitude")).append(',').append(p.get("time")).append(';');
			}
			// A non-empty merged list always yields text, so this is skipped only when merging
			// dropped every point. The file is still deleted in that case.
			if (fd.length() > 0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("act", "upload"));
				params.add(new BasicNameValuePair("uid", HttpGetServerData.strUid));
				params.add(new BasicNameValuePair("fd", fd.toString()));
				try {
					NetworkResult result = HttpGetServerData.postServerData(GlobalVariables.HTTP_URL + GlobalVariables.TRACK, params, 2);
					// A null result, or a ret other than "1", keeps the file. getString throws
					// JSONException when ret is absent, which is caught below.
					if (result == null || !"1".equals(new JSONObject(result.getResult()).getString("ret"))) {
						return false;
					}
				} catch (IOException e) {
					return false;
				} catch (JSONException e) {
					return false;
				}
			}
			select.deleteFileData();
			return true;
		}
	}
}
