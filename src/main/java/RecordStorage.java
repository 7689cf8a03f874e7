import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	public GameCore settings;
	public RecordStore recordStore = null;

	public byte[] data;

	public RecordStorage(GameCore core) {
		this.settings = core;
	}

	/**
	 * Opening with create set to true makes an empty "temp1" store if none exists.
	 */
	public final boolean hasRecords() {
		boolean decMap = false;
		try {
			recordStore = RecordStore.openRecordStore("temp1", true);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);
			if (re.hasNextElement() == true) {
				decMap = true;
			} else {
				decMap = false;
			}
			closeStore();
		} catch (RecordStoreException ore) {

		}
		return decMap;
	}

	public final void save() {
		data = new byte[1];
		try {
			// Only the low 8 bits are kept, so 300 is saved as 44.
			data[0] = (byte) (settings.settingToSave & 0xFF);

			if (hasRecords()) {
				// Deleting and recreating leaves exactly one record, so load reads the saved byte.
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
		} catch (RecordStoreException ore) {
			closeStore();
		}
	}

	public final void load() {
		try {
			recordStore = RecordStore.openRecordStore("temp1", true);
			data = new byte[1];
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);

			// On an empty store this throws a RecordStoreException, caught below, and
			// loadedSetting keeps its old value.
			int id = re.nextRecordId();
			data = recordStore.getRecord(id);
			settings.loadedSetting = (data[0] & 0xFF);
			System.out.println("lc.not====" + settings.loadedSetting);

			data = null;
			closeStore();
		} catch (RecordStoreException ore) {
			closeStore();
		}
	}

	/**
	 * The store must be closed first; hasRecords closes it before save calls this.
	 */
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
