/*
 * Renders an HTML table of the roles in the current user's unit, each with its assigned users, for
 * the request's "roleid" or for every role when that is 0. Init walks the role tree depth-first
 * from pid 0 and appends rows to one shared buffer, and getUserGroupHTML returns the result. The
 * connection is released in finally, and an exception leaves the HTML empty.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class System_role_user_list {
	private User user;
	private HttpServletRequest request;
	private String userGroupHTML="";
	public String UnitTip="";
	public int roleid=0;
	public System_role_user_list(HttpServletRequest req) {
		Init(req);
	}
	private void Init(HttpServletRequest req){
		this.request = req;
		user = User.getUserFromRequest(req);
		roleid = FF.GetIntFromRequest(req,"roleid",0);
		String where="";	
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			StringBuffer html = new StringBuffer(1024);
			html.append("<table width=100%  border=1 cellpadding=5  bordercolor='#a0c6e5' style='border-collapse:collapse;'>");
			html.append("<tr><td bgcolor=#f0f0f0>角色</td><td bgcolor=#f0f0f0>人员</td></tr>");
			this.BuildRoleUserHTML(user.getUnit(),con,0,"",html);
			html.append("</table>");
			userGroupHTML = html.toString();
		}catch(Exception ex){

		}finally{
			dbf.ReleaseConnection(con);	
		}
	}
	public void BuildRoleUserHTML(int unit,Connection con,int pid,String pPath,StringBuffer html){
		// Children of pid within the unit, in "no" order.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_role  where  unit="+unit+"   and pid="+pid+"  order by no");
		ds.retrieve();
		for (int i =0;i < ds.getRowCount();i++){
			// The filter decides only whether a row is written. The recursion below runs for every
			// role, so a selected nested role is still reached under unselected parents and shows
			// its full path, such as "/Admin/Clerk".
			if (ds.getInt(i,"id")==roleid || roleid==0){
				html.append("<tr><td valing='top'  nowrap>"+pPath+"/"+ ds.getString(i,"name")+ "</td>");
				html.append("<td>"+userList(con,ds.getInt(i,"id")) +"</td></tr>");
			}
			this.BuildRoleUserHTML(unit,con,ds.getInt(i,"id"),pPath+"/"+ ds.getString(i,"name"),html);
		}
	}
	/**
	 * Each assigned user becomes a floated link to the user edit page. More than 50 users are
	 * wrapped in a scrolling box 100px high.
	 */
	public static String userList(Connection con,int roleid){
		StringBuffer sb =new StringBuffer(1024);
		DataStore_2  ds =  DataStoreFactory.newDataStore(con,"select * from oa_user_role where roleid="+String.valueOf(roleid));
	    int n = ds.retrieve();
	    if (n >50) {
	    	sb.append("<div style='width:100%;height:100px;overflow:auto;'>");
	    }
		for ( int i =0 ; i < n ; i ++){
			int userid = ds.getInt(i,"userid");
			sb.append("<div style='float:left; width:100px;padding-top:2px;'>");
			sb.append("<a href='system_user_edit.jsp?userid="+userid+"' target='_blank'>"+User.UserID2FullName(userid));
			sb.append(  "</a></div> ");
		}
		if (n>50){
			sb.append("</div>");
		}
		// The buffer is empty only when the role has no users. The placeholder keeps the table
		// cell from collapsing.
		if (sb.length()==0){
			sb.append("&nbsp;");
		}
		return sb.toString();
	} 
	public String getUserGroupHTML() {
		return userGroupHTML;
	}

}
