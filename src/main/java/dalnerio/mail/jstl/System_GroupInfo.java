/*
 * Loads one department row from oa_mygroup, chosen by the "id" request parameter, and exposes it
 * with ready-made HTML fragments as public fields for a page. The constructor does all the work on
 * one pooled connection. It fetches the group row, or fills in a blank one, and sets canEdit. It
 * then builds the parent option and the three leader lists, and loads the unit's custom page links
 * into itemList. The connection is released in finally, so if a step throws, the fields it would
 * have set keep their defaults.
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

public class System_GroupInfo {

	private User user;

	private HttpServletRequest request;

	public int groupID;

	public HashMap groupInfo;

	public String groupTreeHTML;

	public String UnitHTML;

	public String parentLeaderListHTML;

	public String MasterLeader;

	public String otherLeaderListHTML;
	
	public boolean canEdit =true;  // 是否可以编辑信息
	
	public  ArrayList  itemList;

	public System_GroupInfo(HttpServletRequest req) {
		this.request = req;
		this.user = User.getUserFromRequest(req);
		this.groupID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select *  from oa_mygroup  where userid=0  and  id="
									+ String.valueOf(groupID));
			ds.retrieve();
			
			// No row, as for id 0 or an unknown id, means a new group. A blank row with id, pid
			// and userid 0 and an empty name is inserted so groupInfo and the parent option still
			// have data, and canEdit stays true.
			if (ds.getRowCount() == 0) {
				// 增加组织机构
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "userid", 0.0);
				ds.setValue(0, "name", "");
				
			}else{
				this.canEdit = canManageSomeOneGroup (con , this.user , this.groupID);
			} 
			
			ArrayList ret = ds.getData();
			this.groupInfo = (HashMap) ret.get(0);
			this.groupTreeHTML = this.BuildSimpleGroupTreeHTML(ds
					.getInt(0, "pid"), con);
			this.UnitHTML = System_BaseInfo.BuildUnitHTML(con);
			
			// The lists read oa_group_master rows for this group by ismaster code: 0 feeds
			// otherLeaderListHTML, 2 feeds parentLeaderListHTML and 1 feeds MasterLeader.
			this.otherLeaderListHTML =BuildOtherAdminListOfGroup(con, groupID) ;
			this.parentLeaderListHTML =BuildParentAdminListOfGroup(con, groupID) ;
			this.MasterLeader = BuildMasterAdminOfGroup(con, this.groupID);
			
			//  取得自定义的列表项目
			ds = DataStoreFactory.newDataStore(con,"select  *   from oa_group_pageconfig  where    unit = "+user.getUnit());
			int rc = ds.retrieve();
			// Runs from the last row down so that deleteRow on an incomplete row does not shift
			// rows not yet visited.
			for (int i = rc-1; i >=0  ; i--) {
				
				if (ds.getString(i, "name").equals("") || ds.getString(i, "url").equals("")) {
					ds.deleteRow(i);
					continue;
				}
				
				String url = ds.getString(i, "url");
				
				// A separator is appended so a page can add parameters directly: "a.jsp" becomes
				// "a.jsp?", and "system_report.jsp?x=1" becomes
				// "system_report.jsp?x=1&toolbarvisible=false&".
				if (url.indexOf("?")<0)
				{
					url +="?";
				}else
				{
					url +="&";
				}

				if (url.indexOf("system_report.jsp")>=0)
				{
					url +="toolbarvisible=false&";
				}

				
				ds.setValue(i, "url",   url);
				
			}
			this.itemList = ds.getData();
			
		} catch (Exception e) {

		} finally {
			dbf.ReleaseConnection(con);
		}

	}
	
	/**
	 * Role 1 may manage any group; otherwise the user's grouproot must be the group or one of its
	 * ancestors. For group 7 with pid 3, and 3 with pid 0, a grouproot of 3 is found on the second
	 * step. Groupid 0 skips the loop and gives false.
	 */
	public static boolean canManageSomeOneGroup (Connection con  , User user ,int groupid )
	{
		if (user.getRole() ==1 ) return true;
		if (user.getId() < 0)
		{
			return false;
		}
		int groupRoot= FF.GetIntFromSQL(con, "select grouproot from news_user where id="+user.getId());
		if (groupRoot == 0)
		{
			return false;
		}
		int gid= groupid ;
		while  (gid !=0)
		{
			if (gid == groupRoot)
			{
				return true;
			}
			gid=FF.GetIntFromSQL(con, "select pid from oa_mygroup where id="+gid);
		}
		
		return false;
	}


	/**
	 * Recurses up pid links to build a path: "Sales" under "HQ" with pid 0 gives "/HQ/Sales". Id 0
	 * gives "/" and a missing row gives "", so an absent parent leaves "/Sales".
	 */
	public static  String  GetPath(int id, Connection con) {
		
		if (id == 0) {
			return "/";
		}
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,	"select id, pid , name  from oa_mygroup where id="	+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 0) {
			return "";
		}
		if (ds.getInt(0, "pid") != 0) {
			return    GetPath (ds.getInt(0, "pid"), con) + "/" +  ds.getString(0,	"name") ;
		}else
		{
			return   "/" +  ds.getString(0,	"name") ;
		}
		
	}	



	/**
	 * Returns one selected option whose value is the raw pid; pid 0 gets the fixed top-level label
	 * instead of a path.
	 */
	public static String BuildSimpleGroupTreeHTML(int pid, Connection con) {
		String pname = "";
		if (pid == 0) {
			pname = "顶级部门";

		} else {
			pname =  GetPath(pid, con);
		}
		return ("<option value=\"" + pid + "\" selected >" + escapeHtml(pname) + "</option>");

	}

	private String BuildOtherAdminListOfGroup(Connection con, int id) {

		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select showname , id  from news_user  where   id in  ( select  user_id from oa_group_master  where  oa_group_master.ismaster=0 and user_id= news_user.id and   group_id="
								+ String.valueOf(id)
								+ ")  order by showname asc");
		ds.retrieve();

		StringBuffer s = new StringBuffer();

		for (int i = 0; i < ds.getRowCount(); i++) {
			s.append("<div style='float:left; width:90px;'><table border=0><tr><td nowrap><span class='asbutton'  onclick='removeOtherLeader("
							+ ds.getString(i, "id") + ");'>");
			s.append(escapeHtml(ds.getString(i, "showname")));
			s.append("</span></td></tr></table></div>");
		}
		return s.toString();
	}

	private String BuildParentAdminListOfGroup(Connection con, int id) {

		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select showname , id  from news_user  where   id in  ( select  user_id from oa_group_master  where  oa_group_master.ismaster=2 and user_id= news_user.id and   group_id="
								+ String.valueOf(id)
								+ ")  order by showname asc");
		ds.retrieve();

		StringBuffer s = new StringBuffer();

		for (int i = 0; i < ds.getRowCount(); i++) {
			s.append("<div style='float:left; width:90px;'><table border=0><tr><td nowrap><span class='asbutton'  onclick='removeParentLeader("
							+ ds.getString(i, "id") + ");'>");
			s.append(escapeHtml(ds.getString(i, "showname")));
			s.append("</span></td></tr></table></div>");
		}
		return s.toString();
	}
	/**
	 * Only the first row sorted by name is used; no row gives "".
	 */
	private String BuildMasterAdminOfGroup(Connection con, int id) {

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
						"select id, showname from news_user  where  id  in  ( select user_id from oa_group_master  where oa_group_master.ismaster=1 and  user_id= news_user.id and   group_id=" + String.valueOf(id) + ")  order by name asc");
				ds.retrieve();

		String s = "";

		if (ds.getRowCount() > 0) {
			s="<div style='float:left; width:90px;'><table border=0><tr><td nowrap><span class='asbutton'  onclick='removeMasterLeader("+ ds.getString(0, "id") + ");'>";
			s +=escapeHtml(ds.getString(0, "showname"));
			s +="</span></td></tr></table></div>";
		}
		return s;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "A&B" becomes "A&amp;B"; null
	 * comes back unchanged.
	 */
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
