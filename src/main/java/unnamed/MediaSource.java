package unnamed;

/**
 * What the caller wants played.
 */
public final class MediaSource {
    /**
     * getBufferLevel matches this against the current stream's remoteurl.
     */
    public final String url;

    public MediaSource(String url) {
	this.url = url;
    }
}
