/*
 * Signs a user in through DingTalk. login exchanges the request's "code" parameter for a DingTalk
 * user id, fetches that user's profile for the mobile number, and finds the news_user row with
 * that number. It stores the DingTalk id on that row and passes the stored name and password to
 * Login.Validate. One access token is kept in static fields for all callers, and the synchronized
 * getAccessToken refreshes it one thread at a time. The API host, agent id, app key and secret
 * come from unit properties.
 */
package dalnerio;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiGettokenRequest;
import com.dingtalk.api.request.OapiUserGetRequest;
import com.dingtalk.api.request.OapiUserGetuserinfoRequest;
import com.dingtalk.api.response.OapiGettokenResponse;
import com.dingtalk.api.response.OapiUserGetResponse;
import com.dingtalk.api.response.OapiUserGetuserinfoResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.util.FF;

public class LoginDD {

	/**
	 * Cached token and the time in milliseconds it was fetched; the initial 0 and "" force a fetch
	 * on the first call.
	 */
	static private volatile String g_access_token = "";
	static private volatile long g_access_token_born_date = 0;
	/**
	 * A value of 0 means not yet loaded; getAgentId caches the first positive value it reads.
	 */
	static public long dingAgentId = 0;

	/**
	 * Returns "" on success, or the failure message otherwise.
	 */
	static public String login(HttpServletRequest request, HttpServletResponse response) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = dbf.getConnection();

			// Defaults to "" when the parameter is absent.
			String ddCode = FF.GetStringFromRequest(request, "code", "");
			String access_token = getAccessToken();
			String ddUserid = code2UserId(access_token, ddCode);

			JSONObject ddUser = getUserInfo(access_token, ddUserid);

			String mobile = ddUser.getString("mobile", "");
			if (mobile.equals(""))
				throw new Exception("无法获取手机号。请检查H5微应用中是否开放了获取用户信息及获取用户手机号的权限");

			// Single quotes are doubled so the mobile number stays inside the SQL string literal.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from news_user where mobile='" + mobile.replace("'", "''") + "'");
			ds.setUpdateProperty("news_user", "id", "*", "id");

			FF.log("dingding_userid= " + ddUserid);
			ds.retrieve();
			// Only when exactly one row matches is the DingTalk id written back to the table and
			// passed to User.setUserInfo.
			if (ds.getRowCount() == 1) {
				ds.setValue(0, "dingding_userid", ddUserid);
				ds.update(true);

				User.setUserInfo(ds.getInt(0, "id"), "dingding_userid", ddUserid);
			}

			int state = ds.getInt(0, "state");
			// A state of 0 rejects the login with a message naming possible causes.
			if (state == 0)
				throw new Exception("可能的原因是：1用户未启用；2没有关联手机号。请联系管理员");

			Login.Validate(ds.getString(0, "name"), ds.getString(0, "password"), ds.getString(0, "password"), request,
					response, request.getSession().getServletContext(), "");

		} catch (Exception e) {
			String ret = e.getMessage();
			// A null exception message becomes the text "null", so a failure never looks like the
			// empty success result.
			if (ret == null)
				ret = "null";
			return ret;
		} finally {
			// The connection is released on both the success and failure paths.
			dbf.ReleaseConnection(con);
		}

		return "";

	}

	/** The DingTalk API host (unit property dingApiURL) followed by path. */
	static public String api(String path) {
		String t = DalnerioTask.$getUnitProperty(1, "dingApiURL");
		return (t.equals("") ? "https://oapi.dingtalk.com" : t) + path;
	}

	static public long getAgentId()
	{
		if (dingAgentId > 0)
			return dingAgentId;
		
		String t = DalnerioTask.$getUnitProperty(1, "dingAgentId");
		// A result of 0 or less is not cached, so the property is read again on the next call.
		dingAgentId = FF.String2Long(t);
		
		return dingAgentId;
	}
	
	static public synchronized String getAccessToken() throws Exception {
		long now = System.currentTimeMillis();

		// A non-empty token is reused for 7100 seconds, i.e. 7,100,000 ms, after it was fetched.
		if (now - g_access_token_born_date < 7100 * 1000 && !g_access_token.equals("")) {

			return g_access_token;
		}

		String appKey = DalnerioTask.$getUnitProperty(1, "dingAppkey");
		String appSecret = DalnerioTask.$getUnitProperty(1, "dingAppSecret");

		DingTalkClient client = new DefaultDingTalkClient(api("/gettoken"));
		OapiGettokenRequest req = new OapiGettokenRequest();
		req.setAppkey(appKey);
		req.setAppsecret(appSecret);
		req.setHttpMethod("GET");
		OapiGettokenResponse rsp = client.execute(req);
		String s = rsp.getBody();

		JSONObject js = new JSONObject(s);
		// A non-zero errcode throws with the error message and leaves the cached token and its
		// time unchanged.
		if (js.getInt("errcode", 0) != 0) {
			throw new Exception(js.getString("errmsg", ""));
		}

		g_access_token = js.getString("access_token", "");
		// The time is taken after the response arrives, so the token's age counts from receipt.
		g_access_token_born_date = System.currentTimeMillis();

		return g_access_token;
	}

	static public String code2UserId(String access_token, String code) throws Exception {
		DingTalkClient client = new DefaultDingTalkClient(api("/user/getuserinfo"));
		OapiUserGetuserinfoRequest req = new OapiUserGetuserinfoRequest();
		req.setCode(code);
		req.setHttpMethod("GET");
		OapiUserGetuserinfoResponse rsp = client.execute(req, access_token);
		JSONObject js = new JSONObject(rsp.getBody());

		// Gives "" when the response has no userid.
		return js.getString("userid", "");
	}

	/*
	 * Returns the DingTalk user profile (userid, name, mobile, department, ...)
	 * as JSON.
	 */
	static public JSONObject getUserInfo(String access_token, String userid) throws Exception {
		DingTalkClient client = new DefaultDingTalkClient(api("/user/get"));
		OapiUserGetRequest req = new OapiUserGetRequest();
		req.setUserid(userid);
		req.setHttpMethod("GET");
		OapiUserGetResponse rsp = client.execute(req, access_token);
		// The raw profile body is logged before it is parsed.
		FF.log(rsp.getBody());
		return new JSONObject(rsp.getBody());
	}
}
