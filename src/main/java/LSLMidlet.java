/*
 * Starts GameCore on the first startApp call, and on later calls runs a subscription check chosen
 * by the TYPE application property before it shows the game canvas. For TCC (mode 1), run() on a
 * background thread reads a small record from the "check" record store and, when that record
 * requires it, asks a server through checkAuth and queryStatus, then reports the result on
 * checkForm. For FET (mode 2), it compares the DL_DATE property with the calendar captured in
 * initialize. commandAction handles the info, check and about forms; Retry starts run() again on a
 * new thread. loaded and exitRequested are shared between the UI thread and the checking thread,
 * and the check paths rely on display, checkForm and engine having been set by initialize.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LSLMidlet extends MIDlet implements Runnable, CommandListener {
	public GameCore engine;
	public Display display;
    /**
     * Set by initialize; shutdown uses it and then clears it.
     */
    public static LSLMidlet instance = null;
    public Form infoForm;

    // 月租检查方式: 1 = TCC, 2 = FET
    public int mode;
    private static final Command backCommand = new Command("返回", Command.BACK, 0);
    private static final Command retryCommand = new Command("重试", Command.OK, 1);
    private static final Command cancelCommand = new Command("取消", Command.CANCEL, 1);
    private static final Command leaveCommand = new Command("离开", Command.EXIT, 1);
    private static final Command subscribeCommand = new Command("去月租网", Command.EXIT, 1);
    /**
     * Set only by showMain; once it is true, checkSubscription goes straight to the engine for
     * both TCC and FET.
     */
    private boolean loaded; //to confirm if the subscription was previously checked ok.
    /**
     * Set when the user leaves checkForm; a mode 1 check that is still running then saves code -1
     * instead of acting on the reply.
     */
    private boolean exitRequested;
    
    /**
     * checkUrl is filled by checkAuth with either the auth address or a message text; wapUrl comes
     * from URL_WAP or from checkAuth's wap field.
     */
    private String checkUrl, wapUrl;
    private Form checkForm;
    public static Form aboutForm = new Form("More Fun Game!");
    static {
        aboutForm.addCommand(new Command("確定", Command.OK, 1));
    }
    
    public Command exitCommand;
    /**
     * Shared status line that checkSubscription appends to checkForm; run() and showError write
     * progress and errors into it.
     */
    public static StringItem statusItem = new StringItem("", "");
    public String serverReply;
    
    /**
     * Static, so it tells the first startApp call apart from the ones that follow a pause.
     */
    public static int startCount = 0;
    public RecordStore recordStore;
    /**
     * Its contents are appended to the message that run() shows for an IOException.
     */
    public static StringBuffer errorText = new StringBuffer();
    public String dlDate;
    public Calendar calendar;
    
    public void startApp() {
    	// The first call only creates and launches GameCore with (this, 0); every later call
    	// checks the subscription.
    	if (startCount == 0) {
    		//启动引擎
    		new GameCore(this, 0).launch();
    		startCount++;
    	} else {
    		checkSubscription();// 检测订购关系
    	}
    }

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * 显示游戏信息
	 */
	public final void showInfo() {
		// The form is built and shown only while none is open; Back sets infoForm to null, so the
		// next call builds it again.
		if (infoForm == null) {
			infoForm = new Form("签言万语");
			infoForm.append("=游戏说明=\n桃花朵朵几时开?事业运势又如何?求签不必急出门，手机问卜最流行!三种类型任你选，可爱三太子、慈悲观音、微笑月老替你解迷津!签言万语，事在人为，陪你幸福、平安每一天!\n=游戏操作=\n数字键２/８/４/６：上/下/左/右\n左功能键和数字键５：确定与求签\n右功能键：离开\n=公司信息=\n本游戏由蓝海游戏提供");
			infoForm.addCommand(backCommand);
			infoForm.setCommandListener(this);
			setScreen(infoForm);
		}
	}

	/**
	 * 转换屏幕
	 * 
	 * @param screen
	 *            : 欲切换的屏幕
	 */
	public final void setScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	/**
	 * 退出程序
	 */
	public final void exitApp() {
		this.destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * 关闭应用程序
	 */
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * 处理监听命令
	 * @param cmd : 命令事件
	 * @param s   : 发生事件的画面
	 */
	public void commandAction(Command cmd, Displayable s) {
		// Back from the info form resets engine.viewState and engine.viewIndex to 0 and returns to
		// the engine canvas.
		if (s == infoForm && cmd == backCommand) {
			infoForm = null;
			engine.viewState = 0;
			engine.viewIndex = 0;
			setScreen(engine);
			return;
		}
		
        if (s == checkForm) {

            // Retry swaps Leave and Retry for Cancel and runs the whole check again on a new
            // thread.
            if (cmd == retryCommand) {
                checkForm .removeCommand(leaveCommand);
                checkForm .removeCommand(retryCommand);
                checkForm .addCommand(cancelCommand);
                statusItem.setText("连接月租伺服机中...");
                new Thread(this).start();
                return;
            }

            if (cmd == subscribeCommand) {
                try {
                    // Asks the platform to open wapUrl; a ConnectionNotFoundException is ignored
                    // and the app still exits.
                    platformRequest(wapUrl);
                } catch (ConnectionNotFoundException e) {
                    // ignore
                }
            }
            // Every checkForm command other than Retry (Cancel, Leave and the subscribe command)
            // ends the app; exitRequested is set first so that a running mode 1 check saves code
            // -1.
            exitRequested = true;
            System.out.println("exit");
            exitApp();

        } else if (s == aboutForm) {
            if (cmd == exitCommand) {
                exitApp();
                return;
            }
            // Any command other than exitCommand, such as the OK added in the static block, opens
            // a web page and exits; if platformRequest throws, the form stays open.
            try {
                platformRequest("http://www.blueseagames.example");
                exitApp();
            } catch (Exception e) {
                System.out.println("URL not found");
            }
        }
	}

	/**
	 * 初始化成员
	 */
	public void initialize() {
		checkForm = new Form("检查月租");
		exitCommand = new Command("離開", Command.EXIT, 1);
		aboutForm.addCommand(exitCommand);
		aboutForm.setCommandListener(this);
		serverReply = "";
		recordStore = null;
		dlDate = "";
		calendar = Calendar.getInstance();

		// instance is set before GameCore is built, because the GameCore constructor receives
		// instance.
		instance = this;
		display = Display.getDisplay(this);
		engine = new GameCore(instance);
	}

	/**
	 * 实现 Runnable 接口的 run 方法
	 */
    public void run() {
        // Check参数
        String demo = getAppProperty("demo");
        try {
            if (demo == null || demo.equals("")) {
                // 检查月租
                if (mode == 1) {
                    // 建立档案 (不存在时)
                    boolean authorized = false;
                    int code = -1;
                    // Record 1 holds byte 0 = code + 1, as written by saveState, and byte 1 = the
                    // authorized flag; a new store starts as two zero bytes.
                    recordStore = RecordStore.openRecordStore("check", true);
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(new byte[2], 0, 2);
                    }
                    byte[] data = recordStore.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    // Because saveState stores code + 1, a saved code of -1 reads back as 0 and
                    // forces a network check.
                    code = bais.read();
                    int lastPlayable = bais.read();
                    // Example of the counting: after a network success the code is 0 and [1,1] is
                    // stored; later starts read 1, 2 and 3 and skip the network; the start that
                    // reads 4 also skips it but resets the code to -1, so the start after that
                    // reads 0 and checks again.
                    if (lastPlayable == 0 || code == 0) {
                        String reply = "FAILED";

                        try {
                            // When checkAuth returns true, checkUrl is the auth address to query;
                            // when it returns false, checkUrl holds the server's message text,
                            // which is shown as the reply.
                            if (checkAuth(getAppProperty("URL_CHECK"))) {
                                reply = queryStatus(checkUrl);
                            } else {
                                if (checkUrl == null) {
                                    reply = "FAILED";
                                } else {
                                    reply = checkUrl;
                                }
                            }
                            if (exitRequested) {
                                code = -1;
                            } else if (reply == "OK") {
                                authorized = true;
                                showMain();
                            } else if (reply == "FAILED") {
                                // The form ends up showing serverReply, the raw body from the last
                                // queryStatus call.
                                statusItem.setText("伺服机暂时无法联机");
                                statusItem.setText(serverReply);
                                code = -1;
                                System.out.println("22222222222222222");
                                checkForm .removeCommand(cancelCommand);
                                checkForm .addCommand(leaveCommand);
                                checkForm .addCommand(retryCommand);
                                checkForm .addCommand(subscribeCommand);
                            } else {
                                code = -1;
                                statusItem.setText(reply);
                                statusItem.setText(serverReply);
                                checkForm .removeCommand(cancelCommand);
                                checkForm .addCommand(leaveCommand);
                                checkForm .addCommand(subscribeCommand);

                            } // if

                        } catch (IOException e) {
                            // A network IOException shows the error with Retry; execution then
                            // reaches saveState with authorized still false.
                            showError(statusItem.getText() + "\n"+ e.toString() + "\n" + errorText.toString());
                        } catch (SecurityException e) {
                            showError("请玩家允许这程序使用网络!");
                        }

                    } else {
                        authorized = true;
                        if (code >= 4) {
                            code = -1;
                        }
                        showMain();
                    }
                    // Every mode 1 path that does not throw RecordStoreException ends here, and
                    // saveState also closes the store.
                    saveState(code, authorized ? 1 : 0);
                    return;
                }
                // 月租检查
                if (mode == 2) {

                    // The mode 2 record has three bytes: code + 1, a network number and
                    // lastPlayable.
                    int code = -1;
                    int pb = 0;

                    // 建立档案 (不存在时)
                    recordStore = RecordStore.openRecordStore("check", true);
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(new byte[3], 0, 3);
                    }
                    byte[] data = recordStore.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    code = bais.read();
                    String reply = null;
                    // 第二个位元组未使用
                    bais.read();
                    int lastPlayable = bais.read();
                    // lastPlayable 2 means an earlier date check failed; the date is not checked
                    // again, and this path writes nothing, so the record keeps 2.
                    if (lastPlayable == 2) {
                        reply = "FAILED";

                        System.out.println("2222222222222lastPlayable="
                                + lastPlayable);
                    } else {
                        // 检查下载日期是否仍在期限内
                        pb = isDateValid();
                        if (pb == 0) {
                            System.out.println("111111lastPlayable="+ lastPlayable);
                            saveStateWithSite(code, 0, 2);
                            reply = "FAILED";
                        } else {
                            saveStateWithSite(code, 1, 1);
                            reply = "OK";
                        }

                    }

                    if (reply.equals("FAILED")) {
                        statusItem.setText(serverReply);
                        checkForm .removeCommand(cancelCommand);
                        checkForm .addCommand(leaveCommand);
                        checkForm .addCommand(subscribeCommand);
                        return;
                    }
                    showMain();
                    return;
                }
            }

        } catch (RecordStoreException rse) {
            // ignore
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    // ignore
                }
            }

        }

    }

    /**
     * 月租检查通过, 进入游戏画面
     */
    private void showMain() {
        // checkForm is set to null after use; checkSubscription does not use it again once loaded
        // is true.
        checkForm.removeCommand(cancelCommand);
        checkForm = null;
        loaded = true;
        setScreen(engine);
        System.out.println("start");
    }

    /**
     * 保存用户状态到 RecordStore
     * @param code
     * @param flag
     */
    private void saveState(int code,int flag) throws RecordStoreException{
        // Example: code -1 is stored as 0 and code 3 as 4. The store is closed here, so the next
        // run() opens it again.
        byte[] data = new byte[2];
        data[0] = (byte) (code + 1);
        data[1] = (byte) flag;
        recordStore.setRecord(1, data, 0, data.length);
        recordStore.closeRecordStore();
    }

    /**
     * Sends a GET to authStr and saves the body in serverReply. It reads one digit after
     * "retcode=": for example "retcode=1" gives OK, and 0, 2 and 9 map to messages. Any other
     * digit, or a body without the key, returns the body itself, and a null body returns FAILED.
     */
    public final String queryStatus(String authStr) throws IOException {

      String result = null;

     int posGameID = authStr.indexOf("?");
     // 取得的子字串未被使用
     authStr.substring(posGameID + 1);
     authStr.substring(0, posGameID);

      new HttpUtil();
      System.out.println("authur=" + authStr);
      result = HttpUtil.sendGet(authStr);

      if(result==null)return "FAILED";


      int pos = result.indexOf("retcode=");
      serverReply=result;
      if(pos == -1){
          return result;
      }
      // Only one character is read, so "retcode=12" is read as 1; a non-digit makes parseInt throw
      // NumberFormatException, which is not an IOException.
      int value = Integer.parseInt(result.substring(pos+8,pos+9),10);
      System.out.println("value=" + value);
      switch(value){
          case 1:
              return "OK";
          case 0:

              return "使用者尚未申请服务";
          case 2:
              return "您使用的浏览器不支持";
          case 9:
              return "伺服机不明错误";
      }
      return result;
    }
    
    
    /**
     * Requests urlString with gameid appended and parses fields that end in ';'. For example,
     * "return=0;auth=A;wap=W;" sets checkUrl to A and wapUrl to W and returns true, while
     * "return=3;msg=M;" sets checkUrl to M and returns false.
     */
    private boolean checkAuth(String urlString) throws IOException {
        String auth = "";

        try {
            new HttpUtil();
            System.out.println("URL=" + urlString + "?"
                    + "gameid=" + this.getAppProperty("gameid"));
            auth = HttpUtil.sendGet(
                    urlString + "?"+ "gameid=" + this.getAppProperty("gameid"));
            System.out.println("result= " + auth);
        } catch (Exception e) {
            System.out.println("exception");
        }
        int codePos = auth.indexOf("return=") + 7;
        byte code = Byte.parseByte(auth.substring(codePos, auth.indexOf(";", codePos)));
        System.out.println("code=" + code);
        if (code != 0) {
            // 此端末尚未申请此服务时
        	int authPos = auth.indexOf("msg=") + 4;
        	this.checkUrl = auth.substring(authPos, auth.indexOf(";", authPos));
            return false;
        } else {
            // 尚未进行月租认证
        	int authPos = auth.indexOf("auth=") + 5;
        	this.checkUrl = auth.substring(authPos, auth.indexOf(";", authPos));
        	int wapPos = auth.indexOf("wap=") + 4;
        	this.wapUrl = auth.substring(wapPos, auth.indexOf(";", wapPos));
            System.out.print("checkurl=" + this.checkUrl + "\n"); 
            return true;
        }
    }
    
    /**
     * 在月租认证画面显示错误信息
     * @param msg
     */
    private void showError(String msg) {
    	// Shows msg and offers Leave and Retry in place of Cancel.
    	statusItem.setText(msg);
    	checkForm.removeCommand(cancelCommand);
    	checkForm.addCommand(leaveCommand);
    	checkForm.addCommand(retryCommand);
    }
    
	//保存用户状态到 RecordStore

    private void saveStateWithSite(int code, int networkno, int lastPlayable)
            throws RecordStoreException {
        // Byte layout matches what run() reads in mode 2: code + 1, networkno and lastPlayable.
        byte[] data = new byte[3];
        data[0] = (byte) (code + 1);

        data[1] = (byte) networkno;
        data[2] = (byte) lastPlayable;
	
        recordStore.setRecord(1, data, 0, data.length);
        recordStore.closeRecordStore();
    }

    /**
     * DL_DATE supplies the year (characters 0 to 3), month (4 to 5) and day (6 to 7). Both dates
     * become rough day counts of year × 365 + month × 31 + day, and the result is 1 only when
     * today falls 0 to 31 counted days after the download day. Example: day counts 1000 and 1032
     * differ by 32, which returns 0.
     */
    public final int isDateValid() {

        dlDate = this.getAppProperty("DL_DATE");

        String first8 = dlDate.substring(0, 4);
        String mid8 = dlDate.substring(4, 6);
        String last8 = dlDate.substring(6, 8);

        int year2 = Integer.parseInt(first8);
        int month2 = Integer.parseInt(mid8);
        int day2 = Integer.parseInt(last8);

        System.out.println(year2 + "/" + month2 + "/" + day2);

        // get current date
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Any device year before 2000 fails the check.
        if (year < 2000) {
            return 0;
        }
        // 以每年365天、每月31天粗略换算成天数
        int today = (year - 2000) * 365 + month * 31 + day;
        int dlDay = (year2 - 2000) * 365 + month2 * 31 + day2;
        if (today < dlDay) {
            return 0;
        }
        if (today - dlDay > 31) {
            return 0;
        }
        return 1;
    }
    
    /**
     * 检测订购关系
     */
    public void checkSubscription() {
        // A missing TYPE opens the game directly; a TYPE other than TCC or FET returns without
        // changing the screen.
        String type = getAppProperty("TYPE");
        if (type != null) {

            if(!type.equals("TCC")){

                if (type.equals("FET")) {

                    mode = 2;
                    if (loaded) {
                        setScreen(engine);
                    } else {
                        // The first FET check builds the status form, shows it, and runs the mode
                        // 2 date check on a new thread.
                        checkForm .addCommand(cancelCommand);
                        checkForm .setCommandListener(this);
                        wapUrl = getAppProperty("URL_WAP");

                        statusItem.setText("连接月租伺服机中...");
                        checkForm.append( statusItem );
                        Display.getDisplay(this).setCurrent(checkForm);
                        new Thread( this ).start();
                    }
                    System.out.println("2");
                    return;
                }
                System.out.println("3");
                return;
            }

            mode = 1;
            System.out.println("1");
            if(!loaded){
                // The same form flow as FET, but run() takes the mode 1 network path.
                checkForm .addCommand(cancelCommand);
                checkForm .setCommandListener(this);
                wapUrl = getAppProperty("URL_WAP");

                statusItem.setText("连接月租伺服机中...");
                checkForm.append( statusItem );
                Display.getDisplay(this).setCurrent(checkForm);
                new Thread( this ).start();
                return;
            }
            System.out.println("gmgmgmgmgmgmgmgm");
        }
        setScreen(engine);
    }

    /**
     * 初始化程序
     */
    public void create() {
        // Sets up the fields, display and engine that startApp and the check paths use.
        initialize();
    }

    /**
     * 重新检测订购关系
     */
    public void resume() {
        // Checks the subscription again, which goes straight to the engine once loaded is true.
        checkSubscription();
    }
}
