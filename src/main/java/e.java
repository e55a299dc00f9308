import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The store of the user's details over RMS
 */
public class e {
	/**
	 * The open record store
	 */
	private RecordStore store = null;
	/**
	 * Enumeration of the store's records
	 */
	private RecordEnumeration enumeration = null;

	/**
	 * Creates the record store when it is missing
	 * @param name
	 */
	public void do__2(String name) throws RecordStoreException {
		RecordStore.openRecordStore(name, true).closeRecordStore();
	}

	/**
	 * Opens the record store
	 * @param name
	 */
	public void a(String name) throws RecordStoreException {
		store = RecordStore.openRecordStore(name, false);
	}

	/**
	 * Enumerates the records of the store
	 */
	public void for_() throws RecordStoreException {
		enumeration = store.enumerateRecords(null, null, false);
	}

	/**
	 * @return the next record of the enumeration, or null when there is none
	 */
	public byte[] try_() throws RecordStoreException {
		return enumeration.hasNextElement() ? enumeration.nextRecord() : null;
	}

	/**
	 * @param id
	 * @return the record of that id
	 */
	public byte[] a(int id) throws RecordStoreException {
		return store.getRecord(id);
	}

	/**
	 * Adds the string as a new record
	 * @param value
	 */
	public void if__2(String value) {
		byte[] bytes = value.getBytes();
		try {
			store.addRecord(bytes, 0, bytes.length);
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Closes the store
	 */
	public void do_() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
