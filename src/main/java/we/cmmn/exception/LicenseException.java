/*
 * An AbstractException subtype whose three constructors (none, message, message with cause) pass
 * their arguments unchanged to the parent.
 */
package we.cmmn.exception;

public class LicenseException extends AbstractException {

    private static final long serialVersionUID = 7823576130416841845L;

    public LicenseException() {
        super();
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
