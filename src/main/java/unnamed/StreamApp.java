package unnamed;

/**
 * The stream service, registered as "StreamAppIntf".
 */
public interface StreamApp {
    public void setListener(ContentListener listener);

    public void play(MediaSource source, int handle);

    public RequestMap getStreamInfo();

    public int getBufferLevel(MediaSource source);

    public void clear();

    public void close();

    public RequestMap stream(RequestMap request);

    /**
     * In RequestQueue, true when the request failed and was not invalidated.
     */
    public boolean shouldRetry(RequestMap request);

    public void flush();

    public void setStorage(String storage);

    public String getStorage();

    public MediaInfo getMediaInfo();
}
