/*
 * Serves browser RPC calls that manage a unit's teaching plans, kept as a tree in one table where
 * isleaf=0 rows are categories and isleaf=1 rows are plans linked to a parent through pid. Each
 * public method reads the caller from the request, opens a pooled connection, and starts from a
 * success:true reply. Any exception turns that reply into success:false carrying the exception
 * message, and finally always releases the connection. Saving a plan also rewrites the teacher
 * rows of its course. Learning course lists are cached per user in BDB under the key from
 * getKeyOfUserLearningCourseList; the cache is read first and rebuilt when it is empty or when
 * rebuild is requested.
 */
package educ.teachingplan;

import educ.util.EducUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.BDB;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.ClassTreeUtil;
import dalnerio.util.FF;

/**
 * Each public method taking a JSONObject is a remote call; request, inherited from ZRPC,
 * identifies the caller for unit, role and owner checks.
 */
public class TeachingPlan extends ZRPC {
	/**
	 * Categories and plans share this table, so every query, insert and delete below is built from
	 * this name.
	 */
	public static String $TABLE = "edu_teachingplan_set";

	/**
	 * Returns the tree script, or an empty string on any exception and for a role-0 user who has
	 * never been a teacher, so the page shows no tree instead of an error.
	 */
	public String getTreeHTML() {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			if (user.getRole()==0 && !NewsUtil.isTeacherEver(con,user.getId())){
				return  "";
			}
			return BuildTreetHTML(con, user);
		} catch (Exception e) {
			return "";
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Builds MzTreeView script: a root node, then one node per category keyed "pid_id" so the
	 * widget nests it under its parent; for example id 12 with pid 3 becomes tree.nodes['3_12'],
	 * which calls $G.gotourl(12). addSub reuses it to send back a refreshed tree.
	 */
	private String BuildTreetHTML(Connection con, User user) {
		// 构建treeview

		int unit = user.getUnit();
		StringBuffer html = new StringBuffer(1024);
		html.append("tree = new MzTreeView('tree');\n");
		html.append("tree.icons['group']  = 'folder.gif';\n");

		html.append(" tree.setIconPath('fasttree/'); \n");

		html.append("tree.nodes['root_0'] = 'text:教学计划根目录;method:$G.gotourl(0);';\n");
		// Only categories of the caller's unit, sorted by showorder so siblings keep their
		// configured order.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  id , pid , name  from " + $TABLE + "" + " where "
						+ " isleaf=0 and  unit=" + unit
						+ "  order by showorder asc");

		// Role 1 sees every category of the unit; any other role gets an extra filter that keeps
		// only the categories it owns.
		if (user.getRole()==1) {
			ds.retrieve();
		} else {
			ds.retrieve(" userid="+user.getId());
		}

		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			int pid = ds.getInt(i, "pid");

			String node = String.valueOf(id);
			String pnode = String.valueOf(pid);
			// The name is the only user-entered text placed inside the quoted script string, so it
			// goes through SafeHTMLSource first.
			html.append("tree.nodes['" + pnode + "_" + node + "'] = 'text:"
					+ FF.SafeHTMLSource(request, ds.getString(i, "name"), true)
					+ "; icon:group; method:$G.gotourl(" + id + ");'  ;\n");
		}

		// The script finishes by rendering into #treeContainer, so the client only has to evaluate
		// it.
		html.append("  $('#treeContainer').html(tree.toString());\n");

