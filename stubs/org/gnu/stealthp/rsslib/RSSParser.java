/*
 * Stand-in for org.gnu.stealthp.rsslib.RSSParser of the RSSLib library (not served): reads the
 * feed at a URL (http:, file: ...) with the JDK's SAX parser into the given RSSHandler. No DTD a
 * feed names is fetched.
 */
package org.gnu.stealthp.rsslib;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RSSParser {

	public static void parseXmlFile(URL url, RSSHandler handler, boolean validate) throws Exception {
		handler.reset();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(false);
		f.setValidating(validate);
		SAXParser p = f.newSAXParser();
		p.getXMLReader().setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		InputStream in = url.openStream();
		try {
			InputSource src = new InputSource(in);
			src.setSystemId(url.toString());
			p.getXMLReader().setContentHandler(handler);
			p.getXMLReader().setErrorHandler(handler);
			p.getXMLReader().parse(src);
		} finally {
			in.close();
		}
	}
}
