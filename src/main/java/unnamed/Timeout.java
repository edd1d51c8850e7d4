package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer that tells its listener, with its token, when the time set by startTimer has run out.
 * Starting it again replaces the earlier start.
 */
public final class Timeout {
    /**
     * One timer thread serves every Timeout, so a slow onTimeout delays the others.
     */
    private static final Timer timer = new Timer();
    private Stoppable listener;
    private Object token;
    private TimerTask task = null;

    public final void setListener(Stoppable listener) {
	this.listener = listener;
    }

    public final void setToken(Object token) {
	this.token = token;
    }

    /**
     * Fires once; every caller passes a period of 0.
     */
    public final synchronized void startTimer(long delay, long period) {
	// Cancelling first keeps at most one task pending per Timeout.
	cancelTimer();
	task = new TimerTask() {
	    public void run() {
		// listener and token are read when the task fires, so setting them later changes who is
		// told.
		listener.onTimeout(token);
	    }
	};
	timer.schedule(task, delay);
    }

    public final synchronized void cancelTimer() {
	if(task != null) {
	    task.cancel();
	    task = null;
	}
    }
}
