/*
 * A play action whose press and release do nothing, so touches on the button have no effect while
 * it is set.
 */
package com.solnovik.toreba.action;

import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;

public class EmptyAction extends PlayAction {

	@Override
	public void onPress(CraneService service,TorebaSoundEffect sound) {
	}

	@Override
	public void onRelease(CraneService service,TorebaSoundEffect sound) {
		
	}
}
