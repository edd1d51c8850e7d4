package unnamed;

/**
 * Enqueues a request after a short wait, again until the queue takes it, unless background retries
 * are off (RequestQueue2).
 */
public final class RetryThread extends Thread {
    private RequestQueue queue;
    private RequestMap request;

    public RetryThread(RequestQueue queue, RequestMap request) {
	this.queue = queue;
	this.request = request;
    }

    public final void run() {
	while(true) {
	    try {
		// Any exception, such as an interrupted sleep, waits again and repeats the enqueue.
		// Otherwise the request is enqueued at most once.
		Thread.sleep(1000);
		if(RequestQueue2.getInstance().isRetryEnabled()) {
		    queue.enqueue(request);
		}
		return;
	    } catch(Exception ex) {
	    }
	}
    }
}
