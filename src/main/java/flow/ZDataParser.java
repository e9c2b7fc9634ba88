/*
 * Makes the key-value data-string parser of jun.db.util usable from flow code.
 */
package flow;

/** "<key>value</key>..." 形式的键值数据串，见 jun.db.util.ZDataParser。 */
public class ZDataParser extends jun.db.util.ZDataParser {

	public ZDataParser() {
		super();
	}

	public ZDataParser(String s) {
		super(s);
	}
}