		return html.toString();
	}

	// 增加子类别
	public JSONObject addSub(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Parsing to an int and back means only digits reach the SQL below; a non-numeric pid
			// throws and comes back as the message.
			String pid = String.valueOf(Integer.parseInt(p.getString("pid").trim()));
			String name = p.getString("name");

			// 查询该类别是否已经存在 (查询用户指定分类下的课程)

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from " + $TABLE + "  where unit="
					+ user.getUnit() + "  and pid=" + pid + "  and  name='" + String.valueOf(name).replace("'", "''")
					+ "'  and  userid=" + user.getId());

			// Called with the table's max(id) query before the insert further down, which leaves
			// id to the update properties.
			Sequence.InitSequence(con, $TABLE + ".id", " select max(id) from " + $TABLE);
			
			ds.retrieve();
			// A category with the same name under the same parent, for the same user and unit, is
			// rejected.
			if (ds.getRowCount() == 1) {
				throw new Exception("该子分类已经存在");
			}
			// The new category goes after its siblings: with existing showorder values 10 and 20,
			// max is 20 and the new row gets 30. This max is taken over the parent only, not the
			// unit.
			ds.setSelect("select  max(showorder ) from " + $TABLE + " where pid=" + pid);
			ds.retrieve();
			int showorder = ds.getInt(0, 0) + 10;
						
			ds = DataStoreFactory.newDataStore(con, "select * from  " + $TABLE);
			// Sets the table and key column used when update(true) writes the inserted row.
			ds.setUpdateProperty($TABLE, "id", "*|~id", "id");
			ds.insertRow(0);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "guid", DataStoreFactory.newGUID());
			// isleaf 0 marks the row as a category, which is what BuildTreetHTML selects.
			ds.setValue(0, "isleaf", 0.0);
			ds.setValue(0, "name", name);
			ds.setValue(0, "showorder", showorder);
			ds.setValue(0, "unit", user.getUnit());
			ds.setValue(0, "userid", user.getId());
			Date d = new Date();
			ds.setValue(0, "createdate", d);
			ds.setValue(0, "lastmodifydate", d);
			ds.setValue(0, "summary", "这是一个策略分类");
			ds.setValue(0, "disabled", 0.0);

			// If the datastore fails to write, its own error message becomes the reply message.
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			// The reply carries a rebuilt tree script, so the client can redraw without a second
			// call.
			ret.put("script", BuildTreetHTML(con, user));

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	

	// 删除类别项目，存在子项目时不允许删除
	public JSONObject deleteClass(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			
			con = dbf.getConnection();
			String id = String.valueOf(Integer.parseInt(p.getString("id").trim()));
			// Counts every row whose pid is this id, whether category or plan and in any unit; a
			// single child blocks the delete.
			int c = FF.GetIntFromSQL(con ,"select count(id) from  " + $TABLE + " "
					+ " where pid= " + id );
			if (c>0){
				throw new Exception("该分类下已经有子项目，不允许删除");				
			}
			// The unit condition means an id from another unit deletes nothing, yet the reply
			// still reports success.
			FF.SafeExecute(con, "delete from " + $TABLE + " where unit="+ user.getUnit() + "  and id="+ id);

		}catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * Returns the display path of a node, built by the static overload below.
	 */
	public JSONObject getPath(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = p.getInt("id");

			ret.put("path", getPath(con,id));
			

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Walks pid links from id up to the root, putting each name in front of what is already built;
	 * for "Math" (pid 2) under "Grade1" (pid 0) the result is \\Grade1\Math\. For id 0 the loop
	 * never runs and the result is just \\. Each level costs one retrieve.
	 */
	public static String getPath(Connection con, int id) {
		
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , pid , name from  " + $TABLE);

		StringBuffer sb = new StringBuffer();

		while (id != 0) {
			ds.retrieve(" id=" + id);
			sb.insert(0, ds.getString(0, "name") + "\\");
			int pid = ds.getInt(0, "pid");

			id = pid;

			if (id == 0)
				break;
		}
		sb.insert(0, "\\\\");
		return sb.toString();
	}
	
	// 获取指定分类下的教学计划
	public JSONObject getItemList(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = p.getInt("id");

			// Plans (isleaf=1) directly under one category, with the owner's showname; the left
			// join keeps plans whose owner has no news_user row.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select a.id , a.name, a.summary , a.userid , b.showname as usershowname , a.createdate , a.isleaf , a.disabled , a.isvalidate , a.validatetesttip  from       "
						+ $TABLE
									+ "   a  left join  news_user b  on ( a.userid=b.id)"
									+ " where isleaf=1 and a.pid=" + id);
			ds.retrieve();
			ret.put("count", ds.getDBRowCount());
			JSONArray array = FF.dataStore2JSONArray(ds);
			ret.put("datas", array);

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Returns one plan as "config" plus display fields. For an id that does not exist, such as 0,
	 * it fills an unsaved row with defaults: score 100, pass 60, 120 minutes, start now, end one
	 * day later, and the pid from the request. editItem does the saving.
	 */
	public JSONObject getItem(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = p.getInt("id");
			int pid = p.getInt("pid",0);
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  " + $TABLE);
			ds.retrieve(" id=" + id);
			if (ds.getRowCount() == 0){
				ds.insertRow(0);
				ds.setValue(0, "totalscore", 100.0);
				ds.setValue(0, "passscore", 60.0);
				ds.setValue(0, "showorder", 10.0);
				ds.setValue(0, "guid", DataStoreFactory.newGUID());
				ds.setValue(0, "pid", pid);
				ds.setValue(0, "totalminute", 120.0);
				ds.setValue(0, "startdate", new Date());
				ds.setValue(0, "enddate", FF.NextDay(new Date(),1));
				ds.setValue(0, "autosaveafterminute", 5.0);
				ds.setValue(0, "isleaf", 1.0);
				ds.setValue(0, "paperpolicyid", 0.0);
				ds.setValue(0, "papercount", 1.0);
				ds.setValue(0, "remindbeforedays", 3.0);
				ds.setValue(0, "examinee_alluser", 1.0);
				ds.setValue(0, "examinee_allcourseuser", 1.0);
			}
			// Read back from the row, so an existing plan's path comes from its stored parent, not
			// from the request.
			pid = ds.getInt(0, "pid");
			
			JSONObject config  = FF.dataStoreRow2JSONObject(ds);
			ret.put("config", config);
			
			// A row with no owner yet, which is the new-row case, shows the caller's name.
			int userid = ds.getInt(0, "userid");
			if (userid==0){
				userid = user.getId();
			}
			config.put("username", User.UserID2FullName(userid));

			//path 
			config.put("path",  getPath(con, pid));

			//name 
			String s = ds.getString(0, "name");
			// An empty name is shown as a default new-plan name.
			if (s.equals("")){
				s = "新的计划";
			}
			config.put("name", s);

			
			//createdate 
			Date d= ds.getDate(0, "createdate");
			if (d==null){
				d = new Date();
			}
			config.put("createdate",  FF.Get_yyyyMMdd_Date(d));
			
			//lastmodifydate
			d= ds.getDate(0, "lastmodifydate");
			if (d==null){
				d = new Date();
			}
			config.put("lastmodifydate",  FF.Get_yyyyMMdd_Date(d));
			

			// startdate_date, startdate_hour, startdate_minute
			// enddate_date, enddate_hour, enddate_minute
			
			d= ds.getDate(0, "startdate");
			if (d==null){
				d = new Date();
			}

			// Start and end are split into date, hour (0-23) and minute for the form fields; a
			// start at 14:30 gives startdate_hour 14 and startdate_minute 30.
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);

			config.put("startdate_date",  FF.Get_yyyyMMdd_Date(d));
			config.put("startdate_hour", cal.get(Calendar.HOUR_OF_DAY));
			config.put("startdate_minute",cal.get( Calendar.MINUTE));
			
			d= ds.getDate(0, "enddate");
			if (d==null){
				d = new Date();
			}
			cal.setTime(d);
			config.put("enddate_date",  FF.Get_yyyyMMdd_Date(d));
			config.put("enddate_hour", cal.get(Calendar.HOUR_OF_DAY));
			config.put("enddate_minute",cal.get( Calendar.MINUTE));
			// A category stops here; only plans get a course name.
			if (ds.getInt(0, "isleaf")==0){
		 		return ret;
			}
			int courseid = ds.getInt(0, "courseid");
			// courseid 0 means no course has been chosen yet.
			if (courseid==0){
				config.put("coursename", "尚未指定课程");
			}else{
				config.put("coursename", NewsUtil.SubjectID2Name(con, courseid));
			}
			
			
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * Deletes a row by id within the caller's unit; unlike deleteClass, it does not check for
	 * children first.
	 */
	public JSONObject deleteItem(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try{
			
			con = dbf.getConnection();
			String id = String.valueOf(Integer.parseInt(p.getString("id").trim()));
			FF.SafeExecute(con, "delete from " + $TABLE + " where unit="+ user.getUnit() + "  and id="+ id);

		}catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * Creates a plan when id is 0 or unknown, and otherwise updates it; the reply gets the
	 * resulting id.
	 */
	public JSONObject editItem(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:'保存成功'}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = p.getInt("id", 0);
			String guid = p.getString("guid");
			String name = p.getString("name");
			int pid = p.getInt("pid");

			if (name.trim().equals("")) {
				throw new Exception("必须输入名称");
			}
			// 检查名称是否已经存在
			int creatorid = FF.GetIntFromSQL(con, " select userid from " + $TABLE + "  where  id=" + id);
			if (creatorid == 0) {
				creatorid = user.getId();
			}

			int c = FF.GetIntFromSQL(con, "select count(id) from " + $TABLE + "" + " where userid=" + creatorid
					+ "  and  id<>" + id + "   and  pid=" + pid + " and name='" + name.replace("'", "''") + "'");

			if (c > 0)
				// 名称已经存在
				throw new Exception("该名称已经存在");
			Sequence.InitSequence(con, $TABLE + ".id", " select max(id) from " + $TABLE);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  " + $TABLE);
			ds.setUpdateProperty($TABLE, "id", "*|~id", "id");

			ds.retrieve("id=" + id);
			boolean isNew = false;
			// A new row is always a plan (isleaf 1) owned by the caller in the caller's unit.
			if (ds.getRowCount() == 0) {
				isNew = true;
				ds.insertRow(0);
				ds.setValue(0, "isleaf", 1.0);
				ds.setValue(0, "unit", user.getUnit());
				ds.setValue(0, "userid", user.getId());
				Date d = new Date();
				ds.setValue(0, "createdate", d);
				ds.setValue(0, "lastmodifydate", d);
				ds.setValue(0, "disabled", 0.0);
			}

			// Request values overwrite the stored ones for both new and existing rows.
			ds.setValue(0, "pid", p.getInt("pid"));
			ds.setValue(0, "guid", p.getString("guid"));
			ds.setValue(0, "name", p.getString("name"));
			ds.setValue(0, "summary", p.getString("summary"));
			ds.setValue(0, "lastmodifydate", new Date());
			ds.setValue(0, "showorder", p.getInt("showorder"));
			ds.setValue(0, "disabled",
					p.getInt("disabled",
							0));

			// Only plans get a schedule, participants and course; a category saves just the common
			// fields.
			if (ds.getInt(0, "isleaf") == 1) {
				// 保存叶子节点，保存相关信息

				DateTool dt = new DateTool();
				// Each date string is rebuilt with the submitted hour and minute and 0 seconds; a
				// date with hour "8" and minute "15" becomes 08:15:00 on that day.
				Date startDate = dt.yyyyMMdd2Date(p.getString("startdate_date"));
				startDate = dt.createDate("" + dt.getYear(startDate), "" + dt.getMonth(startDate),
						dt.getDayOfMonth(startDate) + "", p.getString("startdate_hour"),
						p.getString("startdate_minute"), "0");

				Date endDate = dt.yyyyMMdd2Date(p.getString("enddate_date"));
				endDate = dt.createDate("" + dt.getYear(endDate), "" + dt.getMonth(endDate),
						dt.getDayOfMonth(endDate) + "", p.getString("enddate_hour"),
						p.getString("enddate_minute"), "0");

				{// 时间和位置
					ds.setValue(0, "totalminute", p.getInt("totalminute",0));
					ds.setValue(0, "startdate", startDate);
					ds.setValue(0, "enddate", endDate);
				}

				// 参与学员
				{
					ds.setValue(0, "student_alluser", p.getInt("student_alluser"));
					ds.setValue(0, "student_config", p.getString("student_config"));
					ds.setValue(0, "student_excludeuser", p.getString("student_excludeuser"));
					
					int courseid = p.getInt("courseid");
					ds.setValue(0, "courseid", courseid);
					
					String teacher = p.getString("teacher_config");
					ds.setValue(0, "teacher_config", teacher);

					// Only one enabled plan may exist per course; this row is excluded so that
					// re-saving a plan does not conflict with itself.
					if (FF.GetIntFromSQL(con, "select count(*) from " + $TABLE + " where id<>"+id+" and disabled=0 and courseid="+courseid )>0){
						throw new Exception("指定的课程已经存在教学计划。\n每门课程只允许存在一个有效的教学计划。");
					}

					// Rewrites the course's teacher rows before the plan row itself is saved.
					this.parseTeacher(con, teacher, courseid);

				}
				// The validation flag and tip are stored on the row, and its message becomes the
				// success reply.
				JSONObject v = this.validate(con,ds);
				ds.setValue(0, "isvalidate", v.getInt("isvalidate"));
				ds.setValue(0, "validatetesttip", v.getString("tip",""));
				
				ret.put("message", v.getString("message"));
				
			}
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			// The id of an inserted row is found again through the guid sent by the client, so
			// that guid has to match exactly one row.
			if (isNew) {
				id = FF.GetIntFromSQL(con, "select id from " + $TABLE + "  where guid='"
						+ String.valueOf(guid).replace("'", "''") + "'");
			}
			ret.put("id", id);

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Replaces a course's teacher list. It removes duplicate parsed user ids, prepares one row
	 * with a fresh GUID for each, deletes the course's old rows, saves the new ones, and then
	 * flags users. The delete runs before update so that the new rows are not removed.
	 */
	private void parseTeacher(Connection con, String teacher, int courseid) {
		ArrayList userList = new ArrayList();
		{ 
			ArrayList  includeList = EducUtil.parseUserIds(teacher, con);
			for (int i=0;i<includeList.size();i++){
				Integer ID = (Integer)includeList.get(i);
	 			if (!userList.contains(ID))
	 				userList.add(ID);
			}
		}
		DataStore_2 ds = DataStoreFactory.newDataStore(con , "select * from edu_course_teacher");
		ds.setUpdateProperty("edu_course_teacher", "id", "*" , "id" );
 
		for (int i = 0 ;  i<userList.size() ; i++){
			int row  = ds.insertRow(9999);
			ds.setValue(row, "id", DataStoreFactory.newGUID() );
			ds.setValue(row, "courseid", courseid );
			ds.setValue(row, "userid", ((Integer)userList.get(i)).intValue() );
		}
		
		FF.SafeExecute(con, "delete from edu_course_teacher where  courseid="+courseid );
		ds.update(true) ;
		
		
		// Sets isteacher=1 for every user who has any teacher row; a user dropped from all courses
		// keeps the flag.
		FF.SafeExecute(con,
				"update   news_user  set isteacher=1  where exists ( select userid from edu_course_teacher "
			  + "where userid= news_user.id) ");
		
		User.delayRefreshUserInfo();
		
	}

	/**
	 * Supplies the isvalidate flag, tip and message that editItem stores and returns.
	 */
	private JSONObject validate(Connection con, DataStore_2 ds) {
		JSONObject v = new JSONObject();
		
		v.put("isvalidate", 1);
		v.put("message", "保存成功");
		v.put("tip", "");
				
		return v;
	}

	


	/**
	 * Delegates to ClassTreeUtil. Defaults are id -1, an empty where and forSelectLeaf false.
	 */
	public JSONObject getClassTree(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int id = p.getInt("id", -1);
			String where = p.getString("where", "");
			boolean forSelectLeaf = p.getBoolean("forSelectLeaf",  false);
			
			ret.put("html",
					ClassTreeUtil.BuildTreeHTML($TABLE, id, con, user , where , forSelectLeaf));
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	
	// 获取我的课程列表
	public JSONObject getMyCourseList(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);

		try {
			con = dbf.getConnection();

			DataStore_2 ds;
			int PageNo;
			int pc;
			int PageCount;

			String s = p.toString();

			PageNo = p.getInt("page",  1);
			boolean all = p.getBoolean("all",  false);

			// Courses in which the caller is a teacher, newest first and then by name.
			ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id , name , summary  from    news_subject "
									+ " where  id  in ( select courseid from edu_course_teacher where userid="+user.getId()+" )"
									+ " order by createdate desc , name asc"
					);
			// Four courses per page; with "all" the page size is large enough to return everything
			// as one page.
			pc = 4;
			if (all){
				pc =999999;
			}
			ds.ignoreTopRow(((PageNo - 1) * pc));
			ds.setOnceRetrieveCount(pc);

			ds.retrieve();

			// PageCount rounds up: 9 courses at 4 per page give (8/4)+1 = 3 pages, and a request
			// for page 5 is reset to 3, skipping 8 rows. With no rows, integer division gives
			// (-1/4)+1 = 1.
			PageCount = (((ds.getDBRowCount() - 1) / pc) + 1);
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow(((PageNo - 1) * pc));
				ds.retrieve();
			}

			ret.put("list", FF.dataStore2JSONArray(ds));
			String url = "edu_teaching_case.jsp";
			ret.put("navigateHTML", FF.BuildPageNavigateHTML(PageNo,
					pc, 5, PageCount, url));
			

			return ret;

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {

			dbf.ReleaseConnection(con);

		}

	}
	/**
	 * The rebuild path writes this key and the read path reads it, so changing its format leaves
	 * the old cache entries unread.
	 */
	public static String getKeyOfUserLearningCourseList(int userid){
		return "我的课程列表_"+userid;
	}
	// 获取我学习的课程列表
	public JSONObject getMyLearningCourseList(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		int userid = user.getId();
		try {
			String key = getKeyOfUserLearningCourseList(userid);
			con = dbf.getConnection();

			DataStore_2 ds;
			int PageNo;
			int pc;
			int PageCount;

			String s = p.toString();

			PageNo = p.getInt("page",  1);
			// rebuild true recomputes the list from the database; otherwise the cached copy is
			// returned.
			boolean forceRebuild = p.getBoolean("rebuild",  false);
			if (forceRebuild){
				//检查所有关联的课程信息，查看是否可学习
				ds = DataStoreFactory.newDataStore(con, "select  id , name , summary , 0 as iamteacher  from    news_subject" + 
						"  where   category='" + Admin_Subject.CS_CATEGORY_COURSE + "'" +
						"   order by showorder   , name asc");
				pc = 1000;
				ds.ignoreTopRow(((PageNo - 1) * pc));
				ds.setOnceRetrieveCount(pc);
				ds.retrieve();
				PageCount = (((ds.getDBRowCount() - 1) / pc) + 1);
				if (PageNo > PageCount) {
					PageNo = PageCount;
					ds.ignoreTopRow(((PageNo - 1) * pc));
					ds.retrieve();
				}
				// The loop runs backwards because deleteRow shifts later rows down, and a forward
				// loop would skip the row after each deletion.
				for (int i=ds.getRowCount()-1;i>=0;i--){
					int id = ds.getInt(i, "id");
					if (!NewsUtil.canViewNews(con , id, userid , null ,  null)){
						//  当前用户不适合学程该科目下的内容
						// 因此删除该行
						ds.deleteRow(i);
						continue;
					}
					// Marks the courses the caller also teaches, so the client can tell them
					// apart.
					if (NewsUtil.isCourseTeacher( con, id, userid)){
						ds.setValue(i, "iamteacher", 1.0);
					}
				}
				JSONArray ar = FF.dataStore2JSONArray(ds);
				ret.put("list",ar);
				//重新保存数据
				BDB db = new BDB() ;
				// Stores the filtered list as JSON text, so later calls skip the per-course
				// permission checks.
				db.set(key, ar.toString());
				db.close();
				
			}else{
				//从bdb中读取教程列表
				BDB db = new BDB() ;
				s = db.get(key, "");
				db.close();
				// An empty cache triggers one recursive call with rebuild set. That call opens its
				// own connection while this one stays held until finally.
				if (s.equals(""))
				{
					p.put("rebuild",  true);
					return getMyLearningCourseList(p);  
				}else{
					// Text that cannot be parsed leaves "list" out while success stays true.
					try{
						JSONArray ar=new JSONArray(s);
						ret.put("list",  ar);
					}catch(Exception ee){}
				}
			}
			
			String url = "edu_learning_case.jsp";
			ret.put("navigateHTML",  "");

			return ret;

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {

			dbf.ReleaseConnection(con);

		}

	}

	
	//手工刷新学员列表
	public JSONObject refreshStudentList(JSONObject p){
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Parsing to an int and back keeps the id numeric before it is used in the retrieve.
			String planId = String.valueOf(Integer.parseInt(p.getString("id").trim()));
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con , "select  * from  "  + $TABLE);
			ds.setUpdateProperty($TABLE, "id", "*|~id", "id");
			ds.retrieve("id="+planId);
			int courseid = ds.getInt(0 , "courseid");

			
			DataStore_2 dsExaminee =  DataStoreFactory.newDataStore(con , " ...  ");
			dsExaminee.retrieve("courseid="+courseid);
			dsExaminee.setUpdateProperty("edu_course_student", "id", "*", "id");
			
			{
				// The submitted student settings replace the stored ones before they are used.
				ds.setValue(0, "student_config" ,p.getString("student_config"));
				ds.setValue(0, "student_excludeuser" ,p.getString("student_excludeuser"));

				int student_alluser = ds.getInt(0, "student_alluser");
				if (student_alluser!=1){
					
					String student_config = ds.getString(0, "student_config");
					
					ArrayList includeList =EducUtil.parseUserIds(student_config ,con);
					
					for (int i=0;i<includeList.size();i++){
						Integer integer = (Integer) includeList.get(i);


					}
					
				}else{
					// A plan open to all users gets a single row with userid 0 and bz 1 instead of
					// one row per user.
					int row= dsExaminee.insertRow(999999);   // bz==1 表示 学员
					dsExaminee.setValue(row, "id", DataStoreFactory.newGUID());
					dsExaminee.setValue(row, "userid", 0.0);   
					dsExaminee.setValue(row, "courseid", planId);
					dsExaminee.setValue(row, "bz", 1.0);  
				}
				String examinee_excludeuser  = ds.getString(0, "examinee_excludeuser");
				ArrayList	 excludeList = EducUtil.parseUserIds(examinee_excludeuser ,con);


				for (int i=dsExaminee.getRowCount()-1;i>=0;i--){
					int userid = new Integer(dsExaminee.getInt(i, "userid"));  
					if (dsExaminee.getValue(i, "firstlogindate")!=null)
						continue;
					
				}
				// The count includes any rows added above, because it is taken from the current
				// row count before saving.
				ds.setValue(0, "examinee_count" ,   dsExaminee.getRowCount() );
				
			}
			// The plan row is written first and the examinee rows second; either failure is
			// reported as the message.
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			if (!dsExaminee.update(true)){
				throw new Exception(dsExaminee.getError().getMessage());
			}
			
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
