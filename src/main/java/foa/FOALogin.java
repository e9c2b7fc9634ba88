/*
 * Logs the current user into a remote FOA service and then either fetches a page from it or
 * returns a link to it. dispatch reads the target path and action from the request and hands them
 * to foa. foa resolves the FOA base URL from the user's unit, posts a JSON login body, and for
 * action "data" sends a GET carrying cookies taken from the login reply. Every failure comes back
 * as the exception message rather than being thrown. setCookie merges Set-Cookie headers into the
 * static cookieMap, which is shared by every call.
 */
package foa;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jun.db.util.Base64Coder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.util.FF;

public class FOALogin {

	public static String dispatch(HttpServletRequest req) {
		// When the request has no url or action, the defaults fetch the message-count path with
		// action "data".
		String dataUrl = FF.GetStringFromRequest(req, "url", "foa/!cookie/messageNum");
		String action = FF.GetStringFromRequest(req, "action", "data");
		return foa(req, dataUrl, action);
	}

	/**
	 * Returns the data page body, an HTML anchor, or an exception message, all as plain strings,
	 * so callers cannot tell an error from content by type.
	 */
	public static String foa(HttpServletRequest req, String url, String action) {
		try {
			HttpResponse httpResponse;
			
			String param_username;
			String param_division;
			User user = User.getUserFromRequest(req);
			param_username = FF.GetStringFromRequest(req, "username", "");
			param_division = FF.GetStringFromRequest(req, "division", "");
			
			 
			String foaHomeURL;
			foaHomeURL=DalnerioTask.$getUnitProperty(user.getUnit(),"FOA-HOME-URL");
			// An empty unit property falls back to a built-in base URL. Paths below are appended
			// without a separator, so the configured value must end with "/".
			if(foaHomeURL.equals("")) {
				foaHomeURL="http://10.40.152.88:8080/HappyFoaCreater/";
			}
			String loginUrl = foaHomeURL +"foa/!cookie/login"; // 远程登入
			
			String dataUrl = foaHomeURL+url;
			String userName;
			String division;
			// The stored tag2 value has the form "name/division", e.g. "u1/d1" gives tt =
			// ["u1","d1"], and each part is Base64-encoded. Request parameters are sent as
			// received, without that encoding.
			if (param_username.equals("")) { // 请求中没有用户名时，取用户绑定的FOA用户
				String s = User.getUserInfo(user.getId(), "tag2");
				String[] tt = s.split("/");
				// A stored value with no "/" gives one part, so the thrown message is what the
				// caller receives.
				if (tt.length < 2) {
					throw new Exception("没有绑定FOA用户");
				}
				userName = Base64Coder.encode(tt[0]);
				division = Base64Coder.encode(tt[1]);
			} else {
				userName = param_username;
				division = param_division;
			}

			// 用HttpClient去模拟post请求登入FOA
			RequestConfig requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD_STRICT).build();
			// A new client is built on every call, so cookies kept between calls live only in
			// cookieMap.
			CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("username", userName);
			jsonParam.put("division", division);
			StringEntity entity = new StringEntity(jsonParam.toString(), "utf-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");

			HttpPost post = new HttpPost(loginUrl);
			post.setEntity(entity);

			httpResponse = httpClient.execute(post);
			// The login body has CRLF removed and is parsed as JSON. A non-JSON reply throws, and
			// its parse message is returned.
			String retString = printResponse(httpResponse);
			JSONObject js = new JSONObject(retString);

			if (action.equals("data")) {
				HttpGet g = new HttpGet(dataUrl);
				// setCookie returns null when the login reply has no Set-Cookie header.
				String c = setCookie(httpResponse);
				g.setHeader("Cookie", c);
				// getString with a default yields "" when the login JSON has no Cookie field.
				g.setHeader("Cookie", js.getString("Cookie", ""));
				CloseableHttpResponse r = httpClient.execute(g);
				// The body is decoded with the entity's charset or the library default, and is
				// also echoed to standard output.
				String content = EntityUtils.toString(r.getEntity());
				System.out.println(content);
				return content;
			} else {
				// The Cookie field must be exactly "name=value". For example "SID=abc" splits into
				// ["SID","abc"]. An empty field or a value containing another "=" gives a
				// different length and throws.
				String[] t = js.getString("Cookie", "").split("=");
				if (t.length != 2) {
					throw new Exception("令牌数据不对");
				}
				Cookie ck = new Cookie(t[0], t[1]);
				ck.setDomain("aa");
				ck.setSecure(false);
				ck.setPath("/");
				ck.setVersion(0);
				ck.setMaxAge(3600 * 24 * 365);
				// Only the link to the data URL is returned. The browser follows it with its own
				// cookies.
				return "<a href='" + dataUrl + "'>go</a>";
			}
		} catch (Exception e) {
			// getMessage can be null for some exceptions, e.g. a NullPointerException, so callers
			// may receive null.
			return e.getMessage();
		}
	}

	/**
	 * 读取返回结果
	 * 
	 * @param httpResponse
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public static String printResponse(HttpResponse httpResponse) throws ParseException, IOException {
		// 获取响应消息实体
		HttpEntity entity = httpResponse.getEntity();
		// 判断响应实体是否为空
		if (entity != null) {
			// The whole entity is read into memory. Only "\r\n" pairs are removed, and lone "\n"
			// characters stay. A response with no entity gives "".
			String responseString = EntityUtils.toString(entity);
			String ret = responseString.replace("\r\n", "");
			return ret;
		}
		return "";
	}

	/**
	 * Static, so cookies from every earlier response, across all requests and users, stay here and
	 * are included in later headers. The map only grows by new names.
	 */
	public static Map<String, String> cookieMap = new HashMap<String, String>(64);

	// 把响应中的Set-Cookie合并到cookieMap，并拼成Cookie请求头的值
	public static String setCookie(HttpResponse httpResponse) {
		System.out.println("----setCookieStore");
		// Several Set-Cookie headers are joined with ";" and split again. Attributes such as
		// "Path=/" or "HttpOnly" therefore become entries of their own, e.g. "SID=abc; Path=/"
		// stores keys SID and Path.
		Header headers[] = httpResponse.getHeaders("Set-Cookie");
		if (headers == null || headers.length == 0) {
			System.out.println("----there are no cookies");
			return null;
		}
		String cookie = "";
		for (int i = 0; i < headers.length; i++) {
			cookie += headers[i].getValue();
			if (i != headers.length - 1) {
				cookie += ";";
			}
		}
		String[] cookies = cookie.split(";");

		for (String c : cookies) {
			c = c.trim();
			if (cookieMap.containsKey((c.split("=")[0]))) {
				cookieMap.remove((c.split("=")[0]));
			}
			// A piece with no "=" stores "". A piece with one "=" stores the part after it. With
			// more, everything after the first "=" is kept, e.g. "t=a=b" stores "a=b".
			cookieMap.put(c.split("=")[0], c.split("=").length == 1 ? "" : c.split("=").length == 2 ? c.split("=")[1] : c.split("=", 2)[1]);
		}
		System.out.println("----setCookieStore success");
		String cookiesTmp = "";
		// Entries follow HashMap iteration order, not arrival order.
		for (String key : cookieMap.keySet()) {
			cookiesTmp = cookiesTmp + key + "=" + cookieMap.get(key) + ";";
		}
		// Drops the trailing ";". The map is non-empty here, because at least one entry was just
		// put.
		return cookiesTmp.substring(0, cookiesTmp.length() - 1);
	}
}
