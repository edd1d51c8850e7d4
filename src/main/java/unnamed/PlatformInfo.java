package unnamed;

/**
 * What the device says of itself in "microedition.platform".
 */
public final class PlatformInfo {
    /**
     * True when the platform is missing or names an emulator.
     */
    public final boolean isEmulator() {
	String platform = System.getProperty("microedition.platform");
	// The match ignores case, so "Emulator" and "EMULATOR" count too.
	return platform == null || platform.toLowerCase().indexOf("emulator") != -1;
    }
}
