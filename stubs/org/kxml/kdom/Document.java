/*
 * Stand-in for org.kxml.kdom.Document of the kXML library (not served in this form): the top of
 * a small XML tree. parse(KXML) takes the tree a KXML parser read (and the XML declaration, when
 * the text had one, so writing the document back keeps it); write(XmlWriter) writes it out.
 */
package org.kxml.kdom;

import java.io.IOException;
import java.util.ArrayList;

import org.kxml.io.XmlWriter;
import org.kxml.parser.KXML;

public class Document {

	private String declaration;
	private final ArrayList<Element> children = new ArrayList<Element>();

	public Document() {
	}

	/** Takes what the parser read; fails when the text was not well-formed XML. */
	public void parse(KXML parser) {
		Element root = parser.takeRoot();
		if (parser.getDeclaration() != null)
			declaration = parser.getDeclaration();
		children.add(root);
	}

	/** Adds a top-level element (the root element of a new document). */
	public void addChild(int type, Element child) {
		children.add(child);
	}

	/** The first top-level element, or null for an empty document. */
	public Element getRootElement() {
		return children.isEmpty() ? null : children.get(0);
	}

	public void write(XmlWriter w) throws IOException {
		if (declaration != null)
			w.writeLegacy(32, declaration);
		for (Element e : children)
			e.write(w);
	}
}
