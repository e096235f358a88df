// Stand-in for Firebase Instance ID: the service told when the push token changes (the stand-in token never does).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onTokenRefresh() {
	}
}
