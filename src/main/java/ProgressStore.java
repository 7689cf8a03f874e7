/*
 * Saves and restores one byte of engine state in the "temp2" record store. saveProgress writes
 * engine.indexToSave into a four-byte record, deleting the store first when it already has records
 * so that only one record remains. loadProgress reads the first enumerated record into
 * engine.wbIndex. Each method opens the shared store field and closes it before it returns.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProgressStore {
	public GameCore engine;
	public RecordStore store = null;
	public byte[] buffer;

	public ProgressStore(GameCore engine) {
		this.engine = engine;
	}

	/**
	 * 判断存储档案中是否有记录
	 * 
	 * @return 有记录时传回 true
	 */
	public final boolean hasRecords() {
		boolean has = false;
		try {
			store = RecordStore.openRecordStore("temp2", true);
			RecordEnumeration en = store.enumerateRecords(null, null, false);
			has = en.hasNextElement();
			closeStore();
		} catch (RecordStoreException e) {
		}
		return has;
	}
	
	/**
	 * 存入纪录
	 */
	public final void saveProgress() {
		buffer = new byte[4];
		try {
			// Only the low 8 bits are kept, so 300 is stored as 44 and reads back in the range 0
			// to 255.
			buffer[0] = (byte) (engine.indexToSave & 0xFF);
			if (hasRecords()) {
				deleteStore();
				store = RecordStore.openRecordStore("temp2", true);

				store.addRecord(buffer, 0, buffer.length);
				closeStore();
			} else {
				store = RecordStore.openRecordStore("temp2", true);

				store.addRecord(buffer, 0, buffer.length);
				closeStore();
			}
			buffer = null;
		} catch (NullPointerException e) {
		} catch (RecordStoreException e) {
			closeStore();
		}
	}

	/**
	 * 读入纪录
	 */
	public final void loadProgress() {
		try {
			store = RecordStore.openRecordStore("temp2", true);
			buffer = new byte[4];
			RecordEnumeration en = store.enumerateRecords(null, null, false);
			// On an empty store this throws InvalidRecordIDException, a RecordStoreException, so
			// wbIndex is left unchanged.
			int id = en.nextRecordId();
			buffer = store.getRecord(id);
			// & 0xFF turns the signed byte back into 0 to 255.
			engine.wbIndex = buffer[0] & 0xFF;
			System.out.println("lc.nn====" + engine.wbIndex);

			buffer = null;
			closeStore();
		} catch (RecordStoreException e) {
			closeStore();
		}
	}

	/**
	 * 删除存储
	 */
	private static void deleteStore() {
		try {
			RecordStore.deleteRecordStore("temp2");
		} catch (RecordStoreException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * 关闭存储
	 */
	private void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
	}
}
