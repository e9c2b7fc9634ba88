/*
 * Stand-in for org.json.XML (toJSONObject only): turns XML text into a JSONObject. The text is
 * parsed by the JDK's SAX parser. Each element becomes a key of its parent; attributes and child
 * elements become keys of the element; an element repeated under one parent becomes a JSONArray;
 * an element with only text becomes that text, and text beside attributes or children is kept
 * under "content". Values that read as true/false or as a plain number become Boolean / number.
 */
package org.json;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XML {

	private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]{0,17})");
	private static final Pattern DECIMAL = Pattern.compile("-?(0|[1-9][0-9]*)\\.[0-9]+");

	public static JSONObject toJSONObject(String xml) {
		final JSONObject top = new JSONObject();
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(false);
			f.setValidating(false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser p = f.newSAXParser();
			p.parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				final ArrayDeque<JSONObject> objects = new ArrayDeque<JSONObject>();
				final ArrayDeque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

				public void startElement(String uri, String localName, String qName, Attributes atts) {
					JSONObject o = new JSONObject();
					for (int i = 0; i < atts.getLength(); i++)
						accumulate(o, atts.getQName(i), typed(atts.getValue(i)));
					objects.push(o);
					texts.push(new StringBuilder());
				}

				public void characters(char[] ch, int start, int length) {
					if (!texts.isEmpty())
						texts.peek().append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) {
					JSONObject o = objects.pop();
					String text = texts.pop().toString().trim();
					Object value;
					if (o.length() == 0) {
						value = typed(text);
					} else {
						if (text.length() > 0)
							accumulate(o, "content", typed(text));
						value = o;
					}
					accumulate(objects.isEmpty() ? top : objects.peek(), qName, value);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return top;
	}

	private static void accumulate(JSONObject o, String key, Object value) {
		Object old = o.getMap().get(key);
		if (old == null) {
			o.put(key, value);
		} else if (old instanceof JSONArray) {
			((JSONArray) old).put(value);
		} else {
			JSONArray a = new JSONArray();
			a.put(old);
			a.put(value);
			o.put(key, a);
		}
	}

	/** true/false and numbers that print back the same become Boolean / number; the rest stays text. */
	private static Object typed(String s) {
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		if (INTEGER.matcher(s).matches())
			return JSONObject.number(s);
		if (DECIMAL.matcher(s).matches()) {
			Double d = Double.valueOf(s);
			if (d.toString().equals(s))
				return d;
		}
		return s;
	}
}
