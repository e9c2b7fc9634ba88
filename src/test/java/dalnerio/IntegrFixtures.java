package dalnerio;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiFunction;

import com.sun.net.httpserver.HttpServer;

import dalnerio.util.INIFile;

/**
 * Test data and stand-ins of the integrations part: users and rows put in with JDBC parameters, a
 * small HTTP stand-in for the outside hosts (it answers per path and keeps what it was asked), and
 * the settings that point the program at it.
 */
public class IntegrFixtures {

	/** Runs one statement with its values as parameters. */
	public static void sql(String sql, Object... values) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	public static String one(String sql, Object... values) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			java.sql.ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	/** A user of unit 1 in group groupId, then the program's user cache is rebuilt. */
	public static void user(int id, String name, String showname, String password, String mobile, int groupId)
			throws Exception {
		sql("insert into news_user(id,name,showname,password,mobile,unit,groupid,state,freezed,oa,tag1,role_,workstate,"
				+ "showname_firstchar,name_firstchar,headship) values(?,?,?,?,?,1,?,1,0,1,1,0,1,?,?,?)", id, name, showname,
				password, mobile, groupId, name.substring(0, 1), name.substring(0, 1), "科员");
		sql("insert into oa_myfriend(id,group_id,user_id,displayorder) values(?,?,?,?)", id, groupId, id, id);
		Connection con = DBF.getInstance().getConnection();
		try {
			User.RefreshUserInfo(con);
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	public static AppServer.Client login(String name, String password) throws Exception {
		AppServer.Client c = new AppServer.Client();
		String r = c.login(name, password);
		if (!r.equals("<ok>true</ok>"))
			throw new AssertionError(name + ": " + r);
		return c;
	}

	/** A task that the program runs by its code (FlowEngine.runTask), with its script. */
	public static void task(int id, String code, String script) throws Exception {
		sql("insert into oa_task(id,unit,name,code,disabled,runasrpccall,tasklevel,alivetime,alivetimeunit,taskscript)"
				+ " values(?,1,?,?,0,1,0,60,1,?)", id, code, code, script);
	}

	/** The stand-in host: path -> (query, body) -> answer; calls holds "path?query body" of each request. */
	public static class StandIn {
		public final HttpServer server;
		public final String url;
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final Map<String, BiFunction<String, String, String>> answers = new HashMap<>();

		public StandIn() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				URI u = ex.getRequestURI();
				String body;
				try (InputStream in = ex.getRequestBody()) {
					body = new String(in.readAllBytes(), "UTF-8");
				}
				String q = u.getRawQuery() == null ? "" : java.net.URLDecoder.decode(u.getRawQuery(), "UTF-8");
				calls.add(u.getPath() + "?" + q + " " + body);
				BiFunction<String, String, String> a = answers.get(u.getPath());
				byte[] out = (a == null ? "" : a.apply(q, body)).getBytes("UTF-8");
				ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
				ex.sendResponseHeaders(a == null ? 404 : 200, out.length == 0 ? -1 : out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			});
			server.start();
			url = "http://127.0.0.1:" + server.getAddress().getPort();
		}

		public StandIn on(String path, BiFunction<String, String, String> answer) {
			answers.put(path, answer);
			return this;
		}

		public boolean called(String part) {
			synchronized (calls) {
				for (String c : calls)
					if (c.contains(part))
						return true;
			}
			return false;
		}
	}

	/** Points a [weixin] setting of wise.ini at the stand-in. */
	public static void ini(String section, String key, String value) {
		INIFile ini = new INIFile(ConfigPath.getWiseINIFileName());
		ini.setStringProperty(section, key, value, null);
		ini.save();
	}

	/** The value of p=... in a query string. */
	public static String param(String query, String p) {
		for (String kv : query.split("&"))
			if (kv.startsWith(p + "="))
				return kv.substring(p.length() + 1);
		return "";
	}
}
