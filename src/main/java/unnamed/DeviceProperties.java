/*
 * Sets up the MIDlet's shared services and supplies app properties to the rest of the code. start
 * seeds built-in defaults, registers this object under several interface names in the
 * ServiceRegistry singleton, opens the "jigseehash" persistent store and registers it, then
 * creates and starts the loaders, monitor and crash reporter. getProperty checks the built-in
 * table before the MIDlet descriptor. start must run before getProperty, getVersion or toString,
 * because it sets midlet and registry.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class DeviceProperties implements AppProperties {
    private ServiceRegistry registry;
    private Hashtable properties = new Hashtable();
    private MIDlet midlet;

    private String keyData = "000000462858ef4b44aa03e30df9706e6f631529e7fd59c4ed507563d9a2ee1d47e1a8c9666221867ca33d7f129d2dd11b5e056870d0ad39a5bba13f9ce1157f4a7cb302bb5d04f774612777";

    /**
     * A value in the built-in table wins over the descriptor, so "Use-Cdn" reads "true" whatever
     * the descriptor says; only keys missing from the table fall through to midlet.getAppProperty.
     */
    public final String getProperty(String key) {
	String value = (String)properties.get(key);
	if(value == null) {
	    value = midlet.getAppProperty(key);
	}
	return value;
    }

    public final void start(MIDlet midlet) {
	properties.put("Use-Cdn", "true");
	properties.put("Cache-Cleanup", "false");
	properties.put("Sbuf", "file");
	properties.put("Sbuf-Pref", "file");
	
	// Must be set before any getProperty call that misses the table.
	this.midlet = midlet;
	this.registry = ServiceRegistry.getInstance();

	Display.getDisplay(midlet);
	registry.register("DisplayIntf", this);
	registry.register("ExitIntf", this);
	registry.register("PropertiesIntf", this);
	registry.register("PlatformIntf", this);
	registry.register("LogDisplayIntf", this);
	registry.register("NotifIntf", this);

	PersistStore store = new PersistStore();
	store.open("jigseehash");
	String did = "0";
	// If reading "did" throws, did stays "0" and the default is written back below.
	try {
	    did = store.get("did");
	} catch(Exception ex) {
	}

	// Writes only the "0" default; an existing non-zero id is left as it is.
	if(did.equals("0")) {
	    store.put("did", did);
	}
	registry.register("PersistHashIntf", store);

	// stores the encoded built-in key data under "jk"
	String encodedToken = Base64Encoder.encryptWithDefaultKey(keyData);
	
	store.set("jk", encodedToken);

	SettingsLoader loader = new SettingsLoader();
	loader.load();

	EventHistory2 history = new EventHistory2(50);
	history.open("event-history");
	registry.register("event-history", history);

	CacheCleaner cacheCleaner = new CacheCleaner();
	cacheCleaner.start();

	NetworkMonitor monitor = new NetworkMonitor();
	monitor.start();

	ThumbLoader thumbLoader = new ThumbLoader();
	thumbLoader.start();

	ChannelLoader channelLoader = new ChannelLoader();
	channelLoader.start();

	ClipLoader clipLoader = new ClipLoader();
	clipLoader.start();

	AdLoader adLoader = new AdLoader();
	adLoader.start();

	ConfigLoader configLoader = new ConfigLoader();
	configLoader.start();

	CrashReporter crashReporter = new CrashReporter();
	crashReporter.start();
    }

    public final String getPlatform() {
	return System.getProperty("microedition.platform");
    }

    public final String[] getContentTypes() {
	return Manager.getSupportedContentTypes(null);
    }

    public final String getSystemProperty(String key) {
	return System.getProperty(key);
    }

    public final String getVersion() {
	return getProperty("MIDlet-Version");
    }

    public final String toString() {
	return registry.toString() + "-" + properties.toString();
    }
}
