/*
 * Drives the schedule, work-log and my-log features end to end against a started AppServer,
 * writing data through RPC calls as one user and reading it back through bean pages as another.
 * people() runs once: it creates three users, a department led by plan_boss with plan_worker in
 * it, and rebuilds the department cache. The three tests share the static ids, the group and the
 * admin client, so people() must run before any of them. Assertions pick values out of a bean page
 * with MailJstlSupport.field and count markers such as "showDetail(" with count, so they depend on
 * the page's field names and its generated script text.
 */
package dalnerio.mail.jstl;

import static dalnerio.mail.jstl.MailJstlSupport.count;
import static dalnerio.mail.jstl.MailJstlSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.AppServer;

/** Schedules, work logs and my logs, with a department whose leader reads his people's logs. */
public class MailJstlPlanJobsTest {

	/**
	 * User ids from newUser; worker selects the report row and stranger finds that user's comment
	 * in the my-log view.
	 */
	static int boss, worker, stranger;
	/**
	 * Id of the department made in people(), passed as select_group and compared with
	 * WorkLogSearch's GroupID.
	 */
	static String group;
	/**
	 * Logged in once for the class and reused by the setup, the my-log class creation and the
	 * work-log report.
	 */
	static AppServer.Client admin;

	@BeforeClass
	public static void people() throws Exception {
		AppServer.start();
		boss = MailJstlSupport.newUser("plan_boss", "老板");
		worker = MailJstlSupport.newUser("plan_worker", "员工");
		stranger = MailJstlSupport.newUser("plan_other", "路人");
		admin = MailJstlSupport.login("admin", "admin");
		// The regex keeps only the digits between the id tags; when the answer has no such tag,
		// replaceAll returns it unchanged and that whole text would be used as the group id.
		group = admin.call("dalnerio.mail.rpc.Admin_System_Group", "AddSubGroup", "0", "计划部", "1")
				.replaceAll(".*<id>(\\d+)</id>.*", "$1");
		// Adds both users by name under the new group, which the leader's GroupCount of 1 later
		// relies on.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.Admin_MyUser", "AddFriend", group, "plan_boss,plan_worker"));
		// The key depart_<group> set to 1 goes to the boss only, and the leader views further down
		// (WorkLogSearch, the department report, the advance search) expect him to see the group.
		assertEquals("<ok>true</ok>",
				admin.call("dalnerio.mail.rpc.Admin_System_User", "SetDepartment", "{\"id\":\"" + boss + "\",\"depart_" + group + "\":\"1\"}"));
		// One loop edits both users, choosing name and showname by comparing the id with boss; the
		// flags oa and worklog are sent with each edit.
		for (int id : new int[] { boss, worker })
			assertTrue(admin.call("dalnerio.mail.rpc.Admin_System_User", "Edit", "{\"id\":\"" + id + "\",\"name\":\""
					+ (id == boss ? "plan_boss" : "plan_worker") + "\",\"showname\":\"" + (id == boss ? "老板" : "员工")
					+ "\",\"password\":\"123\",\"unit\":\"1\",\"state\":\"1\",\"oa\":\"1\",\"worklog\":\"1\",\"registerby\":\"1\"}")
					.startsWith("<ok>true</ok>"));
		// the flat table of who is in which department, rebuilt by the cache a minute after a change
		new InitCache(true).run();
	}

	/**
	 * Classify defaults to 10; the Past schedule passes 20, and the leader's report row [员工, 2, 1,
	 * 3] shows the two classify-10 and the one classify-20 schedules in separate columns.
	 */
	static String schedule(String name, Date day, int hour, String details) {
		return schedule(name, day, hour, details, 10);
	}

	static String schedule(String name, Date day, int hour, String details, int classify) {
		// The JSON is concatenated without escaping, so name and details must hold no quote or
		// backslash; the minute is fixed at 30, which is why the list shows 9:30 and 14:30.
		StringBuilder s = new StringBuilder("{\"name\":\"" + name + "\",\"rq\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(day)
				+ "\",\"rq_hour\":\"" + hour + "\",\"rq_minute\":\"30\",\"repeat_type\":\"once\",\"is_public\":\"1\",\"details\":\""
				+ details + "\",\"subitem1\":\"prepare\",\"classify\":\"" + classify + "\"");
		// A one-off schedule still carries every repeat field, each set to 0: 7 weekdays, 12
		// months and 31 month days.
		for (int i = 1; i <= 7; i++)
			s.append(",\"repeat_week_" + i + "\":\"0\"");
		for (int i = 1; i <= 12; i++)
			s.append(",\"repeat_every_month_" + i + "\":\"0\"");
		for (int i = 1; i <= 31; i++)
			s.append(",\"repeat_every_month_days_" + i + "\":\"0\"");
		return s.append("}").toString();
	}

