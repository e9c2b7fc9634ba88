/*
 * Stand-in for org.kxml.io.XmlWriter of the kXML library (not served in this form): writes an
 * org.kxml.kdom Document / Element tree as XML text straight to the Writer it is given (nothing
 * is held back, so the Writer has the whole text once Document.write returns).
 * writeLegacy(32, text) writes the processing instruction <?text?>; an XML declaration is
 * written only once, so a document that kept its own declaration can follow a written one.
 */
package org.kxml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

public class XmlWriter {

	private static final int PROCESSING_INSTRUCTION = 32;

	private final Writer out;
	private final ArrayDeque<String> open = new ArrayDeque<String>();
	private boolean startTagPending = false;
	private boolean declarationWritten = false;

	public XmlWriter(Writer out) {
		this.out = out;
	}

	public void writeLegacy(int type, String text) throws IOException {
		if (type != PROCESSING_INSTRUCTION)
			throw new IllegalArgumentException("unsupported node type " + type);
		boolean declaration = text.startsWith("xml ") || text.equals("xml");
		if (declaration && declarationWritten)
			return;
		closeStartTag();
		out.write("<?");
		out.write(text);
		out.write("?>");
		if (declaration) {
			declarationWritten = true;
			out.write("\n");
		}
	}

	public void startTag(String name) throws IOException {
		closeStartTag();
		out.write('<');
		out.write(name);
		open.push(name);
		startTagPending = true;
	}

	public void attribute(String name, String value) throws IOException {
		if (!startTagPending)
			throw new IllegalStateException("attribute outside a start tag");
		out.write(' ');
		out.write(name);
		out.write("=\"");
		escape(value, true);
		out.write('"');
	}

	public void text(String text) throws IOException {
		closeStartTag();
		escape(text, false);
	}

	public void endTag() throws IOException {
		String name = open.pop();
		if (startTagPending) {
			out.write("/>");
			startTagPending = false;
		} else {
			out.write("</");
			out.write(name);
			out.write('>');
		}
	}

	private void closeStartTag() throws IOException {
		if (startTagPending) {
			out.write('>');
			startTagPending = false;
		}
	}

	/** Escapes markup characters, and in attributes the line breaks and tabs a parser would flatten. */
	private void escape(String s, boolean inAttribute) throws IOException {
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.write("&amp;");
				break;
			case '<':
				out.write("&lt;");
				break;
			case '>':
				out.write("&gt;");
				break;
			case '"':
				out.write(inAttribute ? "&quot;" : "\"");
				break;
			case '\r':
				out.write("&#13;");
				break;
			case '\n':
				out.write(inAttribute ? "&#10;" : "\n");
				break;
			case '\t':
				out.write(inAttribute ? "&#9;" : "\t");
				break;
			default:
				out.write(c);
			}
		}
	}
}
