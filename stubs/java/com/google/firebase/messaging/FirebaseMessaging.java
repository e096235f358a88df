// Stand-in for Firebase Cloud Messaging (its entry point FirebaseMessaging): topic subscriptions
// are kept in a set in memory.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

	/** The instance. */
	public static FirebaseMessaging getInstance() {
		return instance;
	}

	/** Subscribes to a topic. */
	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	/** Unsubscribes from a topic. */
	public void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}
}
