/*
 * Fetches up to ten recent notices from the FOA service through FOALogin and renders them with a
 * FreeMarker template read from the application's template folder. The notices list is exposed to
 * the template as "noticeslist". Any error returns its message as the output.
 */
package foa;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.StringTemplateLoader;
import dalnerio.util.FF;

public class FOA_notices {
	public static String getNotices(HttpServletRequest req) {
		String freemakerTemplate = FF.ReadFile(System_BaseInfo.AppRoot + "/template/foa_notices.txt");
		// If foa returns an error message instead of JSON, the parse below fails and that parse
		// message is returned.
		String s = FOALogin.foa(req, "foa/xml/list/!txnotice/notices?num=10", "data");
		int count = 10;
		try {

			JSONObject js = new JSONObject(s);
			JSONArray ja = js.getJSONArray("element");
			if (ja == null) {
				return "";
			}
			ArrayList<Object> list = new ArrayList<>();
			Map<String, Object> root = new HashMap<>();
			root.put("noticeslist", list);
			// Math.min keeps the loop within both the cap and the array, e.g. 4 notices give 4
			// items and 25 give 10.
			for (int i = 0; i < Math.min(count, ja.length()); i++) {
				JSONObject one = ja.getJSONObject(i);
				list.add(FF.json2map(one));
			}
			Configuration cfg = new Configuration();
			cfg.setTemplateLoader(new StringTemplateLoader(freemakerTemplate));
			cfg.setDefaultEncoding("UTF-8");
			Template t = cfg.getTemplate("");
			StringWriter out = new StringWriter();
			FF.checkNullObjectOfMap(root);
			t.process(root, out);
			return out.toString();

		} catch (Exception e) {
			return e.getMessage();
		}

	}

}
