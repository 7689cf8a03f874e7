import java.util.Hashtable;
import java.util.Vector;

/**
 * 图片快取: 最多存 size 张, 满了丢掉最早存入的
 */
public final class ImageCache {
	private int size;
	private Hashtable table = new Hashtable();
	private Vector keys = new Vector(); // 存入的先后次序

	public ImageCache(int size) {
		this.size = size;
	}

	/**
	 * 取出快取
	 * @param key : 名称
	 * @return 没有时传回 null
	 */
	public final Object get(String key) {
		return table.get(key);
	}

	/**
	 * 存入快取
	 * @param obj : 图片
	 * @param key : 名称
	 */
	public final void put(Object obj, String key) {
		if (table.put(key, obj) == null) {
			keys.addElement(key);
			if (keys.size() > size) {
				table.remove(keys.elementAt(0));
				keys.removeElementAt(0);
			}
		}
	}

	/**
	 * 清除快取
	 */
	public final void clear() {
		table.clear();
		keys.removeAllElements();
	}
}
