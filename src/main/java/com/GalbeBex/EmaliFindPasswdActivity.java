package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Recover the password by e-mail: the user enters the account's protection e-mail, the server
 * checks it and answers in the response envelope. On "ok" the screen shows the answer and returns
 * (result 14); otherwise it shows the answer and stays.
 */
public class EmaliFindPasswdActivity extends Activity {
	private EditText mailEditText = null;
	private String strMail = "";
	private String strResult = null;
	private ProgressDialog loadingProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.email_find_passwd);
		mailEditText = (EditText) findViewById(R.id.findPasswdMailEditText);
		loadingProgressDialog = new ProgressDialog(this);
		loadingProgressDialog.setMessage(getString(R.string.submiting));
		loadingProgressDialog.setCancelable(true);

		((ImageView) findViewById(R.id.backEmailFindPasswd)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.findPasswdMailButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				strMail = mailEditText.getText().toString().trim();
				if (strMail.equals("")) {
					mailEditText.setError(getString(R.string.protectemail));
				} else if (!CheckUserInfo.isEmail(strMail)) {
					mailEditText.setError(getString(R.string.mailformaterror));
				} else {
					loadingProgressDialog.show();
					new Thread(new Runnable() {
						public void run() {
							findPasswdFuction();
						}
					}).start();
				}
			}
		});
	}

	// Worker thread: posts the mail; the handler shows the answer.
	private void findPasswdFuction() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mail", strMail));
		params.add(new BasicNameValuePair("hl", GlobalVariables.languageTag));
		strResult = null;
		try {
			NetworkResult network = HttpGetServerData.postServerData(
					GlobalVariables.HTTP_URL + "user_find_password_mail.php", params, 0);
			if (network != null)
				strResult = network.getResult();
		} catch (IOException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingProgressDialog.isShowing())
				loadingProgressDialog.cancel();
			if (strResult == null)
				return;
			List<Map<String, Object>> list = FillList.getData(new ArrayList<Map<String, Object>>(), strResult, 0);
			if (list.size() > 0) {
				Toast.makeText(EmaliFindPasswdActivity.this, list.get(0).get("responseResult").toString(),
						Toast.LENGTH_LONG).show();
				if ("ok".equals(list.get(0).get("response").toString())) {
					setResult(14);
					finish();
				}
			}
		}
	};
}
