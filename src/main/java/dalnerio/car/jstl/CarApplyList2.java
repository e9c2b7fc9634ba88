/*
 * Loads one page of thirty applications from the second application table for the user's unit,
 * newest use date first, with requester and assessor labels joined in and dates formatted. It also
 * builds the page navigation HTML. Unless the request sets all to a non-zero value, it lists only
 * applications whose use date is today or later or that are still pending at any of the three
 * assessment steps. A page number past the end is pulled back to the last page before the rows are
 * copied into Info.
 */
package dalnerio.car.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class CarApplyList2 {
	
	public static SimpleDateFormat SDF = new SimpleDateFormat( "yyyy.MM.dd HH:mm");
	private User user;
	public  int UserID;
	private HttpServletRequest  request;

	
	public  ArrayList Info;

	public  int PageNo=1;
	
	public String NavigateHTML="";
	public String CarNoSelectHTML;
 
	
	public CarApplyList2(HttpServletRequest req  ){
		
		 this.request=req;
		 user   = User.getUserFromRequest(req);
		 UserID = user.getId();
		 PageNo = FF.GetIntFromRequest(req, "page", 1);
		 int all=FF.GetIntFromRequest(req, "all", 0);
		 
		  
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {
			con = dbf.getConnection();
			 
					 
			DataStore_2 ds = DataStoreFactory.newDataStore(con, 
					"Select    " +
					"  a.* , "+
					 
			DBFunction.dbf_plus(con, "b.showname " , " '[' ", " b.name " , " ']' " )+"  as user_name , "+
			DBFunction.dbf_plus(con, " c.showname " , " '[' ", " c.name " , " ']' " ) +" as assess1_name ,"+
			DBFunction.dbf_plus(con, " d.showname " , " '[' ", " d.name " , " ']' " ) +" as assess2_name ,"+
			DBFunction.dbf_plus(con, " e.showname " , " '[' ", " e.name " , " ']' " ) +" as assess3_name ,"+
					" '' as s_rq  , ''  as s_use_rq " +
			" from oa_car_apply2  a "+
            " left join   news_user b  on ( a.userid =b.id) " +
            " left join   news_user c  on ( a.userid_assess1=c.id) " +
            " left join   news_user d  on ( a.userid_assess2=d.id) " +
            " left join   news_user e  on ( a.userid_assess3=e.id) " +
                 " where   a.unit= "+user.getUnit()+
                 
                 (all==0?  " and  ( a.use_rq>='"+FF.Get_yyyyMMdd_Date(new Date())+"' " + 
                		 " or " +  
                		 "   a.assess1=0 " +
                		 "  or a.assess2=0 or a.assess3=0   ) "  : "")+
                 
                 " order by use_rq  desc , use_sd desc  ");
			    
			int pc =30; //每页个数
              
                // Skips (PageNo-1)*30 rows and fetches at most 30, so page 3 starts after row 60.
                ds.ignoreTopRow( (PageNo-1)*pc);        
                ds.setOnceRetrieveCount( pc);
            
                ds.retrieve();
                 
 
                // Rounds the reported total up to whole pages: 61 rows give 60/30+1 = 3 pages, and
                // 0 rows give -1/30+1 = 1 page, because integer division truncates toward zero.
                int PageCount =(ds.getDBRowCount() -1)/pc +1;
                 
                // A page beyond the last one, such as page 5 of 3, is reset to the last page and
                // fetched again.
                if (PageNo>PageCount) {   
                	
                     PageNo=PageCount;  
                     
                     ds.ignoreTopRow( (PageNo-1)*pc); 
                     
                     ds.retrieve();
                }
			
			ds.retrieve();
			 
			 
			 
			// s_rq keeps date and time, while s_use_rq keeps only the date.
			for (int i=0;i<ds.getRowCount();i++){
				ds.setValue(i, "s_rq", SDF.format( ds.getDate(i,"rq") ) );   		
				
				ds.setValue(i, "s_use_rq", FF.Get_yyyyMMdd_Date( ds.getValue(i,"use_rq") ) );   		
			}
                
			 
			    Info  = ds.getSafeData();
			   
			
			    
			   
			    
			    
			    String func = "  gotopage ";
				 
				// The navigation is built from the corrected page number and page count, with
				// gotopage passed as the handler name.
				NavigateHTML=FF.BuildPageNavigateHTML2(PageNo, pc, PageCount, func);
			  
		} 
		catch (Exception e) {FF.log(e.getMessage() );}
		finally{dbf.ReleaseConnection(con);}
	}
	
 

}