	/**
	 * Keeps the current clock time and the default time zone; a negative n goes back, e.g. -3
	 * gives three days ago.
	 */
	static Date daysFromToday(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, n);
		return c.getTime();
	}

	/**
	 * Fails with the whole answer as the message when it is not ok; an ok answer without a guid
	 * element comes back unchanged.
	 */
	static String guid(String answer) {
		assertTrue(answer, answer.startsWith("<ok>true</ok>"));
		return answer.replaceAll(".*<guid>([^<]+)</guid>.*", "$1");
	}

	@Test
	public void schedulesListsViewRightsAndReports() throws Exception {
		AppServer.Client w = MailJstlSupport.login("plan_worker", "123");
		String rs = "dalnerio.mail.rpc.Schedule";
		// Only the morning meeting's guid is kept, for the co-worker, info, view and list lookups
		// below.
		String morning = guid(w.call(rs, "Edit", schedule("晨会", new Date(), 9, "daily standup")));
		guid(w.call(rs, "Edit", schedule("Review", new Date(), 14, "code review")));
		guid(w.call(rs, "Edit", schedule("Past", daysFromToday(-3), 10, "old one", 20)));
		// The empty name is refused with this exact error text, and the period search below still
		// counts only three schedules.
		assertEquals("<ok>false</ok><error>名称不能为空。</error>", w.call(rs, "Edit", schedule("", new Date(), 9, "x")));
		assertEquals("<ok>true</ok>", w.call(rs, "AddCoadjutant", morning, "plan_boss"));
		Thread.sleep(3000); // the runs are made by a thread of their own

		String page = w.bean("dalnerio.mail.jstl.ScheduleList");
		assertTrue(field(page, "Info").contains("9:30&nbsp;晨会"));
		assertTrue(field(page, "Info").contains("14:30&nbsp;Review"));
		// Today's two runs; the Past schedule, three days back, is not on this page.
		assertEquals(2, count(field(page, "expandScript"), "showDetail("));
		// One class="paper" block per schedule of today.
		assertEquals(2, count(field(w.bean("dalnerio.mail.jstl.ScheduleListToday"), "listHTML"), "class=\"paper\""));
		// Year and month are passed unpadded, e.g. "3" for March, matching the format "M".
		assertTrue(field(w.bean("dalnerio.mail.jstl.ScheduleListMonth", "year", new SimpleDateFormat("yyyy").format(new Date()),
				"month", new SimpleDateFormat("M").format(new Date())), "monthHTMLMap").contains("晨会"));
		// The unfinished list holds the past schedule but not today's morning one.
		page = w.bean("dalnerio.mail.jstl.ScheduleListUnOver");
		assertTrue(field(page, "Info").contains("Past</span>"));
		assertTrue(field(page, "Info").indexOf("晨会") < 0);
		assertTrue(field(w.bean("dalnerio.mail.jstl.ScheduleListForMyHome"), "Infos").contains("plan_worker&nbsp;晨会"));
		page = w.bean("dalnerio.mail.jstl.ScheduleInfo", "guid", morning);
		assertTrue(field(page, "Info").contains("name=晨会"));
		assertTrue(field(page, "itemList").contains("name=prepare"));
		page = w.bean("dalnerio.mail.jstl.ScheduleCoadjutant", "guid", morning);
		assertEquals("1", field(page, "coadjutantCount"));
		assertTrue(field(page, "coadjutantScript").contains("老板(plan_boss)"));

		// the detail: the owner and the co-worker see it, another user does not
		String runId = field(w.bean("dalnerio.mail.jstl.ScheduleList"), "expandScript").replaceAll("(?s).*showDetail\\((\\d+) , '" + morning + "'.*", "$1");
		// runId comes from expandScript, where each run appears as showDetail(<run id> , '<guid>';
		// the view needs both the run id and the schedule guid.
		assertTrue(field(w.bean("dalnerio.mail.jstl.ScheduleView", "id", runId, "guid", morning), "scheduleHTML").contains("daily standup"));
		// The boss sees the detail because he was added as coadjutant of this schedule.
		assertTrue(field(MailJstlSupport.login("plan_boss", "123").bean("dalnerio.mail.jstl.ScheduleView", "id", runId, "guid", morning),
				"scheduleHTML").contains("daily standup"));
		// The stranger gets an empty scheduleHTML even though the schedule was saved with
		// is_public 1.
		assertEquals("", field(MailJstlSupport.login("plan_other", "123").bean("dalnerio.mail.jstl.ScheduleView", "id", runId, "guid", morning),
				"scheduleHTML"));

		// search and report over a period: the worker sees his own, the leader his department's
		String rq1 = new SimpleDateFormat("yyyy.MM.dd").format(daysFromToday(-5)), rq2 = new SimpleDateFormat("yyyy.MM.dd").format(daysFromToday(1));
		// The period runs from five days ago to tomorrow in yyyy.MM.dd, so it covers the Past
		// schedule at -3 and both of today's.
		page = w.bean("dalnerio.mail.jstl.ScheduleGroupList", "action", "search", "rq1", rq1, "rq2", rq2);
		assertEquals("1", field(page, "OnlyMine"));
		assertEquals(3, count(field(page, "Infos"), "showDetail("));
		// The key narrows the same period to the single Review schedule.
		assertEquals(1, count(field(w.bean("dalnerio.mail.jstl.ScheduleGroupList", "action", "search", "rq1", rq1, "rq2", rq2, "key", "Review"),
				"Infos"), "showDetail("));
		// The leader asks for the report of his group rather than a search.
		page = MailJstlSupport.login("plan_boss", "123").bean("dalnerio.mail.jstl.ScheduleGroupList", "action", "report", "rq1", rq1,
				"rq2", rq2, "select_group", group);
		assertEquals("1", field(page, "GroupCount"));
		// The whole Infos text is the failure message, so a mismatch shows the full table.
		assertTrue(field(page, "Infos"), field(page, "Infos").contains("[姓名, 日程, 个人计划, 小计], [员工, 2, 1, 3]"));
	}

	@Test
	public void workLogsListsViewRightsAndReport() throws Exception {
		AppServer.Client w = MailJstlSupport.login("plan_worker", "123");
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		String yesterday = new SimpleDateFormat("yyyy.MM.dd").format(daysFromToday(-1));
		String rs = "dalnerio.mail.rpc.WorkLog";
		// the worker's logs are for his leader only, the stranger's for everybody
		guid(w.call(rs, "AddLog", "<p>fixed the qzlogin bug</p>", today + " 10:00:00", "wl-1", today, "0", "Bug fixing", "0", "0", "0", "1", "0", ""));
		// The date argument is yesterday while the time stamp is today, so the today search finds
		// only wl-1 and the date search only this one.
		guid(w.call(rs, "AddLog", "<p>wrote the qzreport</p>", today + " 15:00:00", "wl-2", yesterday, "1", "Weekly report", "0", "0", "0", "1", "0", ""));
		AppServer.Client o = MailJstlSupport.login("plan_other", "123");
		guid(o.call(rs, "AddLog", "<p>qzvisited a customer</p>", today + " 11:00:00", "wl-3", today, "0", "Customer visit", "0", "1", "0", "0", "0", ""));

		// allmine counts both of the worker's logs, whatever their dates.
		String page = w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "allmine");
		assertEquals("2", field(page, "RowCount"));
		assertEquals("1", field(w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "today"), "RowCount"));
		assertEquals("1", field(w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "date", "rq", yesterday), "RowCount"));
		assertEquals("2", field(w.bean("dalnerio.mail.jstl.WorkLogList_mobile", "searchtype", "allmine"), "RowCount"));
		// a key search finds what the reader may read: the stranger's public log, not the worker's
		AppServer.Client boss = MailJstlSupport.login("plan_boss", "123");
		// The stranger's key search finds his own public log.
		assertEquals("1", field(o.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "onlykey", "key", "qzvisited"), "RowCount"));
		// The worker's leader-only log stays hidden from the stranger even though the key matches
		// it.
		assertEquals("0", field(o.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "onlykey", "key", "qzreport"), "RowCount"));
		assertEquals("1", field(w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "onlykey", "key", "qzvisited"), "RowCount"));
		// myself=1 limits the search to the worker's own logs, and none of them contains the
		// stranger's key.
		assertEquals("0", field(w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "onlykey", "key", "qzvisited", "myself", "1"),
				"RowCount"));
		// the leader reads his department's logs
		page = boss.bean("dalnerio.mail.jstl.WorkLogSearch");
		// The boss leads exactly one department, the one made in people().
		assertEquals("1", field(page, "GroupCount"));
		assertEquals(group, field(page, "GroupID"));
		// select_user -1 asks for every member of the group over yesterday to today, which yields
		// the worker's two logs.
		page = boss.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "advance", "rq1", yesterday, "rq2", today, "select_group", group,
				"select_user", "-1");
		assertEquals("2", field(page, "RowCount"));
		assertTrue(field(page, "TipInfo").endsWith("计划部所有人的日志"));

		// the report counts the days with a morning / afternoon log per person
		page = admin.bean("dalnerio.mail.jstl.WorklogReport", "rq1", yesterday, "rq2", today, "select_user", String.valueOf(worker));
		// Only the worker's row is checked, up to its total of 2; the whole info text is the
		// failure message.
		assertTrue(field(page, "info"), field(page, "info").contains("[计划部, 员工, 1, 1,  , 2,"));
		// the log edit form of a work log (morning / afternoon / evening)
		String id = field(page = w.bean("dalnerio.mail.jstl.WorkLogList", "searchtype", "today"), "Infos").replaceAll("(?s)^\\[\\{id=(\\d+),.*", "$1");
		// The id is cut from the first entry of today's list, which holds only wl-1.
		page = w.bean("dalnerio.mail.jstl.MylogInfo", "id", id);
		assertTrue(field(page, "info").contains("title=Bug fixing"));
		assertTrue(field(page, "classHTML").contains("下午"));
		// Id 0 with type 2 opens an empty form whose class_id is 2.
		assertTrue(field(w.bean("dalnerio.mail.jstl.MylogInfo", "id", "0", "type", "2"), "info").contains("class_id=2"));
	}

	@Test
	public void myLogsClassesCommentsViewAndReport() throws Exception {
		AppServer.Client w = MailJstlSupport.login("plan_worker", "123");
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		// The class 随笔 made here shows up later in the class list and in WorklogInfo's options.
		assertEquals("<ok>true</ok>", admin.call("dalnerio.mail.rpc.MyLogClassManage", "New", "随笔"));
		String rs = "dalnerio.mail.rpc.MyLog";
		// ml-1 and ml-2 differ only in the three flags before the last two arguments; the stranger
		// is refused ml-2 below.
		guid(w.call(rs, "AddLog", "<p>note one</p>", today + " 10:00:00", "ml-1", today, "0", "Note one", "0", "1", "1", "1", "0", ""));
		guid(w.call(rs, "AddLog", "<p>note qztwo</p>", today + " 11:00:00", "ml-2", today, "0", "Note two", "0", "0", "0", "0", "0", ""));

		String page = w.bean("dalnerio.mail.jstl.MyLogList", "searchtype", "allmine");
		assertEquals("2", field(page, "RowCount"));
		// Entries look like {id=<n>, guid=<guid>, ...}; when a guid is missing, replaceAll returns
		// the whole Infos text.
		String id = field(page, "Infos").replaceAll("(?s).*\\{id=(\\d+), guid=ml-1,.*", "$1");
		String hidden = field(page, "Infos").replaceAll("(?s).*\\{id=(\\d+), guid=ml-2,.*", "$1");
		// Only ml-2's content holds the key qztwo.
		assertEquals("1", field(w.bean("dalnerio.mail.jstl.MyLogList", "searchtype", "onlykey", "key", "qztwo"), "RowCount"));
		// an empty key finds nothing
		assertEquals("0", field(w.bean("dalnerio.mail.jstl.MyLogList", "searchtype", "onlykey", "key", ""), "RowCount"));

		AppServer.Client o = MailJstlSupport.login("plan_other", "123");
		// The stranger and then the owner comment on the public log, so the view below counts two
		// comments.
		assertEquals("<ok>true</ok>", o.call(rs, "EditComment", id, "0", "good note"));
		assertEquals("<ok>true</ok>", w.call(rs, "EditComment", id, "0", "thanks"));
		page = w.bean("dalnerio.mail.jstl.MyLogView", "id", id);
		assertEquals("2", field(page, "RowCount"));
		assertTrue(field(page, "Comments").contains("content=good note"));
		// the private log is not shown to another user
		page = o.bean("dalnerio.mail.jstl.MyLogView", "id", hidden);
		assertTrue(field(page, "info").contains("log=抱歉，您不允许查看该日志。"));
		// WorkLogView is given the same my-log id and shows its title.
		page = w.bean("dalnerio.mail.jstl.WorkLogView", "id", id);
		assertTrue(field(page, "info").contains("title=Note one"));

		// The stranger's comment is found by its log_id and user_id, and its id is taken from the
		// entry just before them.
		String commentId = field(w.bean("dalnerio.mail.jstl.MyLogView", "id", id), "Comments").replaceAll("(?s).*, id=(\\d+), guid=[^,]*, log_id=" + id + ", user_id=" + stranger + ",.*", "$1");
		// The comment content comes back URL-encoded, with the space as %20.
		assertTrue(field(w.bean("dalnerio.mail.jstl.MyLogCommentJSTL", "logid", id, "id", commentId), "Info").contains("content=good%20note"));
		assertTrue(field(w.bean("dalnerio.mail.jstl.MylogClassList"), "topicList").contains("name=随笔"));
		page = w.bean("dalnerio.mail.jstl.WorklogInfo", "id", id);
		assertTrue(field(page, "info").contains("title=Note one"));
		assertTrue(field(page, "classHTML").contains(">随笔</option>"));
		// The leader's report for today counts both of the worker's my logs.
		page = MailJstlSupport.login("plan_boss", "123").bean("dalnerio.mail.jstl.MylogReport", "rq1", today, "rq2", today);
		assertTrue(field(page, "info"), field(page, "info").contains("[员工, 2,"));
	}
}
