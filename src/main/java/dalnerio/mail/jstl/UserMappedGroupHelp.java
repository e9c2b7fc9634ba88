/*
 * Builds a client-side group tree limited to the groups a user masters, plus each ancestor of
 * those groups. A group counts as mastered through either the type-specific map or the direct
 * master table. The constructor first loads the mastered ids into validGroup. It then walks each
 * one up its pid chain and gathers the ids into allGroups as a SQL list. Last, BuildTreeHTML uses
 * both fields: allGroups filters the rows drawn and validGroup marks the mastered nodes.
 * BuildTreeHTML therefore needs the constructor to have filled those fields first.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class UserMappedGroupHelp {

	private User user;
	private HttpServletRequest request;
	public String TreeHTML;
	/**
	 * A parenthesised id list that starts with 0 once built, e.g. (0,7,3), so it stays a valid IN
	 * list even when no groups are found.
	 */
	public String allGroups = "";
	/**
	 * Keys are group ids as strings; only the key set is read.
	 */
	public HashMap validGroup = new HashMap();

	public UserMappedGroupHelp(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// typeid defaults to -1 when the request lacks it.
			int TypeID = FF.GetIntFromRequest(req, "typeid", -1);
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  group_id   from oa_group_master_map  where  typeid="+TypeID+"   and  "
									+ "user_id=" + user.getId() + "" +
									" union " +
									"select group_id from oa_group_master " +
									"where   user_id="+user.getId());
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				validGroup.put(ds.getString(i, "group_id"), Boolean.TRUE);
			}
			// collect the mastered groups together with all their ancestors
			ArrayList groupList=new ArrayList();
			for (int i = 0; i < ds.getRowCount(); i++) {
				int group_id = ds.getInt(i, "group_id");
				GetGroupID(con, group_id,groupList);
			}
			StringBuffer sb=new StringBuffer(1024);
			sb.append("(0");
			for (int i = 0; i < groupList.size(); i++) {
				sb.append(",");
				sb.append(groupList.get(i));
			}
			sb.append(")");
			allGroups=sb.toString();
			TreeHTML = this.BuildTreeHTML(	user.getUnit(),con);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Adds groupid, then each ancestor found through oa_mygroup.pid, until pid is 0. It stops
	 * early at an id already in the list, so a shared ancestor is visited once. For group 7 with
	 * pid 3, and group 3 with pid 0, the list gains 7 and then 3.
	 */
	public  void GetGroupID(Connection con,int groupid,ArrayList list) {

		if (list.contains(new Integer(groupid))) return;
		list.add(new Integer(groupid));
		int pid = FF.GetIntFromSQL(con, "select   pid from oa_mygroup  where     id=" + groupid);
		if (pid==0) return;
		GetGroupID(con, pid ,list);
	}

	public String BuildTreeHTML(	int unit,
											Connection con) {
		StringBuffer html = new StringBuffer(1024);
		html.append("var tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append("tree.smartMode=true;");
		html.append(" tree.setIconPath('fasttree/'); \n");

		html.append("tree.nodes['root_0'] = 'text:系统部门; data:type:group';\n");
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select * from oa_mygroup  where userid=0   order by no");

		// Rows outside allGroups are skipped. The tree therefore holds only mastered groups and
		// the ancestors that link them to the root.
		ds.retrieve(" unit="+unit+" and id in "+allGroups);
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id=ds.getInt(i, "id");
			int pid=ds.getInt(i, "pid");

			String node = String.valueOf(id);
			String pnode = String.valueOf(pid);

			String check="";
			// validGroup keys are strings, so id is turned into a string before the lookup. Only
			// mastered groups get the checked:false and groupid entries; ancestors added for
			// context do not.
			if (validGroup.containsKey(id+"")){
				check="  checked:false; groupid:"+ds.getString(i,"id") + ";";
			}

			html.append("tree.nodes['"+pnode+"_"+node+"'] = 'text:"+htmlEncode(ds.getString(i, "name"))+"; icon:group; "
							+check+"  type:group'  ;\n");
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
