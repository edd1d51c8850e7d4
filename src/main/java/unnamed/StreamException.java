package unnamed;

/**
 * A failed read of a transaction's stream.
 */
public final class StreamException extends Exception {
    /**
     * RequestQueue throws this when the stream is closed during a read.
     */
    public StreamException(String message) {
	super(message);
    }
}
