/*
 * Stand-in for org.gnu.stealthp.rsslib.RSSItem of the RSSLib library (not served): one item of an
 * RSS feed as RSSHandler read it. Fields the feed did not have are "".
 */
package org.gnu.stealthp.rsslib;

public class RSSItem {

	String title = "";
	String link = "";
	String description = "";
	String author = "";
	String pubDate = "";

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	/** The date as the feed wrote it (pubDate, dc:date, or Atom's published / updated). */
	public String getPubDate() {
		return pubDate;
	}

	public String toString() {
		return title;
	}
}
