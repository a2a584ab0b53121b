package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the text of an own check-in (request 31 from CheckInMapActivity, extra "edit_info").
 * The server stores it (CHECKOUT_RECORD act "editrd"); the screen returns 31 with "bool" (true
 * when stored) and "new_msg".
 */
public class EditCheckInActivity extends Activity {
	private static final int MAX_LENGTH = 30;
	private CheckInformation info;
	private EditText contentEditText;
	private TextView countTextView;
	private ProgressDialog progressDialog;
	private String strNewMsg;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what == 1) {
				// The footprint list shows the new text too.
				for (Map<String, Object> map : CheckInFootPrintActivity.list) {
					if (info.getTcrid().equals(map.get("id"))) {
						map.put("msg", strNewMsg);
					}
				}
				ShowDialog.toastContent(EditCheckInActivity.this, getString(R.string.update_record_success));
				Intent data = new Intent();
				data.putExtra("bool", true);
				data.putExtra("new_msg", strNewMsg);
				setResult(31, data);
				finish();
			} else {
				ShowDialog.toastContent(EditCheckInActivity.this, getString(R.string.update_record_fail));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_check_in);
		info = (CheckInformation) getIntent().getExtras().getSerializable(CheckInMapActivity.EDIT_INFO);
		contentEditText = (EditText) findViewById(R.id.checkinContent);
		countTextView = (TextView) findViewById(R.id.textCount);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.submiting));
		contentEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// As on the add screen: past 30 characters the one before the cursor goes.
			public void afterTextChanged(Editable s) {
				if (s.length() > MAX_LENGTH) {
					ShowDialog.toastContent(EditCheckInActivity.this, getString(R.string.greater_than_30));
					int end = contentEditText.getSelectionEnd();
					s.delete(end - 1, end);
				}
				countTextView.setText(String.valueOf(MAX_LENGTH - s.length()));
			}
		});
		contentEditText.setText(info.getMsg());
		contentEditText.setSelection(contentEditText.getText().length());
		((ImageView) findViewById(R.id.backCheckin)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		((Button) findViewById(R.id.ensure)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String text = contentEditText.getText().toString().trim();
				if (text.isEmpty()) {
					ShowDialog.toastContent(EditCheckInActivity.this, getString(R.string.checkin_content_text));
				} else {
					progressDialog.show();
					new Thread(new Runnable() {
						public void run() {
							handler.sendEmptyMessage(submit(text) ? 1 : 0);
						}
					}).start();
				}
			}
		});
	}

	/** GET CHECKOUT_RECORD?act=editrd&uid=&tcrid=&msg=; the reply {"result":"1"} means stored. */
	private boolean submit(String text) {
		String url = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_RECORD + "?act=editrd" + "&uid="
				+ HttpGetServerData.strUid + "&tcrid=" + info.getTcrid() + "&msg="
				+ HttpGetServerData.replaceSpecialCharacter(text);
		try {
			NetworkResult result = HttpGetServerData.getHttpURLConnection(url, 2);
			if (result != null && "1".equals(new JSONObject(result.getResult()).getString("result"))) {
				strNewMsg = text;
				return true;
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return false;
	}

	private void goBack() {
		Intent data = new Intent();
		data.putExtra("bool", false);
		setResult(31, data);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
