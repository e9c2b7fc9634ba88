/*
 * Returns a work item's attachments (guid, name) as a JSON array string, ordered by id. The work
 * id comes from request parameter "workid" (0 when absent). Rows are loaded only when
 * FlowUtil.RightVerify grants access; otherwise photoList stays empty and CanAccessThisWork false.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FlowPhotoAttachment {
	
	public String photoList="";
	public boolean CanAccessThisWork=false;
	public FlowPhotoAttachment(HttpServletRequest req){
		User user = User.getUserFromRequest(req);
		int workid=FF.GetIntFromRequest(req,"workid",0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			CanAccessThisWork=FlowUtil.RightVerify(req, con, user.getId(), workid, false,user.getUnit());
			if(CanAccessThisWork){
				DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  guid , name from oa_mywork_attachment where workid="+workid+"  order by id asc");
				ds.retrieve();
				photoList=FF.dataStore2JSONArray(ds).toString();
			}
		} catch (Exception ex) {
			
		}
		finally{
			dbf.ReleaseConnection(con);
		}
	}
}
