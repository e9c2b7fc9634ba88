/*
 * Remote-callable methods for a work-log feature: saving and deleting log entries, creating,
 * editing and deleting comments on them in oa_worklog_critique, linking entries to schedule runs,
 * listing schedule runs and group users, and reporting which working days lack entries. Most
 * public methods resolve the requesting user, borrow a connection from DBF and release it in
 * finally, so the connection is handed back on success and on failure alike. Replies are plain
 * strings starting with an <ok>true</ok> or <ok>false</ok> marker, followed by <guid>, <html>,
 * <userid> or <error> pieces. String inputs reach SQL through sqlText or sqlNumber, and comment
 * changes recompute the parent entry's critiquecount.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.WorkLogList;
import dalnerio.util.FF;

public
class WorkLog   extends RemoteScripting  {

      
      
      public
      void log(String s){
      }
      
      /**
       * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
       * becomes it''s; callers add the surrounding quotes themselves.
       */
      private static
      String sqlText(String s){
          return FF.replaceAll(s, "'", "''") ;
      }
      
      /**
       * Trims, parses as a long and prints it back, so only a plain integer reaches the SQL text:
       * " 42 " becomes "42", while a value like "4a" throws NumberFormatException, which each
       * caller's catch turns into an <ok>false</ok> reply.
       */
      private static
      String sqlNumber(String s){
          return String.valueOf(Long.parseLong(s.trim())) ;
      }
      
      
     /**
      * Inserts or updates one oa_worklog row for the current user, keyed by guid, and returns the
      * guid that was stored, so a later call with that guid edits the same row instead of adding
      * another. Dates, visibility flags, class id and title are stored as given.
      */
     public
      String AddLog(String log ,  
                 String logDateOnServer,
                 String guid , 
                 String rq,
                 String classid,
                 String title,
                 String revert,
                 String viewbyloginer,
                 String viewbyworkmate,
                 String viewbyleader,
                 String schedule_run_id,
                 String thirdrelation
                 ){
          
          User user = User.getUserFromRequest(this) ;
          
          String ret = null ;
          DBF dbf = DBF.getInstance() ;
          Connection con = null ;
          
          try{
    	      con = dbf.getConnection() ;
    	  
    	      DataStore_2 ds =  DataStoreFactory.newDataStore(con, "select * from oa_worklog  ") ;
    	
                // The placeholder is used for the lookup and is also what gets stored and echoed
                // back as the entry's guid.
                if(guid.equals("")){
                    guid = "---" ;      //保持有
                }                
                
                ds.retrieve("guid='"+sqlText(guid) +"'") ;
                
                // Only an exact single match is edited in place; zero or several matches lead to a
                // new row inserted at index 0, so every following setValue(0, ...) targets the
                // found row or the new one. lastcritiquedate, critiquecount 0 and schedule_run_id
                // are set only on insert, so resaving an entry keeps its comment data and schedule
                // link.
                if( ds.getRowCount() == 1 ){
                    
                }else{
                    ds.insertRow(0) ;
                    ds.setValue(0 , "lastcritiquedate" , new Date()) ;
                    ds.setValue(0 , "critiquecount" , 0.0) ;
                    ds.setValue( 0 , "schedule_run_id" , schedule_run_id) ;
                }
                // Configures write-back to oa_worklog on the id column; it has to be in place
                // before update(true) below.
                ds.setUpdateProperty("oa_worklog", "id", "*|~id", "id") ; 

                ds.setValue(0 , "rq" , rq ) ;
                ds.setValue(0 , "rqserver" , logDateOnServer) ;
                
                ds.setValue(0 , "user_id" , user.getId() ) ;
                log = FF.removeAbsoluteURLPath(this.request(), log) ;
                ds.setValue(0 , "log" , log ) ;
                ds.setValue( 0 , "guid" ,guid  ) ;
                ds.setValue( 0 , "class_id" , classid) ;
                ds.setValue( 0 , "title" , title) ;
                ds.setValue( 0 , "revert_" , revert) ;
                ds.setValue( 0 , "viewbyloginer" , viewbyloginer) ;
                ds.setValue( 0 , "viewbyworkmate" , viewbyworkmate) ;
                ds.setValue( 0 , "viewbyleader" , viewbyleader) ;
                
                ds.setValue( 0 , "thirdrelation" , thirdrelation) ;
                
                // A failed write becomes an exception so the outer catch reports <ok>false</ok>
                // with the store's error message, and the exercise counter below is not touched.
                if(ds.update(true) == false) throw new Exception(ds.getError().getMessage());
                
                // For class id -1 the thirdrelation JSON ties the entry to an exercise. The count
                // runs after the save, so it includes this entry: with thirdrelation
                // {"id":5,"exerciseid":12} and two earlier entries holding the identical text,
                // edu_exercise_5 gets logcount=3 on its row with id 12. Missing keys default to 0.
                if(   classid.equals("-1")  &&  thirdrelation.trim().length()>0 ){
                    
                    JSONObject jso = new JSONObject(thirdrelation) ;
                    
                    int logcount = FF.GetIntFromSQL(con , "select count(id) from oa_worklog where  thirdrelation='"+sqlText(thirdrelation) +"'  " ) ;
                    
                    int exerciseConfigId = jso.getInt("id" , 0) ;
                    int exerciseid =  jso.getInt( "exerciseid" , 0) ;
                    
                    String exerciseTable = "edu_exercise_" + exerciseConfigId ;
                    
                    Connection conh2 = null ;
                    
                    // The exercise table is reached through an H2 connection obtained for the
                    // user's id; any failure there is swallowed, so the log save still reports
                    // success.
                    try{
                        conh2 = dbf.getH2Connection(user.getId()) ;
                        FF.SafeExecute(conh2, " update "+ exerciseTable +" set   logcount= "+ logcount+ "  where  id="+exerciseid) ;
                    }catch(Exception e2){
                        
                    }finally{
                         dbf.ReleaseConnection(conh2) ;// 保险代码
                    }
                }

                ret = "<ok>true</ok><guid>"+guid+"</guid>" ;

          }catch(Exception e){
              ret = "<ok>false</ok>" ;
              ret += "<error>"+e.getMessage()+"</error>" ;
          }finally{
              dbf.ReleaseConnection(con) ;
          }

          return ret ;

    }//AddLog
     
     
     
     
     /**
      * Formats the server's current time as year.month.day with a 24-hour hour:minute:second, in
      * the JVM's default time zone; a fresh SimpleDateFormat per call avoids sharing that
      * non-thread-safe class.
      */
     public static
     String GetServerDate(){
    	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss") ;
    	    String ret = sdf.format(new Date()) ;
    	    return ret ;
      }//GetServerDate


     /**
      * Deletes a log entry and the comments whose log_id equals that id.
      */
     public
     String DeleteLog(String id){

          Connection con = null ;
          String ret = null ;
          DBF dbf = DBF.getInstance() ;
          
           User user = User.getUserFromRequest(this.request()) ;

         try{
    	       con = dbf.getConnection() ;
    	  
    	       // Parsed before either statement, so a non-numeric id fails with nothing deleted.
    	       String idValue = sqlNumber(id) ;
    	       // The user_id condition limits this delete to entries owned by the caller.
    	       FF.SafeExecute(con , "delete from oa_worklog where  user_id="+String.valueOf(user.getId())+" and  id="+idValue) ;
    	       
               FF.SafeExecute(con , "delete from oa_worklog_critique   where  log_id ="+idValue) ;
               
               ret  = "<ok>true</ok>" ;
               
         }catch(Exception e){  ret = "<ok>false</ok>" ;
                               ret+= "<error>"+e.getMessage()+"</error>" ;
         }finally{
                dbf.ReleaseConnection(con) ;              
         }
         return ret ;
    }//DeleteLog
    
     
     

      
      /**
       * Shorthand for the two-argument form with the all-users option off.
       */
      public
      String ReloadUser(String groupid){
        return ReloadUser(groupid , "false") ;
      }
      
      /**
       * Wraps in <html> the markup WorkLogList.GetMasteredGroupUser builds for the group. groupid
       * must be an integer string or the reply is <ok>false</ok>; needAllUser counts as true only
       * for a case-insensitive "true", anything else, null included, means false.
       */
      public
      String ReloadUser(String groupid , String needAllUser) {
          // Called for its effect; the returned user is not used here.
          User.getUserFromRequest(this.request()) ;
          DBF dbf = DBF.getInstance() ;
          Connection con = null ;
          String ret = null ;
          
          try{
              con = dbf.getConnection() ;
              ret = "<ok>true</ok><html>" + WorkLogList.GetMasteredGroupUser(con , new Integer(groupid).intValue(), 0,false , Boolean.valueOf(needAllUser).booleanValue()) +"</html>" ;
          }catch(Exception e){
               
              ret = "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
          }finally{
              dbf.ReleaseConnection(con) ;
          }
          
          return ret ;
          
    }//reloadUser
    
    /**
     * Builds a text report for one user over rq1..rq2: the holidays in the range, then working
     * days with no class 0 entry (reported as missing mornings), then those with no class 1 entry
     * (missing afternoons). The bounds are placed in the SQL as quoted literals.
     */
    public
    String  getUserWorklogReport (String userid , String rq1 , String rq2) {
        
        User.getUserFromRequest(this.request()) ;
        
        DBF dbf = DBF.getInstance() ;
        Connection con = null ;
        String ret = null ;
        
        try{
              con = dbf.getConnection() ;
              
              // Holidays come back in ascending order and are joined with commas as month.day.
              DataStore_2 ds = DataStoreFactory.newDataStore(con ,"select * from  oa_workcalendar order by holiday ASC  "  );
              ds.retrieve(" holiday>='" + sqlText(rq1)+ "' and holiday<='" +sqlText(rq2) + "'");
              StringBuffer sb = new StringBuffer(1024);
              for(int i = 0 ; i< ds.getRowCount() ; i ++ ){
                  if(sb.length()>0) sb.append(",") ;
                  sb.append( FF.date2String(ds.getDate(i , "holiday"), "MM.dd")) ;
              }
              // The holiday note is appended only when at least one holiday was found.
              if(sb.length()>0) sb.append("为非工作日，无需写日志。<br>") ;
              
              // For each oa_day row in the range that is not a holiday, the left join counts the
              // user's entries with class_id 0 as c1 and class_id 1 as c2; a day with no entries
              // still appears with both counts 0. Only days where either count is 0 are kept.
              // Example: one class 0 entry and no class 1 entry gives c1=1, c2=0, so the day shows
              // up only in the afternoon list.
              String sql = 
              "	select * from ( " +
              " select a.rq , sum( case when b.class_id=0 then 1 else 0 end ) as c1 , sum( case when b.class_id=1 then 1 else 0 end ) as c2  " +
                     "from  oa_day a  left join oa_worklog b on ( a.rq=b.rq and b.user_id="+sqlNumber(userid)+" and a.rq=b.rq) " +
                     " where a.rq>='"+sqlText(rq1)+"'  and a.rq<= '"+sqlText(rq2)+"'   "+
                     " and  not exists (select holiday from oa_workcalendar c where a.rq=c.holiday) "+
                     " group by a.rq  ) a where c1=0 or c2=0  order by rq" ;
              
              // The same store is reused; setSelect swaps in the second query before retrieve.
              ds.setSelect(sql) ;
              ds.retrieve();
              StringBuffer sb2 = new StringBuffer(1024);
              for(int i = 0 ; i< ds.getRowCount() ; i ++ ){
                  if( ds.getInt(i , "c1" ) == 0 ){
                      if(sb2.length()>0) sb2.append(", ") ;
                      sb2.append( FF.date2String(ds.getDate(i , "rq"), "MM.dd")) ;
                  }
              }
              if(sb2.length()>0) sb2.append("的上午没有写日志。<br>") ;
              
               StringBuffer sb3 = new StringBuffer(1024);
              for(int i = 0 ; i< ds.getRowCount() ; i ++ ){
                  if( ds.getInt(i , "c2" ) == 0 ){
                      if(sb3.length()>0) sb3.append(", ") ;
                      sb3.append( FF.date2String(ds.getDate(i , "rq"), "MM.dd")) ;
                  }
              }
              if(sb3.length()>0) sb3.append("的下午没有写日志。") ;
              
              // When no working day is missing an entry, the holiday list is discarded and
              // replaced by a single all-done sentence.
              if(sb2.length() == 0 && sb3.length() == 0){
                  sb = new StringBuffer(1024) ;
                  sb.append("所有工作日都写了日志。") ;
              }
              
            ret = "<ok>true</ok><userid>"+userid+"</userid>"+"<html>"+sb.toString()+sb2.toString()+sb3.toString()+"</html>";
            
        }catch(Exception e){
            ret = "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
        }finally{
            dbf.ReleaseConnection(con) ;
        }
        
        return ret ;
        
    }
    
    /**
     * Creates or updates one comment on a log entry, then refreshes the parent entry's
     * lastcritiquedate and critiquecount. A commentid with no matching row creates a new comment
     * owned by the current user with a fresh GUID and locked 0; commentid must still be numeric,
     * since it goes through sqlNumber.
     */
    public
      String EditComment( String logid ,  String commentid, String comment ){
          
          User user = User.getUserFromRequest(this) ;
          
          
          String ret = null ;
          DBF dbf = DBF.getInstance() ;
          Connection con = null ;
          
          try{
    	      con = dbf.getConnection() ;
    	  
    	      DataStore_2 ds =  DataStoreFactory.newDataStore(con, "select * from oa_worklog_critique  ") ;
    	

                ds.setUpdateProperty("oa_worklog_critique", "id", "*|~id", "id") ; 
                
                ds.retrieve("id="+sqlNumber(commentid)) ;
                String guid = "";
                if(ds.getRowCount()==0){
                    
                    ds.insertRow(0) ;
                    
                    ds.setValue(0, "log_id", logid) ;
                    guid = DataStoreFactory.newGUID() ;
                    ds.setValue(0, "guid", guid) ;
                    ds.setValue(0, "rq", new Date()) ;
                    ds.setValue(0, "user_id", user.getId()) ;
                    ds.setValue( 0 ,"locked" , 0.00) ;
                    
                }else{
                     guid = ds.getString(0, "guid");
                }
                
                ds.setValue(0, "lastmodifydate", new Date()) ;
                comment = FF.removeAbsoluteURLPath(this.request(), comment) ;
                ds.setValue(0, "content" , comment) ;
                
                // The comment is saved before the parent is touched, so the recount below already
                // includes a newly inserted comment.
                if(ds.update(true) == false) throw new Exception(ds.getError().getMessage()) ;
                
                    
                    //更新 oa_worklog 的 lastcritiquedate 和 critiquecount
                    String logIdValue = sqlNumber(logid) ;
                    // The store is repointed at the parent log row and its update target switched
                    // to oa_worklog; setValue(0, ...) expects that row to exist.
                    ds.setSelect("select  id , lastcritiquedate  from oa_worklog  where id="+logIdValue) ;
                    ds.retrieve();
                    
                    ds.setUpdateProperty("oa_worklog", "id", "*|~id", "id") ; 
                    
                    ds.setValue(0 , "lastcritiquedate" , new Date()) ;
                    if(ds.update(true) == false) throw new Exception(ds.getError().getMessage()) ;
                    
                    // critiquecount is recomputed from the comment table rather than incremented,
                    // so it stays correct whether this call inserted a comment or edited one.
                    FF.SafeExecute(con , "update oa_worklog  set critiquecount   = ( select count(*) from oa_worklog_critique where log_id="+logIdValue+") where  id="+logIdValue) ;


                ret = "<ok>true</ok>" ;

          }catch(Exception e){
              
              ret = "<ok>false</ok>" ;
              ret += "<error>"+e.getMessage()+"</error>" ;
          }finally{
              dbf.ReleaseConnection(con) ;
          }

          return ret ;

    }//EditComment
    
    /**
     * Deletes one comment and recomputes its parent's critiquecount.
     */
    public
    String DeleteComment(String id){
        
        User.getUserFromRequest(this) ; 
        
        DBF dbf = DBF.getInstance() ;
          Connection con = null ;
          String ret = null ;
          
          try{

    	       con = dbf.getConnection() ;
               
               String idValue = sqlNumber(id) ;
               // The parent log_id is read before the delete because it cannot be looked up
               // afterwards; a missing comment raises an error that is returned in <error>.
               DataStore_2 ds = DataStoreFactory.newDataStore(con, "select log_id from   oa_worklog_critique where id="+idValue) ;
               ds.retrieve() ;
               if(ds.getRowCount() ==0 ) throw new Exception("评论已经不存在了") ;
               int logID = ds.getInt(0, "log_id") ;
    	  
    	       FF.SafeExecute(con, "delete from oa_worklog_critique where   id="+idValue ) ;
               
    	       //更新 oa_worklog 的 critiquecount
    	       FF.SafeExecute(con , "update oa_worklog  set critiquecount   = ( select count(*) from oa_worklog_critique where log_id="+logID+") where  id="+logID) ;
               
               ret  = "<ok>true</ok>" ;
               


          }catch(Exception e){
              ret = "<ok>false</ok>" ;
              ret += "<error>"+e.getMessage()+"</error>" ;
          }finally{
              dbf.ReleaseConnection(con) ;
          }
          
           return ret ;
    }
    
   
    
    /**
     * Clears an entry's schedule link by setting schedule_run_id to 0.
     */
    public 
       String unLinkSchedule(String  id){
        User.getUserFromRequest(this.request()) ;
        DBF dbf = DBF.getInstance() ;
        Connection con = null ;
        String ret = null ;
       
        try{
              con = dbf.getConnection() ;
              FF.SafeExecute( con , " update oa_worklog set schedule_run_id=0 where id="+sqlNumber(id)  );
              ret = "<ok>true</ok><html>" ;
            
        }catch(Exception e){
            ret = "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
        }finally{
            dbf.ReleaseConnection(con) ;
        }
        
        return ret ;
    }    
    
    
    
    /**
     * Lists the current user's schedule runs on the given run_date, earliest rq_full first, joined
     * to oa_schedule by guid for the name; each run becomes one HTML line whose clickable span
     * calls linkto with the run id.
     */
    public
    String getSchedule(String rq){
    
         User user = User.getUserFromRequest(this.request()) ;
         DBF dbf = DBF.getInstance() ;
         Connection con = null ;
         String ret = null ;
         
          try{
              con = dbf.getConnection() ;
              String sql = "select    a.id , a.rq_full , b.name    from oa_schedule_run a, oa_schedule b  where  a.guid=b.guid and  a.user_id="+user.getId()+"   and run_date='"+sqlText(rq)+"'  order by a.rq_full asc "; 
              DataStore_2 ds = DataStoreFactory.newDataStore(con , sql ) ;
              ds.retrieve();
              StringBuffer sb = new StringBuffer(1024) ;
              for(int i = 0 ; i< ds.getRowCount() ; i ++ ){
                  sb.append("<img src='image/bullet.gif' align='absmiddle'><span class='asbutton' onclick='linkto("+ds.getInt(i, "id")+");'>") ;
                  sb.append(FF.Get_MMdd_HHmm_FormatedDate(ds.getValue(i, "rq_full"))+"&nbsp;") ;
                  sb.append(ds.getString(i, "name")+"</span><br>") ;
                  sb.append("\n") ;
              }
              // Only this method passes its fragment through Escape.escape before wrapping it in
              // <html>.
              ret = "<ok>true</ok><html>"+Escape.escape(sb.toString())+"</html>" ;
          }catch(Exception e){
                  ret = "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
          }finally{
              dbf.ReleaseConnection(con) ;
          }
        return ret ;
    }
    
    /**
     * Points an entry at a schedule run; both ids go through sqlNumber, so either being
     * non-numeric returns <ok>false</ok> with nothing changed.
     */
    public 
       String linkSchedule(String id , String scheduleRunId ){
        User.getUserFromRequest(this.request()) ;
        DBF dbf = DBF.getInstance() ;
        Connection con = null ;
        String ret = null ;
       
        try{
              con = dbf.getConnection() ;
              FF.SafeExecute( con , " update oa_worklog set schedule_run_id="+sqlNumber(scheduleRunId)+" where id="+sqlNumber(id)  );
              ret = "<ok>true</ok><html>" ;
            
        }catch(Exception e){
            ret = "<ok>false</ok><error>"+e.getMessage()+"</error>" ;
        }finally{
            dbf.ReleaseConnection(con) ;
        }
        
        return ret ;
    }
    
    
    
    
}//WorkLog
