/*
 * Escapes the five XML special characters on output and reverses the named and numeric entities on
 * input, in one left-to-right pass; null input returns null.
 */
package jun.xml.write;

/**
 * XML text escaping: escapeXml turns &amp; &lt; &gt; &quot; &apos; characters into entities,
 * unescapeXml turns those entities and numeric character references (&#65; &#x41;) back.
 */
public class XmlW {

	public static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescapeXml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			// A ';' counts as an entity's end only if it lies within ten characters of the '&';
			// otherwise the '&' is copied and scanning goes on from the next character.
			if (semi < 0 || semi - i > 10) {
				sb.append(c);
				i++;
				continue;
			}
			String ent = s.substring(i + 1, semi);
			String rep = null;
			if (ent.equals("amp"))
				rep = "&";
			else if (ent.equals("lt"))
				rep = "<";
			else if (ent.equals("gt"))
				rep = ">";
			else if (ent.equals("quot"))
				rep = "\"";
			else if (ent.equals("apos"))
				rep = "'";
			else if (ent.startsWith("#")) {
				try {
					// "#x41" is read as hex and "#65" as decimal, and both give "A"; a bad number
					// or a code point out of range throws, is caught, and the text stays as
					// written.
					int cp = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16)
							: Integer.parseInt(ent.substring(1));
					rep = new String(Character.toChars(cp));
				} catch (IllegalArgumentException e) {
				}
			}
			if (rep == null) {
				sb.append(c);
				i++;
			} else {
				sb.append(rep);
				// Scanning resumes after the ';', so output is never read again: "&amp;lt;"
				// becomes "&lt;", not "<".
				i = semi + 1;
			}
		}
		return sb.toString();
	}
}
