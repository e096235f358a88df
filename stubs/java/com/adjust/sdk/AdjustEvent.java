// Stand-in for the Adjust attribution SDK: an event to track, sent nowhere.
package com.adjust.sdk;

public class AdjustEvent {

	public AdjustEvent(String eventToken) {
	}
}
