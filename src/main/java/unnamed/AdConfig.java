package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The local content store: content by local url. An rms:// url has a record store of its own,
 * named by Base64Encoder.resolveName. Any other url is kept in memory, shared by every instance
 * for the life of the program, as record stores are.
 */
public final class AdConfig {
    private static Hashtable memory = new Hashtable();

    public final void put(String localUrl, byte[] content) throws RecordStoreException {
	if(!localUrl.startsWith("rms://")) {
	    memory.put(localUrl, content);
	    return;
	}
	String name = Base64Encoder.resolveName(localUrl, false, null);
	try {
	    // Deleting first leaves exactly one record, so get, which reads the first record, sees the
	    // latest content. A store missing on the first write is not an error.
	    RecordStore.deleteRecordStore(name);
	} catch(RecordStoreNotFoundException ex) {
	}
	RecordStore store = RecordStore.openRecordStore(name, true);
	try {
	    store.addRecord(content, 0, content.length);
	} finally {
	    store.closeRecordStore();
	}
    }

    /**
     * Null when nothing is stored at the url.
     */
    public final byte[] get(String localUrl) {
	if(!localUrl.startsWith("rms://")) {
	    return (byte[])memory.get(localUrl);
	}
	// Any record store failure reads as null, including a missing store and an empty one, where
	// nextRecord throws.
	try {
	    RecordStore store = RecordStore.openRecordStore(Base64Encoder.resolveName(localUrl, false, null), false);
	    try {
		return store.enumerateRecords(null, null, false).nextRecord();
	    } finally {
		store.closeRecordStore();
	    }
	} catch(RecordStoreException ex) {
	    return null;
	}
    }
}
