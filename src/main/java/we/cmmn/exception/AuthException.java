/*
 * Checked exception built only from a message and a cause, under the shared abstract parent.
 */
package we.cmmn.exception;

/**
 * 권한이 없는 경우
 */
public class AuthException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public AuthException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
