/*
 * Builds one user's mobile favorites tree. init first caches every favorite link's row index, then
 * BuildTreeHTML walks the class hierarchy recursively from the class named '移动桌面'. The walk keeps
 * only the folders and links the user's roles are commissioned for. For each one kept it emits a
 * d.add(...) JavaScript line and a matching nested map in config. The script is written to
 * "<id>-mobile.txt" and the serialized config to "<id>-mobile.bin", and the script is then passed
 * through ParseToken. dsLeaf and favoriteCache must be filled before the tree is built, because
 * leaf handling reads them.
 */
package dalnerio.mail.jstl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.util.FF;

public class SystemFavoriteRBAC_Mobile {

	public String TreeHTML;
	private Hashtable favoriteCache = null;
	private String userGroupHTML = "";
	private DataStore_2 dsLeaf;
	public ArrayList config = new ArrayList(); 

	/**
	 * Fills the public config list through init, using the request's user as the owner.
	 */
	public SystemFavoriteRBAC_Mobile(HttpServletRequest req) {
		User user = User.getUserFromRequest(req);
		init(req, user.getId(), config);
	}

	/**
	 * Returns true as soon as any role in the list is granted the resource in the unit's RBAC
	 * cache, and false for an empty list; the list must hold Integer values.
	 */
	public static boolean onCommission(Connection con, int unit,	ArrayList roleidlist, String resourcetype, int resourceid) {
		RBAC_cache cache = RBAC_cache.getInstance(con, unit);
     
		for (int i = 0; i < roleidlist.size(); i++) {
			int roleid = ((Integer) roleidlist.get(i));
			if(cache.onCommission(roleid, resourcetype, resourceid, 0,null)){
				return true;
			}
		}
		return false;
	}

	/**
	 * ownerID supplies the unit and the tree's permission context, while the file names use the id
	 * of the user taken from the request.
	 */
	public void init(HttpServletRequest request,int ownerID,ArrayList config) {
		int unit = User.UserID2UnitID(ownerID);
		User user = User.getUserFromRequest(request);  
		DBF dbf = DBF.getInstance(); 
		Connection con = null;
		try {
			String path = SystemFavoriteRBAC.getAllSysFavoriteForUserPath();
			FF.MkDirs(path);
			String filename = path + File.separator + user.getId()+"-mobile.txt";
			String filename2 = path + File.separator + user.getId()+"-mobile.bin";
			String s= FF.ReadFile(filename);
			s.equals("");

			con = dbf.getConnection();

			ArrayList roleList = user.getRoleList();
			favoriteCache = new Hashtable();
			//快速缓存,加快速度
			dsLeaf = DataStoreFactory.newDataStore(con, "select  id , url , target from oa_favorite_sys");
			dsLeaf.retrieve();
			for (int i = 0; i < dsLeaf.getRowCount(); i++) {
				favoriteCache.put(dsLeaf.getString(i, "id"), new Integer(i));
			}
	
			// The tree must be built before the save and serialization that follow, because both
			// write what this call produces.
			TreeHTML = BuildTreeHTML(request,con, ownerID, roleList, unit,config);
			FF.SaveToFile(filename, TreeHTML);
			FileOutputStream bao = new FileOutputStream(filename2);
			ObjectOutputStream oo = new ObjectOutputStream(bao);
			oo.writeObject(config);
			oo.flush();
			oo.close();
			bao.close();
		} catch (Exception e) {
			FF.log("SystemFavoriteRBAC.init 出现异常：");
			e.printStackTrace();
		}finally {
			//处理token
			ParseToken pt = new ParseToken(request,con); 
			TreeHTML =  pt.parse(TreeHTML); 
			dbf.ReleaseConnection(con);
		}
	}

	private String BuildTreeHTML(HttpServletRequest request,Connection con,int userid, ArrayList roleList, int unit,ArrayList config) {
		StringBuffer html = new StringBuffer(1024);
		//先要找到根结点的id
		int rootID = FF.GetIntFromSQL(con,"select id from oa_favorite_sys_class where  name='移动桌面' ");
		BuildTreeHTML(request,html, rootID, rootID+"", con, userid, roleList, unit,config);
		return html.toString();
	}

