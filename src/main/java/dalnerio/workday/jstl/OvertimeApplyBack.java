/*
 * Prepares a leader's list of overtime applications waiting for a decision: rows of oa_overtime
 * with state 0 whose leaderid is the current user. For each row it builds an HTML sentence with
 * the applicant's name, the start and end times and the reason. The sentence ends with approve and
 * refuse buttons that call the page's OutApplyPass and OutApplyRefuse with the row id. The
 * sentence is stored in the html placeholder column, and OutData exposes the rows.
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

public class OvertimeApplyBack {
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
	public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");
	private User user;
	private int UserID;
	public String Today;
	public ArrayList OutData;

	public OvertimeApplyBack(HttpServletRequest req) {
		user = User.getUserFromRequest(req);
		UserID = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			Date d = new Date();
			Today = SDF.format(d);

			 
			 DataStore_2 dsOut = DataStoreFactory.newDataStore( con,"select  oa_overtime.*  , '' as  html   from oa_overtime  where state=0  and  leaderid="+UserID);
			 dsOut.retrieve(); 
			  
			 // A single buffer is reused for all rows and is cleared at the top of each pass, so
			 // no text carries over from the previous row.
			 StringBuffer sb = new StringBuffer(10);
			 
			 for ( int k = 0;k<dsOut.getRowCount();k++)
			 {
				 
				 sb.delete(0, sb.length());
				// The same user_id is looked up twice to form the label showname[name].
				sb.append( User.UserID2ShowName(  dsOut.getInt(k,"user_id") )+"["+User.UserID2Name(  dsOut.getInt(k,"user_id") )+"]申请在" );
//				 开始
				sb.append(  FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k,"starttime")) );
//				结束
				sb.append(  "到"+FF.Get_yyyyMMdd_HHmm_FormatedDate(dsOut.getValue(k,"endtime"))+"因为"+dsOut.getString(k,"forwhat")+"而加班");
				
					sb.append(" &nbsp;&nbsp; <span class='asbutton' onclick='OutApplyPass( "+dsOut.getString(k,"id")+" );' >同意</span>&nbsp;");
					sb.append("&nbsp; <span class='asbutton' onclick='OutApplyRefuse("+dsOut.getString(k,"id")+" );' >不同意</span>&nbsp;");
					
				 // The html column can be set because the query selects an empty string as html.
				 dsOut.setValue(k,"html",sb.toString());
			 }
			 
			 OutData = dsOut.getData();
			
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

		
		
		
	}
	
	

}
