package unnamed;

import java.util.Hashtable;

/**
 * A request: its fields, and once it has run, its results. It is also the cookie of its own retry.
 */
public class RequestMap extends Hashtable {
}
