/*
 * Loads one oa_resource row, chosen by the id parameter, into Info and builds the flow tree HTML
 * for the current user's unit, for a page to read.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jstl.FlowTemplate2;
import dalnerio.util.FF;

public class ResourceClassInfo {
	private User user;
	private HttpServletRequest request;

	public int ID;
	
	public HashMap Info;
	
	public String flowTreeHTML = "";
	
	@SuppressWarnings("unchecked")
	public ResourceClassInfo(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		
		// A missing id defaults to 0.
		ID= FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			flowTreeHTML = FlowTemplate2.BuildFlowTreeHTML(con, user.getUnit());  
			
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select *  from oa_resource  where    id=" + ID);
			ds.retrieve();

			ArrayList ret = ds.getData();
			// When no row matches, get(0) throws and the exception is caught, leaving Info null
			// while flowTreeHTML, built first, is kept.
			Info = (HashMap) ret.get(0);

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
