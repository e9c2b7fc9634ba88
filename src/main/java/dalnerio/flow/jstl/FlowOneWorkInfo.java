/*
 * Loads one oa_mywork row, chosen by request parameter "id", into Info as a column-to-value map,
 * using a pooled connection released in finally.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowOneWorkInfo {

	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");

	private User user;

	private int UserID;

	private HttpServletRequest request;

	public HashMap Info;// 当前工作信息。
	
	public int ID;// 当前工作id
	// 如果不存在该工作就造一个占位的记录
	public FlowOneWorkInfo(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		this.UserID = user.getId();
		ID = FF.GetIntFromRequest(request, "id", -1);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String select="Select *   from oa_mywork where id="+String.valueOf(this.ID);
			DataStore_2  ds=DataStoreFactory.newDataStore(con, select);
			ds.retrieve();
			// A missing row, including the default id -1, gets an in-memory placeholder with id
			// -1, state -1 and empty content, so pages can read Info without a null check.
			if(ds.getRowCount()==0){
				//就造一个。
				ds.insertRow(0);
				ds.setValue(0,"id",-1.0);
				ds.setValue(0,"state",-1.0);
				ds.setValue(0,"content","");
			}
			this.Info=(HashMap)(ds.getSafeData().get(0));
		} catch (Exception ex) {

		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
