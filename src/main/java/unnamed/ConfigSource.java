package unnamed;

/**
 * The application's descriptor attributes, as every MIDlet already has them.
 */
public interface ConfigSource {
    /**
     * MIDlet already has this method, so AppMidlet implements it without code.
     */
    public String getAppProperty(String key);
}
