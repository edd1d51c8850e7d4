package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the settings that ship in the jar, the key=value lines of /settings.txt, into the
 * persistent settings. Lines that start with # are comments.
 */
public final class SettingsLoader {
    public final void load() {
	PersistStore store = (PersistStore)ServiceRegistry.getInstance().get("PersistHashIntf");
	try {
	    // A missing /settings.txt gives null here, and the catch below then ends the load with
	    // nothing stored.
	    InputStream in = getClass().getResourceAsStream("/settings.txt");
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    int b;
	    while((b = in.read()) != -1) {
		bytes.write(b);
	    }
	    in.close();
	    Vector lines = new Vector();
	    // Splits on \n alone. The trim below removes the \r of CRLF lines.
	    new DeviceUtils().splitInto(new String(bytes.toByteArray(), "UTF-8"), "\n", lines);
	    for(int i = 0; i < lines.size(); i++) {
		String line = ((String)lines.elementAt(i)).trim();
		int equals = line.indexOf('=');
		// equals > 0 skips lines without a key. The value may be empty or hold more = signs:
		// "a=b=c" stores "b=c" under "a".
		if(equals > 0 && !line.startsWith("#")) {
		    store.put(line.substring(0, equals), line.substring(equals + 1));
		}
	    }
	} catch(Exception ex) {
	}
    }
}
