/*
 * Checks what TBTitleActivity does when it starts: the version check against StandIns.web, login
 * with stored credentials, the deep-link relay, and the device id it derives. next polls until the
 * title either starts an activity or shows an alert, so a test can tell the two outcomes apart,
 * and dialogTitle reads that alert. Before each test, the service version is 1 and no login is
 * stored.
 */
package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Hashing;

import host.StandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class TBTitleActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@After public void closeDialogs() { StandIns.closeDialogs(); }

	@Before
	public void device() {
		StandIns.device();
		// Version 1 is what the title accepts in j1; 2 makes it ask for an update.
		StandIns.web.setServiceVersion(1);
		// An empty stored login sends the title to account select.
		storeLogin("", "");
	}

	static void storeLogin(String email, String password) {
		// initialize binds AppConfig to the application before its stored email and password are
		// written.
		AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
		AppConfig.getInstance().setEmail(email);
		AppConfig.getInstance().setPassword(password);
	}

	/** Starts the title and returns the activity it opens next, or null when it shows a dialog. */
	static Intent next(Activity title) throws Exception {
		Intent[] next = new Intent[1];
		// The latest alert stays set until ShadowAlertDialog.reset, so a test that expects a
		// second dialog must reset first. When the alert wins, next[0] is still null.
		StandIns.waitFor(() -> (next[0] = shadowOf(title).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return next[0];
	}

	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void j1_titleShowsVersionAndChecksIt() throws Exception {
		TBTitleActivity title = Robolectric.buildActivity(TBTitleActivity.class).setup().get();
		assertEquals("Ver.1.0.0", ((TextView) title.findViewById(R.id.torebaVersion)).getText().toString());
		// With no stored login, the version check passes on to account select.
		assertEquals(TBAccountSelectActivity.class.getName(), next(title).getComponent().getClassName());

		StandIns.web.setServiceVersion(2);
		assertEquals(null, next(Robolectric.buildActivity(TBTitleActivity.class).setup().get()));
		assertEquals("Update required", dialogTitle());

		// With the web server stopped, the version check fails. The finally restarts the server
		// for the rest of the class.
		StandIns.web.stop();
		try {
			// reset drops the "Update required" alert, so next waits for the new one.
			ShadowAlertDialog.reset();
			assertEquals(null, next(Robolectric.buildActivity(TBTitleActivity.class).setup().get()));
			assertEquals("Connection error", dialogTitle());
		} finally {
			StandIns.web.start();
		}
	}

	@Test
	public void j2_storedLoginOpensServiceListOrIsClearedWhenRefused() throws Exception {
		int user = StandIns.web.addUser("j2@example.com", "secret");
		storeLogin("j2@example.com", "secret");
		Intent next = next(Robolectric.buildActivity(TBTitleActivity.class).setup().get());
		assertEquals(TBServiceListActivity.class.getName(), next.getComponent().getClassName());
		// A stored login that succeeds fills level with the user id and authKey with the server's
		// key.
		assertEquals(user, AppConfig.getInstance().level);
		assertEquals(StandIns.web.authKey(user), AppConfig.getInstance().authKey);

		storeLogin("j2@example.com", "wrong");
		next = next(Robolectric.buildActivity(TBTitleActivity.class).setup().get());
		assertEquals(TBAccountSelectActivity.class.getName(), next.getComponent().getClassName());
		// Reloads AppConfig before reading. The two values join to "" only when both were cleared.
		AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
		assertEquals("", AppConfig.getInstance().getEmail() + AppConfig.getInstance().getPassword());
	}

	@Test
	public void j5_deepLinkOpensTitle() {
		Activity link = Robolectric.buildActivity(TBWebLinkActivity.class).setup().get();
		assertEquals(TBTitleActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
		assertTrue(link.isFinishing());   // leaves no blank screen that opens the title again
	}

	@Test
	public void deviceIdFallsBackFromImeiToAndroidIdToAdvertisingId() throws Exception {
		ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		// With the IMEI readable, the userId is the MD5 hex digest of "toreba_" followed by the
		// IMEI.
		phone.setDeviceId("356938035643809");
		next(Robolectric.buildActivity(TBTitleActivity.class).setup().get());
		assertEquals(Hashing.digestHex("toreba_356938035643809", "MD5"), AppConfig.getInstance().userId);

		// Android 10 and later refuse the IMEI to apps.
		phone.setReadPhoneStatePermission(false);
		try {
			// With no IMEI permission, the ANDROID_ID is used in the same "toreba_" digest.
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
			next(Robolectric.buildActivity(TBTitleActivity.class).setup().get());
			assertEquals(Hashing.digestHex("toreba_a1b2c3", "MD5"), AppConfig.getInstance().userId);

			// With no ANDROID_ID either, the advertising id is used in the digest, and "_IDFA" is
			// appended.
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
			next(Robolectric.buildActivity(TBTitleActivity.class).setup().get());
			AppConfig session = AppConfig.getInstance();
			assertEquals(Hashing.digestHex("toreba_" + session.advertisingId, "MD5") + "_IDFA", session.userId);
			assertTrue(session.advertisingId.length() > 0);
		} finally {
			// The permission is restored even on failure, as later tests read the IMEI.
			phone.setReadPhoneStatePermission(true);
		}
	}
}
