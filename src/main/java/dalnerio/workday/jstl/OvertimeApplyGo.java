/*
 * Prepares the current user's list of open overtime applications (isover 0), earliest start first.
 * Each row gets an html sentence with its planned times and reason. Buttons are added according to
 * the approval state and the recorded on and off times, and they call the page's On, Off and
 * Delete functions with the row id. OutData exposes the rows.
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

public class OvertimeApplyGo {
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd");
	public static SimpleDateFormat SDF2 = new SimpleDateFormat("HH:mm");
	private User user;
	private int UserID;
	public String Today;
	public ArrayList OutData;

	public OvertimeApplyGo(HttpServletRequest req) {
		user = User.getUserFromRequest(req);
		UserID = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			Date d = new Date();
			Today = SDF.format(d);

			
			 DataStore_2 dsOut = DataStoreFactory.newDataStore( con,"select   oa_overtime.* , '' as  html    from oa_overtime  where    isover=0  and  user_id="+UserID+"  order by starttime asc");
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
				
					// The buttons depend on state. When state is 1, a start button appears while
					// ontime is null; otherwise ontime is shown, with an end button while offtime
					// is null, and a cancel-overtime button is always added. When state is 0, a
					// cancel-application button appears. When state is -1, a not-approved note is
					// shown with a cancel button. Any other state gets only the sentence.
					int state = dsOut.getInt(k, "state");
					if ( state==1 )
					{
					 
						if ( dsOut.getValue(k, "ontime")==null)
							sb.append(" &nbsp;&nbsp; <span class='asbutton' onclick='On( "+dsOut.getString(k,"id")+" );' >开始加班</span>&nbsp;");
						else
						{
							// ontime is printed as the store's raw string, not through the date
							// formatter used for the start and end times.
							sb.append( "我在"+dsOut.getString(k,"ontime")+"开始加班。" );
							
						if ( dsOut.getValue(k, "offtime")==null)
							sb.append("&nbsp; <span class='asbutton' onclick='Off("+dsOut.getString(k,"id")+" );' >结束加班</span>&nbsp;");
							
						}
				 sb.append(" &nbsp;&nbsp;<span class='asbutton' onclick='Delete( "+dsOut.getString(k,"id")+" );' >取消加班</span>&nbsp;");

					}
					
					if ( state==0 )
					sb.append(" &nbsp;&nbsp; <span class='asbutton' onclick='Delete( "+dsOut.getString(k,"id")+" );' >取消申请</span>&nbsp;");
					
					
					if ( state==-1 )
						sb.append("申请没有批准。 &nbsp;&nbsp; <span class='asbutton' onclick='Delete( "+dsOut.getString(k,"id")+" );' >取消申请</span>&nbsp;");
					
				 dsOut.setValue(k,"html",sb.toString());
			 }
			 
			 OutData = dsOut.getData();
			
		} catch (Exception e1) {
		} finally {
			dbf.ReleaseConnection(con);
		}

		
		
		
	}

	
	
}
