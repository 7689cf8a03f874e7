/*
 * Runs the shipped JAD against the local subscription stub, started first on the port the JAD
 * names, and checks the refusal screen, the subscribe path and HttpUtil.sendGet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 月租检查 (TCC): 用出货的 JAD 启动, 对着 stubs/ 的月租伺服机替身
 */
public class SubscriptionTest {
	static final String REFUSAL_TEXT = "Server Not Response, or Network is not avaiable.\n";

	@BeforeClass
	public static void start() throws Exception {
		SubscriptionStub.start(8765);
		Phone.start("src/main/jad/LSLMidlet.jad");
	}

	@Test
	public void tccCheckEndsInRefusalAndSubscribeOpensWapThenEnds() throws Exception {
		// retcode=0 from the stub's auth path is the refusal, after which the form offers only
		// leave and subscribe.
		assertTrue(Phone.waitFor(() -> "retcode=0".equals(LSLMidlet.statusItem.getText())));
		Displayable form = Phone.current();
		assertEquals("检查月租", form.getTitle());
		assertNotNull(Phone.command(form, "离开"));
		assertNull(Phone.command(form, "取消"));
		assertNull(Phone.command(form, "重试"));

		LSLMidlet.instance.commandAction(Phone.command(form, "去月租网"), form);
		// Subscribing hands the stub's wap address to the platform and ends the midlet.
		assertTrue(Phone.waitFor(() -> Phone.messages.toString().indexOf("http://localhost:8765/wap") >= 0));
		assertTrue(MIDletBridge.getCurrentMIDlet() != LSLMidlet.instance);
	}

	@Test
	public void sendGetReturnsBodyOrErrorText() {
		assertEquals("retcode=0", HttpUtil.sendGet("http://localhost:8765/auth?gameid=LSL001"));
		// An unreachable port and a non-HTTP sms address both give the same error text.
		assertEquals(REFUSAL_TEXT, HttpUtil.sendGet("http://localhost:1/check"));
		assertEquals(REFUSAL_TEXT, HttpUtil.sendGet("sms://0912345678"));
	}
}
