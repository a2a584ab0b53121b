package com.GalbeBex;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ShowDialog {
	public static void toastContent(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** An information dialog with one button that closes it. */
	public static void showDialog(Context context, String message, String title, String button) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(button, null).show();
	}
}
