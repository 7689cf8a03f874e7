/*
 * Serves fixed replies on localhost: /check builds auth and wap links from the Host header and raw
 * query, /auth gives retcode=0, other paths an empty 404.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 替身: 电信业者的月租伺服机 (无法取得), 永远拒绝.
 * /check?gameid=... 回答 "return=0;auth=认证网址;wap=月租网址;", 认证网址 /auth?gameid=... 回答 "retcode=0" (使用者尚未申请服务).
 * 启动: java stubs/SubscriptionStub.java [port], 默认 8765, 与 JAD 的 URL_CHECK 相同.
 */
public final class SubscriptionStub implements HttpHandler {

	/**
	 * 在本机启动伺服机
	 * @param port : 埠号
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new SubscriptionStub());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		System.out.println("subscription stub: " + exchange.getRequestURI());
		String body = "";
		int status = 200;
		if (path.equals("/check")) {
			body = "return=0;auth=" + base + "/auth?" + exchange.getRequestURI().getRawQuery() + ";wap=" + base + "/wap;";
		} else if (path.equals("/auth")) {
			body = "retcode=0";
		} else {
			status = 404;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
