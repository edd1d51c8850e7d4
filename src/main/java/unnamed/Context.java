package unnamed;

/**
 * The caller's channel for finished requests. The queue calls it with the request map (the cookie)
 * once the request has succeeded or failed.
 */
public interface Context {
    /**
     * The queue swallows exceptions thrown here and keeps running.
     */
    public void notifyResult(Object cookie);
}
