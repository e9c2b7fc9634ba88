/*
 * Stand-in for com.norvelia.httpupload4j.Request of the renamed third-party upload library (not
 * served): the form fields of a multipart request, which the servlet request does not show.
 */
package com.norvelia.httpupload4j;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Request {

	private final LinkedHashMap<String, ArrayList<String>> fields = new LinkedHashMap<String, ArrayList<String>>();

	void add(String name, String value) {
		ArrayList<String> l = fields.get(name);
		if (l == null) {
			l = new ArrayList<String>();
			fields.put(name, l);
		}
		l.add(value);
	}

	/** The field's first value, or null when the form had no such field. */
	public String getParameter(String name) {
		ArrayList<String> l = fields.get(name);
		return l == null ? null : l.get(0);
	}
}
