package unnamed;

/**
 * Holds the switch for background retries (RetryThread). Retries are on until they are turned off.
 */
public final class RequestQueue2 {
    private static RequestQueue2 instance = null;
    /**
     * Once off, retries stay off: nothing here turns them back on.
     */
    private boolean retryEnabled = true;

    public static synchronized RequestQueue2 getInstance() {
	if(instance == null) {
	    instance = new RequestQueue2();
	}
	return instance;
    }

    public final synchronized void disableRetry() {
	retryEnabled = false;
    }

    public final synchronized boolean isRetryEnabled() {
	return retryEnabled;
    }
}
