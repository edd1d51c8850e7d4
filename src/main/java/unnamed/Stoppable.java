package unnamed;

/**
 * Told by a watchdog or a timer that its time ran out.
 */
public interface Stoppable {
    /**
     * With Timeout, this is called on the shared timer thread, not the caller's.
     */
    public void onTimeout(Object token);
}
