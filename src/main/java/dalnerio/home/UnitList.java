/*
 * Loads every oa_unit row ordered by no into unitList for display. For each unit it then creates a
 * sign file named "name.id" under the flow-form root. Any exception is swallowed, so unitList
 * stays null if the query fails.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class UnitList
{
	private User user;
	private HttpServletRequest request;
	public ArrayList unitList;
	
	public UnitList(HttpServletRequest req)
	{
		request=req;
		user=User.getUserFromRequest(req);
		DBF dbf=DBF.getInstance();
		Connection con =null;
		try
		{ 
		  con=dbf.getConnection();
		  
		  DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_unit "+
		     "   order by no");
		  
		  ds.retrieve();
		  // Assigned before the file loop, so a failure while making files still leaves the list
		  // filled.
		  unitList=ds.getData();
		  
		  String path=LoadFlowFormConfig.getFlowFormRoot();
		  for(int i=0;i<ds.getRowCount();i++)
		  {
			  FF.makeSignFile(path,ds.getString(i,"name")+"."+ds.getString(i,"id"));
		  }
		  
		}
		catch (Exception e)
		{
			
			
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	  
	}
}
