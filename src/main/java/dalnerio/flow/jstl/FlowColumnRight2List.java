/*
 * Loads what a column-rights page needs for one flow: its name, its nodes of type 1 or 2 ordered
 * by nodeno, and a flag telling which rights policy applies. Failures are logged and leave the
 * fields at their defaults.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

//流程表单字段授权
public class FlowColumnRight2List {
	public String FlowName;
	public int FlowID;
	public int TemplateID;
	public ArrayList NodeInfo;
	public int usenewrightpolicy = 0;
	
	    public FlowColumnRight2List(HttpServletRequest req)
	    {
	        FlowID =  FF.GetIntFromRequest(req, "flowid",-1);
	        TemplateID =  FF.GetIntFromRequest(req, "templateid",-1);
	        User user = User.getUserFromRequest(req);
	        
	        
	        DBF dbf = DBF.getInstance();
	        Connection con = null;
	        
	        try
	        {
	            con = dbf.getConnection();
	            FlowName  = FlowUtil.getFlowName(con,FlowID);
	            
	            String path = LoadFlowFormConfig.getTemplatePath(
	            		user.getUnit(),
	            		""+TemplateID,
	            		"form"); 
	            // The flag is the inverse of the file's presence: security.xml in the form
	            // template directory gives 0, and its absence gives 1.
	            if (FF.fileExists(path+"/security.xml")){
	            	usenewrightpolicy = 0;	
	            }else{
	            	usenewrightpolicy = 1;
	            }

				 
				  
		        
		        DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  guid , " +
	            "  name from oa_flow_node where (  type_=1 or  type_=2 ) and  flowid="+
	            String.valueOf(FlowID)+" order by nodeno asc ");
                ds.retrieve();
                // Each row carries the node's guid column, not innerguid as in FlowColumnRight,
                // plus its name.
                NodeInfo = ds.getData();

	            
	            
	        }
        catch(Exception e){
            FF.log(e.getMessage());        		
        }
		finally{
	       dbf.ReleaseConnection(con);
		}
	    

	}
	



}
