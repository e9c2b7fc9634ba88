/*
 * A Brick with action 13 shown as a button captioned "检索" unless another caption is given; the
 * click only notifies workbook listeners, with no row editing in doAction.
 */
package excel.brick;

import excel.core.WorkBook;

/**
 * 检索按钮：点击时由监听者按工作表上的条件检索所指定的数据源（动作13）。
 */
public class RetrieveButton extends Brick {
	public RetrieveButton(WorkBook book, String name, String caption, String dataSource) {
		super(book, name);
		this.action = ACTION_RETRIEVE;
		this.dataSource = dataSource == null ? "" : dataSource;
		useButton(caption == null || caption.equals("") ? "检索" : caption);
	}
}
