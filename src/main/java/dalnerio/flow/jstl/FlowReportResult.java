/*
 * Runs a paged search over oa_mywork using a filter passed in the request's "where" parameter. The
 * filter is unescaped, combined with "additionalwhere" using "and", and placed in a per-user
 * database view. The view holds the matching work ids from one of two source views and is joined
 * to oa_mywork to fetch one page of rows. Date columns are formatted into strings, navigation HTML
 * is built, and the view is dropped in finally.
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
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowReportResult {
	private User user;
	private HttpServletRequest request;
	/**
	 * CountPerPage is the page size: 20 rows for each retrieve.
	 */
	public int PageNo=1,CountPerPage=20;
	
	public int     dbCount ;
	public  String  where="",additionalWhere="" ;
	public String NavigateHTML="";
	public ArrayList Info=new ArrayList();
	 

	
	
	public FlowReportResult(HttpServletRequest req){
		this.request=req;
		user=User.getUserFromRequest(req);
		user.getUnit();
		where=FF.GetStringFromRequest(request,"where","");
		additionalWhere=FF.GetStringFromRequest(request,"additionalwhere","");
		String  type=FF.GetStringFromRequest(request,"type",""); 
		PageNo=FF.GetIntFromRequest(req,"page",1);
		// With no "where" value, nothing is queried: Info stays empty, dbCount stays 0 and
		// NavigateHTML stays "".
		if(this.where.equals(""))return ;
		
		DataStore_2 ds;
		DBF dbf=DBF.getInstance();
		 Connection con=null;
		
		// The view name depends only on the user id, so user 42 always uses v_temp_42.
		String viewName = "v_temp_"+user.getId();
		try{
			con=dbf.getConnection();
			StringBuffer sql=new StringBuffer(1024);
	        // s_rq and s_processdate start as empty strings and are filled with formatted dates
	        // after the retrieve.
	        sql.append("  select   oa_mywork.id , oa_mywork.subject ,   \t  ''  as   s_rq,     ''  as  s_processdate,   oa_mywork.state  ,oa_mywork.flowid ,oa_mywork.rq , oa_mywork.processdate ,   flowname  ,  lasttip  FROM oa_mywork    ");
	        where=Escape.unescape(where);
	        where= FF.appendWhere(where,additionalWhere ," and " );
	        String sourceView="v_work_flow_group_user";
	        // type "executor" selects from the process view; any other value uses the work view.
	        if(type.equals("executor")) sourceView="v_process_flow_group_user";
			//  先创建一个视图  
	        String viewSQL=new StringBuffer(" create view  ").append(viewName).append(" as   select  id from ").append(sourceView).append("  where ").append(where).append(" group by id ").toString();
	           // The view is dropped before it is created, so a view with the same name that is
	           // still there does not block creation.
	           FF.SafeExecute(con,"drop view "+viewName);
	           FF.SafeExecute(con,viewSQL);
	           sql.append(new StringBuffer("  , ").append(viewName).append("   where  oa_mywork.id  = ").append(viewName).append(".id   order by oa_mywork.id desc").toString());
	        
             
            ds = DataStoreFactory.newDataStore(con, sql.toString() );
            
        	int pc = this.CountPerPage;
			// Skips earlier pages: page 3 skips 40 rows and then fetches 20.
			ds.ignoreTopRow( ( this.PageNo-1) * pc);
			ds.setOnceRetrieveCount( pc );
			ds.retrieve();
			
			dbCount = ds.getDBRowCount(); // 数据库里行数
			// Page count rounds up: 45 rows give 44/20+1 = 3 pages, and 0 rows give -1/20+1 = 1
			// page, because integer division truncates toward zero.
			int PageCount = (dbCount-1)/pc  + 1;
			for (  int i = 0; i < ds.getRowCount(); i++) {
					
					Date rq=ds.getDate(i, "rq") ;
                    ds.setValue(i,"s_rq",FF.Get_yyyyMMdd_Date(rq));
                    
                    rq=ds.getDate(i, "processdate") ;
                    ds.setValue(i,"s_processdate",FF.Get_yyyyMMdd_Date(rq));
			}			
			this.Info = ds.getData();
            String func ="  gotopage ";
			this.NavigateHTML=FF.BuildPageNavigateHTML2(PageNo,pc, PageCount, func);
			
		}catch(Exception e){
		}finally{
			// Dropping in finally means the view lasts only for this request, even when the query
			// fails.
			FF.SafeExecute(con,"drop view "+viewName);
			dbf.ReleaseConnection(con);
		}
	}
	
}
