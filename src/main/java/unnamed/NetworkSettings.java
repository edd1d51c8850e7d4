/*
 * Gives one lazily made, shared instance whose getters return fixed millisecond budgets: 20 s and
 * 40 s watchdog timeouts, and 60 s and 120 s transfer times, the sync ones double.
 */
package unnamed;

/**
 * The watchdog timeouts and transfer budgets, in milliseconds.
 */
public final class NetworkSettings {
    private static NetworkSettings instance = null;

    /**
     * Synchronized so two threads can't make two instances.
     */
    public static synchronized NetworkSettings getInstance() {
	if(instance == null) {
	    instance = new NetworkSettings();
	}
	return instance;
    }

    public final int getTimeout() {
	return 20 * 1000;
    }

    public final int getSyncTimeout() {
	return 40 * 1000;
    }

    public final int getTransferTime() {
	return 60 * 1000;
    }

    public final int getSyncTransferTime() {
	return 120 * 1000;
    }
}
