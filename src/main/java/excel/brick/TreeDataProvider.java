package excel.brick;

import java.util.ArrayList;

/**
 * 树控件的数据来源。
 */
public interface TreeDataProvider {
	/**
	 * 结点数据，每项为 String[]{值, 显示文字, 上级的值}。lazy为true时只返回parentValue的下级，
	 * 否则返回全部结点。
	 */
	public ArrayList loadNodes(Tree tree, String parentValue, boolean lazy);
}
