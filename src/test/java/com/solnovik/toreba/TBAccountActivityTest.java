/*
 * Robolectric tests of the account screens against the StandIns servers: choosing a device
 * account, registering and logging in by e-mail, and the error dialog shown for a refused login.
 * Each test runs on a fresh StandIns device with an empty stored login. next() waits until a login
 * attempt ends, either in a started screen or in an alert dialog.
 */
package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solnovik.toreba.util.AppConfig;

import host.StandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TBAccountActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	/**
	 * Runs after each test, so a dialog left open does not carry over into the next test.
	 */
	@After public void closeDialogs() { StandIns.closeDialogs(); }

	@Before
	public void device() {
		StandIns.device();
		// Stores an empty e-mail and password, so each test starts without a saved login.
		TBTitleActivityTest.storeLogin("", "");
	}

	/** Waits for the screen the login opens, or null when it shows the login-error dialog. */
	private static Intent next(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// The lambda records the started intent as it polls; when the dialog appears first,
		// next[0] stays null.
		StandIns.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return next[0];
	}

	@Test
	public void j3_googleAccountsListedAndRegistered() throws Exception {
		Activity a = Robolectric.buildActivity(TBAccountSelectActivity.class).setup().get();
		RadioGroup group = a.findViewById(R.id.radioGroup);
		// There are two accounts on the device, and the one picked below is at index 1.
		assertEquals(2, group.getChildCount());
		assertEquals("player.two@gmail.com", ((RadioButton) group.getChildAt(1)).getText().toString());

		a.findViewById(R.id.tosbtn).performClick();
		// The terms button opens a web address ending in the terms-of-service path, and the input
		// button opens the e-mail screen.
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/support/terms/service"));
		a.findViewById(R.id.input_account).performClick();
		assertEquals(TBAccountInputActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		((RadioButton) group.getChildAt(1)).setChecked(true);
		((CheckBox) a.findViewById(R.id.createAccountBox)).setChecked(true);
		a.findViewById(R.id.nextButton).performClick();
		assertEquals(TBServiceListActivity.class.getName(), next(a).getComponent().getClassName());
		assertTrue(StandIns.web.checkAuth(AppConfig.getInstance().level, AppConfig.getInstance().authKey));
		assertEquals("player.two@gmail.com", AppConfig.getInstance().getEmail());
	}

	private static Activity input(String email, String password, boolean register) {
		Activity a = Robolectric.buildActivity(TBAccountInputActivity.class).setup().get();
		((EditText) a.findViewById(R.id.loginMailAddress)).setText(email);
		((EditText) a.findViewById(R.id.loginPassword)).setText(password);
		((CheckBox) a.findViewById(R.id.createAccountBox)).setChecked(register);
		a.findViewById(R.id.nextButton).performClick();
		return a;
	}

	@Test
	public void j4_registerThenLogIn() throws Exception {
		assertEquals(TBServiceListActivity.class.getName(), next(input("j4@example.com", "pass", true)).getComponent().getClassName());
		int user = AppConfig.getInstance().level;
		// Clearing the level before the plain login shows that logging in restores the same user
		// number from the server.
		AppConfig.getInstance().level = 0;
		assertEquals(TBServiceListActivity.class.getName(), next(input("j4@example.com", "pass", false)).getComponent().getClassName());
		assertEquals(user, AppConfig.getInstance().level);
		assertEquals("pass", AppConfig.getInstance().getPassword());
	}

	@Test
	public void j4_emptyPasswordAndRefusedLoginShowTheLoginError() throws Exception {
		StandIns.web.addUser("refused@example.com", "right");
		// An empty password fails like a wrong one: no screen starts and the same message shows.
		assertEquals(null, next(input("refused@example.com", "", false)));
		assertEquals("Could not log in. Check the e-mail address, the password and the network.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Without the reset, the older dialog would satisfy next() at once.
		ShadowAlertDialog.reset();
		assertEquals(null, next(input("refused@example.com", "wrong", false)));
		assertEquals("Could not log in. Check the e-mail address, the password and the network.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither failed login saved an e-mail.
		assertEquals("", AppConfig.getInstance().getEmail());
	}
}
