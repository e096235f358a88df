/*
 * Press only records a tracking event. Release plays the coin sound and calls getUfoCredit, so
 * nothing reaches the service until the finger lifts.
 */
package com.solnovik.toreba.action;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;

public class StartAction extends PlayAction {

	@Override
	public void onPress(CraneService service,TorebaSoundEffect sound) {
            AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_START);
	}

	@Override
	public void onRelease(CraneService service,TorebaSoundEffect sound) {
		// Unlike the move actions, this passes false and never pauses the sound afterwards.
		sound.play(TorebaSoundEffect.seList.coin,false);
		try {
			service.getUfoCredit();	
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}
}
