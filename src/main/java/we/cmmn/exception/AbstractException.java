/*
 * Checked base exception whose three constructors pass straight to Exception, so callers can catch
 * the framework's exceptions as one type.
 */
package we.cmmn.exception;

/**
 * 프레임워크 예외의 부모
 */
public abstract class AbstractException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractException() {
		super();
	}

	public AbstractException(String message) {
		super(message);
	}

	public AbstractException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
