/*
 * Withdraws an explain request that the current user sent, as long as its state is still 0,
 * answering in the same ok or error XML form.
 */
package dalnerio.flow.engine;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FE_UnExplain
{
     public static String UnExplain(HttpServletRequest request, HttpServletResponse response,String id)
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
        	 // If the record belongs to someone else or has left state 0, nothing is deleted; the
        	 // reply is still ok true because any result of SafeExecute is ignored.
        	 FF.SafeExecute(con," delete from oa_mywork_explain where  id="+id+"  and  userid_from ="+user.getId()+" and state=0 ");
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
