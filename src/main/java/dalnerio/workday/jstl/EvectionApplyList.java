/*
 * Builds the data for a list page of leave and business-trip applications stored in oa_evection,
 * filtered by the action request parameter. The constructor reads the action, gets a heading from
 * GetCaption and a query from GetSQL, then loads the rows into a DataStore_2. It escapes the
 * free-text columns and fills the display date columns, then turns the whole store into dataScript
 * for the page. If an exception is thrown, the remaining fields keep their defaults, and the
 * connection is released in the finally block either way.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class EvectionApplyList {

	private User user;
	public int UserID;
	private HttpServletRequest request;

	

	
	/**
	 * Each action value selects both a heading and a where clause; Action_Assess and
	 * Action_ReAssess filter by leaderid, while the others filter by the applicant's user_id.
	 */
	public static String Action_Wait = "wait";
	public static String Action_Pass = "pass";
	public static String Action_Over = "over";
	public static String Action_Refuse = "refuse";
	public static String Action_Assess = "assess";
	public static String Action_ReAssess = "redo";
	
	public String 	dataScript = "";
	public int RowCount;
	public String Action;
	public String Caption ;

	public EvectionApplyList(HttpServletRequest req ) {
		request = req;
		user = User.getUserFromRequest(req);
		// GetSQL puts this id into every where clause, so it must be set before GetSQL is called.
		UserID = user.getId();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			
			
			// Action_Wait is passed as the default for the action parameter.
			Action = FF.GetStringFromRequest(req,"action",Action_Wait);
			Caption = GetCaption(Action);
			String sql = this.GetSQL(Action,con);
			 
			
		  
			
			DataStore_2 ds = DataStoreFactory.newDataStore( con,sql);
			ds.retrieve();
			RowCount = ds.getRowCount();
			
			// For each row, comment_ and forwhat are replaced with their escaped forms. The
			// starttime, endtime and overtime columns, which the query returns as placeholders,
			// are filled with formatted values from the raw starttime_, endtime_ and overtime_
			// columns.
			for ( int i = 0;i<RowCount;i++)
			{
				String s = ds.getString(i, "comment_");
				s = Escape.escape(s);
				ds.setValue(i,"comment_",s);
				
				s = ds.getString(i,"forwhat");
				s = Escape.escape(s);
				ds.setValue(i,"forwhat",s);
				
			
				
				
			ds.setValue(i,"starttime",
					FF.Get_yyyyMMdd_HHmm_FormatedDate( 
							ds.getValue(i, "starttime_") )) ;
			
			ds.setValue(i,"endtime",
					FF.Get_yyyyMMdd_HHmm_FormatedDate( 
							ds.getValue(i, "endtime_") )) ;
			
			ds.setValue(i,"overtime",
					FF.Get_yyyyMMdd_HHmm_FormatedDate( 
							ds.getValue(i, "overtime_") )) ;

			}

			// dataScript is built after the loop, so it holds the escaped text and the formatted
			// dates.
			dataScript = FF.BuildDataScript( ds); 
			
			 
			
			
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}
	
	
	/**
	 * Action_Wait and Action_Assess share the same heading text, and any action that matches no
	 * constant yields the empty string.
	 */
	public String GetCaption(String action )
	{
		if ( action.equals(Action_Wait))
			return "等待批复的请假/出差申请";
		
		if ( action.equals(Action_Pass))
			return "已经批准的请假/出差申请";
	
		if ( action.equals(Action_Refuse))
			return "没有批准的请假/出差申请";
	
		if ( action.equals(Action_Assess))
			return "等待批复的请假/出差申请";
	
		if ( action.equals(Action_ReAssess))
			return "重新批复请假/出差申请";
	
		if ( action.equals(Action_Over))
			return "已经消假的请假/出差";
		
		return "";
	}
	
	
	
	/**
	 * The display name is made by passing the connection and the parts showname, '[', name and ']'
	 * to DBFunction.dbf_plus. For the applicant's own lists, state 0, 1 and -1 separate waiting,
	 * approved and refused rows, and isover splits approved rows into open (0) and closed (1). An
	 * action that matches no constant adds no where clause.
	 */
	public String  GetSQL( String action ,Connection con )
	{
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
    	String Today = SDF.format(new Date());
    	// The empty starttime, endtime and overtime columns are placeholders that the constructor
    	// overwrites, and the real values come back under the aliases ending in an underscore.
    	String ret = " Select  "+ DBFunction.dbf_plus(con," b.showname ","  '[' "," b.name "," ']' ")+" as username ,  "
		+"  ''  as   starttime , ''    as  endtime ,   ' '    as overtime ,a.forwhat ,  a.comment_  , a.id , a.state "
		+ " , a.starttime  as   starttime_ ,     a.endtime as   endtime_ ,a.overtime  as overtime_  "
		+" from  oa_evection   a  left join news_user b on( a.user_id=b.id)  " ;
		
		if ( action.equals(Action_Wait))
			ret += " where  a.user_id="+UserID+" and a.state=0";
		
		if ( action.equals(Action_Pass))
			ret += "  where   a.user_id="+UserID+" and a.state=1 and a.isover=0";
		
		
		
		if ( action.equals(Action_Over))
			ret += "  where   a.user_id="+UserID+" and a.state=1 and a.isover=1";
		
		
		if ( action.equals(Action_Refuse))
			ret += " where   a.user_id="+UserID+" and a.state=-1";
		
		if ( action.equals(Action_Assess))
			ret += " where a.leaderid="+UserID+" and   a.state=0  and a.isover=0";
		
		// For redo, the leader sees rows already decided (state not 0) that are not yet closed.
		if ( action.equals(Action_ReAssess))
			ret += " where   a.leaderid="+UserID+" and   a.state<>0  and a.isover=0";
		
		return ret;
	}

}
