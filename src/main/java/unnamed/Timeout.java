package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer that tells its listener, with its token, when the time set by startTimer has run out.
 * Starting it again replaces the earlier start.
 */
public final class Timeout {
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
     * A period of 0 fires once; a larger one fires again every period milliseconds.
     */
    public final synchronized void startTimer(long delay, long period) {
	cancelTimer();
	task = new TimerTask() {
	    public void run() {
		listener.onTimeout(token);
	    }
	};
	if(period > 0) {
	    timer.schedule(task, delay, period);
	} else {
	    timer.schedule(task, delay);
	}
    }

    public final synchronized void cancelTimer() {
	if(task != null) {
	    task.cancel();
	    task = null;
	}
    }
}
