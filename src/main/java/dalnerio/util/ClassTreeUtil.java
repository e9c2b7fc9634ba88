/*
 * Renders a table's pid/id hierarchy as HTML option elements for an indented drop-down, drawing
 * branches with box characters. BuildTreeHTML adds a root option with value 0 and starts a
 * depth-first walk from pid 0, running one query per node, so each node's children follow it
 * directly.
 */
package dalnerio.util;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.User;

/**
 * 为了实现 树形结构， 做这个辅助工具类
 *
 */
public class ClassTreeUtil {

	/**
	 * 构造树形下拉菜单
	 * @param exceptID 需要排除的ID
	 * @param forSelectLeaf 为true时，非叶子节点的value为0
	 *  <option value="0">根目录</option>
	 *   <option value="1">...</option>
	 *   <option value="2">...</option>
	 */
	public static String BuildTreeHTML(String table, int exceptID, Connection con,User user,String additionalWhere,boolean forSelectLeaf){
		return "<option value=\"0\">根目录</option>\n"+BuildTreetHTML(table, 0, 0, "&nbsp;",exceptID,con,user,additionalWhere,forSelectLeaf);
	}

	/**
	 * 递归构造pid下的各级节点
	 */
	private static String BuildTreetHTML(String table,int pid, int level,String preLine, 
			int exceptID,Connection con,User user,String additionalWhere,boolean forSelectLeaf) {
		
		// The excluded id is filtered at every level, which also skips its whole subtree; siblings
		// come in showorder order.
		DataStore_2 ds = DataStoreFactory
		.newDataStore(con,
				"select   id, name , isleaf   from "+table+"  where    id<>" +  String.valueOf(exceptID)+"   and pid="+String.valueOf(pid)+" order by showorder  asc" );
		
		String where="unit="+user.getUnit();
		where=FF.appendWhere(where, additionalWhere,"and");
		// Users with role 0 see only rows whose userid is their own.
		if (user.getRole()==0)
		{
			where=FF.appendWhere(where, " userid="+user.getId(),"and");
		}
		
		ds.retrieve(where);
		StringBuffer html = new StringBuffer(1024);

		
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++) {
			int id = ds.getInt(i, "id");

			String line = "├&nbsp;";
			String subLine = "│&nbsp;";
			// The last sibling gets a corner and leaves blank indentation for its subtree: A (with
			// child C) then leaf B renders as ├A, │└C, └◆B.
			if (i == n - 1) {
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}
			
			//select的时候，非叶子节点不允许选中
			html.append("<option value=\"" + (forSelectLeaf&&ds.getInt(i, "isleaf")!=1?"0":String.valueOf(id)) + "\">"+ preLine + line 
					+ (ds.getInt(i, "isleaf") == 1 ?"◆":"")
					+ ds.getString(i, "name") 
					+ "</option>\n");
			if (id != 0)
				html.append(BuildTreetHTML(table,id, level + 1, preLine + subLine,exceptID,con,user,additionalWhere,forSelectLeaf));
		}
		return html.toString();
	}
}
