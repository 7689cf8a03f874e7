/*
 * Boots the emulator headlessly with the midlet, in-memory record stores and the system class
 * loader, taking properties from a JAD if one is given. Emulator messages, such as requests to
 * open a page, are gathered in messages for tests to search. The other helpers read the current
 * screen, find commands by label and poll for a condition.
 */
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * 测试用: 在模拟器 (Headless) 中启动 LSLMidlet (每个 JVM 一次), 读取画面、命令与模拟器的讯息
 */
final class Phone {
	static final StringBuffer messages = new StringBuffer();

	/**
	 * @param jad : 提供应用程序属性的 JAD; null 时没有属性
	 */
	static void start(String jad) {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.append(text).append('\n');
			}
		});
		Headless.main(jad == null ? new String[] { "--rms", "memory", "--appclassloader", "system", "LSLMidlet" }
				: new String[] { "--rms", "memory", "--appclassloader", "system", "LSLMidlet", "--propertiesjad", jad });
	}

	static Displayable current() {
		return LSLMidlet.instance.display.getCurrent();
	}

	/** 画面上标签为 label 的命令; 没有时传回 null */
	static Command command(Displayable screen, String label) {
		Vector commands;
		try {
			// getCommands is not public, so it is reached by reflection, and any failure becomes a
			// RuntimeException.
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			commands = (Vector) getCommands.invoke(screen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				return (Command) commands.elementAt(i);
			}
		}
		return null;
	}

	/** 等到条件成立, 最多十秒 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 100 ms apart, about ten seconds; a last check decides the result, so a
		// condition that turns true during the final sleep still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
