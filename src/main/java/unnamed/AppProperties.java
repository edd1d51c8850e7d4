package unnamed;

/**
 * The properties service, registered as "PropertiesIntf".
 */
public interface AppProperties {
    public String getProperty(String key);

    public String getPlatform();

    public String getVersion();

    /**
     * RequestQueue.getMediaInfo accepts null or an empty array here.
     */
    public String[] getContentTypes();
}
