package unnamed;

/**
 * Tells its Stoppable once when an armed period runs out. It arms nothing until it is started,
 * and nothing after shutdown.
 */
public final class Watchdog {
    private Timeout timer = new Timeout();
    private long timeout;
    private boolean running = false;

    public final void init(Stoppable stoppable, long timeout, Object token) {
	timer.setListener(stoppable);
	timer.setToken(token);
	this.timeout = timeout;
    }

    public final synchronized void start() {
	// This only marks the watchdog as running. The timer is first armed by restart or rearm.
	running = true;
    }

    /**
     * Arms for the given time, once; the set timeout is kept for rearm.
     */
    public final synchronized void restart(long time) {
	if(running) {
	    timer.startTimer(time, 0L);
	}
    }

    public final void rearm() {
	restart(timeout);
    }

    /**
     * Cancels the pending timeout but keeps running, so a rearm arms again.
     */
    public final void disarm() {
	timer.cancelTimer();
    }

    public final void setTimeout(long timeout) {
	this.timeout = timeout;
    }

    public final synchronized void shutdown() {
	running = false;
	// After this, restart does nothing until start is called again.
	timer.cancelTimer();
    }
}
