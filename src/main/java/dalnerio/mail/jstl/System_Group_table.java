/*
 * Renders every department of the user's unit as rows of one HTML table, showing its path, leaders
 * and members, and keeps the result for getUserGroupHTML. Init sets UnitTip from the user's unit
 * rights. It then has BuildUserGroupHTML walk the oa_mygroup tree depth first from pid 0, filling
 * each row's cells with groupMaster and userList. If a step throws, userGroupHTML stays "" and the
 * connection is still released.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class System_Group_table {

	private User user;



	private HttpServletRequest request;

	private String userGroupHTML = "";

	public String UnitTip ="";
	public boolean canManageUnit=false;
	
	public int groupRoot;

	public System_Group_table(HttpServletRequest req) {
		Init(req, "");
	}

	public System_Group_table(HttpServletRequest req, String url) {
		Init(req, url);
	}

	private void Init(HttpServletRequest req, String url) {

		this.request = req;

		this.user = User.getUserFromRequest(req);

		String where = "";

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {

			con = dbf.getConnection();
			
			canManageUnit = this.user.canManageUnit();
			
			// Only a unit manager with user id 0 gets the "all" label; everyone else sees their
			// own unit's name.
			if (canManageUnit &&  user.getId()==0)
			{
				this.UnitTip ="所有" ;
				where= "";
			}
			else
			{
				this.UnitTip =System_BaseInfo.getUnitName(con, this.user.getUnit()) ;
				where= " unit=" + this.user.getUnit();
			}
			
			

			StringBuffer html = new StringBuffer(1024);
			html.append("<table width=100%  border=1 cellpadding=5  bordercolor='#a0c6e5' style='border-collapse:collapse;'>");
			html.append("<tr><td bgcolor=#f0f0f0>部门路径</td><td bgcolor=#f0f0f0>领导<br><font color=red>红色为主要领导</font><br><font color=black>黑色为其它领导</font><br><font color=blue>蓝色为分管领导</font></td><td bgcolor=#f0f0f0>人员</td></tr>");
			
			
			BuildUserGroupHTML(this.user.getUnit(),con, 0, "", html);
			
			

			html.append("</table>");
			this.userGroupHTML = html.toString();

		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Writes a row for each child of pid in "no" order and recurses into it before the next
	 * sibling. The rows therefore come out in tree order: HQ with child Sales yields "/HQ" then
	 * "/HQ/Sales". Only groups of the given unit with userid 0 are included.
	 */
	public void BuildUserGroupHTML(int unit,Connection con, int pid, String pPath, StringBuffer html) {

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
		"select * from oa_mygroup  where  unit="+unit +" and userid=0  and pid=" + pid + "  order by no");

		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {
			html.append("<tr><td valing='top'  nowrap>" + escapeHtml(pPath  + "/"+ ds.getString(i, "name")) + "</td>");
			html.append("<td valing='top'  nowrap>" + System_Group_table.groupMaster(con, ds.getInt(i, "id")) + "</td>");
			html.append("<td>" + System_Group_table.userList(con, ds.getInt(i, "id")) + "</td></tr>");

			BuildUserGroupHTML(unit,con, ds.getInt(i, "id"), pPath + "/" + ds.getString(i, "name"), html);
		}

	}

	/**
	 * Colors each leader by ismaster, 1 red, 2 blue and anything else black, matching the header
	 * legend. Users whose name resolves to the system account label are left out.
	 */
	public static String  groupMaster(Connection con, int group_id) {
		
		StringBuffer sb = new StringBuffer(1024);
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from oa_group_master   where  group_id=" + group_id);
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			int userid = ds.getInt(i, "user_id");
			String color ="black";
			if (ds.getInt(i, "ismaster")==1) color ="red";
			if (ds.getInt(i, "ismaster")==2) color ="blue";
			
			if (! User.UserID2Name(userid).equals("系统")  )			
			{
				sb.append("<div style='float:left; width:100px; color:"+color+"'>" +  escapeHtml(User.UserID2Name(userid)) + "</div> ");
			}
		}
		// A non-breaking space keeps the cell from being empty when no leader is listed.
		if (sb.length() == 0) {
			sb.append("&nbsp;");
		}
		return sb.toString();
	}

	/**
	 * Lists members from oa_myfriend by displayorder, each linked to the user edit page by user
	 * id.
	 */
	public static String userList(Connection con, int group_id) {
		StringBuffer sb = new StringBuffer(1024);
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from oa_myfriend where group_id=" + group_id + " order by displayorder");
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			int userid = ds.getInt(i, "user_id");
			sb.append("<div style='float:left; width:100px;padding-top:2px;'><a href='system_user_edit.jsp?userid="+userid+"' target='_blank'>" + escapeHtml(User.UserID2FullName(userid)) + "</a></div> ");
		}
		if (sb.length() == 0) {
			sb.append("&nbsp;");
		}
		
		return sb.toString();
	}

	public String getUserGroupHTML() {
		return userGroupHTML;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
