/*
 * Lists the oa_mapshow records of one type, chosen by the id request parameter, for a page script.
 * classPath comes from the slash-path walk in MapShowConfigInfo and RowCount is the number of
 * records. dataScript holds FF.BuildDataScript's output for the name and id rows. Type 0 lists the
 * records without a type, with path /.
 */
package dalnerio.mapshow.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class MapShowList {
	private User user;
	private HttpServletRequest request ;

	public int class_id;
	public HashMap docInfo;
	public String classPath;
	public String userListTextFile;
	public String dataScript="";
	public int RowCount;
	
	public MapShowList( HttpServletRequest  req )  {
		request = req;
		user = User.getUserFromRequest(req);
		class_id =FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			classPath = MapShowConfigInfo.GetPath(  class_id, con);
			// No order by clause, so rows come back in database order.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  name , id    from  oa_mapshow  where typeid="+String.valueOf(class_id));
			ds.retrieve();
			RowCount=ds.getRowCount();
			dataScript=FF.BuildDataScript(ds);
		}catch (Exception e) {
		}finally {
			dbf.ReleaseConnection(con);
		}
		
	}


   
   
   
  }
