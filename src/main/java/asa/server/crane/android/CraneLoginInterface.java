/*
 * Declares how an Android client logs in to the crane server and what it gets back. androidLogin
 * takes the user id, auth key, client type, language and callback, and returns a LoginInfo whose
 * service is then used for every crane action of that login.
 */
package asa.server.crane.android;

import java.io.Serializable;

/**
 * The crane server's login object, bound under the name "login" on the server's ORB. A client logs
 * in with its user id and auth key and hands in its own callback object, which the server calls
 * back (the ...Oneway methods) over the connection the client opened.
 */
public interface CraneLoginInterface
{
	/**
	 * clientType is 2 for this client. Throws one of CraneLoginException's subclasses when the
	 * login is refused.
	 */
	public LoginInfo androidLogin(int userId, String authKey, int clientType, String language, CraneClientInterface client) throws CraneLoginException;

	/**
	 * The login's result. It travels by value; the service in it is the server's remote object
	 * for this login.
	 */
	public static class LoginInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private CraneServiceInterface service;
		/**
		 * The four ints start at 0 and are set by whoever fills the result; SLoginInfo copies only
		 * these across a binder.
		 */
		public int userCoin;
		public int presentNum;
		public int stmOffset;
		public int cameraEnable;

		public LoginInfo(CraneServiceInterface service) {
			this.service = service;
		}

		public CraneServiceInterface getService() {
			return service;
		}

		public void setService(CraneServiceInterface service) {
			this.service = service;
		}
	}
}
