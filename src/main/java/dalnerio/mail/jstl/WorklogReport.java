/*
 * Builds a per-user table of worklog counts over a date range. info starts with a headings row and
 * ends with a totals row; between them is one row per user from news_user, oa_mygroup and
 * oa_myfriend, filtered by select_user and select_group. Each user row holds distinct-date counts
 * per class_id from oa_worklog, their sum, a note on working days lacking class 0 or class 1
 * entries, and a detail button. Exceptions are printed and leave info partly filled.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class WorklogReport {

	private User user;
	private HttpServletRequest request;
	public ArrayList info = new ArrayList();
	public String classHTML;
	public ArrayList reports = new ArrayList();
	public String rq1, rq2, m_rq1, m_rq2;

	public int UserID;
	public int GroupID;
	public ArrayList allUserId = new ArrayList();

	public WorklogReport(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		FF.GetIntFromRequest(req, "id", 0);

		// Defaults to the current user; GroupID then defaults to that user's groupid.
		UserID = FF.GetIntFromRequest(req, "select_user", user.getId());
		GroupID = FF.GetIntFromRequest(req, "select_group", FF.String2Int(User.getUserInfo(UserID, "groupid")));

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			ArrayList list = new ArrayList();
			list.add("部门");
			list.add("姓名");
			list.add("上午");
			list.add("下午");
			list.add("晚上");
			// LC equals the three headings added just above; later column indexes are offsets from
			// it, so subtotal is LC+2=5, remark 6 and detail 7.
			final int LC = 3;

			list.add("小计");
			list.add("备注");
			list.add("详情");

			info.add(list);

			String now = FF.Get_yyyyMMdd_Date(new Date());

			rq2 = FF.GetStringFromRequest(req, "rq2", now);
			rq2 = FF.replaceAll(rq2, "-", ".");
			// dates end up in SQL and HTML, so only digits and dots are accepted
			if (rq2 == null || !rq2.matches("[0-9.]+"))
				rq2 = now;

			DateTool dt = new DateTool();
			// check now date of week;

			int weekday = dt.getDayOfWeek(dt.yyyyMMdd2Date(rq2));

			// Moves rq2 back by weekday-1 days: if getDayOfWeek gives 1, d1 equals rq2; if it
			// gives 4, d1 is three days earlier.
			Date d1 = dt.nextDate(dt.yyyyMMdd2Date(rq2), -weekday + 1);
			rq1 = FF.GetStringFromRequest(req, "rq1", dt.date2yyyymmdd(d1));
			rq1 = FF.replaceAll(rq1, "-", ".");
			// Same digits-and-dots check as rq2, falling back to the computed d1.
			if (rq1 == null || !rq1.matches("[0-9.]+"))
				rq1 = dt.date2yyyymmdd(d1);

			// Dash-separated copies of the validated dates.
			m_rq1 = FF.replaceAll(rq1, "\\.", "-");
			m_rq2 = FF.replaceAll(rq2, "\\.", "-");

			// No user filter is written here; it is added per user by the retrieve call in the
			// loop. Appending 23:59:59 to rq2 includes the whole end day.
			String sql = " select     class_id  , count( distinct  rq  )   as cc  from  oa_worklog   where       rq>='" + rq1 + "'  and rq<='"
					+ rq2 + " 23:59:59'   " + "   group by  class_id  ";

			ArrayList sumalist = new ArrayList();
			sumalist.add("合计");
			sumalist.add("");
			// Four Integer slots at indexes 2 to 5 hold the three class totals and the grand
			// subtotal.
			for (int k = 0; k < 4; k++)
				sumalist.add(new Integer(0));
			sumalist.add("");
			sumalist.add("");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

			DataStore_2 dsUser = DataStoreFactory
					.newDataStore(
							con,
							"select  a.id , a.name ,a.showname  ,b.name as bmmc    from news_user a , oa_mygroup b , oa_myfriend c  "
									+ "where a.id=c.user_id and b.id=c.group_id and a.worklog=1 and b.userid=0 "
									+ "order by b.no , c.displayorder ");

			String where = "";
			// A negative select_user, such as the -1 option, drops the user filter and lists every
			// user in the group.
			if (UserID >= 0)
				where = FF.appendWhere(where, " a.id=" + UserID, "and");
			if (GroupID > 0)
				where = FF.appendWhere(where, " b.id=" + GroupID, "and");

			dsUser.retrieve(where);

			FF.log(dsUser.getSelectLastRetrieved());

			for (int i = 0; i < dsUser.getRowCount(); i++) {
				int userid = dsUser.getInt(i, "id");
				allUserId.add(userid);
				String showname = dsUser.getString(i, "showname");

				ArrayList alist = new ArrayList();
				alist.add(dsUser.getString(i, "bmmc"));
				alist.add(showname);

				// Six blanks make each row eight cells long, matching the headings.
				for (int k = 0; k < LC + 1 + 1 + 1; k++)
					alist.add(" ");
				
				ds.retrieve(" user_id=" + userid);

				int totalc=0;
				
				for (int m = 0; m < ds.getRowCount(); m++) {
					int class_id = ds.getInt(m, "class_id");
					int cc = ds.getInt(m, "cc");
					totalc+=cc;

					int n = class_id;
					// class_id n lands in column n+2, so ids 0, 1 and 2 fill the three columns
					// after the name.
					alist.set(n + 2, String.valueOf(cc));
					sumalist.set(n + 2, new Integer(((Integer) sumalist.get(n + 2)).intValue() + cc));
				}
				
				// The subtotal cell stays blank when the user has no entries.
				if(totalc>0) alist.set(LC+2, String.valueOf(  totalc   )) ;

				// For each day in oa_day within the range and not listed as a holiday in
				// oa_workcalendar, counts this user's class 0 and class 1 entries; the outer sums
				// count the days on which each count is zero.
				String sql2 = "\tselect sum( case when c1=0 then 1 else 0 end ) as c1 "
						+ ", sum( case when c2=0 then 1 else 0 end ) as c2  " + "from (  select a.rq , "
						+ "sum( case when b.class_id=0 then 1 else 0 end ) as c1 , "
						+ "sum( case when b.class_id=1 then 1 else 0 end ) as c2  " + "from  oa_day a  " + "left join oa_worklog b on "
						+ "( a.rq=b.rq and b.user_id=" + userid + " and a.rq=b.rq) " + " where a.rq>='" + rq1 + "'  and a.rq<= '" + rq2
						+ "'   " + " and  not exists (select holiday from oa_workcalendar c where a.rq=c.holiday) "
						+ " group by a.rq  ) a where c1=0 or c2=0   ";

				DataStore_2 ds2 = DataStoreFactory.newDataStore(con, sql2);
				ds2.retrieve();

				String tf = "";
				int c1 = ds2.getInt(0, "c1");
				int c2 = ds2.getInt(0, "c2");
				if (c1 > 0)
					tf = c1 + "天上午";
				if (c2 > 0) {
					if (c1 > 0)
						tf += "，";
					tf += c2 + "天下午";
				}
				if (c1 + c2 > 0)
					tf += "没有日志";

				alist.set(LC + 3, tf);

				alist.set(LC + 4, "<span  id=cb_detail_" + userid + " class='asbutton button ' style='width:60px;' onclick=\" showDetail("
						+ userid + ",'" + rq1 + "','" + rq2 + "'  );\">详情</span><span id=detail_" + userid + "></span>");
				// The grand subtotal accumulates each user's total, even when it is zero.
				sumalist.set(LC + 2, new Integer(((Integer) sumalist.get(LC + 2)).intValue() + totalc));
				sumalist.set(LC + 3, " ");

				info.add(alist);
			}

			// Appended even when no user matched, so info then holds only headings and totals.
			info.add(sumalist);
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		finally {
			dbf.ReleaseConnection(con);
		}
	}

}
