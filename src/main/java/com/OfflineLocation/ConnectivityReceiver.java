/*
 * Recomputes a process-wide static flag from the active network on every connectivity broadcast.
 * It starts true, so until the first broadcast arrives the app assumes a connection.
 */
package com.OfflineLocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Keeps networkConnection up to date on every connectivity change; the polls run only while it is true. */
public class ConnectivityReceiver extends BroadcastReceiver {
	public static boolean networkConnection = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		networkConnection = info != null && info.isConnected();
	}
}
