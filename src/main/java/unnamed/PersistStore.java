package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value settings kept in a record store, one record a key. The store stays open while the
 * program runs.
 */
public class PersistStore implements PersistHash {
    /**
     * At most this many entries are loaded.
     */
    protected int capacity = Integer.MAX_VALUE;
    private RecordStore store = null;
    private Hashtable values = new Hashtable();
    private Hashtable recordIds = new Hashtable();

    /**
     * Loads the record store, creating it when it is missing. If it can't be had, values are kept
     * for this run only.
     */
    public final void open(String name) {
	// If a step fails, the entries loaded so far stay. If the store could not be opened, store
	// stays null and every later put fails its write quietly.
	try {
	    store = RecordStore.openRecordStore(name, true);
	    RecordEnumeration records = store.enumerateRecords(null, null, false);
	    // Records past capacity stay in the store but are not loaded, so a later put of one of
	    // their keys adds a second record.
	    while(records.hasNextElement() && values.size() < capacity) {
		int id = records.nextRecordId();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		String key = in.readUTF();
		values.put(key, in.readUTF());
		recordIds.put(key, new Integer(id));
	    }
	} catch(Exception ex) {
	}
    }

    public final String getValue(String key) {
	return (String)values.get(key);
    }

    /**
     * Unlike getValue, this throws when the key is absent.
     */
    public final String get(String key) {
	String value = getValue(key);
	if(value == null) {
	    throw new NoSuchElementException(key);
	}
	return value;
    }

    public final void set(String key, String value) {
	put(key, value);
    }

    /**
     * Keeps the value and writes it through to the record store. If the write fails, the value is
     * kept for this run only.
     */
    public final synchronized void put(String key, String value) {
	// The memory value is set first, so getValue sees it even when the write below fails. A null
	// key or value throws from the Hashtable before anything is written.
	values.put(key, value);
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeUTF(key);
	    out.writeUTF(value);
	    byte[] record = bytes.toByteArray();
	    Integer id = (Integer)recordIds.get(key);
	    if(id == null) {
		// The new record id is kept so the next put of this key overwrites it instead of adding
		// another record.
		recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
	    } else {
		store.setRecord(id.intValue(), record, 0, record.length);
	    }
	} catch(Exception ex) {
	}
    }
}
