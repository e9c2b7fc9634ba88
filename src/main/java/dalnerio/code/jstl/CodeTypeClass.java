/*
 * Builds, at construction, a JavaScript snippet that fills a dTree menu with the code-type
 * categories of the current user's unit. The constructor borrows a connection, runs the private
 * builder and releases the connection in finally. The builder writes the root node and then
 * recurses depth-first through oa_codetype by pid, so each child's line follows its parent's. If
 * anything throws, TreeHTML stays null.
 */
package dalnerio.code.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class CodeTypeClass {
	private User	        user;
	private HttpServletRequest request;
	// 本人可访问的组织机构
	private String	      userGroupHTML	= "";
	private String	      iframeSrc;
	// 代码分类树的页面代码
	public String	        TreeHTML;
	public CodeTypeClass(HttpServletRequest req, String url)
	{
		request = req;
		user = User.getUserFromRequest(req);
		iframeSrc = url;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			TreeHTML = BuildTreeHTML(con);
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * Parent id of the top-level categories: rows whose pid is 0 are attached under the 'root'
	 * node.
	 */
	int	root=0;
	private String BuildTreeHTML(Connection con)
	{
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		html.append("d.add('root',-1,'根目录','" + iframeSrc + "?id=0','','system_template' );\n");
		// 先根遍历构造代码树树形
		BuildTreeHTML(html, root, "root", con);
		html.append("document.write(d);\n");
		return html.toString();
	}
	/*
	 * 先根遍历构造代码树
	 *@param con 数据库连接
	 */
	public void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con)
	{
		String sql = "select * from oa_codetype "+
						"  where "+
						" " +
						" pid="+String.valueOf(pid)+
						"  order by no";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		// The retrieve argument carries the unit condition alongside the pid filter. Each call
		// runs one query, and the method is called once for the root and once per category row, so
		// N categories cost N+1 queries.
		ds.retrieve(" unit="+user.getUnit());
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			// 该代码分类ID
			int id = ds.getInt(i, "id");
			// 被添加到父节点的节点标识
			String node = "item_" + String.valueOf(id);
			html.append("d.add('" + node+ "','" + pnode +"','"+ds.getString(i,"name")+"','"+iframeSrc+"?id="+String.valueOf(id)+"','','system_template' )     ;\n");
			// Recursing before moving to the next sibling gives pre-order output. For example,
			// with categories 1 and 2 under the root and 3 under 1, the lines come out as 1, 3, 2.
			BuildTreeHTML(html, id, node, con);
		}
	}

}
