/*
 * Builds, on construction, the HTML for two drop-down lists: the groups returned by
 * MastedGroupList.GetMyMasteredGroupSQL for the requesting user, and the members of one group. The
 * constructor reads groupid, sets rq1 and rq2 to today's date as yyyy.MM.dd, and builds the group
 * list before the user list. That order matters because GetMasteredGroup replaces a zero GroupID
 * with the first listed group's id, and the user list is then queried for that id. On any
 * exception, fields not yet assigned keep their defaults.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.util.FF;

public class WorkLogSearch {

	private User user;
	private HttpServletRequest request;
	public String GroupHTML;
	public String UserHTML;
	/**
	 * Zero means no group was requested; GetMasteredGroup then overwrites it with the id of the
	 * first group row.
	 */
	public int GroupID;
	/**
	 * Row count of the group query, set by GetMasteredGroup; stays 0 if construction fails before
	 * that call.
	 */
	public int GroupCount;
	public String rq1;
	public String rq2;

	public WorkLogSearch(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			GroupID = FF.GetIntFromRequest(req, "groupid", 0);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
			rq1 = sdf.format(new Date());
			rq2 = rq1;

			GroupHTML = GetMasteredGroup(con, user);
			UserHTML = GetMasteredGroupUser(con, GroupID);

		} catch (Exception ex) {
			return;
		}

		finally {
			// Runs after the return in the catch block as well; con is still null if getConnection
			// threw.
			dbf.ReleaseConnection(con);
		}
	}

	private String GetMasteredGroup(Connection con, User user) {
		StringBuffer sb = new StringBuffer(1024);

		sb.append("<span class='selectspan' >");
		sb.append("<select class='flatselect'  id='select_group'   name='select_group'   onChange='ReloadUser()'   style='font-size:12px' >");
		DataStore_2 ds = DataStoreFactory.newDataStore(con, MastedGroupList.GetMyMasteredGroupSQL(user));
		ds.retrieve();
		GroupCount = ds.getRowCount();
		for (int i = 0; i < ds.getRowCount(); i++) {
			// The flag goes on the row whose id equals GroupID, or on row 0 while GroupID is still
			// 0. The next statement then sets GroupID to row 0's id, so later rows compare against
			// it. Example: GroupID 0 and ids 5, 7 give row 0 flagged, GroupID becomes 5, and row 1
			// is unflagged.
			String check = ((i == 0 && GroupID == 0) || GroupID == ds.getInt(i, "id")) ? " checked " : "";
			if (GroupID == 0)
				GroupID = ds.getInt(i, "id");

			String name = ds.getString(i, "name");
			// The py attribute carries CnToSpell.getFirstSpell of the display name in lower case,
			// computed per row.
			String label = CnToSpell.getFirstSpell(name).toLowerCase();
			sb.append("<option value='" + ds.getString(i, "id") + "'  py='" + label + "'  " + check + ">" + name + "</option>");

		}
		sb.append("</select>");
		sb.append("</span>");

		return sb.toString();
	}

	/**
	 * Static, so it needs only a connection and a group id. It lists distinct users joined to the
	 * group through oa_group_user, ordered by showname, and flags row 0.
	 */
	public static String GetMasteredGroupUser(Connection con, int GroupID) {
		StringBuffer sb = new StringBuffer(1024);

		sb.append("<span class='selectspan' >");
		sb.append("<select class='flatselect'  id='select_user'   name='select_user'   style='font-size:12px' >");

		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						" select   distinct  a.showname  , a.id    from news_user a , oa_group_user  b  " + "where a.id=b.userid and b.groupid="
								+ GroupID + "  order by a.showname  asc");
		ds.retrieve();

		for (int i = 0; i < ds.getRowCount(); i++) {
			String check = ((i == 0)) ? " checked " : "";

			String name = ds.getString(i, "showname");
			String label = CnToSpell.getFirstSpell(name).toLowerCase();
			sb.append("<option value='" + ds.getString(i, "id") + "'    py='" + label + "'     " + check + ">" + name + "</option>");

		}
		// The extra option with value -1 is added only when the group has members, so an empty
		// group yields an empty select.
		if (ds.getRowCount() > 0)
			sb.append("<option value='-1' >部门所有人员</option>");
		sb.append("</select>");
		sb.append("</span>");

		return sb.toString();
	}

}
