/*
 * Looks up one deferral application by the request id and builds a filter over work processes from
 * it. With type 0 the filter comes from FlowDeferManage.buildQueryWhere, using the application's
 * applicant, start and end dates, flow and node. With type 1 it matches the processes listed in
 * oa_mywork_defer for this application. Info receives the application's rows from oa_defer. One
 * pooled connection is released in finally, and any exception ends the constructor with Info left
 * null.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jsprpc.FlowDeferManage;
import dalnerio.util.FF;

public class FlowDeferEfect {

	private User user;
	private int UserID;
	private HttpServletRequest request;
	
	public ArrayList Info;

	 
	 public FlowDeferEfect(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		 this.UserID = user.getId();
		 
		 // Both values default to 0 when absent. A type other than 0 or 1 leaves the where string
		 // empty.
		 int type = FF.GetIntFromRequest(req,"type",0);
		 int applyID = FF.GetIntFromRequest(req,"id",0);
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
		         con = dbf.getConnection();
		         
		         DataStore_2 ds = DataStoreFactory.newDataStore( con, "select * from oa_defer  ");
		         ds.retrieve("id=" + applyID );
		         
		         // This exception is caught by the handler below, so a missing application just
		         // ends construction quietly.
		         if ( ds.getRowCount() == 0 ) throw new Exception("该申请不存在。");
		         
		         int userIdApply = ds.getInt(0, "userid_from");
		         int flowID      = ds.getInt( 0, "flowid");
		         String nodeGuid = ds.getString( 0, "nodeguid");
		         Date start = ds.getDate(0, "startdate");
		         Date end   = ds.getDate(0 , "enddate");
		         
		         String where = "";
		     
		         if (type == 0 ){
		        	 where = FlowDeferManage.buildQueryWhere( userIdApply , start , end , flowID , nodeGuid );
		         }
		         
		         if (type==1){
		        	 where = " oa_mywork_process.guid in ( select process_guid from oa_mywork_defer where applyid="+applyID+")";
		         }
		         
		    
		         // Grouping by id and subject lists each work item once, even when several of its
		         // process rows match the where clause.
		         DataStore_2 dsWork = DataStoreFactory.newDataStore( con,"select  a.id , a.subject from oa_mywork a , oa_mywork_process b "
		         				     + " where  a.id=oa_mywork_process.workid   group by a.id , a.subject " );
		         dsWork.retrieve(where);
		         
		    	this.Info = ds.getData();
		 
		 } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
	 }
	 
	
}
