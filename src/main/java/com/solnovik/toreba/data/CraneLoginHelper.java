/*
 * Logs a user in to the crane server through a login interface passed in as a plain Object, keeps
 * the login info it returns, and turns each kind of failure into a small integer result code.
 */
package com.solnovik.toreba.data;

import asa.server.crane.android.CraneLoginException;
import asa.server.crane.android.CraneLoginInterface;

import com.solnovik.toreba.util.Logger;

import remote.orb.ORBRuntimeException;

public class CraneLoginHelper
{
	public CraneLoginInterface.LoginInfo loginInfo;
	private CraneLoginInterface craneLogin;

	public CraneLoginHelper(TBCraneService service){
		this.loginInfo = new CraneLoginInterface.LoginInfo(service);
	}

	/**
	 * Returns 0 on success, 3 for an unknown user, 4 for a bad password, 6 for an ORB runtime
	 * error, 5 for other crane user errors or any other throwable, and 2 for any other crane login
	 * failure.
	 */
	public int login(Object login, int userId, String authKey, String language, TBCraneClient client) {
		Logger.logInfo("setCraneLoginInterface");
		this.craneLogin = (CraneLoginInterface)login;

		Logger.logInfo("setCraneLoginInterface");

		int code = 2;
		try {
			this.loginInfo = this.craneLogin.androidLogin(userId, authKey, 2, language, client);
			code = 0;
		} catch (CraneLoginException.AuthExpireException e) {
			// code stays 2
		} catch (CraneLoginException.AlreadyLoginException e) {
			// code stays 2
		} catch (CraneLoginException.UnknownUserException e) {
			code = 3;
		} catch (CraneLoginException.InvalidPasswordException e) {
			code = 4;
		} catch (CraneLoginException.CraneUserException e) {
			code = 5;
		} catch (ORBRuntimeException e) {
			e.printStackTrace();
			code = 6;
		} catch (Throwable e) {
			e.printStackTrace();
			code = 5;
		}

		return code;
	}
}
