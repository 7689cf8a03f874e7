/*
 * Persists one setting byte in the record store "temp1" and reads it back into the engine. save
 * writes engine.settingToSave, load sets engine.loadedSetting from the first enumerated record,
 * and hasRecords reports whether the store holds anything. Each method opens the store into the
 * shared recordStore field and closes it before returning normally.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	public GameCore engine;
	public RecordStore recordStore = null;

	public byte[] data;

	public RecordStorage(GameCore engine) {
		this.engine = engine;
	}

	public final boolean hasRecords() {
		boolean has = false;
		try {
			recordStore = RecordStore.openRecordStore("temp1", true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			if (re.hasNextElement() == true) {
				has = true;
			} else {
				has = false;
			}
			closeStore();
		} catch (RecordStoreException e) {

		}
		return has;
	}

	public final void save() {
		data = new byte[1];
		try {
			// Only the low 8 bits are kept, so 300 is stored as 44.
			data[0] = (byte) (engine.settingToSave & 0xFF);

			if (hasRecords()) {
				// Deleting the whole store before adding leaves a single record, so load reads the
				// latest value; hasRecords already closed the store, which deletion requires.
				deleteStore();
				recordStore = RecordStore.openRecordStore("temp1", true);

				recordStore.addRecord(data, 0, data.length);

				closeStore();
			} else {
				recordStore = RecordStore.openRecordStore("temp1", true);

				recordStore.addRecord(data, 0, data.length);

				closeStore();
			}
			data = null;
		} catch (NullPointerException npe) {
		} catch (RecordStoreException e) {
			closeStore();
		}
	}

	public final void load() {
		try {
			recordStore = RecordStore.openRecordStore("temp1", true);
			data = new byte[1];
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);

			int id = re.nextRecordId();
			data = recordStore.getRecord(id);
			// Masking undoes sign extension: a stored byte of 0xFF reads back as 255, not -1.
			engine.loadedSetting = (data[0] & 0xFF);
			System.out.println("lc.not====" + engine.loadedSetting);

			data = null;
			closeStore();
		} catch (RecordStoreException e) {
			closeStore();
		}
	}

	private static void deleteStore() {
		try {
			RecordStore.deleteRecordStore("temp1");
		} catch (RecordStoreException ex) {
			System.err.println(ex.getMessage());
		}
		return;
	}

	private void closeStore() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}
}
