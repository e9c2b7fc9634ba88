/*
 * Drives the desktop-side client code against the running test server, with a session held in the
 * JVM's default cookie store. The one-time setup points GF at the server and seeds sales-plan rows
 * with their component lines. Those rows feed the remote data calls, the table transfer into local
 * HSQLDB and the report form. The upload helper posts gzip blocks with HttpURLConnection, which
 * picks up that cookie store, and reads back a serialized RPCParameter. The second test uses a
 * separate java.net.http client, so its login is independent of the JVM-wide session.
 */
package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import System.GF;
import System.Pair;
import WiseReport.FormMain;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import sollevex.RPCParameter;

/**
 * The desktop side: the client classes of System (GF) and the report applet against the servlets
 * they call, the blocks of the applet upload, the script service and the script agent.
 */
public class ToolsClientTest {

	/**
	 * Root URL of the test server, including its trailing slash, because paths are appended to it
	 * directly.
	 */
	static String base;

	/**
	 * Runs once before both tests: the seeded ids start from 9401, and the transfer and count
	 * assertions filter on id>9400.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// Starts or reuses the server and remembers its root URL.
		base = AppServer.start();
		// the desktop client's JVM starts without a session: drop the one other tests left in the JVM's cookie store
		CookieHandler.setDefault(new CookieManager());
		// Makes the GF client calls go to the test server rather than any other home URL.
		GF.HomeURL = base;
		// Three sales plans. Only the first two fall inside the date range that the report test
		// types in, and the third lies in the following month.
		ToolsCalls.sql("insert into zy_xsjh(id,billdate,billno,wldw_name,ph,sl) values(?,?,?,?,?,?)",
				new Object[] { 9401, "2031.01.05", "XS001", "华东", "P01", 120 }, new Object[] { 9402, "2031.01.09", "XS002", "华北", "P02", 80 },
				new Object[] { 9403, "2031.02.01", "XS003", "华东", "P03", 50 });
		// Component lines tied to the plans through pid. Plan 9401 has two lines, and 9402 and
		// 9403 have one each, which makes four rows with id>9400.
		ToolsCalls.sql("insert into zy_xsjhyl(id,pid,hwmc,ph,plbfb) values(?,?,?,?,?)", new Object[] { 9401, 9401, "切片A", "Y01", 60 },
				new Object[] { 9402, 9401, "切片B", "Y02", 40 }, new Object[] { 9403, 9402, "切片A", "Y03", 100 }, new Object[] { 9404, 9403, "色母", "Y04", 100 });
	}

	/** Posts one gzip block to dalnerio.UploadToMyFolder with the JVM's cookies (as the applet did). */
	static RPCParameter block(String query, byte[] b) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "servlet/dalnerio.UploadToMyFolder?" + query).openConnection();
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.setDoOutput(true);
		// Closing the GZIPOutputStream writes the gzip trailer. The body must be complete before
		// getInputStream sends the request and waits for the reply.
		try (OutputStream out = new GZIPOutputStream(c.getOutputStream())) {
			out.write(b);
		}
		// The reply is gzipped as well, so the object stream is read through a GZIPInputStream.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(c.getInputStream()))) {
			return (RPCParameter) in.readObject();
		}
	}

	/**
	 * The order matters here. The first two calls prove refusal without a session, and every later
	 * call depends on the rpcLogin that comes after them.
	 */
	@Test
	public void clientClassesReadDataSequencesAndTablesFromTheServerLoggedIn() throws Exception {
		// Without a login, the remote query yields null instead of rows.
		assertNull(GF.GetRemoteDataStoreData("", "", "select id from news_user"));
		assertEquals("未登录用户禁止执行本功能", block("topath=docs&name=a.bin", new byte[1]).ErrorText);
		// Logs in through the RPC path, which stores the session cookie in the default
		// CookieManager that HttpURLConnection and the GF classes use.
		AppServer.rpcLogin("sa");

		// The rows come back as HashMaps keyed by column name, ordered by id, and the user sa is
		// the second row.
		ArrayList rows = GF.GetRemoteDataStoreData("", "jdbc/wisestudio_oa", "select id, name from news_user order by id");
		assertEquals("sa", ((HashMap) rows.get(1)).get("name"));
		ArrayList pairs = GF.GetRemoteDataOfSQLDDLB("", "", "select id, showname from news_user order by id", "showname", "id");
		assertEquals("管理员", ((Pair) pairs.get(1)).value);
		// The select lacks the requested display column showname, so the call gives null instead
		// of a pair list.
		assertNull(GF.GetRemoteDataOfSQLDDLB("", "", "select id from news_user", "showname", "id"));
		// The sequence is reset to 100, so the next two calls give 101 and then 102, and reruns
		// stay deterministic.
		GF.InitSequence("", "", "tools.test", "100");
		assertEquals(101, GF.NextSequence("", "", "tools.test"));
		assertEquals(102, GF.NextSequence("", "", "tools.test"));

		Connection local = GF.GetLocalHSQLDBConnection();
		// The table names and key columns are both '|'-separated and are paired by position, so
		// zy_xsjh uses id and zy_xsjhyl uses id. Both tables are copied into the local HSQLDB
		// connection.
		GF.TransferTable("", "jdbc/wisestudio_oa", "zy_xsjh|zy_xsjhyl", "id|id", local);
		assertEquals("XS002", GF.GetStringFromSQL(local, "select billno from zy_xsjh where id=9402"));
		assertEquals(4, GF.GetIntFromSQL(local, "select count(*) from zy_xsjhyl where id>9400"));
		assertTrue(GF.TableExistsInHsqlDB(local, "zy_xsjh"));

		// The report form loads empty, with zero rows, until its query button is pressed.
		FormMain report = new FormMain(base);
		assertEquals(0, report.report.DataObject().getRowCount());
		// The date fields and the OK button are private, so reflection sets the range and clicks
		// the button as a user would.
		java.lang.reflect.Field f = FormMain.class.getDeclaredField("sle_rq1");
		f.setAccessible(true);
		((javax.swing.JTextField) f.get(report)).setText("2031.01.01");
		f = FormMain.class.getDeclaredField("sle_rq2");
		f.setAccessible(true);
		((javax.swing.JTextField) f.get(report)).setText("2031.01.31");
		f = FormMain.class.getDeclaredField("jb_ok");
		f.setAccessible(true);
		((javax.swing.JButton) f.get(report)).doClick();
		jun.db.core.DataStore_2 ds = report.report.DataObject();
		// Three rows come from XS001's two component lines plus XS002's one line. XS003 is outside
		// the range.
		assertEquals(3, ds.getRowCount());
		assertEquals(240.0, ((Number) ds.getValue(0, "sl_sum")).doubleValue(), 0); // 华东: two lines of XS001
		assertEquals(80.0, ((Number) ds.getValue(2, "sl_sum")).doubleValue(), 0);

		// Removes any file left by an earlier run, because each block is appended to the file.
		new File(MyDir.GetUserRootPath(1) + "/docs/up.bin").delete();
		// The first block creates the file with the six bytes of "first,".
		assertTrue(block("topath=docs&name=up.bin", "first,".getBytes()).Success);
		RPCParameter second = block("topath=docs&name=up.bin", "second".getBytes());
		// The second block appends six more bytes, so the reported file size is 6 + 6 = 12.
		assertEquals(12L, ((Number) second.get("filesize")).longValue());
		assertEquals("first,second", new String(Files.readAllBytes(new File(MyDir.GetUserRootPath(1) + "/docs/up.bin").toPath())));
		// A name that climbs out of the folder is refused with its own message, and nothing is
		// written.
		assertEquals("文件名不合法：../up.bin", block("topath=docs&name=../up.bin", new byte[1]).ErrorText);
	}

	/**
	 * Script saving, include expansion and the script agent's string functions, all run as an sa
	 * user.
	 */
	@Test
	public void scriptServiceSavesExercisesAndAgentHelpsScripts() throws Exception {
		String svc = "dalnerio.script.rpc.ScriptEngineRPC";
		RPCParameter p = new RPCParameter();
		p.put("file", "lesson1/hello.js");
		p.put("source", "print('hello');");
		// Save writes the source under the exercise-script folder of the test webapp, in the
		// relative path that was given.
		assertTrue(AppServer.rpc(svc, "Save", p).Success);
		assertEquals("print('hello');", new String(Files.readAllBytes(new File("target/test-webapp/exercisescript/lesson1/hello.js").toPath())));
		// A relative path that leaves the exercise folder is refused with "invalid file".
		p.put("file", "../../escape.js");
		assertEquals("invalid file: ../../escape.js", AppServer.rpc(svc, "Save", p).ErrorText);
		// Include files are resolved against the include folder under the flow-form root.
		File inc = new File(LoadFlowFormConfig.getFlowFormRoot() + "/include/common.js");
		inc.getParentFile().mkdirs();
		Files.write(inc.toPath(), "function add(a,b){return a+b;}".getBytes());
		p = new RPCParameter();
		p.put("script", "var a=1;\n//#include common.js\n");
		// Each "//#include name" line is replaced by the file's content, and the lines around it
		// stay as they were.
		assertEquals("var a=1;\nfunction add(a,b){return a+b;}\n", AppServer.rpc(svc, "parseScriptInclude", p).get("script", ""));

		// A separate HTTP client with its own cookie jar, logged in as sa for the /RPCRouter JSON
		// calls.
		AppServer.Client sa = new AppServer.Client();
		sa.login("sa", "admin");
		String agent = "debug.ScriptAgent";
		// Encoding and then decoding with the same key must give back the original text.
		String code = ToolsCalls.rpc(sa, agent, "stringFunction", "{method:'DESencode',str:'合同金额=1200',key:'k8-2025'}").getString("value");
		assertEquals("合同金额=1200", ToolsCalls.rpc(sa, agent, "stringFunction", "{method:'DESdecode',str:'" + code + "',key:'k8-2025'}").getString("value"));
		// Decoding with a different key reports success false rather than returning garbage text.
		assertEquals(false, ToolsCalls.rpc(sa, agent, "stringFunction", "{method:'DESdecode',str:'" + code + "',key:'other'}").getBoolean("success", true));
		// Creates the bill-number table and its two existing numbers before newBillNo reads them.
		FF_sql();
		String no = "{method:'newBillNo',dsn:'',tableName:'zz_no9401',col:'billno',pattern:'XS{yyyy}{mm}-{333}',billDateCol:'billdate',billDate:'2025.01.09'}";
		// The month of the bill date already has number 007, so the next one is 008. The number in
		// the other month is not counted.
		assertEquals("XS202501-008", ToolsCalls.rpc(sa, agent, "stringFunction", no).getString("value"));
		// In a month that has no existing number, the sequence starts at 001.
		assertEquals("XS202502-001", ToolsCalls.rpc(sa, agent, "stringFunction", no.replace("2025.01.09", "2025.02.03")).getString("value"));
		// An unknown pool name puts the connection error text in value instead of a number.
		assertEquals("无法得到数据库连接", ToolsCalls.rpc(sa, agent, "stringFunction", no.replace("dsn:''", "dsn:'nopool'")).getString("value"));
	}

	/**
	 * Seeds one number in the first bill date's month and one in a different month. That lets
	 * newBillNo show that it counts only the number in the month being asked for.
	 */
	static void FF_sql() throws Exception {
		// SafeExecute is used for the create statement so the setup still runs if the table is
		// already there.
		dalnerio.util.FF.SafeExecute("", "create table zz_no9401 (billno varchar(50), billdate varchar(10))");
		ToolsCalls.sql("insert into zz_no9401 values(?,?)", new Object[] { "XS202501-007", "2025.01.04" },
				new Object[] { "XS202412-009", "2024.12.30" });
	}
}
