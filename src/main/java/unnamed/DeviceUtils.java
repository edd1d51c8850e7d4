package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * The device utilities, registered as "UtilsIntf.class.getName()".
 */
public final class DeviceUtils {
    private Random random = new Random();

    public final String randomId() {
	// The shift clears the sign bit, so the id is never negative: base-36 digits only, at most 13
	// characters.
	return Long.toString(random.nextLong() >>> 1, 36);
    }

    public final String timestampId() {
	return Long.toString(System.currentTimeMillis());
    }

    public final String getDeviceId() {
	return persistHash().getValue("did");
    }

    /**
     * The instance id that the service gave, or null before it gave one.
     */
    public final String getInstanceId() {
	return persistHash().getValue("iid");
    }

    public final long getFreeMemory() {
	return Runtime.getRuntime().freeMemory();
    }

    /**
     * A Series 40 phone with a screen at least 240 pixels wide: a Nokia that is not S60.
     */
    public final boolean isS40Hi() {
	return platform().startsWith("Nokia") && !isS60() && ScreenInfo.getWidth() >= 240;
    }

    public final boolean isS60() {
	String platform = platform();
	return platform.indexOf("S60") != -1 || platform.indexOf("Symbian") != -1;
    }

    public final void split(String text, String separator, Vector parts) {
	splitInto(text, separator, parts);
    }

    /**
     * Adds the parts of text between separators, empty ones included, to parts.
     */
    public final void splitInto(String text, String separator, Vector parts) {
	int start = 0;
	int end;
	// The separator must be non-empty, or indexOf matches at start every time.
	while((end = text.indexOf(separator, start)) != -1) {
	    parts.addElement(text.substring(start, end));
	    start = end + separator.length();
	}
	// The rest after the last separator is always added. For example, "a,,b" with "," gives "a",
	// "", "b", and "" gives one empty part.
	parts.addElement(text.substring(start));
    }

    public final PlatformInfo getPlatformInfo() {
	return new PlatformInfo();
    }

    public final Watchdog createWatchdog() {
	return new Watchdog();
    }

    public final Timeout createTimer() {
	return new Timeout();
    }

    private static PersistHash persistHash() {
	return (PersistHash)ServiceRegistry.getInstance().get("PersistHashIntf");
    }

    private static String platform() {
	// Prefixing "" turns a null platform into "null", so the startsWith and indexOf checks above
	// never throw.
	return "" + ((AppProperties)ServiceRegistry.getInstance().get("PropertiesIntf")).getPlatform();
    }
}
