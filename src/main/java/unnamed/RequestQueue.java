package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The one request queue ("the streamer"). A worker thread runs the queued requests in order over
 * HTTP, hands each body to the content listener and then each finished request to the caller's
 * Context. It is also the ping service and the stream service.
 */
public final class RequestQueue implements PingClient, StreamApp, ResultListener, Runnable {
    /**
     * The service's API root, from the "Base-Url" attribute. It ends with a slash.
     */
    public String baseUrl;
    private Context commChannel;
    private Vector requests = new Vector();
    private Vector pings = new Vector();
    private ContentListener listener = null;
    private RequestMap current = null;
    private String storage;

    public RequestQueue(Context commChannel, ConfigSource properties) {
	this.commChannel = commChannel;
	baseUrl = properties.getAppProperty("Base-Url");
	storage = ((AppProperties)ServiceRegistry.getInstance().get("PropertiesIntf")).getProperty("Sbuf");
	// The worker starts here, so requests enqueued right after construction already run.
	new Thread(this).start();
    }

    public final void enqueue(RequestMap request) {
	synchronized(requests) {
	    requests.addElement(request);
	    // Wakes the worker if it is waiting on an empty queue.
	    requests.notify();
	}
    }

    public final void run() {
	while(true) {
	    RequestMap request;
	    synchronized(requests) {
		// A loop, not an if: an interrupt or a wake with nothing queued goes back to waiting.
		while(requests.isEmpty()) {
		    try {
			requests.wait();
		    } catch(InterruptedException ex) {
		    }
		}
		// Taken inside the lock, so each request runs once, one at a time, in the order it was
		// enqueued.
		request = (RequestMap)requests.elementAt(0);
		requests.removeElementAt(0);
	    }
	    // Runs outside the lock, so callers can enqueue while a request is in progress.
	    execute(request);
	    // A failure of the caller's does not stop the queue.
	    try {
		commChannel.notifyResult(request);
	    } catch(Exception ex) {
	    }
	}
    }

    /**
     * Runs one request. What has arrived of the body is counted under "core.received", and a
     * failure is kept under "exception".
     */
    private void execute(RequestMap request) {
	HttpTransaction transaction = null;
	try {
	    transaction = new HttpTransaction();
	    // kept so that the watchdog path can close it
	    request.put("core.transaction", transaction);
	    transaction.begin(this, request);
	    String method = (String)request.get("httpmethod");
	    // GET is used when the request names no method.
	    transaction.execute((String)request.get("remoteurl"), 0, 0, method == null ? "GET" : method,
		    (byte[])request.get("content"), request);
	    ByteArrayOutputStream body = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int count;
	    while((count = transaction.read(buffer, 0, buffer.length)) != -1) {
		// Checked after each read, so close() on the current stream stops it at the next chunk,
		// and nothing of its body is stored.
		if("true".equals(request.get("invalid"))) {
		    throw new StreamException("transaction no longer valid");
		}
		body.write(buffer, 0, count);
		// Updated after each chunk so getBufferLevel can read progress from another thread.
		request.put("core.received", new Long(body.size()));
	    }
	    // Only reached when the whole body has arrived without an exception.
	    if(listener != null) {
		listener.contentReceived(request, body.toByteArray());
	    }
	} catch(Exception ex) {
	    // Every failure, the listener's included, is kept in the map instead of thrown, and the
	    // caller is still notified.
	    request.put("exception", ex);
	} finally {
	    // Removed before close, so a later watchdog call finds nothing to close.
	    request.remove("core.transaction");
	    if(transaction != null) {
		transaction.close2();
	    }
	}
    }

    /**
     * The watchdog path: the transaction of the request given as token is stuck, so it is closed.
     */
    public final void complete(Object token) {
	Transactional transaction = (Transactional)((RequestMap)token).get("core.transaction");
	// Null once execute has finished with this request.
	if(transaction != null) {
	    transaction.close2();
	}
    }

