/*
 * Builds a JavaScript snippet for an MzTreeView tree from two tables: indicator groups from
 * ZF_ZBDYB become folder nodes, and items from ZF_XMDYB become selectable leaves placed under
 * their group. The constructor resolves the request's user, borrows a "jdbc/zfzrz" connection,
 * stores the script in TreeHTML and returns the connection in finally. TreeHTML stays null if any
 * step throws.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ThirdZBHelp
{
	private User user;
	private HttpServletRequest request;

	public String TreeHTML;

	public ThirdZBHelp(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection("jdbc/zfzrz");
			TreeHTML = BuildTreeHTML(user.getUnit(), con);
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	
	/**
	 * The script first creates the tree and its root node, then writes all group nodes, then all
	 * item nodes, and ends with document.write, so it is meant to be placed inline in a page's
	 * script block.
	 */
	public static String BuildTreeHTML(int unit, Connection con)
	{
		StringBuffer html = new StringBuffer(1024);
		html.append("var tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append(" tree.setIconPath('fasttree/'); \n");
		html.append("tree.nodes['root_0'] = 'text:指标; data:type:group';\n");
		BuildTreeHTML(html, "root", con);
		AddDoc(html, con);
		html.append("  document.write(tree.toString());\n");
		return html.toString();
	}


	/**
	 * Node keys take the form "parent_child". Groups are named "g"+ZB_BH, and a ZB_GS of 0
	 * attaches the group to rootNode instead. For example, ZB_BH 12 with ZB_GS 3 gives the key
	 * "g3_g12", while ZB_GS 0 gives "root_g12".
	 */
	public static void BuildTreeHTML(StringBuffer html, String rootNode, Connection con)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(   con,
				"SELECT    ZB_BH ,ZB_GS , ZB_MC   FROM ZF_ZBDYB  order by ZB_BH");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			int id = ds.getInt(i, "ZB_BH");
			int pid = ds.getInt(i, "ZB_GS");

			String node = "g" + String.valueOf(id);
			String pnode = "g" + String.valueOf(pid);
			if (pid == 0)
				pnode = rootNode;
			String text = "[<font color=green>" + String.valueOf(id) + "</font>]"
					+ ds.getString(i, "ZB_MC");

			html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:" + text
					+ "; icon:group;   groupid:" + ds.getString(i, "id")
					+ "; type:group'  ;\n");
		}
	}

	/**
	 * Each item becomes "x"+XM_BH under "g"+ZB_BH, so XM_BH 7 in group 12 gives "g12_x7". The name
	 * goes through FF.Escape before it is used in both the label and the name field. The Select
	 * call embeds the node's own key with backslash-escaped quotes so that it fits inside the
	 * single-quoted node string.
	 */
	private static void AddDoc(StringBuffer html,   Connection con)
	{
		String sql = "SELECT    XM_BH , XM_MC , ZB_BH   FROM ZF_XMDYB   order by  XM_BH asc";
		DataStore_2 ds = DataStoreFactory.newDataStore(  con, sql);
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++)
		{
			int id = ds.getInt(i, "XM_BH");
			String name =FF.Escape(ds.getString(i, "XM_MC"));
			int groupid = ds.getInt(i, "ZB_BH");

			String node = "x" + String.valueOf(id);
			String pnode = "g" + groupid;
			String text = "[<font color=blue>" + String.valueOf(id) + "</font>]"
					+ name;
			html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:" + text
					+ "; method:Select( \\'" + pnode + "_" + node
					+ "\\'   );   type:user ; id:" + id + ";name:" + name + "';\n");
		}
	}




}
