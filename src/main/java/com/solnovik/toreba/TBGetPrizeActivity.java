/*
 * Shows a prize screen whose title comes from the SERVICE_NAME extra and whose picture is loaded
 * from a fixed file path on external storage. Two close buttons animate on press and release and
 * finish the screen on release. The back key also finishes it, in place of the base class's empty
 * handler.
 */
package com.solnovik.toreba;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.widget.URLImageView;

public class TBGetPrizeActivity extends TBActivity {

	@Override
	protected void initialize() {
		setContentView(R.layout.get_prize);
	}

	@Override
	protected void bindViews() {

		findViewById(R.id.closeButton).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN plays the pressed animation. ACTION_UP plays the release animation,
				// finishes, and then falls through into default, which only breaks. Returning
				// false leaves the event unconsumed, so the view still handles it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					findViewById(R.id.closeButton).startAnimation(
							AnimationUtils.loadAnimation(TBGetPrizeActivity.this, R.anim.button_pressed));
					break;
				case MotionEvent.ACTION_UP:
					findViewById(R.id.closeButton).startAnimation(
							AnimationUtils.loadAnimation(TBGetPrizeActivity.this, R.anim.button_release));
					Logger.logInfo("onClick");
					finish();
				default:
					break;
				}

				return false;
			}
		});
		
		findViewById(R.id.closeButtonBottom).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					findViewById(R.id.closeButtonBottom).startAnimation(
							AnimationUtils.loadAnimation(TBGetPrizeActivity.this, R.anim.button_pressed));
					break;
				case MotionEvent.ACTION_UP:
					findViewById(R.id.closeButtonBottom).startAnimation(
							AnimationUtils.loadAnimation(TBGetPrizeActivity.this, R.anim.button_release));
					Logger.logInfo("onClick");
					finish();
				default:
					break;
				}

				return false;
			}
		});

		((TextView) findViewById(R.id.prize_title)).setText(getIntent().getSerializableExtra("SERVICE_NAME").toString());

		String prizeImagePath = Environment.getExternalStorageDirectory().getPath() + "/" + "toreba_prizeImage.jpg";
		((URLImageView) findViewById(R.id.prizeDetailView)).setURI(prizeImagePath);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
