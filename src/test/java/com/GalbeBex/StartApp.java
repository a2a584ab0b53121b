/*
 * Starts the app from a launcher intent and idles past the splash delay. It then builds the map
 * screen the splash started and draws that window into a bitmap. Finally it writes the bitmap as a
 * PNG and prints where the backend, the chat server and the file are.
 */
package com.GalbeBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the host's part of starting the app. With the chat server and the stand-in
 * backend up, it launches MainActivity as the launcher does, lets the splash pass and saves the screen reached.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ChatTestBase {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// 3000 ms is the splash delay that SplashTest pins down. With less, next would be null and
		// building the map would fail.
		idleFor(3000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// visible() attaches and lays out the window, which gives the decor view a nonzero size.
		// createBitmap rejects a width or height of 0.
		Activity shown = Robolectric.buildActivity(MyMapActivity.class, next).setup().visible().get();
		idle();
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Backend: " + backend.url() + "  chat server: 127.0.0.1:" + port);
		System.out.println("Screen shown: " + shown.getClass().getName());
		System.out.println("Screenshot: " + png);
	}
}
