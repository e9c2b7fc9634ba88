/*
 * Manages exam definitions kept in edu_exam_set, where rows with isleaf 0 form a category tree and
 * rows with isleaf 1 are exams, and serves them to a browser client as JSON or as tree-building
 * script. Saving an exam goes through editItem, which writes the row, stores the verdict of
 * validate and starts a background refreshExamineeList that rebuilds the edu_exam_result rows and
 * then the evaluating-teacher rows. generatePaper calls createPaper once per paper number;
 * createPaper builds a per-user temporary view over the chosen libraries, fills item rows through
 * randomSelect for each item type and difficulty, and saves the paper and its type summary as XML
 * through BDB under keys built by EducUtil, which paperHadGenerated and getTestPaper read back.
 * newSimuliteExam chains these steps: save, generate, refresh examinees, then save again so
 * validation sees the finished papers. Most request methods borrow a DBF connection and release it
 * in a finally block.
 */
package educ.exam;

import IM.server.PushServer;

import educ.paper.PaperPolicy;
import educ.util.EducUtil;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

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
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.System_GroupInfo;
import dalnerio.util.ClassTreeUtil;
import dalnerio.util.FF;

/**
 * Each public method that takes a JSONObject answers with a JSONObject holding success and
 * message; an exception inside sets success to false and puts the exception text in message, so
 * callers test success instead of catching.
 */
public class ExamSet extends ZRPC{
    /**
     * Every SQL statement in this class, including those of the static helpers getPath and
     * createPaper's callers, is built from this name, so changing it redirects categories and
     * exams alike.
     */
    public  static String $TABLE = "edu_exam_set";
   
    /**
     * Any exception while building the script is swallowed and an empty string is returned; the
     * connection is still released in finally.
     */
    public String getTreeHTML(){
         DBF dbf = DBF.getInstance();   
         User user = User.getUserFromRequest(super.request);
         Connection con = null;
         try{
             con = dbf.getConnection();   
             String  ret = BuildTreetHTML(con  , user );
             return ret;
         }catch (Exception e) {   
             return "";
         }finally{
              dbf.ReleaseConnection(con);   
         }
    }
  
    /**
     * Emits one tree.nodes assignment per category row, keyed "pid_id" so each node names its
     * parent; for example a row with id 7, pid 3 and name Math produces tree.nodes['3_7'] with
     * text Math and method $G.gotourl(7). Only rows of the user's unit with isleaf 0 are read, so
     * exams never appear in this tree.
     */
    private String BuildTreetHTML(Connection con , User user ){
          int unit =user.getUnit();
          StringBuffer html = new StringBuffer(1024);
     
          html.append("tree = new MzTreeView('tree');\n");
          html.append("tree.icons['group']  = 'folder.gif';\n");
          html.append(" tree.setIconPath('fasttree/'); \n");
 
          // The root node is keyed root_0 and calls $G.gotourl(0), matching the pid value 0 that
          // top-level categories carry.
          html.append("tree.nodes['root_0'] = 'text:考试分类根目录;method:$G.gotourl(0);';\n");
           DataStore_2 ds = DataStoreFactory.newDataStore(con,
                         "select  id , pid , name "+
                         " from  "+ $TABLE+
                         "  where  isleaf=0 and  unit="+unit+"  order by showorder asc"
                 ); 
           // Role 1 sees every category of the unit; any other role gets only rows whose userid is
           // its own id, passed as an extra condition to retrieve.
           if(user.getRole()==1){
               ds.retrieve();
           }else{
               ds.retrieve( " userid="+user.getId());
           }
          
           for(int i=0;i < ds.getRowCount();i++){
               int id =  ds.getInt(i, "id");
               int pid = ds.getInt(i, "pid");
               String node =  String.valueOf( id  ) ;
               String pnode = String.valueOf(pid) ;
               
               // The stored name passes through FF.SafeHTMLSource before being placed inside the
               // quoted script literal.
               html.append(
                      "tree.nodes['"+pnode +"_"+ node +"'] = 'text:"+FF.SafeHTMLSource(request,ds.getString(i, "name"), true)+
                                 "; icon:group; method:$G.gotourl("+id+");'  ;\n");
           }
          
         
          // The script ends by writing tree.toString() into the element with id treeContainer, so
          // the client must run it after all node assignments above.
          html.append("  $('#treeContainer').html(tree.toString());\n");
                 
         return  html.toString();
    }
     
