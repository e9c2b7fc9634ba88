package dalnerio;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.util.FF;

/**
 * Base of the servlets whose public methods the browser calls by name (/servlet/&lt;class&gt;).
 *
 * Wire form (GET or POST, form or query parameters, UTF-8):
 *   methodname  the name of the public method to call (the same parameter name ZRPC reads)
 *   p0, p1, ... the arguments in order; the call has as many arguments as there are p0..pN
 *               without a gap. A String parameter gets the text as it is; a HashMap parameter
 *               gets a JSON object text, turned into a map of String values.
 * The method called is the public method of the subclass with that name and that many
 * parameters, all of them String or HashMap. The answer is the String it returns, as
 * text/html;charset=UTF-8 (nothing for null). A call that can not be made, or that throws,
 * answers "&lt;ok&gt;false&lt;/ok&gt;&lt;error&gt;reason&lt;/error&gt;", the form the subclasses use
 * themselves.
 *
 * Before the call, mustLogin(methodname) decides whether a visitor who has not logged in is
 * refused. After it, afterCall(methodname) runs, then log(methodname), which records the call in
 * oa_rpc_log through RemoteScriptingLog; a subclass overrides log to keep its calls out of it.
 * request() and response() give the request and response of the call running on this thread.
 */
public class RemoteScripting extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html;charset=UTF-8";

	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<HttpServletResponse>();
	private static final ThreadLocal<String> currentParameter = new ThreadLocal<String>();

	public HttpServletRequest request() {
		return currentRequest.get();
	}

	public HttpServletResponse response() {
		return currentResponse.get();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		call(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		call(req, res);
	}

	/** true: a visitor who has not logged in may not call this class. */
	public boolean mustLogin() {
		return true;
	}

	public boolean mustLogin(String funcName) {
		return mustLogin();
	}

	/** Runs after each call that did not throw. */
	public void afterCall(String funcName) {
	}

	/** Records a call of funcName in oa_rpc_log. */
	public void log(String funcName) {
		HttpServletRequest req = request();
		if (req == null) {
			FF.log(funcName);
			return;
		}
		HashMap log = new HashMap();
		log.put("address", req.getRemoteAddr());
		log.put("classname", getClass().getName() + "." + funcName);
		String p = currentParameter.get();
		log.put("parameter", p == null ? "" : p);
		log.put("calldate", new Date());
		log.put("username", User.getUserFromRequest(req).getName());
		RemoteScriptingLog.newLog(log);
	}

	public static int getSafeInt(HashMap map, String key) {
		String v = getSafeString(map, key).trim();
		if (v.equals(""))
			return 0;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	public static String getSafeString(HashMap map, String key) {
		if (map == null)
			return "";
		Object v = map.get(key);
		return v == null ? "" : v.toString();
	}

	private void call(HttpServletRequest req, HttpServletResponse res) throws IOException {
		req.setCharacterEncoding("UTF-8");
		String funcName = req.getParameter("methodname");
		if (funcName == null)
			funcName = "";
		ArrayList<String> args = new ArrayList<String>();
		for (String v; (v = req.getParameter("p" + args.size())) != null;)
			args.add(v);

		currentRequest.set(req);
		currentResponse.set(res);
		currentParameter.set(args.toString());
		String ret;
		try {
			ret = invoke(funcName, args);
		} finally {
			currentRequest.remove();
			currentResponse.remove();
			currentParameter.remove();
		}
		res.setContentType(CONTENT_TYPE);
		PrintWriter out = res.getWriter();
		out.write(ret);
		out.flush();
	}

	private String invoke(String funcName, ArrayList<String> args) {
		try {
			Method m = findMethod(funcName, args.size());
			if (m == null)
				throw new Exception(getClass().getName() + "中没有可调用的方法" + htmlText(funcName) + "（" + args.size() + "个参数）");
			if (mustLogin(funcName) && User.getUserFromRequest(request()).getId() == User.UnloginUserID)
				throw new Exception("请先登录");

			Class[] types = m.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				values[i] = types[i] == String.class ? args.get(i) : json2Map(args.get(i));

			Object ret;
			try {
				ret = m.invoke(this, values);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause() == null ? e : e.getCause();
				throw new Exception(t.getMessage() == null ? t.getClass().getName() : t.getMessage());
			}
			afterCall(funcName);
			log(funcName);
			return ret == null ? "" : ret.toString();
		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
	}

	/** The public method of the subclass named funcName with n String or HashMap parameters. */
	private Method findMethod(String funcName, int n) {
		if (funcName.equals("log") || funcName.equals("mustLogin") || funcName.equals("afterCall"))
			return null;
		Method[] ms = getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			if (!m.getName().equals(funcName) || m.getParameterTypes().length != n)
				continue;
			Class c = m.getDeclaringClass();
			if (c == RemoteScripting.class || !RemoteScripting.class.isAssignableFrom(c))
				continue;
			if (java.lang.reflect.Modifier.isStatic(m.getModifiers()))
				continue;
			boolean ok = true;
			Class[] types = m.getParameterTypes();
			for (int k = 0; k < types.length; k++)
				if (types[k] != String.class && !types[k].isAssignableFrom(LinkedHashMap.class))
					ok = false;
			if (ok)
				return m;
		}
		return null;
	}

	private static HashMap json2Map(String text) {
		LinkedHashMap map = new LinkedHashMap();
		if (text == null || text.trim().equals(""))
			return map;
		JSONObject js = new JSONObject(text);
		for (Iterator it = js.keys(); it.hasNext();) {
			String k = it.next().toString();
			Object v = js.get(k);
			map.put(k, v == null ? "" : v.toString());
		}
		return map;
	}

	private static String htmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
