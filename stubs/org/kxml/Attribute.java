/*
 * Stand-in for org.kxml.Attribute of the kXML library (not served in this form): one name="value"
 * attribute of an org.kxml.kdom.Element.
 */
package org.kxml;

public class Attribute {

	private final String name;
	private final String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=\"" + value + "\"";
	}
}
