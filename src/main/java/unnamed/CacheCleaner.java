package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Deletes the local store's cached record stores when the property "Cache-Cleanup" is exactly
 * "true". The persistent settings and the history keep their stores open, and an open record store
 * can't be deleted, so theirs stay.
 */
final class CacheCleaner extends Thread {
    public final void run() {
	AppProperties properties = (AppProperties)ServiceRegistry.getInstance().get("PropertiesIntf");
	if(!"true".equals(properties.getProperty("Cache-Cleanup"))) {
	    return;
	}
	String[] names = RecordStore.listRecordStores();
	// listRecordStores gives null when the suite has no stores.
	for(int i = 0; names != null && i < names.length; i++) {
	    try {
		// A store that can't be deleted, such as an open one, is skipped and the rest go on.
		RecordStore.deleteRecordStore(names[i]);
	    } catch(Exception ex) {
	    }
	}
    }
}
