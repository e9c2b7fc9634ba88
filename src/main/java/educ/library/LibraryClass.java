/*
 * Serves a question-bank category tree stored in the edu_libraryclass table. Each request method
 * takes a JSON parameter object and returns a JSON result whose success and message fields report
 * any exception. Every public method reads the current user from the inherited request, borrows a
 * connection from DBF and releases it in finally. Folder rows (isleaf=0) become MzTreeView script
 * in BuildTreetHTML, which addSub reuses after inserting a folder, while editItem inserts or
 * updates leaf rows (isleaf=1). The static getPath walks pid links upward into a backslash path,
 * used by both getPath and getItem.
 */
package educ.library;

import java.sql.Connection;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.util.ClassTreeUtil;
import dalnerio.util.FF;

public class LibraryClass extends ZRPC {
	/**
	 * Table name used by every query here and passed to ClassTreeUtil; it is public, static and
	 * not final, so changing it redirects all of them.
	 */
	public static String $TABLE="edu_libraryclass";
	public LibraryClass() {
	}
	/**
	 * 自动创建类树
	 * */
	public String getTreeHTML(){
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con=null;
		try{
			con=dbf.getConnection();
			// Role 0 gets an empty script, and any exception also yields "", so the page receives
			// no tree text rather than an error.
			if (user.getRole()==0)
			{
				return ("");
			}
			return(BuildTreetHTML(con,user));
		}catch(Exception e){
			return("");
		}finally{
			// Runs on every return path, including the role-0 early return.
			dbf.ReleaseConnection(con);
		}
		
	}
	
	/**
	 * Builds JavaScript text rather than HTML: only non-leaf rows of the user's unit are listed,
	 * ordered by showorder; role 1 retrieves all of them, other roles only rows whose userid is
	 * their own.
	 */
	private String BuildTreetHTML(Connection con,User user){
		int unit = user.getUnit();
		StringBuffer html=new StringBuffer(1024);
		html.append("tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");
		html.append(" tree.setIconPath('fasttree/'); \n");
		html.append("tree.nodes['root_0'] = 'text:题库分类根目录;method:$G.gotourl(0);';\n");
		
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select  id , pid , name "+
						" from "+LibraryClass.$TABLE+
						"  where  isleaf=0"+
						" and  unit="+unit+
						"  order by showorder asc");
		
		if (user.getRole()==1)
		{
			ds.retrieve();
		}
		else{
			//其他角色只能选择自己创建的分类
			ds.retrieve("userid="+user.getId());
		}
		for (int i=0;i<ds.getRowCount();i++)
		{
			int id=ds.getInt(i, "id");
			int pid = ds.getInt(i, "pid");
			
			String node=String.valueOf(id);
			String pnode=String.valueOf(pid);
			
			
			
			// Each node key joins parent and own id, so a folder with id 7 under parent 3 becomes
			// tree.nodes['3_7']; the name is passed through FF.SafeHTMLSource before being
			// embedded in the quoted string.
			html.append("tree.nodes['"+pnode+"_"+node+"'] = 'text:"+
					FF.SafeHTMLSource(request, ds.getString(i, "name"), true)+
					"; icon:group; method:$G.gotourl("+id+");'  ;\n");
		}
		
