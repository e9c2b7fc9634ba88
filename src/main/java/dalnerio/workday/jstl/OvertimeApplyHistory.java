/*
 * Lists the current user's closed overtime applications (isover 1) whose start time falls between
 * the request dates rq1 and rq2, earliest first. Both dates default to today in yyyy.MM.dd form,
 * and quoteSql escapes them before they are put in the query. Each row gets an html text
 * describing the planned times and whether overtime actually started and ended. OutData exposes
 * the rows.
 */
package dalnerio.workday.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class OvertimeApplyHistory {
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
	public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");
	private User user;
	private int UserID;
	public String Today;
	public String rq1;
	public String rq2;
	
	public ArrayList OutData;

	public OvertimeApplyHistory(HttpServletRequest req) {
		user = User.getUserFromRequest(req);
		UserID = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			Date d = new Date();
			Today = SDF.format(d);

			rq1 = FF.GetStringFromRequest(req,"rq1",Today);
			rq2 = FF.GetStringFromRequest(req,"rq2",Today);
			 
			 // 23:59:59 is appended to rq2 so the whole last day is included; when rq1 and rq2 are
			 // the same day, rows starting at any time that day match.
			 DataStore_2 dsOut = DataStoreFactory.newDataStore( con, 
				 "select  oa_overtime.* ,   ''  as html   from oa_overtime  where   starttime>='"+quoteSql(rq1)+"'  and  starttime<='"+quoteSql(rq2)+" 23:59:59'  and   isover=1  and  user_id="+UserID+"  order by starttime asc"
					 );
			 dsOut.retrieve(); 
			  
			 StringBuffer sb = new StringBuffer(10);
			 
			 for ( int k = 0;k<dsOut.getRowCount();k++)
			 {
				 
				 sb.delete(0, sb.length());
				sb.append( "我申请在" );
//				 开始
				sb.append(  FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k,"starttime")) );
//				结束
				sb.append(  "到"+FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k,"endtime"))+"因为"+dsOut.getString(k,"forwhat")+"而加班"+"。");
				
				
					int state = dsOut.getInt(k, "state");
					// A null ontime is reported as no overtime actually worked. Otherwise the
					// start is shown, followed by the end time, or a note that no end was recorded
					// when offtime is null.
					if ( dsOut.getValue(k, "ontime")==null)
						sb.append(" 实际上没有加班;");
					else
					{
						sb.append( "我在"+FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k, "ontime"))+"开始加班。" );
						
					if ( dsOut.getValue(k, "offtime")==null)
						sb.append("没有登记结束加班时间。");
					else
						sb.append("在"+FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k, "offtime"))+"结束加班。");
						
					}
				 
				 
				 
				 dsOut.setValue(k,"html",sb.toString());
			 }
			 
			 OutData = dsOut.getData();
			
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

		
		
		
	}

	// escapes a request value for use inside a single-quoted SQL literal
	private static String quoteSql(String s)
	{
		// A null value is returned unchanged.
		if ( s==null )
			return null;
		// Backslashes are doubled and single quotes are doubled, so it\'s becomes it\\''s.
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
}
