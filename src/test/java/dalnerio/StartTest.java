/*
 * Starts the program once for the class and checks three things: that startup finished, that login
 * and logout work, and that the entry points answer. Those entry points are RemoteScripting
 * through /servlet/, ZRPC through zrpc.jsp and a request bean through bean.jsp. Each test makes
 * its own Client, so its session is separate from the others.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.util.FF;

/** The start, login and logout, and the four ways the jobs are reached. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		AppServer.start();
	}

	@Test
	public void startRunsToItsLastLineWithH2AndTheImPortUp() throws Exception {
		// Joins every file in every subfolder of the log folder, read as UTF-8, and looks for the
		// startup-complete line.
		File logs = new File("target/DalneRioFileRoot/logs");
		String log = "";
		for (File dir : logs.listFiles())
			for (File f : dir.listFiles())
				log += new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(log.contains("启动完成"));
		Connection con = DBF.getInstance().getConnection();
		try {
			// The backup test below finds at least admin and sa in news_user.
			assertTrue(FF.GetIntFromSQL(con, "select count(*) from news_user") >= 2);
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
		// Connecting succeeds only if something listens on imPort; a refused connection throws and
		// fails the test.
		new Socket("localhost", AppServer.imPort).close();
	}

	@Test
	public void loginChecksTheUserAndThePassword() throws Exception {
		AppServer.Client c = new AppServer.Client();
		// A wrong password and an unknown user get different errors. login.jsp shows the user
		// paragraph only while logged in.
		assertEquals("<ok>false</ok><error>密码错误</error>", c.login("admin", "wrong"));
		assertEquals("<ok>false</ok><error>用户不存在</error>", c.login("nobody-here", "admin"));
		assertTrue(c.get("login.jsp").indexOf("id=\"user\"") < 0);
		assertEquals("<ok>true</ok>", c.login("admin", "admin"));
		assertTrue(c.get("login.jsp").contains("<p id=\"user\">admin"));
		c.get("logout.jsp");
		assertTrue(c.get("login.jsp").indexOf("id=\"user\"") < 0);
	}

	@Test
	public void servletZrpcAndBeanPageAnswerForTheLoggedInUser() throws Exception {
		AppServer.Client c = new AppServer.Client();
		c.login("sa", "admin");
		// RemoteScripting through /servlet/: a backup of the database into a folder of the test
		File dir = new File("target/backup-test-" + System.currentTimeMillis() + "/");
		c.call("dalnerio.DBManage", "backup", dir.getAbsolutePath() + "/");
		File[] made = dir.listFiles();
		assertEquals(1, made.length);
		String users = new String(Files.readAllBytes(new File(made[0], "news_user.xml").toPath()), "UTF-8");
		assertTrue(users, users.contains("<name>admin</name>") && users.contains("<name>sa</name>"));
		// ZRPC through zrpc.jsp
		String ok = c.zrpc("dalnerio.DBConfig", "testconfig",
				"{driver_class:'org.h2.Driver',driver_url:'jdbc:h2:mem:probe',user:'sa',password:''}");
		assertTrue(ok, ok.contains("\"success\":true"));
		String bad = c.zrpc("dalnerio.DBConfig", "testconfig",
				"{driver_class:'org.h2.Driver',driver_url:'jdbc:nothing:here',user:'sa',password:''}");
		assertTrue(bad, bad.contains("\"success\":false"));
		// a request bean through bean.jsp
		String page = c.bean("dalnerio.DBTest");
		// The info row holds digits, spaces, text and a count.
		assertTrue(page, page.matches("(?s).*<td>info</td><td>\\d+ +检索出数据：\\d+</td>.*"));
	}
}
