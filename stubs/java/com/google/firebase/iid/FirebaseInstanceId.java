// Stand-in for Firebase Instance ID: the push token is a random id made once per process and kept in memory.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString();

	/** The instance. */
	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** This app instance's push token. */
	public String getToken() {
		return token;
	}
}