    public final void send(String id, String path) {
	RequestMap ping = new RequestMap();
	ping.put("cmd", "ping");
	ping.put("event-id", id);
	ping.put("remoteurl", baseUrl + path);
	synchronized(pings) {
	    // Held until flush. send does not wake the worker.
	    pings.addElement(ping);
	}
    }

    public final void flush() {
	synchronized(pings) {
	    // Pings go to the queue in the order they were sent. Holding the lock keeps a send from
	    // slipping in between the copy and the clear.
	    for(int i = 0; i < pings.size(); i++) {
		enqueue((RequestMap)pings.elementAt(i));
	    }
	    pings.removeAllElements();
	}
    }

    public final void setListener(ContentListener listener) {
	this.listener = listener;
    }

    /**
     * The source's body goes to "mem://stream-" + handle.
     */
    public final void play(MediaSource source, int handle) {
	RequestMap request = new RequestMap();
	request.put("cmd", "sstart");
	request.put("remoteurl", source.url);
	request.put("localurl", "mem://stream-" + handle);
	// Set before enqueue, so getBufferLevel and close act on this stream even before it starts.
	current = request;
	enqueue(request);
    }

    public final RequestMap getStreamInfo() {
	return current;
    }

    /**
     * The percent of the source received, 0 when it is not the current stream or its length is
     * not known.
     */
    public final int getBufferLevel(MediaSource source) {
	RequestMap stream = current;
	Long received = (stream == null) ? null : (Long)stream.get("core.received");
	if(received == null || !source.url.equals(stream.get("remoteurl"))) {
	    return 0;
	}
	// http.filelen is parsed as a decimal whenever core.received is set. For example, 300 of 1200
	// bytes gives 25, rounded down.
	long length = Long.parseLong((String)stream.get("http.filelen"));
	return (length > 0) ? (int)(received.longValue() * 100 / length) : 0;
    }

    public final void clear() {
	current = null;
    }

    public final void close() {
	RequestMap stream = current;
	if(stream != null) {
	    // Marks the map itself. The worker sees the mark at its next read, and shouldRetry then
	    // refuses the request.
	    stream.put("invalid", "true");
	}
    }

    /**
     * Enqueues a copy of a finished request's fields, without its results ("exception", http.*)
     * or its core.* entries, and returns the copy.
     */
    public final RequestMap stream(RequestMap request) {
	RequestMap copy = new RequestMap();
	Enumeration keys = request.keys();
	while(keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    // "invalid" is copied too, so a copy of a closed stream stops at its first read.
	    if(!key.startsWith("core.") && !key.startsWith("http.") && !key.equals("exception")) {
		copy.put(key, request.get(key));
	    }
	}
	enqueue(copy);
	return copy;
    }

    public final boolean shouldRetry(RequestMap request) {
	// A request stopped through close() is never retried, even though it failed.
	return request.get("exception") != null && !"true".equals(request.get("invalid"));
    }

    public final void setStorage(String storage) {
	this.storage = storage;
    }

    public final String getStorage() {
	return storage;
    }

    /**
     * The device's first audio/ and video/ content types, or null when it lists none.
     */
    public final MediaInfo getMediaInfo() {
	String[] types = ((AppProperties)ServiceRegistry.getInstance().get("PropertiesIntf")).getContentTypes();
	if(types == null || types.length == 0) {
	    return null;
	}
	MediaInfo info = new MediaInfo();
	// Walks backwards so the first matching type in the list is the one kept.
	for(int i = types.length - 1; i >= 0; i--) {
	    if(types[i].startsWith("audio/")) {
		info.audioCodec = types[i];
	    } else if(types[i].startsWith("video/")) {
		info.videoCodec = types[i];
	    }
	}
	return info;
    }

    /**
     * The folder url of item id's files: under the key's thumbs CDN url, else under the service's
     * file api.
     */
    public final String buildBaseUrl(String id, String cdnKey) {
	// Index 2 is the thumbs CDN. With no CDN url, id "c1" gives baseUrl + "api/file/c1/".
	String base = ServiceClient.getInstance().getCdnUrl(2, cdnKey);
	if(base == null) {
	    base = baseUrl + "api/file/";
	}
	return base + id + "/";
    }
}
