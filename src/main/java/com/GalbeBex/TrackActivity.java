/*
 * Drives one map screen in two modes chosen by the "tag" extra: "footprint" shows a day's recorded
 * track, and "add_checkin" posts a check-in at the current GPS position with an optional photo. In
 * footprint mode a worker thread fetches a day's points, and handler message 3 rebuilds
 * trackLists, trackPoints, allOverlays and the map overlays on the main thread. The date column
 * picks the day and the point strip picks the point. Tapping a point makes the car image hop point
 * by point through animateHop and animationRunnable until it reaches the tapped one, whose popup
 * then shows time and a reverse-geocoded address. In check-in mode submitCheckInfor sends the text
 * and coordinates, uploads any photo, and handler messages 1 and 2 report the outcome; worker
 * threads hand every result to handler as a numbered message.
 */
package com.GalbeBex;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackActivity extends MapActivity {
	/**
	 * Static, so it refers to the map of the most recently created instance of this screen.
	 */
	public static MapView myMapView = null; // 定义地图
	/**
	 * Starting zoom only; double taps and animateHop change the live zoom through the controller,
	 * not this value.
	 */
	private static int intZoomLevel = 15;
	private ImageView backButton = null;
	private ImageView myImageView = null;
	private ImageView filterImageView = null;
	private ImageView dateImgView = null;
	private Button checkin_submit = null;
	private EditText checkin_edit = null;
	private TextView contentTextView = null;
	private TextView trackTopTitle = null;
	private TextView checkin_address = null;
	private DateTrackAdapter dateAdapter = null;
	private PopupWindow popupHeadWindow;
	private ListView dateListView;
	private LinearLayout gridLayout = null;
	private MapController mMapController;
	private MyGridView pathGridView;
	/**
	 * Photo taken or picked for the check-in, decoded in onActivityResult; message 1 drops the
	 * reference and onDestroy recycles it. Being static, it outlives this instance until one of
	 * those clears it.
	 */
	public static Bitmap photoBitmap = null;
	private RelativeLayout dateLayout = null;
	private boolean isClickHome = false;
	private Resources resources = null;
	private Drawable pinDrawable = null;
	private Drawable icon_green = null;
	/**
	 * ACTION_MOVE events counted since the last ACTION_UP; the touch listener treats fewer than 3
	 * as a tap.
	 */
	private int moveCount = 0;
	/**
	 * Strip metrics, derived in onCreate from the 80 dp column width: spacing is an eighth of the
	 * column, and the focused and normal dot sizes are 5/2 and 2 spacings.
	 */
	private int nHorizontalSpacing = 0;
	private int screenWidth = 0;
	/**
	 * Point index the user last pressed in the strip; popView(int) opens the popup only for the
	 * hop that lands on it.
	 */
	private int tappedPosition = 0;
	/**
	 * Index whose address message 5 labels as start or end point; set by popView(int) and by
	 * overlay taps.
	 */
	private int popupPosition = 0;
	private int nColumnWidth = 0;
	private int focusWidth = 0;
	private int normalWidth = 0;
	private String strTag = "";
	private String strCheckInContent = "";
	private String strAddress;
	private String strPopAddress;
	private String strTime;
	private String strAccuracy;
	private String strStartPoint;
	private String strEndPoint;
	private String strSpeed;
	private String strUserId = "";
	/**
	 * Id returned by a successful check-in, stored with the uploaded photo's record in
	 * checkinforList.
	 */
	public static String STR_TCID;
	/**
	 * trackPoints and allOverlays run parallel to trackLists: entry i of each describes the same
	 * point, and message 3 rebuilds all of them together.
	 */
	private List<GeoPoint> trackPoints = new ArrayList<GeoPoint>();
	private ArrayList<OverlayItem> allOverlays = new ArrayList<OverlayItem>();
	private View detailView = null;
	private GeoPoint popGeoPoint;
	public static List<Map<String, Object>> trackMapTempList = new ArrayList<Map<String, Object>>();
	/**
	 * Gains one map with tcid, pname and ptdir for each photo upload that submitCheckInfor
	 * records.
	 */
	public static List<Map<String, Object>> checkinforList = new ArrayList<Map<String, Object>>();
	/**
	 * Edge length in pixels, 57 dp, for the small local copy of an uploaded photo.
	 */
	private int thumbnailSize = 0;
	public static int listWidth = 0;
	private TrackPointAdapter pointAdapter = new TrackPointAdapter();
	private List<String> dateList = new ArrayList<String>();
	private List<Map<String, Object>> trackLists = new ArrayList<Map<String, Object>>();
	/**
	 * Reverse-geocoding cache for the popup: each map holds "key", the point index as a string,
	 * and "address"; message 3 empties it when a new day loads.
	 */
	private List<Map<String, Object>> addressList = new ArrayList<Map<String, Object>>();
	private ProgressDialog loadingProgressDialog = null;
	private OverlayItem overlayitem;
	/**
	 * Pixel cap passed to computeSampleSize when decoding a photo: 640 × 600 = 384,000.
	 */
	private final int MAX_PIXELS = 640 * 600;
	/**
	 * Time of the last ACTION_DOWN in milliseconds, or -1 when no first tap is waiting for a
	 * second.
	 */
	private long lastTouchTime = -1;
	private final String COLOR_PATH = "#426ab3";
	private final String COLOR_TEXT = "#383838";
	private TextView popAddressTextView;
	
	private String checkin_content_text;
	private String checkin_success_text;
	private String checkin_fail_text;
	private String greater_than_30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		Bundle bundle = getIntent().getExtras();
		// The intent must carry "id" and "tag" extras; toString on a missing one throws
		// NullPointerException.
		strUserId = bundle.getString("id").toString(); // 获取id
		strTag = bundle.getString("tag").toString();

		// requestWindowFeature has to run before setContentView, which follows; the platform
		// rejects it once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// The tag picks the layout; only "footprint" and "add_checkin" get their views wired
		// further down.
		if (strTag.equals("footprint")) {
			TrackActivity.listWidth = ImageUtils
					.DipToPixels(TrackActivity.this, 80);
			setContentView(R.layout.footprint);
		} else {
			setContentView(R.layout.add_checkin);
		}

		// This replaces the handler for every thread in the process. Uncaught exceptions from any
		// thread go on to the handler that was the default before (the system's, which reports them).
		Thread.setDefaultUncaughtExceptionHandler(ThreadManager.handOnTo(Thread.getDefaultUncaughtExceptionHandler()));

		// init looks up views in the layout just set, so it must come after setContentView.
		init();
		greater_than_30 = getString(R.string.greater_than_30);
		checkin_content_text = getString(R.string.checkin_content_text);
		checkin_success_text = getString(R.string.checkin_success_text);
		checkin_fail_text = getString(R.string.checkin_fail_text);
		resources = this.getResources();
		pinDrawable = resources.getDrawable(R.drawable.endpin_down);
		myMapView.displayZoomControls(true);
		myMapView.setSatellite(false);
		myMapView.setStreetView(false);

		mMapController = myMapView.getController();
		mMapController.setZoom(intZoomLevel);

		// A single popup view is inflated once and added to the map hidden; popView moves it by
		// changing the point in its MapView.LayoutParams, and map taps or day changes hide it
		// again.
		detailView = getLayoutInflater().inflate(R.layout.pop_track_info, null);
		myMapView.addView(detailView, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		detailView.setVisibility(View.GONE);

		loadingProgressDialog = new ProgressDialog(this);
		if (strTag.equals("footprint")) {
			icon_green = resources.getDrawable(R.drawable.icon_green);
			strTime = getString(R.string.time);
			strAccuracy = getString(R.string.accuracy);
			strStartPoint = getString(R.string.beginpoint);
			strEndPoint = getString(R.string.endpoint);
			strSpeed = getString(R.string.speed);
			trackTopTitle.setText(getString(R.string.tracktitle));

			dateLayout = (RelativeLayout) findViewById(R.id.dateLayout);
			dateListView = (ListView) findViewById(R.id.dateTrackList);
			gridLayout = (LinearLayout) findViewById(R.id.galleryLayout);
			pathGridView = (MyGridView) findViewById(R.id.mygridView);
			myImageView = (ImageView) findViewById(R.id.myImageView);
			dateImgView = (ImageView) findViewById(R.id.dateImgView);

			setDateListText();
			dateAdapter = new DateTrackAdapter();
			if (dateListView != null) {
				dateListView.setAdapter(dateAdapter);
			}
			dateAdapter.setSelectedPosition(0);
			dateAdapter.notifyDataSetInvalidated();

			// Worked example: if DipToPixels gives 160 for 80 dp, spacing is 20, a focused dot 50
			// and a normal dot 40 pixels.
			nColumnWidth = ImageUtils.DipToPixels(TrackActivity.this, 80);
			nHorizontalSpacing = nColumnWidth / 8;
			focusWidth = nHorizontalSpacing * 5 / 2;
			normalWidth = nHorizontalSpacing * 2;
			
			// Picking a day closes any popup, shows the loading dialog and fetches that day on the
			// pool; the row index doubles as the days-back count because dateList runs from today
			// backwards. The highlight moves at once, before the data arrives.
			dateListView
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (detailView.isShown()) {
								detailView.setVisibility(View.GONE);
							}
							if (loadingProgressDialog != null) {
								loadingProgressDialog.show();
							}
							ThreadManager.threadPool.execute(new Runnable() {
								public void run() {
									downloadDay(position);
								}
							});
							dateAdapter.setSelectedPosition(position);
							dateAdapter.notifyDataSetInvalidated();
						}
					});

			// The arrow drawable is swapped to match the date column's new visibility.
			dateImgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dateLayout.isShown()) {
						dateImgView
								.setBackgroundResource(R.drawable.but_arrowhead_left);
						dateLayout.setVisibility(View.GONE);
					} else {
						dateImgView
								.setBackgroundResource(R.drawable.but_arrowhead_right);
						dateLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			// Loads today's track, zero days back, as the screen opens; message 3 dismisses the
			// dialog when it arrives.
			loadingProgressDialog.setMessage(getString(R.string.loading));
			if (loadingProgressDialog != null) {
				loadingProgressDialog.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadDay(0);
				}
			}).start();

			// Car image that animateHop slides between points; each hop makes it visible and hides
			// it when the hop ends.
			Bitmap bm = BitmapFactory
					.decodeStream(getResources().openRawResource(
							R.drawable.car_img_animation));
			myImageView.setImageBitmap(bm);
		} else if (strTag.equals("add_checkin")) {
			bundle.getString("userName").toString();
			checkin_address = (TextView) findViewById(R.id.addressTextView);
			checkin_edit = (EditText) findViewById(R.id.checkinEditText);
			checkin_submit = (Button) findViewById(R.id.submitButton);
			myImageView = (ImageView) findViewById(R.id.myImageView);
			filterImageView = (ImageView) findViewById(R.id.filterImageView);
			Button uploadImg = (Button) findViewById(R.id.uploadImgButton);

			String strHint = getString(R.string.hint_checkin_content);
			String strButtonText = getString(R.string.submit);
			String strImg = getString(R.string.upload_img);
			String strSubmit = getString(R.string.submiting);

			loadingProgressDialog.setMessage(strSubmit);
			thumbnailSize = ImageUtils.DipToPixels(TrackActivity.this, 57);
			// With a non-zero latitude the address line is filled by a worker thread through
			// message 4; a latitude of exactly 0 counts as no position.
			if (0 != GpsLocation.lat) {
				new Thread(new Runnable() {
					public void run() {
						latLngToAddress("" + GpsLocation.lat,
								"" + GpsLocation.lng, 0);
					}
				}).start();
			} else {
				String text = getString(R.string.nolocation);
				checkin_address.setText(text);
			}

			// Avatar URL: the upn file name is used when it is non-empty and differs from
			// MyMapActivity.strFileName, otherwise strFileName.
			String myUrl;
			if (!"".equals(GlobalVariables.upn)
					&& !GlobalVariables.upn.equals(MyMapActivity.strFileName)) {
				myUrl = GlobalVariables.updns + "/" + GlobalVariables.upsd
						+ "/" + GlobalVariables.uptd + "/" + GlobalVariables.upn;
			} else {
				myUrl = GlobalVariables.updns + "/" + GlobalVariables.upsd
						+ "/" + GlobalVariables.uptd + "/"
						+ MyMapActivity.strFileName;
			}
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

			// Source order: the green fallback image when updns is null, then a decoded file under
			// the SD card or internal path, then AsyncImageLoader, whose callback and immediate
			// non-null return are both shown with 8-pixel rounded corners.
			if (GlobalVariables.updns == null) {
				myImageView.setImageBitmap(MyMapActivity.stateImageGreen);
			} else {
				Bitmap cachedImage;
				if (AsyncImageLoader.isHaveSdCard()) {
					cachedImage = BitmapFactory.decodeFile(
							AsyncImageLoader.sdcard_path
									+ GlobalVariables.updns);
				} else {
					cachedImage = BitmapFactory.decodeFile(AsyncImageLoader.path
							+ GlobalVariables.updns);
				}
				if (cachedImage != null) {
					myImageView
							.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
									cachedImage, 8));
				} else {
					cachedImage = asyncImageLoader.loadDrawable(
							HttpGetServerData.strUid, 0, myUrl,
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Bitmap imageDrawable,
										int position) {
									myImageView
											.setImageBitmap(ImageUtils
													.getRoundedCornerBitmap(
															imageDrawable, 8));
								}
							}, true);
					if (cachedImage == null) {
						myImageView.setImageBitmap(MyMapActivity.stateImageGreen);
					} else {
						myImageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
								cachedImage, 8));
					}
				}
			}
			checkin_edit.setHint(strHint);
			checkin_submit.setText(strButtonText);
			trackTopTitle.setText("");
			uploadImg.setText(strImg);

			// Hides the keyboard before showing the photo source sheet at the bottom of the
			// screen.
			uploadImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeKeyboard();
					TrackActivity.this.getPopupHeadWindow();
					popupHeadWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				}
			});

			// Caps the check-in text: when temp, the sequence captured in beforeTextChanged, is
			// over 30 characters, a toast appears and the characters from one before the cursor
			// through the selection end are removed.
			checkin_edit.addTextChangedListener(new TextWatcher() {
				private CharSequence temp;
				private int selectionStart;
				private int selectionEnd;

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					temp = s;
				}

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void afterTextChanged(Editable s) {
					selectionStart = checkin_edit.getSelectionStart();
					selectionEnd = checkin_edit.getSelectionEnd();
					if (temp.length() > 30) {
						ShowDialog.toastContent(TrackActivity.this, greater_than_30);
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart;
						checkin_edit.setText(s);
						checkin_edit.setSelection(tempSelection);
					}
				}
			});

			// Places a pin at the current GPS position and centers the map on it.
			if (0.0 != GpsLocation.lat) {
				refreshOverlays(0);
			}

			// Tapping the text field recenters the map on the check-in pin, if one has been
			// placed.
			checkin_edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (overlayitem != null)
						myMapView.getController().setCenter(overlayitem.getPoint());
				}
			});

			// Submission needs non-empty trimmed text and a non-zero latitude; the request runs on
			// a worker thread and its outcome comes back as message 1 or 2.
			checkin_submit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					strCheckInContent = checkin_edit.getText().toString().trim();
					if (!strCheckInContent.isEmpty()) {
						if (0.0 != GpsLocation.lat) {
							loadingProgressDialog.show();
							new Thread(new Runnable() {
								public void run() {
									submitCheckInfor();
								}
							}).start();
						} else {
							ShowDialog.toastContent(TrackActivity.this, getString(R.string.no_latlng_tip));
						}
					} else {
						ShowDialog.toastContent(TrackActivity.this,
								checkin_content_text);
					}
				}
			});
		}
		loadingProgressDialog.setIndeterminate(false);
		loadingProgressDialog.setCancelable(true);
		// Leaves with result code 24, the same code the back key and a successful check-in use.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(24, intent);
				finish();
			}
		});

		// The listener returns false for every event, so the map still pans and zooms on its own.
		myMapView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_MOVE) {
					moveCount++;
				} else if (action == MotionEvent.ACTION_UP) {
					// In check-in mode a release also hides the keyboard.
					if (!strTag.equals("footprint")) {
						if (checkin_edit.isFocusable()) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									checkin_edit.getWindowToken(), 0);
						}
					}
					// A release after fewer than 3 move events counts as a tap and closes the
					// popup; a drag leaves it open.
					if (3 > moveCount) {
						detailView.setVisibility(View.GONE);
					}
					moveCount = 0;
				} else if (action == MotionEvent.ACTION_DOWN) {
					// 双击放大地图
					long thisTime = System.currentTimeMillis();
					// lastTouchTime resets to -1 after a zoom, so a third quick tap starts a new
					// pair instead of zooming again.
					if (thisTime - lastTouchTime < 250) {
						int zoomLevel = myMapView.getZoomLevel();
						zoomLevel++;
						mMapController.setZoom(zoomLevel);
						lastTouchTime = -1;
					} else {
						lastTouchTime = thisTime;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Returns ten slots, one for each label setDateListText adds; with dateList empty all ten stay
	 * empty strings.
	 */
	public CharSequence[] getCharItem() {
		CharSequence[] item = { "", "", "", "", "", "", "", "", "", "" };
		if (!dateList.isEmpty()) {
			for (int i = 0; i < dateList.size(); i++) {
				item[i] = dateList.get(i);
			}
			return item;
		} else {
			return item;
		}
	}

	/**
	 * Sizes the horizontal point strip for count points. Example with column 160 and spacing 20:
	 * three points give 480 − 100 = 380; on a 720-pixel screen that is padded left by (720 − 380)
	 * / 2 = 170 and widened to 720. A strip wider than the screen gets two more spacings and one
	 * spacing of left padding. With one point or none the strip is hidden; the adapter is set in
	 * both cases so its cells follow trackLists.
	 */
	private void setGridView(int count) {
		int layoutWidth = 0;
		int height = 0;
		int leftpadding = 0;
		if (1 < count) {
			dateLayout.setPadding(0, 0, 0, nHorizontalSpacing * 6);
			gridLayout.setVisibility(View.VISIBLE);
			layoutWidth = nColumnWidth * count - nHorizontalSpacing * 5;
			if (layoutWidth < GlobalVariables.screenWidth) {
				leftpadding = (GlobalVariables.screenWidth - layoutWidth) / 2;
				layoutWidth = GlobalVariables.screenWidth;
			} else {
				layoutWidth += nHorizontalSpacing * 2;
				leftpadding = nHorizontalSpacing;
			}
			height = nHorizontalSpacing * 6;
			ViewGroup.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					layoutWidth, height);
			pathGridView.setLayoutParams(params);
			pathGridView.setColumnWidth(nColumnWidth);
			pathGridView.setStretchMode(GridView.NO_STRETCH);
			pathGridView.setPadding(leftpadding, 0, 0, 0);
			pathGridView.setNumColumns(count);
			pathGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			pointAdapter.setSelectedPosition(0);
			if (pathGridView != null) {
				pathGridView.setAdapter(pointAdapter);
			}
		} else {
			gridLayout.setVisibility(View.GONE);
			dateLayout.setPadding(0, 0, 0, 0);
			if (pathGridView != null) {
				pathGridView.setAdapter(pointAdapter);
			}
		}
	}

	private int carPosition = 0;
	/**
	 * Main-thread side of every worker: 1 and 2 report a check-in's success or failure, 3 installs
	 * a downloaded day, 4 and 5 show an address from latLngToAddress in the check-in line or the
	 * popup, and 6 re-adds the check-in pin.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String strText = "";
			switch (msg.what) {
			// Success drops the photo reference, then leaves with result code 24 like the back
			// key.
			case 1:
				if (loadingProgressDialog != null
						&& loadingProgressDialog.isShowing()) {
					loadingProgressDialog.cancel();
				}
				if (photoBitmap != null) {
					photoBitmap = null;
				}
				ShowDialog.toastContent(TrackActivity.this, checkin_success_text);
				Intent data = new Intent();
				setResult(24, data);
				finish();
				break;
			case 2:
				if (loadingProgressDialog != null
						&& loadingProgressDialog.isShowing()) {
					loadingProgressDialog.cancel();
				}
				ShowDialog.toastContent(TrackActivity.this, checkin_fail_text);

				break;
			case 3:
				int nLists = 0;
				// A new day's list replaces trackLists here, on the main thread, and the car's
				// pending hops toward a point of the previous day are dropped.
				if (msg.obj != null) {
					trackLists = (List<Map<String, Object>>) msg.obj;
					handler.removeCallbacks(animationRunnable);
				}
				// All four collections and the map's overlays are emptied before rebuilding, so
				// markers of the previous day do not remain.
				if (!allOverlays.isEmpty()) {
					allOverlays.clear();
				}
				if (!trackPoints.isEmpty()) {
					trackPoints.clear();
				}
				if (!addressList.isEmpty()) {
					addressList.clear();
				}
				if (!myMapView.getOverlays().isEmpty()) {
					myMapView.getOverlays().clear();
				}
				myMapView.invalidate();
				if (trackLists != null) {
					nLists = trackLists.size();
				}
				if (nLists > 0) {
					for (int i = 0; i < nLists; i++) {
						// Coordinates arrive as strings in degrees and become integer microdegrees
						// for GeoPoint; 12.5 becomes 12,500,000.
						GeoPoint geoPoint = new GeoPoint(
								(int) (Double.parseDouble(trackLists.get(i).get("trackLat").toString()) * 1E6),
								(int) (Double.parseDouble(trackLists.get(i).get("trackLng").toString()) * 1E6));
						String title = trackLists.get(i).get("trackDate").toString() + "|";
						overlayitem = new OverlayItem(geoPoint, title, "");
						// The map pans to the first point of the day.
						if (i == 0) {
							myMapView.getController().animateTo(geoPoint);
						}
						trackPoints.add(geoPoint);
						allOverlays.add(overlayitem);
						// End points get the pin and inner points the green icon: with four
						// points, 0 and 3 are pins and 1 and 2 green. Each point gets its own
						// overlay, and the one with the last index also draws the line through all
						// points.
						Drawable mark = (i > 0 && i < nLists - 1) ? icon_green
								: pinDrawable;
						RefreshItemizedOverlay myRefresh = new RefreshItemizedOverlay(
								overlayitem, mark, i);
						myMapView.getOverlays().add(myRefresh);
					}
				} else {
					Toast.makeText(TrackActivity.this,
							getString(R.string.notrack), Toast.LENGTH_SHORT)
							.show();
				}
				// The dialog is dismissed even for an empty day, after the notrack toast.
				if (loadingProgressDialog != null
						&& loadingProgressDialog.isShowing()) {
					loadingProgressDialog.dismiss();
				}
				// setGridView runs after trackLists is replaced, so the strip binds the new day.
				setGridView(nLists);
				break;
			case 4:
				if (strPopAddress != null) {
					strText = CheckInFootPrintActivity.strNowPostion + strPopAddress;
					checkin_address.setText(strText);
				}
				break;
			case 5:
				// Labels follow popupPosition: index 0 is the start, the last index the end when
				// it is above 0, so a one-point day is labelled start only. With trackLists empty
				// the address text becomes an empty string.
				detailView.setVisibility(View.VISIBLE);
				if (strPopAddress != null) {
					String addressContent = "";
					if (!trackLists.isEmpty()) {
						if (popupPosition == 0) {
							addressContent = strStartPoint + "-" + strPopAddress;
						} else {
							if (popupPosition > 0
									&& popupPosition == trackLists.size() - 1) {
								addressContent = strEndPoint + "-" + strPopAddress;
							} else {
								addressContent = strPopAddress;
							}
						}
					}
					popAddressTextView.setText(addressContent);
				}
				break;
			case 6:
				refreshOverlays(0);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Runs when a strip dot is pressed. Moving forward from the current selection makes the car
	 * hop one point at a time: the first hop starts here, and animationRunnable chains the rest,
	 * waiting 2000 ms after an animated hop (the slide's length) or 10 ms otherwise. Example: from
	 * selection 1 a press on 4 hops 1→2 now, then 2→3 and 3→4; only the hop landing on 4 opens the
	 * popup, since tappedPosition is 4. Moving back or staying closes the popup, reopening it only
	 * for index 0.
	 */
	private void moveToPoint(int position) {
		tappedPosition = position;
		int index = pointAdapter.selectedPosition;
		boolean animated = false;
		if (position > 0 && position > index) {
			carPosition = index;
			String strLat1 = trackLists.get(carPosition).get("trackLat")
					.toString();
			String strLng1 = trackLists.get(carPosition).get("trackLng")
					.toString();
			String strLat2 = trackLists.get(carPosition + 1)
					.get("trackLat").toString();
			String strLng2 = trackLists.get(carPosition + 1)
					.get("trackLng").toString();
			animated = animateHop(strLat1, strLng1, strLat2,
					strLng2, carPosition + 1);

			carPosition = carPosition + 1;
			if (carPosition < position) {
				int time = animated ? 2000 : 10;
				handler.postDelayed(animationRunnable, time);
			}
		} else {
			if (detailView != null && detailView.isShown()) {
				detailView.setVisibility(View.GONE);
			}
			if (position == 0) {
				popView(position);
			}
		}
		// The selection must be stored before animationRunnable fires, because the runnable keeps
		// hopping while carPosition is below this stored position.
		pointAdapter.setSelectedPosition(position);
		pathGridView.setSelection(position);
		pointAdapter.notifyDataSetChanged();
	}

	/**
	 * True only when both points lie strictly inside the visible map. The corners come from
	 * projecting the top-left and bottom-right pixels, so the top edge has the larger latitude and
	 * the left edge the smaller longitude; all values are compared in microdegrees.
	 */
	private boolean bothOnScreen(String strLat1, String strLng1,
			String strLat2, String strLng2) {
		double dblat1 = Double.parseDouble(strLat1);
		double dblng1 = Double.parseDouble(strLng1);
		double dblat2 = Double.parseDouble(strLat2);
		double dblng2 = Double.parseDouble(strLng2);
		dblat1 *= 1000000;
		dblng1 *= 1000000;
		dblat2 *= 1000000;
		dblng2 *= 1000000;
		GeoPoint gp = myMapView.getProjection().fromPixels(0, 0);
		int left_top_lat = gp.getLatitudeE6();
		int left_top_lng = gp.getLongitudeE6();
		gp = myMapView
				.getProjection()
				.fromPixels(myMapView.getWidth(), myMapView.getHeight());
		int right_bottom_lat = gp.getLatitudeE6();
		int right_bottom_lng = gp.getLongitudeE6();
		boolean b1 = false;
		boolean b2 = false;
		if (dblat1 > right_bottom_lat && dblat1 < left_top_lat
				&& dblng1 > left_top_lng && dblng1 < right_bottom_lng) {
			b1 = true;
		}
		if (dblat2 > right_bottom_lat && dblat2 < left_top_lat
				&& dblng2 > left_top_lng && dblng2 < right_bottom_lng) {
			b2 = true;
		}
		if (b1 && b2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * First fits the zoom to the hop: if both ends are visible it zooms in one level per pass
	 * while they stay visible, steps back one level on the pass that loses one, and stops at the
	 * maximum zoom; if either is off screen it zooms out one level per pass until both show. Hops
	 * longer than 30 by SelectFootprint.getDistance slide the car between the points' pixel
	 * positions for 2000 ms and open the popup at the end; shorter hops open it at once. Returns
	 * whether the slide path was taken.
	 */
	private boolean animateHop(String strLat1, String strLng1,
			String strLat2, String strLng2, final int selected) {
		boolean bInMap = bothOnScreen(strLat1, strLng1, strLat2, strLng2);
		if (bInMap) {
			while (bInMap) {
				bInMap = bothOnScreen(strLat1, strLng1, strLat2, strLng2);
				int zoomLevel = myMapView.getZoomLevel();
				if (zoomLevel < myMapView.getMaxZoomLevel()) {
					if (bInMap) {

						zoomLevel++;
						myMapView.getController().setZoom(zoomLevel);
					} else {
						zoomLevel--;
						myMapView.getController().setZoom(zoomLevel);
					}
				} else {
					break;
				}
			}
		} else {
			boolean boutMap = true;
			while (boutMap) {
				bInMap = bothOnScreen(strLat1, strLng1, strLat2, strLng2);
				int zoomLevel = myMapView.getZoomLevel();
				if (!bInMap) {
					zoomLevel--;
					myMapView.getController().setZoom(zoomLevel);
				}
				if (bInMap) {
					boutMap = false;
				}
			}
		}

		double dblat1 = Double.parseDouble(strLat1);
		double dblng1 = Double.parseDouble(strLng1);
		double dblat2 = Double.parseDouble(strLat2);
		double dblng2 = Double.parseDouble(strLng2);
		// getDistance takes longitude before latitude for each point.
		double distance = SelectFootprint.getDistance(dblng1, dblat1, dblng2,
				dblat2);
		boolean animated = false;
		if (30.0 < distance) {
			animated = true;
			Point point1 = latLngToCoordinate(strLat1, strLng1);
			Point point2 = latLngToCoordinate(strLat2, strLng2);
			if (point1 != null && point2 != null) {
				if (detailView != null && detailView.isShown()) {
					detailView.setVisibility(View.GONE);
				}
				// Map clicks stay disabled during the slide and are re-enabled in onAnimationEnd.
				myMapView.setClickable(false);

				int[] location = new int[2];
				myImageView.getLocationInWindow(location);
				if (2 <= location.length) {
					int x = location[0];
					int y = location[1];
					int width = myImageView.getMeasuredWidth();

					// Pixel positions are offset by the car view's window location, and the y
					// values also by its measured width.
					float fromXDelta = point1.x + x;
					float toXDelta = point2.x + x;

					float fromYdelta = point1.y + y + width;
					float toYDelta = point2.y + y + width;
					TranslateAnimation animation = new TranslateAnimation(
							fromXDelta, toXDelta, fromYdelta, toYDelta);
					animation.setDuration(2000);
					myImageView.setVisibility(View.VISIBLE);
					myImageView.setAnimation(animation);
					animation.startNow();
					animation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							myMapView.setClickable(true);
							myImageView.setVisibility(View.GONE);
							popView(selected);
						}
					});
				}
			}
		} else {
			popView(selected);
		}
		return animated;
	}

	/**
	 * Opens the popup for an index only when it is the last pressed one, so intermediate hops pass
	 * silently; it also sets popupPosition for message 5's label and pans to the point. Indices
	 * past allOverlays are ignored.
	 */
	private void popView(int selected) {
		if (tappedPosition == selected && !allOverlays.isEmpty()) {
			if (selected < allOverlays.size()) {
				popupPosition = selected;
				popView(allOverlays.get(selected).getPoint(),
						allOverlays.get(selected).getTitle(),
						allOverlays.get(selected).getSnippet(), selected);
				mMapController.animateTo(allOverlays.get(selected).getPoint());
			}
		}
	}

	/**
	 * Each run moves the car one hop from carPosition toward the selection in pointAdapter and
	 * reposts itself until carPosition reaches it; message 3 removes pending runs when the day
	 * changes.
	 */
	private Runnable animationRunnable = new Runnable() {
		public void run() {
			if (carPosition < pointAdapter.selectedPosition) {
				String strLat1 = trackLists.get(carPosition)
						.get("trackLat").toString();
				String strLng1 = trackLists.get(carPosition)
						.get("trackLng").toString();
				String strLat2 = trackLists.get(carPosition + 1)
						.get("trackLat").toString();
				String strLng2 = trackLists.get(carPosition + 1)
						.get("trackLng").toString();
				boolean animated = animateHop(strLat1, strLng1,
						strLat2, strLng2, carPosition + 1);
				carPosition = carPosition + 1;
				if (carPosition < pointAdapter.selectedPosition) {
					int time = animated ? 2000 : 10;
					handler.postDelayed(animationRunnable, time);
				}
			}
		}
	};

	public void setButtonFocus(int nWitch, int nFlag) {
		
	}

	/**
	 * Reads checkin_edit, which only the check-in branch of onCreate sets.
	 */
	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(checkin_edit.getWindowToken(), 0);
	}

	/**
	 * The first call builds the window; later calls dismiss the existing one and return, and the
	 * caller then shows it again.
	 */
	private void getPopupHeadWindow() {
		if (popupHeadWindow != null) {
			popupHeadWindow.dismiss();
			return;
		} else {
			initPopupHeadWindow();
		}
	}

	/**
	 * Sheet of three buttons: the camera writes to tempPhoto.jpg on external storage under request
	 * code 1, the gallery returns a picked image under request code 2, and onActivityResult
	 * decodes both.
	 */
	protected void initPopupHeadWindow() {
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.popupnotitledialog, null, false);
		popupHeadWindow = new PopupWindow(popupWindow_view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupHeadWindow.setBackgroundDrawable(new BitmapDrawable());
		Button photoButton = (Button) popupWindow_view
				.findViewById(R.id.photoButton);
		Button imgButton = (Button) popupWindow_view
				.findViewById(R.id.imgButton);
		Button cancelButton = (Button) popupWindow_view
				.findViewById(R.id.cancelButton);
		photoButton.setText(getString(R.string.photo));
		imgButton.setText(getString(R.string.fromimg));
		cancelButton.setText(getString(R.string.cancel));
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupHeadWindow.dismiss();
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				getImageByCamera
						.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										"tempPhoto.jpg")));
				startActivityForResult(getImageByCamera, 1);
			}
		});
		imgButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupHeadWindow.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 2);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupHeadWindow.dismiss();
			}
		});
	}

	/**
	 * Called on worker threads. Stores the lookup result, which may be null, in strPopAddress and
	 * tells handler where to show it: a positive flag sends 5 for the point popup, zero sends 4
	 * for the check-in address line. The result is also returned so popView can cache it.
	 */
	private String latLngToAddress(String strLat, String strLng, int flag) {
		strPopAddress = null;
		strPopAddress = GpsLocation.getAddressFromLatLng(strLat, strLng);
		android.os.Message message = android.os.Message.obtain(handler);
		if (flag > 0) {
			message.what = 5;
		} else {
			message.what = 4;
		}
		message.sendToTarget();
		return strPopAddress;

	}

	/**
	 * Runs on a worker thread. The check-in is one GET with text, name and address passed through
	 * replaceSpecialCharacter and accuracy fixed at 0. A JSON "result" above 0 is both the success
	 * flag and the new check-in id. With a photo attached, the upload follows and its reply feeds
	 * checkinforList and the local copies; bResult depends only on the check-in reply, not on the
	 * upload.
	 */
	private void submitCheckInfor() {
		boolean bResult = false;
		String strGetResult;
		String strResult = null;
		InputStream fStream = null;
		JSONObject jsonResult = null;
		String msg = HttpGetServerData.replaceSpecialCharacter(strCheckInContent);
		String name = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUserName);
		String url = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_RECORD
				+ "?act=addrd" + "&uid=" + strUserId + "&lat=" + GpsLocation.lat
				+ "&lng=" + GpsLocation.lng + "&olat=" + GpsLocation.listlat
				+ "&olng=" + GpsLocation.listlng +
				"&address=" + (strPopAddress == null ? "" : HttpGetServerData.replaceSpecialCharacter(strPopAddress))
				+ "&accurate=" + 0
				+ "&msg=" + msg + "&name=" + name;
		NetworkResult networkResult = null;
		try {
			networkResult = HttpGetServerData.getHttpURLConnection(url,2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (networkResult != null) {
			strResult = networkResult.getResult();
		}

		android.os.Message message = android.os.Message.obtain(handler);
		if (strResult != null) {
			JSONTokener jsonParser = new JSONTokener(strResult);
			try {
				jsonResult = (JSONObject) jsonParser.nextValue();
				strGetResult = jsonResult.getString("result");
				if (strGetResult != null && Integer.parseInt(strGetResult) > 0) {
					// 标记，用于上传文件成功后刷新签到记录
					CheckInFootPrintActivity.isNeedRefresh = true;
					CheckInFootPrintActivity.isAddCheckIn = true;
					if (photoBitmap != null) {
						STR_TCID = strGetResult;
						String pname = "";
						String ptdir = "";
						url = GlobalVariables.ckdns + "/findfriend1/"
								+ GlobalVariables.UPLOAD_CK_IMAGE;
						// The photo is compressed once for the upload stream and again for the
						// full-size local file.
						byte[] data = CheckUserInfo.compressImage(photoBitmap);
						fStream = CheckUserInfo.Byte2InputStream(data);
						String result = UploadImage.uploadImage(url, fStream, 1);
						// A reply such as "a,b,c" gives ptdir "b" and pname "c"; fewer than three
						// fields skip the record and the local copies.
						if (!result.equals("") && result.contains(",")) {
							String[] fields = result.split(",");
							if (2 < fields.length) {
								pname = fields[2];
								ptdir = fields[1];
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("tcid", STR_TCID);
								map.put("pname", pname);
								map.put("ptdir", ptdir);
								checkinforList.add(map);
								data = CheckUserInfo.compressImage(photoBitmap);
								AsyncImageLoader.writeFile(data, pname);
								Bitmap smallBitmap = CheckUserInfo.resizeImage(
										photoBitmap, thumbnailSize, 0);
								// Every "." is replaced, so "a.jpg" becomes "a_1x.jpg" and
								// "a.b.jpg" becomes "a_1x.b_1x.jpg". This is the small copy,
								// resized with thumbnailSize (57 dp).
								String fileName = pname.replace(".", "_1x.");
								data = CheckUserInfo.Bitmap2Bytes(smallBitmap);
								AsyncImageLoader.writeFile(data, fileName);
							}
						}
					}
					bResult = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (bResult) {
			message.what = 1;
		} else {
			message.what = 2;
		}
		message.sendToTarget();
	}

	/**
	 * Adds ten labels, today first, stepping back 86,400 per entry, one day in seconds; index i is
	 * i days back, the same number downloadDay sends as num. Each call appends ten more, so it
	 * runs once per screen.
	 */
	public void setDateListText() {
		int temp = 0;
		long unixtime = 0;
		long currentTime = CheckUserInfo.getGMT8Time();
		String strDate = "";
		int oneDay = 24 * 60 * 60;
		for (int i = 0; i < 10; i++) {
			temp = oneDay * i;
			unixtime = currentTime - temp;
			strDate = CheckUserInfo.getStrTime(Long.toString(unixtime),
					"MM-dd");
			dateList.add(strDate);

		}

	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Recycles the shared photo only while it is still live, clearing the reference with it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (photoBitmap != null) {
			if (!photoBitmap.isRecycled()) {
				photoBitmap.recycle();
				photoBitmap = null;
				System.gc();
			}
		}
	}

	/**
	 * Runs off the main thread. daysBack is the number of days back, matching the index into dateList.
	 * Message 3 is always sent so the loading dialog is dismissed. When no response arrives,
	 * trackLists keeps the previous day's data and that data is redrawn.
	 */
	private void downloadDay(int daysBack) {
		String strResult = null;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("act", "download"));
		param.add(new BasicNameValuePair("uid", strUserId));
		// num carries the days-back count as a decimal string.
		param.add(new BasicNameValuePair("num", "" + daysBack));
		NetworkResult networkResult = null;
		String url = GlobalVariables.HTTP_URL + GlobalVariables.TRACK;
		try {
			networkResult = HttpGetServerData.postServerData(url, param, 2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (networkResult != null) {
			strResult = networkResult.getResult();
		}
		android.os.Message message = android.os.Message.obtain(handler);
		if (strResult != null) {
			// The day is read into a new list, which message 3 puts in place of trackLists on the
			// main thread; until then the strip and the popup keep reading the shown day.
			message.obj = FillList.setTrackList(new ArrayList<Map<String, Object>>(), strResult);
		}
		message.what = 3;
		message.sendToTarget();
	}

	/**
	 * In check-in mode adds a pin for the current GPS position titled strPopAddress plus "|" (a
	 * null address gives "null|") and pans to it; earlier pins and list entries stay. In footprint
	 * mode it only clears trackMapTempList and closes the popup.
	 */
	public void refreshOverlays(int num) {
		if (!trackMapTempList.isEmpty()) {
			trackMapTempList.clear();
		}
		if (detailView.isShown()) {
			detailView.setVisibility(View.GONE);
		}
		if (strTag.equals("add_checkin")) {
			GeoPoint geoPoint = new GeoPoint(
					(int) (GpsLocation.lat * 1E6), (int) (GpsLocation.lng * 1E6));
			String title = strPopAddress + "|";
			overlayitem = new OverlayItem(geoPoint, title, "");
			trackPoints.add(geoPoint);
			allOverlays.add(overlayitem);
			RefreshItemizedOverlay myRefresh = new RefreshItemizedOverlay(
					overlayitem, pinDrawable, 0);
			myMapView.getOverlays().add(myRefresh);
			myMapView.getController().animateTo(geoPoint);
		}
	}

	/**
	 * Wraps one OverlayItem with its own marker and remembers its index in the day's list. In
	 * footprint mode the overlay whose index equals the last of trackPoints also strokes a 3-pixel
	 * line through every point in list order; being added last by message 3, its line lands over
	 * all markers. draw always passes false for shadow, so no shadows are drawn.
	 */
	class RefreshItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();

		private Drawable marker;
		private int position = 0;

		public RefreshItemizedOverlay(OverlayItem item, Drawable marker,
				int position) {
			super(marker);
			this.marker = marker;
			items.clear();
			items.add(item);
			this.position = position;
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
			if (strTag.equals("footprint")) {
				int size = trackPoints.size();
				if (position == size - 1) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.parseColor(COLOR_PATH));
					paint.setStrokeWidth(3);

					Projection projection = mapView.getProjection();
					Path path = new Path();
					for (int i = 0; i < size; i++) {
						Point p = new Point();
						projection.toPixels(trackPoints.get(i), p);
						if (i == 0) {
							path.moveTo(p.x, p.y);
						} else {
							path.lineTo(p.x, p.y);
						}
					}
					canvas.drawPath(path, paint);
				}
			}

			// Sets the marker's bounds so its bottom center sits on the point.
			boundCenterBottom(marker);
		}

		/**
		 * Taps set popupPosition and are always consumed; only footprint mode opens the popup, and
		 * only for an index within allOverlays.
		 */
		protected boolean onTap(int i) {
			popupPosition = position;
			if (strTag.equals("footprint")) {
				if (allOverlays == null || allOverlays.isEmpty()) {

				} else if (position >= allOverlays.size()) {

				} else {
					OverlayItem item = allOverlays.get(position);
					GeoPoint gp = allOverlays.get(position).getPoint();
					String strName = item.getTitle();
					String strTitle = item.getSnippet();
					popView(gp, strName, strTitle, position);
				}
			}
			return true;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	/**
	 * Row views cached in each convertView's tag so recycled rows skip the lookups.
	 */
	public final class PointViewHolder {
		public RelativeLayout pointLayout;
		public TextView lineTextView;
		public TextView imgTextView;
		public TextView timeTextView;
	}

	public final class DateViewHolder {
		public RelativeLayout dateLayout;
		public TextView date;
	}

	/**
	 * Request codes: 1 camera, 2 gallery, 33 the filter screen from openFilters, 31 a screen
	 * returning "bool" and "new_msg". super runs only when data is non-null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String strNewMsg;
		boolean bool;
		// Code 31 must come back with result 31 and a true "bool" extra; new_msg then replaces
		// contentTextView's text and CheckInFootPrintActivity is told to refresh.
		if (31 == requestCode && 31 == resultCode) {
			bool = data.getBooleanExtra("bool", false);
			if (bool) {
				strNewMsg = data.getStringExtra("new_msg").toString();
				contentTextView.setText(strNewMsg);
				CheckInFootPrintActivity.isNeedRefresh = true;
			}
		}
		if (33 == requestCode && 33 == resultCode) {
			int npadding = 0;
			// After the filter screen, a photo with GridViewActivity.isFilter set is shown beside
			// the address, which gets 55 dp of right padding; otherwise the preview is hidden.
			if (photoBitmap != null && GridViewActivity.isFilter) {
				npadding = ImageUtils.DipToPixels(TrackActivity.this, 55);
				checkin_address.setPadding(0, 0, npadding, 0);
				filterImageView.setVisibility(View.VISIBLE);
				filterImageView.setImageBitmap(photoBitmap);
			} else {
				filterImageView.setVisibility(View.GONE);

			}
		}
		// This branch sits outside the data check because the camera writes to tempPhoto.jpg
		// through EXTRA_OUTPUT and may return no Intent. The first decode reads only the bounds.
		// The pixel count is capped at MAX_PIXELS, so 3264×2448 = 7,990,272 becomes 384,000. The
		// stream is reopened for the real decode because the first pass has consumed it.
		if (1 == requestCode) {
			String fileName = Environment.getExternalStorageDirectory()
					+ "/tempPhoto.jpg";
			File file = new File(fileName);
			FileInputStream fis = getFileInputStream(file);
			if (fis != null) {
				Options options = new Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, options);

				int size = options.outWidth * options.outHeight;
				if (MAX_PIXELS < size) {
					size = MAX_PIXELS;
				}
				// 480 is the shorter side passed to computeSampleSize.
				int minSideLength = Math.min(480, 800);
				int sampleSize = GridViewActivity.computeSampleSize(
						options, minSideLength, size);
				options.inSampleSize = sampleSize;
				options.inJustDecodeBounds = false;
				fis = getFileInputStream(file);
				photoBitmap = BitmapFactory.decodeStream(fis, null, options);
				// The temp file is deleted once decoded, whether or not decoding produced a
				// bitmap.
				file.delete();
				if (photoBitmap != null) {
					openFilters();
				}
			}
		}
		if (data != null) {
			if (2 == requestCode) {
				// Same two-pass decode as the camera branch, opening the picked content URI twice;
				// a FileNotFoundException leaves photoBitmap as it was.
				Uri uri = data.getData();
				ContentResolver cr = getContentResolver();
				try {
					InputStream is = cr.openInputStream(uri);
					Options options = new Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);

					int size = options.outWidth * options.outHeight;
					if (MAX_PIXELS < size) {
						size = MAX_PIXELS;
					}
					int minSideLength = Math.min(480, 800);
					int sampleSize = GridViewActivity.computeSampleSize(
							options, minSideLength, size);

					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;
					is = cr.openInputStream(uri);
					photoBitmap = BitmapFactory.decodeStream(is, null, options);
					if (photoBitmap != null) {
						openFilters();
					}
				} catch (FileNotFoundException e) {
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns null instead of throwing when the file is missing.
	 */
	private FileInputStream getFileInputStream(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fis;
	}

	/**
	 * Opens GridViewActivity under request code 33; its result toggles the photo preview.
	 */
	private void openFilters() {
		Intent intent = new Intent();
		intent.setClass(TrackActivity.this, GridViewActivity.class);
		startActivityForResult(intent, 33);
	}

	/**
	 * One row per date label; the row at selectedPosition, -1 until set, gets white text on the
	 * focus background and every other row black text on the default one.
	 */
	public class DateTrackAdapter extends BaseAdapter {
		private int selectedPosition = -1;

		public int getCount() {
			return dateList.size();
		}

		public Object getItem(int position) {
			return dateList.size(); 
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			DateViewHolder holder;
			if (convertView == null) {
				holder = new DateViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.date_track_list, null);
				holder.dateLayout = (RelativeLayout) convertView
						.findViewById(R.id.dateTrackLayout);
				holder.date = (TextView) convertView
						.findViewById(R.id.dateTrackText);
				convertView.setTag(holder);
			} else {
				holder = (DateViewHolder) convertView.getTag();
			}
			String date = dateList.get(position);
			if (selectedPosition == position) {
				holder.date.setTextColor(Color.WHITE);
				holder.dateLayout.setBackgroundResource(R.drawable.track_focus);
			} else {
				holder.date.setTextColor(Color.BLACK);
				holder.dateLayout
						.setBackgroundResource(R.drawable.track_default);
			}
			holder.date.setText(date);
			return convertView;
		}

	}

	/**
	 * One strip cell per point of trackLists. selectedPosition is also the car's target, read by
	 * moveToPoint and animationRunnable. The selected dot is drawn at focusWidth with bold black
	 * time, the others at normalWidth.
	 */
	public class TrackPointAdapter extends BaseAdapter {
		private int selectedPosition = -1;

		public int getCount() {
			return trackLists.size();
		}

		public Object getItem(int position) {
			return trackLists.size(); 
		}

		public long getItemId(int position) {
			return position;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			PointViewHolder holder;
			if (convertView == null) {
				holder = new PointViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.point_track_list, null);
				holder.pointLayout = (RelativeLayout) convertView
						.findViewById(R.id.pointTrackLayout);
				holder.lineTextView = (TextView) convertView
						.findViewById(R.id.lineTextView);
				holder.imgTextView = (TextView) convertView
						.findViewById(R.id.imgTextView);
				holder.timeTextView = (TextView) convertView
						.findViewById(R.id.timeTextView);
				convertView.setTag(holder);
			} else {
				holder = (PointViewHolder) convertView.getTag();
			}
			if (selectedPosition == position) {
				holder.timeTextView.setTextColor(Color.BLACK);
				holder.timeTextView.getPaint().setFakeBoldText(true);
				holder.imgTextView.setWidth(focusWidth);
				holder.imgTextView.setHeight(focusWidth);
				holder.imgTextView.setBackgroundResource(R.drawable.focus_point);
			} else {
				holder.timeTextView.setTextColor(Color.parseColor(COLOR_TEXT));
				holder.timeTextView.getPaint().setFakeBoldText(false);
				holder.imgTextView.setWidth(normalWidth);
				holder.imgTextView.setHeight(normalWidth);
				holder.imgTextView
						.setBackgroundResource(R.drawable.normal_point);
			}
			// Every cell but the last shows the connector to the next dot; with three points,
			// cells 0 and 1 show it.
			if (position == trackLists.size() - 1) {
				holder.lineTextView.setVisibility(View.GONE);
			} else {
				holder.lineTextView.setVisibility(View.VISIBLE);
			}
			holder.timeTextView.setText(trackLists.get(position).get("trackTime")
					.toString());

			// position is checked against the current list because trackLists may have been
			// replaced since this row was bound. Only the down of a tap acts; its up would
			// otherwise close the popup the down just opened.
			holder.imgTextView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN && !trackLists.isEmpty()) {
						if (position < trackLists.size()) {
							moveToPoint(position);
						}
					}
					return false;
				}
			});
			return convertView;
		}
	}

	/**
	 * Places the shared popup at gp and fills it. End points, first or last of allOverlays, show
	 * imageView and inner points pointImageView. The time line is strTime followed by trackDate,
	 * then accuracy and speed when present. The address comes from addressList by index; on a miss
	 * a worker thread geocodes and caches it and message 5 shows the popup, while a hit shows it
	 * here with the start or end prefix.
	 */
	public void popView(GeoPoint gp, String strName, String strTitle,
			final int position) {
		RelativeLayout trackLayout = (RelativeLayout) findViewById(R.id.trackLayout);
		TextView time = (TextView) findViewById(R.id.time);
		ImageView imageView = (ImageView) findViewById(R.id.popImageView);
		ImageView pointImageView = (ImageView) findViewById(R.id.pointImageView);
		popAddressTextView = (TextView) findViewById(R.id.address);
		int size = allOverlays.isEmpty() ? 0 : allOverlays.size();
		if (size > 0) {
			if (position == 0 || position == size - 1) {
				imageView.setVisibility(View.VISIBLE);
				pointImageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.GONE);
				pointImageView.setVisibility(View.VISIBLE);
			}
		}
		// A fresh GeoPoint becomes the popup's anchor and is applied through updateViewLayout.
		popGeoPoint = new GeoPoint(gp.getLatitudeE6(),
				gp.getLongitudeE6());
		MapView.LayoutParams geoLP = (MapView.LayoutParams) detailView
				.getLayoutParams();
		geoLP.point = popGeoPoint;
		myMapView.updateViewLayout(detailView, geoLP);
		StringBuffer bufferTime = new StringBuffer();
		if (!trackLists.isEmpty()) {
			if (position < trackLists.size()) {
				String strDate = trackLists.get(position).get("trackDate")
						.toString();
				bufferTime.append(strDate);
				if (trackLists.get(position).containsKey("trackAccuracy")) {
					String accuracy = trackLists.get(position).get("trackAccuracy")
							.toString();
					bufferTime.append(" ");
					bufferTime.append(strAccuracy);
					bufferTime.append(accuracy);
				}
				if (trackLists.get(position).containsKey("trackSpeed")) {
					String speed = trackLists.get(position).get("trackSpeed")
							.toString();
					bufferTime.append(" ");
					bufferTime.append(strSpeed);
					bufferTime.append(speed);
				}
			}
		}
		time.setText(strTime + bufferTime.toString());
		strAddress = null;
		if (!addressList.isEmpty()) {
			String key = "";
			int count = addressList.size();
			for (int i = 0; i < count; i++) {
				key = addressList.get(i).get("key").toString();
				if (key.equals(position + "")) {
					strAddress = addressList.get(i).get("address").toString();
					break;
				}
			}
		}
		if (strAddress == null) {
			new Thread(new Runnable() {
				public void run() {
					double lat = gp.getLatitudeE6() / 1E6;
					double lng = gp.getLongitudeE6() / 1E6;
					strAddress = latLngToAddress(lat + "", lng + "", 1);
					if (strAddress != null) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("address", strAddress);
						map.put("key", position + "");
						addressList.add(map);
					}
				}
			}).start();
		} else {
			detailView.setVisibility(View.VISIBLE);
			popAddressTextView.getPaint().setFakeBoldText(true);
			// On a cache hit a one-point day gets only the start prefix, because the end check
			// needs a position above 0.
			if (position == 0) {
				strAddress = strStartPoint + "-" + strAddress;
			}
			if (position > 0 && position == size - 1) {
				strAddress = strEndPoint + "-" + strAddress;
			}
			popAddressTextView.setText(strAddress);
		}

		trackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				detailView.setVisibility(View.GONE);
			}
		});
	}

	protected void setHeightLevel() {
		switch (screenWidth) {
		case 240:
			break;
		case 360:
			break;
		case 480:
			break;
		case 540:
			break;
		case 720:
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up the views both layouts share, so it must run after setContentView.
	 */
	public void init() {
		myMapView = (MapView) findViewById(R.id.map);
		backButton = (ImageView) findViewById(R.id.back);
		trackTopTitle = (TextView) findViewById(R.id.trackTitle);
		screenWidth = GlobalVariables.screenWidth;
		setHeightLevel();
	}

	/**
	 * Projects degrees to map pixels at the current zoom and pan; returns null when either string
	 * is empty.
	 */
	private Point latLngToCoordinate(String strLat, String strLng) {
		Point point = null;
		if (!strLat.isEmpty() && !strLng.isEmpty()) {
			point = new Point();
			GeoPoint tmpGeoPoint = new GeoPoint(
					(int) (Double.parseDouble(strLat) * 1E6),
					(int) (Double.parseDouble(strLng) * 1E6));
			myMapView.getProjection().toPixels(tmpGeoPoint, point);
		}
		return point;
	}

	/**
	 * Back leaves with result 24. Home sets isClickHome, broadcasts "close" and starts the home
	 * screen; onRestart later broadcasts "open" once. The event still goes to super in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			Intent intent = new Intent();
			setResult(24, intent);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			isClickHome = true;
			Intent intent = new Intent();
			intent.setAction("close");
			sendBroadcast(intent);
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {
		// Below Ice Cream Sandwich, as given by MyMapActivity.versionSdk, the window type becomes
		// TYPE_KEYGUARD_DIALOG.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > MyMapActivity.versionSdk) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Pairs with the home key branch: one "open" broadcast per "close", after which the flag
		// resets.
		if (isClickHome) {
			isClickHome = false;
			Intent intent = new Intent();
			intent.setAction("open");
			sendBroadcast(intent);
		}
	}

}
