/*
 * Renders a dTree of public groups with a checkbox for each group. A box is ticked when the user
 * named by the id parameter masters that group. The constructor loads that user's oa_group_master
 * rows into GroupDS and sets a unit filter unless the current user can manage units.
 * BuildGroupHTML then walks the group hierarchy recursively from pid 0 and checks each group
 * against GroupDS.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserMasteredGroup {

	public String GroupHTML = "";
	public int UserID;
	public String UserName;
	private DataStore_2 GroupDS;
	/**
	 * Left empty when the current user can manage units, so groups of every unit are listed.
	 * Otherwise it limits rows to the current user's unit.
	 */
	private String allGroupIDWhere = "";
	public boolean canManageUnit=false;

	public UserMasteredGroup(HttpServletRequest req) {
		UserID = FF.GetIntFromRequest(req, "id", 0);
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			UserName = User.UserID2Name(UserID);

			canManageUnit=user.canManageUnit();
			if (canManageUnit) {
				allGroupIDWhere = "";
			} else {
				allGroupIDWhere = " unit=" + user.getUnit();
			}

			GroupDS = DataStoreFactory.newDataStore(con, "select * from oa_group_master  where user_id=" + String.valueOf(UserID));
			GroupDS.retrieve();
			GroupHTML = BuildGroupHTML(con);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildGroupHTML(Connection con) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		html.append("d.add('root',-1,'根目录' );\n");
		BuildGroupHTML(html, 0, "root", con);
		html.append("document.write(d);\n");
		return html.toString();
	}

	/**
	 * Works depth-first: each group is written out, then its children are queried with its id as
	 * pid, one query per node. Node keys are item_<id>, and pnode links each child to its parent's
	 * node.
	 */
	public void BuildGroupHTML(StringBuffer html, int pid, String pnode, Connection con) {
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mygroup  where userid=0  and  pid=" + String.valueOf(pid) + "  order by no");
		ds.retrieve(allGroupIDWhere);
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node = "item_" + String.valueOf(id);
			// A result of 0 or more means the group is among the user's mastered rows, which ticks
			// its box. The search covers rows 0 to 99999.
			int fr = GroupDS.find(" group_id ==" + String.valueOf(id), 0, 99999);
			String checked = fr >= 0 ? " checked " : "";
			// The name depart_<id> carries the group id in the submitted form.
			String t = "<input  type=\"checkbox\"  id=\"depart_" + String.valueOf(id) + "\"   name=\"depart_" + String.valueOf(id) + "\"  " + checked + " >";

			html.append("d.add('" + node + "','" + pnode + "','" + t + htmlEncode(ds.getString(i, "name")) + "' )     ;\n");
			BuildGroupHTML(html, id, node, con);
		}

	}

	private static String htmlEncode(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
