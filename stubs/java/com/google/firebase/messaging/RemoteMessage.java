// Stand-in for Firebase Cloud Messaging: a received push message - its sender, a notification
// (title, body; none when both are null) and a data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final Notification notification;
	private final Map<String, String> data;

	public RemoteMessage(String from, String title, String body, Map<String, String> data) {
		this.from = from;
		this.notification = (title == null && body == null) ? null : new Notification(title, body);
		this.data = (data == null) ? new HashMap<String, String>() : data;
	}

	/** The sender. */
	public String getFrom() {
		return from;
	}

	public Notification getNotification() {
		return notification;
	}

	public Map<String, String> getData() {
		return data;
	}

	public static class Notification {

		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		/** The title. */
		public String getTitle() {
			return title;
		}

		/** The body. */
		public String getBody() {
			return body;
		}
	}
}
