/*
 * Loads one oa_mylog row for display and decides whether the requesting user may see it. The row
 * is exposed as info, along with flags, an optional schedule link and one page of comments. When
 * no row matches the id, a blank row owned by the current user is built in memory. Non-owners are
 * tested against viewbyloginer, viewbyworkmate and viewbyleader; a refusal puts the refusal
 * message in the log column. Comments load only when viewing is allowed and critiquecount is
 * positive, and any exception ends construction with the connection released.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class WorkLogView {

	private User user;
	private HttpServletRequest request;
	/**
	 * Column map of row 0, taken after s_rq, s_rqserver and authorname are filled in.
	 */
	public HashMap info;
	public String TipInfo;
	public ArrayList Comments = new ArrayList();
	public boolean isAdmin = false;
	public boolean isLocked = false;
	public boolean isLeader = false;
	public String relativeSchedule = "";

	public int CountPerPage = 10; // 每页
	/**
	 * Starts at 1; the constructor only changes it by lowering it to the page count when it
	 * exceeds that count.
	 */
	public int PageNo = 1;
	public int RowCount;
	public String NavigateHTML = "";

	public WorkLogView(HttpServletRequest req) {
		request = req;
		user = User.getUserFromRequest(req);
		// fromlogid takes precedence; id is read only when fromlogid yields 0.
		int ID = FF.GetIntFromRequest(req, "fromlogid", 0);
		if (ID == 0)
			ID = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  oa_mylog.*, ''  as s_rq  ,''  as s_rqserver  , '' as authorname  from oa_mylog where id="
									+ ID);
			ds.retrieve();

			if (ds.getRowCount() == 0) {
				// A missing id gives a new row with id 0, today's date and the current user as
				// owner, so the owner test below grants viewing.
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);

				Date d = new Date();
				ds.setValue(0, "rq", FF.Get_yyyyMMdd_Date(d));
				ds.setValue(0, "rqserver", d);
				FF.log(ds.getValue(0, "rqserver"));
				ds.setValue(0, "class_id", 0.0);
				ds.setValue(0, "schedule_run_id", 0.0);
				ds.setValue(0, "guid", DataStoreFactory.newGUID());
				ds.setValue(0, "user_id", user.getId());

			}

			ds.setValue(0, "authorname", User.UserID2ShowName(ds.getInt(0, "user_id")));
			boolean canView = false;

			ds.setValue(0, "schedule_run_id", ds.getInt(0, "schedule_run_id"));

			// The owner may always view; anyone else goes through the visibility flags.
			if (ds.getInt(0, "user_id") == user.getId()) {
				canView = true;
			} else {
				try {
					{
						// When viewbyloginer is 1, only a non-negative user id is needed, and the
						// workmate and leader flags are not consulted.
						if (ds.getInt(0, "viewbyloginer") == 1) {
							if (user.getId() < 0)
								throw new Exception("尚未登录，不允许查看");
							canView = true;
						}

						else {

							// If both viewbyworkmate and viewbyleader are 1, both checks must
							// pass, because a failed workmate check throws before the leader check
							// runs.
							if (ds.getInt(0, "viewbyworkmate") == 1) {
								if (!User.SomeoneIsWorkmateOfOtherOne(con, user.getId(), ds.getInt(0, "user_id")))
									throw new Exception("不是同一部门人员，不允许查看");
								canView = true;

							}
							if (ds.getInt(0, "viewbyleader") == 1) {

								if (!User.SomeoneIsMasterOfOtherOne(con, user.getId(), ds.getInt(0, "user_id")))
									throw new Exception("不是日志发布人的领导，不允许查看");
								canView = true;
								isLeader = true;
							}

						}
						// Reached with no flag set means none of the three flags was 1.
						if (!canView) {
							throw new Exception("抱歉，您不允许查看该日志。");
						}

					}

				} catch (Exception ex) {
					// The message replaces the log text in info, and execution continues, so
					// dates, title and flags are still set.
					ds.setValue(0, "log", ex.getMessage());
					canView = false;
				}
			}
			Date d = ds.getDate(0, "rq");
			ds.setValue(0, "s_rq", FF.Get_yyyyMMdd_Date(d));
			d = ds.getDate(0, "rqserver");
			ds.setValue(0, "s_rqserver", FF.Get_yyyyMMdd_HHmm_FormatedDate(d));
			info = (HashMap) ds.getData().get(0);

			TipInfo = ds.getString(0, "title");

			// Role 1 counts as admin, which later grants delete rights on every comment.
			isAdmin = (user.getRole() == 1);
			boolean isMyLog = (user.getId() == ds.getInt(0, "user_id"));

			if (canView) {
				int schedule_run_id = ds.getInt(0, "schedule_run_id");
				// The schedule guid comes from oa_schedule_run and the schedule name from
				// oa_schedule by that guid; only the log owner gets the unlink button.
				if (schedule_run_id > 0) {
					String scheduleGUID = FF.GetStringFromSQL(con, "select guid from oa_schedule_run where id=" + schedule_run_id);

					String t = FF.GetStringFromSQL(con, " select name from oa_schedule  where guid= '" + scheduleGUID + "' ");

					String url = "schedule_view.jsp?id=" + schedule_run_id + "&guid=" + scheduleGUID;

					this.relativeSchedule = "相关日程：<a target='_blank' href='" + url + "'>" + t + "</a>";

					if (isMyLog)
						this.relativeSchedule += "&nbsp;&nbsp;<span class='asbutton' onclick='unlinkSchedule( );'>[<img src='image/unlink.gif' "
								+ "align='absmiddle'>取消关联]</span>";

				}
			}

			if (ds.getInt(0, "critiquecount") > 0) {

				if (canView) {
					// 查是否有评论？
					{
						DataStore_2 dsComment = DataStoreFactory
								.newDataStore(
										con,
										"select  0  as canedit   , 0  as candel ,   oa_mylog_critique.*  ,    news_user.showname   as  username ,   ''  as showrq     "
												+ "from  oa_mylog_critique , news_user  where   oa_mylog_critique.user_id=news_user.id  "
												+ "and oa_mylog_critique.log_id=" + ID + " order by oa_mylog_critique.rq desc");

						dsComment.retrieve();
						// This full list is replaced below by the paged retrieve, so Comments ends
						// holding at most CountPerPage rows.
						Comments = dsComment.getData();

						// 利用分页组件把数据分页读出来
						int pc = CountPerPage;
						// Skips (PageNo-1)*pc rows and fetches pc rows; PageNo 2 with pc 10 skips
						// 10 and fetches the next 10.
						dsComment.ignoreTopRow((this.PageNo - 1) * pc);
						dsComment.setOnceRetrieveCount(pc);
						dsComment.retrieve();
						// 得到页数 ，

						int PageCount = (dsComment.getDBRowCount() - 1) / pc + 1;

						// A page past the end is pulled back to the last page, and the skip is
						// recomputed before retrieving again.
						if (PageNo > PageCount) {
							PageNo = PageCount;
							dsComment.ignoreTopRow((this.PageNo - 1) * pc);
							dsComment.retrieve();
						}

						// canedit is set only for the comment's author; candel is set for the
						// author or an admin; showrq holds the formatted rq.
						for (int i = 0; i < dsComment.getRowCount(); i++) {
							boolean isMine = dsComment.getInt(i, "user_id") == user.getId();

							if (isMine)
								dsComment.setValue(i, "canedit", 1.0);

							if (isMine || isAdmin) {
								dsComment.setValue(i, "candel", 1.0);
							}

							dsComment.setValue(i, "showrq", FF.Get_yyyyMMdd_HHmm_FormatedDate(dsComment.getValue(i, "rq")));
						}
						// Counts rows on this page only, not all comments.
						this.RowCount = dsComment.getRowCount();
						this.Comments = dsComment.getData();
						String url = "mylog_day_view.jsp?id=" + ID;
						NavigateHTML = FF.BuildPageNavigateHTML(PageNo, pc, PageCount, url);

					}

				}

			}
		} catch (Exception ex) {
			return;
		}

		finally {
			dbf.ReleaseConnection(con);
		}
	}

}
