package unnamed;

/**
 * The clip session history, registered as "event-history".
 */
public interface EventHistory {
    /**
     * Gives the subscription kept for the clip session id, or null.
     */
    public String getSubscription(String clipsessid);
}
