/*
 * For one work item (request workid) and the current user, builds two pieces of markup. One is a
 * leader select named leaderid. The other is a select named process_guid listing the user's
 * process steps on that work in state 0 or 1. Each option shows the node name plus a dated label:
 * the commit date for state 0, the process date otherwise. One pooled connection is released in
 * finally, and an exception ends the constructor early.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowDeferInfo {

	/**
	 * Formats only month and day with Chinese unit suffixes, e.g. March 5 becomes 03月05日.
	 */
	public static SimpleDateFormat SDF = new SimpleDateFormat("MM月dd日");

	private User user;
	private int UserID;
	private HttpServletRequest request;
	
	public HashMap Info;
	public int WorkID;
	public String Action;

	public String LeaderSELECTHTML;
	public String AllMyProcessSELECTHTML;
	
	 public FlowDeferInfo(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		 this.UserID = user.getId();
		 
		 // The work id is -1 when the request has no workid.
		 this.WorkID=FF.GetIntFromRequest(req,"workid",-1);

		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
		

			con = dbf.getConnection();
        
        

			
			this.LeaderSELECTHTML = user.GetAllMyLeaderSELECTHTML(con, "leaderid");
			
		   	// Ordering by state lists state 0 steps before state 1 steps in the select.
		   	DataStore_2 ds = DataStoreFactory.newDataStore(con, "select oa_mywork_process.guid, oa_flow_node.name , state , commitdate , processdate "
		         +" from oa_mywork_process   left join  oa_flow_node  on (oa_mywork_process.nodeguid=oa_flow_node.guid ) "
		         +" where   oa_mywork_process.executorid= "+user.getId()
		         +"  and oa_mywork_process.workid="+this.WorkID
		         +" and  (state=0 or state=1) order by state " );
		 
		    ds.retrieve();
			
			
				StringBuffer sb = new StringBuffer(1024);
			
				String tagName = "process_guid";
				
				sb.append("<span class='selectspan' ><select class='flatselect'  id='"
						+ tagName + "'   name='" + tagName + "'    style='font-size:12px' >");
				
				for (int i=0; i < ds.getRowCount(); i++){
					String name = ds.getString(i,"name");
					String guid = ds.getString(i,"guid");
					
					// A state 0 row gets its commit date and a started-handling label. Any other
					// row (state 1 here) gets its process date and a handling-done label, e.g.
					// "Review    [03月05日受理完成]".
					if (ds.getInt(i,"state")==0) {
						name  += "    [" + SDF.format( ds.getDate(i, "commitdate") ) + "开始受理]";
					}
					else {
						name += "    [" + SDF.format( ds.getDate(i, "processdate") ) +"受理完成]";
					}
					
					ds.getString(i,"id");
					
					
					// The option value is the process guid, so the form submits the guid of the
					// chosen step.
					sb.append( "<option value='" + guid + "'    >"
							+ name + "</option>");
					
					
				}
			
				sb.append("</select></span>");
				this.AllMyProcessSELECTHTML =  sb.toString();
			
		      
		 } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
		 
		 
	 }
	
}
