/*
 * Drives the crane right while the button is held. Press records a tracking event, starts the
 * right sound with true and calls ufoRight. Release pauses that sound and calls ufoButtonUp.
 * Exceptions from the service calls are logged rather than passed on.
 */
package com.solnovik.toreba.action;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;

public class MoveRightAction extends PlayAction {


	@Override
	public void onPress(CraneService service,TorebaSoundEffect sound) {
                AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_PLAY_MOVE_RIGHT);
		sound.play(TorebaSoundEffect.seList.right,true);
		try {
			service.ufoRight();	
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	@Override
	public void onRelease(CraneService service,TorebaSoundEffect sound) {
		// Release must follow press so that the sound started on press gets paused.
		sound.pause(TorebaSoundEffect.seList.right);
		try {
			service.ufoButtonUp();	
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}
}
