/*
 * Generates JavaScript for a dTree widget listing the current user's unit's roles: a root node,
 * one d.add call per role nested through pid, then document.write and selection of the root. The
 * constructor borrows a connection, builds TreeHTML and releases the connection, leaving TreeHTML
 * null on any exception. In plain mode each node links to url?id=<role id>. With showGrantState,
 * nodes carry no link and instead show the role's grant state for the given resource, read from
 * RBAC_cache, along with buttons that call grant(id, 1/2/3).
 */
package dalnerio.RBAC;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class RoleTree {
	private User user;
	private HttpServletRequest request;
	private String userGroupHTML="";
	private String iframeSrc;//树节点链接的页面地址
	public String TreeHTML;
	/**
	 * Pid at which the recursion starts; 0 selects the top-level roles.
	 */
	int root=0;
	public RoleTree(HttpServletRequest req,String url) {
		  this(req,url,false,"",0);
	}
	public RoleTree(HttpServletRequest req,String url,boolean showGrantState,String resType,int resourceid) {
		request=req;
	    user=User.getUserFromRequest(req);
	    iframeSrc=url;
	    DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			TreeHTML = BuildTreeHTML(con,user.getUnit(),showGrantState,resType,resourceid);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	private String BuildTreeHTML(Connection con, int unit,boolean showGrantState,String resType,int resourceid) {
		StringBuffer html = new StringBuffer(1024);
		html.append("d = new dTree('d','tree/');\n");
		// The root node links with id 0.
		html.append("d.add('root',-1,'根目录','"+iframeSrc+"?id=0','','system_template' );\n");
		BuildTreeHTML(html, root, "root",con,unit,showGrantState,resType,resourceid);
		html.append("document.write(d);\n");
		html.append("d.SelectNode('root');");
		
		return html.toString();
	}
	public void BuildTreeHTML(StringBuffer html,int pid,String pnode, Connection con,int unit,boolean showGrantState,String resType,int resourceid) {
		// One query per node, walking depth-first. Children are filtered to the unit of the user
		// field, while the unit argument is used only for the cache lookup.
		String sql="select * from oa_role   where  pid="+String.valueOf(pid)+"  order by no";
    	DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
   	    ds.retrieve(" unit="+user.getUnit());
		for (int i = 0; i < ds.getRowCount(); i++) {
      	   int id = ds.getInt(i,"id");
           // Node keys are "item_<id>", and pnode names the parent, which is how dTree nests the
           // nodes.
           String node = "item_"+String.valueOf(id);
           String name = ds.getString(i,"name");
           String state="";
           if(showGrantState){
        	   RBAC_cache cache=RBAC_cache.getInstance(con, unit);
	           String t1="";
	           String t2="<font color=green>(授与)</font><img src=\"image/topic_closed_resolved.gif\">";
	           // A grant state of 3 adds the "继承" (inherited) label, and onCommission returning
	           // false switches the green "授与" (granted) mark to the red "不授与" (not granted) one.
	           if(cache.getGrantState(id, resType, resourceid, 0)==3) {
	        	   t1="<font color=blue>继承</font>";
	           }
	           if(!cache.onCommission(id, resType, resourceid, 0, null)){
	        	   t2="<font color=red>(不授与)</font><img src=\"image/cancel.gif\">";
	           }
	           state= "【<span id=action_"+id+">当前是："+t1+t2+"</span>】"+
	                  "【改成：<span class=asbutton  onclick=grant("+id+",1) >授与</span>&nbsp;<span class=asbutton   onclick=grant("+id+",2) >不授与</span> &nbsp;<span class=asbutton   onclick=grant("+id+",3)  >继承</span>】";
           }
           // The link is left empty in grant mode, so clicking a node does not navigate.
           html.append("d.add('"+node+"','"+pnode+"','"+name+state+"','"+(showGrantState? "": (iframeSrc+"?id="+String.valueOf(id)))+"','','system_template' )     ;\n");
           BuildTreeHTML(html,id,node,con,unit,showGrantState,resType,resourceid);
  	    }
	}
}
