/*
 * Stand-in for org.gnu.stealthp.rsslib.RSSHandler of the RSSLib library (not served): a SAX
 * handler that collects the items of an RSS 0.9x / 1.0 (RDF) / 2.0 feed, and Atom entries, into
 * an RSSChannel. Each parse (RSSParser.parseXmlFile) starts a new channel, so one handler can read
 * several feeds one after another; before any parse, and after a failed one, the channel is empty.
 */
package org.gnu.stealthp.rsslib;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {

	private RSSChannel channel = new RSSChannel();
	private RSSItem item;
	private final StringBuilder text = new StringBuilder();
	private int authorDepth = 0;

	public RSSChannel getRSSChannel() {
		return channel;
	}

	void reset() {
		channel = new RSSChannel();
		item = null;
		authorDepth = 0;
		text.setLength(0);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String n = local(qName);
		text.setLength(0);
		if (n.equals("item") || n.equals("entry")) {
			item = new RSSItem();
			return;
		}
		if (item == null)
			return;
		if (n.equals("author"))
			authorDepth++;
		// Atom: <link rel="alternate" href="..."/>
		if (n.equals("link") && atts.getValue("href") != null) {
			String rel = atts.getValue("rel");
			if (item.link.length() == 0 || "alternate".equals(rel))
				item.link = atts.getValue("href").trim();
		}
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		String n = local(qName);
		String t = text.toString().trim();
		text.setLength(0);
		if (item == null)
			return;
		if (n.equals("item") || n.equals("entry")) {
			channel.getItems().add(item);
			item = null;
		} else if (n.equals("title")) {
			item.title = t;
		} else if (n.equals("link")) {
			if (t.length() > 0)
				item.link = t;
		} else if (n.equals("description") || n.equals("summary")) {
			item.description = t;
		} else if (n.equals("content") || n.equals("encoded")) {
			if (item.description.length() == 0)
				item.description = t;
		} else if (n.equals("author")) {
			authorDepth--;
			if (t.length() > 0)
				item.author = t;
		} else if (n.equals("creator") || (n.equals("name") && authorDepth > 0)) {
			if (item.author.length() == 0)
				item.author = t;
		} else if (n.equals("pubDate") || n.equals("date") || n.equals("published")) {
			item.pubDate = t;
		} else if (n.equals("updated")) {
			if (item.pubDate.length() == 0)
				item.pubDate = t;
		}
	}

	private static String local(String qName) {
		int p = qName.indexOf(':');
		return p < 0 ? qName : qName.substring(p + 1);
	}
}
