/*
 * Works like the mastered-group tree, but ticks the groups the selected user is mapped to for one
 * typeid, and starts from the current user's group root. The constructor loads the
 * oa_group_master_map rows for the id and typeid parameters into GroupDS. BuildGroupHTML picks the
 * tree's top level. The recursive overload then writes out each group and descends through pid,
 * filtered each time to the current user's unit.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserMasteredGroupMap {

	public String GroupHTML = "";
	public int UserID,TypeID;
	public String UserName;
	private DataStore_2 GroupDS;

	public UserMasteredGroupMap(HttpServletRequest req) {
		UserID = FF.GetIntFromRequest(req, "id", 0);
		User user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		TypeID = FF.GetIntFromRequest(req, "typeid", -1);

		Connection con = null;
		try {
			con = dbf.getConnection();
			UserName = User.UserID2ShowName(UserID);

			GroupDS = DataStoreFactory.newDataStore
					(con,
					"select * from oa_group_master_map  where  typeid="+TypeID+"   and  user_id=" + String.valueOf(UserID));
			GroupDS.retrieve();
			GroupHTML = BuildGroupHTML(con,user.getUnit(),user);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildGroupHTML(Connection con,int unit,User user) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");

		// The first character is dropped, and a numeric remainder is taken as the one group to
		// start from.
		String root = UserHelp.getGroupRootOfUser(con,user.getId());
		root=root.substring(1);
		if (root.equals(FF.String2Int(root)+"")){
			int id=FF.String2Int(root);
			html.append("d.add('root',-1,'根目录' );\n");
			// Passing " id=<root>" makes the first level that single group rather than every group
			// with pid 0. Deeper calls pass null and fall back to matching by pid.
			BuildGroupHTML(html, 0," id="+id, "root", con,unit);
		} else {
			html.append("d.add('root',-1,'根目录' );\n");
			BuildGroupHTML(html, 0, null, "root", con,unit);
		}
		html.append("document.write(d);\n");
		return html.toString();
	}

	/**
	 * where replaces the default pid=<pid> clause, so a null where selects the children of pid.
	 * The unit filter applies at every level.
	 */
	public void BuildGroupHTML(StringBuffer html, int pid, String where, String pnode, Connection con,int unit) {
		if (where==null)
			where="pid="+pid;
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mygroup  where userid=0  and  "+where+"  order by no");
		ds.retrieve("unit="+unit);
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			String node = "item_" + String.valueOf(id);
			// A found row means the user is mapped to this group for the current typeid, so the
			// box starts checked.
			int fr = GroupDS.find(" group_id ==" + String.valueOf(id), 0, 99999);
			String checked = fr >= 0 ? " checked " : "";
			String t = "<input  type=\"checkbox\"  id=\"depart_" + String.valueOf(id) + "\"   name=\"depart_" + String.valueOf(id) + "\"  " + checked + " >";
			html.append("d.add('" + node + "','" + pnode + "','" + t + htmlEncode(ds.getString(i, "name")) + "' )     ;\n");
			BuildGroupHTML(html, id, null, node, con,unit);
		}
	}

	private static String htmlEncode(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
