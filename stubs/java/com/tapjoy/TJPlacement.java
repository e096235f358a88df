// Stand-in for the Tapjoy offer-wall SDK: a placement that never has content, so nothing is shown.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {

	public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
	}

	public void requestContent() {
	}

	public boolean isContentAvailable() {
		return false;
	}

	public boolean isContentReady() {
		return false;
	}

	public void showContent() {
	}
}
