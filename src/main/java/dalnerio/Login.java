package dalnerio;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * Logs a user in. The servlet takes username, password and (when the system asks for one)
 * certcode, and answers &lt;ok&gt;true&lt;/ok&gt; or &lt;ok&gt;false&lt;/ok&gt;&lt;error&gt;reason&lt;/error&gt;.
 */
public class Login extends HttpServlet {

	private static final String CONTENT_TYPE = "text/html;charset=UTF-8";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		String name = FF.GetStringFromRequest(req, "username", "").trim();
		String password = FF.GetStringFromRequest(req, "password", "");
		String certCode = FF.GetStringFromRequest(req, "certcode", "");
		String error;
		if (FF.getIntFromMap(System_BaseInfo.getInstance(req).GlobalConfig, "loginneedvalidatecode", 0) == 1
				&& certCode.equals(""))
			error = "验证码错误";
		else
			error = Validate(name, password, password, req, res, getServletContext(), certCode);
		res.setContentType(CONTENT_TYPE);
		PrintWriter out = res.getWriter();
		out.write(error.equals("") ? "<ok>true</ok>" : "<ok>false</ok><error>" + error + "</error>");
		out.flush();
	}

	/**
	 * Checks name with password (or, if that fails, with password2: the same password in its
	 * other form, plain or MD5), and, when validateCode is given, that it is the code kept in the
	 * session as certCode. On success the User is put into the session as "user".
	 * 
	 * @return "" when logged in, else the reason
	 */
	public static String Validate(String name, String password, String password2, HttpServletRequest request,
			HttpServletResponse response, ServletContext sc, String validateCode) {
		HttpSession session = request.getSession();
		if (validateCode != null && !validateCode.equals("")) {
			Object c = session.getAttribute("certCode");
			if (c == null || !validateCode.equalsIgnoreCase(c.toString()))
				return "验证码错误";
		}
		String error = check(name, password, password2);
		if (!error.equals(""))
			return error;

		int id = User.UserName2ID(name);
		if (sc == null)
			sc = request.getServletContext();
		User user = new User(id, FF.String2Int(User.getUserInfo(name, "unit")), name,
				User.getUserInfo(name, "showname"), FF.String2Int(User.getUserInfo(name, "role_")),
				request.getContextPath(), FF.getAppRealPath(sc, "/"),
				FF.String2Int(User.getUserInfo(name, "allgroup")), User.getUserInfo(name, "email"),
				User.getUserInfo(name, "oa").equals("1"));
		session.setAttribute("user", user);
		session.setMaxInactiveInterval(8 * 60 * 60);
		FF.log(name + "登录，地址：" + request.getRemoteAddr());
		return "";
	}

	/**
	 * Checks name and pwd; the user's row of news_user when they are right, else null.
	 */
	public static DataStore_2 Validate(String name, String pwd, HttpServletRequest request, Connection con) {
		if (!check(name, pwd, "").equals(""))
			return null;
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_user");
		ds.retrieve();
		ds.setFilterBy("id == " + User.UserName2ID(name));
		ds.filter();
		if (ds.getRowCount() == 0)
			return null;
		return ds;
	}

	private static String check(String name, String password, String password2) {
		if (name == null || name.equals(""))
			return "用户不存在";
		LoginValidate lv = new LoginValidate();
		String error = lv.validate(name, password == null ? "" : password);
		if (!error.equals("") && password2 != null && !password2.equals("") && !password2.equals(password)) {
			if (lv.validate(name, password2).equals(""))
				error = "";
		}
		return error;
	}
}
