/*
 * Manages a tree of system favorite folders (oa_favorite_sys_class, linked by pid and scoped by
 * unit) and the favorite links filed under them (oa_favorite_sys), plus metro tile rows,
 * department bindings, default icon files and a menu published from one folder. Most instance
 * methods get the user's unit, take a connection from DBF, delegate to a static counterpart that
 * also accepts a caller's connection, and release the connection in finally. Results come back as
 * small tag fragments such as ok/error/id. Most write paths call
 * SystemFavorite.clearAllSysFavoriteForUser afterwards, and afterCall also schedules a delayed
 * cache reset. Folder names are kept unique per parent and unit through findClassIds lookups
 * before inserts and edits.
 */
package dalnerio.mail.rpc;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import weixin.WX;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.SystemFavorite;
import dalnerio.mail.jstl.SystemFavoriteMetro;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class FavoriteSysClassManage  extends RemoteScripting{

	/**
	 * The empty body discards every message passed to log.
	 */
	@Override
	public void log(String s) {
		
	}

	@Override
	public void afterCall(String funcname) {
		// The unit is fixed at 1, whatever the caller's unit is. The task runs 3000 ms later: it
		// clears the RBAC cache for unit 1, then passes the reset page path with the same unit to
		// FF.runService.
		final int unit= 1;
		DelayRun.delayRun("clearAllSysFavoriteForUser", new TimerTask() {
			
			public void run() {
				RBAC_cache.service_clearCache(unit);
				FF.runService("service_Reset_RBAC_cache.jsp?unit=" + unit ,false);	

			}		
		}, 3000);
	}
	
	
	

	
	/**
	 * An empty pid means the root folder 0. Any exception, including a failed lookup, is returned
	 * as ok false with its message.
	 */
	public String AddSubGroup(String pid,String name){
		
	
		User user = User.getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		if(pid.equals("")) pid="0";
		try{
			con=dbf.getConnection();
		
			return FavoriteSysClassManage.AddSubGroup(con,pid,name,user.getUnit());
		
		}catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	
	
	
	/**
	 * The new folder's order is the largest no among rows with this pid plus 10. For example,
	 * siblings at 10 and 20 give 30. The folder is public (ispublic 1), and its id is read back by
	 * name because the insert does not supply one.
	 */
	public static  String AddSubGroup(Connection con,String pid,String name,int unit) throws Exception{
	
		if(pid.equals("")) pid="0";
		// numeric parses the value as a long and prints it again, so " 07" becomes "7".
		// Non-numeric text throws before any SQL is built.
		pid=numeric(pid);
		//判读是否存在
		if(findClassIds(con,pid,unit,name,null).size()==1) throw new Exception("该名称已经存在");
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select  max(no ) from  oa_favorite_sys_class  where   pid ="+pid);
		ds.retrieve();
		int showorder=ds.getInt(0,0)+10;
		ds.setSelect("select * from oa_favorite_sys_class");
		ds.setUpdateProperty("oa_favorite_sys_class", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0,"pid",pid);
		ds.setValue(0,"unit",unit);
		ds.setValue(0,"name",name);
		ds.setValue(0,"no",showorder);
		ds.setValue(0,"ispublic",new Double(1));
		if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
		// The freshly inserted row is found again by parent, unit and name. Anything other than
		// one match is reported as an error.
		ArrayList ids=findClassIds(con,pid,unit,name,null);
		if(ids.size()!=1) throw new Exception("出现意外");
		String ret="<ok>true</ok>"+
		"<id>"+ids.get(0)+"</id>";
		SystemFavorite.clearAllSysFavoriteForUser();

		
		return ret;
	}
	
	
	public String Edit(String id,String pid,String name,String shortName,String no,String ispublic,String summary){
		DBF dbf=DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con=null;
		if(id.equals("")) id="-1";
		if(pid.equals("")) pid="0";
		
		try{
			con=dbf.getConnection();	
			return FavoriteSysClassManage.Edit(con,user.getUnit(),id,pid,name,shortName,no,ispublic,summary);
		}catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	
	
	/**
	 * Validates before touching the row. The name must be non-empty and contain no space
	 * character. The duplicate check excludes this id, so saving a folder under its current name
	 * passes. An empty shortName falls back to the name. no and ispublic are stored as the given
	 * strings.
	 */
	public static String  Edit(Connection con,int unit,String id,String pid,String name,String shortName,String no,String ispublic,String summary){
		if(id.equals("")) id="-1";
		if(pid.equals("")) pid="0";
		
		try{
			id=numeric(id);
			pid=numeric(pid);
			if(name.equals("")) throw new Exception("名称不能为空。");
			if(name.indexOf(" ")>=0) throw new Exception("名称不能有空格。");
			DataStore_2 ds=null;
			if(findClassIds(con,pid,unit,name,id).size()>0) throw new Exception("名称已经存在.");
			if(shortName.equals("")) shortName=name;
			ds=DataStoreFactory.newDataStore(con,
					"select  *  from oa_favorite_sys_class   where id="+id);
			ds.retrieve();
			// The id no longer matches a row, so nothing is updated and an error is returned.
			if(ds.getRowCount()==0) throw new Exception("已经被删除了");
			ds.setUpdateProperty("oa_favorite_sys_class", "id", "*", "id");
			ds.setValue(0,"name",name);
			ds.setValue(0,"shortname",shortName);
			ds.setValue(0,"pid",pid);
			
			ds.setValue(0,"no",no);
			ds.setValue(0,"ispublic",ispublic);
			ds.setValue(0,"summary",summary);
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());

			SystemFavorite.clearAllSysFavoriteForUser();
			return "<ok>true</ok><id>"+id+"</id><name>"+name+"</name>";

		}catch(Exception e){
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}		
	}
	
	
	/**
	 * The static Delete returns an empty string on success and a message otherwise; that message
	 * is rethrown here so it becomes ok false. An empty id becomes -1, which the delete cannot
	 * match.
	 */
	public String Delete(String id){
		String ret="<ok>true</ok>";
		DBF dbf=DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con=null;
		if(id.equals("")) id="-1";
		try{
			con=dbf.getConnection();
			 ret=FavoriteSysClassManage.Delete(con,id);
			if(!ret.equals("")) throw new Exception(ret);
			else ret="<ok>true</ok>";
			
		}catch(Exception e){
			ret= "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		
		
		
		return ret;
	}
	
	
	/**
	 * Refuses while any favorite still has this folder as its class_id. Success returns an empty
	 * string and failure returns only the exception message, not a tag fragment.
	 */
	public static String Delete(Connection con,String id){
		if(id.equals("")) id="-1";
		DataStore_2 ds=null;
		try{
		 id=numeric(id);
		 ds=DataStoreFactory.newDataStore(con,
					"select  count(id)    from oa_favorite_sys     where class_id="+id);
			ds.retrieve();
			if(ds.getInt(0,0)>0)
			
				throw new Exception("该目录下已经存在内容，不允许删除.");
		
			FF.SafeExecute(con,"delete from oa_favorite_sys_class   where id="+id);
			SystemFavorite.clearAllSysFavoriteForUser();
			return "";
		}catch(Exception e){
			return e.getMessage();
		}
	}
	
	
	/**
	 * On success this returns an empty string rather than an ok true fragment.
	 */
	public String DeleteFavorite(String id){
		User user = User.getUserFromRequest(this);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
		
			String ret= FavoriteSysClassManage.DeleteFavorite(con,user.getUnit(), id);
			if(!ret.equals("")) throw new Exception(ret);
		
		}catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return "";

	}
	
	public static String DeleteFavorite(Connection con,int unit,String id){
		try{
			FF.SafeExecute(con,
			"delete from oa_favorite_sys  where  ( unit="+unit+" )  and  id="+numeric(id));
			SystemFavorite.clearAllSysFavoriteForUser();
			return "";
		}catch(Exception e){
			return e.getMessage();
		}
	}
	
	
	/**
	 * The short form passes empty strings for superscript, tabicon and screendir.
	 */
	public String  EditFavorite(String id,String class_id,String name,String url,String no,String target,String summary){
		return EditFavorite(id, class_id, name, url, no, target, summary,"","","");
	}
	public String  EditFavorite(String id,String class_id,String name,String url,String no,String target,String summary,String superscript,String tabicon,String screendir){
		User user = User.getUserFromRequest(this);
		int unit=user.getUnit();
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
		
			String ret= FavoriteSysClassManage.EditFavorite(con,user.getUnit(), id, class_id,name,url,no,
					 target,summary,superscript,tabicon,screendir);
			
			return ret;
		}catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}

	}
	
	public static String EditFavorite(Connection con,int unit,String id,String class_id,String name,String url,String no,String target,String summary,
			String superscript,String tabicon,String screendir){
		try{
			if(name.trim().equals("")) throw new Exception("请输入名称");
			if(url.trim().equals("")) throw new Exception("请输入地址");
			// When class_id does not come back unchanged from FF.String2Int and String.valueOf, it
			// is read as a slash-separated folder path. For example, "Tools/ /Reports" yields the
			// names Tools and Reports, because blank tokens are skipped after trimming. buildPath
			// resolves or creates those folders and replaces class_id with the last folder's id.
			if(!((String)String.valueOf(FF.String2Int(class_id))).equals(class_id))
			{
				//输入是全路径的
				StringTokenizer stk=new StringTokenizer(class_id,"/");
				ArrayList path=new ArrayList();
				while(stk.hasMoreTokens())
				{
					String t=stk.nextToken().trim();
					if(t.equals("")) continue;
					path.add(t);
				}
				class_id=String.valueOf(FavoriteSysClassManage.buildPath(con, path,unit));
			}
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select * from oa_favorite_sys  ");
			ds.setUpdateProperty("oa_favorite_sys", "id", "*|~id", "id");
			// A blank id becomes -1, which matches no row, so a new favorite is inserted. An
			// existing row keeps its stored guid.
			ds.retrieve("id="+(id.trim().equals("")?"-1":numeric(id)));
			String guid=DataStoreFactory.newGUID();
			boolean isnew=false;
			if(ds.getRowCount()==0) {
				ds.insertRow(0);
				ds.setValue(0,"guid",guid);
				isnew=true;
			}else guid=ds.getString(0,"guid");
			ds.setValue(0,"unit",unit);
			ds.setValue(0, "name",name);
			ds.setValue(0, "url",url);
			ds.setValue(0, "no",no);
			ds.setValue(0, "class_id",class_id);
			ds.setValue(0, "target",target);
			ds.setValue(0,"summary",summary);
			ds.setValue(0,"superscript",superscript);
			ds.setValue(0,"tabicon",tabicon);
			ds.setValue(0,"screendir",screendir);
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			if(isnew){
				// The database assigns the id, so a new row is found again through the GUID
				// generated above.
				id=FF.GetStringFromSQL(con,"select id from oa_favorite_sys where guid='"+guid+"'");
			}
			SystemFavorite.clearAllSysFavoriteForUser();
			return "<ok>true</ok><id>"+id+"</id>";
		}catch(Exception e){
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}
	}
	
	/**
	 * Walks from the root (pid 0) and resolves each name under the previous result. For example,
	 * [A, B] finds or creates A under 0, say id 12, then B under 12, and returns B's id. An empty
	 * list returns 0.
	 */
	public static int buildPath(Connection con,ArrayList path,int unit) throws Exception{
		int pid=0;
		for(int i=0;i<path.size();i++){
			String name=(String)path.get(i);
			pid=buildPath(con,name,pid,unit);
		}
		return pid;
	}
	
	/**
	 * Reuses the folder when exactly one match exists. Otherwise it inserts a public folder with
	 * order 9999 in this unit. The result of update is not checked here; the follow-up lookup
	 * throws when it does not find exactly one row.
	 */
	public static int buildPath(Connection con,String name,int pid,int unit) throws Exception{
		
		//判断是否存在
		ArrayList ids=findClassIds(con,String.valueOf(pid),unit,name,null);
		if(ids.size()==1){
			return Integer.parseInt((String)ids.get(0));
		}
		
		DataStore_2 ds=DataStoreFactory.newDataStore(con,
				"select  *  from oa_favorite_sys_class ");
		ds.setUpdateProperty("oa_favorite_sys_class", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0,"name",name);
		ds.setValue(0,"pid",pid);
		ds.setValue(0,"no",new Double(9999));
		ds.setValue(0,"unit",unit);
		ds.setValue(0,"ispublic",new Double(1));
		ds.update(true);
		ids=findClassIds(con,String.valueOf(pid),unit,name,null);
		if(ids.size()!=1) throw new Exception("出现意外");
		return Integer.parseInt((String)ids.get(0));
	}
	
	/**
	 * Long.parseLong rejects blanks, decimals and values outside the long range with
	 * NumberFormatException.
	 */
	private static String numeric(String v){
		return String.valueOf(Long.parseLong(v.trim()));
	}
	
	/**
	 * Parameters are bound rather than concatenated. pid and excludeId must parse as longs. A
	 * non-null excludeId adds an id filter so a row can skip itself. Ids come back as strings, and
	 * the result set and statement are closed in finally blocks.
	 */
	private static ArrayList findClassIds(Connection con,String pid,int unit,String name,String excludeId) throws SQLException{
		String sql="select id from oa_favorite_sys_class where pid=? and unit=? and name=?";
		if(excludeId!=null) sql+=" and id<>?";
		ArrayList ids=new ArrayList();
		PreparedStatement ps=con.prepareStatement(sql);
		try{
			ps.setLong(1,Long.parseLong(pid));
			ps.setInt(2,unit);
			ps.setString(3,name);
			if(excludeId!=null) ps.setLong(4,Long.parseLong(excludeId));
			ResultSet rs=ps.executeQuery();
			try{
				while(rs.next()) ids.add(rs.getString(1));
			}finally{
				rs.close();
			}
		}finally{
			ps.close();
		}
		return ids;
	}
	
	
	
	
	/**
	 * Loads the tile row chosen by getSafeInt on the "id" entry. Every map key is then written to
	 * row 0 as a column of the same name, including id itself, before the update.
	 */
	public String metroSave(HashMap data){
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			String id=String.valueOf(getSafeInt(data,"id"));
			DataStore_2 ds=DataStoreFactory.newDataStore(con,  "select  * from  oa_favorite_metro");
			
			ds.retrieve(" id="+id);
		
			ds.setUpdateProperty("oa_favorite_metro", "id", "*|~id", "id");
			Iterator it=data.keySet().iterator();
			while(it.hasNext()){
				String k=(String)it.next();
				Object v=data.get(k);
				ds.setValue(0,k,v);
				
			}
			ds.getInt(0, "ref_id");
			String type=ds.getString(0, "type_");
			
			if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
			
			ret="<ok>true</ok>";

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		
		return ret;
	}
	
	/**
	 * Replaces the folder's group bindings: all existing rows for this id are deleted first. Then
	 * each key containing "depart_" whose value parses as 1 adds one row. For example, "depart_15"
	 * with "1" or "01" inserts group 15, while "0" inserts nothing.
	 */
	public String SetDepartment(HashMap data){
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			String id=String.valueOf(getSafeInt(data,"id"));
			FF.SafeExecute(con,"delete from oa_favorate_usergroup  where favorateclass_id="+id);
			Iterator it=data.keySet().iterator();
			while(it.hasNext()){
				String k=(String)it.next();
				if(k.indexOf("depart_")<0) continue;	
				String v=String.valueOf(new Integer((String)data.get(k)));
				// substring(7) drops the seven characters of "depart_" to leave the group id.
				k=numeric(k.substring(7,k.length()));

				if(v.equals("1")){
					FF.SafeExecute(con,"insert into oa_favorate_usergroup ( favorateclass_id, group_id) values ("+id+","+k+")");
				}
				
			}
			SystemFavorite.clearAllSysFavoriteForUser();
			ret="<ok>true</ok>";

		}catch(Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		
		
		return ret;		
	}
	
	/**
	 * Removes the tile's custom image in any of the four extensions. It then copies a randomly
	 * chosen icon from the application root, keeping that icon's extension. This path is not split
	 * by unit.
	 */
	public String setDefaultMetroIcon(String id){
		User user = User.getUserFromRequest(this);
		String nf=System_BaseInfo.getUploadParentPath()+"/upload/favorite/metro/"+id;
		FF.DeleteFile(nf+".gif");
		FF.DeleteFile(nf+".jpg");
		FF.DeleteFile(nf+".png");
		FF.DeleteFile(nf+".bmp");
		String newFile=System_BaseInfo.AppRoot+"/"+SystemFavoriteMetro.getRandomIcon();
		String ext=newFile.substring(newFile.lastIndexOf("."));
		FF.fileCopy(newFile, nf+ext, true);
		return "<ok>true</ok>";
	}
	
	
	
	/**
	 * Only deletes the folder's custom image files under the unit's directory; unlike the metro
	 * version, no replacement is copied.
	 */
	public String setDefaultIcon(String id){
		User user = User.getUserFromRequest(this);
		String nf=System_BaseInfo.getUploadParentPath()+"/upload/favorite/class/"+user.getUnit()+"/"+id;
		FF.DeleteFile(nf+".gif");
		FF.DeleteFile(nf+".jpg");
		FF.DeleteFile(nf+".png");
		FF.DeleteFile(nf+".bmp");
		SystemFavorite.clearAllSysFavoriteForUser();
		return "<ok>true</ok>";
	}
	
	/**
	 * Same removal as setDefaultIcon, but for favorite links under the url directory.
	 */
	public String setURLDefaultIcon(String id){
		User user = User.getUserFromRequest(this);
		String nf=System_BaseInfo.getUploadParentPath()+"/upload/favorite/url/"+user.getUnit()+"/"+id;
		FF.DeleteFile(nf+".gif");
		FF.DeleteFile(nf+".jpg");
		FF.DeleteFile(nf+".png");
		FF.DeleteFile(nf+".bmp");
		SystemFavorite.clearAllSysFavoriteForUser();
		return "<ok>true</ok>";
	}
	
	
	/**
	 * The argument is ignored; it only gives remote callers a one-argument form.
	 */
	public String wx_submit(String nouse){
		return wx_submit();
	}
	
	/**
	 * Builds the menu JSON from the folder with the fixed platform name. A lookup result of 0 is
	 * treated as a missing folder. More than three top-level buttons is rejected before anything
	 * is sent. The existing menu is deleted first, then the new one is posted, and a non-zero
	 * errcode in the create response becomes the error message.
	 */
	public static String wx_submit(){
		String ret="";
		DBF dbf=DBF.getInstance();
		Connection con=null;
		
		try{
			con=dbf.getConnection();
			JSONObject js=new JSONObject();
			JSONArray menu=new JSONArray();
			js.put("button", menu);
			int classid=FF.GetIntFromSQL(con,"select id from  oa_favorite_sys_class where name='微信公众平台' ");
			if(classid==0) throw new Exception("微信公共平台的菜单设置必须位于名为“微信公众平台”的工作台目录下。但此目录不存在。");
			buildMenu(con,menu,classid);
			if(js.getJSONArray("button").length()>3) throw new Exception("一级菜单只允许有3个");
			String menuConfig=js.toString();
			String access_token= WX.getAccessToken();
			String t=FF.getStringFromURL(WX.api()+"/cgi-bin/menu/delete?access_token="+access_token, "UTF-8");		
			t=FF.postStringToURL(WX.api()+"/cgi-bin/menu/create?access_token="+access_token, menuConfig, "UTF-8",false);
		   FF.log(t);
			JSONObject jsret=new JSONObject(t);
			if(jsret.getInt("errcode")!=0)				
				throw new Exception(jsret.getString("errmsg")); 
		}catch(Exception e)
		{
			return "<ok>false</ok><error>"+e.getMessage()+"</error>";
		}finally{
			dbf.ReleaseConnection(con);
		}
		return "<ok>true</ok>";
		
	}

	/**
	 * Lists the child folders (node) and favorites (leaf) under classid together, keeping only
	 * rows with no > 0 and ordering by no. Each node becomes a button whose sub_button array is
	 * filled recursively. Each leaf becomes a view button.
	 */
	public static void buildMenu(Connection con,JSONArray menuArray,int classid){
		
		String sql ="select  id , name , no  ,    'node' as type_   from oa_favorite_sys_class where  no>0 and  pid="+classid+"  union "+
		" select id , name , no ,  'leaf' as type_    from oa_favorite_sys  where no>0 and  class_id="+classid +"  order by no";
	
		DataStore_2 ds=DataStoreFactory.newDataStore(con, sql);

		ds.retrieve();
		try{
		for(int i=0;i<ds.getRowCount();i++){
			String type=ds.getString(i,"type_");
			if(type.equals("node")){
				int id=ds.getInt(i, "id");
				String name=ds.getString(i, "name");
				String itemid="sysfavorite_item_"+String.valueOf(id);	
				JSONObject folder=new JSONObject();
				folder.put("name", name);
				JSONArray sub_button=new JSONArray();
				folder.put("sub_button", sub_button);
				menuArray.put(folder);	
				buildMenu(con,sub_button,id);
				
			}else{
				int id=ds.getInt(i, "id");
				String name=ds.getString(i, "name");
				String leafid="sysfavorite_leaf_"+String.valueOf(id);
				// Backslashes become forward slashes, and double and single quotes are removed, so
				// "a\b.jsp" becomes "a/b.jsp".
				String url=FF.GetStringFromSQL(con,"select  url  from oa_favorite_sys  where id="+id);
				//替换\\
				url=url.replaceAll("\\\\", "/");
				url=url.replaceAll("\"", "");
				url=url.replaceAll("'", "");
				String urlBak=url;
				try{
					// The target is URL-encoded as UTF-8 and then Base32-encoded for the state
					// parameter. If encoding fails, the state is left empty.
					url=FF.URLEncoder(url, "UTF-8");
					url= Base32Coder.encode(url.getBytes());
				}catch(Exception e)
				{	
					FF.log(" url + 在 encoder时异常："+e.getMessage());
					url="";
				}
				// Wraps the encoded target in an OAuth authorize URL built from the configured app
				// id. It redirects to wxjump.jsp on the configured domain with snsapi_userinfo
				// scope and carries the target in state.
				url="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+System_BaseInfo.wx_appid+"&redirect_uri=http://"+System_BaseInfo.wx_domain+"/wxjump.jsp&response_type=code&scope=snsapi_userinfo&state="+url+"#wechat_redirect";			
				JSONObject folder=new JSONObject();
				folder.put("name", name);
				folder.put("type", "view");
				folder.put("url", url);
				menuArray.put(folder);
			
			}
		}
		
	
			
		}catch (Exception e) {
			// errors while building the menu are ignored
		}
		
		

		
	}
	
	
	
}
