/*
 * Builds the system-favorites menu a user may see, filtered by the user's roles through
 * RBAC_cache. It produces tree-script lines in TreeHTML, a Base64 JSON menu in jsonMenuText, and
 * an optional nested name/value config list. init reuses per-user cache files and only queries the
 * database when they are absent or a subtree was requested. BuildTreeHTML then recurses through
 * the folders, reading leaf details from the dsLeaf rows indexed by favoriteCache. getTopItem
 * separately lists the permitted top-level folders.
 */
package dalnerio.mail.jstl;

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
import jun.db.util.Base64Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteRBAC {

	public String TreeHTML;

	private Hashtable favoriteCache = null;
	private String userGroupHTML="";
	private String iframeSrc;
	private DataStore_2 dsLeaf;

	public int subTreeRootId = 0;
	public String subTreeFirstItemNode="";
	public String jsonMenuText = "";
	public String userName="";
	
	/**
	 * Returns true as soon as any role in the list is granted the resource in the unit's RBAC
	 * cache; an empty list gives false. Each entry must be an Integer.
	 */
	public static boolean onCommission(Connection con,int unit,ArrayList roleidlist,String resourcetype,int resourceid){
		RBAC_cache cache =  RBAC_cache.getInstance(con,unit);
		for (int i=0;i<roleidlist.size();i++){
			int roleid = (Integer) roleidlist.get(i);
			if (cache.onCommission(roleid, resourcetype, resourceid, 0, null)) return true;
		}
		return false;
	}

	public static String getAllSysFavoriteForUserPath(){
		String path = System_BaseInfo.GetFileRoot() + File.separator + "SystemFavoriteForUser";
		return path;
	}
	
	/**
	 * Removes every user's cached menu files, so the next init for any user rebuilds from the
	 * database.
	 */
	public static void clearAllSysFavoriteForUser(){
		FF.DelTree(getAllSysFavoriteForUserPath());
	}
	/**
	 * Deletes one user's three cache files (.txt HTML, .bin config, .json menu) so only that
	 * user's menu is rebuilt.
	 */
	public static void clearSysFavoriteForSomeone(int userid ){
		String path = getAllSysFavoriteForUserPath();
		String filename = path  + File.separator + userid + ".txt";
		String filename2 = path  + File.separator + userid + ".bin";
		String filename3 = path  + File.separator + userid + ".json";
		FF.DeleteFile(filename);
		FF.DeleteFile(filename2);
		FF.DeleteFile(filename3);
	}
	public SystemFavoriteRBAC(HttpServletRequest req){
		User user = User.getUserFromRequest(req);
		// Must be set before init, because init reads subTreeRootId to decide whether the cache
		// files apply.
		this.subTreeRootId = FF.GetIntFromRequest(req, "menuid", 0);
		init(req,user.getId(),null );
	}
	/**
	 * Leaves subTreeRootId at 0, so the whole tree is used and the cache files are read or
	 * written.
	 */
	public SystemFavoriteRBAC(HttpServletRequest req,int userid){
		init(req,userid,null);
	}
	public void init( HttpServletRequest request,int ownerID,ArrayList config ){
		int unit = User.UserID2UnitID(ownerID);
		userName = User.UserID2ShowName(ownerID);
		DBF dbf = DBF.getInstance();
		Connection con=null;
		try{
			// per-user cache files: read them if present, otherwise build and write them
			String path = getAllSysFavoriteForUserPath();
			FF.MkDirs(path);
			String filename = path  + File.separator+ownerID + ".txt";
			String filename2 = path  + File.separator + ownerID + ".bin";
			String filename3 = path  + File.separator + ownerID + ".json";
			String s = FF.ReadFile(filename);
			// A cached tree is used only for the full menu; a menu id in the request always forces
			// a rebuild. Without a config list, the cached HTML and JSON are enough. With one, the
			// config is read from the .bin file, and any failure there falls through to a rebuild.
			if (!s.equals("") && subTreeRootId == 0){
				this.TreeHTML = s;
				this.jsonMenuText = FF.ReadFile(filename3);
				if (config==null) return;
				try{
					FileInputStream bai = new FileInputStream(filename2);
					ObjectInputStream oi = new ObjectInputStream(bai);
					ArrayList aList = (ArrayList)oi.readObject();
					config.addAll(aList);
					bai.close();		
					return;
				}catch(Exception e){}
			}
			// A list is always built so the .bin cache can be written even when the caller passed
			// none.
			if (config==null)  config = new ArrayList<>();
			con = dbf.getConnection();
			ArrayList roleList = User.getRoleList(ownerID);
			favoriteCache  = new Hashtable();
			// favoriteCache maps each favorite id, as a string, to its dsLeaf row, so
			// BuildTreeHTML reads url, target and summary without a query per leaf.
			dsLeaf  = DataStoreFactory.newDataStore(con,"select  id , url , target ,summary from oa_favorite_sys" );
			dsLeaf.retrieve();
			for (int i=0;i<dsLeaf.getRowCount();i++){
				favoriteCache.put(dsLeaf.getString(i,"id"), new Integer(i));
			}

			JSONArray menu = new JSONArray();
			this.TreeHTML = BuildTreeHTML(con,ownerID,roleList,unit,config,menu);
			// The JSON is indented by 4, logged, and then Base64-encoded. The .json file stores
			// this encoded form, which the cached branch reads back unchanged.
			this.jsonMenuText = menu.toString(4);
			FF.log( this.jsonMenuText );
			this.jsonMenuText = Base64Coder.encode( this.jsonMenuText );
			// Only full trees are written, so a subtree built for a menu id never replaces the
			// whole-menu cache.
			if (subTreeRootId == 0){
				FF.SaveToFile(filename, this.TreeHTML);
				FF.SaveToFile(filename3, this.jsonMenuText);
				FileOutputStream bao = new FileOutputStream(filename2);
				ObjectOutputStream oo = new ObjectOutputStream(bao);
				oo.writeObject(config);
				oo.flush();
				oo.close();
				bao.close();
			}
		}catch(Exception e){
			FF.log("SystemFavoriteRBAC.init 出现异常：");
			e.printStackTrace();
		}finally{
			// Runs on every path, including the cached return (where con is still null), so
			// TreeHTML always passes through ParseToken.
			ParseToken pt = new ParseToken(request,con);
			this.TreeHTML = pt.parse(this.TreeHTML);
			dbf.ReleaseConnection(con);
		} 		
	}

	private String BuildTreeHTML(Connection con,int userid,ArrayList roleList,int unit,ArrayList config,JSONArray menu){
		StringBuffer html=new StringBuffer(1024);
		BuildTreeHTML(html,0,"0",con,userid,roleList,unit,config,menu);
		return html.toString();
	}
	/**
	 * Appends one tree-script line per permitted child of pid and recurses into folders; pnode is
	 * the parent's script node id, "0" at the root. config and menu get matching entries: a
	 * folder's value is a fresh list for its children, and a leaf's value is its final url. Rows
	 * with no of 0 or less are skipped.
	 */
	public void BuildTreeHTML(StringBuffer html,int pid,String pnode,Connection con,int userid,ArrayList roleList,int unit,ArrayList config,JSONArray menu){
		
		String sql = 	"select  id , name , no  ,    'node' as type_  , summary  from oa_favorite_sys_class   where  unit="+unit+" and no>0 and  pid="+String.valueOf(pid) + 
				"  union  all "+
				"select id , name , no ,  'leaf' as type_  ,summary  from oa_favorite_sys   where no>0 and  class_id="+pid+
				"  order by no";
		DataStore_2 ds  = DataStoreFactory.newDataStore(con,sql );
		// At the top level with a menu id, only rows whose id equals it are kept, which makes that
		// folder the sole root.
		if (pid==0 && subTreeRootId>0){
			ds.retrieve(" id="+String.valueOf(subTreeRootId) );
		}else{
			ds.retrieve();
		}
		for (int i=0;i<ds.getRowCount();i++){
			String type = ds.getString(i, "type_" );
			if (type.equals( "node")){
				int id =ds.getInt(i,"id" );
				if (!onCommission(con,unit,roleList,"folder",id)) continue;
				String name = ds.getString(i,"name" );
				String imgOpen = SystemFavoriteClassInfo.getImg(null,unit,id,pid,true);
				String imgClose = SystemFavoriteClassInfo.getImg(null,unit,id,pid,false);
				String img = ",'','','','"+imgOpen+"','"+imgClose+"'";
				String node= "sysfavorite_item_"+String.valueOf(id);
				// Records the first folder emitted while building a subtree.
				if (this.subTreeFirstItemNode.equals("") && subTreeRootId>0){
					this.subTreeFirstItemNode = node;
				}
				name = FF.replaceAll(name, "'", "");
				
				html.append("d.add('"+node+"','"+pnode+"','"+ encodeText(name)+"' "+img+" )     ;\n"    );
				JSONObject menu_item = new JSONObject();
				menu_item.put("name", name); menu_item.put("type", "node");
				menu.put(menu_item);		
				JSONArray sub = new JSONArray();
				menu_item.put("submenu",sub);
				// When config is null, list stays null, so descendants add nothing to config while
				// the JSON still receives them.
				ArrayList list = null;
				if (config!=null){
					HashMap map = new HashMap();
					list = new ArrayList();
					map.put("name", name);
					map.put("value", list);
					config.add(map);
				}
				BuildTreeHTML(html,id,node,con,userid,roleList,unit, list,sub);
			}else{
				int id =ds.getInt(i,"id" );
				if (!onCommission(con,unit,roleList,"url",id)) continue;
				String name = ds.getString(i,"name" );
				String node= "sysfavorite_leaf_"+String.valueOf(id);
				int fr =  ((Integer)favoriteCache.get(String.valueOf(id))).intValue();
				if (fr<0) FF.log(" id="+id+"无法找到对应的行");
				String url = dsLeaf.getString( fr ,"url" );
				url = url.replaceAll("\\\\", "/");
				url = FF.URLEncoder(url, "UTF-8");
				String target = dsLeaf.getString( fr ,"target" );
				if (target.equals("")) target = "mainFrame";
				if (target.equals("mainFrame")){
					target="_self";
				}
				name = FF.replaceAll(name, "'", "");
				url = FF.replaceAll(url, "'", "");
				// The JSON keeps this URL. The wrappers below turn the script's copy into
				// javascript: calls for full-screen pop-ups and same-frame opens.
				String originalURL = url;
				String img = SystemFavoriteInfo.getImg(null, unit, id);
				String summary = dsLeaf.getString( fr ,"summary" );
				summary = FF.replaceAll(summary,"'","");
				summary = FF.replaceAll(summary,"\"","");
				if (target.equals("pop_fullscreen")){
					// Opens a new window sized to the screen's available width less 20 and
					// available height less 70.
					url = "javascript:window.open('"+url+"','_blank','fullscreen=0,left=0,top=0,width='+(screen.availWidth-20)+',height='+(screen.availHeight-70)+',titlebar =0,resizable=1,menubar=0,toolbar=0,directories=0,location=0,status=0,scrollbars=0');";
					target="_blank";
				}
				if (target.equals("_self")){
					url = "javascript:openURL('" + img + "','" + encodeText(name) + "' , '" + url + "' )";
				}
				
				
				JSONObject menu_item = new JSONObject();
				menu_item.put("name", name); menu_item.put("type", "leaf"); menu_item.put("url", originalURL); menu_item.put("target", target); menu_item.put("img", img);
				menu.put(menu_item);				
				if (config!=null){
					HashMap map = new HashMap();
					map.put("name", name);
					map.put("value", url);
					config.add(map);
				}
				// config and the JSON received the plain name; only the script line gets the
				// escaped name and, when a summary exists, a title tooltip.
				name = encodeText(name);
				if (!summary.equals("")){
					name = "<span title=\""+encodeText(summary)+"\">"+name+"</span>";
				}
				String tt = "d.add('"+node+"','"+pnode+"','"+ name+"', \""+url+"\",'','"+target+"' ,'"+img+"')     ;\n"  ;
				html.append(tt);
			}
		}
	}
	
	
	/**
	 * Escapes HTML special characters, both quote marks and the backslash, and turns CR and LF
	 * into spaces, so the text fits in a one-line single-quoted script string. For example a<b's
	 * gives a&lt;b&#39;s, and null gives an empty string.
	 */
	private static String encodeText(String s){
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\\': sb.append("&#92;"); break;
				case '\r':
				case '\n': sb.append(' '); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Lists the unit's top-level folders (pid 0, no above 0), in no order, that the request's user
	 * may open, with an empty shortname filled from name. On an exception it returns an empty
	 * list.
	 */
	public static ArrayList getTopItem(HttpServletRequest request){
    	User user = User.getUserFromRequest(request);
    	int unit = user.getUnit();
		DBF dbf = DBF.getInstance();
		Connection con=null;
    	ArrayList ret = new ArrayList();
		try{
    		con = dbf.getConnection();
    		ArrayList roleList = user.getRoleList();
    		String sql = 	"select  id , name ,shortname , no      from oa_favorite_sys_class   where  unit="+unit+" and no>0 and  pid=0"  + 
    				"  order by no";
    		DataStore_2 ds = DataStoreFactory.newDataStore(con,sql );
    		int n = ds.retrieve();
    		// Walks backwards so that deleting a row does not shift the rows still to be visited.
    		for (int i=n-1;i>=0;i--){
    			int id =ds.getInt(i,"id" );
    			if (!onCommission(con,unit,roleList,"folder",id)) {
    				ds.deleteRow(i);
    			}else{
    				String name = ds.getString(i,"shortname" );
    				if (name.equals("")) ds.setValue(i,"shortname",ds.getString(i,"name" ));
    			}
    					
    		}
    		ret = ds.getData();
		}catch(Exception e){
			FF.log("SystemFavoriteRBAC.getTopItem 出现异常：");
			e.printStackTrace();
		}finally{
			dbf.ReleaseConnection(con);
		}
    	
    	return ret;
    }
}
