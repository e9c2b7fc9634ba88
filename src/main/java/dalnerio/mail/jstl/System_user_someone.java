/*
 * Loads one user's profile for viewing or editing. The target is the "userid" parameter, or the
 * current user when the second constructor argument is false. It gathers that user's groups and
 * row, formats the dates, resolves the group root path and registrar name, and decides whether the
 * viewer may edit. It also builds the attendance-type select for the viewer's unit and the unit's
 * page-config links. An exception stops the rest, and the connection is released in finally.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.workday.jstl.AttendanceTypeList;

public class System_user_someone {
	private User user;
	private HttpServletRequest request;
	public HashMap Info;
	public int SomeOneID;
	public String AttendanceSelectHTML;
	public ArrayList groupList;
	public boolean canEditIt=false;
	public int groupRoot=0;
	public ArrayList itemList;
	public System_user_someone(HttpServletRequest req) {
		this(req,true);
	}
	public System_user_someone(HttpServletRequest req, boolean useridFromURL) {
		request = req;
		user = User.getUserFromRequest(req);
		// -1 when the parameter is absent.
		if (useridFromURL) SomeOneID = FF.GetIntFromRequest(req, "userid", -1);
		else SomeOneID = user.getId(); 
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			this.groupList = User.getUserGroupInfoList(con, SomeOneID);
			String sql = "select  *   from news_user  where id="+String.valueOf( SomeOneID);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// A blank row lets the page render an empty form when no user matches.
			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
			}
			// Role 1 may always edit. Other viewers may edit only when they have a group root, and
			// then only users they registered, never themselves.
			if (user.getRole()==1){
				canEditIt = true;
			}else{
				groupRoot = FF.GetIntFromSQL(con,"select grouproot from news_user where id="+user.getId());
				if (groupRoot==0){
					canEditIt = false ;
				}else{
					canEditIt = FF.GetIntFromSQL(con,"select  registerby from news_user where  id="+SomeOneID) == user.getId() ;
					if (SomeOneID==user.getId()){
						canEditIt = false ;
					}
				}
			}
			Info  = (HashMap )ds.getSafeData().get(0);
			Info.put("hiredday" ,FF.Get_yyyyMMdd_Date(ds.getValue(0,"hiredday")));
			Info.put("birthday" ,FF.Get_yyyyMMdd_Date(ds.getValue(0,"birthday")));
			int grouproot = ds.getInt(0,"grouproot");
			// The path and the registrar name are filled only for non-zero ids, otherwise "".
			Info.put("grouprootpath",grouproot!=0 ? System_GroupInfo.GetPath(grouproot,con):"");
			int registerby = ds.getInt(0,"registerby");
			Info.put("registerbyname",registerby!=0 ? User.UserID2FullName(registerby):"");
			AttendanceSelectHTML = AttendanceTypeList.GetAttendanceTypeSelectHTML(con,"attendance",user.getUnit());
			DataStore_2 ds1 = DataStoreFactory.newDataStore(con,"select  *   from oa_user_pageconfig  where    unit = "+ user.getUnit());
			int rc = ds1.retrieve();
			// Walking backwards means deleting row i does not shift rows not yet visited.
			for (int i =rc-1;i >= 0;i--){
				if (ds1.getString(i,"name").equals("") || ds1.getString(i,"url").equals("")){
					ds1.deleteRow(i);
					continue;
				}
				String url = ds1.getString(i,"url");
				// The URL gets "?" or "&" appended so the page can add parameters directly:
				// "a.jsp" becomes "a.jsp?" and "a.jsp?x=1" becomes "a.jsp?x=1&". Report pages also
				// get a toolbar-hiding parameter.
				if (url.indexOf("?")<0){
					url = url +"?";
				}else{
					url = url+"&";
				}
				if (url.indexOf("system_report.jsp")>=0){
					url = url + "toolbarvisible=false&";
				}
				ds1.setValue(i,"url",url);
			}
			itemList  =ds1.getData() ;
		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
