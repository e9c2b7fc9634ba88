/*
 * Holds one object's placement, fixed at construction, and its display settings, which the setters
 * change and reset to defaults on null or out-of-range input; DataForm reads these package-private
 * fields directly when it lays out and paints.
 */
package jun.df;

import java.awt.Color;
import java.awt.Font;

/**
 * 报表带区中的一个绘制对象：固定文字(value)或绑定到数据字段(bind)。
 * 位置由所在区域(area)、跨越的区域数(span，-1为到最后一个区域)与偏移(dx,dy,dw,dh)决定：
 * dy、dh 为负数时相对于带区的下边。
 */
public class DrawObject {
	final String name;
	final boolean bind;
	/**
	 * For a bound object this is the column name; for a fixed one it is the text shown.
	 */
	String text;
	final int area;
	final int span;
	final int dx, dy, dw, dh;
	String fontName = "宋体";
	int fontSize = 12;
	int hAlignment = 0;
	int border = 1;
	boolean antialias = false;
	boolean editable = true;
	/**
	 * Null means no fill: DataForm paints a background only when this is set.
	 */
	Color backColor = null;
	Color textColor = Color.BLACK;

	DrawObject(String name, boolean bind, String text, int area, int span, int dx, int dy, int dw, int dh) {
		this.name = name;
		this.bind = bind;
		this.text = text == null ? "" : text;
		this.area = area;
		this.span = span;
		this.dx = dx;
		this.dy = dy;
		this.dw = dw;
		this.dh = dh;
	}

	public String getName() {
		return name;
	}

	public void SetValue(String v) {
		text = v == null ? "" : v;
	}

	public void SetFontName(String n) {
		fontName = n == null || n.equals("") ? "宋体" : n;
	}

	public void SetFontSize(int s) {
		fontSize = s <= 0 ? 12 : s;
	}

	/** 0 左对齐，1 右对齐，2 居中 */
	public void SetHAlignment(int a) {
		hAlignment = a;
	}

	/** 边框线宽，0为无边框 */
	public void SetBorder(int b) {
		border = Math.max(0, b);
	}

	public void SetAntialias(boolean b) {
		antialias = b;
	}

	public void SetEditable(boolean b) {
		editable = b;
	}

	public boolean isEditable() {
		return editable;
	}

	public void SetBackColor(Color c) {
		backColor = c;
	}

	public void SetTextColor(Color c) {
		textColor = c == null ? Color.BLACK : c;
	}

	/**
	 * Builds a new plain Font on each call from the current name and size.
	 */
	Font font() {
		return new Font(fontName, Font.PLAIN, fontSize);
	}
}