		// Emitted after the loop so the container is rendered only once every node has been
		// registered.
		html.append("  $('#treeContainer').html(tree.toString());\n");
		return(html.toString());
	}
	/**
	 * 添加子分类
	 * */
	public JSONObject addSub(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			con=dbf.getConnection();
			// Parsing and reformatting turns " 05 " into "5" and makes a non-numeric pid throw,
			// which the catch turns into success=false.
			String pid=String.valueOf(Integer.parseInt(p.getString("pid").trim()));
			String name=p.getString("name");
			DataStore_2 ds;
			/**
			 * 检查同名子分类是否已经存在
			 * */
			ds=DataStoreFactory.newDataStore(con,"select id from "+$TABLE+"  where unit="+user.getUnit()+"  and pid="+pid+"  and  name='"+String.valueOf(name).replace("'", "''")+"'  and  userid="+user.getId());
			// Called before any insert so the id sequence for this table is set up from the
			// current max(id).
			Sequence.InitSequence(con, $TABLE+".id", " select max(id) from "+$TABLE);
			ds.retrieve();
			// Only a row count of exactly one is treated as a duplicate.
			if (ds.getRowCount()==1)
			{
				throw(new Exception("该子分类已经存在"));
			}
			// The same store is reused with a new select; the new folder goes after its siblings,
			// e.g. siblings at 10 and 20 give showorder 30.
			ds.setSelect("select  max(showorder ) from "+$TABLE+" where pid="+pid);
			ds.retrieve();
			int showorder =ds.getInt(0, 0)+10;
			
			ds=DataStoreFactory.newDataStore(con, "select * from  "+$TABLE);
			// Configures the fresh store to write its rows back to the table keyed by id before
			// the row is inserted.
			ds.setUpdateProperty($TABLE, "id", "*|~id","id");
			ds.insertRow(0);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "guid", DataStoreFactory.newGUID());
			// isleaf 0 marks the row as a folder, which is what BuildTreetHTML lists.
			ds.setValue(0, "isleaf",0.0);
			ds.setValue(0, "name", name);
			ds.setValue(0, "showorder", showorder);
			ds.setValue(0, "unit", user.getUnit());
			ds.setValue(0, "userid", user.getId());
			Date d = new Date();
			ds.setValue(0,"createdate",d);
			ds.setValue(0,"lastmodifydate",d);
			ds.setValue(0,"summary","这是一个题库分类");
			ds.setValue(0, "disabled",0.0);
			
			if (!ds.update(true)){
				throw(new Exception(ds.getError().getMessage()));
			}
			// The rebuilt script is returned so the client can redraw the tree with the new
			// folder.
			ret.put("script", BuildTreetHTML(con,user));
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
	/**
	 * 删除分类
	 * */
	public JSONObject deleteClass(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			int c;
			con=dbf.getConnection();
			String id=String.valueOf(Integer.parseInt(p.getString("id").trim()));
			// Deletion is refused while any edu_librarylist row has this id as its pid; the delete
			// itself is also limited to the user's unit.
			c=FF.GetIntFromSQL(con, "select count(id) from  edu_librarylist  where pid= "+id);
			if (c>0)
				throw(new Exception("该分类下已经有子项目，不允许删除"));
			
			FF.SafeExecute(con, "delete from "+$TABLE+" where unit="+user.getUnit()+"  and id="+id);
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
	/**
	 * 得到分类的树路径
	 * */
	public JSONObject getPath(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			
			con=dbf.getConnection();
			int id=p.getInt("id");
			ret.put("path", getPath(con, id));
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
	/**
	 * Starts at id, retrieves each row by a new filter on one reused store, prepends its name plus
	 * a backslash and follows pid until it reaches 0. Example: id 5 named C with pid 3 named B,
	 * whose pid is 0, gives "B\C\" and then the two-backslash prefix, "\\B\C\"; id 0 gives just
	 * "\\".
	 */
	public static String getPath(Connection con,int id){
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , pid , name from  "+$TABLE);
		StringBuffer sb = new StringBuffer();
		int pid;
		while(true){
			if (id==0)
				break;
			ds.retrieve(" id="+id );
			sb.insert(0, ds.getString(0, "name")+"\\");
			pid = ds.getInt(0, "pid");
			if (pid==0){
				break;
			}
			id=pid;
		}
		sb.insert(0, "\\\\");
		
		return sb.toString();
	}
	/**
	 * 得到分类的项目
	 * */
	public JSONObject getItem(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			con=dbf.getConnection();
			int id=p.getInt("id");
			// pid defaults to 0, in which case the path is only the root prefix.
			int pid=p.getInt("pid",0);
			DataStore_2 ds;
			ds=DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
			ds.retrieve("id="+id);
			JSONObject config;
			config=FF.dataStoreRow2JSONObject(ds);
			int userid = ds.getInt(0, "userid");
			config.put("username", User.UserID2FullName(userid));
			// The path comes from the supplied pid, not from the row's own pid column.
			config.put("path", getPath(con,pid));
			ret.put("config", config);
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
	/**
	 * 编辑分类的子项目
	 * */
	public JSONObject editItem(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:'保存成功'}");
		
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			con=dbf.getConnection();
			int id=p.getInt("id",0);
			String guid=p.getString("guid");
			String name = p.getString("name");
			int pid = p.getInt("pid");
			if (name.trim().equals(""))
				throw(new Exception("必须输入名称"));
			
			/**
			 * 取得项目的创建者，新项目按当前用户处理
			 * */
			int creatorid = FF.GetIntFromSQL(con, " select userid from "+$TABLE+"  where  id="+id);
			if (creatorid==0)
			{
				creatorid=user.getId();
			}
			
			/**
			 * 检查 名称 是否已经存在
			 * */
			if (FF.GetIntFromSQL(con, "select count(id) from "+$TABLE+" where userid="+creatorid+
												"  and  id<>"+id+
												"   and  pid="+pid+" and name='"+name.replace("'", "''")+"'")>0)
			{
				throw(new Exception("该名称已经存在"));
			}
			Sequence.InitSequence(con, $TABLE+".id", " select max(id) from "+$TABLE);
			DataStore_2 ds;
			ds=DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
			ds.setUpdateProperty($TABLE, "id", "*|~id","id");
			ds.retrieve("id="+id);
			boolean isNew=false;
			// No row for this id means insert: create-only fields are set here, and the fields
			// below are applied in both cases.
			if (ds.getRowCount()==0)
			{
				isNew=true;
				ds.insertRow(0);
				
				ds.setValue(0,"isleaf",1.0);
				
				ds.setValue(0, "unit", user.getUnit());
				ds.setValue(0, "userid", user.getId());
				Date d = new Date();
				ds.setValue(0,"createdate",d);
				ds.setValue(0,"lastmodifydate",d);
				ds.setValue(0, "disabled",0.0);
			}
			ds.setValue(0, "pid",p.getInt("pid"));
			ds.setValue(0, "guid",p.getString("guid"));
			ds.setValue(0, "name",p.getString("name"));
			ds.setValue(0, "summary",p.getString("summary"));
			ds.setValue(0, "lastmodifydate", new Date());
			ds.setValue(0, "showorder", p.getInt("showorder"));
			ds.setValue(0, "disabled", p.getInt("disabled",0));
			if (!ds.update(true)){
				throw(new Exception(ds.getError().getMessage()));
			}
			// A new row's id is assigned on update, so it is looked up again by the guid the
			// client supplied.
			if (isNew)
			{
				id=FF.GetIntFromSQL(con, "select id from "+$TABLE+"  where guid='"+String.valueOf(guid).replace("'", "''")+"'");
			}
			ret.put("id", id);
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
	/**
	 * 获得可选的分类树html
	 * */
	public JSONObject getClassTree(JSONObject p){
		JSONObject ret=new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			con=dbf.getConnection();
			// Defaults are id -1, an empty where and forSelectLeaf false; all are passed with the
			// table name to ClassTreeUtil.BuildTreeHTML.
			int id=p.getInt("id",-1);
			String where=p.getString("where","");
			boolean forSelectLeaf = p.getBoolean("forSelectLeaf", false);
			ret.put("html",ClassTreeUtil.BuildTreeHTML($TABLE, id, con, user,where,forSelectLeaf));
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return(ret);
	}
}
