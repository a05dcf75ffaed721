/*
 * Checked exception built only from a message and a cause, and catchable through the shared
 * abstract parent.
 */
package we.cmmn.exception;

/**
 * 세션이 없거나 종료된 경우
 */
public class SessionException extends AbstractException {

	private static final long serialVersionUID = 1L;

	public SessionException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
