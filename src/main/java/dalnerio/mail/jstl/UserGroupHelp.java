/*
 * Builds the JavaScript that fills a client-side MzTreeView with the public groups of the user's
 * unit, so that a group can be picked. The constructor reads the realgroup flag from the request
 * and opens a pooled connection. It stores the script from BuildTreeHTML in TreeHTML and releases
 * the connection in finally. Group names are HTML-encoded before they go into node text.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserGroupHelp {

	private User user;
	private HttpServletRequest request;
	public String TreeHTML;

	public UserGroupHelp(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);

		boolean realgroup = FF.GetIntFromRequest(req, "realgroup", 0)==1;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			TreeHTML = BuildTreeHTML(	user.getUnit(),
												con,
												realgroup,
												user);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static	String BuildTreeHTML(	int unit,
											Connection con,
											boolean realgroup,
											User user) {
		StringBuffer html = new StringBuffer(1024);
		html.append("var tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append("tree.smartMode=true;");
		html.append(" tree.setIconPath('fasttree/'); \n");

		String root = UserHelp.getGroupRootOfUser(con,user.getId());
		// Drops the first character of the user's root value so that the rest can be tested as a
		// group id.
		root=root.substring(1);
		// a numeric root means the user is limited to that group's subtree
		if (root.equals(FF.String2Int(root)+"")){
			// A value such as "12" comes back unchanged from the String2Int round trip, so it is
			// used as the root group's id.
			int id=FF.String2Int(root);
			String text=htmlEncode(FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+id));
			// Negative ids are drawn in blue. The key root_<id> marks this node as the tree's
			// root.
			html.append("tree.nodes['root_"+root+"'] = 'text:"+(id<0?"<font color=blue>":"")+text+
					(id<0?"</font>":"")+"; icon:group;  " +
					"method:SelectGroup("+id+",\""+text+"\");" +
					" groupid:"+id + "; type:group'  ;\n");
		}
		else{
			// Node keys have the form parent_child, so this root node's own id is 0.
			root="0";
			html.append("tree.nodes['root_"+root+"'] = 'text:系统部门; data:type:group';\n");
		}
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select * from oa_mygroup  where userid=0   order by no");

		// When realgroup is set, only positive ids are kept, which leaves out the negative-id
		// groups that would otherwise be drawn in blue.
		ds.retrieve(" unit="+unit+(realgroup?" and id>0":""));
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id=ds.getInt(i, "id");
			int pid=ds.getInt(i, "pid");

			String node = String.valueOf(id);
			String pnode = String.valueOf(pid);
			String text=htmlEncode(ds.getString(i, "name"));
			// The key pid_id nests each node under its parent. The text is encoded before it goes
			// inside the single-quoted node definition.
			html.append("tree.nodes['"+pnode+"_"+node+"'] = 'text:"+(id<0?"<font color=blue>":"")+text+
							(id<0?"</font>":"")+"; icon:group;  " +
							"method:SelectGroup("+id+",\""+text+"\");" +
							" groupid:"+ds.getString(i,"id") + "; type:group'  ;\n");
		}
		html.append("  document.write(tree.toString());\n");
		return html.toString();
	}

	private static String htmlEncode(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
