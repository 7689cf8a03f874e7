/*
 * Starts the midlet once without JAD properties, waits for the game canvas and then drives it
 * directly through keyPressed and commandAction. All tests share the static engine and its stores
 * and run in name order, so state carries forward. The store check runs first on fresh storage,
 * the music test expects music already on, and the leaving test runs last because it ends the
 * midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * 游戏画面: 没有 TYPE 属性 (没有电信业者) 时直接进入游戏; 离开游戏的测试排在最后
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static GameCore engine;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(null);
		assertTrue(Phone.waitFor(() -> Phone.current() == LSLMidlet.instance.engine));
		engine = LSLMidlet.instance.engine;
	}

	/** 回到选单 (已在选单时, 离开会结束游戏) */
	static void menu() {
		if (engine.viewState == 1) {
			// Only acts in a deity view; in the menu, exit would close the music and show the
			// about form.
			engine.commandAction(engine.exitCommand, engine);
		}
	}

	/** 从选单选取第 item 项 */
	static void choose(int item) {
		menu();
		// KEY_NUM8 wraps, so every item 0-4 is reached before NUM5 selects it.
		while (engine.viewIndex != item) {
			engine.keyPressed(Canvas.KEY_NUM8);
		}
		engine.keyPressed(Canvas.KEY_NUM5);
	}

	/** 第一次启动时存储都是空的: 读入失败后也要关闭, 否则之后无法删除旧纪录 */
	@Test
	public void aFirstStartLeavesNoStoreOpen() {
		RecordStore[] stores = { engine.settings.store, engine.progress.store, engine.records.recordStore };
		for (int i = 0; i < stores.length; i++) {
			try {
				// A closed store throws RecordStoreNotOpenException here, so reaching fail means
				// that store was left open.
				stores[i].getNumRecords();
				fail("store " + i + " left open");
			} catch (RecordStoreNotOpenException e) {
			}
		}
	}

	@Test
	public void drawingAStickMarksItAndCounts() {
		choose(0);
		assertEquals(1, engine.viewState);
		int total = engine.totalValue;
		engine.commandAction(engine.okCommand, engine);
		assertTrue(engine.wbFlags[engine.wbIndex]);
		assertEquals(total + 1, engine.totalValue);
		// The wb stick file holds eight lines.
		assertEquals(8, engine.sticks[0].length);
	}

	@Test
	public void savedStateIsReadBackByANewCanvas() {
		choose(1);
		// Set by hand, these flags reach the new canvas only through the saves made by the two
		// draws that follow.
		engine.wbFlags[103] = true;
		engine.lbFlags[8] = true;
		engine.keyPressed(Canvas.KEY_NUM5);
		choose(2);
		engine.keyPressed(Canvas.KEY_NUM5);
		// Toggling music here also checks the saved setting; the second choose(3) at the end
		// toggles it back for later tests.
		choose(3);

		GameCore loaded = new GameCore(LSLMidlet.instance);
		for (int i = 0; i < engine.wbFlags.length; i++) {
			assertEquals(engine.wbFlags[i], loaded.wbFlags[i]);
			assertEquals(engine.lbFlags[i], loaded.lbFlags[i]);
			assertEquals(engine.mbFlags[i], loaded.mbFlags[i]);
		}
		assertTrue(loaded.wbFlags[103] && loaded.lbFlags[8] && loaded.mbFlags[loaded.mbIndex]);
		assertEquals(engine.totalValue, loaded.totalValue);
		assertEquals(engine.wbIndex, loaded.wbIndex);
		assertEquals(engine.lbIndex, loaded.lbIndex);
		assertEquals(engine.mbIndex, loaded.mbIndex);
		assertEquals(engine.musicOn, loaded.musicOn);
		choose(3);
	}

	@Test
	public void infoAndBackReturnToTheMenuTop() throws Exception {
		menu();
		engine.viewIndex = 0;
		// From 0, NUM2 wraps up to 4, the info item.
		engine.keyPressed(Canvas.KEY_NUM2);
		assertEquals(4, engine.viewIndex);
		engine.keyPressed(Canvas.KEY_NUM5);
		assertNotNull(LSLMidlet.instance.infoForm);
		assertTrue(Phone.waitFor(() -> Phone.current() == LSLMidlet.instance.infoForm));

		LSLMidlet.instance.commandAction(Phone.command(LSLMidlet.instance.infoForm, "返回"), LSLMidlet.instance.infoForm);
		assertTrue(Phone.waitFor(() -> Phone.current() == engine));
		assertEquals(0, engine.viewState);
		// The cursor was at 4 when info opened, so this checks that coming back resets it to 0.
		assertEquals(0, engine.viewIndex);
	}

	@Test
	public void menuKeysWrapAndFollowGameActions() {
		menu();
		engine.viewIndex = 4;
		engine.keyPressed(Canvas.KEY_NUM6);
		assertEquals(0, engine.viewIndex);
		// getKeyCode turns the DOWN game action into a device key, so this tests the getGameAction
		// path rather than a number key.
		engine.keyPressed(engine.getKeyCode(Canvas.DOWN));
		assertEquals(1, engine.viewIndex);
		engine.keyPressed(Canvas.KEY_NUM4);
		assertEquals(0, engine.viewIndex);
	}

	@Test
	public void musicTurnsOffAndOnAndIsKept() {
		choose(3);
		// Music is expected to be on beforehand, so the first toggle turns it off.
		assertFalse(engine.musicOn);
		assertTrue(engine.music.player.getState() != Player.STARTED);
		// records.load refreshes loadedSetting from storage, showing that the toggle was saved.
		engine.records.load();
		assertEquals(0, engine.loadedSetting);

		engine.keyPressed(Canvas.KEY_NUM5);
		assertTrue(engine.musicOn);
		assertEquals(Player.STARTED, engine.music.player.getState());
		engine.records.load();
		assertEquals(1, engine.loadedSetting);
	}

	@Test
	public void pictureComesFromTheBankAndCacheUntilLeaving() {
		choose(2);
		Image picture = engine.images.getImage("2");
		assertNotNull(picture);
		// The same object twice shows the cache at work; after leaving the view, a different
		// object shows the cache was cleared.
		assertSame(picture, engine.images.getImage("2"));
		engine.commandAction(engine.exitCommand, engine);
		assertNotSame(picture, engine.images.getImage("2"));
	}

	@Test
	public void zLeavingShowsAboutFormThenOpensSiteAndEnds() throws Exception {
		menu();
		// Exit from the menu closes the player and shows the about form, whose labels use
		// traditional characters, unlike the game's.
		engine.commandAction(engine.exitCommand, engine);
		assertTrue(Phone.waitFor(() -> Phone.current() == LSLMidlet.aboutForm));
		assertEquals(Player.CLOSED, engine.music.player.getState());
		assertNotNull(Phone.command(LSLMidlet.aboutForm, "離開"));

		// Confirming there makes the midlet ask to open its site, which appears in the emulator
		// messages, and then end.
		LSLMidlet.instance.commandAction(Phone.command(LSLMidlet.aboutForm, "確定"), LSLMidlet.aboutForm);
		assertTrue(Phone.waitFor(() -> Phone.messages.toString().indexOf("http://www.blueseagames.example") >= 0));
		assertTrue(MIDletBridge.getCurrentMIDlet() != LSLMidlet.instance);
	}
}
