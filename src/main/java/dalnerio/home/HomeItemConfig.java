/*
 * Loads the oa_mainbody row whose id comes from the request parameter id (default 0) into the
 * public config map.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class HomeItemConfig
{
 
public HashMap config;
public String SubjectSelectHTML="";

public HomeItemConfig(HttpServletRequest req)
{
	User.getUserFromRequest(req);
	
	
	int id=FF.GetIntFromRequest(req,"id",0);
	DBF dbf=DBF.getInstance();
	Connection con=null;

	try{
		con=dbf.getConnection();
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_mainbody where id="+String.valueOf(id));
		ds.retrieve();
		// An unmatched id inserts a blank unsaved row, so config still gets a row map for a new
		// item.
		if (ds.getRowCount()==0)ds.insertRow(0);
		config=(HashMap)ds.getData().get(0);

		
	}catch(Exception e){	
		
	}finally{
		dbf.ReleaseConnection(con);
	}
}


}
