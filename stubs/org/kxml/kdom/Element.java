/*
 * Stand-in for org.kxml.kdom.Element of the kXML library (not served in this form): an element of
 * a small XML tree with its attributes and children. A child is an Element (type 4) or a text
 * String (type 128), the type numbers the project's code uses.
 */
package org.kxml.kdom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.kxml.Attribute;
import org.kxml.io.XmlWriter;

public class Element {

	static final int ELEMENT = 4;
	static final int TEXT = 128;

	private String name;
	private final Vector<Attribute> attributes = new Vector<Attribute>();
	private final ArrayList<Object> children = new ArrayList<Object>();

	public Element() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// ------------------------------------------------------------------ attributes

	/** The element's own attribute list. */
	public Vector<Attribute> getAttributes() {
		return attributes;
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public Attribute getAttribute(int index) {
		return attributes.get(index);
	}

	private int indexOfAttribute(String attrName) {
		for (int i = 0; i < attributes.size(); i++) {
			if (attributes.get(i).getName().equals(attrName))
				return i;
		}
		return -1;
	}

	/** Adds the attribute, or replaces the one of the same name. */
	public void setAttribute(Attribute attr) {
		int i = indexOfAttribute(attr.getName());
		if (i >= 0)
			attributes.set(i, attr);
		else
			attributes.add(attr);
	}

	/** Sets an attribute; a null value removes it. */
	public void setValue(String attrName, String value) {
		if (value == null) {
			int i = indexOfAttribute(attrName);
			if (i >= 0)
				attributes.remove(i);
			return;
		}
		setAttribute(new Attribute(attrName, value));
	}

	/** The attribute's value, or null when the element has no such attribute. */
	public String getValue(String attrName) {
		int i = indexOfAttribute(attrName);
		return i < 0 ? null : attributes.get(i).getValue();
	}

	public String getValueDefault(String attrName, String defaultValue) {
		String v = getValue(attrName);
		return v == null ? defaultValue : v;
	}

	public String getAttributeValue(String attrName, String defaultValue) {
		return getValueDefault(attrName, defaultValue);
	}

	/** true / false (also 1 / 0, yes / no); defaultValue when missing or neither. */
	public boolean getAttributeValue(String attrName, boolean defaultValue) {
		String v = getValue(attrName);
		if (v == null)
			return defaultValue;
		v = v.trim();
		if (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equals("0") || v.equalsIgnoreCase("no"))
			return false;
		return defaultValue;
	}

	/** The value as a whole number; defaultValue when missing or not a number. */
	public int getAttributeValue(String attrName, int defaultValue) {
		String v = getValue(attrName);
		if (v == null)
			return defaultValue;
		v = v.trim();
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
		}
		try {
			return (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// ------------------------------------------------------------------ children

	public int getChildCount() {
		return children.size();
	}

	/** The child at index: an Element or a text String. */
	public Object getChild(int index) {
		return children.get(index);
	}

	/** 4 for an element child, 128 for a text child. */
	public int getType(int index) {
		return children.get(index) instanceof Element ? ELEMENT : TEXT;
	}

	public Element getElement(int index) {
		return (Element) children.get(index);
	}

	/** The text of the child at index, or null when that child is an element. */
	public String getText(int index) {
		Object c = children.get(index);
		return c instanceof Element ? null : (String) c;
	}

	/** The element's own text children joined; "" when it has none. */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (Object c : children) {
			if (!(c instanceof Element))
				sb.append(c);
		}
		return sb.toString();
	}

	/** The first child element of that name, or null. */
	public Element getElement(String childName) {
		for (Object c : children) {
			if (c instanceof Element && childName.equals(((Element) c).getName()))
				return (Element) c;
		}
		return null;
	}

	/** All child elements of that name, in order (an empty array when there are none). */
	public Element[] getElements(String childName) {
		ArrayList<Element> l = new ArrayList<Element>();
		for (Object c : children) {
			if (c instanceof Element && childName.equals(((Element) c).getName()))
				l.add((Element) c);
		}
		return l.toArray(new Element[l.size()]);
	}

	/** Appends a child: an Element, or text (type 128). */
	public void addChild(int type, Object child) {
		children.add(child(type, child));
	}

	/** Inserts a child at index. */
	public void addChild(int index, int type, Object child) {
		children.add(index, child(type, child));
	}

	private static Object child(int type, Object child) {
		if (child instanceof Element)
			return child;
		return child == null ? "" : child.toString();
	}

	public void removeChild(int index) {
		children.remove(index);
	}

	/** Writes the element, its attributes and its children. */
	public void write(XmlWriter w) throws IOException {
		w.startTag(name);
		for (Attribute a : attributes)
			w.attribute(a.getName(), a.getValue());
		for (Object c : children) {
			if (c instanceof Element)
				((Element) c).write(w);
			else
				w.text((String) c);
		}
		w.endTag();
	}
}
