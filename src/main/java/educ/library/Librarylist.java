/*
 * Serves remote JSON calls for question libraries stored in edu_librarylist, along with their
 * links to courses in edu_course_library. Each public method takes a pooled connection from DBF
 * and builds DataStore_2 queries from SQL strings. It returns a JSONObject carrying data or a
 * success flag with a message, and releases the connection in finally. Edits and new
 * sub-categories check for duplicates before writing, and edits also clear EducCache. getTreeHTML
 * and addSub share BuildTreetHTML, which emits JavaScript for a MzTreeView tree, while
 * getPackageList lists zip files in a per-user folder.
 */
package educ.library;

import educ.util.EducCache;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.MyDir;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class Librarylist  extends ZRPC{
	/**
	 * Table name spliced into every query here; it is public, static and not final, so assigning
	 * it redirects all of them.
	 */
	public static String $TABLE ="edu_librarylist";
 
	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String s){
		// Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. O'Neil
		// becomes O''Neil.
		return s.replace("'", "''");
	}

	public JSONObject getList(JSONObject p){
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = null;
		User user = User.getUserFromRequest(request);
		
		try {
			con = dbf.getConnection();
			ret = new JSONObject();
			// The left join keeps libraries whose userid has no news_user row, with showname null;
			// row filtering is added later by retrieve.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  "+$TABLE+".* , news_user.showname  "
					+ " from "+$TABLE 
					+ " left join news_user  on( "+$TABLE+".userid=news_user.id) "
					+" order by  "+$TABLE+".name asc ");
				// Paging defaults to 100 rows from offset 0; start=200 and limit=50 skip the first
				// 200 sorted rows and fetch the next 50.
				int limit = p.has("limit") ?p.getInt("limit") :100; 
				int start =  p.has("start") ?p.getInt("start") :0;
				int pid = p.getInt("pid", 0);
				ds.ignoreTopRow(start);
				ds.setOnceRetrieveCount(limit);
				// Role 0 users see only their own libraries, other roles see all; the isnull
				// wrapper makes a null pid match pid=0.
				if( user.getRole()==0){
					ds.retrieve(DBFunction.dbf_isnull(con)+"( pid,0)="+pid);
				}else
					ds.retrieve("userid="+user.getId()+" and " + DBFunction.dbf_isnull(con)+"( pid,0)="+pid);
				
				ret.put("count", ds.getDBRowCount());
				JSONArray array = FF.dataStore2JSONArray(ds); 
				ret.put("datas", array);  
				return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	public JSONObject getAllLibraryNameAndIdList(JSONObject p){
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = null;
		User user = User.getUserFromRequest(request);
		
		try {
			con = dbf.getConnection();
			ret = new JSONObject(); 
			int courseid = p.getInt("courseid");
			// The inner join with the course filter returns only libraries linked to the given
			// course, as id and name pairs.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  a.id , a.name  "
					+ " from "+$TABLE +" a "
					+ "  join edu_course_library  b on  (a.id=b.libraryid and b.courseid="+courseid+")  "
					+" order by  a.name asc ");
				ds.retrieve( );
				 
				ret.put("count", ds.getDBRowCount());
				JSONArray array = FF.dataStore2JSONArray(ds); 
				ret.put("datas", array);  
				return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}

	
	public  JSONObject editLibrary(JSONObject p){
		// The response starts as success; catch blocks overwrite success and put the exception
		// text in message, so thrown messages reach the caller.
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request); 
		try {
			con = dbf.getConnection();
			String id =p.getString("id");
			// Role 0 users pass only if NewsUtil reports them as having been a teacher; every
			// other role passes.
			if( user.getRole()==0  &&!NewsUtil.isTeacherEver(con, user.getId())){
				throw new Exception("抱歉，您没有权限。");
			}
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from "+$TABLE );
			ds.setUpdateProperty($TABLE, "id", "*","id");
			boolean isNew= false;
			// An empty id creates a row with a fresh GUID, pid 0, creation date and owner;
			// otherwise the existing row is loaded as row 0.
			if(id.equals("")){
				ds.insertRow(0);
				id = DataStoreFactory.newGUID(); 
				ds.setValue(0, "id",id );
				ds.setValue(0, "pid", 0 );
				ds.setValue(0, "createdate", new Date());
				ds.setValue(0, "userid", user.getId());
				isNew=true;
			}else{
				ds.retrieve(" id='"+escapeSql(id)+"'");
				if(ds.getRowCount()==0)
					throw new Exception("指定的题库不存在");
			}
			
			String name =p.getString("name","");
			// The id<> condition excludes the row itself, so renaming a library to its own name
			// passes; for a new row all existing rows are compared.
			if( FF.GetIntFromSQL(con," select count(id) from "+$TABLE+"  "
					+ "where  id<>'"+escapeSql(id)+"'  and name='"+escapeSql(name)+"'")>0)
				throw new Exception("该名称已经存在");
			
			String code =p.getString("code","");
			if( FF.GetIntFromSQL(con," select count(id) from "+$TABLE+"  "
					+ "where  id<>'"+escapeSql(id)+"'  and code='"+escapeSql(code)+"'")>0)
				throw new Exception("该代码已经存在");
			
			ds.setValue(0, "name",name); 
			// The stored code comes from p.get, while the uniqueness check above used getString
			// with an empty default.
			ds.setValue(0, "code",p.get("code"));
			ds.setValue(0, "ver", p.get("ver"));
			String pid =(String) p.get("pid","");
			// An empty pid is stored as "0", the same parent value the list query uses for
			// top-level libraries.
			if( pid.equals(""))
				pid ="0";
			ds.setValue(0, "pid", pid );
			ds.setValue(0, "provider", p.get("provider"));
			ds.setValue(0, "copyright", p.get("copyright"));
			ds.setValue(0, "summary", p.get("summary"));
			
			// A new library is linked to the course with the highest id in news_subject; the link
			// insert is queued on the DataStore to run with its update.
			if(isNew) {
				//新建的题库直接关联到最新创建的课程
				int lastCourseId = FF.GetIntFromSQL(con, " select id from news_subject where category='course' order by id desc " );
			String guid = DataStoreFactory.newGUID();
			ds.executeAfterUpdate(" insert into edu_course_library ( id, courseid,libraryid) values( '"+guid+"' , "+lastCourseId+",'"+id+"' ) ");
			}
			
			if( !ds.update(true)){
				throw new Exception (ds.getError().getMessage());
			} 
			// Returning the id lets a caller that sent an empty id learn the generated GUID.
			ret.put("id", id);
			//清理题库缓存
			EducCache.clearCache_edu_librarylist();
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public  JSONObject deleteLibrary(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null; 
		try {
			con = dbf.getConnection();
			String id = p.getString("id");
			// Removes the library row first, then every course link pointing to it, as two
			// separate statements.
			FF.SafeExecute(con," delete from "+$TABLE+" where id='"+escapeSql(id)+"'");
			//对应课程也删除
			FF.SafeExecute(con," delete from edu_course_library where libraryid='"+escapeSql(id)+"'");
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * 获得题库被哪些课程引用
	 */
	public  JSONObject getLibraryCourse(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null; 
		try {
			con = dbf.getConnection();
			String id = p.getString("id");
			// Returns one courseid/libraryid pair for each course linked to the given library.
			DataStore_2 ds =DataStoreFactory.newDataStore(con, "select  courseid , libraryid   from edu_course_library");
			ds.retrieve(" libraryid='"+escapeSql(id)+"'");
			ret.put("data", FF.dataStore2JSONArray(ds));
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	public  JSONObject setLibraryCourse(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null; 
		try { 
			con = dbf.getConnection();
			// Here id is used as a course id and ids holds library ids; the course's existing
			// links are all deleted, then one link row is inserted per library, so an empty ids
			// array leaves the course with no links.
			String id = p.getString("id");
			ArrayList courses =   p.getJSONArray("ids").toArrayList();
			
			//先删除
			FF.SafeExecute(con," delete from edu_course_library where  courseid= '"+escapeSql(id)+"'");
			DataStore_2 ds =DataStoreFactory.newDataStore(con, "select * from edu_course_library");
			ds.setUpdateProperty("edu_course_library", "id", "*","id");
			for(int i=0;i<courses.size();i++){
				// The row index returned by insertRow is used for the setValue calls, so each new
				// link fills its own row.
				int row =  ds.insertRow(9999);
				ds.setValue(row, "id", DataStoreFactory.newGUID());
				ds.setValue(row, "libraryid",  courses.get(i)  );
				ds.setValue(row, "courseid", id  );
				
			}
			if( !ds.update(true)){
				throw new Exception (ds.getError().getMessage());
			} 
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	public  JSONObject getPackageList(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
	User user=	User.getUserFromRequest(request);
		try {
			con = dbf.getConnection();
			String id = p.getString("id");	
			// Packages are read from a 题库导入导出 folder under the user's root; if it is missing the
			// result has count 0 and no list.
			File f = new File ( MyDir.GetUserRootPath(user.getId())  +File.separator+"题库导入导出" );
			if(! f.exists()){
				ret.put("count", 0);
				return ret;
			}
			File [] fl= f.listFiles();
			JSONArray ar = new JSONArray(); 
			for(int i=0;i<fl.length;i++){
				//只取zip文件，并去掉扩展名
				String s = fl[i].getName();
				// Only names ending in lowercase .zip are kept, with the four-character extension
				// cut off, so "math.zip" lists as "math".
				if( s.endsWith (".zip")){
					s = s.substring(0,s.length()-4);
					ar.put( s);
					}
			}
			ret.put("list", ar);
			ret.put("count", ar.length());
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
	
/**
 * Returns the tree script, or an empty string if the connection or query fails.
 */
public String getTreeHTML(){
		
		DBF dbf = DBF.getInstance(); 
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection(); 
			String ret = BuildTreetHTML(con,user); 
			 return ret; 
		} catch (Exception e) {
			return "";
		}finally{
			dbf.ReleaseConnection(con);
		}
	}


	/**
	 * Only non-leaf rows of the user's unit are shown; role 1 sees all of them, other roles only
	 * their own.
	 */
	private String BuildTreetHTML(Connection con,  User user) {
		int unit = user.getUnit(); 
		StringBuffer html = new StringBuffer(1024);
		html.append("tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append(" tree.setIconPath('fasttree/'); \n");
		html.append("tree.nodes['root_0'] = 'text:题库分类根目录;method:$G.gotourl(0);';\n");
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , pid , name  from  "+$TABLE+"   where  isleaf=0 and  unit="+unit+"  order by showorder asc" );
		if(user.getRole()==1)
		ds.retrieve();
		else
			ds.retrieve("userid="+user.getId());
		for ( int i = 0; i < ds.getRowCount(); i++)
		{
			String id = ds.getString(i, "id");
			String pid = ds.getString(i, "pid");
			String node  = String.valueOf(id);
			String pnode  = String.valueOf(pid);
			// Each key is pid_id so MzTreeView places the node under its parent, e.g. id abc with
			// pid 0 becomes 0_abc under root_0; the name goes through FF.SafeHTMLSource before
			// being embedded.
			html.append("tree.nodes['"+pnode+"_"+node+"'] = 'text:"+
							FF.SafeHTMLSource(request,ds.getString(i, "name"),true)+
							"; icon:group; method:$G.gotourl(\""+id  +"\");'  ;\n" );
		}
		// The generated script ends by rendering the tree into the #treeContainer element.
		html.append("  $('#treeContainer').html(tree.toString());\n");
		return  html.toString();
		
	}
	
	
	public JSONObject addSub(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance(); 
		User user = User.getUserFromRequest(request);
		Connection con =null;
		try {
			con = dbf.getConnection();
			String pid =p.getString("pid");
			String name = p.getString("name");
			//先判断是不是存在节点，如果存在，就不需要新增了
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from "+$TABLE+
					"  where unit="+user.getUnit()+"  and pid='"+escapeSql(pid)+"'  and  name='"+escapeSql(name)+"'  and  userid="+user.getId());
			
			Sequence.InitSequence(con, $TABLE+".id",  " select max(id) from "+$TABLE  );
			
			ds.retrieve();
			 if( ds.getRowCount()==1){
				 throw new Exception("该子分类已经存在");
			 }
			 
			 
			 // New categories sort after their siblings: with existing showorder values 10 and 20,
			 // the new one gets 30.
			 ds.setSelect("select  max(showorder ) from "+$TABLE+" where pid='"+escapeSql(pid)+"'");
			 ds.retrieve();
			 int showorder = ds.getInt(0, 0)+10;
			// A fresh DataStore is needed for the insert, because the previous one was repointed
			// to the max(showorder) query.
			ds =DataStoreFactory.newDataStore(con, "select * from  "+$TABLE ); 
			ds.setUpdateProperty($TABLE, "id", "*","id");
			ds.insertRow(0);
			ds.setValue(0, "pid", pid);
			String id =DataStoreFactory.newGUID();
			ds.setValue(0, "id", id);
			ds.setValue(0, "isleaf", 0);
			ds.setValue(0, "name", name);
			ds.setValue(0, "showorder", showorder);
			ds.setValue(0, "unit", user.getUnit());
			ds.setValue(0, "userid", user.getId());
			Date  d = new Date();
			ds.setValue(0, "createdate", d);
			ds.setValue(0, "lastmodifydate", d );
			ds.setValue(0, "summary", "这是一个策略分类");
			ds.setValue(0, "disabled", 0);
			if( !ds.update(true)){
				throw new Exception (ds.getError().getMessage());
			}
			
			// The rebuilt tree script is returned so the caller can redraw the tree with the new
			// node.
			String script = BuildTreetHTML(con, user);
			ret.put("script", script);
			return ret;
		} catch (Exception e) {
			ret.put("success", false); 
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
