/*
 * Counts delegation and deferral requests for which the current user is assessor. Four count
 * queries run through one DataStore, whose select is replaced before each retrieve. Count is
 * pending delegations whose end date is after today. Count2 is handled delegations starting today
 * or later or ending after today. DeferCount is all pending deferrals. DeferCount2 is handled
 * deferrals starting within the last 180 days. An exception leaves the counts not yet reached at
 * 0.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowDelegateAndDeferCountWaitForAssess {

	private User user;
	private HttpServletRequest request;
	
 	public int Count;
	public int Count2;
	public int DeferCount;  
	public int DeferCount2; // 撤销、通过、不同意的申请
	 
	 public FlowDelegateAndDeferCountWaitForAssess(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		
		 
		 // The date is compared as a string against enddate, e.g. enddate > '2024.05.01'.
		 SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd"); 
			
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
		    	 con = dbf.getConnection();
		         DataStore_2 ds=null;
		         
		         ds = DataStoreFactory.newDataStore(con, 
		         "\tselect  count(id)  from oa_delegate where    " 
		         + DBFunction.dbf_isnull(con) + "(state,0)= " + 0
		         + "  and  userid_assess=" + user.getId()
		         + " and enddate >'" + SDF.format(new Date())  +  "'" 
		         );
		         
		         ds.retrieve();
		         
		         // A count query returns one row with one column, so row 0, column 0 is the count.
		         this.Count = ds.getInt( 0,0 );
		         
		         // State other than 0 means handled. Such a delegation counts if it starts today
		         // or later, or is still running past today.
		         ds.setSelect(
			         "\tselect  count(id)  from oa_delegate where    " 
			         + DBFunction.dbf_isnull(con) + "(state,0) <> " + 0
			         + "  and   userid_assess=" + user.getId() +  " and  "
			         + " (  startdate >='" + FF.Get_yyyyMMdd_Date(new Date()) + "'   or  " 
			         + 	"  enddate >'" + FF.Get_yyyyMMdd_Date(new Date())   + "' ) " 
			      );
			         
			      ds.retrieve();
			         
			      this.Count2 = ds.getInt( 0,0 );
		         
		         
			    ds.setSelect(
			         "\tselect  count(id)  from oa_defer where    " 
			         + DBFunction.dbf_isnull(con) + "(state,0)= " + 0
			         + "  and  userid_assess=" + user.getId()
			         );
			         
			      ds.retrieve();
			         
			      this.DeferCount = ds.getInt( 0,0 );
			      
				  // 然后是撤销或者通过，未同意的申请，最近180天的
			         ds.setSelect(
				         "\tselect  count(id)  from oa_defer where    " 
				         + DBFunction.dbf_isnull(con) + "(state,0) <> " + 0
				         + "  and   userid_assess=" + user.getId() +  " and  "
				         + "   startdate >='" + FF.Get_yyyyMMdd_Date( FF.NextDay( new Date(), -180 ) ) + "'   "
				      );
				         
				      ds.retrieve();
				         
				      this.DeferCount2 = ds.getInt( 0,0 );
		 
		 } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
		 
	 }

	 
}
