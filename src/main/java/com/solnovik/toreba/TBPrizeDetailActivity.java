/*
 * Shows one prize: its name picked by language, a service name, and a large image loaded from the
 * server. It reads LANG, ITEM_DATA and SERVICE_NAME from the starting intent, and each must be
 * present because each is dereferenced directly. Two close buttons play a press animation on touch
 * down and finish the screen on touch up.
 */
package com.solnovik.toreba;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TorebaUrls;
import com.solnovik.toreba.widget.URLImageView;

import ocg.database.data.ItemData;

public class TBPrizeDetailActivity extends TBActivity {

	//================================================================
	//super class override methods

	@Override
	protected void initialize() {
		setContentView(R.layout.tb_prize_detail);
	}

	@Override
	protected void bindViews() {
		findViewById(R.id.closeButton).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// Returns false so the touch is not consumed; finish runs on ACTION_UP even if the
				// finger moved off the button.
				switch( e.getAction() ) {
				case MotionEvent.ACTION_DOWN:
					TBPrizeDetailActivity.this.findViewById(R.id.closeButton).startAnimation(
							AnimationUtils.loadAnimation(TBPrizeDetailActivity.this, R.anim.button_pressed));
					break;
				case MotionEvent.ACTION_UP:
					TBPrizeDetailActivity.this.findViewById(R.id.closeButton).startAnimation(
							AnimationUtils.loadAnimation(TBPrizeDetailActivity.this, R.anim.button_release));
					Logger.logInfo("onClick");
					finish();
					break;
				}
				return false;
			}
		});

		// Same press and release handling as the top close button, applied to the bottom one.
		findViewById(R.id.closeButtonBottom).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch( e.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						TBPrizeDetailActivity.this.findViewById(R.id.closeButtonBottom).startAnimation(
								AnimationUtils.loadAnimation(TBPrizeDetailActivity.this, R.anim.button_pressed));
						break;
					case MotionEvent.ACTION_UP:
						TBPrizeDetailActivity.this.findViewById(R.id.closeButtonBottom).startAnimation(
								AnimationUtils.loadAnimation(TBPrizeDetailActivity.this, R.anim.button_release));
						Logger.logInfo("onClick");
						finish();
						break;
				}
				return false;
			}
		});
		String language = getIntent().getSerializableExtra("LANG").toString();

		ItemData item = (ItemData)getIntent().getSerializableExtra("ITEM_DATA");
		// Only "ja" picks the main name; every other language code uses the English name.
		if("ja".equals(language)){
			((TextView)findViewById(R.id.prize_title)).setText(item.getName());
		} else {
			((TextView)findViewById(R.id.prize_title)).setText(item.getName_en());
		}
		((TextView)findViewById(R.id.prize_detail)).setText(getIntent().getSerializableExtra("SERVICE_NAME").toString());


		URLImageView prizeDetailImage = (URLImageView) findViewById(R.id.prizeDetailView);
		// For language "en" and item id 42 the URL is baseUrl followed by "en/image/prize/42/l/".
		prizeDetailImage.setURL(TorebaUrls.baseUrl + language + "/image/prize/" + item.getId() + "/l/");
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
