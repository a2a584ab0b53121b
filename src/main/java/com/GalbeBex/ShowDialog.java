/*
 * Static UI helpers: a short toast that may be requested from any thread, and a one-button
 * information dialog.
 */
package com.GalbeBex;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ShowDialog {
	/** A short toast; a caller off the main thread (RegisterTask.doInBackground) has it shown from the main thread. */
	public static void toastContent(final Context context, final String text) {
		// Compares this thread's looper with the main one. A background thread without a looper
		// gets null here and takes the post branch.
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		else
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
	}

	/** An information dialog with one button that closes it. */
	public static void showDialog(Context context, String message, String title, String button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, null).show();
	}
}
