/*
 * Three string fields that start empty; the no-argument constructor keeps those defaults.
 */
package dalnerio.flow.applet;

/**
 * 相关取数中的一项复制：把取得数据的from字段复制到数据源toDS的toCol字段。
 */
public class CopyTo {
	public String from = "";
	public String toDS = "";
	public String toCol = "";

	public CopyTo() {
	}

	public CopyTo(String from, String toDS, String toCol) {
		this.from = from;
		this.toDS = toDS;
		this.toCol = toCol;
	}
}
