/*
 * Collects each tip in memory, joined without separators, for reading back through toString.
 */
package dalnerio;

/** 把提示信息依次记在内存中的日志，toString 取出全部内容。 */
public class StringBufferLog implements Ilog {

	private final StringBuffer sb = new StringBuffer(1024);

	public void Tip(String tip) {
		sb.append(tip);
	}

	public String toString() {
		return sb.toString();
	}
}
