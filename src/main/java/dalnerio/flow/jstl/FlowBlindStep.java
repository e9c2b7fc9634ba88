/*
 * Prepares a quick submission of several pending flow steps. It checks the requested ids, counts
 * the steps still in state 0, and refuses when any of them has an unanswered delegation request
 * from the current user. Results go into public fields; on any failure, TIP is replaced by the
 * error message.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowBlindStep {
    private User user;
    private HttpServletRequest request;
    public String IDS = "";
    public String TIP = "";
    public int WorkCount=0;



	    
	    public FlowBlindStep(HttpServletRequest req)
	    {
	    	request = req;
	        user = User.getUserFromRequest(req);
	        int userid = user.getId();
	        
	        DBF dbf = DBF.getInstance();
	        Connection con = null;
	        
	        // IDS is expected to start with a comma, such as ",12,15", because it follows a
	        // literal 0 and gives "in (0,12,15)". An empty IDS gives "in (0)", which still parses.
	        IDS = FF.GetStringFromRequest(req,"ids","");
	        // The tip parameter arrives Base32-encoded, and the decoded bytes become a String in
	        // the platform default charset.
	        TIP = new String(Base32Coder.decode(FF.GetStringFromRequest(req,"tip","")));
	        
	        try
	        {
	            con = dbf.getConnection();
	            
	            //ids 直接拼入SQL，只允许数字和逗号
	            if (!IDS.matches("[0-9,\\s]*"))
	            {
	                   throw(new Exception("任务编号无效"));
	            }
	            
	            String sql = "select  id  ,nodeguid , workid  from oa_mywork_process  "+
		        " where  state=0   and   id   in  (0" +IDS+")";
	            
	            FF.log(sql);
	            DataStore_2  ds = DataStoreFactory.newDataStore(con, sql);
	            ds.retrieve();
	            if (ds.getRowCount()==0)
	            {
	                   throw(new Exception("没有任务需要快速提交"));
	            }
	            // WorkCount is set before the delegation check, so it keeps the count even when
	            // that check fails.
	            WorkCount=ds.getRowCount();
	            
	            
	            // Requests are matched to steps by process guid. Only requests from this user that
	            // are still in state 0, on steps still in state 0, count.
	            sql = "select  id  from oa_mywork_delegateapply where userid_from =" +userid+"  and  process_guid  in" +
	            		"" +
	            		" (  select  guid  from oa_mywork_process  "+
			        " where  state=0   and   id   in  (0" +IDS+"))  and  state=0";
	            FF.log(sql);
	            DataStore_2  dsDelegateApply = DataStoreFactory.newDataStore(con, sql);
	            dsDelegateApply.retrieve();
	            if (dsDelegateApply.getRowCount()>0)
	            {
	                   throw(new Exception("在您选定的工作中，有些工作您做了委托申请，且这些申请尚未批复，您不能快速递交他们。您可以继续等待直至这些申请被批复，或放弃这些委托申请后，再做递交。"));
	            }

	            
	            
	        }
        catch(Exception e)
        {
        	TIP  = e.getMessage();
        }
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
	    

}
