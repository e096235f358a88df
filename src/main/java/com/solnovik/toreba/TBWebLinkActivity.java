/*
 * Opens TBTitleActivity and closes itself as soon as it starts, so any launch of it ends on the
 * title screen.
 */
package com.solnovik.toreba;

import android.content.Intent;

import com.solnovik.toreba.util.Logger;

/**
 * タイトル画面を開くActivity
 *
 */
public class TBWebLinkActivity extends TBActivity {


	/*
	 ************************************
	 *
	 *            イベント
	 *
	 ************************************
	 */

	@Override
	protected void initialize() {
		Logger.logInfo("create");
	}

	@Override
	protected void bindViews() {
		Logger.logInfo("layout");
	}

	@Override
	protected void onStarted() {
		Logger.logInfo("load");

		// Opens the title screen, then leaves.
		Intent resultIntent = new Intent(getApplicationContext(), TBTitleActivity.class);
		startActivity(resultIntent);
		finish();
	}
}
