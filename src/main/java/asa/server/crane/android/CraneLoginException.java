/*
 * Defines the checked exceptions for a refused crane login as one base class with a static nested
 * subclass for each reason. A caller can catch a single reason, or catch every refusal through the
 * base type. Because each subclass extends the base, a catch list must name the subclasses before
 * CraneLoginException, or those catches are never reached.
 */
package asa.server.crane.android;

/**
 * Why a login was refused. The server throws one of the nested kinds; CraneLoginHelper turns each
 * into its result code.
 */
public class CraneLoginException extends Exception
{
	/**
	 * Exceptions are Serializable, so each class in this family pins its own version id at 1.
	 */
	private static final long serialVersionUID = 1L;

	public CraneLoginException() {
	}

	public CraneLoginException(String message) {
		super(message);
	}

	/** The auth key is no longer valid. */
	public static class AuthExpireException extends CraneLoginException
	{
		private static final long serialVersionUID = 1L;

		public AuthExpireException() {
		}

		public AuthExpireException(String message) {
			super(message);
		}
	}

	/** The user is logged in already. */
	public static class AlreadyLoginException extends CraneLoginException
	{
		private static final long serialVersionUID = 1L;

		public AlreadyLoginException() {
		}

		public AlreadyLoginException(String message) {
			super(message);
		}
	}

	/** No such user. */
	public static class UnknownUserException extends CraneLoginException
	{
		private static final long serialVersionUID = 1L;

		public UnknownUserException() {
		}

		public UnknownUserException(String message) {
			super(message);
		}
	}

	/** The auth key does not match the user. */
	public static class InvalidPasswordException extends CraneLoginException
	{
		private static final long serialVersionUID = 1L;

		public InvalidPasswordException() {
		}

		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	/** Any other refusal of this user. */
	public static class CraneUserException extends CraneLoginException
	{
		private static final long serialVersionUID = 1L;

		public CraneUserException() {
		}

		public CraneUserException(String message) {
			super(message);
		}
	}
}
