/*
 * Serves course management calls: each public method takes a JSON params object, borrows a
 * connection from DBF, returns a JSON result that starts as success true with an empty message and
 * is switched to success false with the exception message on failure, and releases the connection
 * in finally. Courses are rows of news_subject; the list and option-HTML queries select those with
 * category 'course'. newCourse places a course under one root subject that getCourseClassRootId
 * finds or creates. newCourse, editCourse and checkCourse all end in checkSubSubject, which adds
 * whichever of eight fixed child subjects the course lacks.
 */
package educ.course;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

/**
 * 课程管理
 */
public class Course extends ZRPC
 {

 
  //分页获取课程列表
  public   JSONObject      getCourseList(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null;
        try {
            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");

            int limit =params.getInt("limit");
            int start = params.getInt("start");
            
             
            // The left join keeps courses whose userid has no news_user row; their username and
            // showname come back empty.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  a.id, a.name , a.summary , a.createdate , b.name  as username , b.showname from news_subject  a "+
                                              "  left join "+
                                              " news_user b "+
                                              "  on ( a.userid=b.id)  "+
                                              " order by a.createdate desc, a.name asc ");
             // start and limit go to the data store as the rows to skip and the rows to fetch per
             // page, so with start 20 and limit 10 the page is meant to hold the 21st to 30th
             // course in the ordering above.
             ds.ignoreTopRow(start);
             ds.setOnceRetrieveCount(limit);
             // The retrieve argument is the condition that limits rows to category 'course'.
             ds.retrieve(" a.category='course'");
             JSONArray array = new JSONArray();
             // totalCount comes from getDBRowCount and is reported apart from the page rows the
             // loop copies, so a pager can work out how many pages exist.
             ret.put("totalCount", ds.getDBRowCount()); 
             for(int i=0;i<ds.getRowCount();i++)
             {
                JSONObject obj=new JSONObject();   
                obj.put("id",ds.getInt(i,"id"));
                obj.put("name",ds.getString(i,"name"));
                obj.put("summary",ds.getString(i,"summary"));
                // createdate is stored as the raw value from the data store rather than as a
                // string.
                obj.put("createdate", ds.getValue(i,"createdate"));
                obj.put("username",ds.getString(i,"username"));
                obj.put("showname",ds.getString(i,"showname"));
               array.put(obj);
             }
             ret.put("courses", array);
            
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
  }
  
  
  //生成课程下拉选项的HTML
  public   JSONObject      getCourseListHTML(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null;
        try {
            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");
             
            // Not paged and sorted by name: every course is listed as one option.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id,  name "+
                                                           "  from news_subject   "+
                                                           " order by name asc ");
             ds.retrieve(" category='course'");
             StringBuffer sb=new StringBuffer(1024);
             for(int i=0;i<ds.getRowCount();i++)
             {
                // The id is written as an int, while the name goes through FF.SafeHTMLSource with
                // the current request before it is placed inside the option tag.
                sb.append("<option value=\""+ds.getInt(i,"id")+"\">"+FF.SafeHTMLSource(request,ds.getString(i,"name"),false)+"</option>\n");
             }
             
             ret.put("html" ,sb.toString());
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
  }
  
   //新建一个课程
  public   JSONObject      newCourse(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null;
        // The user is read before the try, so unit and userid for the new subject come from the
        // requester.
        User user=User.getUserFromRequest(request);
        try {
            
            int unit = user.getUnit();
            int userid=user.getId();
            
            String name=params.getString("name","");
            String summary=params.getString("summary","");
     
            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");


            // The new course's parent is the shared course root, created on first use.
            int pid=getCourseClassRootId(con,unit);
            String cfg="{\"new_executorunlimit\":0}";
            // addSubSubject returns the new subject's id, which is then used to give the course
            // its eight standard children.
            int courseId=Admin_Subject.addSubSubject(con, unit, userid, pid , name,Admin_Subject.CS_CATEGORY_COURSE, summary, cfg) ;
            checkSubSubject(con,  courseId, unit,  userid)  ;
            
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
  }
  
  //删除课程
     public   JSONObject  deleteCourse(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null;
        User.getUserFromRequest(request);

        try {
            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");
            int id=params.getInt("id",0);
            // ids is used as an SQL in-list; going by the error text, it holds the course together
            // with its child subjects.
            String ids=NewsUtil.BuildSubjectIDList(con ,   id);
           // Deletion is refused if any news_news row belongs to the course or any of its
           // children; otherwise all of them are removed in one delete.
           if ( FF.GetIntFromSQL( con , "select count(*) from news_news where subject_id in ("+ids+")  ")  > 0)
             {
                 throw new Exception("该课程中或该课程的子栏目中已经有新闻了，不允许删除。");
             }
            FF.SafeExecute(con,"delete from news_subject where  id  in ( "+ids+")");
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
     
    }
  
  
   //修改课程
  public   JSONObject      editCourse(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null;
        User user=User.getUserFromRequest(request);
        try {
            
           int unit = user.getUnit();
           int userid=user.getId();

            int  id=params.getInt("id",0);
            String name=params.getString("name","");
            String summary=params.getString("summary","");

            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");


             // The name must be non-empty and must not contain a space or '@'.
             if (name.equals("")) throw new Exception("栏目名称不能为空。");
            if ( name.indexOf(" ")>=0) throw new Exception("栏目名称中不能有空格。");
            if ( name.indexOf("@")>=0) throw new Exception("栏目名称中不能有@");
            // This first read only fetches pid, so the duplicate-name check can look at siblings
            // under the same parent.
            DataStore_2 ds = DataStoreFactory.newDataStore(con," select  pid  from  news_subject   "+
                                                           "  where id="+id);
            ds.retrieve();
            if (ds.getRowCount()==0) throw new Exception("已经不存在了。");
            int  pid=ds.getInt(0 , "pid");
            // A duplicate is another subject of the same unit and parent with the same name;
            // single quotes are doubled so the name stays one SQL literal.
            ds.setSelect("select  id  from news_subject where unit="+user.getUnit()+"  and   pid="+pid+" and  id<>"+id+" and  name='"+name.replace("'", "''")+"'");
            ds.retrieve();
            if (ds.getRowCount()>0 ) throw new Exception("名称已经存在.");

           // The full row is read again for the update; if it has been deleted since the checks
           // above, the edit fails with its own message.
           ds.setSelect("select  *  from  news_subject   "+
                                                           "  where id="+id);
           ds.retrieve();
           if (ds.getRowCount()==0) throw new Exception("该栏目已经被其它人删除了。");
           ds.setUpdateProperty("news_subject","id" ,"*|~id" , "id");
           ds.setValue(0, "name" , name);
           ds.setValue(0, "summary", summary);
           ds.update(true); 
                
            // Editing also restores any standard child subject that has since been removed.
            checkSubSubject(con,  id, unit,  userid)  ;
            
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
  }
  
  //检查一个课程是否有对应的子栏目
   public   JSONObject      checkCourse(JSONObject   params )
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = null; 
        User user=User.getUserFromRequest(request);
        try {
            con = dbf.getConnection();
            ret = new JSONObject("{success:true , message:''}");

            int unit = user.getUnit();
           int userid=user.getId();
            int id=params.getInt("id",0);
            checkSubSubject(con,  id, unit,  userid)  ;
        }
        catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());  
        }
        finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
  }
  
   /**
    * True when the course has at least one direct child of the given category, counted in
    * news_subject.
    */
   public static boolean  existSubject(Connection con  ,int courseid , String    subType )
    {
       
     
       if (FF.GetIntFromSQL(con , "select count(id) from news_subject where pid="+courseid+"  and  category='"+subType+"'")>0) return true;
      
       return false;
    }
  
  
  /**
   * Each of the eight categories is checked and added on its own, so calling this again only
   * creates the children still missing, and existing ones are never touched. Children are created
   * in the order listed here.
   */
  public static  void  checkSubSubject(Connection con , int courseId , int unit , int userid ) throws Exception
  {
      String cfg="{\"new_executorunlimit\":0}";
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_JXDG)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "教学大纲",Admin_Subject.CS_CATEGORY_COURSE_JXDG, "课程的教学大纲", cfg) ;
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_CKWX)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "教材及参考文献",Admin_Subject.CS_CATEGORY_COURSE_CKWX, "课程的教材及参考文献", cfg) ;
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_JXTJ)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "教学条件",Admin_Subject.CS_CATEGORY_COURSE_JXTJ, "教学条件", cfg) ;
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_JXFF)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "教学方法",Admin_Subject.CS_CATEGORY_COURSE_JXFF, "教学方法", cfg) ;
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_XSYJ)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "学术研究",Admin_Subject.CS_CATEGORY_COURSE_XSYJ, "与该课程相关的学术研究", cfg) ;
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_XGZY)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "相关资源",Admin_Subject.CS_CATEGORY_COURSE_XGZY, "课程的相关资源", cfg) ; 
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_XXJL)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "学习交流",Admin_Subject.CS_CATEGORY_COURSE_XXJL, "学员之间的互相交流", cfg) ; 
    if (!existSubject(con,courseId ,Admin_Subject.CS_CATEGORY_COURSE_JA)) Admin_Subject.addSubSubject(con, unit, userid, courseId , "教案",Admin_Subject.CS_CATEGORY_COURSE_JA, "课程的教案", cfg) ; 
      
  }

  /**
   * The lookup does not filter on unit, so the first root found is returned for every unit; only
   * when none exists is one created, with userid 0, parent 0 and an empty config.
   */
  public static  int   getCourseClassRootId(Connection con , int  unit)  throws Exception
  {
      DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from news_subject where  category='"+Admin_Subject.CS_CATEGORY_COURSE_ROOT+"'");
      ds.retrieve();
      if ( ds.getRowCount()>0) return ds.getInt(0,"id");
      int subjectid=Admin_Subject.addSubSubject(con, unit, 0  , 0 ,"课程设置" ,Admin_Subject.CS_CATEGORY_COURSE_ROOT, "它是所有课程的根目录，此栏目仅用来管理课程，并不具有实际的意义", "" ) ;
     return subjectid;
     
  }

}
