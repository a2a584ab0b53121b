/*
 * Lets the user pick one of a fixed set of colour filters for a photo passed in through a static
 * field of TrackActivity, and hands the result back through that same field. onCreate builds one
 * small thumbnail per filter up front, so the grid shows previews without redoing the work while
 * it scrolls. A tap filters the full photo on the UI thread and shows it. Accept and back both
 * finish with result 33, so only isFilter and whether photoBitmap is null tell them apart.
 */
package com.GalbeBex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The photo step of a check-in (request 33 from TrackActivity): shows TrackActivity.photoBitmap
 * with a grid of colour filters (R.array.filter_array, the first is the photo as it is). Accept
 * leaves the filtered photo in TrackActivity.photoBitmap with isFilter true; back drops the photo.
 * Both return 33.
 */
public class GridViewActivity extends Activity {
	/** True when the user accepted the photo. */
	public static boolean isFilter = false;
	// Colour matrices (4x5, as android.graphics.ColorMatrix), in the order of filter_array.
	private static final float[][] FILTERS = {
			{ 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 },	// original
			{ .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, .299f, .587f, .114f, 0, 0, 0, 0, 0, 1, 0 },	// grey
			{ .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0 },	// sepia
			{ -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 },	// negative
			{ 1.2f, 0, 0, 0, 30, 0, 1.2f, 0, 0, 30, 0, 0, 1.2f, 0, 30, 0, 0, 0, 1, 0 } };	// bright
	/**
	 * The photo as it came in. Every tap filters this one, so filters never stack.
	 */
	private Bitmap original;
	/**
	 * What accept hands back. It starts as the original, so accepting without a tap returns the
	 * photo unchanged.
	 */
	private Bitmap filtered;
	private Bitmap[] thumbnails;
	private String[] names;
	private ImageView photoImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);
		// Reset on every entry, so an accept from an earlier visit does not count for this photo.
		isFilter = false;
		original = TrackActivity.photoBitmap;
		filtered = original;
		names = getResources().getStringArray(R.array.filter_array);
		// FILTERS is indexed by the same position, so filter_array must have no more entries than
		// FILTERS has rows, five, or the loop below throws.
		thumbnails = new Bitmap[names.length];
		// The thumbnails all come from one copy made by CheckUserInfo.resizeImage at a 57 dp size
		// converted to pixels, so each filter runs over that copy rather than the full photo.
		Bitmap small = CheckUserInfo.resizeImage(original, ImageUtils.DipToPixels(this, 57), 0);
		for (int i = 0; i < names.length; i++) {
			thumbnails[i] = applyFilter(small, FILTERS[i]);
		}
		photoImageView = (ImageView) findViewById(R.id.imgGallery);
		photoImageView.setImageBitmap(original);
		GridView gridView = (GridView) findViewById(R.id.gridView);
		// One column per filter keeps every preview in a single row.
		gridView.setNumColumns(names.length);
		gridView.setAdapter(new FilterAdapter());
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 reuses the original bitmap itself instead of copying it through the
				// identity matrix. Other positions filter the full photo pixel by pixel on the UI
				// thread.
				filtered = position == 0 ? original : applyFilter(original, FILTERS[position]);
				photoImageView.setImageBitmap(filtered);
			}
		});
		findViewById(R.id.backImageButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.uploadImageButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The chosen bitmap replaces the shared photo. When no filter was tapped, it is
				// the same object as before.
				TrackActivity.photoBitmap = filtered;
				isFilter = true;
				setResult(33);
				finish();
			}
		});
	}

	private void goBack() {
		// Back leaves no photo in the shared field, and isFilter keeps the false set in onCreate.
		TrackActivity.photoBitmap = null;
		setResult(33);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			goBack();
			return true;
		}
		// Every key other than back keeps its default handling.
		return super.onKeyDown(keyCode, event);
	}

	/** A copy of the bitmap with each pixel put through the colour matrix. */
	private static Bitmap applyFilter(Bitmap src, float[] m) {
		int w = src.getWidth();
		int h = src.getHeight();
		// Holds every pixel at once: a 2000x1500 photo needs 3,000,000 ints, about 12 MB.
		int[] pixels = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// Alpha uses >>> so it comes out as 0..255 rather than negative for opaque pixels.
			int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			int[] out = new int[4];
			for (int k = 0; k < 4; k++) {
				// Output channel k uses row k of the 4x5 matrix: weights for r, g, b and a, plus
				// an offset. With the negative filter, r = 200 gives -200 + 255 = 55.
				int v = Math.round(m[k * 5] * r + m[k * 5 + 1] * g + m[k * 5 + 2] * b + m[k * 5 + 3] * a + m[k * 5 + 4]);
				// Clamping keeps each channel in one byte. With the bright filter, r = 240 gives
				// 288 + 30 = 318, which is stored as 255.
				out[k] = Math.max(0, Math.min(255, v));
			}
			// out follows the matrix row order R, G, B, A, so alpha is out[3] and moves to the top
			// byte.
			pixels[i] = (out[3] << 24) | (out[0] << 16) | (out[1] << 8) | out[2];
		}
		// Builds a new ARGB_8888 bitmap, so src is left as it was.
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The inSampleSize that keeps the decoded pixels within maxNumOfPixels: the smallest power of
	 * two at or above sqrt(pixels / max). The cap alone decides; minSideLength asks for no more.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// Computed in double so a large width times height cannot overflow int.
		double pixels = (double) options.outWidth * options.outHeight;
		// max(1, ...) avoids dividing by zero when no cap is given. Example: 4000x3000 with a cap
		// of 1,000,000 gives sqrt(12) = 3.46, rounded up to 4.
		int lower = (int) Math.ceil(Math.sqrt(pixels / Math.max(1, maxNumOfPixels)));
		int size = 1;
		// Doubles from 1 until it reaches lower: 4 stops at 4, and 5 goes on to 8.
		while (size < lower) {
			size <<= 1;
		}
		return size;
	}

	/**
	 * Serves names and the prebuilt thumbnails by position, and uses the positions as item ids.
	 */
	private class FilterAdapter extends BaseAdapter {
		public int getCount() {
			return names.length;
		}

		public Object getItem(int position) {
			return names[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A view the grid hands back is reused, and both its image and label are set again
				// each time.
				convertView = getLayoutInflater().inflate(R.layout.grid, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.imgfilter)).setImageBitmap(thumbnails[position]);
			((TextView) convertView.findViewById(R.id.textGallery)).setText(names[position]);
			return convertView;
		}
	}
}
