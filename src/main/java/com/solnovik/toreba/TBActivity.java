/*
 * Serves as the base for every screen. It fixes the order of steps in onCreate, forwards each
 * lifecycle callback to an overridable hook, and provides helpers for dialogs, toasts and text
 * updates. It also tells apart leaving for another of its own activities from the user leaving the
 * app, and in the second case it calls onLeft and then onReturned on the next resume. Result code
 * 1 works as a shared close signal: finishOk sets it, and onActivityResult finishes a parent that
 * receives it, so a chain of screens can close together.
 */
package com.solnovik.toreba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.widget.CustomToast;

public abstract class TBActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult. activityName maps them to labels used only for
	 * logging.
	 */
	final int titleCode = 1;
	final int inputCode = 2;
	final int selectCode = 3;
	final int serviceCode = 4;
	final int spectateCode = 5;
	final int playCode = 6;
	final int tweetCode = 7;
	final int purchaseCode = 8;
	final int tutorialCode = 9;

	/**
	 * Set by both start methods and cleared in onUserLeaveHint, so a leave hint that follows an
	 * own start is not treated as the user leaving.
	 */
	private boolean launchingActivity = false;
	/**
	 * Set when the user left the app. The next onResume calls onReturned once and clears it.
	 */
	private boolean resumeNeeded = false;
	/**
	 * Created with the activity, so it is bound to the main thread's looper and posted runnables
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsFlyerLib.getInstance().startTracking(getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		// requestWindowFeature has to run before any content view is set, which is why it comes
		// before initialize, where subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initialize();
		// bindViews comes after initialize because it looks up views in the layout that initialize
		// sets.
		bindViews();
	}

	public void onStart() {
		super.onStart();
		onStarted();
	}

	public void onResume() {
		super.onResume();
		Adjust.onResume();
		onResumed();
		if (resumeNeeded) {
			onReturned();
			resumeNeeded = false;
		}
	}

	public void onRestart() {
		super.onRestart();
		onRestarted();
	}

	public void onPause() {
		super.onPause();
		Adjust.onPause();
		onPaused();
	}

	public void onStop() {
		super.onStop();
		onStopped();
	}

	public void onDestroy() {
		super.onDestroy();
		onDestroyed();
	}

	public void onClick(View v) {
		handleClick();
	}

	public void startActivity(final Intent intent) {
		launchingActivity = true;
		super.startActivity(intent);
	}

	public void startActivityForResult(final Intent intent, final int code) {
		Logger.logInfo("code : " + activityName(code));

		launchingActivity = true;
		super.startActivityForResult(intent, code);
	}

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Result code 1 comes from a child's finishOk. This screen finishes as well, but onResult
		// still runs.
		if (resultCode == 1) {
			finish();
		}
		Logger.logInfo("code : " + activityName(requestCode));

		onResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onUserLeaveHint() {
		if (launchingActivity) {
			onLeaveActivity();
		} else {
			onLeft();
			resumeNeeded = true;
		}
		launchingActivity = false;
	}

	/**
	 * The empty body turns off the back key on every screen that does not override it.
	 */
	public void onBackPressed() {

	}

	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onLandscape();
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			onPortrait();
		}
	}

	void initialize() {
	}

	void bindViews() {
	}

	void onStarted() {
	}

	private void onRestarted() {
	}

	void onResumed() {
	}

	private void onPaused() {
	}

	private void onStopped() {
	}

	void onDestroyed() {
	}

	void onLeft() {
	}

	void onReturned() {
	}

	private void onLeaveActivity() {
	}

	private void handleClick() {
	}

	void onResult(final int requestCode, final int resultCode, final Intent data) {
	}

	void onLandscape() {
	}

	void onPortrait() {
	}

	void finishWithResult(final int resultCode) {
		setResult(resultCode);
		finish();
	}

	void finishWithBundle(final int resultCode, final Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		finish();
	}

	Handler getHandler() {
		return this.handler;
	}

	void setTextById(final int id, final String text) {
		// Posting lets background threads change text. The view is looked up only when the
		// runnable runs.
		this.handler.post(new Runnable() {

			public void run() {
				((TextView) findViewById(id)).setText(text);
			}
		});
	}

	void showToast(final String message) {
		this.handler.post(new Runnable() {

			public void run() {
				CustomToast.show(getApplicationContext(), message);
			}
		});
	}

	void showDialog(final String title, final String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		showDialogWithListener(title, message, listener);
	}

	void showDialogWithListener(final String title, final String message,
			final DialogInterface.OnClickListener listener) {
		showFullDialog(title, message, getString(R.string.close),
				listener, "", null);
	}

	void showFullDialog(String title, String message, String close,
			DialogInterface.OnClickListener onClose, String rateit, DialogInterface.OnClickListener onRate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.icon);
		// The dialog is not cancelable, so only its buttons close it. The second button appears
		// only when onRate is given.
		builder.setCancelable(false);
		builder.setPositiveButton(close, onClose);
		if (onRate != null) {
			builder.setNegativeButton(rateit, onRate);
		}

		// Any exception from show is logged and not passed on.
		try {
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	String activityName(final int code) {
		String name = "";
		switch (code) {
		case titleCode:
			name += "ACTIVITY_TITLE";
			break;
		case inputCode:
			name += "ACTIVITY_INPUT";
			break;
		case selectCode:
			name += "ACTIVITY_SELECT";
			break;
		case serviceCode:
			name += "ACTIVITY_SERVICE";
			break;
		case spectateCode:
			name += "ACTIVITY_SPECTATE";
			break;
		case playCode:
			name += "ACTIVITY_PLAY";
			break;
		case tweetCode:
			name += "ACTIVITY_TWEET";
			break;
		case purchaseCode:
			name += "ACTIVITY_PURCHASE";
			break;
		case tutorialCode:
			name += "ACTIVITY_TUTORIAL";
			break;
		default:
			name += "ACTIVITY_NONE";
		}

		return name;
	}

	void hideSystemUi() {
		// The immersive sticky flag exists only from API 19, so older versions keep just the
		// fullscreen window flag set in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	boolean isInsideBounds(int w, int h, float x, float y) {
		// Edges count as inside: x == w or y == h returns true.
		return !(x < 0 || y < 0 || x > w || y > h);
	}

	public boolean isTablet(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// For example, 1080 x 1920 pixels at 480 dpi is 2.25 by 4 inches, a diagonal of about 4.59
		// inches, so this is not a tablet.
		double x = metrics.widthPixels / metrics.xdpi;
		double y = metrics.heightPixels / metrics.ydpi;
		double screenInches = Math.sqrt(x * x + y * y);
		if (screenInches > 6.0) {
			return true;
		}
		return false;
	}
	
	public void finishOk() {
		setResult(1);
		finish();
	}
}
