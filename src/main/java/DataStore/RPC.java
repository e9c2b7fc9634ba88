/*
 * Base servlet for the JSON calls under DataStore. GET answers with a fixed text. POST rejects
 * callers whose user id is negative or whose referer header is missing or empty, reads the whole
 * request body as UTF-8 JSON and hands it to execute, which subclasses override. Any exception
 * along the way, including one thrown from execute, becomes a reply of success false carrying the
 * exception message.
 */
package DataStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

class RPC extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write("welcome");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject ret = null;
		try {
			User user = User.getUserFromRequest(request); // 用户号为负数表示未登录用户
			if (user.getId() < 0) {
				throw new Exception("未登录用户禁止执行本功能");
			}
			String referer = request.getHeader("referer");
			if (referer == null) {
				throw new Exception("没有 referer，禁止调用");
			}
			if (referer.equals("")) {
				throw new Exception("没有 referer，禁止调用");
			}

			// A referer with no '?' makes indexOf return -1, so substring throws and the caller
			// receives the failure reply.
			String qs = referer.substring(referer.indexOf("?"));
			String randomToken = FF.GetStringFromQueryString(request, referer, "id", "", "UTF-8");

			// Later checks win over earlier ones; a referer containing /dialog.jsp takes its type
			// from the query string, defaulting to design.
			String type = "design";
			if (referer.indexOf("/report.jsp") > 0) {
				type = "report";
			}
			if (referer.indexOf("/billlist.jsp") > 0) {
				type = "billlist";
			}
			if (referer.indexOf("/billedit.jsp") > 0) {
				type = "bill";
			}
			if (referer.indexOf("/dialog.jsp") > 0) {
				type = FF.GetStringFromQueryString(request, referer, "type", "design", "UTF-8");
			}

			InputStream in = request.getInputStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// Reads the body in 4096-byte chunks until read returns -1.
			byte b[] = new byte[4096];
			while (true) {
				int len = in.read(b);
				if (len == -1)
					break;
				bao.write(b, 0, len);
			}
			bao.flush();
			bao.close();
			in.close();

			String html = bao.toString("UTF-8");

			// A body that is not a JSON object throws here and ends in the failure reply.
			JSONObject parm = new JSONObject(html);
			ret = this.execute(request, response, parm);
		} catch (Exception e) {
			ret = new JSONObject();
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(ret.toString());
	}

	/**
	 * doPost writes the result with toString, so overrides must return a non-null object.
	 */
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response, JSONObject parm) throws ServletException, IOException {
		return null;
	}
}
