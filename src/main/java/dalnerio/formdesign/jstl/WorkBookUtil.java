/*
 * Reads ui.xml under the given directory with the kXML parser and returns a JSON array holding one
 * {guid, name} object for each worksheet element got from the root.
 */
package dalnerio.formdesign.jstl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.util.FF;

/**
 * 工作簿工具
 *
 */
public class WorkBookUtil {

	/**
	 * 解析UI，获得里面的工作表
	 */
	public static JSONArray getWorkSheetsFromUI(String path) throws Exception {
		JSONArray ja = new JSONArray();
		
		byte[] ui = FF.readBytesFromFile(path + "/ui.xml");
		KXML xml = KXML.newInstance(ui);
		Document document = new Document();
		document.parse(xml);

		Element root = document.getRootElement();
		// A document without a root element yields an empty array rather than an error. Missing
		// guid or name attributes become empty strings.
		if (root == null)
			return ja;

		Element[] sheets = root.getElements("worksheet");

		for (int si = 0; si < sheets.length; si++) {
			Element sheet = sheets[si];
			String guid = sheet.getAttributeValue("guid", "");
			String name = sheet.getAttributeValue("name", "");
			JSONObject js = new JSONObject();
			js.put("guid", guid);
			js.put("name", name);
			ja.put(js);
		}

		return ja;
	}
	
}
