import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The store of the user's details over RMS
 */
public class UserStore {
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
	public void create(String name) throws RecordStoreException {
		RecordStore.openRecordStore(name, true).closeRecordStore();
	}

	/**
	 * Opens the record store
	 * @param name
	 */
	public void open(String name) throws RecordStoreException {
		store = RecordStore.openRecordStore(name, false);
	}

	/**
	 * Enumerates the records of the store
	 */
	public void enumerate() throws RecordStoreException {
		enumeration = store.enumerateRecords(null, null, false);
	}

	/**
	 * @return the next record of the enumeration, or null when there is none
	 */
	public byte[] nextRecord() throws RecordStoreException {
		return enumeration.hasNextElement() ? enumeration.nextRecord() : null;
	}

	/**
	 * @param id
	 * @return the record of that id
	 */
	public byte[] getRecord(int id) throws RecordStoreException {
		return store.getRecord(id);
	}

	/**
	 * Adds the string as a new record
	 * @param value
	 */
	public void addRecord(String value) {
		byte[] bytes = value.getBytes();
		try {
			store.addRecord(bytes, 0, bytes.length);
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * Closes the store
	 */
	public void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
