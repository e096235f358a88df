/*
 * Runs the shared login and registration flow for the account screens. login shows a progress
 * dialog and sends the credentials and device details on a background AsyncTask, then
 * handleLoginResult acts on the reply on the UI thread. On success the credentials and the
 * returned auth key go into the AppConfig session and the service list opens. Every failure shows
 * the same error dialog. initialize must run before login so that session and progressDialog
 * exist.
 */
package com.solnovik.toreba;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.appsflyer.AppsFlyerLib;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.widget2.MessageDialog;

import java.io.IOException;

import org.json.JSONObject;

public abstract class TBAccountActivity extends TBActivity {

	private AppConfig session = null;
	private MessageDialog progressDialog = null;

	/**
	 * Carries the inputs into the background task and brings the server reply back. response stays
	 * null when the request threw an IOException.
	 */
	private class LoginRequest {
		boolean createAccount;
		String email;
		String password;
		ApiResponseParser.ApiResult response;
	}

	@Override
	void initialize() {
		Logger.logInfo("create");
		this.session = AppConfig.getInstance();
		this.progressDialog = new MessageDialog(this);
	}

	void login(final boolean createAccount, final String email, final String password) {
		Logger.logInfo("login");
		
		try {
			// If progressDialog is null, the NullPointerException is caught and a new dialog is
			// made and shown.
			if (!this.progressDialog.isShowing()) {
				this.progressDialog.show();
			}
		} catch (NullPointerException e) {
			this.progressDialog = new MessageDialog(this);
			this.progressDialog.show();
		}
		
		LoginRequest request = new LoginRequest();
		request.createAccount = createAccount;
		request.email = email;
		request.password = password;
		request.response = null;

		AsyncTask<LoginRequest, Void, LoginRequest> processLogin = new AsyncTask<LoginRequest, Void, LoginRequest>() {
			
			
			protected LoginRequest doInBackground(LoginRequest... params) {
				Logger.logInfo("doInBackground : " + params[0].createAccount);
				
				// createAccount picks register over login. Both send the same device fields.
				if (params[0].createAccount) {
					try {
						params[0].response = ApiClient.register(params[0].email, params[0].password, "" + session.getVersionCode(), session.userId, session.getRegistrationId(), "" + Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.DEVICE, session.advertisingId, session.macAddress, AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
					} catch (IOException e) {
						Logger.logError("ERROR 01");
					}
				} else {
					try {
						params[0].response = ApiClient.login(params[0].email, params[0].password, "" + session.getVersionCode(), session.userId, session.getRegistrationId(), "" + Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.DEVICE, session.advertisingId, session.macAddress, AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
					} catch (IOException e) {
						Logger.logError("ERROR 02");
					}
				}
				
				
				return params[0];
			}

			// Runs on the UI thread after doInBackground, so the dialog can be dismissed and the
			// next screen started here.
			protected void onPostExecute(LoginRequest params) {
				Logger.logInfo("onPostExecute");
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				handleLoginResult(params);
			}
		};

		processLogin.execute(request);
	}

	private void handleLoginResult(final LoginRequest request) {
		Logger.logInfo("loginResult");

		try {
			// A null response from a failed request throws here, and the catch below shows the
			// error dialog too.
			if (request.response.code != 0) {
				// error
				this.session.setEmail("");
				this.session.setPassword("");
				// Because the stored email and password were just cleared, TBAccountInputActivity
				// will not fill in its fields next time.
				showLoginErrorDialog();
			} else {
				// A missing data object throws before anything is stored. A missing user_id or
				// auth_key throws after email and password are already saved.
				JSONObject data = request.response.body.getJSONObject("data");
				this.session.setEmail(request.email);
				this.session.setPassword(request.password);
				this.session.level = data.getInt("user_id");
				this.session.authKey = data.getString("auth_key");

				startActivity(new Intent(getApplicationContext(), TBServiceListActivity.class));
				// finish takes the login screen off the back stack behind the service list.
				finish();
				Logger.logDebug("email : " + this.session.getEmail());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
			showLoginErrorDialog();
		}
	}

	protected void showLoginErrorDialog() {
		Logger.logInfo("showToLoginErrorDialog");
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		showFullDialog(getString(R.string.error), getString(R.string.cant_login_com_error), getString(R.string.ok), listener, "", null);
	}
}
