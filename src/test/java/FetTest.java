/*
 * Starts the midlet with a JAD whose download date is long past. The first test checks that the
 * monthly check refuses, that the refusal is stored, and that it stays in force even when the date
 * later tests as valid. The second test checks where the date window ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 月租检查 (FET): 下载日期 DL_DATE 20000615, 早已过期
 */
public class FetTest {
	@BeforeClass
	public static void start() {
		Phone.start("src/test/resources/fet.jad");
	}

	/**
	 * Byte 2 of record 1 in the check store, which the first test expects to be 2 after a refusal.
	 */
	static int lastPlayable() throws Exception {
		RecordStore store = RecordStore.openRecordStore("check", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data[2];
	}

	static Calendar day(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1.
		calendar.set(year, month - 1, day);
		return calendar;
	}

	@Test
	public void expiredDownloadRefusesAndIsRemembered() throws Exception {
		assertTrue(Phone.waitFor(() -> Phone.current() != null && Phone.command(Phone.current(), "去月租网") != null));
		Displayable form = Phone.current();
		assertEquals("检查月租", form.getTitle());
		assertNotNull(Phone.command(form, "离开"));
		assertEquals(2, lastPlayable());

		// 日期有效时也不再看日期
		LSLMidlet.instance.calendar = day(2000, 6, 20);
		// Although the date is now accepted, run leaves both the stored byte and the shown form
		// unchanged.
		assertEquals(1, LSLMidlet.instance.isDateValid());
		LSLMidlet.instance.run();
		assertEquals(2, lastPlayable());
		assertEquals(form, Phone.current());
	}

	@Test
	public void downloadDateMustBeWithin31DaysAndNotLater() {
		LSLMidlet midlet = LSLMidlet.instance;
		midlet.calendar = day(2000, 7, 15);
		assertEquals(1, midlet.isDateValid());
		midlet.calendar = day(2000, 7, 16);
		assertEquals(0, midlet.isDateValid());
		midlet.calendar = day(2000, 6, 14);
		assertEquals(0, midlet.isDateValid());
	}
}
