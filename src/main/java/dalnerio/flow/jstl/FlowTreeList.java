/*
 * Builds the script for a tree of flow types and the flows a user may start, caches it per user on
 * disk, and can also fill a parallel list of name and value maps. init tries a text cache first.
 * On a miss it selects the permitted flows, collects their types and ancestor types, and walks the
 * type hierarchy from pid 0, emitting folder lines and then flow leaves at each level. The script
 * is saved as text and the list is serialized next to it. clearAllFlowTreeCacheForUser removes the
 * whole directory, so every user's tree is rebuilt on next use.
 */
package dalnerio.flow.jstl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowTreeList {
	private Hashtable Cache = null;

	/**
	 * Script of d.add calls for the tree, taken from the cache file or freshly built.
	 */
	public String TreeHTML;
	
	int root = 0;
	
	/**
	 * Parenthesized id lists used as SQL IN filters, filled by getAllTypes during a rebuild.
	 */
	private  String allTypes;
	private  String allFlows;
	
	/**
	 * Group info list for the user, loaded before the cache check so it is set on both the cache
	 * and rebuild paths.
	 */
	public ArrayList groupList;
	public int groupCount = 0;

		
	/**
	 * Directory holding one text file and one serialized file per user, under the system file
	 * root.
	 */
	public static String getFlowTreeCacheForUserPathRoot() {
		String path = System_BaseInfo.GetFileRoot() + File.separator
				+ "NewFlowTreeCacheForUser";
		return path;
	}
	
	
	public static void clearAllFlowTreeCacheForUser(){
		
		FF.DelTree(getFlowTreeCacheForUserPathRoot());
		
	}

	public FlowTreeList( HttpServletRequest req  ) {	
		
		User user = User.getUserFromRequest(req);
		init( user.getId() , null );
	}
	

	/**
	 * Passing a list asks for the name and value tree too; with null, a non-empty text cache is
	 * enough to finish.
	 */
	public FlowTreeList( int userid , ArrayList newFlowList  ) {	
				
		init( userid , newFlowList );
	}
	
	
	public void init( int userid , ArrayList newFlowList  ) {
		
		
		// Unit of the user, used to filter flow types while building the tree.
		int unit = User.UserID2UnitID(userid);

		
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			
			this.groupList = User.getUserGroupInfoList(con , userid );
			this.groupCount = this.groupList.size(); 
			
			String filename;
			String path;
			String s;
			FileOutputStream bao;
			ObjectOutputStream oo;
			path = FlowTreeList.getFlowTreeCacheForUserPathRoot();	
			FF.MkDirs( path );
			
			{
				// For user 42 the cache files are new_42.txt for the script and new_42.bin for the
				// serialized list.
				filename = path + File.separator  + "new_"+userid+ ".txt";
				String filename2 = path + File.separator  + "new_"+userid+ ".bin";
				
				s = FF.ReadFile( filename );
				// An empty read counts as a miss; an error reading the binary file falls through
				// to a full rebuild, which rewrites both files.
				if ( ! s.equals("")) {
					this.TreeHTML = s;			
					if ( newFlowList == null ) return;
					try {							
						FileInputStream bai = new FileInputStream(filename2);
						ObjectInputStream oi = new ObjectInputStream(bai);				
						newFlowList = (ArrayList) oi.readObject();
						bai.close();
						return;
					}catch (Exception ex){
					}
				}
				
				
				// no usable cache: build the tree from the database
				if ( newFlowList == null ) newFlowList = new ArrayList();
							
				
				// The rights condition refers to oa_flow.id, so it has to be applied to oa_flow as
				// here.
				DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , typeid from oa_flow where " + GetFlowRightWhere(userid) );
			
				
				ds.retrieve();
				
				String[] t = new String[2];
			  	// t is an out-parameter: index 0 receives the flow id list and index 1 the type id
			  	// list.
			  	FlowTreeList.getAllTypes(con, ds, t);
			  	this.allFlows = t[0];
			  	this.allTypes = t[1];
	  	
			  	// The tree hangs under parent node mydocumentnew, leaves link to flow_step.jsp
			  	// with the flow id, and node ids take the prefix new, e.g. newitem_5 and
			  	// newflow_12; when the caller passed a list, this build fills it.
			  	this.TreeHTML = BuildTreeHTML("mydocumentnew", con,  userid  , unit   ,   newFlowList , allFlows , allTypes , "flow_step.jsp?flowid=" , true , "new");
				
				// The text file is written before the list is serialized.
				FF.SaveToFile( filename  , TreeHTML );
				bao = new FileOutputStream(filename2);
				oo = new ObjectOutputStream(bao);
				oo.writeObject( newFlowList );
				oo.flush();
				oo.close();
				bao.close();
				
			}
			
			
			
		} catch (Exception e) {
		} finally {
			// Returns the connection to the pool on every path, including the early cache-hit
			// returns.
			dbf.ReleaseConnection(con);
		}

	}
	
	
	
	/**
	 * Reads the rows of ds, which must have id and typeid columns, and builds two SQL IN lists
	 * that start with -1 so they are never empty. Example: rows (id 3, typeid 5) and (id 7, typeid
	 * 5), where type 5 has parent 2 and type 2 has parent 0, give ret[0] = (-1,3,7) and ret[1] =
	 * (-1,5,2).
	 */
	public static void getAllTypes( Connection con , DataStore_2 ds , String[] ret ){
		
		ArrayList typeList = new ArrayList();
	  	StringBuffer sb = new StringBuffer(1024);
	  	
	  	sb.append("(-1");
	  	for(int i = 0 ; i < ds.getRowCount(); i++){
	  		int typeid = ds.getInt(i, "typeid");
	  		
	  		
	  		GetTypeID(con , typeid , typeList);
	  		sb.append("," ).append(  ds.getInt(i, "id") );
	  		
	  	}
	  	sb.append( ")" );
	  	
	  	ret[0] = sb.toString();
	  	
	  	
	  	// The same buffer is cleared and reused for the type list.
	  	sb.delete(0, sb.length() );
	  	sb.append("(-1");
	  	for(int i = 0 ; i < typeList.size(); i++){
	  		sb.append(",");
	  		sb.append( typeList.get(i) );
	  	}
	  	sb.append( ")" );
	  	ret[1] = sb.toString();
	  	
	}

	
	/**
	 * Adds typeid, then its ancestors one step at a time toward the root. It stops at a type
	 * already in the list, a type whose no is not positive, a lookup that does not return exactly
	 * one row, or a parent id of 0. The presence check also ends the walk if a parent chain loops
	 * back.
	 */
	public static void  GetTypeID(Connection con , int typeid , ArrayList list ){
		
		if ( list.contains(new Integer(typeid))) return;
		
		if ( FF.GetIntFromSQL(con , "select no from oa_flowtype where id=" + typeid  ) <= 0 ) return;
		
		list.add(new Integer(typeid));
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con , 
				"select   pid from oa_flowtype  where  no>0 and   id=" + typeid );
		ds.retrieve();
		if ( ds.getRowCount() != 1 ) return;
		if ( ds.getInt(0, "pid") == 0 ) return;
		GetTypeID( con , ds.getInt(0, "pid") , list );
		
	}
	
	
	

	/**
	 * Starts the recursion at type pid 0 and returns the collected script.
	 */
	public static String  BuildTreeHTML(String parentNode , Connection con  ,  int userid ,  int unit  , ArrayList newFlowList ,  String allFlows , String allTypes , String url , boolean forNew , String nodePrefix) {

		StringBuffer html = new StringBuffer(1024);
		BuildTreeHTML(html, 0, parentNode , con ,  newFlowList ,userid  , unit  , allFlows , allTypes , url , forNew , nodePrefix);
		
		return html.toString();
	}

	/**
	 * Emits one folder line per child type of pid in no order, restricted to allTypes when that is
	 * non-empty, and recurses into each folder before the next. Flows of pid itself come after all
	 * of its subfolders. With a non-null config, each folder adds a map whose value list receives
	 * its children; a null config stays null down the recursion.
	 */
	public static void BuildTreeHTML(StringBuffer html, int pid, String pnode, Connection con  , ArrayList config , int userid  , int unit  ,  String  allFlows , String allTypes  , String url , boolean forNew , String nodePrefix) {
		
		String sql = "select * from oa_flowtype   where  pid=" + String.valueOf(pid) + " ";
				
		if ( ! allTypes.equals("") ){
			sql += " and  id in " + allTypes + "  ";
		}
		
		sql += " order by no";		
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
		
		ds.retrieve(" unit=" + unit );
		
		for (int i = 0; i < ds.getRowCount(); i++) {			
			
			int id = ds.getInt(i, "id");
			String name = ds.getString(i, "name");

			 String node =  nodePrefix+ "item_" + String.valueOf(id) ;
			
			html.append("d.add('" + node +  "','"
					+ pnode + "','" + htmlText(name)  + "','','','' ,'image/folderclosed.gif', 'image/folderopened.gif')     ;\n");
			
			ArrayList list = null;
			if ( config != null ){
				HashMap map = new HashMap();
				list = new ArrayList();
				map.put("name",  name );
				map.put("value", list  );
				config.add(  map );
				
			}
			
			BuildTreeHTML (html , id ,  node ,  con , list , userid , unit ,  allFlows , allTypes , url , forNew , nodePrefix );			
			
		}
					
		AddLeaf(html, pid,  pnode, con , config , allFlows , url , forNew , nodePrefix);	

	}
	

	/**
	 * Adds one leaf per flow filed directly under type classid whose zf is null or 0, limited to
	 * allFlows when non-empty, in displayorder order.
	 */
	public static  void AddLeaf(StringBuffer html, int classid,
			String pnode, Connection con  ,  ArrayList config , String allFlows  , String url , boolean forNew , String nodePrefix  )  {
		
		
		String sql = "select  id , name ,urlparameter  from oa_flow  where  " + DBFunction.dbf_isnull(con) + " (zf,0)=0 and  typeid=" + String.valueOf(classid) + "  ";
		
		if ( ! allFlows.equals("") ){
			sql += " and  id in " + allFlows + "  ";
		}
		
		sql += " order by displayorder  asc ";
		
		
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
		
		ds.retrieve();
		String urlParameter ;
		
		// forNew picks the leaf icon and also adds a help link to the flow summary page after the
		// name.
		String img = forNew ? "image/bdmgr.gif" : "image/search9.gif" ;
			
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
				 
			String name = ds.getString(i, "name");

			String node =  nodePrefix+ "flow_" + String.valueOf(id) ;
			
			urlParameter = ds.getString(i, "urlparameter").trim();
			// Extra parameters are joined with &, e.g. url flow_step.jsp?flowid=, id 12 and
			// urlparameter a=1 give flow_step.jsp?flowid=12&a=1.
			if ( urlParameter.length()>0 ) 	urlParameter = "&" + urlParameter;
			

			html.append("d.add('" + node +   "','" + pnode + "','<span title=\"" + htmlText(name) + "\">"
					+ htmlText(name) + "</span>" + (forNew ? "</a>&nbsp;<a class=asbutton href=\"flow_view_summary.jsp?id="+id+"\"  target=\"mainFrame\"  title=\"相关帮助\"><img  align=absmiddle src=\"image/br.gif\">" : "") +
					"','"+url + id + urlParameter+"','','mainFrame' ,'"+img+"' )     ;\n");
			
			
			if ( config != null ){
				HashMap map = new HashMap();
				map.put("name",  name );
				// The list value is the url plus id only, without the extra parameters.
				map.put("value", url + id  );
				config.add(  map );
			}
		
		}

	}
	
  

	/**
	 * Turns markup and quote characters, backslash and line breaks into HTML entities, so a name
	 * can sit inside both a single-quoted script string and an HTML attribute; e.g. O'Neil becomes
	 * O&#39;Neil, and null gives an empty string.
	 */
	private static String htmlText(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\\': sb.append("&#92;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\u2028': sb.append("&#8232;"); break;
			case '\u2029': sb.append("&#8233;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Condition on oa_flow rows: positive displayorder, the user's unit, valid 1, and either
	 * public, assigned to the user in oa_flow_executor2, or assigned to a group the user is in
	 * according to oa_myfriend.
	 */
	public static String GetFlowRightWhere ( User user  ){
    	
    	String rightWhere = " displayorder>0 and  unit=" + user.getUnit() + "  and   ( valid=1)  and  (  ispublic=1 or  " +
        "  exists ( select id from oa_flow_executor2  where  oa_flow_executor2.flowid=oa_flow.id and  oa_flow_executor2.userid="+user.getId()+" )  or " +
        "  exists ( select id from oa_flow_executor  where  flowid=oa_flow.id and " +
        "   exists (   select  id from  oa_myfriend where "+
	         " oa_myfriend.group_id =oa_flow_executor.groupid  and "+
		       "    oa_myfriend.user_id="+ String.valueOf( user.getId()) + " ) ))";

    	
    	
    	return rightWhere;      	
    }  
	
	/**
	 * Same condition, with the unit looked up from the user id.
	 */
	public static String GetFlowRightWhere ( int userid  ){
		
		int unitid = User.UserID2UnitID(userid);
    	
    	String rightWhere = " displayorder>0 and  unit=" + unitid + "  and   ( valid=1)  and  (  ispublic=1 or  " +
        "  exists ( select id from oa_flow_executor2  where  oa_flow_executor2.flowid=oa_flow.id and  oa_flow_executor2.userid="+userid+" )  or " +
        "  exists ( select id from oa_flow_executor  where  flowid=oa_flow.id and " +
        "   exists (   select  id from  oa_myfriend where "+
	         " oa_myfriend.group_id =oa_flow_executor.groupid  and "+
		       "    oa_myfriend.user_id="+ userid + " ) ))";

    	
    	
    	return rightWhere;      	
    }
	
	

}
