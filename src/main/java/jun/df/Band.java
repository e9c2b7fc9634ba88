/*
 * Holds a band's height and its drawing objects in one ordered list; list order is paint order, so
 * later objects are drawn over earlier ones.
 */
package jun.df;

import java.util.ArrayList;

/**
 * 报表的带区（表头、明细、小计、表尾），由若干绘制对象组成，按加入的次序自下而上绘制。
 */
public class Band {
	int height;
	final ArrayList objects = new ArrayList();

	Band(int height) {
		this.height = height;
	}

	public void SetHeight(int h) {
		// Negative heights are clamped to zero.
		height = Math.max(0, h);
	}

	public int GetHeight() {
		return height;
	}

	/** 加入显示固定文字的对象 */
	public void AddValue(String name, int area, int span, String text, int dx, int dy, int dw, int dh) {
		objects.add(new DrawObject(name, false, text, area, span, dx, dy, dw, dh));
	}

	/** 加入显示数据字段column的对象 */
	public void AddBind(String name, int area, int span, String column, int dx, int dy, int dw, int dh) {
		objects.add(new DrawObject(name, true, column, area, span, dx, dy, dw, dh));
	}

	/**
	 * Searches by name in paint order, so with duplicate names the first, lowest-drawn object is
	 * returned; an unknown name gives null.
	 */
	public DrawObject Item(String name) {
		for (int i = 0; i < objects.size(); i++) {
			DrawObject o = (DrawObject) objects.get(i);
			if (o.name.equals(name)) {
				return o;
			}
		}
		return null;
	}

	/** 移到最底层（最先绘制） */
	public void SendToBottom(String name) {
		DrawObject o = Item(name);
		if (o != null) {
			objects.remove(o);
			objects.add(0, o);
		}
	}
}
