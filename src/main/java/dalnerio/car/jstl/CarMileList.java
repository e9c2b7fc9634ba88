/*
 * Lists every mileage reading from oa_car_milimeter, ordered by car number and with the newest
 * date first within each car. The list is built as a data script together with the car number
 * select box. Each row's raw date rq_ is formatted into the placeholder column rq before the
 * script is built.
 */
package dalnerio.car.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CarMileList {

	public String dataScript="";
	public int RowCount;
    public String CarNoSelectHTML;

    private User user;
    private HttpServletRequest request;

	public CarMileList(HttpServletRequest r) {
		request=r;
		user=User.getUserFromRequest(request);
		
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			String sql="Select   "
			    +"no,    '' as rq  "
			    +", mile , id   "
			    +",   rq as rq_ "
			    +" From oa_car_milimeter "
			    +" order by no asc , rq  desc ";
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
			
			
			
	        // Formatting must happen before BuildDataScript, because the script is built from the
	        // current column values.
	        for(int i=0;i<ds.getRowCount();i++){//格式化日期
	        	Object v=ds.getValue(i, "rq_");
	        	ds.setValue(i,"rq",FF.Get_yyyyMMdd_Date(v));
	        }
			RowCount=ds.getRowCount();
			
			dataScript=FF.BuildDataScript(ds);

             CarNoSelectHTML=CarApplyInfo.GetCarNoSelectHTML(con);
		}
		catch(Exception e){	}
		finally{dbf.ReleaseConnection(con);}
	}

}
