/*
 * Provides remote admin operations for the news column tree kept in table news_subject, along with
 * per-column styles, custom property definitions and assessor lists. Each method that builds a
 * response string takes its own pooled connection from DBF and releases it in finally. It answers
 * with an XML-like fragment: <ok>true</ok> plus optional id or path tags, or
 * <ok>false</ok><error>…</error> carrying the caught exception's message. Writes go through
 * DataStore_2 buffers: retrieve, set values, then update(true), throwing when it returns false.
 * After a change the code refreshes SubjectInfoCache, and it defers heavier follow-up such as
 * renumbering globalshoworder through SwingUtilities.invokeLater or DelayRun.
 */
package dalnerio.mail.rpc;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.news.jstl.NewsHome;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * Several instance methods read the current user with User.getUserFromRequest(this) and scope name
 * checks and stored rows to that user's unit. The static helpers take unit and user id as
 * arguments instead.
 */
public class Admin_Subject extends RemoteScripting {
	/**
	 * addSubSubject compares against this value: only this category gets viewbyunloginer,
	 * viewbyloginer and new_executorunlimit set to 1. AddSubSubject also falls back to it when the
	 * parent's category is empty.
	 */
	public static String CS_CATEGORY_SUBJECT="subject";  // 普通栏目
	public static String CS_CATEGORY_COURSE_ROOT="system_course_root";   // 课程库树根
	public static String CS_CATEGORY_COURSE="course";     // 课程库树节点
	
	// 课程下的栏目类型
	public static String CS_CATEGORY_COURSE_JXDG= "course_jxdg";    // 是否试做供思考的案例
	public static String CS_CATEGORY_COURSE_CKWX="course_ckwx";   // 参考文献
	public static String CS_CATEGORY_COURSE_JXTJ="course_jxtj";   // 教学体会
	public static String CS_CATEGORY_COURSE_JXFF="course_jxff";   // 教学方法
	public static String CS_CATEGORY_COURSE_XSYJ="course_xsyj";   // 学术研究
	public static String CS_CATEGORY_COURSE_XGZY="course_xgzy";   // 相关资源

	public static String CS_CATEGORY_COURSE_XXJL="course_xxjl";   // 学习记录
	public static String CS_CATEGORY_COURSE_JA="course_ja";   // 案例库

	public Admin_Subject() {
	}

	public void log(String s) {

	}
	
	/**
	 * Calls NewsHome.initMainBodyAndSideBarCacheRefreshPeriod whatever method name is passed, so
	 * every call is handled alike.
	 */
	public void afterCall(String method){
		NewsHome.initMainBodyAndSideBarCacheRefreshPeriod();
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String s){
		// Doubling each single quote keeps the value inside one SQL literal, e.g. O'Neil becomes
		// O''Neil; null comes back as null. Numeric ids in this class go through FF.String2Int
		// instead.
		return s==null?null:s.replace("'", "''");
	}
	
