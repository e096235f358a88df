// Stand-in for Firebase Cloud Messaging (its messaging entry point, named a): topic subscriptions
// are kept in a set in memory.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class a {

	private static final a instance = new a();

	private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

	/** The instance. */
	public static a a() {
		return instance;
	}

	/** Subscribes to a topic. */
	public void a(String topic) {
		topics.add(topic);
	}

	/** Unsubscribes from a topic. */
	public void b(String topic) {
		topics.remove(topic);
	}
}
