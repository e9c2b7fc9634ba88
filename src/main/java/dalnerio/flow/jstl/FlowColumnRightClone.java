/*
 * Builds the data for a page that copies one flow node's column rights to other nodes. The
 * constructor does all the work from the request parameters flowid, templateid and nodeguid. It
 * looks up the source node, then lists the other type 1 and 2 nodes of the same flow as cloneTo1,
 * with a "view" entry placed first. It also lists the nodes of other flows built on the same
 * template that match the source by name or code as cloneTo2. Callers read the public fields only
 * after construction.
 */
package dalnerio.flow.jstl;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FlowColumnRightClone
{
	   	private User user ; 
	   	private int UserID ; 
	   	private HttpServletRequest request ; 
	   	/**
	   	 * Rows of the source node. For the guid "view", which has no stored row, this holds one
	   	 * fabricated row.
	   	 */
	   	public ArrayList   NodeInfo ; 
	   
	    public  ArrayList  cloneTo1 ;  
	    public  ArrayList  cloneTo2 ; 
	    
	    /**
	     * Row count of cloneTo1, which includes the inserted "view" row when the source is not
	     * "view".
	     */
	    public int nodeCount1 =0  ; 
	    public String FlowName ; 
	    public int FlowID ; 
	    public int TemplateID ; 
		public String  nodeGuid = ""; 
		public String nodeCode ="";
		public String nodeName ="";

		// doubles single quotes so the value stays inside its SQL string literal
		private static String escapeSql(String v)
		{
			return v == null ? null : v.replace("'", "''");
		}

		/**
		 * Any exception is only logged, so on failure the list fields stay null and the counts
		 * stay at their defaults.
		 */
		public FlowColumnRightClone(HttpServletRequest req)
		{ 
		 request = req ; 
		 user = User.getUserFromRequest(req ) ; 
		 UserID = user.getId() ; 
		 FlowID= FF.GetIntFromRequest(req,"flowid",-1) ; 
		 TemplateID = FF.GetIntFromRequest(req, "templateid",-1) ; 
		 nodeGuid= FF.GetStringFromRequest(req,"nodeguid",""); 
		 jun.db.core.DataStore_2  ds ; 
	   	 DBF dbf= DBF.getInstance() ; 
		 java.sql.Connection con = null ; 
		 try
		 {
			con = dbf.getConnection(); 
			FlowName = FlowUtil.getFlowName(con, FlowID) ; 
			
			ds=jun.db.impl.DataStoreFactory.newDataStore(con,
			"Select  guid,  name  , code   from oa_flow_node  where  guid='" + escapeSql(nodeGuid) + "'");
			ds.retrieve();
			// "view" is not a stored node guid, so a row is fabricated to give it a fixed display
			// name. Its code stays unset.
			if(ds.getRowCount() == 0 && nodeGuid.equals("view"))
			{
				ds.insertRow(0);
				ds.setValue(0, "guid", nodeGuid);
				ds.setValue(0, "name", "工作查看");
			}
			NodeInfo = ds.getData() ; 
			
			nodeCode = ds.getString(0, "code");
			nodeName = ds.getString(0, "name");
			jun.db.core.DataStore_2 dsTo1=jun.db.impl.DataStoreFactory.newDataStore(con,
					 "select  b.flowid, b.guid, b.name  " +
			         "from   oa_flow_node b "  +
					 "where  b.flowid="  + FlowID  + " and " + " b.guid<>'" + escapeSql(nodeGuid) + "' and b.type_ in (1,2) " 
					 + " order by nodeno" );
			dsTo1.retrieve();
			
			
			
			// The "view" entry is offered as a copy target first, unless it is the source node
			// itself.
			if(!nodeGuid.equals("view"))
			{
				dsTo1.insertRow(0);
				dsTo1.setValue(0, "guid", "view");
				dsTo1.setValue(0, "name", "工作查看");
			}
			
			
			jun.db.core.DataStore_2  dsTo2=jun.db.impl.DataStoreFactory.newDataStore(con,
					"select b.flowid, a.template_id, a.name as flowname ," +
					" b.guid, b.name  " +
					 "from oa_flow a , oa_flow_node b" +
					" where a.id=b.flowid   and a.template_id=" + TemplateID + " and a.id<>" + FlowID 
					) ; 
			 
			// Matching nodes in other flows are limited to types 1 and 2, and this condition is
			// joined to the name or code test with "and".
			String  where ="  b.type_ in (1,2)"   ; 
			 
			// With an empty code the match is by name alone. Otherwise a node matches on either
			// its name or its code.
			if( nodeCode.equals(""))
			{
				where =FF.appendWhere(where, " (  b.name = '" + escapeSql(nodeName) + "' ) "  , "and") ; 
			}
			else
			{
				where =FF.appendWhere(where, " (   b.name = '" + escapeSql(nodeName) + "'   or   b.code='" + escapeSql(nodeCode) + "' )"  , "and") ; 
			}
			 
			 
			  
			dsTo2.retrieve(where) ; 
			 nodeCount1 = dsTo1.getRowCount() ; 
		    
		    cloneTo1 = dsTo1.getData() ; 
		    cloneTo2 = dsTo2.getData() ;  
		 }
		 catch( Exception e)
		 {
			 FF.log(e.getMessage());  
		 }
		 finally
		 {
			 // The connection is released whether or not the queries threw.
			 dbf.ReleaseConnection(con) ; 
		 }
		}
}
