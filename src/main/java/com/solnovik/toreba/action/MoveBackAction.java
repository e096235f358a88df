/*
 * Drives the crane backward while the button is held. Press records a tracking event, starts the
 * right sound with true and calls ufoBack. Release pauses that sound and calls ufoButtonUp.
 * Exceptions from the service calls are printed and logged, not passed to the caller.
 */
package com.solnovik.toreba.action;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;

public class MoveBackAction extends PlayAction {

	@Override
	public void onPress(CraneService service,TorebaSoundEffect sound) {
                AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_MOVE_BACK);
		// This is the same sound used for moving right; onRelease pauses it.
		sound.play(TorebaSoundEffect.seList.right,true);
		try {
			service.ufoBack();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	public void onRelease(CraneService service,TorebaSoundEffect sound) {
		sound.pause(TorebaSoundEffect.seList.right);
		try {
			service.ufoButtonUp();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

}
