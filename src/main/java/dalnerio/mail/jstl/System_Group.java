/*
 * Builds MzTreeView JavaScript listing shared groups (oa_mygroup rows with userid=0), ordered by
 * no. The tree root is either "根目录" (id 0) or the user's own group root, and that id is also kept
 * in groupRoot. Groups that have a managing user are shown in green with an icon whose tooltip
 * names the manager; negative ids are shown in blue. Init limits the groups to the user's unit
 * unless the user can manage units and has id 0. Any exception is swallowed, so getUserGroupHTML
 * then returns "".
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class System_Group {

	private User user; 
	private HttpServletRequest request;
	private String userGroupHTML = "";

	public String UnitTip =  ""; 
	public boolean canManageUnit = false ; 
	public int  groupRoot ;  // 当前用户的群组，0表示为 根目录

	public System_Group(HttpServletRequest req) {
		Init(req,""); 
	}

	public System_Group(HttpServletRequest req,String url) {
		Init(req,url); 
	}
	private void Init(HttpServletRequest req,String url) {
		request = req;
		user = User.getUserFromRequest(req); 
		String where = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			canManageUnit = user.canManageUnit();   
			if (canManageUnit && user.getId() == 0) { //如果是管理员
				UnitTip = "所有";
				where = "";
			} else {
				//显示当前机构的用户
				UnitTip = System_BaseInfo.getUnitName(con,user.getUnit());
				where = " unit="+user.getUnit(); 
			}
			// The where clause chosen above controls which groups appear in the tree.
			userGroupHTML = BuildUserGroupHTML(user.getUnit(),con,where,user.getId());
			
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	public String BuildUserGroupHTML(int unit,Connection con,String where,int userid) {
   
		// Maps each group id, as a string, to its manager's showname; if several users share a
		// grouproot, the last row read wins.
		DataStore_2 tds = DataStoreFactory.newDataStore(con,"select  grouproot,showname from news_user  where grouproot>0");
		int tdsRC = tds.retrieve();
		HashMap groupRootManager = new HashMap() ;
		for(int i=0;i<tdsRC;i++){
			groupRootManager.put(tds.getString(i,"grouproot"),tds.getString(i,"showname"));
		}
  
		StringBuffer html = new StringBuffer(1024);
      
		html.append("var tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		
		html.append(" tree.setIconPath('fasttree/'); \n"); 
 		// Sets the public groupRoot field as a side effect, so it is only valid after the HTML is
 		// built.
 		groupRoot= UserHelp.getGroupRootIdOfUser(con,userid);
		if(groupRoot==0){ 
			html.append("tree.nodes['root_0'] = 'text:根目录;method:gotourl(0);';\n"); 
	 	}else{
	 		html.append("tree.nodes['root_"+groupRoot+"'] = 'text:"+(FF.GetStringFromSQL(con,"select name from oa_mygroup where id="+groupRoot))+";method:gotourl("+(groupRoot)+");';\n");
	 	}
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mygroup  where userid=0   order by no");
	 
		// An empty where string leaves the query unfiltered, which shows the groups of every unit.
		ds.retrieve(where); 
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i,"id");  
			int pid = ds.getInt(i,"pid");
			String node = id+"";
			String pnode = pid+"";
			String t ="";
			String color = "black";
			if(id<0){
				color="blue";
			}
			if(groupRootManager.containsKey(id+"")){  
				t = "<img src=\"image/3man2.gif\" title=\"这是一个群组，管理员是："+groupRootManager.get(id+"").toString()+"\">";
				color="green";  
			}
			// The key is "pid_id", for example tree.nodes['3_7'] for group 7 under 3, which is how
			// MzTreeView links a child to its parent.
			html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:" + "<font color="+color+">"+ds.getString(i,"name")
					  + "</font>"+t 
					+ "; icon:group; method:gotourl(" + id+ ");'  ;\n");
		}  
		html.append("  document.write(tree.toString());\n");
		return html.toString();
	}

	public String getUserGroupHTML() {
		return userGroupHTML;
	}
}
