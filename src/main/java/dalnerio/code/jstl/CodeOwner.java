/*
 * Loads a code's name and the users listed as its owners for the request's "id", reusing one data
 * store: it reads the name, then swaps in the owner query with setSelect. The owner rows, each
 * with the user's name, showname and the oa_code_owner id, become a data script and RowCount.
 * Exceptions are swallowed, and the connection is released in finally.
 */
package dalnerio.code.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CodeOwner
{
 private User user;
 private HttpServletRequest request;
 
 public int codeID;
 public String codeName;
 public String dataScript="";
 public int RowCount;
 
	public CodeOwner(HttpServletRequest req)
		{
		request=req;		
	    user=User.getUserFromRequest(request);
		codeID=FF.GetIntFromRequest(request,"id",0);		
		DBF dbf = DBF.getInstance();
		Connection con=null;		
		try
		{
	    con = dbf.getConnection();		    
	    DataStore_2 ds= DataStoreFactory.newDataStore(con,"select name from oa_code where id="+codeID);
	    ds.retrieve();
	    codeName=ds.getString(0,"name");
	    ds.setSelect("select   b.name , b.showname ,a.id  from  oa_code_owner a, news_user  b    where  a.user_id=  b.id  and a.code_id= "+codeID);
	    ds.retrieve();	    
	    RowCount=ds.getRowCount();
	    dataScript=FF.BuildDataScript(ds);
		} catch (Exception e) { }
		finally { dbf.ReleaseConnection(con); }
		}	
}
