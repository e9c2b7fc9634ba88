/*
 * Handles WeChat server callbacks and wraps the WeChat HTTP API used for account binding. doPost
 * merges the body, multipart form fields and request parameters into one JSON object. It then
 * answers the echostr check, unbinds a user on an unsubscribe event, and passes the object to the
 * flow task dalnerio_weixin_interface, whose result becomes the response body. The static helpers
 * share a cached access token and the in-memory openid map on User, and write the binding to the
 * news_user table.
 */
package weixin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.Tools;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class WX extends HttpServlet {

	/**
	 * Cached token; empty means not yet fetched or the last fetch returned no token.
	 */
	private static String wx_access_token = "";

	/** The WeChat API host: api in the [weixin] section of wise.ini. */
	public static String api() {
		return new INIFile(ConfigPath.getWiseINIFileName()).getStringProperty("weixin", "api", "https://api.weixin.qq.com");
	}

	/**
	 * Fetches a client-credential token using the configured appid and secret and stores it; it
	 * returns without a request when no appid is set.
	 */
	public static void refreshAccessToken() {

		if (System_BaseInfo.wx_appid.equals("")) {
			return;
		}

		String url = api() + "/cgi-bin/token?grant_type=client_credential&appid="
				+ System_BaseInfo.wx_appid
				+ "&secret="
				+ System_BaseInfo.wx_secret;

		String html = FF.getStringFromURL(url, "UTF-8");

		JSONObject ret = new JSONObject(html);
		// the response carries the token itself, so only errors are logged in full
		FF.log(ret.has("access_token") ? "access_token refreshed" : ret.toString());
		// An error reply has no access_token, so the cache becomes empty and the next
		// getAccessToken tries again.
		wx_access_token = ret.getString("access_token", "");
	}

	/**
	 * Returns the cached token as is once it is non-empty; only an empty cache triggers a fetch.
	 */
	public static String getAccessToken() {
		if (!wx_access_token.equals("")) {
			return wx_access_token;
		}
		refreshAccessToken();
		return wx_access_token;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		FF.setResponseContentType(response);
		PrintWriter writer = response.getWriter();
		Object result = "";

		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement().toString();
			String headerValue = request.getHeader(headerName);
		}

		JSONObject queryParam = null;

		String rawdata = FF.GetStringFromRequest(request, "rawdata", "");

		String method = request.getMethod();
		
		FF.log(method);
		
		// With rawdata=true or a POST, the raw body is read as UTF-8 into data; otherwise the
		// query string becomes the parameter object.
		if (rawdata.equals("true") || method.equalsIgnoreCase("POST")) {

			InputStream input = request.getInputStream();

			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			byte[] buffer = new byte[4096];

			for (;;) {

				int len = input.read(buffer);

				if (len == -1) {
					break;
				}

				bao.write(buffer, 0, len);
			}
			bao.flush();
			bao.close();
			input.close();

			String html = bao.toString("UTF-8");

			String task = FF.GetStringFromRequest(request, "task", "");

			queryParam = new JSONObject();
			queryParam.put("data", html);

		} else {
			User user = User.getUserFromRequest(request);
			queryParam = new JSONObject(FF.QueryString2JSON(request));

		}

		Map<String, String[]> params = request.getParameterMap();

		String contentType = request.getHeader("content-type");
		if (contentType == null) {
			contentType = "";
		}
		// Multipart form fields are added to the parameters; if parsing throws, they are left as
		// they were.
		if (contentType.indexOf("multipart/form-data") >= 0) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();

				ServletFileUpload upload = new ServletFileUpload(factory);
				// Parse the request
				List items = upload.parseRequest(request);

				HashMap<String, FileItem> fileMap = new HashMap<String, FileItem>();

				Iterator iter = items.iterator();
				while (iter.hasNext()) {
					Object next = iter.next();
					if (!(next instanceof FileItem)) {
						continue;
					}

					FileItem item = (FileItem) next;
					if (item.isFormField()) {

						String key = item.getFieldName();
						String value = item.getString("utf-8");
						FF.log(key + " = " + value);

						queryParam.put(key, value);
					}

				}
			} catch (Exception e) {
			}

		}

		// Request parameters are applied last, so they override form fields of the same name; with
		// several values for one key, the last one is kept.
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String[] values = params.get(key);
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				queryParam.put(key, value);
			}
		}
		// A non-empty echostr is sent straight back and nothing else runs.
		if (!queryParam.getString("echostr", "").equals("")) {
			writer.print(queryParam.getString("echostr", "weixin"));
			return;
		}

		// The body is treated as WeChat XML; when it has no xml element, event handling is skipped
		// but the task still runs.
		JSONObject json = new JSONObject(Tools.xml2json(queryParam.getString("data", "")));
		JSONObject xml = json.getJSONObject("xml", null);

		if (xml != null) {
			// 事件，关注 取消关注
			String event = xml.getString("Event", "");
			FF.log("微信事件：" + event);

			if (event.equals("subscribe")) {
				// 用户 关注 公众号
			}
			if (event.equals("unsubscribe")) {
				// 用户 取消 关注 公众号
				String openid = xml.getString("FromUserName", "");
				unbindUser(openid);
			}

		}

		String task = "dalnerio_weixin_interface";

		try {
			// The task result is printed as the response; an exception or null result gives an
			// empty body.
			result = FlowEngine.runTask(task, queryParam, request);
		} catch (Exception e) {
		}

		if (result == null) {
			result = "";
		}

		writer.print(result);

	}

	/**
	 * Returns a user-facing message; an openid missing from the in-memory map returns at once
	 * without touching the database.
	 */
	public static String unbindUser(String openid) {
		if (!User.userWXOpenIDMap2Info.containsKey(openid)) {
			return "您尚未与本系统用户做绑定。";
		}

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int ret = 0;
		try {
			con = dbf.getConnection();
			Object value = null;
			// Clears the openid in the database and then drops it from the map.
			FF.SafeExecute(
					con,
					"update news_user set wx_openid = null where wx_openid='"
							+ openid.replace("'", "''") + "'");

			User.userWXOpenIDMap2Info.remove(openid);

		} catch (Exception e) {
			return "系统异常：" + e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "解除绑定成功。";
	}

	/**
	 * Binds openid to the named user, saving the nickname and downloading the head image; it
	 * returns an empty string on success and when nothing needs doing.
	 */
	public static String bindUser(String openid,String hm , String username  , String headimgurl) {
		if (username.equals("")) {
			return "";
		}
		Hashtable map = User.getUserInfoMap(username);

		// Rebinding an openid to the user it already maps to is skipped, head image download
		// included.
		if (User.userWXOpenIDMap2Info.containsKey(openid)
				&& ((Hashtable) User.userWXOpenIDMap2Info.get(openid)).get("name")
						.equals(username)) {
			return "";
		}

		// The user's info map is stored under the openid and given the WeChat nickname and openid.
		User.userWXOpenIDMap2Info.put(openid, map);
		map.put("wx_nickname", hm);
		map.put("wx_openid", openid);
		
		String fileName = User.getWX_headimageFilePath(User.UserName2ID(username));
		FF.getImageFromURLAndSave(headimgurl, fileName );

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int ret = 0;
		try {
			con = dbf.getConnection();
			Object value = null;
			FF.SafeExecute(
					con,
					"update news_user set wx_openid = '" + openid.replace("'", "''") + "' , wx_nickname='"+hm.replace("'", "''")+"' where name='"
							+ username.replace("'", "''") + "'");

		} catch (Exception e) {
			return "系统异常：" + e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}

		return "";

	}
	
	/**
	 * Exchanges an OAuth code for a per-user token and openid, then fetches that user's profile in
	 * zh_CN and returns it as JSON.
	 */
	public static JSONObject getWX_UserInfo(String code){
		String url = api() + "/sns/oauth2/access_token?appid="
				+ System_BaseInfo.wx_appid
				+ "&secret="
				+ System_BaseInfo.wx_secret
				+ "&code="
				+ code
				+ "&grant_type=authorization_code";
		String parm = FF.getStringFromURL(url, "UTF-8");

		JSONObject js = new JSONObject(parm);
		String openID = js.getString("openid", "");
		String access_token = js.getString("access_token", "");

		String userInfo = FF
				.getStringFromURL(
						api() + "/sns/userinfo?access_token="
								+ access_token + "&openid=" + openID
								+ "&lang=zh_CN", "UTF-8");

		FF.log(userInfo);
		JSONObject ret  = new JSONObject(userInfo);
		FF.log(ret.getString("headimgurl", ""));
		return ret;
	}
	
	/**
	 * Looks up a profile by openid with the shared cached token and returns it converted to a
	 * HashMap.
	 */
	public static HashMap  getWX_UserInfoByOpenID(String openid){		
		String url = api() + "/cgi-bin/user/info?access_token="+getAccessToken()+"&openid="+openid
				+ "&lang=zh_CN";
		String parm = FF.getStringFromURL(url, "UTF-8");

		JSONObject js = new JSONObject(parm);
		HashMap ret = FF.json2map(js);
		return ret;
	}

}
