/*
 * Fills an editor with the invitation text and keeps a remaining-character counter. On share it
 * checks the text and the stored token before posting on a pool thread. The outcome comes back to
 * the main thread through the handler, which re-enables the button. It then either finishes with
 * result 20 or shows a failure toast so the user can retry.
 */
package com.GalbeBex.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalbeBex.R;
import com.GalbeBex.SetUpWeibo;
import com.GalbeBex.ShowDialog;
import com.GalbeBex.ThreadManager;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

/**
 * "Tell friends" on Weibo (request 20 from Operation): the invitation text, editable up to 140
 * characters, posted with the token SetUpWeibo restores; with no valid token the user is told the
 * app is not authorised. Always returns result 20.
 */
public class WeiboShareActivity extends Activity {
	private static final int MAX_LENGTH = 140;
	private EditText contentEditText;
	private TextView counterTextView;
	private Button shareButton;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. what 1 means
	 * posted; anything else means failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			shareButton.setEnabled(true);
			if (msg.what == 1) {
				ShowDialog.toastContent(WeiboShareActivity.this, getString(R.string.shareweibosuccess));
				setResult(20);
				finish();
			} else {
				ShowDialog.toastContent(WeiboShareActivity.this, getString(R.string.shareweibofail));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_share);
		contentEditText = (EditText) findViewById(R.id.share_content);
		counterTextView = (TextView) findViewById(R.id.share_word_counter);
		shareButton = (Button) findViewById(R.id.xinlangButton);
		contentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGTH) });
		// The length filter caps input at 140, so the counter never goes below 0. For example, 120
		// characters shows 20.
		contentEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				counterTextView.setText(String.valueOf(MAX_LENGTH - s.length()));
			}
		});
		// Set after the watcher is added, so the counter shows the default text's remaining count
		// from the start.
		contentEditText.setText(getString(R.string.smscontent));
		((ImageView) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(20);
				finish();
			}
		});
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String text = contentEditText.getText().toString().trim();
				// The trimmed text is both checked and posted, so text of only spaces counts as
				// empty.
				if (text.isEmpty()) {
					ShowDialog.toastContent(WeiboShareActivity.this, getString(R.string.contentnull));
				} else if (new SetUpWeibo(WeiboShareActivity.this).weiboShare() != 1) {
					ShowDialog.toastContent(WeiboShareActivity.this, getString(R.string.errcode_deny));
				} else {
					// Stays disabled until the handler answers, so a second tap cannot post twice.
					shareButton.setEnabled(false);
					ThreadManager.threadPool.execute(new Runnable() {
						public void run() {
							int what = 1;
							try {
								Weibo.getInstance().update(text);
							} catch (WeiboException e) {
								what = 0;
							}
							handler.sendEmptyMessage(what);
						}
					});
				}
			}
		});
	}
}
