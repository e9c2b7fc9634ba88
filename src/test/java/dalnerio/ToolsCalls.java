package dalnerio;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;

import dalnerio.util.FF;

/** Test helper of the tools part: the JSON joins (/RPCRouter, /DataStore/*) and SQL set-up. */
class ToolsCalls {

	/** An RPCBase method through /RPCRouter; the parameter object is JSON text. */
	static JSONObject rpc(AppServer.Client c, String className, String method, String parameter) throws Exception {
		String body = "{classname:'" + className + "',methodname:'" + method + "',parameter:" + parameter + "}";
		return new JSONObject(post(c, "RPCRouter", body, null).body());
	}

	/** A data-store service /DataStore/<name>, called from a page (the referer it requires). */
	static JSONObject dataStore(AppServer.Client c, String name, String json) throws Exception {
		return new JSONObject(post(c, "DataStore/" + name, json, AppServer.start() + "billedit.jsp?id=1").body());
	}

	static HttpResponse<String> post(AppServer.Client c, String path, String body, String referer) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(AppServer.start() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		if (referer != null)
			b.header("Referer", referer);
		return c.http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static HttpResponse<byte[]> bytes(AppServer.Client c, String pathAndQuery) throws Exception {
		return c.http.send(HttpRequest.newBuilder(URI.create(AppServer.start() + pathAndQuery)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Runs each statement with its values as parameters (one row of values per statement). */
	static void sql(String sql, Object[]... rows) throws Exception {
		Connection con = DBF.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
			ps.close();
		} finally {
			DBF.getInstance().ReleaseConnection(con);
		}
	}

	static String value(String sql) {
		return FF.GetStringFromSQL("", sql);
	}
}
