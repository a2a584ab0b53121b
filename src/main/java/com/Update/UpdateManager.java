/*
 * Checks the server's version reply and, when it names a newer version, offers a dialog whose
 * download button opens the reply's address in a viewing activity. checkUpdateInfo does the
 * request and parsing on ThreadManager's pool, then posts the outcome to handler so showResult
 * runs on the Handler's thread. showResult first dismisses MyVersionInfo's shared progress dialog,
 * then picks one of three outcomes. Any failure in the request, the JSON or the comparison leaves
 * version null and counts as no reply. isManual decides whether the "no reply" and "already
 * newest" toasts appear at all.
 */
package com.Update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.GalbeBex.GlobalVariables;
import com.GalbeBex.HttpGetServerData;
import com.GalbeBex.MyVersionInfo;
import com.GalbeBex.NetworkResult;
import com.GalbeBex.R;
import com.GalbeBex.ShowDialog;
import com.GalbeBex.ThreadManager;

import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers it when it is newer than
 * GlobalVariables.VERSION; the system browser downloads it. Reply of "version.php":
 * {"version":"1.1","url":"<download address>"}.
 */
public class UpdateManager {
	private static final String VERSION_URL = "version.php";
	private Context mContext;
	private boolean isManual;	// a check the user asked for also reports "newest" and failures
	/**
	 * Built with the no-argument constructor, it is bound to the looper of the thread that creates
	 * this object, so the object must be made on the UI thread for showResult to run there.
	 */
	private Handler handler = new Handler();

	public UpdateManager(Context context, boolean isManual) {
		this.mContext = context;
		this.isManual = isManual;
	}

	public void checkUpdateInfo() {
		ThreadManager.threadPool.execute(new Runnable() {
			public void run() {
				String version = null;
				String url = null;
				boolean isNewer = false;
				try {
					NetworkResult result = HttpGetServerData.getHttpURLConnection(GlobalVariables.HTTP_URL + VERSION_URL, 0);
					JSONObject json = new JSONObject(result.getResult());
					version = json.getString("version");
					url = json.getString("url");
					isNewer = isNewer(version, GlobalVariables.VERSION);
				} catch (Exception e) {
					version = null;
				}
				// Copied into finals because the posted Runnable can only capture final locals.
				final String strVersion = version;
				final String strUrl = url;
				final boolean bNewer = isNewer;
				handler.post(new Runnable() {
					public void run() {
						showResult(strVersion, strUrl, bNewer);
					}
				});
			}
		});
	}

	private void showResult(String version, final String url, boolean isNewer) {
		if (MyVersionInfo.checkVersionProgressDialog != null) {
			MyVersionInfo.checkVersionProgressDialog.dismiss();
		}
		if (version == null) {
			if (isManual) {
				ShowDialog.toastContent(mContext, mContext.getString(R.string.servernoreply));
			}
		} else if (isNewer) {
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.newversionprompt))
					.setMessage(mContext.getString(R.string.downloadnewversion1) + version
							+ mContext.getString(R.string.downloadnewversion2))
					.setPositiveButton(mContext.getString(R.string.download), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					})
					.setNegativeButton(mContext.getString(R.string.cancel), null).show();
		} else if (isManual) {
			ShowDialog.toastContent(mContext, mContext.getString(R.string.aleadynewestversion));
		}
	}

	/** Dotted numbers compared part by part: "1.10" is newer than "1.9". */
	private static boolean isNewer(String version, String current) {
		String[] a = version.trim().split("\\.");
		String[] b = current.trim().split("\\.");
		// Missing parts count as 0, so "1.1" against "1.1.0" compares 1=1, 1=1, 0=0 and is not
		// newer, while "1.10" against "1.9" stops at 10 > 9.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Integer.parseInt throws on a part such as "1a"; checkUpdateInfo catches that and
			// treats it as no reply.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
