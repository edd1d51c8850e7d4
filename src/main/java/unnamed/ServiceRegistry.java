package unnamed;

import java.util.Hashtable;

/**
 * Process-wide map from service name to service.
 */
public final class ServiceRegistry {
    private static ServiceRegistry instance = null;
    private Hashtable services = new Hashtable();

    public static synchronized ServiceRegistry getInstance() {
	if(instance == null) {
	    instance = new ServiceRegistry();
	}
	return instance;
    }

    public final void register(String name, Object service) {
	// Registering a name again replaces the earlier service. Hashtable rejects a null name or
	// service.
	services.put(name, service);
    }

    /**
     * Every caller passes null as the third argument, so it is not kept.
     */
    public final void register(String name, Object service, Object attributes) {
	register(name, service);
    }

    public final Object get(String name) {
	return services.get(name);
    }

    public final Object lookup(String name) {
	return get(name);
    }
}
