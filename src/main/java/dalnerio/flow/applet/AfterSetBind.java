/*
 * Has a single method, so an anonymous class or a lambda can implement it.
 */
package dalnerio.flow.applet;

import excel.core.Cell;

/**
 * 单元格设定数据绑定后的回调。
 */
public interface AfterSetBind {
	public void afterSetBind(Cell cell);
}
