package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Receives each finished request with its body and puts the body into the local store at the
 * request's "localurl". A request without one, such as a ping, keeps nothing.
 */
public final class ContentListener {
    private AdConfig localStore;

    public ContentListener(AdConfig localStore) {
	this.localStore = localStore;
    }

    /**
     * A failed store write reaches the queue, which keeps it as the request's exception.
     */
    public final void contentReceived(RequestMap request, byte[] content) throws RecordStoreException {
	String localUrl = (String)request.get("localurl");
	if(localUrl != null) {
	    localStore.put(localUrl, content);
	}
    }
}
