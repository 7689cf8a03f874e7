/*
 * A canvas that shows either a five-item menu or one deity's stick-drawing view, switching on
 * viewState. The constructor restores counts, indexes, drawn flags and the music choice from three
 * stores through the exchange fields. It then reads one stick file per deity and loads the
 * background MIDI. Keys and commands both go through select, which opens a view, draws, toggles
 * music or opens the info screen; drawStick updates the state that paint renders and writes the
 * indexes back at once.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面: 选单与三位神明的求签画面
 */
public class GameCore extends Canvas implements CommandListener {
	/**
	 * Indexes 0-2 double as deity numbers for flagsOf, indexOf, sticks and the picture key, while
	 * 3 is the music toggle and 4 the info screen, as select expects.
	 */
	private static final String[] MENU = { "三太子", "观音", "月老", "音乐", "游戏说明" };
	private static final String[] STICK_FILES = { "/wb.txt", "/lb.txt", "/mb.txt" };

	public LSLMidlet midlet;
	// 0 = 选单, 1 = 求签画面
	public int viewState;
	// 选单游标; 求签画面时为神明 (0 = 三太子, 1 = 观音, 2 = 月老)
	public int viewIndex;

	// 求签次数与各神明最后求得的签
	public int totalValue, wbIndex, lbIndex, mbIndex;
	// 各神明求过的签
	public boolean[] wbFlags = new boolean[104], lbFlags = new boolean[104], mbFlags = new boolean[104];

	// 与各存储交换的值
	public int indexToSave, primaryValue, secondaryValue;
	public int loadedTotal, loadedPrimary, loadedSecondary;
	public int settingToSave;
	/**
	 * Starts at 1, so music is on unless records.load sets another value.
	 */
	public int loadedSetting = 1;

	public boolean musicOn;
	public String[][] sticks;
	public SettingsStore settings;
	public ProgressStore progress;
	public RecordStorage records;
	public ImageBank images;
	public MidiPlayer music;
	public Command okCommand, exitCommand;
	private Random random = new Random();

	/**
	 * 启动用的引擎
	 * @param midlet : 主程序
	 * @param mode   : 未使用
	 */
	public GameCore(LSLMidlet midlet, int mode) {
		this.midlet = midlet;
	}

	/**
	 * 游戏画面: 读入存档、签诗、图片与音乐
	 * @param midlet : 主程序
	 */
	public GameCore(LSLMidlet midlet) {
		this.midlet = midlet;
		okCommand = new Command("确定", Command.OK, 1);
		exitCommand = new Command("离开", Command.EXIT, 1);
		addCommand(okCommand);
		addCommand(exitCommand);
		setCommandListener(this);

		settings = new SettingsStore(this);
		settings.loadSettings();
		// Reads what loadSettings left in the exchange fields, so it must follow that call; this
		// matches drawStick, which sends lbIndex and mbIndex through settings and wbIndex through
		// progress.
		totalValue = loadedTotal;
		lbIndex = loadedPrimary;
		mbIndex = loadedSecondary;
		progress = new ProgressStore(this);
		progress.loadProgress();
		records = new RecordStorage(this);
		records.load();
		// Set only after records.load, so it sees the stored music choice.
		musicOn = loadedSetting == 1;

		sticks = new String[STICK_FILES.length][];
		for (int i = 0; i < STICK_FILES.length; i++) {
			sticks[i] = readSticks(STICK_FILES[i]);
		}
		images = new ImageBank('p', 3);
		music = new MidiPlayer();
		music.load("/bg.mid", -1);
	}

	/**
	 * 启动程序: 初始化后检测订购关系
	 */
	public final void launch() {
		midlet.create();
		midlet.resume();
	}

	/**
	 * 读取 MIDlet JAR 中的资源
	 * @param c    : 取资源用的类
	 * @param name : 资源名称
	 * @return 资源; 没有时传回 null
	 */
	public static InputStream openResource(Class c, String name) {
		return c.getResourceAsStream(name);
	}

