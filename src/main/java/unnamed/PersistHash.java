package unnamed;

/**
 * The persistent settings, registered as "PersistHashIntf". A missing key reads as null.
 */
public interface PersistHash {
    /**
     * PersistStore answers from memory, not from a fresh read of the record store.
     */
    public String getValue(String key);
}
