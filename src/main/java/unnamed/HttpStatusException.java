package unnamed;

/**
 * An HTTP status other than 200, 206 or 416. The message is the status code.
 */
public final class HttpStatusException extends Exception {
    public HttpStatusException(String message) {
	super(message);
    }
}
