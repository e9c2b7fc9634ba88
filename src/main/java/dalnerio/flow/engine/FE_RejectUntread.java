/*
 * Restores every pass record in the session of the given pass to the state it held before it was
 * sent back. It also restores the step each pass leads to, and all of this runs in one transaction
 * on a single connection. For each restored pass, the receiving user gets an alarm and mail plus a
 * workflow refresh action. The work state is then rechecked and the transaction committed. Any
 * exception rolls back and answers ok false with its message.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FE_RejectUntread
{
     public static String RejectUntread(HttpServletRequest request, HttpServletResponse response,String id)
      {
         DBF dbf=DBF.getInstance();
         User user=User.getUserFromRequest(request);
         Connection con=null;
         // An empty id becomes -1 so the numeric parse succeeds; a null id throws here, before the
         // try, so the caller gets the exception instead of the error XML.
         if(id.equals("")) id="-1";
         String ProcessGuidFrom="";
         try
         {
        	 con=dbf.getConnection();
        	 // With auto-commit off, the updates to all session rows and their steps commit or
        	 // roll back together.
        	 dbf.setAutoCommit(con, false);
        	 // only a numeric id may reach the SQL text
        	 id=String.valueOf(Integer.parseInt(id));
        	 
        	 // The subquery finds the session of the given pass, and the outer query lists every
        	 // pass in that session, the given one included.
        	 DataStore_2 hq_ds=DataStoreFactory.newDataStore(con, "select  id  from oa_mywork_pass  where  sessionid=( select sessionid from oa_mywork_pass where   id="+id+")");
        	 hq_ds.retrieve();
        	 
        	 // Declared outside the loop so that the workid of the last row reaches
        	 // checkWorkState; if no row matches, it stays 0.
        	 int workid=0;
        	 int flowid=0;
        	 for (int hi = 0; hi < hq_ds.getRowCount(); hi++) {
        		 
        	   

             id=hq_ds.getString(hi,"id");
        	 DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_pass   where    id="+id);
        	 ds.retrieve();
        	 // No row means the pass was taken back meanwhile; the user's view is refreshed before
        	 // the exception triggers the rollback.
        	 if(ds.getRowCount()==0)
        	 {
        		Server.SystemFeedbackAction(user.getId(),ChatApplet.ACTION_RefreshWorkFlow);
        		throw new Exception("在您做此操作时，对方可能已经收回了。请重新打开本工作查看受理情况。");
        	 }
        	  workid=ds.getInt(0,"workid");
              flowid=ds.getInt(0,"flowid");
        	 int userid_to=ds.getInt(0,"userid_to");
        	 ProcessGuidFrom=ds.getString(0,"process_guid_from");
        	 String processGuidTo=ds.getString(0,"process_guid_to").trim();

        	 ds.setUpdateProperty("oa_mywork_pass","id","*","id");
        	 int oldState=ds.getInt(0,"statebeforeuntread");
       	     ds.setValue(0,"state",oldState);
             if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
             
        	 // The target step's state is restored only when the pass names a target step.
        	 if(!processGuidTo.equals(""))
        	 {
        	 DataStore_2 dsProcess=DataStoreFactory.newDataStore(con, "select  id,  executorid , state , nodeguid from oa_mywork_process where guid='"+processGuidTo+"'");
             dsProcess.retrieve();
    	     if(dsProcess.getRowCount()!=1) throw new Exception("无法取得下一步骤的记录信息");
    	     dsProcess.getInt(0,"id");
        	 dsProcess.setUpdateProperty("oa_mywork_process","id","*","id");
        	 oldState=dsProcess.getInt(0,"statebeforeuntread");
       	     dsProcess.setValue(0,"state",oldState);
             if(!dsProcess.update(true)) throw new Exception(dsProcess.getError().getMessage());
        	 }
             
             String subject=FE_Util.getMyWorkSubject(con,workid);
				FE_Util.SendAlarmInfoAndMail(user.getId(),user.getName(),con,userid_to ,
				"<a  target='_blank' href='flow_step.jsp?id="+workid+"&toolbar=0&action=step'>"+subject+"</a>", 
				"被退回，但"+user.getShowName()+"拒绝被退回。");
				 Server.SystemFeedbackAction(user.getId(),userid_to,ChatApplet.ACTION_RefreshWorkFlow);
        	 }
        	 FE_Util.checkWorkState(con,workid,user.getId());
        	 dbf.commit(con);
        	 
             return  "<ok>true</ok>";
         }
         catch(Exception e)
         {
        	 dbf.rollback(con);
             return  "<ok>false</ok><error>"+e.getMessage()+"</error>";
         }
         finally
         {
             dbf.ReleaseConnection(con);
         }
      }
	

}
