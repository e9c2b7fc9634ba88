/*
 * Renders a grid with one checkbox for each form column and each flow node, checked where
 * oa_flow_columnright holds a right. The constructor loads the flow's nodes of type 1 or 2, the
 * saved rights, and the template's columns from GetCols. It then fills NodeColumnChecked and
 * builds HTML. Each checkbox calls the page's SetColumnRight with the node guid, column name and
 * new state. Errors are logged and leave HTML unset.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

//流程表单字段授权
public class FlowColumnRight {
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    private User user;
    private int UserID;
    private HttpServletRequest request;
	public ArrayList NodeInfo;
	public ArrayList ColumnInfo;

	
	/**
	 * Keyed by "nodeguid,col". The value is " checked " when a right row exists and a single space
	 * otherwise, ready to drop into an input tag.
	 */
	public HashMap  NodeColumnChecked = new HashMap();
	public String FlowName;
	public String HTML;
	public int FlowID;
	public int TemplateID;
	    
	    public FlowColumnRight(HttpServletRequest req)
	    {
	        request = req;
	        user = User.getUserFromRequest(req);
	        UserID = user.getId();
	        FlowID =  FF.GetIntFromRequest(req, "flowid",-1);
	        TemplateID =  FF.GetIntFromRequest(req, "templateid",-1);
	        
	        
	        DBF dbf = DBF.getInstance();
	        Connection con = null;
	        
	        try
	        {
	            con = dbf.getConnection();
	            FlowName  = FlowUtil.getFlowName(con,FlowID);
	            
	            DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  innerguid ," +
	            "   name    from oa_flow_node  where(  type_=1 or  type_=2) and  flowid="+String.valueOf(FlowID));

                ds.retrieve();
                NodeInfo = ds.getData();
	            
                
                DataStore_2 dsRight = DataStoreFactory.newDataStore(con, "Select  * from   oa_flow_columnright  where flowid="+String.valueOf(FlowID));
                dsRight.retrieve();
                
                
                ColumnInfo = GetCols(con, FlowID);
    	        ColumnInfo.size();
                
                for (int i=0;i<ds.getRowCount();i++){
    	            String nodeguid =  ds.getString(i,"innerguid");  ;//注意这里的i
                	for (int k=0;k<ColumnInfo.size();k++){
                		String col = (String)ColumnInfo.get(k);
		        		String fs = "col==\""+col+"\"  and  nodeguid==\""+nodeguid+"\"";
		        		
		        		// find searches rows 0 to 9999 of the rights store for the expression, and
		        		// a non-negative index counts as a match.
		        		int fr = dsRight.find(fs,0,9999);
                    	if  ( fr>=0){
                    		NodeColumnChecked.put(nodeguid+","+col, " checked ");
		        		}else{
                           NodeColumnChecked.put(nodeguid+","+col, " ");                    	    	  
		        		}
		        	}
		    }
		            
		            
                 	                
             StringBuffer sb = new StringBuffer(1024);
	 	     sb.append("<table width='100%' cellspacing=1 cellpadding=0 bgcolor='#bfbfbf' border=0>");
	 	     sb.append("<tr height=24    align='center' valign='middle'>");
	 	     sb.append (" <td  bgcolor='#e0e0e0'  align=left><img src='image/down16.gif'>内容</td>"+
	 	    		 		"<td  bgcolor='#e0e0e0'  align=right>   岗位<img src='image/right16.gif'></td>");
	 	     
	 	     // There is one header cell per node, in query order. The body loops use the same
	 	     // order, so each checkbox sits under its node.
	 	     for (int k=0;k<ds.getRowCount();k++){
	 	        	sb.append("<td align='center'  bgcolor='#e0e0e0' >"+ ds.getString(k,"name") +"</td>");	 		            
		     }
		        	
	 	     sb.append("</tr>");      

	 	     for (int row=0;row<ColumnInfo.size();row++){
	 	    	sb.append("<tr bgcolor='#EFF1F1'>");
	 	    	String colname = (String)ColumnInfo.get(row);
	 	    	sb.append("<td colspan=2>"+ colname +"</td>");	    		  
	 	    	for (int k=0;k<ds.getRowCount();k++){
	 	    		String nodeguid =  ds.getString(k,"innerguid");
	 	    		// The lookup is repeated for each cell instead of reading NodeColumnChecked,
	 	    		// so the HTML and the map are each built straight from dsRight.
	 	    		String fs = "col==\""+colname+"\"  &&  nodeguid==\""+nodeguid+"\"";
	 	    		         		
	 	    		int fr = dsRight.find(fs,0,9999);
	 	    		String checked = "";
	 	    		
	 	    		if  ( fr>=0){
	 	    			checked = " checked ";	     
	 	            }
	 	    		sb.append("<td align='center'><input type='checkbox'   onclick=\"SetColumnRight( '"+nodeguid +"','"+colname+"', this.checked);\"   "+checked+"></td>");	
	 	    	}
	 	    	 sb.append("</tr>");      
	 	        	
	 	    }     
	 	     sb.append("</table>");
	 	     HTML = sb.toString(); 
	            
	            
	        }
        catch(Exception e){
            FF.log(e.getMessage());        		
        }
		finally{
	       dbf.ReleaseConnection(con);
		}
	    

	}
	

/**
 * Reads the space-separated column list of the template linked to the flow; for example, "title
 * amount date" yields [title, amount, date].
 */
public static ArrayList GetCols(Connection con,  int flowid){	
	DataStore_2 dsTemplate = DataStoreFactory.newDataStore(con, "Select  columns    from "+
			"oa_document_template where id=( select template_id from oa_flow where id="+String.valueOf(flowid)+")" );

	dsTemplate.retrieve();           
	if ( dsTemplate.getRowCount()==0){
	    	  // When no template row is found, an empty row is inserted so getString(0, ...) has a
	    	  // row to read.
	    	  dsTemplate.insertRow(0);
	}      

	String colDefine  = "";
	colDefine = dsTemplate.getString(0,"columns");        

	ArrayList ret = new ArrayList();
	
	StringTokenizer stk = new StringTokenizer( colDefine," ");
	while (stk.hasMoreTokens()){
		String t = stk.nextToken().trim();
		if( t.equals("")){
 	    		continue; //因为当没有选择任何字段时，colDefine=” “
 	    	}
		ret.add( t);
	}
	return ret;
}


}
