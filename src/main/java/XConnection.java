import javax.microedition.io.Connection;

/**
 * "sms" 地址的连线: 它不是 HttpConnection, HttpUtil 取用时传回错误文字
 */
public final class XConnection implements Connection {
	public void close() {
	}
}
