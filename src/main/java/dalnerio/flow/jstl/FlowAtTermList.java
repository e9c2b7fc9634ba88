/*
 * Builds four paged lists of unfinished flow steps. Two belong to the current user: rows whose
 * overdue value equals 1, and rows whose value is at or below 0. The other two are the same groups
 * for executors in groups the current user leads. The constructor runs the unit statistics step,
 * queries once per owner with buildSQL's select and filters that store twice. Each page and its
 * navigation HTML go into public fields. If anything throws, the remaining fields keep their
 * defaults, for example null lists.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.WiseFilter;
import dalnerio.flow.statistics.StatisticsUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/*

流程过程中，办理人在工作待办中看到到期的待办时。

我的逾期工作。
我的将逾期工作。
下属的逾期工作。
下属的将逾期工作。

*/


public class FlowAtTermList {
	private User user;
	private HttpServletRequest request;
	public int WillOverdueCount;
	public int OverdueCount;
	public int CB1=0,CB2=0;
	/**
	 * Each list holds at most 10 rows. Only the list whose number equals action reads the page
	 * parameter; the others show page 1.
	 */
	public ArrayList data1,data2,data3,data4;
	public int action;
	public String pageNavigateHTML1;
	public String pageNavigateHTML2;
	public String pageNavigateHTML3;
	public String pageNavigateHTML4;
	
	public FlowAtTermList(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		user.getUnit();
		
		
		  action = FF.GetIntFromRequest(request,"action",0);
	        String url_ = WiseFilter.getShortURL(req);

	        // The query string is dropped so each navigator can append its own "?action=N", which
	        // tells the page which list a link pages.
	        int p = url_.indexOf("?");
	        if (p>0)
	        {
	            url_ = url_.substring(0,p);
	        }


		DBF dbf = DBF.getInstance();
		  Connection con = null;
		  
	        try
	        {
	            con = dbf.getConnection();
	          int pc = 10;//每页条数
	          
	                    TimeMark tm = new TimeMark(true);
	                    // Runs for the whole unit before any list is read. tm.stamp marks the time
	                    // taken by each phase.
	                    StatisticsUtil.UnOverStatistics2(con,user.getUnit());//计算未完成工作的到期天数
	                    tm.stamp("计算未完成工作的到期天数");
	           
	                    String sql  =buildSQL(con,false);
	                    
	                  
	                    DataStore_2  ds = DataStoreFactory.newDataStore(con, sql);
	                    ds.retrieve( " a.executorid="+ user.getId());	
	                    tm.stamp("我的逾期工作");
			            ds.setFilterBy(" overdue == 1" );//分析看逾期天数是否是 超出当前日期一天
			            ds.filter();
			            WillOverdueCount = ds.getRowCount();
	                    int page=	1;
	                      if (action==1)
	                      {
	                    	  page = FF.GetIntFromRequest(request,"page",1);
	                      }
	                    
	                      // del is the zero-based offset of the first row shown; for example, page
	                      // 3 starts at row 20.
	                      int del=(page-1)*pc;
	                      // The page count rounds up: 23 rows give 22/10+1 = 3 pages. 0 rows give
	                      // -1/10+1 = 1, because Java integer division truncates toward zero.
	                      int PageCount=(ds.getRowCount()-1)/pc+1;
	                      data1= ds.getData(del,pc);
	                      
	                      String url = url_ + "?action=1";
	                      pageNavigateHTML1 = FF.BuildPageNavigateHTML(page,pc,PageCount,url);
	                    
			            ds.setFilterBy(" overdue <=0");
			            ds.filter();
			            // The ascending sort puts the most negative values first, and the loop
			            // below makes them positive. For example, -5, -2, 0 become 5, 2, 0, so the
			            // largest day count leads.
			            ds.setOrderBy(" overdue asc  ");
	                    ds.sort();
	                    
			            OverdueCount = ds.getRowCount();
			            for (int i=0;i<ds.getRowCount();i++){
			            	ds.setValue(i , "overdue" ,Math.abs(ds.getInt(i,  "overdue")) );
			            }
	                    
	                    
	                      page=	1;
	                      if (action==2)
	                      {
	                    	  page = FF.GetIntFromRequest(request,"page",1);
	                      }
	                    
	                      del=(page-1)*pc;
	                    	
	                      PageCount=(ds.getRowCount()-1)/pc+1;      
	                      data2=ds.getData(del,pc);
	                      
	                      url = url_ + "?action=2";
	                      pageNavigateHTML2=FF.BuildPageNavigateHTML(page,pc,PageCount,url);
	                        
	                      
	                      
	                     // 有可能用户查看流程信息时，有权限查看下属的逾期和将逾期工作记录。
	                                    
	                   sql = 
	               "  exists  ( " +
	               "  select  user_id from oa_myfriend  " +
	               "   where  user_id=   a.executorid " +
	               " and exists" +
	               "      (  select  group_id  from  oa_group_master  " +
	               "  where  group_id = oa_myfriend.group_id  and  user_id="+user.getId()+" ))"  ;
	                   // The same store and select are reused, now limited to executors in any
	                   // oa_myfriend group whose oa_group_master row names the current user.
	                   ds.retrieve( sql);	
	                   tm.stamp("下属的逾期工作");
		               ds.setFilterBy(" overdue == 1" );//分析看逾期天数是否是 超出当前日期一天
				       ds.filter();
	
	                    page=	1;
	                      if (action==3)
	                      {
	                    	  page = FF.GetIntFromRequest(request,"page",1);
	                      }
	                    
	                      del=(page-1)*pc;
	                      PageCount=(ds.getRowCount()-1)/pc+1;
	                      // CB1 and CB2 count every matching row, not just the page shown.
	                      CB1 = ds.getRowCount(); //CB1等于逾期工作数。
	                      data3= ds.getData(del,pc);
	                      
	                      url = url_ + "?action=3";
	                      pageNavigateHTML3 = FF.BuildPageNavigateHTML(page,pc,PageCount,url);
	                      
	                      ds.setFilterBy(" overdue <=0");
				            ds.filter();
				            ds.setOrderBy(" overdue asc  ");
		                    ds.sort();
		                    
		                    CB2= ds.getRowCount();;//CB2等于将逾期工作数。
				            for (int i=0;i<ds.getRowCount();i++){
				            	ds.setValue(i , "overdue" ,Math.abs(ds.getInt(i,  "overdue")) );
				            }
		                    
	                    
	                      page=	1;
	                      if (action==4)
	                      {
	                    	  page = FF.GetIntFromRequest(request,"page",1);
	                      }
	                    
	                      del=(page-1)*pc;
	                    	
	                      PageCount=(ds.getRowCount()-1)/pc+1;      
	                      data4=ds.getData(del,pc);
	                      url = url_ + "?action=4";
	                      pageNavigateHTML4=FF.BuildPageNavigateHTML(page,pc,PageCount,url);
	                        
	                      
	                      				
		
		}
        catch(Exception e)
        {
        }
		finally
		{
			// The connection is released in every case, including after a swallowed exception.
			dbf.ReleaseConnection(con);
		}

	}
	