     /**
      * Creates a category under the given pid, rejecting a name already used by a sibling in the
      * same unit, and answers with the rebuilt tree script under "script" so the client can redraw
      * without another request.
      */
     public JSONObject addSub(JSONObject p){
          JSONObject ret = new JSONObject("{success:true , message:''}");
          DBF dbf = DBF.getInstance();   
          User user = User.getUserFromRequest(super.request);
          Connection con = null;
          try{
                con = dbf.getConnection();   
                // The pid goes through FF.String2Int and then String.valueOf, so the SQL below
                // receives the text of an int rather than the raw request value.
                String pid  = String.valueOf(FF.String2Int(p.getString("pid")));
   
                String name = p.getString("name");
                // Single quotes in the name are doubled for the SQL literal, for example O'Neil
                // becomes O''Neil.
                String sql = "select id from  "+$TABLE+ "  where unit="+user.getUnit()+"  and pid="+pid+"  and  name='"+name.replace("'", "''")+"'";
                DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
             
                // Seeds the edu_exam_set.id sequence from the current max(id) before any row is
                // inserted here.
                Sequence.InitSequence(con,$TABLE+".id", " select max(id) from "+$TABLE);
                  ds.retrieve();
                 // A row returned by the sibling-name query makes the request fail with the
                 // "subcategory already exists" message.
                 if(ds.getRowCount()==1){
                        throw  new Exception("该子分类已经存在");
                 }
                 // The same data store is pointed at a new query: the largest showorder among rows
                 // with this pid, in any unit. Adding 10 places the new entry after them, for
                 // example siblings at 10 and 20 give 30.
                 ds.setSelect("select  max(showorder ) from "+$TABLE + " where pid="+pid);//通过select语句指明新建的ds查询的SQL语句
                 ds.retrieve();
                 int showorder =   ds.getInt(0,0)+10;
                // A fresh store over the whole table is used for the insert, with id set up by
                // setUpdateProperty and update(true) writing the single new row.
                ds= DataStoreFactory.newDataStore(con ,"select * from  "+$TABLE ); 
                 ds.setUpdateProperty($TABLE, "id", "*|~id", "id");
                 ds.insertRow(0);
                 ds.setValue(0, "pid",pid);
                 ds.setValue(0, "guid", DataStoreFactory.newGUID());
                 // isleaf 0 marks the row as a category, which is what BuildTreetHTML and
                 // getItemList filter on.
                 ds.setValue(0, "isleaf", 0.0);
                 ds.setValue(0, "name",name);
                 ds.setValue(0, "showorder", showorder);
                 ds.setValue(0, "unit",user.getUnit());
                 ds.setValue(0, "userid", user.getId());
                 Date d = new Date();
                 ds.setValue(0, "createdate", d);
                 ds.setValue(0, "lastmodifydate", d);
                 ds.setValue(0, "summary", "这是一个策略分类");
                 ds.setValue(0, "disabled", 0.0);
                 // A failed update turns the store's error text into the response message through
                 // the catch block.
                 if(ds.update( true )==false){
                     throw new Exception(ds.getError().getMessage());
                  }
                  // The tree is rebuilt on the same connection after the insert, so the returned
                  // script already contains the new node.
                  ret.put("script", BuildTreetHTML(con,user));
                  return ret;
          }catch (Exception e) {   
              ret.put("success", false);
              ret.put("message",  e.getMessage());
              return ret;
          }finally{
                dbf.ReleaseConnection(con); 
          }
     }
     /**
      * Deletes a category or exam only when no row names it as pid; the child count is not limited
      * by unit, while the delete itself is.
      */
     public JSONObject deleteClass(JSONObject p){
         JSONObject ret = new JSONObject("{success:true , message:''}");
         DBF dbf = DBF.getInstance();   
         User user = User.getUserFromRequest(super.request);
         Connection con = null;
         try{
               con = dbf.getConnection();   
               String id  = String.valueOf(FF.String2Int(p.getString("id")));
              
               // Any child, whether category or exam, blocks deletion with the "items exist under
               // this category" message.
               int c = FF.GetIntFromSQL(con, "select count(id) from  "+$TABLE+"  where pid= "+id);
               if(c>0 ){
                    throw new Exception("该分类下已经有子项目，不允许删除");
               }
               // The delete also matches the caller's unit, so an id from another unit deletes
               // nothing and the response still reports success when no exception is raised.
               FF.SafeExecute(con,
                       "delete from "+$TABLE+" where unit="+user.getUnit()+"  and id="+id  
                       );
               return ret;
         }catch (Exception e) {   
             ret.put("success", false);
             ret.put("message",  e.getMessage());
             return ret;
         }finally{
               dbf.ReleaseConnection(con); 
         }
     }
     /**
      * Returns under "path" the backslash-separated path built by the static getPath for the
      * requested id.
      */
     public JSONObject getPath(JSONObject p){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();   
        User.getUserFromRequest(super.request);
        Connection con = null;
        try{
              con = dbf.getConnection();   
              int id  = p.getInt("id");
              ret.put("path",getPath(con,id));
              return ret;
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
    }
     /**
      * Walks up the pid chain with one query per level, putting each name and a backslash in front
      * of what was built so far, then prefixes two backslashes. For id 7 named Math under id 3
      * named Science with pid 0, the result is \\Science\Math\ with a trailing backslash that
      * getItem strips; id 0 gives just \\. The loop only stops when a pid of 0 is reached.
      */
     public static String getPath(Connection con,int id){
          DataStore_2 ds = DataStoreFactory.newDataStore(
                  con,"select id , pid , name from  "+$TABLE);
          StringBuffer sb = new StringBuffer();
          while(id!=0){
              ds.retrieve(" id="+id);
              sb.insert(0, ds.getString(0, "name")+"\\");
              int pid = ds.getInt(0, "pid");
              id = pid;
              if(pid==0) break;
           }
          sb.insert(0,"\\\\");
          return sb.toString();
     }
     /**
      * Lists the exams (isleaf 1) directly under category id, joined with news_user so each row
      * carries the creator's showname as usershowname; count comes from getDBRowCount and the rows
      * from FF.dataStore2JSONArray.
      */
     public JSONObject getItemList (JSONObject p ){
         JSONObject ret = new JSONObject("{success:true , message:''}");
         DBF dbf = DBF.getInstance();   
         User.getUserFromRequest(super.request);
         Connection con = null;
         try{
               con = dbf.getConnection();   
               int id  = p.getInt("id");
               DataStore_2 ds = DataStoreFactory.newDataStore(con,
                       "select a.id , a.name, a.summary , a.userid , b.showname  as  usershowname , a.createdate , a.isleaf , a.disabled , a.isvalidate , a.validatetesttip "+
                               "  from       "+$TABLE+"   a  left join  news_user b  on ( a.userid=b.id)"+
                               " where isleaf=1 and a.pid="+id );
               ds.retrieve();
               ret.put("count", ds.getDBRowCount());
               JSONArray array = FF.dataStore2JSONArray(ds);
               ret.put("datas",array);
               return ret;
         }catch (Exception e) {   
             ret.put("success", false);
             ret.put("message",  e.getMessage());
             return ret;
         }finally{
               dbf.ReleaseConnection(con); 
         }
         
     }
     /**
      * Loads one exam or category into "config" and adds display fields: creator name, parent
      * path, split start and end times, paper policy path and retake source path. An unknown id
      * yields an unsaved row filled with defaults, so the client can open a new exam form from the
      * same call; nothing is written here.
      */
     public JSONObject getItem(JSONObject p){
         JSONObject ret = new JSONObject("{success:true , message:''}");
         DBF dbf = DBF.getInstance();   
         User user = User.getUserFromRequest(super.request);
         Connection con = null;
         try{
             con = dbf.getConnection();   
             int id  = p.getInt("id");
             int pid  = p.getInt("pid",0);
             DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
             ds.retrieve("id="+id);
             if(ds.getRowCount()==0)
             {
                 // Defaults for a new exam: total score 100, pass score 60, 120 minutes, entry
                 // open from now until FF.NextDay of now, both random-order flags on and all-user
                 // examinee selection on.
                 ds.insertRow(0);
                 ds.setValue(0, "totalscore", 100.0);
                 ds.setValue(0,"passscore",60.0); 
                 ds.setValue(0,"showorder",10.0);
                 ds.setValue(0,"guid",DataStoreFactory.newGUID());
                 ds.setValue(0,"pid",pid);
                 ds.setValue(0, "totalminute", 120.0);
                 ds.setValue(0,"startdate", new Date());
                 ds.setValue(0,"enddate",FF.NextDay(new Date(),1));
                 ds.setValue(0,"autosaveafterminute",5.0);
                 
                 // 缺省值
                 ds.setValue(0,"isleaf",1.0);
                 ds.setValue(0,"paperpolicyid",0.0);
                 ds.setValue(0,"papercount",1.0);
                 ds.setValue(0,"remindbeforedays",7.0);
                 ds.setValue(0,"randlistsubject",1.0);
                 ds.setValue(0,"randlistcandidate",1.0);
                 ds.setValue(0,"examinee_alluser",1.0);
                 ds.setValue(0,"examinee_allcourseuser",1.0);
                 
             }
             // For an existing row the stored pid replaces the request's pid, so the path shown is
             // the row's real parent.
             pid = ds.getInt(0, "pid");
             JSONObject config = FF.dataStoreRow2JSONObject(ds);
             ret.put("config", config);
             // A new, unsaved row has no creator yet, so the current user's name is shown instead.
             int userid = ds.getInt(0, "userid");
             if(userid==0)
             {
                 userid = user.getId();
             }
             config.put("username",  User.UserID2FullName(userid));
             config.put("path",getPath(con,pid));
             String s = ds.getString(0, "name");
             // An empty name is shown as the placeholder "新考试" for a new exam.
             if(s.equals(""))
             {
                 s = "新考试";
             }
             config.put("name",s);
             Date d = ds.getDate(0, "createdate");
             if(d==null) d= new Date();
             config.put("createdate", FF.Get_yyyyMMdd_Date(d));
             d = ds.getDate(0, "lastmodifydate");
             if(d==null) d= new Date();
             config.put("lastmodifydate", FF.Get_yyyyMMdd_Date(d));
             d = ds.getDate(0, "startdate");
             if(d==null) d= new Date();
             // Start and end times are split into date, hour and minute fields, the same keys
             // editItem reads back when saving; a start at 14:30 gives startdate_hour 14 and
             // startdate_minute 30. A missing date is shown as now.
             java.util.Calendar cal  =  java.util.Calendar.getInstance();  
             cal.setTime(d);
             
             config.put("startdate_date", FF.Get_yyyyMMdd_Date(d));
             
             config.put("startdate_hour", cal.get(java.util.Calendar.HOUR_OF_DAY));
             config.put("startdate_minute", cal.get(java.util.Calendar.MINUTE));
             
             d = ds.getDate(0, "enddate");
             if(d==null) d= new Date();
             cal.setTime(d);
             config.put("enddate_date", FF.Get_yyyyMMdd_Date(d));
             config.put("enddate_hour", cal.get(java.util.Calendar.HOUR_OF_DAY));
             config.put("enddate_minute", cal.get(java.util.Calendar.MINUTE));
             
             
             // Categories stop here, so only exams get the paper policy and retake fields below.
             if(ds.getInt(0, "isleaf") ==0) return ret;
               
             int paperPolicyId = ds.getInt(0,"paperpolicyid");
             // A paperpolicyid of 0 means no policy is chosen: the label is "尚未指定" (not yet
             // specified) and paperHadGenerated is false.
             if(paperPolicyId==0){
                 config.put("paperpolicyfullname", "尚未指定");
                 config.put("paperHadGenerated", false);
                 
             } else
             {
                 // Otherwise the policy's path from PaperPolicy.getPath is shown without its
                 // trailing backslash, and paperHadGenerated stays true only if every stored paper
                 // for this exam and policy is found.
                 String t = PaperPolicy.getPath(con,paperPolicyId);
                 if(t.endsWith("\\"))
                 {
                     t = t.substring(0, t.length()-1);
                 }
                 config.put("paperpolicyfullname", t);
                 config.put("paperHadGenerated", true);
                 int papercount = ds.getInt(0, "papercount");
                 if(!paperHadGenerated(id,paperPolicyId, papercount)){
                     config.put("paperHadGenerated",false);
                 }
             }
             
           // bk 1 marks a retake exam, whose oldid names the earlier exam; with no oldid the label
           // reads not yet specified for a retake and stays empty otherwise.
           boolean  isbk = ds.getInt(0, "bk")==1;
           
           int  oldid= ds.getInt(0, "oldid");
           if(oldid==0){
               config.put("bkfullname", isbk?"尚未指定":"");
           }else
           {
               // The earlier exam's label reuses getPath and drops the trailing backslash, the
               // same trimming done for the policy path.
               String t = getPath(con, oldid);
               if(t.endsWith("\\"))
               {
                   t =t.substring(0, t.length()-1);
               }
               config.put("bkfullname", t);
               
           }
             
             return ret;
         }catch (Exception e) {   
             ret.put("success", false);
             ret.put("message",  e.getMessage());
             return ret;
         }finally{
               dbf.ReleaseConnection(con); 
         }
     }
     /**
      * Deletes the row with this id in the caller's unit without checking isleaf or children.
      */
     public JSONObject deleteItem(JSONObject p){
         JSONObject ret = new JSONObject("{success:true , message:''}");
         DBF dbf = DBF.getInstance();   
         User user = User.getUserFromRequest(super.request);
         Connection con = null;
         try{
               con = dbf.getConnection();   
               String id  = String.valueOf(FF.String2Int(p.getString("id")));
              
             
               FF.SafeExecute(con,
                       "delete from "+$TABLE+" where unit="+user.getUnit()+"  and id="+id  
                       );
               return ret;
         }catch (Exception e) {   
             ret.put("success", false);
             ret.put("message",  e.getMessage());
             return ret;
         }finally{
               dbf.ReleaseConnection(con); 
         }
     }
    /**
     * Saves an exam or category: id 0 or an unknown id inserts a new exam row, anything else
     * updates the existing row. Leaf rows also get dates, examinee and paper settings and a
     * validate verdict, and after the write a background thread rebuilds the examinee list. The
     * response carries the row id, which for a new row is looked up through its guid.
     */
    public JSONObject editItem(JSONObject p){
         JSONObject ret = new JSONObject("{success:true , message:'保存成功'}");
         DBF dbf = DBF.getInstance();   
         User user = User.getUserFromRequest(super.request);
         Connection con = null;
         System.out.println(p.toString());
         try{
             con = dbf.getConnection();   
             int id  = p.getInt("id",0);
             // The escaped guid is kept for the lookup after insert, while the unescaped value is
             // what gets stored; that lookup is the only way a new row's id is found, so the
             // client-supplied guid has to be unique.
             String guid  = p.getString("guid").replace("'", "''");
             String name = p.getString("name");
             int pid  = p.getInt("pid");
             
             if(name.trim().equals(""))throw new Exception("必须输入名称");
             
             // For a new row these lookups find no row, and a creator of 0 falls back to the
             // current user below.
             int creatorid = FF.GetIntFromSQL(con,  " select userid from "+$TABLE+"  where  id="+id);
             int paperpolicyid = FF.GetIntFromSQL(con,  " select paperpolicyid from "+$TABLE+"  where  id="+id);
             
             
             if(creatorid==0)
             {
                 creatorid= user.getId();
             }
             
             // A duplicate is another row with the same creator, parent and name; it only blocks
             // the save when the exam's stored paper policy row has a pid above 0, so a name clash
             // alone is not enough.
             int k = FF.GetIntFromSQL(con, "select count(id) from "+$TABLE+" where   userid="+creatorid+" and   id<>"+id+"   and  pid="+pid+" and name='"+name.replace("'", "''")+"'");
             if(k>0)
             {
                 k = FF.GetIntFromSQL(con," select  pid  from  "+PaperPolicy.$TABLE+"  where  id="+paperpolicyid);
                 if(k>0)
                     throw  new Exception("该名称已经存在");
             }
             
           // Seeds the id sequence from max(id) before a possible insert, as addSub does.
           Sequence.InitSequence(con,$TABLE+".id", " select max(id) from "+$TABLE);
          
           DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
           ds.setUpdateProperty($TABLE, "id", "*|~id", "id");
           
           ds.retrieve("id="+id);
           boolean isNew = false;
           // Only new rows get isleaf 1, unit, creator and creation dates, so editItem never
           // creates categories and never changes the owner of an existing row.
           if(ds.getRowCount()==0)
           {
               isNew = true;
               ds.insertRow(0);
               ds.setValue(0, "isleaf", 1.0);
               ds.setValue(0,"unit",user.getUnit());
               ds.setValue(0,"userid",user.getId());
               Date d = new Date() ;
               ds.setValue(0, "createdate", d);
               ds.setValue(0, "lastmodifydate", d);
               ds.setValue(0, "disabled", 0.0);
           }
           
           // These fields are copied for leaf and category rows alike; pid and showorder are read
           // without a default, unlike the leaf settings below.
           ds.setValue(0, "issimulate", p.getInt("issimulate",0));
           ds.setValue(0, "pid", p.getInt("pid"));
           ds.setValue(0, "guid", p.getString("guid"));
           ds.setValue(0, "name", p.getString("name"));
           ds.setValue(0, "summary", p.getString("summary"));
           ds.setValue(0, "lastmodifydate", new Date());
           ds.setValue(0, "showorder", p.getInt("showorder"));
           ds.setValue(0, "disabled", p.getInt("disabled",0));
           DateTool dt  = new DateTool();
           // The leaf test uses the row's stored isleaf, or 1 for a row created just above.
           boolean isLeaf = ds.getInt(0, "isleaf")==1;
           if(isLeaf){
             
               // Dates are replaced only when startdate_date is present; each date is rebuilt from
               // its yyyyMMdd day plus the hour and minute fields that getItem produces, with
               // seconds set to 0, and enddate_date is then read as well.
               String t = p.getString("startdate_date","");
             if(t.length()>0)
             {
               Date startDate = dt.yyyyMMdd2Date(t);
               startDate =  dt.createDate(dt.getYear(startDate)+"", dt.getMonth(startDate)+"", dt.getDayOfMonth(startDate)+"", p.getString("startdate_hour"), p.getString("startdate_minute"), "0") ;
               Date endDate =  dt.yyyyMMdd2Date(p.getString("enddate_date"));
               endDate =  dt.createDate(dt.getYear(endDate)+"", dt.getMonth(endDate)+"", dt.getDayOfMonth(endDate)+"", p.getString("enddate_hour"), p.getString("enddate_minute"), "0") ;
               
               ds.setValue(0, "startdate", startDate);
               ds.setValue(0, "enddate",  endDate);
                
             }
           
           
           // Missing settings fall back to defaults here: 0 minutes, 7 reminder days, both
           // random-order flags on and the examinee selectors off.
           ds.setValue(0, "totalminute", p.getInt("totalminute",0));
           
          
           ds.setValue(0, "remindbeforedays", p.getInt("remindbeforedays",7));
           ds.setValue(0, "randlistsubject", p.getInt("randlistsubject",1));
           ds.setValue(0, "randlistcandidate", p.getInt("randlistcandidate",1));
           ds.setValue(0, "examinee_alluser", p.getInt("examinee_alluser",0));
           ds.setValue(0, "examinee_allcourseuser", p.getInt("examinee_allcourseuser",0));
           ds.setValue(0, "examinee_unpass", p.getInt("examinee_unpass",0));
           ds.setValue(0, "examinee_unexam", p.getInt("examinee_unexam",0));
           ds.setValue(0, "examinee_config", p.getString("examinee_config",""));
           ds.setValue(0, "examinee_excludeuser", p.getString("examinee_excludeuser",""));
           ds.setValue(0, "paperpolicyid", p.getInt("paperpolicyid",0));
           ds.setValue(0, "courseid", p.getInt("courseid",0));
           ds.setValue(0, "libraryid", p.getString("libraryid",""));
           ds.setValue(0, "papercount", p.getInt("papercount",0));
           ds.setValue(0, "bk", p.getInt("bk",0));
           ds.setValue(0, "oldid", p.getInt("oldid",0));
          
           ds.setValue(0, "eval_courseteacher", p.getInt("eval_courseteacher",0));
           ds.setValue(0, "eval_config", p.getString("eval_config",""));
           
           ds.setValue(0, "showresult_escape", p.getInt("showresult_escape",0));
           // result_escape_set is read as an array with no default and stored as its JSON text.
           ds.setValue(0, "result_escape_set", p.getJSONArray("result_escape_set").toString());
          
           ds.setValue(0, "autosaveafterminute", p.getInt("autosaveafterminute",0));

           // validate checks the unsaved values, and its outcome is stored in isvalidate and
           // validatetesttip; the save goes ahead even when the exam is judged invalid, and the
           // response message becomes validate's message.
           JSONObject v = validate(con ,ds);
           ds.setValue(0, "isvalidate", v.getInt("isvalidate"));
           ds.setValue(0, "validatetesttip", v.getString("tip",""));
           
           ret.put("message",v.getString("message"));
           ret.put("paperHadGenerated",v.getBoolean("paperHadGenerated",false));
              
           }     

                  // The write happens for leaf and category rows alike, after all fields and the
                  // validation result are set.
                  if(ds.update( true )==false){
                      throw new Exception(ds.getError().getMessage());
                   }
                 // A new row's id is only known after the write, so it is read back by the guid
                 // the client sent.
                 if( isNew){
                   id = FF.GetIntFromSQL(con, "select id from "+$TABLE+"  where guid='"+guid+"'"); 
                 }  
            // tp is final so the anonymous thread below can capture it; it carries only the id
            // that refreshExamineeList needs.
            final JSONObject tp=new JSONObject();
            tp.put("id", id);
            if(isLeaf){
            // The examinee list is rebuilt on a separate thread with its own connection, so this
            // response returns before that work ends and the thread's result JSON is not read by
            // anyone.
            new Thread(){
                public void run(){
                    FF.log("后台刷新考生列表");
                    refreshExamineeList(tp);
                }
            }.start();
            }
              
                   ret.put("id",  id);
                 return ret;
            
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
                 dbf.ReleaseConnection(con); 
        }
    }
    /**
     * Starts from a passing verdict and lets any exception turn it into isvalidate 0 with the
     * reason in tip and in the message "saved, but the exam definition is invalid". Categories
     * pass at once; an exam fails when its end time is before its start time or when any of its
     * papers is missing from storage.
     */
    private  JSONObject validate(Connection con ,DataStore_2 ds ){
        JSONObject ret = new JSONObject();
        ret.put("isvalidate",1);
        ret.put("message","保存成功");
        ret.put("tip","");
        ret.put("paperHadGenerated",true);
        try{
            if(ds.getInt(0, "isleaf")==0 ) return ret;
            
            int totalminute = ds.getInt(0,"totalminute");
            Date startDate = ds.getDate(0, "startdate");
            Date endDate = ds.getDate(0, "enddate");
            DateTool dt = new DateTool();
            if(endDate.before(startDate)){
                throw  new Exception("考试最迟进场时间不能小于考试开始进场时间");
            }
            
            int paperPolicyId = ds.getInt(0,"paperpolicyid");
            int id = ds.getInt(0,"id");
            int papercount = ds.getInt(0, "papercount");
            // The row's own id is used, which for a new row is its value before the write;
            // paperHadGenerated false is reported so the client can offer paper generation.
            if(!paperHadGenerated(id,paperPolicyId, papercount)){
                ret.put("paperHadGenerated",false);
                throw new Exception("试卷尚未生成，本考试将不允许进行。");
            }
        }catch(Exception e){
            ret.put("isvalidate",0);
            ret.put("message","保存成功，但考试定义不合法：\n"+e.getMessage());
            ret.put("tip",e.getMessage());
            
        }
        return ret;
    }
    /**
     * Returns true only when every paper number from 1 to paperCount has both a non-empty content
     * entry and a non-empty type entry in BDB; for example paperCount 2 with paper 2's type entry
     * empty gives false. A paperCount of 0 skips the loop and gives true, and a null from db.get
     * also ends in false because calling equals on it throws inside the try. The store is closed
     * in finally on every path.
     */
    private boolean paperHadGenerated(int examid,int paperPolicyId, int paperCount ){
         BDB db = new BDB();
         try{
             for(int paperNo=1;paperNo<=paperCount;paperNo++)
             {
                 
                 String contentKey = EducUtil.getPaperContentKey(examid,paperPolicyId,paperNo);
                 String  content = db.get(contentKey);
                 if(content.equals("")) throw new Exception("");
                 
                 String typeDefineKey = EducUtil.getPaperTypeDefineKey(examid,paperPolicyId,paperNo);
                 String typeDefine = db.get(typeDefineKey);
                 if(typeDefine.equals("")) throw new Exception("");
             }
         }catch(Exception e){
             return false;
         }finally{
             db.close();
         }
         return true;
    }
    /**
     * Delegates to ClassTreeUtil.BuildTreeHTML for this table with id defaulting to -1, an
     * optional where clause and the forSelectLeaf flag, returning the markup under "html".
     */
    public JSONObject getClassTree(JSONObject p){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();   
        User user = User.getUserFromRequest(super.request);
        Connection con = null;
        try{
            con = dbf.getConnection();   
            int id  =  p.getInt("id",-1);
            String where = p.getString("where","");
            boolean forSelectLeaf = p.getBoolean("forSelectLeaf",false);
            ret.put("html",ClassTreeUtil.BuildTreeHTML($TABLE, id, con, user,where,forSelectLeaf));
            return ret;
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
    }
    /**
     * Builds a paper type configuration for a single library: the template libraryExam.txt under
     * AppRoot is parsed, the library's code is looked up, and items in table edulib_ plus that
     * code are counted per itemtype. For each type, the difficulty-0 and type-level count and
     * score keys are all set to that count; a type DX with 12 items gets dxn0, dxs0, dxn and dxs
     * of 12, so createPaper draws all 12 at a score of 1.0 each. The template needs an object
     * keyed by each lower-cased type found.
     */
    public static String autoCreateTypeConfig(Connection con,String libraryid){
        String  defaultConfig = FF.ReadFile(System_BaseInfo.AppRoot+File.separator+"template/educ/libraryExam.txt");
        JSONObject js = new JSONObject(defaultConfig);
        String code = FF.GetStringFromSQL(con, "select code from edu_librarylist where id='"+libraryid.replace("'", "''")+"'");
        DataStore_2 ds = DataStoreFactory.newDataStore(con, " select itemtype, count(*) c from edulib_"+code+" group by itemtype");  
        int n = ds.retrieve();
        for(int i=0;i<n;i++)
        {
            String lx = ds.getString(i, "itemtype").toLowerCase();
            js.getJSONObject(lx, null).put(lx+"n0",ds.getInt(i, "c"));
            js.getJSONObject(lx, null).put(lx+"s0",ds.getInt(i, "c"));
            js.getJSONObject(lx, null).put(lx+"n",ds.getInt(i, "c"));
            js.getJSONObject(lx, null).put(lx+"s",ds.getInt(i, "c"));
        }
        return js.toString();
    }
    /**
     * Generates every paper of an exam from its paper policy, or, when the policy row is missing
     * and a libraryid is given, from that one library with an automatically built type
     * configuration. Progress and the final result go to the requesting user on the edu_paper
     * channel.
     */
    public JSONObject generatePaper(JSONObject p  ){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();   
        User user = User.getUserFromRequest(super.request);
        
        Connection con = null;
        int userid= user.getId();
        try{
            con = dbf.getConnection();   
            int id  = p.getInt("id",0);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
            ds.retrieve("id="+id);
            if(ds.getRowCount()!=1) throw new Exception("考试设置已经不存在");
            FF.dataStoreRow2JSONObject(ds, 0);
            String examName= ds.getString(0, "name");
            int paperpolicyid= ds.getInt(0,"paperpolicyid");
            int papercount =  ds.getInt(0,"papercount");
            // A stored papercount of 0 or less still produces one paper.
            if(papercount<=0) papercount=1;
            
            ds.setSelect("select * from edu_paperpolicy  where id="+paperpolicyid);
            ds.retrieve();
            
            // A missing policy is an error only when no libraryid was sent; when the policy row
            // exists, its library list is used even if a libraryid was also sent.
            if(ds.getRowCount()!=1 && p.getString("libraryid","").equals(""))
            {
                throw new Exception("生成试卷的策略已经不存在");
            }
            String knowledgepoint = ds.getString(0, "knowledgepoint");
            String librarylist = ds.getString(0, "librarylist");
            String typeconfig = ds.getString(0, "typeconfig");
            FF.log(typeconfig);
            if(ds.getRowCount()==0)
            {
              // The single library id is wrapped as a one-element JSON array, the shape
              // librarylist has when read from a policy.
              librarylist = "[\""+p.getString("libraryid","")+"\"]"; 
              typeconfig = autoCreateTypeConfig(con,p.getString("libraryid",""));
            }
            // Papers are numbered from 1, matching the loop in paperHadGenerated and the keys
            // getTestPaper reads.
            for(int i=1;i<=papercount;i++)
            {
                createPaper(id,examName,paperpolicyid,i,librarylist,knowledgepoint,typeconfig,userid,con);
            }
            EducUtil.pushMsgToClient(userid, "edu_paper", "<font color=blue>试卷生成完毕</font>");
           
                return ret;
        }catch (Exception e) {  
            
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            // Failures are also pushed on the edu_paper channel in red, so a client watching
            // progress sees the error text.
            PushServer.sendMessage(user.getId(), "edu_paper", "<font color=red>[错误]:</font>"+e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
       
    }

    /**
     * Only the column names and kinds matter: a paper's item rows are added by createPaper and
     * imported from XML by getTestPaper, so both use this same shape for writing and reading.
     */
    public static DataStore_2 createPaperDataStore(Connection con ){
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  0 as id , 0  as examid ,   0 as paperpolicyid ,  0 as paperno , '' as libraryid "+
                           " ,  0.01 as itemscore  , \t'' as itemid ,  '' as itemtype ,  '' as body , 0 as difficulty "+
                ",  '' as candidate, '' as answer   " +  
                                 "from  news_user");
        return ds;
    }
    
    
    /**
     * Same role as createPaperDataStore for the per-type summary rows of a paper.
     */
    public static DataStore_2 createPaperTypeDataStore(Connection con ){
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  ''  as examname , ''  as itemtype  , 0  as showorder ,"+
                 "''  as typename , 0 as typescore , 0  as itemcount    from news_user");
        return ds;
    }
    
    /**
     * Builds one paper: a temporary view over the library list is created, items are drawn for
     * each item type and difficulty level, and the item rows and type rows are saved as XML under
     * this exam, policy and paper number. The view name carries the user id so runs by different
     * users use different views.
     */
    public static void  createPaper(int examid,String examName,
            int paperpolicyid,int paperno, String librarylist, String knowledgepoint,String typeconfig,int userid,Connection con)
    throws Exception{
       
        StringBuffer sb= new StringBuffer(1024);
        String viewName = "v_tmp_createpaper_"+userid;
        String  sql = EducUtil.buildCreateLibraryViewSQL(con, librarylist, viewName);
        EducUtil.pushMsgToClient(userid, "edu_paper", "<font color=blue>正在生成第"+paperno+"套试卷</font><br>=============================================");
        FF.log(sql);
        // Dropping first clears a view left by an earlier run for the same user that stopped
        // before its final drop; this fails on a first run.
        FF.SafeExecute(con,"drop view "+ viewName); 
        FF.SafeExecute(con, sql);
        
        
        
        // typeconfig must hold an orderconfig object and one object per entry of
        // EducUtil.itemtype, each with keys made of the type name, n or s, and an optional
        // difficulty digit.
        JSONObject typeConfig = new JSONObject(typeconfig);
        JSONObject orderConfig = typeConfig.getJSONObject("orderconfig");
        
        DataStore_2 tods= createPaperDataStore(con);
        DataStore_2 todsType= createPaperTypeDataStore(con);
       
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from "+viewName);
        
        String [] itemtype = EducUtil.itemtype;
        for(int i=0;i<itemtype.length;i++)
        {
            String it = itemtype[i];
            JSONObject tc = typeConfig.getJSONObject(it);
            // 按难度系数 0..5 分别随机选题
            for(int j=0;j<6;j++)
            {
                int n=tc.getInt(it+"n"+j,0);
                int s=tc.getInt(it+"s"+j,0);
                // A level with a zero count or a zero score is skipped; 5 items worth 10 in total
                // reach randomSelect with n 5 and s 10.
                if(n*s==0) continue;
                 randomSelect(con,tods,ds,viewName,it,j,n,s,userid);
            }
            // The type-level count and score without a digit only feed the summary row and do not
            // draw items themselves; showorder comes from orderconfig with 0 as default.
            int n=tc.getInt(it+"n",  0);
            int s=tc.getInt(it+"s",0);
            int showOrder = orderConfig.getInt(it,0);
            if(n*s>0){
                int row = todsType.insertRow(9999);
                todsType.setValue(row, "examname",examName);
                todsType.setValue(row, "itemtype",it.toUpperCase());
                todsType.setValue(row, "typename",EducUtil.itemType2Name(it));
                todsType.setValue(row, "showorder",showOrder);
                todsType.setValue(row, "itemcount",n);
                todsType.setValue(row, "typescore",s);
            }
            
        }
        
        
        // randomSelect leaves examid, paperpolicyid and paperno unset, so they are stamped on
        // every drawn row once all types are done.
        for(int i=0;i<tods.getRowCount();i++)
        {
            tods.setValue(i, "examid", examid);
            tods.setValue(i, "paperpolicyid", paperpolicyid);
            tods.setValue(i, "paperno", paperno);
        }
        
       
        
        BDB db = new BDB();
        // These keys are the ones paperHadGenerated and getTestPaper rebuild with the same three
        // numbers, so all three must agree on them.
        String key = EducUtil.getPaperContentKey(examid, paperpolicyid, paperno);
        StringWriter sw = new StringWriter() ;
        tods.saveAsXML(sw);
        db.set(key, sw.toString());
        
        key = EducUtil.getPaperTypeDefineKey(examid, paperpolicyid, paperno);
        StringWriter sw2 = new StringWriter() ;
        // Type rows are sorted by showorder before saving so readers get them in display order.
        todsType.setOrderBy(" showorder asc");
        todsType.sort();
        todsType.saveAsXML(sw2);
        db.set(key, sw2.toString());
        
        db.close();
        
        FF.SafeExecute(con,"drop view "+viewName);
    }

    /**
     * Adds n distinct items of one type to tods, each worth s divided by n rounded to 2 places; s
     * 10 with n 3 gives 3.33 per item. Difficulty 0 means any difficulty, and when too few items
     * have the requested difficulty the draw falls back to the whole type; fewer than n of the
     * type ends in an exception naming it. Items already in tods from another level are skipped.
     */
    private static void randomSelect(Connection con,DataStore_2 tods,DataStore_2 ds, String viewName,String it, int difficulty,int n,int s,int userid)
            throws Exception {
        it = it.toUpperCase();
        String typeName = EducUtil.itemType2Name(it);
        String where = " itemtype='"+it+"'";
        if(difficulty>0){
            where= FF.appendWhere(where,  " difficulty="+difficulty, "and");
        }
        ArrayList exist = new ArrayList();
        int okCount=0;
        Random random = new Random();
        double score =  FF.round(s*1.0/n,  2);
        int totalCount = FF.GetIntFromSQL(con, "select  count(*) from "+viewName + "  where "+where);
        if(totalCount<n){
            where = " itemtype='"+it+"'";
            totalCount = FF.GetIntFromSQL(con, "select  count(*) from "+viewName + "  where "+where);
            if(totalCount<n){
                throw new Exception("在指定的题库中没有足够的"+typeName+"供选择。");
            }
        }
        
        
        while(okCount<n){
            // ri is a random index from 0 to totalCount-1, for example 0 to 39 with 40 candidates,
            // passed to ignoreTopRow before a single-row retrieve with the same where clause.
            int ri =(int) Math.floor(Math.random()*totalCount);
            ds.ignoreTopRow(ri);
            ds.setOnceRetrieveCount(1);
            ds.retrieve( where );
            String itemid = ds.getString(0,"id");
            // A repeat within this call or an item already on the paper sends the loop round again
            // without counting, so it repeats until n new items are found.
            if(exist.contains(itemid)) continue;
            
            int has  =tods.find("itemid==\""+itemid+"\" ",0, tods.getRowCount());
            if(has>=0) continue;
            exist.add(itemid);
            okCount++;
            EducUtil.pushMsgToClient(userid, "edu_paper", "正在随机选取第"+okCount+"道"+typeName);
            int row = tods.insertRow(999999);
            tods.setValue(row,"itemid", itemid);
            tods.setValue(row,"libraryid", ds.getString(0,"libraryid"));
            tods.setValue(row,"itemtype", it);
            tods.setValue(row,"itemscore", score);
            tods.setValue(row,"body",ds.getString(0, "body"));
            tods.setValue(row,"difficulty", ds.getInt(0,"difficulty"));
            tods.setValue(row,"candidate", ds.getString(0,"candidate"));
            tods.setValue(row,"answer", ds.getString(0,"answer"));
           
            
        }
        
    }

    /**
     * id and paperno default to 0; papers are numbered from 1, so a request without paperno looks
     * up number 0.
     */
    public JSONObject getTestPaper(JSONObject p){
        
        int id  = p.getInt("id",0);
        int paperNo = p.getInt("paperno",0);
        return getTestPaper(id ,paperNo);
    }
    
    /**
     * Returns a stored paper to the exam's creator only: the two XML entries are imported into the
     * template stores, converted to the typeConfig and itemConfig arrays, and each item is then
     * passed to EducUtil.parseCandidateAndAnswer with the candidate and answer field names.
     */
    public  JSONObject getTestPaper(int id,int paperNo){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();   
        User user = User.getUserFromRequest(super.request);
        
        Connection con = null;
        
 
        try{
            con = dbf.getConnection();   
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
            ds.retrieve("id="+id);
            if(ds.getRowCount()!=1) throw new Exception("考试设置已经不存在");
            if(ds.getInt(0,"userid")!=user.getId()) throw  new Exception("抱歉，仅考试的创建人允许查看试卷.");
            int paperpolicyid= ds.getInt(0,"paperpolicyid");
            String examName= ds.getString(0, "name");
            ret.put("examName", examName);
            ret.put("totalMinute",ds.getInt(0, "totalminute"));
            BDB db = new BDB();
            String contentKey = EducUtil.getPaperContentKey(id,paperpolicyid,paperNo);
            String  content = db.get(contentKey);
             
            String typeDefineKey = EducUtil.getPaperTypeDefineKey(id,paperpolicyid,paperNo);
            String typeDefine = db.get(typeDefineKey);
            db.close();
            
            DataStore_2 dsPaper=createPaperDataStore(con);
            DataStore_2 dsType=createPaperTypeDataStore(con);
            
            dsType.importXMLSource(typeDefine);
            dsPaper.importXMLSource(content);
            ret.put("typeConfig", FF.dataStore2JSONArray(dsType));
            ret.put("itemConfig", FF.dataStore2JSONArray(dsPaper));
            JSONArray itemConfig = ret.getJSONArray("itemConfig");
            for(int i=0;i<itemConfig.length();i++){
                JSONObject item = itemConfig.getJSONObject(i);
                EducUtil.parseCandidateAndAnswer(item, "candidate","answer");
                
            }
           
            
            
            return ret;
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
         
        
    }
    
    /**
     * Rebuilds the examinee rows of one exam in edu_exam_result. The target user set is collected
     * from the retake source, groups the creator masters, the course's teaching plan and the
     * individual list, and exclusions are removed afterwards. Rows of users who already logged in
     * are always kept, other rows not in the set are deleted and missing users are added; then
     * every row is stamped with the exam's name, simulate flag and reminder date, and the
     * evaluating teachers are rebuilt.
     */
    public JSONObject refreshExamineeList(JSONObject p){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();   
        
        Connection con = null;
        try{
            con = dbf.getConnection();   
            String examid = String.valueOf(FF.String2Int(p.getString("id")));
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  "+$TABLE);
            ds.setUpdateProperty($TABLE, "id", "*|~id", "id");
            ds.retrieve("id="+examid);
            
          int issimulate=  ds.getInt(0, "issimulate");
          String examname = ds.getString(0, "name");
          
             Date alarmdate = null;
           
            Date startdate = ds.getDate(0, "startdate");
            int remindbeforedays = ds.getInt(0, "remindbeforedays");
            // The reminder date is FF.NextDay of the start date with remindbeforedays negated.
            alarmdate=FF.NextDay(startdate, -remindbeforedays);
            
            
            DataStore_2 dsExaminee = DataStoreFactory.newDataStore(con, "select  * from  edu_exam_result ");
            dsExaminee.retrieve(" examid="+examid);
            dsExaminee.setUpdateProperty("edu_exam_result", "id", "*", "id");
            ArrayList userList = new ArrayList();
            ArrayList excludeList = new ArrayList();
            
            {
                // 重修考试，以前的考生成员，加入到新考的考生配置
                if(ds.getInt(0,"bk")==1){
                    // For a retake, users of the earlier exam are taken when they failed
                    // (examinee_unpass) or never logged in (examinee_unexam); the two conditions
                    // are joined with or and the earlier exam id is added with and.
                    int bkExamId =ds.getInt(0,"oldid");
                    
                    String where="";
                    if(ds.getInt(0,"examinee_unpass")==1) {
                        where=FF.appendWhere(where,"passed=0","or");
                     
                    }
                    if(ds.getInt(0,"examinee_unexam")==1) {
                        where=FF.appendWhere(where,"firstlogindate is null ","or");
                    }
                    where=FF.appendWhere(where,"examid="+bkExamId,"and");
                    DataStore_2 tds = DataStoreFactory.newDataStore(con, "select userid from edu_exam_result");
                    tds.retrieve(where);
                    for(int i=0;i<tds.getRowCount();i++){
                        int id = tds.getInt(i, "userid");
                        if(!userList.contains(new Integer(id)))userList.add( new Integer(id));
                    }
                }
                // 全员
                int examinee_alluser = ds.getInt(0,"examinee_alluser");
                {
                    // Users of every group whose master entry, in either oa_group_master_map or
                    // oa_group_master, is the exam's creator; the creator id comes from the row
                    // because this can run on a background thread without a request user.
                    if(examinee_alluser==1){
                        int userid = ds.getInt(0,"userid");
                        String sql= "select distinct userid from oa_group_user where  exists ("+
                                " select group_id from oa_group_master_map where  oa_group_master_map.group_id=oa_group_user.groupid and  user_id=  "+userid+" )"+
                                "  or   exists ("+
                           "  select group_id from oa_group_master  where  oa_group_master.group_id= oa_group_user.groupid and  user_id="+userid+")";
                        DataStore_2 tds = DataStoreFactory.newDataStore(con, sql);
                        tds.retrieve();
                        for(int i=0;i<tds.getRowCount();i++){
                            int id = tds.getInt(i, "userid");
                            if(!userList.contains(new Integer(id))) userList.add(new Integer(id));
                        }
                    }
                }
               
                // 本课程所有人
                int examinee_allcourseuser = ds.getInt(0,"examinee_allcourseuser");
                {
                    // The course comes from the exam's paper policy, not from the exam's own
                    // courseid field, and only the most recently modified enabled teaching plan of
                    // that course is used.
                    if(examinee_allcourseuser == 1){
                        int paperpolicyid= ds.getInt(0,"paperpolicyid");
                        int courseid = FF.GetIntFromSQL(con, "select courseid from edu_paperpolicy where id="+paperpolicyid);
                        DataStore_2 dsPlan =   DataStoreFactory.newDataStore(con, "select  * from  edu_teachingplan_set where courseid= "+courseid+" and disabled=0 "+" order by lastmodifydate desc");
                        dsPlan.retrieve();
                        int student_alluser=  dsPlan.getInt(0, "student_alluser");
                        // student_alluser 1 on that plan adds every news_user id.
                        if(student_alluser==1){
                            DataStore_2 tds = DataStoreFactory.newDataStore(con,"select id from news_user");
                            tds.retrieve();
                            for(int i=0;i<tds.getRowCount();i++){
                                int id = tds.getInt(i,"id");
                                 if(!userList.contains(new Integer(id))) userList.add( new Integer(id));
                            }
                        }
                        
                        String student_config=dsPlan.getString(0,"student_config");
                        ArrayList includeList=EducUtil.parseUserIds(student_config, con);
                        for(int i=0;i<includeList.size();i++){
                            Integer ID = (Integer)includeList.get(i);
                            if(!userList.contains(ID)) userList.add(ID);
                        }
                        String  student_excludeuser=dsPlan.getString(0,"student_excludeuser");
                        ArrayList eList=EducUtil.parseUserIds(student_excludeuser, con);
                        // The plan's exclusions join the common exclusion list instead of being
                        // applied here, so they also remove users added by other sources.
                        excludeList.addAll(eList);
                    }
                }
                // 个别
                {
                    String  examinee_config= ds.getString(0,"examinee_config");
                    ArrayList includeList=EducUtil.parseUserIds(examinee_config, con);
                    for(int i=0;i<includeList.size();i++){
                        Integer ID = (Integer)includeList.get(i);
                        if(!userList.contains(ID)) userList.add(ID);
                    }
                }
                String  examinee_excludeuser = ds.getString(0,"examinee_excludeuser");
                ArrayList eList=EducUtil.parseUserIds(examinee_excludeuser, con);
                excludeList.addAll(eList);
            }
            
            // Exclusions are applied after every source has been merged, so an excluded user is
            // dropped whichever source added them.
            userList.removeAll(excludeList);
           
            
            
            // Rows are walked from the end so deleteRow does not shift rows not yet visited. With
            // a target set {5, 8} and rows for user 5 without login, user 9 without login and user
            // 3 with a login, row 9 is deleted, rows 5 and 3 stay, and only user 8 is left to
            // insert.
            for(  int i = dsExaminee.getRowCount()-1;i>=0;i--){
                Integer userid = new Integer(dsExaminee.getInt(i,"userid"));
                //  已经参加了考试的，不允许删除
                if(dsExaminee.getValue(i,"firstlogindate")!=null){
                     if(userList.contains(userid)){
                         userList.remove(userid);
                     }
                }else
                {
                    if(!userList.contains(userid)){
                        dsExaminee.deleteRow(i);
                    }
                    if(userList.contains(userid)){
                        userList.remove(userid);
                    }
                    
                }
                
            }
            
            for(int i=0;i<userList.size();i++){
                int userid = ((Integer)userList.get(i)).intValue();
                // Ids of 0 or below are not given rows.
                if(userid<=0) continue;
                int row = dsExaminee.insertRow(999999);
                // Result rows get a GUID as id and start with every counter and flag at 0.
                dsExaminee.setValue(row, "id", DataStoreFactory.newGUID());
                dsExaminee.setValue(row, "userid", userid);
                dsExaminee.setValue(row, "examid", examid);
                dsExaminee.setValue(row, "logincount", 0.0);
                dsExaminee.setValue(row, "issubmitted", 0.0);
                dsExaminee.setValue(row, "isevaled", 0.0);
                dsExaminee.setValue(row, "passed", 0.0);
                dsExaminee.setValue(row, "locking", 0.0);
                dsExaminee.setValue(row, "lockingteacherid", 0.0);
                
            }
            // The count is taken from dsExaminee.getRowCount() after the deletions and inserts,
            // and the exam row is saved before the examinee rows.
            ds.setValue(0, "examinee_count", dsExaminee.getRowCount());
            if(ds.update( true )==false){
                throw new Exception(ds.getError().getMessage());
             }
            // The name, simulate flag and reminder date are written to every row, old and new, so
            // changes to the exam reach existing examinees too.
            for(int i=0;i<dsExaminee.getRowCount();i++)
            {
                dsExaminee.setValue(i,"issimulate",issimulate);
                dsExaminee.setValue(i,"examname",examname);
                dsExaminee.setValue(i, "alarmdate", alarmdate);
                
            }
            if(dsExaminee.update( true )==false){
                throw new Exception(dsExaminee.getError().getMessage());
             }
            FF.log("后台刷新老师列表");
            // Teachers are refreshed on the same connection, only after the examinee rows were
            // written.
            refreshEvalTeacherList(p,con);
            return ret;
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
    }
    
    
    /**
     * Replaces the evaluating-teacher rows of an exam: all existing rows are deleted first, then
     * one row with a new GUID is inserted for each user id returned by
     * EducUtil.getEvalTeacherOfExam.
     */
    private JSONObject refreshEvalTeacherList(JSONObject p,Connection con){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        try{
            String examid = String.valueOf(FF.String2Int(p.getString("id")));
            FF.SafeExecute(con, "delete from edu_exam_evalteacher where examid="+examid);
            DataStore_2 dsTeacher = DataStoreFactory.newDataStore(con, "select  * from  edu_exam_evalteacher ");
            dsTeacher.setUpdateProperty("edu_exam_evalteacher", "id", "*", "id");
            
            ArrayList userList = EducUtil.getEvalTeacherOfExam(con,FF.String2Int(examid));
          
            for(int i=0;i<userList.size();i++){
                int userid = ((Integer)userList.get(i)).intValue();
                int row = dsTeacher.insertRow(999999);
                dsTeacher.setValue(row, "id", DataStoreFactory.newGUID());
                dsTeacher.setValue(row, "userid", userid);
                dsTeacher.setValue(row, "examid", examid);
            }
            
            if(dsTeacher.update( true )==false){
                throw new Exception(dsTeacher.getError().getMessage());
             }
            return ret;
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }
        
    }
    
    /**
     * Resolves a group id to a full name: type "绝对" (absolute) uses System_GroupInfo.GetPath and
     * "相对" (relative) uses LoadFlowFormConfig.getRelativeFullName; any other type leaves path
     * empty. The request object is echoed back under "obj".
     */
    public JSONObject getGroupFullName(JSONObject p){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();        
        
        Connection con = null;
        try{
            String id = p.getString("id");
            String type = p.getString("type","");
            String forwhat=p.getString("forwhat","");
                   
            con = dbf.getConnection();   
            String path="";
            if(type.equals("绝对")) {
                path=System_GroupInfo.GetPath(FF.String2Int(id), con);
            }
            if(type.equals("相对")) {
                path=LoadFlowFormConfig.getRelativeFullName(con,FF.String2Int(id));
            }
            ret.put("obj", p);
            ret.put("path", path );
             
            
        }catch (Exception e) {   
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }finally{
              dbf.ReleaseConnection(con); 
        }
        return ret;
    }
    
   
    /**
     * Returns the id of a simulation exam for the given library code, reusing an exam on that
     * library in which the user already has a result row and otherwise creating one through
     * newSimuliteExam. Any failure is printed and 0 is returned.
     */
    public int newSimuliteExamForCourseAndLibrary(String libraryCode){
        int examid = 0;
        DBF dbf = DBF.getInstance();        
         
        Connection con = null;
        User user = User.getUserFromRequest(super.request);
        
        try{
             con = dbf.getConnection();   
             String libID = FF.GetStringFromSQL(con, "select id from edu_librarylist where code='"+libraryCode.replace("'", "''")+"' ");
             // minute defaults to 120*60*6, that is 43200, when the request has no minute
             // parameter.
             int minute = FF.GetIntFromRequest(request, "minute", 120*60*6);
             examid=FF.GetIntFromSQL(con," select b.id from edu_exam_result a , edu_exam_set b where a.examid=b.id and a.userid="+user.getId()+" and b.libraryid='"+libID+"' ");
             // A user who already has a result row in an exam on this library gets that exam back
             // without a new one being made.
             if(examid>0) return examid;
                 
             int courseID = FF.GetIntFromSQL(con, "select courseid from edu_course_library where libraryid='"+libID+"'"); 
             JSONObject p = new JSONObject();
             // paperpolicyid 0 makes generatePaper fall back to the single library passed as
             // libraryid.
             p.put("paperpolicyid",0);
             
             p.put("courseid",courseID );
             p.put("libraryid",libID );
             
             p.put("name", FF.GetStringFromSQL("select name from edu_librarylist where id='"+libID+"'"));
             p.put("totalminute", minute);
             JSONObject ret = newSimuliteExam(p);
             examid  = ret.getInt("examid",0);
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally{
            dbf.ReleaseConnection(con); 
        }
        return  examid;
        
    }
    
    
   
    /**
     * Creates a simulation exam from the simulateExam.txt template in four steps: save, generate
     * papers, fill the examinee list, save again. The template must supply the keys editItem reads
     * without defaults, such as pid, showorder and result_escape_set. The new exam id is returned
     * under "examid".
     */
    public JSONObject newSimuliteExam(JSONObject p  ){
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(super.request);
        
       
        try{
            int paperpolicyid= p.getInt("paperpolicyid");
            int totalminute =  p.getInt("totalminute");
            String  name=p.getString("name");
            String json = FF.ReadFile(System_BaseInfo.AppRoot+File.separator+"template/educ/simulateExam.txt");
            
            JSONObject config = new JSONObject(json);
            config.put("guid", DataStoreFactory.newGUID());
            config.put("totalminute", totalminute);
            config.put("name", name);
            config.put("paperpolicyid", paperpolicyid);
            String examinee_config = config.getString("examinee_config","");
            // Every "@" in examinee_config and eval_config is replaced with the requesting user's
            // id, so both configurations name that user.
            examinee_config = FF.replaceAll(examinee_config,"@", user.getId()+"");
            config.put("examinee_config", examinee_config);
            
            String eval_config = config.getString("eval_config","");
            eval_config = FF.replaceAll(eval_config,"@", user.getId()+"");
            config.put("eval_config", eval_config);
            
            config.put("libraryid", p.getString("libraryid",""));
            // The first save creates the row and returns its id; libraryid is added to that result
            // because it is passed on to generatePaper, which needs both id and libraryid.
            JSONObject ok = editItem(  config);
            ok.put("libraryid", p.getString("libraryid",""));
            // A failed first save is only fatal when no libraryid was given.
            if(!ok.getBoolean("success") &&  p.getString("libraryid","").equals("")){
                throw  new Exception(ok.getString("message"));
            }
            int id = ok.getInt("id");
            config.put("id",id);
            JSONObject ok2 = generatePaper(ok);
            if(!ok2.getBoolean("success")){
                throw  new Exception(ok2.getString("message"));
            }
            // The examinee list is filled synchronously here, in addition to the background
            // refresh that each editItem call starts for an exam.
            JSONObject ok3 = refreshExamineeList(ok);
            if(!ok3.getBoolean("success")){
                throw  new Exception(ok3.getString("message"));
            }
            // The second save finds the row through its id and reruns validate now that the papers
            // exist, so isvalidate can become 1.
            ok = editItem(  config);
            if(!ok.getBoolean("success")){
                throw  new Exception(ok.getString("message"));
            }
            ret.put("examid", id);
           
            return ret;
        }catch (Exception e) {  
            
            ret.put("success", false);
            ret.put("message",  e.getMessage());
            return ret;
        }
       
    }
   
 
}
