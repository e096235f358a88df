/*
 * Shows the user's own invite code and lets them redeem someone else's code. On bind it asks the
 * server for the code on a background AsyncTask, then fills the views from the JSON reply. On a
 * non-zero reply code or an exception it shows an error dialog instead. The send button posts the
 * typed code the same way and maps the reply code to a message dialog. A shared non-cancelable
 * progress dialog covers each request. The fetched code is kept in inviteCode so the review button
 * can copy it to the clipboard before opening the app's store page.
 */
package com.solnovik.toreba;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovik.toreba.widget2.MessageDialog;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.ApiResponseParser.ApiResult;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;

import java.io.IOException;

import org.json.JSONObject;

public class TBInviteCodeActivity extends TBActivity {
	private AppConfig userSession = null;
	private ProgressDialog progressDialog = null;
	private Button reviewButton = null;
	private Button sendCodeButton = null;

	/**
	 * Set only after a successful load in showInviteCodeResult; until then the review button
	 * copies an empty string.
	 */
	private String inviteCode = "";

	//================================================================
	//super class override methods

	@Override
	protected void initialize() {
		setContentView(R.layout.tb_invite_code);

		userSession = AppConfig.getInstance();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getText(R.string.connecting));
		// Not cancelable, so it stays up until onPostExecute of the running request dismisses it.
		progressDialog.setCancelable(false);
	}

	@Override
	protected void bindViews() {
		reviewButton = (Button)findViewById(R.id.inviteReviewButton);
		reviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReviewPage();
			}
		});

		sendCodeButton = (Button)findViewById(R.id.inviteSendCodeButton);
		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = ((EditText)findViewById(R.id.inviteInputCode)).getText().toString();
				// The typed text is sent as-is, with the level turned into a string; nothing
				// checks for empty input here, so the server's reply code decides the outcome.
				sendInviteCode(userSession.level+"", userSession.userId, code);
			}
		});

		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs last so reviewButton and sendCodeButton are already assigned when the reply handler
		// changes their visibility.
		loadInviteCode(userSession.level + "", userSession.userId);
	}

	@Override
	protected void onResult(int requestCode, int resultCode, Intent data) {
		Logger.logInfo("activityResult");
	}

	private void loadInviteCode(String level, String userId){
		progressDialog.show();
		new AsyncTask<String,Integer,ApiResult>(){
			protected ApiResult doInBackground(String... params) {
				ApiResult result = null;
				try {
					// On IOException result stays null; showInviteCodeResult then throws on
					// result.code inside its try, and the catch shows the load error dialog.
					result = ApiClient.createInviteCode(params[0], params[1]);
				} catch (IOException e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute (ApiResult result) {
				// onPostExecute runs on the UI thread, so the dialog and views can be touched
				// here.
				handleResult(result);
			}

			protected void handleResult(ApiResult result){
				progressDialog.dismiss();
				showInviteCodeResult(result);
			}
		}.execute(level, userId);
	}

	private void showInviteCodeResult(ApiResult result){
		try {
			final TextView usedCodeView = (TextView)findViewById(R.id.inviteUsedCodeView);
			final EditText inputCodeView = (EditText)findViewById(R.id.inviteInputCode);
			// Code 0 is success: the body must hold a data object with a code string, or the
			// JSONException is caught below and shown as a load error.
			if(result.code == 0) {
				final JSONObject data = result.body.getJSONObject("data");
				// When data carries used_code, that code is shown in place of the input row, and
				// the text field and send button are hidden so no further code can be sent from
				// this screen.
				if(data.has("used_code")) {
					usedCodeView.setText(data.getString("used_code"));
					usedCodeView.setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.inviteInputCodeLabel)).setText(R.string.invite_used_code_message);
					inputCodeView.setVisibility(View.INVISIBLE);
					sendCodeButton.setVisibility(View.INVISIBLE);
				}
				final TextView ownCodeView = (TextView)findViewById(R.id.inviteGetCodeView);
				inviteCode = data.getString("code");
				ownCodeView.setText(inviteCode);
				reviewButton.setVisibility(View.VISIBLE);
			} else {
				// Only 101 and 102 get their own inline text; any other non-zero code keeps the
				// view's current text but still hides the review controls and shows the generic
				// dialog.
				switch(result.code){
					case 101:
						usedCodeView.setText(R.string.invite_code_play_count_error);
						break;
					case 102:
						usedCodeView.setText(R.string.invite_code_used_device_error);
						break;
					default :
						break;
				}
				usedCodeView.setTextSize(14.0f);
				reviewButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.inviteReviewButtonLabel).setVisibility(View.INVISIBLE);
				showGetCodeError();
			}
		}catch (Exception e){
			e.printStackTrace();
			Logger.logError(e.toString());
			showGetCodeError();
		}
	}

	private void sendInviteCode(String level, String userId, String code){
		progressDialog.show();
		new AsyncTask<String,Integer,ApiResult>(){
			protected ApiResult doInBackground(String... params) {
				ApiResult result = null;
				try {
					// Same null-on-IOException path as loadInviteCode; the catch in showSendResult
					// turns it into the generic send error dialog.
					result = ApiClient.checkInviteCode(params[0], params[1], params[2]);
				} catch (IOException e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute (ApiResult result) {
				handleResult(result);
			}

			protected void handleResult(ApiResult result){
				progressDialog.dismiss();
				showSendResult(result);
			}
		}.execute(level, userId, code);
	}

	private void showSendResult(ApiResult result){
		try{
			if(result.code != 0) {
				String errorMessage = "";
				// Each server code maps to one message, and 1 shares the generic send error text
				// with any unlisted code. For example, a reply code of 104 shows the max-limit
				// message.
				switch(result.code){
					case 1:
						errorMessage = getString(R.string.msg_error_set_invite_code);
						break;
					case 100:
						errorMessage = getString(R.string.msg_error_invite_code_nothing);
						break;
					case 101:
						errorMessage = getString(R.string.msg_error_invite_code_self_user);
						break;
					case 102:
						errorMessage = getString(R.string.msg_error_invite_code_mutual_invite);
						break;
					case 103:
						errorMessage = getString(R.string.msg_error_invite_code_used_user);
						break;
					case 104:
						errorMessage = getString(R.string.msg_error_invite_code_max_limit);
						break;
					case 105:
						errorMessage = getString(R.string.msg_error_invite_code_self_ip);
						break;
					case 106:
						errorMessage = getString(R.string.msg_error_invite_code_used_ip);
						break;
					case 107:
						errorMessage = getString(R.string.msg_error_invite_code_check_key_error);
						break;
					case 108:
						errorMessage = getString(R.string.msg_error_invite_code_self_device);
						break;
					case 109:
						errorMessage = getString(R.string.msg_error_invite_code_used_device);
						break;
					default :
						errorMessage = getString(R.string.msg_error_set_invite_code);
						break;
				}
				new MessageDialog(this, errorMessage, getString(R.string.close)).show();
			} else {
				// Success joins the completion title and body with a newline in one dialog; the
				// input row is left as it is.
				new MessageDialog(this, getString(R.string.invite_complete_title)+"\n"+getString(R.string.invite_complete), getString(R.string.close)).show();
			}
		} catch(Exception e){
			e.printStackTrace();
			Logger.logError(e.toString());
			new MessageDialog(this, getString(R.string.msg_error_set_invite_code), getString(R.string.close)).show();
		}
	}

	private void showGetCodeError(){
		new MessageDialog(this, getString(R.string.msg_error_get_invite_code), getString(R.string.close)).show();
	}

	private void openReviewPage(){
		// Below Honeycomb (API 11) only the deprecated text clipboard exists; both branches copy
		// inviteCode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			copyCodeLegacy();
		} else {
			copyCode(inviteCode);
		}
		// Opened only after the copy, via ACTION_VIEW, so any app that handles the store URL may
		// take it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solnovik.toreba"));
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	private void copyCodeLegacy(){
		((android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(inviteCode);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyCode(String code){
		android.content.ClipboardManager cm = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData.Item item = new ClipData.Item(code);
		// One plain-text MIME type and one item, labelled "data", form the clip that replaces the
		// current primary clip.
		String[] mimeType = new String[1];
		mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
		@SuppressWarnings("deprecation")
		ClipData cd = new ClipData("data",mimeType,item);
		cm.setPrimaryClip(cd);
	}
}