	/**
	 * Returns the shared select over steps in state 0 or -2 of flows with flowid > 0, joined to
	 * the work subject and the executor. Callers add the executor condition through retrieve.
	 */
	public String buildSQL(Connection con,boolean includeAlarmCount){
		String workid = " a.workid  , ";
		
		String temp = DBFunction.dbf_plus(con, "d.showname ", " '(' " ,"d.name ","')' ");
	// overdue is needdays minus realdays. With needdays 3 and realdays 5 it is -2, which falls in
	// the overdue <= 0 group and shows as 2 after the abs step. alarmcount is always 0.
	String sql=" select  "+
	" 	a.commitdate ," +// commitdate	状态更改时间。
	            "  a.needdays ,"  + //流程走完一个节点，needdays改变
	            "  a.needdays - a.realdays   as  overdue ,"  +//逾期天数：主要为改造a.realdays
	            "  commitdate as  enddate ,"  + 
	            
	            "   0 as alarmcount,"  + 
	            
	            workid +
	            " c.subject  ,"+
			    " a.executorid , "+ temp +" as username"+
		    " from oa_mywork_process a "+
		    " join oa_mywork c  on   ( a.workid=c.id) "+
		    " join news_user  d on   ( d.id=a.executorid)  "+
	    " where ( a.state=0 or a.state=-2 ) and a.flowid>0   ";
	            
	            
	     
		return sql;
		
	}

}
