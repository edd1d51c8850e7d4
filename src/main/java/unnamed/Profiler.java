package unnamed;

import java.util.Hashtable;

/**
 * Counts the calls of each named step and adds up their time.
 */
public final class Profiler {
    private static Profiler instance = null;
    private Hashtable entries = new Hashtable();

    public static synchronized Profiler getInstance() {
	if(instance == null) {
	    instance = new Profiler();
	}
	return instance;
    }

    /**
     * Each entry holds the count and the total milliseconds.
     */
    public final synchronized void record(String name, long start, long end) {
	long[] entry = (long[])entries.get(name);
	if(entry == null) {
	    entry = new long[2];
	    entries.put(name, entry);
	}
	// Times come from the caller. For example, two calls of 5 and 7 ms leave the entry at {2, 12}.
	entry[0]++;
	entry[1] += end - start;
    }
}
