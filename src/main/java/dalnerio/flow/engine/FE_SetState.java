/*
 * Sets one process step to state -1 or 0, stamps its process date, copies the state to its work
 * record and alarms everyone involved in the work. The request-based overload only forwards to the
 * version that takes an id and a state.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.util.FF;

public class FE_SetState
{
     public static String SetState(HttpServletRequest request, HttpServletResponse response,String id,String state)
      {
    	return FE_SetState.SetState( id, state);
      }
     
     public static String SetState(String id,String state)
     {
         DBF dbf=DBF.getInstance();
         Connection con=null;
         if(id.equals("")) id="-1";
         try
         {
        	 con=dbf.getConnection();
        	 // only a numeric id may reach the SQL text
        	 id=String.valueOf(Integer.parseInt(id));
        	 // Parsing state first means only a numeric value of -1 or 0 reaches the SQL below;
        	 // any other number or non-numeric text ends in the error XML.
        	 int v=new Integer(state);
        	 if(v==-1 || v==0) 
        	 {
        	  
        	 }
        	 else 
        		 throw new Exception("state 只能是 -1 ， 0");
        	 DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_process   where id="+id);
             ds.retrieve();
             if(ds.getRowCount()==0) throw new Exception("已经被删除了");
             ds.setUpdateProperty("oa_mywork_process","id","*","id");
             
             ds.setValue(0,"state",state);
             ds.setValue(0,"processdate",new Date());
             
             int workid=ds.getInt(0,"workid");//将 状态同时放到workid的解决中
             // The work row is written through its own statement, before the step row is saved.
             FF.SafeExecute(con,"update  oa_mywork  set state="+state+"   where   id="+String.valueOf(workid));
             
             if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
             // With state "0" or "-1", the comparison with "1" is false, so the second alarm text
             // is the one sent.
             FE_Util.AlarmAll(con,workid,(state.equals("1")? "继续受理":"终止受理"));
             return "<ok>true</ok>";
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
