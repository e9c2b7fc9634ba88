/*
 * Stand-in for org.kxml.parser.KXML of the kXML library (not served in this form): reads XML text
 * (bytes, read in the encoding their XML declaration names, UTF-8 otherwise; or a String) with
 * the JDK's SAX parser into the small org.kxml.kdom tree that Document.parse takes.
 * Text that is only white space between elements is dropped, as are comments. No DTD or other
 * outside file is read; the HTML character entities (&nbsp; ...) are declared for the parser, so
 * XHTML fragments parse. newInstance keeps a parse error until Document.parse, which throws it;
 * newInstanceDontCatchException throws it at once.
 */
package org.kxml.parser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.kxml.Attribute;
import org.kxml.kdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;

public class KXML {

	private static final Pattern DECLARATION = Pattern.compile("^\\s*<\\?(xml\\s[^?]*)\\?>");
	private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml\\s[^?]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

	private Element root;
	private String declaration;
	private Exception error;

	private KXML() {
	}

	public static KXML newInstance(byte[] b) {
		KXML x = new KXML();
		try {
			x.read(b);
		} catch (Exception e) {
			x.error = e;
		}
		return x;
	}

	public static KXML newInstance(String s) {
		KXML x = new KXML();
		try {
			x.read(s);
		} catch (Exception e) {
			x.error = e;
		}
		return x;
	}

	public static KXML newInstanceDontCatchException(byte[] b) throws Exception {
		KXML x = new KXML();
		x.read(b);
		return x;
	}

	/** The root element read; throws the parse error when the text could not be read. */
	public Element takeRoot() {
		if (error != null)
			throw new RuntimeException("XML parse error: " + error.getMessage(), error);
		return root;
	}

	/** The XML declaration's text (xml version="1.0" ...), or null when the text had none. */
	public String getDeclaration() {
		return declaration;
	}

	private void read(byte[] b) throws Exception {
		if (b == null || b.length == 0)
			throw new IllegalArgumentException("no XML text");
		boolean utf16 = b.length >= 2 && ((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff || (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe);
		if (utf16) {
			parse(new InputSource(new ByteArrayInputStream(b)));
			return;
		}
		int skip = b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf ? 3 : 0;
		Matcher m = ENCODING.matcher(new String(b, skip, Math.min(b.length - skip, 512), StandardCharsets.ISO_8859_1));
		Charset cs = StandardCharsets.UTF_8;
		if (m.find()) {
			try {
				cs = Charset.forName(m.group(1));
			} catch (IllegalArgumentException e) {
				findDeclaration(new String(b, skip, Math.min(b.length - skip, 512), StandardCharsets.ISO_8859_1));
				parse(new InputSource(new ByteArrayInputStream(b)));
				return;
			}
		}
		read(new String(b, skip, b.length - skip, cs));
	}

	private void read(String s) throws Exception {
		if (s == null || s.trim().length() == 0)
			throw new IllegalArgumentException("no XML text");
		if (s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		s = s.stripLeading();
		int at = findDeclaration(s);
		// Without a DOCTYPE of its own, the text gets one that declares the HTML entities.
		if (s.indexOf("<!DOCTYPE") < 0)
			s = s.substring(0, at) + "<!DOCTYPE html [" + HTML_ENTITIES + "]>" + s.substring(at);
		parse(new InputSource(new StringReader(s)));
	}

	/** Keeps the XML declaration; returns where the text after it starts. */
	private int findDeclaration(String head) {
		Matcher m = DECLARATION.matcher(head);
		if (!m.find())
			return 0;
		declaration = m.group(1).trim();
		return m.end();
	}

	private void parse(InputSource in) throws Exception {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(false);
		f.setValidating(false);
		SAXParser p = f.newSAXParser();
		Builder b = new Builder();
		p.parse(in, b);
		if (b.root == null)
			throw new IllegalArgumentException("no root element");
		root = b.root;
	}

	/** Builds the tree from the parser's events. */
	private static class Builder extends DefaultHandler2 {
		Element root;
		final ArrayDeque<Element> open = new ArrayDeque<Element>();
		final StringBuilder text = new StringBuilder();

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			flushText();
			Element e = new Element();
			e.setName(qName);
			for (int i = 0; i < atts.getLength(); i++)
				e.getAttributes().add(new Attribute(atts.getQName(i), atts.getValue(i)));
			if (open.isEmpty())
				root = e;
			else
				open.peek().addChild(4, e);
			open.push(e);
		}

		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) {
			flushText();
			open.pop();
		}

		private void flushText() {
			if (!open.isEmpty() && text.toString().trim().length() > 0)
				open.peek().addChild(128, text.toString());
			text.setLength(0);
		}

		/** No outside file is read: a DTD gives the HTML entities, anything else nothing. */
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
			boolean dtd = "[dtd]".equals(name) || (systemId != null && systemId.toLowerCase().endsWith(".dtd"));
			return new InputSource(new StringReader(dtd ? HTML_ENTITIES : ""));
		}

		public InputSource resolveEntity(String publicId, String systemId) {
			return resolveEntity(null, publicId, null, systemId);
		}
	}

	private static final String HTML_ENTITIES;
	static {
		String[] names = { "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy",
				"ordf", "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro",
				"para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++)
			sb.append("<!ENTITY ").append(names[i]).append(" \"&#").append(160 + i).append(";\">");
		String[][] more = { { "times", "215" }, { "divide", "247" }, { "ensp", "8194" }, { "emsp", "8195" },
				{ "thinsp", "8201" }, { "ndash", "8211" }, { "mdash", "8212" }, { "lsquo", "8216" },
				{ "rsquo", "8217" }, { "sbquo", "8218" }, { "ldquo", "8220" }, { "rdquo", "8221" },
				{ "bdquo", "8222" }, { "dagger", "8224" }, { "Dagger", "8225" }, { "bull", "8226" },
				{ "hellip", "8230" }, { "permil", "8240" }, { "lsaquo", "8249" }, { "rsaquo", "8250" },
				{ "euro", "8364" }, { "trade", "8482" }, { "larr", "8592" }, { "uarr", "8593" },
				{ "rarr", "8594" }, { "darr", "8595" } };
		for (String[] m : more)
			sb.append("<!ENTITY ").append(m[0]).append(" \"&#").append(m[1]).append(";\">");
		HTML_ENTITIES = sb.toString();
	}
}
