package fm.cleao.utils;

/**
 * Thrown when the user cancels an operation.
 */
public class UserCanceledException extends Exception {

	/**
	 * @param message the message
	 */
	public UserCanceledException(String message) {
		// Callers can tell a user cancel apart from a real failure by this type.
		super(message);
	}
}
