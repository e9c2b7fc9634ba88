/*
 * Clears the current user's answer on one postil record by resetting its date, content and state
 * to 0, unless the parent work has already ended; the user's workflow view is then refreshed.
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
import dalnerio.util.FF;

public class FE_UnPostil
{
     public static String UnPostil(HttpServletRequest request, HttpServletResponse response,String id)
      {
         DBF dbf=DBF.getInstance();
         User user=User.getUserFromRequest(request);
         Connection con=null;
         if(id.equals("")) id="-1";
         
         try
         {
        	 con=dbf.getConnection();
        	 // only a numeric id may reach the SQL text
        	 id=String.valueOf(Integer.parseInt(id));
        	 // The postil row is read only to learn its workid; the same store is then reused to
        	 // read the work's state.
        	 DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_postil   where id="+id);
             ds.retrieve();
             if(ds.getRowCount()==0) throw new Exception("已经被删除了");
             
             ds.setSelect("select state from oa_mywork where id="+ds.getString(0,"workid"));
             ds.retrieve();
             if(ds.getRowCount() == 0) throw new Exception("工作已经不存在");
             // A work state of 1 means the work has ended, and the postil can then no longer be
             // reset.
             if(ds.getInt(0,"state")==1) throw new Exception("工作已经结束，不允许再取消批注");
             // The executorid condition limits the reset to the caller's own postil; for another
             // user's record nothing changes, yet ok true is still returned.
             FF.SafeExecute(con," update  oa_mywork_postil  set processdate=null , content='' , state=0  where  id="+id+"  and  executorid ="+user.getId());
             Server.SystemFeedbackAction(user.getId(),ChatApplet.ACTION_RefreshWorkFlow);
             return  "<ok>true</ok>";
         }
         catch(Exception e)
         {
             return  "<ok>false</ok><error>"+e.getMessage()+"</error>";
         }
         finally
         {
             dbf.ReleaseConnection(con);
         }
      }
	

}
