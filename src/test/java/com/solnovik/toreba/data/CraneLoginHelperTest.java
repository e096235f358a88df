package com.solnovik.toreba.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import asa.server.crane.android.CraneLoginException;
import asa.server.crane.android.CraneLoginInterface;

import com.solnovik.toreba.service.NoOpCraneService;
import com.solnovik.toreba.util.ServerConnection;

import host.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.orb.ORBRuntimeException;

@RunWith(RobolectricTestRunner.class)
public class CraneLoginHelperTest {

	/**
	 * Runs one login through a fresh helper whose server throws the given refusal, asserts that
	 * loginInfo is the same object afterwards, and returns the code.
	 */
	private static int code(Throwable refusal) {
		CraneLoginHelper helper = new CraneLoginHelper(new NoOpCraneService());
		CraneLoginInterface.LoginInfo before = helper.loginInfo;
		int code = helper.login((CraneLoginInterface) (user, key, type, language, client) -> {
			// Unchecked refusals are thrown as they are; anything else is cast to the checked
			// CraneLoginException that the interface declares.
			if (refusal instanceof RuntimeException) throw (RuntimeException) refusal;
			throw (CraneLoginException) refusal;
		}, 1, "key", "en", null);
		assertSame(before, helper.loginInfo);
		return code;
	}

	/** Each refusal the server throws gives its result code, and the login info stays as it was. */
	@Test
	public void refusalsGiveTheirCodes() {
		assertEquals(2, code(new CraneLoginException.AuthExpireException()));
		assertEquals(2, code(new CraneLoginException.AlreadyLoginException()));
		assertEquals(3, code(new CraneLoginException.UnknownUserException()));
		assertEquals(4, code(new CraneLoginException.InvalidPasswordException()));
		assertEquals(5, code(new CraneLoginException.CraneUserException()));
		// An ORB runtime failure gets its own code, 6, while any other runtime exception falls to
		// 5, the same code as CraneUserException.
		assertEquals(6, code(new ORBRuntimeException(new RuntimeException(), "lost")));
		assertEquals(5, code(new IllegalStateException()));
	}

	/** Against the crane stand-in: an unknown user, a wrong key, no user id, and a good login. */
	@Test
	public void serverConnectionLogins() throws Exception {
		StandIns.start();
		try {
			// System.nanoTime keeps the address distinct between calls, so addUser gets a new
			// account each time.
			int user = StandIns.web.addUser("l" + System.nanoTime() + "@b.c", "pw");
			ServerConnection connection = new ServerConnection();
			assertEquals(3, connection.login(999999, "key", "en", "127.0.0.1:18200"));
			assertEquals(4, connection.login(user, "wrong", "en", "127.0.0.1:18200"));
			assertEquals(1, connection.login(0, "key", "en", "127.0.0.1:18200"));
			assertEquals(0, connection.login(user, StandIns.web.authKey(user), "en", "127.0.0.1:18200"));
			// After the good login the connection holds a login service, which
			// ReserveControllerTest uses for reserve and cancelReserve.
			assertNotSame(null, connection.getLoginService());
			connection.disconnect();
		} finally {
			StandIns.stop();
		}
	}
}
