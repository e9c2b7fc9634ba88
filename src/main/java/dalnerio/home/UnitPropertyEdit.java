/*
 * Loads the single oa_unit_property row named by the request parameter "id" into data for an edit
 * form, and looks up the name of the unit given by "unit". When no row matches, an empty row with
 * id "" is added so data still holds a map for a new property. Exceptions are swallowed, leaving
 * data null.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class UnitPropertyEdit
{
	private User user;
	private HttpServletRequest request;
	public HashMap data;
	public String UnitName="";// 用于显示当前是哪个核算单位
	
	public UnitPropertyEdit(HttpServletRequest req)
	{
		request=req;
		user=User.getUserFromRequest(req);
		DBF dbf=DBF.getInstance();
		Connection con =null;
		try
		{ 
		  con=dbf.getConnection();
		  
		  int unitid=FF.GetIntFromRequest(req,"unit",0);
		  String id=FF.GetStringFromRequest(req,"id","");
		  
		  UnitName=System_BaseInfo.getUnitName(con,unitid);
		  
		  DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_unit_property   ");
		  // Quotes in the id are doubled so it stays one SQL string literal. An empty id matches
		  // nothing and falls through to the blank row.
		  ds.retrieve("id='"+String.valueOf(id).replace("'","''")+"'");
		  if(ds.getRowCount()==0)
		  {
			  ds.insertRow(0);
			  ds.setValue(0, "id", "");
		  }
		  		 
		  // Takes the first row's column map. Either a row was found or one was just inserted, so
		  // row 0 exists.
		  data=(HashMap)ds.getData().get(0);  
		  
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
