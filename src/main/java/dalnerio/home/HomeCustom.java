/*
 * Loads the homepage settings for the caller's unit from oa_homepage into the public info map and
 * looks up the name of its template. When the unit has no row, an unsaved default row takes its
 * place. That row has id, enabled and templateid all 0, so info and the template lookup still get
 * a first row.
 */
package dalnerio.home;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.System_SubjectInfo;

public class HomeCustom
{
private User user;
private HttpServletRequest request;
public HashMap info;
public String TemplateName="";

public HomeCustom(HttpServletRequest req)
{
	request=req;
	user=User.getUserFromRequest(req);
	DBF dbf=DBF.getInstance();
	Connection con=null;

	try{
		con=dbf.getConnection();
		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from oa_homepage where  unit="+user.getUnit());
		ds.retrieve();
		if (ds.getRowCount()==0){
			ds.insertRow(0);
			ds.setValue(0,"id",0D);
			ds.setValue(0,"unit",user.getUnit());
			ds.setValue(0,"enabled",0D);
			ds.setValue(0,"templateid",0D);
		}
		info=(HashMap) ds.getData().get(0);
		TemplateName=System_SubjectInfo.getDocumentTemplateName(con,ds.getInt(0,"templateid") );
		
		
	}catch(Exception e){	
		
		

		
	}finally{
		dbf.ReleaseConnection(con);
	}
}

 

}
