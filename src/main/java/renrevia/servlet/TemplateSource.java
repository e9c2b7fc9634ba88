/*
 * Servlet at /templateSource that serves an H5 template file as a JavaScript assignment to
 * window.$TemplateConfig, and reports that file's modification time so HttpServlet can answer
 * conditional GETs. Both getVersion and doGet resolve the template id from the type, id and
 * billtype request parameters, map it to a directory with LoadFlowFormConfig.getTemplatePath, and
 * read h5-template.json there.
 */
package renrevia.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

@WebServlet(
		name = "templateSource",
		urlPatterns = {"/templateSource"}
)
public class TemplateSource extends HttpServlet {

	public static String getTemplateId(HttpServletRequest req, String type, String id, int billType) {
		// For these three types, id is either a positive numeric template id used as is, or a code
		// looked up in oa_workbook_template. Other types take template_id from the module config,
		// defaulting to "0".
		if (type.equals("design") || type.equals("dialog") || type.equals("billprint")) {
			if (FF.String2Int(id) > 0) {
				return id;
			} else {
				return FF.GetStringFromSQL("", "select id from oa_workbook_template where code='" + id.replace("'", "''") + "'");
			}
		} else {
			JSONObject config = ModuleConfig.getMobuleConfig(req, type, id, billType);
			return config.getString("template_id", "0");
		}
	}

	public static long getVersion(HttpServletRequest req) {
		String type = FF.GetStringFromRequest(req, "type", "");
		String id = FF.GetStringFromRequest(req, "id", "");
		int billType = FF.GetIntFromRequest(req, "billtype", -999999);

		String templateid = getTemplateId(req, type, id, billType);
		String path = LoadFlowFormConfig.getTemplatePath(req, 1, templateid);
		try {
			File f = new File(path + "/h5-template.json");
			// Returning -1 for a missing or unreadable file makes HttpServlet skip the
			// Last-Modified header and always call doGet.
			if (!f.exists()) return -1;
			return f.lastModified();
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected long getLastModified(HttpServletRequest req) {
		return getVersion(req);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String type = FF.GetStringFromRequest(req, "type", "");
		String id = FF.GetStringFromRequest(req, "id", "");
		int billType = FF.GetIntFromRequest(req, "billtype", -999999);

		String templateid = getTemplateId(req, type, id, billType);
		String path = LoadFlowFormConfig.getTemplatePath(req, 1, templateid);
		String s = FF.ReadFile(path + "/h5-template.json");
		// The file is parsed and re-serialized, so invalid JSON raises an exception instead of
		// being sent.
		JSONObject ret = new JSONObject(s);
		String sret = " window.$TemplateConfig = " + ret.toString();

		req.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html;charset = UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.getOutputStream().write(sret.getBytes("UTF-8"));
	}

}
