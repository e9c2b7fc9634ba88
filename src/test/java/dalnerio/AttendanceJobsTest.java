/*
 * Tests attendance through the started program: RemoteScripting calls from the `admin` and `sa`
 * clients, request beans read through `bean.jsp`, and direct table queries that check what each
 * call stored. The `@BeforeClass` method runs first and makes today a work day. Every test can
 * then sign on, apply and report against today's date. `today` and `yesterday` are shared by all
 * tests and are in the same yyyy.MM.dd form that the tests compare with the `rq` and `holiday`
 * columns. `newType` creates each attendance type a test needs and returns its id.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Attendance: types, work days, signing on and off, leave, outings, overtime and the reports (dalnerio.workday). */
public class AttendanceJobsTest extends OfficeJobs {

	/**
	 * The servlet class that takes signing on and off and the manager's forced changes.
	 */
	static final String ON = "dalnerio.workday.rpc.WorkOn";
	/**
	 * Set once before any test, in the yyyy.MM.dd form that queries such as `rq='...'` compare
	 * against.
	 */
	static String today, yesterday;

	@BeforeClass
	public static void todayIsAWorkDay() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd");
		today = f.format(new Date());
		// 86400000 ms is 24 hours, so this is the date of the moment one day before now.
		yesterday = f.format(new Date(System.currentTimeMillis() - 86400000L));
		Calendar c = Calendar.getInstance();
		// `SetHoliday` takes year, month, day and a flag; "0" clears the holiday. `Calendar.MONTH`
		// is zero-based, so April gives 3 and is sent as "4".
		assertEquals("<ok>true</ok>", admin.call("dalnerio.workday.rpc.WorkDayManage", "SetHoliday", "" + c.get(Calendar.YEAR),
				"" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.DAY_OF_MONTH), "0"));
	}

	/**
	 * Sends id -1 with a fixed unit and `type_`, plus the given name. It asserts that the reply
	 * starts with ok and returns the id tag of that reply.
	 */
	static String newType(String name, String times) throws Exception {
		// `times` is appended right after `name:'...'`, so it must begin with a comma, as every
		// caller's string does.
		String r = admin.call("dalnerio.workday.rpc.AttendanceTypeManage", "Edit", "{id:'-1',unit:'1',type_:'1',name:'" + name + "'" + times + "}");
		assertTrue(r, r.startsWith("<ok>true</ok>"));
		return tag(r, "id");
	}

	@Test
	public void typesAndWorkDays() throws Exception {
		// `n:'1'` with one set of sh1/sm1/eh1/em1 values; the Info check below finds sh1=8 and
		// sm1=30 stored as given.
		String one = newType("一班", ",n:'1',sh1:'8',sm1:'30',eh1:'17',em1:'0'");
		newType("夜班", ",n:'1',sh1:'20',sm1:'0',eh1:'23',em1:'0'");
		assertTrue(field(admin.bean("dalnerio.workday.jstl.AttendanceTypeInfo", "id", one), "Info").contains("sh1=8, sm1=30"));
		assertTrue(field(admin.bean("dalnerio.workday.jstl.AttendanceTypeList"), "dataScript").contains("\"夜班\""));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.workday.rpc.AttendanceTypeManage", "Delete", one));
		// A non-numeric id fails, and the parse error's message comes back inside the error tag.
		assertEquals("<ok>false</ok><error>For input string: \"x\"</error>", admin.call("dalnerio.workday.rpc.AttendanceTypeManage", "Delete", "x"));

		// a year's weekends and holidays are made on first view; a day is set or cleared as holiday
		assertTrue(field(admin.bean("dalnerio.workday.jstl.WorkDay", "year", "2025"), "script").contains("SetSelectedDayBGColor(2025,1,4);"));
		assertEquals("1", sql("select count(*) from oa_workcalendar where holiday='2025.10.01'"));
		String m = "dalnerio.workday.rpc.WorkDayManage";
		// Flag "1" adds the day's row to `oa_workcalendar` and "0" removes it, as the counts 1 and
		// then 0 show.
		assertEquals("<ok>true</ok>", admin.call(m, "SetHoliday", "2025", "4", "9", "1"));
		assertEquals("1", sql("select count(*) from oa_workcalendar where holiday='2025.04.09'"));
		assertEquals("<ok>true</ok>", admin.call(m, "SetHoliday", "2025", "4", "9", "0"));
		assertEquals("0", sql("select count(*) from oa_workcalendar where holiday='2025.04.09'"));
		assertEquals("<ok>false</ok><error>For input string: \"x\"</error>", admin.call(m, "SetHoliday", "x", "4", "9", "1"));
	}

	@Test
	public void signOnAndOffAndManagersChanges() throws Exception {
		// Two sets, 0:00–12:00 and 12:00–23:59, so the sign-on below always falls inside set 1 or
		// set 2 whatever the hour.
		String type = newType("两班", ",n:'2',sh1:'0',sm1:'0',eh1:'12',em1:'0',sh2:'12',sm2:'0',eh2:'23',em2:'59'");
		// Gives user 0 this type; the one-day bean then lists one row per set, 2 in all.
		exec("update news_user set attendance=" + type + " where id=0");
		assertEquals("2", field(admin.bean("dalnerio.workday.jstl.AttendanceOneDay"), "RowCount"));
		Calendar c = Calendar.getInstance();
		// Minutes since midnight: for example, 9:15 gives 9*60+15 = 555.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		assertEquals("<ok>true</ok>", admin.call(ON, "On", "", "1"));
		assertEquals("<ok>true</ok>", admin.call(ON, "Off", "", "1"));
		String where = " from oa_attendance where userid=0 and rq='" + today + "' and i=";
		// Set 1 begins at 0:00, so only a sign-on at minute 0 gives 1. At 555 the expected
		// `onstate` is -1.
		assertEquals(now > 0 ? "-1" : "1", sql("select onstate" + where + 1));
		// Set 1 ends at 720 (12:00). Signing off at 555 gives -1, while at 13:00 (780) it gives 1.
		assertEquals(now < 720 ? "-1" : "1", sql("select offstate" + where + 1));
		assertEquals("1", sql("select canon" + where + 2));
		// There is no set 5 for this type, so no record is found.
		assertEquals("<ok>false</ok><error>没有找到考勤记录</error>", admin.call(ON, "On", "", "5"));

		// Refused until admin is made attendance manager on the next line; that call's reply is
		// not checked.
		assertEquals("<ok>false</ok><error>报歉，你无此权限。</error>", admin.call(ON, "ForceAttendance", yesterday, "0"));
		admin.call("dalnerio.mail.rpc.Admin_System_Base", "SetAttendanceManager", " admin ");
		// Only days before today may be forced. Yesterday is accepted and gets records, whose
		// set-1 id is read next.
		assertEquals("<ok>false</ok><error>只能修改今天之前的考勤</error>", admin.call(ON, "ForceAttendance", today, "0"));
		assertEquals("<ok>true</ok>", admin.call(ON, "ForceAttendance", yesterday, "0"));
		String old = sql("select id from oa_attendance where userid=0 and rq='" + yesterday + "' and i=1");
		assertEquals("<ok>true</ok>", admin.call(ON, "ForceOn", old, "1"));
		assertEquals("<ok>true</ok>", admin.call(ON, "ForceOff", old, "-1"));
		assertTrue(sql("select ontip from oa_attendance where id=" + old).endsWith("强制改为正常上班"));
		assertEquals("-1", sql("select offstate from oa_attendance where id=" + old));
		// Today's record is refused even when it is addressed by its id.
		assertEquals("<ok>false</ok><error>只能修改今天之前的考勤</error>", admin.call(ON, "ForceOn", sql("select id" + where + 1), "1"));
		assertEquals("<ok>true</ok>", admin.call(ON, "ForceAbsent", yesterday, "0"));
		// `ForceAbsent` leaves no rows at all for user 0 on that day.
		assertEquals("0", sql("select count(*) from oa_attendance where userid=0 and rq='" + yesterday + "'"));
	}

	@Test
	public void leaveOutingAndOvertimeAreApprovedAndReported() throws Exception {
		// sa asks admin (user 0) for leave, an outing and overtime today
		String leave = tag(sa.call("dalnerio.workday.rpc.EvectionApplyManage", "Edit", "{id:'-1',user_id:'1',type_:'1',forwhat:'看病',starttime:'" + today
				+ " 08:00',endtime:'" + today + " 17:00',isover:'0',leaderid:'0'}"), "id");
		// The backreferences `\1` and `\2` require eh to equal sh and em to equal sm, so a blank
		// outing starts and ends at the same time.
		String blank = field(sa.bean("dalnerio.workday.jstl.OutApplyInfo", "aid", "0"), "Info");
		assertTrue(blank, blank.matches(".*sh=(\\d+), sm=(\\d+), eh=\\1, em=\\2,.*"));
		sa.call("dalnerio.workday.rpc.OutManage", "Edit", "{id:'-1',aid:'0',rq:'" + today + "',sh:'14',sm:'0',eh:'15',em:'30',comment_:'银行',comment:'银行',state:'0',leaderid:'0'}");
		// The outing id is taken as the largest `oa_out` id of user 1, since the Edit reply is not
		// read.
		String out = sql("select max(id) from oa_out where userid=1");
		String ot = tag(sa.call("dalnerio.workday.rpc.OvertimeApplyManage", "Edit", "{id:'-1',user_id:'1',forwhat:'上线',starttime:'" + today
				+ " 00:00',endtime:'" + today + " 23:00',leaderid:'0'}"), "id");
		assertTrue(field(sa.bean("dalnerio.workday.jstl.EvectionApplyInfo", "id", leave), "Info").contains("s_starttime=" + today + " 08:00"));
		assertTrue(field(sa.bean("dalnerio.workday.jstl.OvertimeApplyInfo", "id", ot), "Info").contains("s_starttime=" + today + " 00:00"));
		// The minute is shown unpadded: sm '0' gives "14:0".
		assertTrue(field(admin.bean("dalnerio.workday.jstl.AttendanceApplyBackToday"), "OutData").contains("管理员[sa]于" + today + "申请在14:0外出"));
		String waiting = field(admin.bean("dalnerio.workday.jstl.ApplyCount"), "applyHTML");
		assertTrue(waiting, waiting.contains("外出申请") && waiting.contains("请假/出差申请") && waiting.contains("加班申请"));
		assertTrue(field(admin.bean("dalnerio.workday.jstl.EvectionApplyList", "action", "assess"), "dataScript").contains(today + " 08:00"));

		// The leave is approved through Edit with state 1; the outing and the overtime are
		// approved through `SetState`.
		assertTrue(admin.call("dalnerio.workday.rpc.EvectionApplyManage", "Edit", "{id:'" + leave + "',state:'1'}").startsWith("<ok>true</ok>"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.workday.rpc.OutManage", "SetState", out, "1"));
		assertEquals("<ok>true</ok>", admin.call("dalnerio.workday.rpc.OvertimeApplyManage", "SetState", ot, "1"));
		// `On` fails from admin's session but succeeds from sa's session on the next line.
		assertEquals("<ok>false</ok><error>该记录已经不存在。</error>", admin.call("dalnerio.workday.rpc.OvertimeApplyManage", "On", ot));
		assertEquals("<ok>true</ok>", sa.call("dalnerio.workday.rpc.OvertimeApplyManage", "On", ot));
		assertTrue(field(sa.bean("dalnerio.workday.jstl.OvertimeApplyGo"), "OutData").contains("上线"));
		assertEquals("<ok>true</ok>", sa.call("dalnerio.workday.rpc.OvertimeApplyManage", "Off", ot));
		assertTrue(field(sa.bean("dalnerio.workday.jstl.OvertimeApplyHistory", "rq1", today, "rq2", today), "OutData").contains("结束加班"));
		assertEquals("<ok>true</ok>", sa.call("dalnerio.workday.rpc.EvectionApplyManage", "Over", leave));
		// The leave reason 看病 appears %u-escaped in `dataScript`.
		assertTrue(field(sa.bean("dalnerio.workday.jstl.EvectionApplyList", "action", "over"), "dataScript").contains("%u770B%u75C5"));

		String report = field(admin.bean("dalnerio.workday.jstl.AttendanceReport", "rq1", today, "rq2", today, "userlist", "1", "showdetail", "1"), "HTML");
		assertTrue(report, report.contains("请假</br>外出1次</br>加班1次"));
		// All whitespace is removed so the cell sequence matches however the HTML is laid out;
		// that is why the tag reads `tdalign`.
		assertTrue(report, report.replaceAll("\\s+", "").contains("<tdalign='center'>1</td><tdalign='center'>0</td><tdalign='center'>0</td><tdalign='center'>0</td><tdalign='center'>0</td><tdalign='center'>1</td><tdalign='center'>1</td><tdalign='center'>1</td><tdalign='center'>0</td>"));
		// This report takes `userlist` with a leading comma, ",1", unlike the summary report's
		// "1".
		String detail = field(admin.bean("dalnerio.workday.jstl.AttendanceReportDetail", "rq1", today, "rq2", today, "userlist", ",1"), "HTML");
		assertTrue(detail, detail.contains("因看病请假") && detail.contains("因银行而外出") && detail.contains("因上线加班"));
	}
}
