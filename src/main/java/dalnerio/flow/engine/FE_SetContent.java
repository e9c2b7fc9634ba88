/*
 * Replaces the content column of one work record with a processed copy of the submitted text,
 * answering ok true or ok false with the exception message.
 */
package dalnerio.flow.engine;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FE_SetContent
{
     public static String SetContent(HttpServletRequest request, HttpServletResponse response,String id,String content)
      {
         DBF dbf=DBF.getInstance();
         User.getUserFromRequest(request);
         Connection con=null;
         // An empty id becomes -1 so the numeric parse below accepts it; non-numeric text fails
         // there and is reported as an error.
         if(id.equals("")) id="-1";
         try
         {
        	 con=dbf.getConnection();
        	 // only a numeric id may reach the SQL text
        	 id=String.valueOf(Integer.parseInt(id));
        	 DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *  from oa_mywork    where id="+id);
             ds.retrieve();
             if(ds.getRowCount()==0) throw new Exception("已经被删除了");
             ds.setUpdateProperty("oa_mywork","id","*","id");
             
             // The text goes through SafeHTMLSource before storage, and unlike a step comment
             // nothing is echoed back, so the caller sees only success or failure.
             content=FF.SafeHTMLSource(request,content,true);
             ds.setValue(0,"content",content);
             
             if(!ds.update(true)) throw new Exception(ds.getError().getMessage());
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
