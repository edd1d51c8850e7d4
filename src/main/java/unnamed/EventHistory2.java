package unnamed;

/**
 * The clip session history: subscriptions by clip session id, at most capacity of them, kept in a
 * record store. Nothing in this source records clip sessions, so it finds only what is stored.
 */
public final class EventHistory2 extends PersistStore implements EventHistory {
    public EventHistory2(int capacity) {
	// Set before open is called, since open stops loading at this many entries.
	this.capacity = capacity;
    }

    public final String getSubscription(String clipsessid) {
	return getValue(clipsessid);
    }
}
