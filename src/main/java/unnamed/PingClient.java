package unnamed;

/**
 * The ping service, registered as "PingIntf". Pings are kept until they are flushed.
 */
public interface PingClient {
    /**
     * Only queued. Nothing is sent until flush hands the pings to the request queue.
     */
    public void send(String id, String path);

    public void flush();
}