	/**
	 * Creates a child column under pid for the requesting user and returns its new id. The child
	 * takes the parent's category, and summary and moreConfig are passed empty, so only the
	 * defaults set in addSubSubject apply.
	 */
	public String  AddSubSubject(String pid , String name ){
    	String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		   User user=User.getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			int pid_=FF.String2Int(pid);
			String category= getCategory(con,  pid_);
			if (category.equals("")){
				category=CS_CATEGORY_SUBJECT;
			}
			int subjectid=addSubSubject(con, user.getUnit() , user.getId(), pid_, name,category,"","");
			ret="<ok>true</ok><id>"+subjectid+"</id>"; 
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
		private static String getCategory(Connection con , int id){
			return FF.GetStringFromSQL(con,"select category from news_subject where id="+id);
		}
	
	
	/**
	 * Inserts one news_subject row and returns its id. It rejects a same-named sibling, places the
	 * row after its siblings, fills display, audit and permission columns with defaults, copies
	 * the parent's template ids, applies moreConfig, saves, and reads the id back. It then
	 * schedules the globalshoworder rebuild and refreshes the config cache. The caller owns con
	 * and releases it.
	 */
	public static int addSubSubject(Connection con , int unit, int userid, int pid , String name, String category ,String summary,String moreConfig) throws Exception{
		DataStore_2  ds=DataStoreFactory.newDataStore(con,"select id from news_subject where unit="+unit+"  and pid="+pid+"  and  name='"+escapeSql(name)+"'");
		ds.retrieve();
		// The name check covers the same unit and parent only; the same name under another parent
		// passes.
		if (ds.getRowCount()==1){
			throw new Exception("该名称已经存在");
		}
		// The new row goes ten past the largest sibling showorder: with siblings at 10, 20 and 30
		// it gets 40.
		ds.setSelect("select  max(showorder ) from news_subject where pid="+pid);
		ds.retrieve();
		int showorder=ds.getInt(0, 0);
		showorder=showorder+10;
		ds.setSelect("select * from news_subject");

		ds.setUpdateProperty("news_subject", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0,"pid",pid);
		ds.setValue(0,"name",name );
		ds.setValue(0,"showorder",showorder );
		ds.setValue(0,"onmenu",new Integer(pid).intValue()==0?1:0);  // 根节点下的直接所有节点都设为放在菜单中。
		ds.setValue(0,"ispublic",1d );
		ds.setValue(0,"picturelist",0d );
		ds.setValue(0,"showonepicture",0d );
		ds.setValue(0,"showrowcount", 10D  );
		ds.setValue(0,"showcolcount", 1D  );
		ds.setValue(0,"rowheight", 18D  );
		ds.setValue(0,"itemimg", 1D  );
		ds.setValue(0,"titlelen", 40D  );
		ds.setValue(0,"roll",0D  );
		ds.setValue(0,"rolldir","up"  );
		ds.setValue(0,"showasimgloop", 0D  );
		ds.setValue(0,"showtopdetail", 0D  );
		ds.setValue(0,"showwithstylename","default");
		ds.setValue(0,"showhotwithstylename","hot");
		ds.setValue(0,"showtree", 1D  );
		ds.setValue(0,"directone", 0D  );
		ds.setValue(0,"imgwidth", 0D  );
		ds.setValue(0,"imgheight", 0D  );
		ds.setValue(0,"summarylen", 0D  );
		ds.setValue(0,"showdate", 1D  );
		ds.setValue(0,"showsub", 0D  );
		ds.setValue(0,"savereaderid", 0D  );
	
		ds.setValue(0,"unit", unit  );
		ds.setValue(0,"disabled", 0D  );
		ds.setValue(0,"timeswitch", 0D  );
		ds.setValue(0,"sh1", 0D  );
		ds.setValue(0,"sm1", 0D  );
		ds.setValue(0,"eh1", 0D  );
		ds.setValue(0,"em1", 0D  );
		ds.setValue(0,"sh2", 0D  );
		ds.setValue(0,"sm2", 0D  );
		ds.setValue(0,"eh2", 0D  );
		ds.setValue(0,"em2", 0D  );
		ds.setValue(0,"sh3", 0D  );
		ds.setValue(0,"sm3", 0D  );
		ds.setValue(0,"eh3", 0D  );
		ds.setValue(0,"em3", 0D  );
		ds.setValue(0,"holidayunlimit", 1D  );
		
		ds.setValue(0,"newispublish", 1D  );
		ds.setValue(0,"new_executorid", ""  );
		
		ds.setValue(0,"needaudit1", 0D  );
		ds.setValue(0,"audit1ispublish", 0D  );
		ds.setValue(0,"audit1_executorid", ""  );
		ds.setValue(0,"audit1_asnewmasterleader", 0D  );
		ds.setValue(0,"audit1_asnewotherleader", 0D  );
		
		ds.setValue(0,"needaudit2", 0D  );
		ds.setValue(0,"audit2ispublish", 0D  );
		ds.setValue(0,"audit2_executorid", ""  );
		ds.setValue(0,"audit2_asaudit1masterleader", 0D  );
		ds.setValue(0,"audit2_asaudit1otherleader", 0D  );
		
		ds.setValue(0,"needpublish", 0D  );
		ds.setValue(0,"publish_executorid", ""  );
		ds.setValue(0,"publish_sameaswhom", 0D  );
		
		ds.setValue(0,"unloginunvisible", 0D  );
		// Plain subject columns start open to anonymous and logged-in readers and to any poster;
		// every other category starts with these three at 0.
		if ( category.equals( CS_CATEGORY_SUBJECT)){
			ds.setValue(0,"viewbyunloginer", 1D  );
			ds.setValue(0,"viewbyloginer", 1D  );
			ds.setValue(0,"new_executorunlimit", 1D  );
		}else{
			ds.setValue(0,"viewbyunloginer", 0D  );
			ds.setValue(0,"viewbyloginer", 0D  );
			ds.setValue(0,"new_executorunlimit", 0D  );
		}
		ds.setValue(0,"viewbyworkmate", 0D  );
		ds.setValue(0,"viewbydirectleader", 0D  );
		ds.setValue(0,"viewbyallleader", 0D  );
		ds.setValue(0,"view_executorid", 0D  );
		
		ds.setValue(0,"uploadfilesize", 10D  );
		ds.setValue(0,"uploadimgheight", 600D  );
		ds.setValue(0,"uploadimgwidth", 600D  );
		ds.setValue(0,"integrate_cachetimeout", 10D  );
		ds.setValue(0,"uploadfiletype", "doc xls gif jpg pdf ppt rar "  );
		ds.setValue(0,"listfontsize", 12D  );
		ds.setValue(0,"bgcolor", "#edf6c9"  );
		ds.setValue(0,"listcachetimeout", 300D  );
		ds.setValue(0,"revert_", 0D  );
		
		ds.setValue(0,"autotitle", 1D  );
		ds.setValue(0,"critiqueanonymous", 0D  );  // 分类信息用来设置该栏目下新闻评论是否显示匿名
		ds.setValue(0,"critiquewriteback", 0D  );  // 分类信息用来设置该栏目下新闻审核是否生成writeback 类型的评论
		ds.setValue(0,"createdate", new Date() );
		ds.setValue(0,"userid", userid );
		ds.setValue(0,"summary", summary  );
		
		
		ds.setValue(0,"category", category  );
		
		// 上级栏目的所有模板配置全部引用过来一并保存，这样删除前一级就不影响。
		HashMap subjectConfig=SubjectInfoCache.getSubjectConfig(con, pid);
		// Keys missing from the parent's config default to 0 through FF.getIntFromMap.
		ds.setValue(0,"templateid", FF.getIntFromMap(subjectConfig, "templateid", 0));
		ds.setValue(0,"newstemplateid", FF.getIntFromMap(subjectConfig, "newstemplateid", 0));
		ds.setValue(0,"showwithtemplate", FF.getIntFromMap(subjectConfig, "showwithtemplate", 0));
		ds.setValue(0,"newsshowwithtemplate", FF.getIntFromMap(subjectConfig, "newsshowwithtemplate", 0));

		// moreConfig is a JSON object whose keys are column names. Each value is written as a
		// string over the defaults above, because these setValue calls come last. moreConfig must
		// be non-null; AddSubSubject passes an empty string.
		if (!moreConfig.trim().equals("")){
			JSONObject cfg=new JSONObject(moreConfig);
			Iterator it=cfg.keys();
			while(it.hasNext()){
				String col=(String)it.next();
				String val=cfg.getString(col);
				
				ds.setValue(0,col,val);
			}
		}
		
		if (!ds.update(true)){
			throw new Exception(ds.getError().getMessage());
		}
		// The saved row is looked up again by parent and name to read its id. Any count other than
		// one raises an error even though the insert has already been saved.
		ds.retrieve(" pid="+pid+" and  name='"+escapeSql(name)+"'");
		if (ds.getRowCount()!=1){
			throw new Exception("无法检索出刚才保存的数据");
		}
		// 在事件线程中重建全局showorder
		SwingUtilities.invokeLater(
				new Runnable(){
					@Override
					public void run() {
						// rebuildGlobalShowOrder takes its own connection, so it does not depend
						// on con, which the caller may have released by the time the event thread
						// runs this.
						rebuildGlobalShowOrder();
					}
			
				}
			);
			
		// 一新建立栏目，类别信息就变了
		SubjectInfoCache.refreshSubjectConfigCache(con);
		    int subjectid=ds.getInt(0, "id");
		   return subjectid;
	}
	
	
	/**
	 * Deletes a column only when it has no child columns and no news rows. The parent's id is read
	 * first so the cached news lists of the parent and its ancestors can be cleared before the
	 * delete.
	 */
	public String DeleteSubject(String id){
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			con=dbf.getConnection();
	
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from news_subject where pid="+FF.String2Int(id));
			ds.retrieve();
			if (ds.getRowCount()>0){
				throw new Exception("该栏目还有子栏目,不允许删除.");
			}
			ds.setSelect("select     id  from  news_news   where subject_id="+FF.String2Int(id));
			// Only existence matters here, so retrieving a single row is enough.
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			if (ds.getRowCount()>0){
				throw new Exception("该栏目下已经有新闻，不允许删除。");
			}

			// The parent id must be read while the row still exists, before the delete below.
			ds.setSelect("select     pid  from  news_subject   where  id="+FF.String2Int(id));
			ds.retrieve();
			int pid=ds.getInt(0, "pid");
			
			 SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,pid,"");
			String sql="delete from news_subject  where id="+FF.String2Int(id) ;
			FF.SafeExecute(con,sql);
			
			// 删除掉栏目，类别信息就变了
			SubjectInfoCache.refreshSubjectConfigCache(con);
			
			ret="<ok>true</ok>";
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	

	/**
	 * Deletes one style row by id; unlike ModifySubjectStyle, it clears no news list cache.
	 */
	public String DeleteStyle(String id){
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			con=dbf.getConnection();
	
			
			String sql="delete from news_subject_style  where id="+FF.String2Int(id) ;
			FF.SafeExecute(con,sql);
			ret="<ok>true</ok>";
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	
	// 修改栏目，管理员由 subject_admin 给出
	public String ModifySubject(HashMap param){
		// param carries name, id and subject_admin plus any column values to store. Every key is
		// written onto the row, the publish flags are made consistent, and the row is saved. The
		// assessor list is then rebuilt from subject_admin, and cache refreshing is handed to
		// DelayRun.
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		String name=(String)param.get("name");
		String id=(String)param.get("id");
		String admin=(String)param.get("subject_admin");
		User user=User.getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			if (name.equals("")){
				throw new Exception("栏目名称不能为空。");
			}
			if (name.indexOf(" ")>=0){
				throw new Exception("栏目名称中不能有空格。");
			}
			if (name.indexOf("@")>=0){
				throw new Exception("栏目名称中不能有@");
			}

			DataStore_2 ds=DataStoreFactory.newDataStore(con," select  pid  from  news_subject    where id="+FF.String2Int(id));
		    ds.retrieve();
		    if (ds.getRowCount()==0){
				throw new Exception("该栏目已经被其它人删除了。");

		    }
		    int pid=ds.getInt(0, "pid");
			// Uniqueness is checked among siblings under the parent stored in the database, read
			// just above, within the user's unit and excluding this row.
			ds.setSelect("select  id  from news_subject where unit="+user.getUnit()+"  and   pid="+pid+" and  id<>"+FF.String2Int(id)+" and  name='"+escapeSql(name)+"'");
			ds.retrieve();
			if (ds.getRowCount()>0)
	    	{
	    		throw(new Exception("栏目名称已经存在."));
	    	}
			

			ds.setSelect("select  *  from  news_subject    where id="+FF.String2Int(id));
			ds.retrieve();
			if (ds.getRowCount()==0){
				throw new Exception("该栏目已经被其它人删除了。");
			}
			ds.setUpdateProperty("news_subject", "id", "*|~id", "id");
			// Every key in param, including name and id, is copied onto the row as given.
			Iterator it=param.keySet().iterator();
			while(it.hasNext()){
				String col=(String)it.next();
				ds.setValue(0,col,param.get(col));
			}
			// These checks run in order and each reads flags the earlier ones may have changed.
			// With newispublish 0, audit1ispublish 1 and audit2ispublish 0, the result is
			// needaudit1 1, needaudit2 0, needpublish 0. With all three at 0, needaudit1,
			// needaudit2 and needpublish all end at 1.
			if (ds.getInt(0, "newispublish")==1){
				ds.setValue(0, "needaudit1", 0D);
				ds.setValue(0, "needaudit2", 0D);
				ds.setValue(0, "needpublish", 0D);
				
				ds.setValue(0, "audit1ispublish", 0D);
				ds.setValue(0, "audit2ispublish", 0D);
			}else{
				ds.setValue(0, "needaudit1", 1D);
			}
			// audit2ispublish is cleared in this branch, so whenever audit1ispublish is 1 the next
			// check takes its else branch and leaves needpublish at 0.
			if (ds.getInt(0, "audit1ispublish")==1){
				ds.setValue(0, "needaudit2", 0D);
				ds.setValue(0, "needpublish", 0D);
				ds.setValue(0, "audit2ispublish", 0D);
				ds.setValue(0, "needpublish", 0D);
			}else{
				if (ds.getInt(0, "newispublish")==0){
					
					ds.setValue(0, "needaudit2", 1D);
				}
			}
			if (ds.getInt(0, "audit2ispublish")==1){
				ds.setValue(0, "needpublish", 0D);
			}else{
				if ( ds.getInt(0, "newispublish")==0 &&  ds.getInt(0, "audit1ispublish")==0  ){
					ds.setValue(0, "needpublish", 1D);
				}
			}
			
			// Taken before update(true) and kept final so the deferred task can decide whether to
			// renumber. insertShowOrder orders only by pid and showorder, so no other column
			// change can alter the global order.
			final boolean showOrderChanged=ds.getPrimaryBuffer().getItemStatus(0,"showorder")==1 || ds.getPrimaryBuffer().getItemStatus(0,"pid")==1;
			if (!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
		    
		    // 重建该栏目审核人员列表
		    FF.SafeExecute(con," delete from news_subject_assessor  where  subject_id="+FF.String2Int(id));
		    // A user matches when its name is a whole space-separated word of subject_admin: the
		    // admin text is padded with spaces and tested with LIKE against '% ' + name + ' %'.
		    // With subject_admin "wang li", user li matches and user wan does not.
		    DataStore_2 tds=DataStoreFactory.newDataStore(con," select    id from news_user  where  not (  name is null) and   '   "+escapeSql(admin)+"   '   like "+   DBFunction.dbf_plus(con, " '% '", "name", "' %' "));
		    tds.retrieve();
		    if (tds.getRowCount() > 0) {
				DataStore_2 tds2=DataStoreFactory.newDataStore(con,"select * from  news_subject_assessor");
				tds2.setUpdateProperty("news_subject_assessor", "id", "*|~id", "id");
				for (int i = 0; i < tds.getRowCount(); i++) {
					int row=tds2.insertRow(999);   
					// subject_id is stored from the id string as received in param.
					tds2.setValue(row,"subject_id",id);
					tds2.setValue(row,"user_id", tds.getInt(i,"id")   );
				}
				if (!tds2.update(true)){
					throw new Exception("保存管理员发生异常"+tds2.getError().getMessage());
				}
	    }
		    
		    final int newPid=ds.getInt(0,"pid");
		    final String subjectId=id;
		    final int oldPid=pid;
		    // 把所有重型的操作 不要和前台操作混在一起，以免让用户等待，请使用DelayRun
		    DelayRun.delayRun("refreshSubject"+id, new TimerTask() {
				public void run() {
					// 拥有独立线程的参数，重新获得数据库连接
					DBF dbf = DBF.getInstance();
					Connection con = null;

					try {
						con = dbf.getConnection();
						if (showOrderChanged)
							rebuildGlobalShowOrder();
						
						SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(subjectId),"");
						// After a move to another parent, lists cached under the old parent chain
						// are stale as well, so that chain is cleared too.
						if(oldPid!=newPid)
						 SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,oldPid,"");
						SubjectInfoCache.refreshSubjectConfigCache(con);						 
						// 如果修改了新闻栏目的信息，则把没有启动定时器的首页缓存都清了
						NewsHome.clearAllNewsCache();
					} catch (Exception e) {
						// Failures end the task without logging, and the response to the caller
						// does not reflect them.
						return;
					} finally {
						dbf.ReleaseConnection(con);
						
					}
				}
			}, 200);

			
		    ret="<ok>true</ok><id>"+id+"</id>";
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	

	// 修改栏目  ,新增样式
	public String ModifySubjectStyle(HashMap param){
		// param holds code, id, subject_id and style columns. When no row has this id, a row is
		// inserted with an id from the news_subject_style.id sequence, and that id is the one
		// returned.
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		String code=(String)param.get("code");
		String id=(String)param.get("id");
		String  subject_id=(String)param.get("subject_id");
		User user=User.getUserFromRequest(this);
		try {
			con=dbf.getConnection();
			if (code.equals("")){
				throw new Exception("样式代码不能为空。");
			}
			if (code.indexOf(" ")>=0){
				throw new Exception("样式代码中不能有空格。");
			}
			if (code.indexOf("@")>=0){
				throw new Exception("样式代码中不能有@。");
			}

			// Style codes must be unique per unit and subject, excluding this row.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id  from news_subject_style  where unit="+user.getUnit()+"  and   subject_id="+FF.String2Int(subject_id)+" and  id<>"+FF.String2Int(id)+" and  code='"+escapeSql(code)+"'");
			ds.retrieve();
			if (ds.getRowCount()>0)
	    	{
	    		throw(new Exception("样式代码已经存在."));
	    	}
			

			ds.setSelect("select  *  from  news_subject_style    where id="+FF.String2Int(id));
			ds.retrieve();
			if (ds.getRowCount()==0){
				ds.insertRow(0);
				int newid=Sequence.NextSequence(con, "news_subject_style.id");
				id=String.valueOf(newid);
				// Putting the new id into param makes the column loop below set it on the inserted
				// row. The update property here is "*", with id included, because this row's id is
				// supplied by the code.
				param.put("id", (id));
			}
			ds.setUpdateProperty("news_subject_style", "id", "*", "id");
			Iterator it=param.keySet().iterator();
			while(it.hasNext()){
				String col=(String)it.next();
				ds.setValue(0,col,param.get(col));
			}
			// Set after the loop so a unit value in param cannot replace the user's unit.
			ds.setValue(0,"unit",user.getUnit());
			if (!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
			 // This call passes the style code, where the other cache-clearing calls in this class
			 // pass an empty string.
			 SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,FF.String2Int(subject_id),code);

		    ret="<ok>true</ok><id>"+id+"</id>";
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	// 修改栏目的属性配置 
	public  String ModifySubjectProperty(HashMap param){
		// Adds or replaces one custom property definition, matched by name, in the column's
		// propertyconfig JSON, stored as {"columns": [...]}.
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		// These fields are trimmed before the try, so each must be present in param; validation of
		// their content happens inside the try.
		String name=((String)param.get("name")).trim();
		String subjectid=((String)param.get("subjectid")).trim();
		String label=((String)param.get("label")).trim();
		String type=((String)param.get("type")).trim();
		String edittype=((String)param.get("edittype")).trim();
		String editstyle=((String)param.get("editstyle")).trim();
		User user=User.getUserFromRequest(this);
		int unit=user.getUnit();
		try {
			con=dbf.getConnection();
			if (!FF.isValidName(name)){
				throw new Exception("属性名称必须由字母开关，并由字母、数字、下划线组成的字符串");
			}
			if (label.equals("")){
				throw new Exception("必须指定属性的类型");
			}
			if (type.equals("")){
				throw new Exception("必须指定属性的类型");
			}
			boolean withList=false;
			// Only select and radiobutton editors need a list in editstyle.
			if (edittype.equals("select") || edittype.equals("radiobutton")){
				withList=true;
				if (editstyle.trim().equals("")){
					throw new Exception("必须指定一个列表");
				}
			}
			JSONObject item=null;
			JSONArray ja= NewsUtil.getSubjectPropertyConfig(con, unit, FF.String2Int(subjectid), false);
			// On a mismatch item is reset to null, so after the loop it holds the first entry with
			// this name, or null.
			for (int i=0;i<ja.length();i++){
				item=ja.getJSONObject(i);
				if (item.getString("name","").equals(name)){
					break;
				}else{
					item=null;
				}
			}
			// An unknown name becomes a new entry at the end of the list.
			if (item==null){
				item=new JSONObject();
				ja.put(item);
			}
			
			item.put("name", name);
			item.put("label",label);
			item.put("type", type);
			item.put("edittype", edittype);

			// editstyle is written only for list editors; an editstyle already stored on an
			// existing entry is kept when its edittype changes.
			if (withList){
				item.put("editstyle", editstyle);
			}

			JSONObject js=new JSONObject();
			js.put("columns", ja);

			String propertyConfig=js.toString();
			// The column's existence is checked after the JSON is built; a missing row gives an
			// error and nothing is saved.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id ,propertyconfig  from news_subject  where   id="+FF.String2Int(subjectid));
			ds.retrieve();
			if (ds.getRowCount()==0){
				throw new Exception("栏目已经不存在.");
			}
			
			ds.setUpdateProperty("news_subject", "id", "*", "id");
			ds.setValue(0,"propertyconfig",propertyConfig);
			
			if (!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
			SubjectInfoCache.refreshSubjectConfigCache(con);
			ret="<ok>true</ok>"; 
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	// 删除栏目属性
		public  String DeleteProperty(String name,String subjectid){
			// Removes the first property whose name matches. An unknown name still rewrites the
			// config with the list unchanged.
			String ret;
			DBF dbf=DBF.getInstance();
			Connection con=null;

			User user=User.getUserFromRequest(this);
			int unit=user.getUnit();
			try {
				con=dbf.getConnection();
				JSONArray ja= NewsUtil.getSubjectPropertyConfig(con, unit, FF.String2Int(subjectid), false);
				for (int i=0;i<ja.length();i++){
					JSONObject item=ja.getJSONObject(i);
					if (item.getString("name","").equals(name)){
						ja.remove(i);
						break;
					}
				}
				JSONObject js=new JSONObject();
				js.put("columns", ja);
				
				String propertyConfig=js.toString();
				// An empty list is stored as an empty string rather than {"columns":[]}.
				if (ja.length()==0){
					propertyConfig="";
				}
				DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  id ,propertyconfig  from news_subject  where   id="+FF.String2Int(subjectid));
				ds.retrieve();
				if (ds.getRowCount()==0){
					throw new Exception("栏目已经不存在.");
				}
				ds.setUpdateProperty("news_subject", "id", "*", "id");
				ds.setValue(0,"propertyconfig",propertyConfig);
				if (!ds.update(true)){
					throw new Exception(ds.getError().getMessage());
				}
				SubjectInfoCache.refreshSubjectConfigCache(con);
				ret="<ok>true</ok>"; 
			}catch (Exception e){
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
				return ret; 
			}finally{
				dbf.ReleaseConnection(con);
			}
			return ret;
		}

	
	/**
	 * type picks how the group id becomes a path: 绝对 uses System_GroupInfo.GetPath, 相对 uses
	 * LoadFlowFormConfig.getRelativeFullName, and any other value gives an empty path. id, type
	 * and forWhat are echoed back unchanged beside the path.
	 */
	public String getGroupFullName(String id,String type,String forWhat){
		String ret;
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			con=dbf.getConnection();
	
			String path="";
			if (type.equals("绝对")){
				path=System_GroupInfo.GetPath( FF.String2Int(id),con);
			}
			if (type.equals("相对")){
				path=LoadFlowFormConfig.getRelativeFullName(con, FF.String2Int(id));
			}
			ret="<ok>true</ok><id>"+id+"</id><type>"+type+"</type><forwhat>"+forWhat+"</forwhat><path>"+path+"</path>"; 
		}catch (Exception e){
			ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
			return ret; 
		}finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Renumbers globalshoworder for the whole table in one pass: it loads id and globalshoworder
	 * for every row, numbers them depth-first from pid 0, then saves the buffer. Errors are only
	 * logged, and rows not reachable from pid 0 keep their old numbers.
	 */
	private static void rebuildGlobalShowOrder(){
		DBF dbf=DBF.getInstance();
		Connection con =null;
		try{
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id , globalshoworder from news_subject");
			ds.setUpdateProperty("news_subject", "id", "*", "id");
			ds.retrieve();
			insertShowOrder(ds, con,0, 0);
			ds.update(true);
		}catch (Exception e){
			FF.log(e.getMessage());
		}finally{
			dbf.ReleaseConnection(con);
		}
	}
  // 递归编码排序
	private static int insertShowOrder(DataStore_2 ds, Connection con , int pid , int order){
		// Pre-order numbering: each child of pid, taken in showorder order, gets the next number,
		// and then its whole subtree is numbered before the next sibling. The return value is the
		// last number used, which the caller continues from. With A (showorder 10) holding C, and
		// B (20), both under 0: A=1, C=2, B=3. One query runs per node visited.
		DataStore_2 tds=DataStoreFactory.newDataStore(con,"select id   from news_subject  where pid="+pid+"  order by showorder asc");
		tds.retrieve();
		for (int i=0;i <tds.getRowCount();i++){
			int id=tds.getInt(i, "id");
			
			// 通过find在已检索的数据中定位，不必每次都查询数据库
			int fr=ds.find(" id=="+id,0,99999);
			order=order+1;
			ds.setValue(fr, "globalshoworder", order);
			
			order=insertShowOrder(ds,con, id, order);
		}
		return order;
	}
	
}
