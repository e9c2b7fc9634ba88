/*
 * Lists deferral records with display names for applicant, assessor, flow and node, choosing the
 * rows by the request's action. An empty action shows the user's own applications. "assess" shows
 * pending records (state 0) that the user must assess. "assess2" shows records the user has
 * already handled, starting within the last 180 days. Rows are sorted by state descending, then
 * start date descending. The loop then fills in the placeholder labels and formatted date columns
 * before the data is exposed as Info.
 */
package dalnerio.flow.jstl;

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

public class FlowDeferList {
	/**
	 * The pattern ends with a space, so the cutoff date is quoted as e.g. '2024.01.31 ' in the
	 * SQL.
	 */
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd ");
	private User user;
	private int UserID;
	private HttpServletRequest request;

	public ArrayList Info;
	public String Action="";
	
	public static String Action_Assess = "assess";
	public static String Action_Assess2 = "assess2";
	 
	 public FlowDeferList(HttpServletRequest req) {
		 this.request = req;
		 user = User.getUserFromRequest(req); 
		 this.UserID = user.getId();
		 
		 Action = FF.GetStringFromRequest(req,"action","");
		 
		 DBF dbf = DBF.getInstance();
		 Connection con = null;
		 try {

				con = dbf.getConnection();
				// Each user name shows just name when showname equals name, otherwise
				// showname/name. s_startdate and s_enddate start empty and exist only so the loop
				// below can store formatted text in them.
				String sql = "Select  a.*  , case when b.showname= b.name then b.name else  "
						+ DBFunction.dbf_plus(con, "b.showname ", "'/'", " b.name")
						+ " end  as username_from ,   "
						
						+ "d.name  as flowname ,e.name  as nodename ,"
						+ " case when f.showname=f.name then f.name else  " 
						+ DBFunction.dbf_plus(con, " f.showname ", "'/'", " f.name ")
						+ " end as  username_assess , "
					
						+ "  ''  as s_startdate ," 
						+ "  ''  as s_enddate     "
						+" from oa_defer a  "
						+"left join news_user  b on ( a.userid_from = b.id ) "
						+" left join news_user  f on ( a.userid_assess = f.id )  "
						+" left join oa_flow d   on ( a.flowid = d.id )  "
						+" left join oa_flow_node e   on ( a.nodeguid = e.guid )   "
						+"    where  " ;
				
				if ( Action.equals("") ) 
				{
					sql += "  a.userid_from=" + UserID;   
				}
				if ( Action.equals(Action_Assess) ) 
				{
					sql += "     a.userid_assess = " + UserID + "  and a.state=0 ";
				}
				if ( Action.equals(Action_Assess2) ) 
				{
					// The cutoff is 180 days before now, so only handled requests starting on or
					// after that day are listed.
					sql += "   a.startdate>='" + SDF.format(FF.NextDay(new Date(),-180)) 
					 + "'   and   a.userid_assess = " + UserID + "  and a.state<>0 ";
				}
				
				sql =  sql 
						+"  order by a.state desc , a.startdate desc ";

				DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
					
				ds.retrieve();
				
				// A nodeguid of "-1" or a flowid of -1 is the "all" choice from the edit pages'
				// select lists. Such rows get an all-steps or all-work-types label, because the
				// joins find no name for them.
				for (int i =0; i< ds.getRowCount(); i++){
					String nodeguid = ds.getString(i, "nodeguid" );
					if ( nodeguid.equals("-1")){
						ds.setValue(i, "nodename" , "所有步骤" );  
					}
					if ( ds.getInt(i, "flowid") == -1 ) {
						ds.setValue(i, "flowname" , "所有工作类型" ); 
					}
					
					// The raw date values stay in the row and the formatted strings go into the
					// placeholder columns.
					ds.setValue( i, "s_startdate" , FF.Get_yyyyMMdd_HH_FormatedDate( ds.getValue(i,"startdate") ) );
					ds.setValue( i, "s_enddate" , FF.Get_yyyyMMdd_HH_FormatedDate( ds.getValue(i,"enddate") ) );
				}
				 
				
				this.Info = ds.getData();
		   } catch (Exception e) {
			 return;
		 } finally {
		      dbf.ReleaseConnection(con);
		 }
		 
	 }
	
}
