/*
 * Saves and restores engine values and three 104-entry flag arrays as one 43-byte record in
 * "temp_ls", replacing the store on each save. Bytes 0 and 1 hold totalValue as 16 bits, high byte
 * first; byte 2 holds primaryValue and byte 3 secondaryValue; bytes 4 to 16, 17 to 29 and 30 to 42
 * hold wbFlags, lbFlags and mbFlags. Loading writes the numbers into loadedTotal, loadedPrimary
 * and loadedSecondary and the flags back into the same arrays, and each method closes the store
 * before it returns.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
	public GameCore engine;
	public RecordStore store = null;
	public byte[] buffer;

	public SettingsStore(GameCore engine) {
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
			store = RecordStore.openRecordStore("temp_ls", true);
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
	public final void saveSettings() {
		buffer = new byte[43];

		try {
			// Example: totalValue 1000 is stored as 0x03 and 0xE8; bits above 16 are dropped.
			buffer[0] = (byte) (engine.totalValue >> 8 & 0xFF);
			buffer[1] = (byte) (engine.totalValue & 0xFF);

			buffer[2] = (byte) (engine.primaryValue & 0xFF);
			buffer[3] = (byte) (engine.secondaryValue & 0xFF);

			for (int i = 0; i < 13; i++) {
				for (int j = 0; j < 8; j++) {

					// Flag i*8+j goes into bit j of byte i of its block, so wbFlags[10] is bit 2
					// of byte 5. OR-ing works because the new buffer starts at zero.
					buffer[4 + i] |= (byte) (engine.wbFlags[i * 8 + j] ? 1 << j : 0);
					buffer[4 + 13 + i] |= (byte) (engine.lbFlags[i * 8 + j] ? 1 << j : 0);
					buffer[4 + 2 * 13 + i] |= (byte) (engine.mbFlags[i * 8 + j] ? 1 << j : 0);
				}
			}
			System.out.println("lc.lb[" + engine.lbIndex + "] = " + engine.lbFlags[engine.lbIndex]);
			System.out.println("lc.wb[" + engine.wbIndex + "] = " + engine.wbFlags[engine.wbIndex]);
			System.out.println("lc.mb[" + engine.mbIndex + "] = " + engine.mbFlags[engine.mbIndex]);

			if (hasRecords()) {
				deleteStore();
				store = RecordStore.openRecordStore("temp_ls", true);
				store.addRecord(buffer, 0, buffer.length);
				closeStore();
			} else {
				store = RecordStore.openRecordStore("temp_ls", true);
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
	public final void loadSettings() {
		try {
			store = RecordStore.openRecordStore("temp_ls", true);
			buffer = new byte[43];
			RecordEnumeration en = store.enumerateRecords(null, null, false);
			// On an empty store this throws InvalidRecordIDException, a RecordStoreException, and
			// nothing is loaded.
			int id = en.nextRecordId();
			buffer = store.getRecord(id);

			// The masks undo sign extension: the stored byte 0xE8 reads as -24, masks to 232, and
			// 3 × 256 + 232 = 1000.
			engine.loadedTotal = (buffer[0] << 8 & 0xFF00) + (buffer[1] & 0xFF);

			engine.loadedPrimary = buffer[2] & 0xFF;
			engine.loadedSecondary = buffer[3] & 0xFF;

			for (int i = 0; i < 13; i++) {
				for (int j = 0; j < 8; j++) {
					// Reverses the save layout, one bit per flag, from the same byte offsets.
					engine.wbFlags[i * 8 + j] = (buffer[4 + i] >> j & 0x1) == 1;
					engine.lbFlags[i * 8 + j] = (buffer[4 + 13 + i] >> j & 0x1) == 1;
					engine.mbFlags[i * 8 + j] = (buffer[4 + 13 + 13 + i] >> j & 0x1) == 1;
				}
			}
			System.out.println("r  lc.lb[" + engine.lbIndex + "] = " + engine.lbFlags[engine.lbIndex]);
			System.out.println("r  lc.wb[" + engine.wbIndex + "] = " + engine.wbFlags[engine.wbIndex]);
			System.out.println("r  lc.mb[" + engine.mbIndex + "] = " + engine.mbFlags[engine.mbIndex]);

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
			RecordStore.deleteRecordStore("temp_ls");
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
