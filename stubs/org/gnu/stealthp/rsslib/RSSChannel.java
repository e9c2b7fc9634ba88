/*
 * Stand-in for org.gnu.stealthp.rsslib.RSSChannel of the RSSLib library (not served): the channel
 * of one parsed feed, holding its items in feed order.
 */
package org.gnu.stealthp.rsslib;

import java.util.LinkedList;

public class RSSChannel {

	private final LinkedList<RSSItem> items = new LinkedList<RSSItem>();

	public LinkedList<RSSItem> getItems() {
		return items;
	}
}
