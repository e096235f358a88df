/*
 * Lets the user pick camera quality: the high button stores true and the low button false through
 * AppConfig.setCameraMode, and either one then closes the screen.
 */
package com.solnovik.toreba;

import android.view.View;

import com.solnovik.toreba.util.AppConfig;

public class TBSelectQualityActivity extends TBActivity {

	//================================================================
	//super class override methods

	@Override
	protected void initialize() {
		setContentView(R.layout.tb_select_quality);
	}

	@Override
	protected void bindViews() {
		findViewById(R.id.resolution_button_high).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.getInstance().setCameraMode(true);
				finish();
			}
		});

		findViewById(R.id.resolution_button_low).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.getInstance().setCameraMode(false);
				finish();
			}
		});

	}
}