	public void BuildTreeHTML(HttpServletRequest request,StringBuffer html, int pid, String pnode,
			Connection con, int userid, ArrayList roleList, int unit,ArrayList config) {

		// Child classes are restricted to the unit, but child links are not; rows with no<=0 are
		// hidden, and the union is sorted by no across both kinds.
		String sql = "select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class "
				+ "  where  unit=" + unit + " and no>0 and  pid=" + pid
				+ "  union  all select id , name , no ,  'leaf' as type_    from oa_favorite_sys "
				+ "  where no>0 and  class_id=" + pid + "  order by no";

		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();
		for (int i = 0; i < ds.getRowCount(); i++) {
			String type = ds.getString(i, "type_");
			if (type.equals("node")) {//节点
				int id = ds.getInt(i, "id");
				boolean canCommission = onCommission(con, unit, roleList,"folder" ,id );
				if (canCommission) {
					String name = ds.getString(i, "name");    
					String imgOpen = SystemFavoriteClassInfo.getImg(request,unit, id,pid,true);//true 表示打开  
					String imgClose = SystemFavoriteClassInfo.getImg(request,unit, id,pid,false); //false 表示关闭
					//0 ='',1 ='',2 ='',3 ='打开子节点的图标的URL',4 ='关闭子节点的图标的URL'     
					String img = ",'','','','" +imgOpen + "','"+imgClose+"'";
					String node = "sysfavorite_item_" + id ;
					// Single quotes are stripped because the name is embedded in a single-quoted
					// JavaScript string.
					name = FF.replaceAll(name, "'", "");
					html.append(
						"d.add('"+node+"','"+pnode+"','"+name+"' "+ img + " )     ;\n");
					
					HashMap map = new HashMap();
					map.put("type",type);   
					map.put("name",name); 
					map.put("img",imgOpen); 
					map.put("id",id+"");   
					// The map is added before recursing, and the recursion fills subList, so
					// nesting in config mirrors the tree.
					config.add(map);
					ArrayList subList = new ArrayList();
					BuildTreeHTML(request,html, id, node, con, userid, roleList, unit,subList);
					map.put("sublist",subList);   
				}
			} else {//“树叶”，实质上是链接
				int id = ds.getInt(i, "id");
				boolean canCommission = onCommission(con, unit,
						roleList, "url", id);
				if (canCommission) {
					String name = ds.getString(i, "name");
					String node = "sysfavorite_leaf_" + id;
					int row = ((Integer) favoriteCache.get(String.valueOf(id))).intValue();
					if (row < 0) {
						FF.log(" id=" + id + "无法找到对应的行");
					}
					String url = dsLeaf.getString(row, "url");
					// For example, "a\b.jsp" becomes "a/b.jsp" before encoding.
					url = url.replaceAll("\\\\", "/"); //把所有的 "\" 换成成"/"
					url = FF.URLEncoder(url, "UTF-8");
					String target = dsLeaf
							.getString(row, "target");
					// An empty target defaults to the frame named mainFrame.
					if (target.equals("")) {
						target = "mainFrame";
					}
					String img = SystemFavoriteInfo.getImg(request,unit, id); 
					name = FF.replaceAll(name, "'", "");
					url = FF.replaceAll(url, "'", "");    
					html.append(
								"d.add('"+node+"','"+pnode+"','"+name+"','"+url+"','','"+target+"' " + ",'"+img+"')     ;\n");
					
					HashMap map = new HashMap();
					map.put("type",type); 
					map.put("id",id+""); 
					map.put("img",img);  
					map.put("name",name);     
					map.put("url",url);    
					ArrayList subList = new ArrayList();
					// Leaves get an empty sublist too, so consumers can treat every map the same
					// way.
					map.put("sublist",subList);   
					config.add(map);
				}
			}
		}
	}

}
