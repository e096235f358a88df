/*
 * Tests the invite screen against the StandIns web server. send() opens the screen as a given
 * user, waits for that user's own code to load, submits a code and returns the text of the message
 * dialog that answers. The users are provided by TBServiceListActivityTest.loggedIn.
 */
package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.widget2.MessageDialog;

import host.StandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TBInviteCodeActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@After public void closeDialogs() { StandIns.closeDialogs(); }
	@Before public void device() { StandIns.device(); }

	/** Opens the invite screen as the user, sends the code and returns the result message. */
	private static String send(int user, String code) throws Exception {
		AppConfig.getInstance().level = user;
		Activity a = Robolectric.buildActivity(TBInviteCodeActivity.class).setup().get();
		// The code arrives asynchronously, and an empty view means it has not loaded yet.
		StandIns.waitFor(() -> ((TextView) a.findViewById(R.id.inviteGetCodeView)).length() > 0);
		assertEquals(StandIns.web.inviteCode(user), ((TextView) a.findViewById(R.id.inviteGetCodeView)).getText().toString());
		((EditText) a.findViewById(R.id.inviteInputCode)).setText(code);
		a.findViewById(R.id.inviteSendCodeButton).performClick();
		Dialog[] shown = new Dialog[1];
		// Only a shown MessageDialog ends the wait, so any other dialog on the way is passed over.
		StandIns.waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof MessageDialog && shown[0].isShowing());
		// The reset keeps the next send() from picking up this dialog again.
		ShadowDialog.reset();
		return ((TextView) shown[0].findViewById(R.id.dialog_message)).getText().toString();
	}

	@Test
	public void j8_ownCodeShownAndFriendsCodeAccepted() throws Exception {
		TBServiceListActivityTest.loggedIn("friend8@example.com");
		// The friend's user number is read before the second login replaces it.
		int friend = AppConfig.getInstance().level;
		int me = TBServiceListActivityTest.loggedIn("me8@example.com");
		int coins = StandIns.web.coins(me);
		assertEquals("Invite code accepted\nYour bonus has been added.", send(me, StandIns.web.inviteCode(friend)));
		// Accepting the code adds 5 coins to the user who entered it.
		assertEquals(coins + 5, StandIns.web.coins(me));
	}

	@Test
	public void inviteCodeRefusalsShowTheirMessages() throws Exception {
		int a = TBServiceListActivityTest.loggedIn("a9@example.com");
		int b = TBServiceListActivityTest.loggedIn("b9@example.com");
		int c = TBServiceListActivityTest.loggedIn("c9@example.com");
		assertEquals("This invite code does not exist.", send(a, "NOSUCHCODE"));
		assertEquals("You cannot use your own invite code.", send(a, StandIns.web.inviteCode(a)));
		// b uses a's code, which sets up both refusals below: a may not use b's code back, and b
		// may not use a second code.
		send(b, StandIns.web.inviteCode(a));
		assertEquals("You cannot use the code of a user who used yours.", send(a, StandIns.web.inviteCode(b)));
		assertEquals("You have already used an invite code.", send(b, StandIns.web.inviteCode(c)));
	}
}
