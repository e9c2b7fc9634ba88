/*
 * Loads the requesting user's WeChat payment orders, newest time_start first, into two public
 * lists: list1 holds orders that have no result_code yet, and list2 holds those whose result_code
 * is SUCCESS.
 */
package weixin;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;

import dalnerio.User;

public class WX_MyOrderList {
	public ArrayList list1 ;
	public ArrayList list2 ;
	
	public WX_MyOrderList(HttpServletRequest req){
		User user = User.getUserFromRequest(req);
		String openID =  user.getOpenID();
		//单引号转义，防止SQL注入
		String safeOpenID = String.valueOf(openID).replace("'", "''");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		 try{
			 // Both queries reuse one DataStore and the same openid filter, and differ only in the
			 // result_code condition. The connection goes back to the pool in finally, and any
			 // list not yet assigned when an exception occurs stays null.
			 con = dbf.getConnection();
			 DataStore_2 ds = DataStoreFactory.newDataStore(con , "select * from wx_order order by time_start desc");
			 ds.retrieve(new StringBuilder(" openid='").append(safeOpenID).append("' and result_code is null").toString());
			 this.list1 = ds.getData();
			 
			 ds.retrieve(new StringBuilder(" openid='").append(safeOpenID).append("' and result_code ='SUCCESS' ").toString());
			 this.list2 = ds.getData();
		 }catch(Exception ex){
		 }finally{
			 dbf.ReleaseConnection(con);
		 }
	}
}