	/**
	 * 读入签诗, 一行一签 (UTF-8)
	 */
	private String[] readSticks(String name) {
		// On any exception the lines gathered so far are kept; a missing file gives a null stream
		// that fails on the first read, so the result is an empty array.
		Vector lines = new Vector();
		try {
			InputStream in = openResource(getClass(), name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int ch;
			while ((ch = in.read()) != -1) {
				out.write(ch);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			// Splits on \n and trims each piece, so "a\r\nb\n" gives {"a","b"} with no trailing
			// empty entry, while a blank line in the middle gives an empty string.
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) {
					end = text.length();
				}
				lines.addElement(text.substring(start, end).trim());
				start = end + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * 神明求过的签
	 */
	private boolean[] flagsOf(int deity) {
		// Any deity number other than 0 or 1 falls through to the mb values, here and in indexOf.
		return deity == 0 ? wbFlags : deity == 1 ? lbFlags : mbFlags;
	}

	/**
	 * 神明最后求得的签
	 */
	private int indexOf(int deity) {
		return deity == 0 ? wbIndex : deity == 1 ? lbIndex : mbIndex;
	}

	/**
	 * 求签: 随机抽出一支签并存档
	 */
	public final void drawStick() {
		// Needs at least one stick, since nextInt rejects 0, and at most 104 to fit the flag
		// arrays.
		int n = random.nextInt(sticks[viewIndex].length);
		flagsOf(viewIndex)[n] = true;
		if (viewIndex == 0) {
			wbIndex = n;
		} else if (viewIndex == 1) {
			lbIndex = n;
		} else {
			mbIndex = n;
		}
		// Counts every draw across all three deities.
		totalValue++;

		indexToSave = wbIndex;
		progress.saveProgress();
		primaryValue = lbIndex;
		secondaryValue = mbIndex;
		settings.saveSettings();
	}

	/**
	 * 确定: 选单选项或求签
	 */
	public final void select() {
		// In a deity view OK always draws; from the menu, items 0-2 open that deity's view with
		// viewIndex kept as the deity number.
		if (viewState == 1) {
			drawStick();
		} else if (viewIndex < 3) {
			viewState = 1;
		} else if (viewIndex == 3) {
			musicOn = !musicOn;
			if (musicOn) {
				music.play();
			} else {
				music.stop();
			}
			settingToSave = musicOn ? 1 : 0;
			records.save();
		} else {
			midlet.showInfo();
		}
		repaint();
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// KEY_NUM5 or FIRE selects in both states; direction keys only move the menu cursor and do
		// nothing in a deity view.
		if (keyCode == KEY_NUM5 || action == FIRE) {
			select();
		} else if (viewState == 0) {
			if (keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || action == UP || action == LEFT) {
				// Adding MENU.length keeps the value non-negative: from 0, (0 + 5 - 1) % 5 = 4.
				viewIndex = (viewIndex + MENU.length - 1) % MENU.length;
			} else if (keyCode == KEY_NUM8 || keyCode == KEY_NUM6 || action == DOWN || action == RIGHT) {
				viewIndex = (viewIndex + 1) % MENU.length;
			}
			repaint();
		}
	}

	/**
	 * 处理监听命令: 确定, 或离开求签画面 / 离开游戏
	 */
	public void commandAction(Command cmd, Displayable s) {
		if (cmd == okCommand) {
			select();
		} else if (viewState == 1) {
			viewState = 0;
			images.clearCache();
			repaint();
		} else {
			music.close();
			midlet.setScreen(LSLMidlet.aboutForm);
		}
	}

	protected void showNotify() {
		if (musicOn) {
			music.play();
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int lineHeight = g.getFont().getHeight() + 4;
		int y = 4;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, getHeight());
		if (viewState == 0) {
			for (int i = 0; i < MENU.length; i++, y += lineHeight) {
				StringBuffer item = new StringBuffer(MENU[i]);
				if (i == 3) {
					item.append(musicOn ? " 开" : " 关");
				}
				g.setColor(i == viewIndex ? 0xCC0000 : 0x000000);
				g.drawString(item.toString(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		boolean[] flags = flagsOf(viewIndex);
		// The last stick's text appears only if its flag is set, so a deity with no draws shows
		// just title, picture and count.
		int index = indexOf(viewIndex);
		g.setColor(0x000000);
		g.drawString(MENU[viewIndex], w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += lineHeight;
		// The key is the deity number as text, such as "2"; a null picture is skipped and takes no
		// space.
		Image picture = images.getImage(String.valueOf(viewIndex));
		if (picture != null) {
			g.drawImage(picture, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += picture.getHeight() + 4;
		}
		if (flags[index]) {
			// Shown 1-based: index 0 displays as 第1签.
			g.drawString(new StringBuffer("第").append(index + 1).append("签").toString(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
			g.drawString(sticks[viewIndex][index], w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		// Counts set flags over all 104 entries and shows them against the file's stick count,
		// such as 已求签 3/8.
		int drawn = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				drawn++;
			}
		}
		g.drawString(new StringBuffer("已求签 ").append(drawn).append("/").append(sticks[viewIndex].length).toString(), w / 2, y, Graphics.TOP | Graphics.HCENTER);
	}
}
