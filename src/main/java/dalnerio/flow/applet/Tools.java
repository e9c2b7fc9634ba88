/*
 * Static helpers for the form client: parsing the submit-target text into a map of step guid to
 * user ids and days, colour and number parsing, MD5 hex digests, window placement, and a small
 * JSON-to-XML writer. json2xml walks the JSON tree through the recursive appendXML, while xml2json
 * delegates to org.json's XML class.
 */
package dalnerio.flow.applet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class Tools {

	/**
	 * 解析递交目标 "步骤guid,用户id[,用户id...][;天数] 步骤guid,用户id;天数 ..."（各项以空白分开）：
	 * 步骤guid 对应 {userlist: Integer 的 ArrayList, needdays: 天数文字，缺省 "0"}，同一步骤的多项合并。
	 */
	public static HashMap BuildNodeUserListMap(String list) {
		HashMap ret = new HashMap();
		if (list == null)
			return ret;
		// Items are separated by spaces, tabs or line breaks, so no item can itself contain
		// whitespace.
		StringTokenizer stk = new StringTokenizer(list, " \t\r\n");
		while (stk.hasMoreTokens()) {
			String one = stk.nextToken().trim();
			if (one.length() == 0)
				continue;
			String days = "0";
			int p = one.indexOf(';');
			// Example: "g1,3,5;2 g1,5,7" gives g1 with userlist [3, 5, 7] and needdays "2". The
			// second item adds only user 7, and its own day text is ignored because needdays is
			// set only when the step is first seen.
			if (p >= 0) {
				days = one.substring(p + 1).trim();
				one = one.substring(0, p);
				if (days.length() == 0)
					days = "0";
			}
			String[] t = one.split(",");
			String guid = t[0].trim();
			if (guid.length() == 0)
				continue;
			HashMap node = (HashMap) ret.get(guid);
			if (node == null) {
				node = new HashMap();
				node.put("userlist", new ArrayList());
				node.put("needdays", days);
				ret.put(guid, node);
			}
			ArrayList users = (ArrayList) node.get("userlist");
			for (int i = 1; i < t.length; i++) {
				String u = t[i].trim();
				if (u.length() == 0)
					continue;
				// User ids go through String2Int, so "4.0" counts as 4 and a non-number becomes 0;
				// contains keeps each id once per step.
				Integer id = Integer.valueOf(String2Int(u));
				if (!users.contains(id))
					users.add(id);
			}
		}
		return ret;
	}

	/** "0xRRGGBB"、"#RRGGBB" 或 "RRGGBB" 转为颜色，转不了时为黑色。 */
	public static Color Hex2Color(String s) {
		if (s == null)
			return Color.black;
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		else if (s.startsWith("#"))
			s = s.substring(1);
		try {
			// The remaining text is parsed as base 16, so "#FF8000" gives red 255, green 128, blue
			// 0. Any parse failure, including an empty string, falls to black.
			return new Color(Integer.parseInt(s, 16));
		} catch (Exception e) {
			return Color.black;
		}
	}

	/** MD5 摘要（小写十六进制），字符串按 charset 转为字节。 */
	public static String MD5(String s, String charset) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(
					(s == null ? "" : s).getBytes(charset == null || charset.length() == 0 ? "UTF-8" : charset));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < b.length; i++) {
				// Each byte gives two hex digits, high nibble first. The & 0xF masks away the sign
				// extension of negative bytes, so byte -1 becomes "ff".
				sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void MoveToScreenCenter(java.awt.Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = w.getSize();
		// Math.max keeps the window's top-left corner on the screen when the window is larger than
		// the screen.
		w.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}

	public static void ShowInfo(java.awt.Component parent, String info) {
		JOptionPane.showMessageDialog(parent, info);
	}

	public static int String2Int(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		try {
			// Integers parse directly. Otherwise a decimal is truncated toward zero, so "12.7"
			// gives 12 and "-3.9" gives -3; anything unparsable gives 0.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/** 把存放在 XML 中的 &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;amp; 还原为字符。 */
	public static String replaceEscapeChar(String s) {
		if (s == null)
			return "";
		// &amp; is replaced last, so "&amp;lt;" becomes the literal text "&lt;" and is not turned
		// into "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** XML 文字转为 JSON 文字：每个元素成为其父对象的一个键（见 org.json.XML）。 */
	public static String xml2json(String xml) {
		return XML.toJSONObject(xml).toString();
	}

	/** JSON 文字转为 XML：每个键成为一个元素，数组成为同名的多个元素。 */
	public static String json2xml(String json) {
		StringBuilder sb = new StringBuilder();
		String t = json == null ? "" : json.trim();
		// A top-level array becomes repeated <array> elements, while a top-level object is written
		// without a wrapping element.
		if (t.startsWith("["))
			appendXML(sb, "array", new JSONArray(t));
		else
			appendXML(sb, null, new JSONObject(t));
		return sb.toString();
	}

	private static void appendXML(StringBuilder sb, String name, Object v) {
		// Array items repeat the enclosing name, so {"a":[1,2]} becomes <a>1</a><a>2</a>; nested
		// arrays flatten into the same name.
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++)
				appendXML(sb, name, a.get(i));
			return;
		}
		// The name is null only at the top level of an object, which is why the outermost keys
		// appear without a root tag.
		if (name != null)
			sb.append('<').append(name).append('>');
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (Iterator it = o.keys(); it.hasNext();) {
				String k = (String) it.next();
				appendXML(sb, k, o.get(k));
			}
		} else if (v != null) {
			// & is escaped before < and >, so the entities added by the later replacements are not
			// escaped twice.
			sb.append(v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		if (name != null)
			sb.append("</").append(name).append('>');
	}
}
