/*
 * Lists the cars of the current user's unit in displayorder, with number, model, type, driver,
 * state and comment, as the dataScript string used by the page. Each comment_ value is passed
 * through Escape.escape before the script is built, and RowCount gives the number of cars.
 */
package dalnerio.car.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class CarList {

	public String dataScript="";
	public int RowCount;

 
    private User user;
    private HttpServletRequest request;

	public CarList(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			String sql="Select   "
			    +"no,model,type_ ,driver, state,comment_ ,id"
			    + " From oa_car"
			    +" where unit="+user.getUnit()
			    + "  order by displayorder asc ";
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
			RowCount=ds.getRowCount();

			// comment_ is escaped in place row by row so that BuildDataScript emits the escaped
			// text.
			for(int i=0;i<RowCount;i++){
				String s=ds.getString(i, "comment_");				
				s=Escape.escape(s);
				ds.setValue(i, "comment_",s);
			}
			dataScript=FF.BuildDataScript(ds);
		}
		catch(Exception e){	}
		finally{dbf.ReleaseConnection(con);}
	}

}
