package dalnerio.mail.jstl;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalnerio.AppServer;
import dalnerio.DBF;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import sollevex.RPCParameter;

/** What the tests of this part share: users made by the program, a bean's fields, rows kept by DataStore. */
class MailJstlSupport {

	/** A new user through the program's RemoteCaller LoadFlowFormConfig.newUser (password 123); his id. */
	static int newUser(String name, String showName) throws Exception {
		RPCParameter p = new RPCParameter();
		p.put("name", name);
		p.put("showName", showName);
		p.put("password", "123");
		p.put("freezed", Integer.valueOf(0));
		p.put("oa", Integer.valueOf(1));
		RPCParameter r = AppServer.rpc("dalnerio.flow.sollevex.LoadFlowFormConfig", "newUser", p);
		assertTrue(r.ErrorText, r.Success);
		return r.get("userid", -1);
	}

	static AppServer.Client login(String name, String password) throws Exception {
		AppServer.Client c = new AppServer.Client();
		String ok = c.login(name, password);
		// a new user is known to the login once the user cache is rebuilt, two seconds after the change
		for (int i = 0; i < 50 && ok.contains("用户不存在"); i++) {
			Thread.sleep(200);
			ok = c.login(name, password);
		}
		assertTrue(ok, ok.contains("<ok>true</ok>"));
		return c;
	}

	/** One field (or getter property) of a bean page; null when the page has none of that name. */
	static String field(String page, String name) {
		Matcher m = Pattern.compile("(?s)<tr><td>" + Pattern.quote(name) + "</td><td>(.*?)</td></tr>\n(?=<tr><td>\\w+</td><td>|\\s*</table>\\s*</body>)")
				.matcher(page);
		return m.find() ? m.group(1) : null;
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length()))
			n++;
		return n;
	}

	static int intFromSQL(String sql) throws Exception {
		DBF dbf = DBF.getInstance();
		Connection con = dbf.getConnection();
		try {
			return dalnerio.util.FF.GetIntFromSQL(con, sql);
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/** A row written through the program's DataStore, for data that no job of the program writes. */
	static void insert(String table, Map<String, Object> values) throws Exception {
		DBF dbf = DBF.getInstance();
		Connection con = dbf.getConnection();
		try {
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from " + table);
			ds.setUpdateProperty(table, "id", "*|~id", "id");
			ds.insertRow(0);
			for (Map.Entry<String, Object> e : values.entrySet())
				ds.setValue(0, e.getKey(), e.getValue());
			assertTrue(String.valueOf(ds.getError()), ds.update(true));
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
