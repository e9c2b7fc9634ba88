package dalnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dalnerio.util.FF;
import renrevia.RenreVia;

/** The data-store services that the pages' remote DataStores call (/DataStore/*). */
public class ToolsDataStoreTest {

	/**
	 * A logged-in sa session shared by both tests.
	 */
	static AppServer.Client sa;
	static final String NAME = "zz_ds9301";
	/**
	 * The common identifying fields: the table name, the table name encrypted with itself as the
	 * key, and the template id encrypted with the table name. Tampering with any of these makes
	 * the server refuse the call.
	 */
	static String ids;

	@BeforeClass
	public static void table() throws Exception {
		AppServer.start();
		sa = new AppServer.Client();
		sa.login("sa", "admin");
		// The amounts are 10, 20 and 30 for B001 to B003, and every expected count follows from
		// them.
		FF.SafeExecute("", "create table " + NAME + " (id varchar(50) not null primary key, billno varchar(50), amount numeric(18,2))");
		ToolsCalls.sql("insert into " + NAME + " values(?,?,?)", new Object[] { "d1", "B001", 10 }, new Object[] { "d2", "B002", 20 },
				new Object[] { "d3", "B003", 30 });
		// the template's datasource with a condition made on the server from the page's context
		ToolsCalls.sql("insert into app_db(id,templateid,name,dbpool,dynamicwhere2_tokens) values(?,?,?,'',?)",
				new Object[] { "ds9301", "-9301", NAME, "{\"\\\"billno>='\\\"+minno+\\\"'\\\"\":\"minno\"}" });
		ids = "name:'" + NAME + "',id:'" + FF.EncryptString(NAME, NAME) + "',templateid:'" + FF.EncryptString("9301", NAME) + "',dsn:''";
	}

	@Test
	public void retrieveAndCountWithTheConditionsOfPageAndServer() throws Exception {
		// The page condition amount>15 keeps B002 and B003, and the order by billno desc puts B003
		// first. Column keys are looked up through name2column.
		JSONObject r = ToolsCalls.dataStore(sa, "retrieve", "{" + ids + ",select:'select * from " + NAME + "',where:\"amount>15\",orderby:'billno desc'}");
		JSONArray rows = r.getJSONArray("value");
		assertEquals(2, rows.length());
		assertEquals("B003", rows.getJSONObject(0).getString(r.getJSONObject("name2column").getString("billno")));

		// the encrypted statement a page got from RenreVia.getTableData (selectLastRetrieved)
		String secret = FF.EncryptString("select * from " + NAME + " where billno<'B003'", RenreVia.KEY);
		assertEquals(2, ToolsCalls.dataStore(sa, "retrieve", "{" + ids + ",select:'" + secret + "'}").getJSONArray("value").length());
		// getDBRowCount applies the same encrypted statement and returns its count of 2.
		assertEquals(2, ToolsCalls.dataStore(sa, "getDBRowCount", "{" + ids + ",select:'" + secret + "'}").getInt("DBRowCount"));

		// With minno set to B002, the server adds (billno>='B002'), which keeps B002 and B003.
		JSONObject dyn = ToolsCalls.dataStore(sa, "retrieve", "{" + ids + ",select:'select * from " + NAME + "',retrieveContext:{minno:'B002'}}");
		assertEquals("(billno>='B002')", dyn.getString("dynamicWhereOnServer"));
		assertEquals(2, dyn.getJSONArray("value").length());
		// An empty context adds no server condition, so all three rows return.
		assertEquals(3, ToolsCalls.dataStore(sa, "retrieve", "{" + ids + ",select:'select * from " + NAME + "',retrieveContext:{}}").getJSONArray("value").length());

		// Replacing the encrypted id makes the identifying fields inconsistent, and the call is
		// refused.
		assertEquals("非常访问", ToolsCalls.dataStore(sa, "retrieve", "{" + ids.replaceFirst("id:'\\w+'", "id:'bad'") + ",select:'select 1'}").getString("message"));
		// Posting without a Referer header is refused before anything else is checked.
		assertEquals("没有 referer，禁止调用", new JSONObject(ToolsCalls.post(sa, "DataStore/retrieve", "{" + ids + "}", null).body()).getString("message"));
		// A client that never logged in is refused.
		assertEquals("未登录用户禁止执行本功能", ToolsCalls.dataStore(new AppServer.Client(), "retrieve", "{" + ids + "}").getString("message"));
	}

	/**
	 * A dsn of '' selects the default pool. The final assertion checks what the refused batches
	 * left untouched.
	 */
	@Test
	public void newDataStoreDescribesAndUpdateExecuteRefuseUnsafeStatements() throws Exception {
		// The template id is encrypted with newQueryId as the key here. The reply describes each
		// selected column.
		JSONObject d = ToolsCalls.dataStore(sa, "newDataStore", "{dsn:'',select:'select id, amount from " + NAME + "',newQueryId:'q',templateId:'" + FF.EncryptString("9301", "q") + "'}");
		assertEquals("amount", d.getJSONArray("value").getJSONObject(1).getString("name"));
		// The scale of 2 comes from the numeric(18,2) column definition.
		assertEquals(2, d.getJSONArray("value").getJSONObject(1).getInt("scale"));
		// The returned template id is re-encrypted with the returned table name as its key.
		assertEquals("9301", FF.DecryptString(d.getString("templateid"), d.getString("table")));

		// Both statements of the update run: d1 becomes 11 and d4 is inserted with 40.
		assertTrue(ToolsCalls.dataStore(sa, "update", "{dsn:'',sqls:[\"update " + NAME + " set amount=11 where id='d1'\",\"insert into " + NAME + " values('d4','B004',40)\"]}").getBoolean("success", false));
		// The DROP rejects the whole batch, so its first statement, which sets every amount to 0,
		// does not run either.
		JSONObject refused = ToolsCalls.dataStore(sa, "execute", "{dsn:'',sqls:[\"update " + NAME + " set amount=0\",\" DROP table " + NAME + "\"]}");
		assertFalse(refused.getBoolean("success", true));
		assertTrue(refused.getString("message").endsWith("禁止执行"));
		// Truncate is refused by update as well.
		assertFalse(ToolsCalls.dataStore(sa, "update", "{dsn:'',sqls:['truncate table " + NAME + "']}").getBoolean("success", true));
		// An ordinary statement still passes through execute, raising d4 from 40 to 41.
		assertTrue(ToolsCalls.dataStore(sa, "execute", "{dsn:'',sqls:[\"update " + NAME + " set amount=amount+1 where id='d4'\"]}").getBoolean("success", false));
		// The values 11, 41 and 4 rows confirm that the refused batches changed nothing.
		assertEquals("11.00|41.00|4", ToolsCalls.value("select amount from " + NAME + " where id='d1'") + "|"
				+ ToolsCalls.value("select amount from " + NAME + " where id='d4'") + "|" + ToolsCalls.value("select count(*) from " + NAME));
	}
}
