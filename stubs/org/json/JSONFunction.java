/*
 * Stand-in for org.json.JSONFunction of the modified org.json this project uses: a value that is
 * written into JSON text as it is, without quotes, so a grid column can carry a script function
 * name (renderer: myRenderer) to the browser. An empty one is written as null, so the text stays
 * valid.
 */
package org.json;

public class JSONFunction {

	private final String source;

	public JSONFunction(String source) {
		this.source = source == null ? "" : source;
	}

	public String toString() {
		return source.trim().length() == 0 ? "null" : source;
	}
}
