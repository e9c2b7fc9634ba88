/*
 * Looks up the workbook template whose numeric id comes from the request parameter "id" (0 when
 * absent) and stores its name in Name.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class WorkBookDBHead
{
	private User user ;
	private javax.servlet.http.HttpServletRequest request;
	public String Name ;
	public int ID ;
	
	public WorkBookDBHead( javax.servlet.http.HttpServletRequest req )
	{
		request=req ;
		user=User.getUserFromRequest(request) ;
		this.ID=FF.GetIntFromRequest(request,"id",0) ;
		 DBF dbf=DBF.getInstance() ;
		 Connection con=null ;
		  try
		  {
			  con=dbf.getConnection() ;  
			  DataStore_2 ds=DataStoreFactory.newDataStore(con ,"select  name , id    from  oa_workbook_template where  id="+ID ) ;
			  ds.retrieve() ;
			  // Reads the first row. If any step throws, Name stays null and the constructor
			  // returns after releasing the connection.
			  Name=ds.getString(0 , "name") ;
		  }
		  catch(Exception e)
		  {
			  return ;
		  }
		  finally
		  {
			  dbf.ReleaseConnection(con);
		  }
	}
}
