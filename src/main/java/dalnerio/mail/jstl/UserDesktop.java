/*
 * Builds the logged-in user's desktop HTML. It takes a pooled connection and hands it to the news
 * home body builder with the user's unit, id and the "user" mode.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.news.jstl.NewsHome;

public class UserDesktop {
	public String HTML;
	public UserDesktop(HttpServletRequest req) {
		User user = (User) req.getSession().getAttribute("user");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			HTML = NewsHome.$BuildMainBodyHTML(req,con,user,user.getUnit(),0,"user",user.getId());

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
