package dalnerio;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

import dalnerio.util.FF;

/**
 * Shared by the tests of the office part (bills, cars, canteen, tasks, attendance): the started
 * program, its two administrators logged in (admin is user 0, sa user 1) and SQL on its database
 * for the data no job of the part writes.
 */
public abstract class OfficeJobs {

	static AppServer.Client admin, sa;

	@BeforeClass
	public static void loginBoth() throws Exception {
		// sollevex.RPC (the RemoteCaller client) keeps its session in the JVM's cookie store, which other classes log in
		// as other users: each class logs it in again
		AppServer.rpcLogin("admin");
		if (admin != null)
			return;
		admin = new AppServer.Client();
		admin.login("admin", "admin");
		sa = new AppServer.Client();
		sa.login("sa", "admin");
	}

	static String sql(String select) {
		return FF.GetStringFromSQL(select);
	}

	static void exec(String... statements) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try {
			for (String s : statements)
				FF.SafeExecute(con, s);
			User.RefreshUserInfo(con);
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/** The value of a public field on the bean page. */
	static String field(String page, String name) {
		Matcher m = Pattern.compile("(?s)<tr><td>" + Pattern.quote(name) + "</td><td>(.*?)</td></tr>\n(?=<tr><td>|\n</table>)").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The text between <tag> and </tag> of an answer. */
	static String tag(String answer, String tag) {
		Matcher m = Pattern.compile("(?s)<" + tag + ">(.*?)</" + tag + ">").matcher(answer);
		return m.find() ? m.group(1) : null;
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done, int seconds) throws Exception {
		long until = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > until)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(500);
		}
	}
}
