/*
 * Base for what the play button runs on touch down (onPress) and on release (onRelease), each
 * given the crane service and the sound player.
 */
package com.solnovik.toreba.action;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;

public abstract class PlayAction {
	public abstract void onPress(CraneService service,TorebaSoundEffect sound);
	public abstract void onRelease(CraneService service,TorebaSoundEffect sound);
}
