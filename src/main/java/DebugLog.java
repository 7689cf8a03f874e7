/**
 * 调试信息输出
 */
public final class DebugLog {
	/**
	 * 打印一行调试信息
	 * @param message : 信息内容
	 */
	public static void log(String message) {
		System.out.println(message);
	}
}
