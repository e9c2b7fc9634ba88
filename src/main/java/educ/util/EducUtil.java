/*
 * Helpers for an exam module. They map question-type codes to display names, build storage keys
 * and dated paper directories, and append evaluation tips to a JSON array. They also resolve a
 * row-based config of persons and departments, read through ZDataParser, into user ids.
 * parseUserIds and isIncludeUserIds walk that config the same way. The evaluation-teacher lookup
 * merges a course's teachers with the users named in the exam's eval_config, and
 * someoneCanViewOtheronesPaper uses that lookup as one of its checks. buildCreateLibraryViewSQL
 * maps library ids to per-library tables through EducCache and joins them into one view.
 */
package educ.util;

import IM.server.PushServer;

import educ.exam.ExamSet;

import flow.ZDataParser;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class EducUtil {
 public static final String $PD = "PD"; //判断题
 public static final String $DX = "DX"; //单选题
 public static final String $FX = "FX"; //	多选题
 public static final String $TK = "TK"; //	填空题
 public static final String $JS = "JS"; //	演算题
 public static final String $GC = "GC"; //	 改错题
 public static final String $MC = "MC"; //	名词解释
 public static final String $JD = "JD"; //	简答题
 public static final String $LS = "LS"; // 论述题
 public static final String $ALD = "AL"; //  案例分析
 
 
 /**
  * The three arrays are parallel: index i of the lowercase codes, the uppercase constants and
  * itemName all describe the same type, so a new type must go at the same position in all three.
  */
 public static String[] itemtype = { "pd","dx","fx","tk","js","gc","mc","jd","ls","al" }; 
 public static String[] ItemType = { $PD,$DX,$FX,$TK,$JS,$GC,$MC,$JD,$LS,$ALD };
 public static String[] itemName = { "判断题" , "单选题" , "多选题" , "填空题" , "演算题"  , "改错题", "名词解释" , "简答题", "论述题", "案例分析" };

 
 
 /**
  * Matches case-insensitively against the lowercase codes, so both "DX" and "dx" give 单选题. An
  * unknown code such as "xx" is returned unchanged, and so is null, because equalsIgnoreCase
  * returns false for null.
  */
 public static String itemType2Name(String it){
	 for(int i=0;i<itemtype.length;i++){
		 if(itemtype[i].equalsIgnoreCase(it)){
			 return itemName[i];
		 }
	 }
	 return it;
 }
 
 
 
 
 
 
 
 public static void pushMsgToClient(int userid,String type,String msg){
	 PushServer.sendMessage(userid, type, msg);
 }
  
 
 /**
  * Appends /ExamPaper/ and the date formatted as yyyy/MM/dd/HH/mm to the file root, so all papers
  * from the same minute share one directory; FF.MkDirs is called on the path before it is
  * returned.
  */
 public static String getPaperFilePath(Date d){
	 String path = System_BaseInfo.GetFileRoot();
	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");
     path+="/ExamPaper/"+sdf.format(d);
     FF.MkDirs(path);
	 return path;
 }
 
 
 
 /**
  * For exam 5, policy 2 and paper 1 this gives 试卷/5/2/1/content; the type key differs only in its
  * last segment.
  */
 public static String getPaperContentKey( int examid, int paperpolicyid,int paperno){
	 return "试卷/"+examid+"/"+paperpolicyid+"/"+paperno+"/content";
 }
 
 public static String getPaperTypeDefineKey( int examid, int paperpolicyid,int paperno){
	 
	 return "试卷/"+examid+"/"+paperpolicyid+"/"+paperno+"/type";
 }
 
 /**
  * For exam 5 and user 9 this gives 答卷纸/5/9/answerpaper.
  */
 public static String getAsnserPaperKey(int examid,int userid ){
	 return "答卷纸/"+examid+"/"+userid+"/"+"answerpaper";
 }
 
 
 public static String buildEvalTip(int teacher,String tip){
	   return    buildEvalTip("",teacher,tip);
 }
 
 
 /**
  * Returns the JSON array text in existTip with one entry {teacher, teachername, tip, date} added;
  * a null or empty existTip starts a new array. Teacher id 0 is labelled as automatic system
  * scoring instead of being looked up through User.UserID2ShowName.
  */
 public static String buildEvalTip(String existTip,int teacher,String tip){
	    JSONObject obj = new JSONObject();
	    obj.put("teacher", teacher );
	    if(teacher==0){
	    	obj.put("teachername", "系统自动评分");
	    }else{
	    	obj.put("teachername",User.UserID2ShowName(teacher) );
	    }
	    obj.put("tip", tip );
	    obj.put("date",FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) );
	    
	    JSONArray ar = null;
	    // A non-empty existTip must be JSON array text, otherwise the JSONArray constructor throws
	    // out of this method.
	    if(existTip!=null && existTip.length()>0)ar = new JSONArray(existTip);
	    if(ar==null)ar = new JSONArray();
	    ar.put(obj);
	   return ar.toString();
 }
 
 
 /**
  * Collects the user ids named by a config of persons, absolute departments and relative departments.
  */
 public static ArrayList parseUserIds(  String config,Connection con){
	   
	   // Ids keep insertion order and duplicates are skipped, so a user reached through several
	   // rows appears once.
	   ArrayList actorList = new ArrayList();
	   DataStore_2 dsGroupUser = null  ;
	   ArrayList allGroupList = null ;//所有部门
	  
	   
	   // The config is read as a table: rowcount gives the number of rows, and row i holds its
	   // type under r_ic_0 and its value under r_ic_1, e.g. r_0c_0 and r_0c_1.
	   ZDataParser zdp = new ZDataParser(config);
	     
	   	int count =  zdp.get("rowcount", 0);
	   	
	   	for(int i = 0; i < count ; i++){
	       String type =  zdp.get("r_"+i+"c_0","");
	       String value =  zdp.get("r_"+i+"c_1","");

	       
	       if(type.equals("人员")){
	       	 // new Integer(value) throws NumberFormatException on a non-numeric person value,
	       	 // while department values go through FF.String2Int.
	       	 if(!actorList.contains(new Integer(value))){
	       		actorList.add(new Integer(value));
	       	 }
	       }
	       
	     
	       if(type.equals("绝对部门")){
	       	   //value   groupid
	        if(dsGroupUser==null){
	       	 // Created at most once per call and reused; each retrieve passes a group_id condition
	       	 // for the group being read.
	       	 dsGroupUser = DataStoreFactory.newDataStore(con,"select user_id from oa_myfriend " );
	       	}
	       	//获取该用户所在部门下的人员
	       	dsGroupUser.retrieve(" group_id = "+FF.String2Int(value));
	       	for(int k=0;k<dsGroupUser.getRowCount();k++){
	       		int id = dsGroupUser.getInt(k, "user_id");
	       		if(!actorList.contains(new Integer(id))){
	       			actorList.add(new Integer(id));
	       		}
	       	}
	       }
	       
	      
	       if(type.equals("相对部门")){
	      	  //value levelid
	      	  
	       	if(allGroupList==null){
	       		// All distinct group codes are loaded once per call, on the first
	       		// relative-department row.
	       		allGroupList = new ArrayList();
	       		DataStore_2 dsGroup = DataStoreFactory.newDataStore(con,"select distinct groupcode from oa_mygroup");
	       	   dsGroup.retrieve();
	       	   for(int k=0;k<dsGroup.getRowCount();k++){
	       		   allGroupList.add(dsGroup.getString(k, "groupcode"));
	       	   }
	       	}
	       	
	       	//遍历所有部门
	       	if(dsGroupUser==null){
	       	 dsGroupUser = DataStoreFactory.newDataStore(con,"select user_id from oa_myfriend " );
	       	}
	       	for(int gi=0;gi<allGroupList.size();gi++){
	       		String groupCode = (String)allGroupList.get(gi);
	       		// FlowUtil.getRelativeGroup resolves, for each group code, the department at the
	       		// given level relative to it, and that department's users are added; one relative
	       		// row can therefore add users from as many departments as there are group codes.
	       		int did =  FlowUtil.getRelativeGroup(con, groupCode, FF.String2Int(value));
	       		//计算在是初始部门下的相对于level相对部门
	       		 //获取该用户所在部门下的人员
	        	dsGroupUser.retrieve(" group_id = "+did);
	        	for(int k=0;k<dsGroupUser.getRowCount();k++){
	        		int id = dsGroupUser.getInt(k, "user_id");
	        		if(!actorList.contains(new Integer(id))){
	        			actorList.add(new Integer(id));
	        		}
	        	}
	       	}
	       	
	       }
	   	} 	
	   	
	   return actorList; 
 }
 

 
 
 /**
  * Walks the config the same way as parseUserIds, but returns true as soon as userid is found
  * instead of building a list. Person values here go through FF.String2Int rather than new
  * Integer.
  */
 public static boolean isIncludeUserIds(  String config,Connection con,int userid){
	   
	   DataStore_2 dsGroupUser = null  ;
	   ArrayList allGroupList = null ;//所有部门
	  
	   
	   ZDataParser zdp = new ZDataParser(config);
	     
	   	int count =  zdp.get("rowcount", 0);
	   	
	   	for(int i = 0; i < count ; i++){
	       String type =  zdp.get("r_"+i+"c_0","");
	       String value =  zdp.get("r_"+i+"c_1","");

	       
	       if(type.equals("人员")){
	       	 if(FF.String2Int(value)==userid){
	       		return true;
	       	 }
	       }
	       
	     
	       if(type.equals("绝对部门")){
	       	   //value   groupid
	        if(dsGroupUser==null){
	       	 dsGroupUser = DataStoreFactory.newDataStore(con,"select user_id from oa_myfriend " );
	       	}
	       	//获取该用户所在部门下的人员
	       	dsGroupUser.retrieve(" group_id = "+FF.String2Int(value));
	       	for(int k=0;k<dsGroupUser.getRowCount();k++){
	       		int id = dsGroupUser.getInt(k, "user_id");
	       		if(id==userid){
	       			return true;
	       		}
	       	}
	       }
	       
	      
	       if(type.equals("相对部门")){
	      	  //value levelid
	      	  
	       	if(allGroupList==null){
	       		allGroupList = new ArrayList();
	       		DataStore_2 dsGroup = DataStoreFactory.newDataStore(con,"select distinct groupcode from oa_mygroup");
	       	   dsGroup.retrieve();
	       	   for(int k=0;k<dsGroup.getRowCount();k++){
	       		   allGroupList.add(dsGroup.getString(k, "groupcode"));
	       	   }
	       	}
	       	
	       	//遍历所有部门
	       	if(dsGroupUser==null){
	       	 dsGroupUser = DataStoreFactory.newDataStore(con,"select user_id from oa_myfriend " );
	       	}
	       	for(int gi=0;gi<allGroupList.size();gi++){
	       		String groupCode = (String)allGroupList.get(gi);
	       		int did =  FlowUtil.getRelativeGroup(con, groupCode, FF.String2Int(value));
	       		//计算在是初始部门下的相对于level相对部门
	       		 //获取该用户所在部门下的人员
	        	dsGroupUser.retrieve(" group_id = "+did);
	        	for(int k=0;k<dsGroupUser.getRowCount();k++){
	        		int id = dsGroupUser.getInt(k, "user_id");
	        		if(id==userid){
	           			return true;
	           		}
	        	}
	       	}
	       	
	       }
	   	} 	
	   	
	   // Reached only when no row matched, including when rowcount is 0 or absent.
	   return false; 
}

 
 
 
 /**
  * Same as the four-argument form with no extra condition.
  */
 public static String buildCreateLibraryViewSQL(Connection con,String librarylist ,  String viewName) {
	   return buildCreateLibraryViewSQL( con,  librarylist ,   viewName , "");
}
 
	
 public static String buildCreateLibraryViewSQL(Connection con,String librarylist , String viewName,String where) {
		   
		     JSONArray libs = new JSONArray(librarylist);
		    
		     StringBuffer sb = new StringBuffer(1024);
		     sb.append("create view "+viewName+"  as ");
		     
		       
		     int ln = libs.length();
		     
		     // The where keyword is added once, before the per-table substitution.
		     if(where.length()>0)where = " where "+where;
		     
		     for(int i=0;i<ln;i++){
		    	 String libraryId = libs.getString(i);
		         String libraryCode = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
		    	 if(libraryCode.equals(""))continue;
		    	 String table = "edulib_"+libraryCode;  
		    	 String tw = FF.replaceAll(where, "@table@",table);
		    	 
		    	  // Every branch selects the same columns, with constant itemtypename,
		    	  // itemtypescore and typeorder, so the union lines up.
		    	  sb.append(" select   "+table+".id , "+table+".libraryid , "+table+".difficulty , "+table+".itemtype , "+table+".body ,"+table+".candidate, "+table+".answer ,"
		    	  		+ "  ''  as  itemtypename , 0  as itemtypescore , 0  as  typeorder  "
		    	  		+ "  from "+table+tw);
		    	  if(i<ln-1)sb.append("  union all ");
		     }
		  
		     String sql = sb.toString();
		     return sql;
}
 
	
 /**
  * Parses the strings under candidateKey and answerKey as JSON objects and writes their candidate
  * and answer members back under the fixed keys "candidate" and "answer". Unparseable text falls
  * back to an empty candidate array or an empty answer string. A parsed object lacking the member
  * gives an empty array or an empty object. A missing answer key throws, is logged, and leaves
  * item with only its candidate replaced.
  */
 public static void parseCandidateAndAnswer(JSONObject item,String candidateKey,String answerKey) {
		 try{
			 String candidate = item.getString(candidateKey,"");
		     JSONObject obj = null;
			 try{
				obj = new JSONObject(candidate);
			 }catch(Exception e){
				 obj = new JSONObject("{ candidate: [ ] }");
			 }
			 
			 if( obj.has("candidate") ){
				 item.put("candidate", obj.get("candidate") );
			 }else{
				 item.put("candidate",new JSONArray());
			 } 
		     //answer
			 String answer = item.getString(answerKey);
		    
			 try{
				obj = new JSONObject(answer);
			 }catch(Exception e){
				 obj = new JSONObject("{ answer: '' }") ;
			 }
			 
			 if(obj.has("answer")){
				 Object oval = obj.get("answer");
				 item.put("answer",oval);
			 }else{
				 item.put("answer", new JSONObject());
			 }
			 
		 }catch(Exception e){ FF.log(e.getMessage()); }
	}

 
 /**
  * Goes from the exam to its paper policy in edu_exam_set, then to that policy's course, in one
  * nested query.
  */
 public static int getCourseIdOfExam(Connection con,int examid){
	 String sql = "select courseid from edu_paperpolicy where id = ( select paperpolicyid from edu_exam_set where id="+examid+")";
	 return FF.GetIntFromSQL(con, sql); 
 }
 
 
 /**
  * Checks in order: same user, evaluation teacher of the exam, master or mapped master of
  * otherone, then teacher of otherone on the exam's course. The first check that holds returns
  * true, so the course query runs only when all earlier checks fail.
  */
 public static boolean someoneCanViewOtheronesPaper(Connection con,int examid,int someone,int otherone){
       if(someone==otherone)return true;
       if(EducUtil.isEvalTeacherOfExam(con, someone, examid)){
    	   return true;
       }
       if( User.SomeoneIsMasterOfOtherOne(con, someone, otherone) ){
    	   return true;
       }
       if(User.SomeoneIsMappedMasterOfOtherOne(con, someone, otherone, -1)){
    	   return true;
       }
      //授课老师 
       int courseid = EducUtil.getCourseIdOfExam(con, examid);
       if(NewsUtil.someOneIsTeacherOfOtherOnCourse(con, courseid, someone, otherone)){
    	   return true;
       }
       return false;
 }
 
 
 public static String getExerciseKey(int id){
   return "exercise_"+id;
 }
 
 
 
 /**
  * A test user of 0 makes the private method build the full list.
  */
 public static ArrayList getEvalTeacherOfExam(Connection con,int examid){
    
   
  return $getEvalTeacherOfExam(con,examid,0);
 }
 
 
 /**
  * Reads the exam row from ExamSet's table. When eval_courseteacher is 1, the teachers of the
  * paper policy's course are added first; then users named by eval_config are parsed and merged
  * without duplicates. A non-zero testUserId turns this into a membership test: a non-null list
  * means found and null means not found.
  */
 private static ArrayList $getEvalTeacherOfExam(Connection con,int examid,int testUserId){
   
 	 //paperpolicyid
 	//eval_courseteacher
 	//eval_config
 	
 	 DataStore_2 ds = DataStoreFactory.newDataStore( con, "select  paperpolicyid, eval_courseteacher , eval_config   from  "+ExamSet.$TABLE );
 	 ds.retrieve("id="+examid);
 	 
 	 ArrayList userList = new ArrayList();
 	 // Only row 0 of the retrieved rows is read.
 	 int eval_courseteacher = ds.getInt(0,"eval_courseteacher");
 	 if(eval_courseteacher==1){
 		int paperpolicyid = ds.getInt(0,"paperpolicyid");
 		int courseid = FF.GetIntFromSQL(con, "select courseid from edu_paperpolicy where id="+paperpolicyid);
 		 
 		 DataStore_2 tds = DataStoreFactory.newDataStore( con, "select userid from  edu_course_teacher where  courseid="+courseid );
 		 tds.retrieve();
 		 for(int i=0;i<tds.getRowCount();i++){
 			int id = tds.getInt(i, "userid");
 			// isEvalTeacherOfExam only checks for non-null, so this partial list just signals a
 			// match.
 			if(testUserId!=0 && testUserId==id){
 				return userList;
 			}
 			
 			if(!userList.contains(new Integer(id)) ){
 				userList.add(new Integer(id));
 			}
 		 }
 		 
 	 }
 	String eval_config = ds.getString(0,"eval_config");
 	
 	ArrayList includeList = parseUserIds(eval_config,con);
 	
 	
 	// The eval_config check decides the test-mode result when the user was not already found among
 	// the course teachers.
 	if(testUserId!=0){
 		 boolean  b = includeList.contains( new Integer(testUserId) );
   	     if(b){
   		   return userList;
   	    }else{
   		   return null;
   	   }
   }
   
   		
 	
 	for(int i=0;i<includeList.size();i++){
 		Integer  ID = (Integer) includeList.get(i);
 		if( !userList.contains(ID)){
 			userList.add(ID);
 		}
 	}
    
    return userList;
    
 }
 
 
 
 /**
  * True when userid is a course teacher of the exam (if that option is 1) or is named in its
  * eval_config.
  */
 public static boolean isEvalTeacherOfExam(Connection con,int userid,int examid){
     
	  ArrayList userList = $getEvalTeacherOfExam(con,examid,userid);
	  
	  if(userList!=null){
		  return true;
	  }
	  
	  return false;
 }
 
 
 
}
