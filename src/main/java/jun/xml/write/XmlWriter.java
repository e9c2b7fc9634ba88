package jun.xml.write;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

/**
 * Writes XML to a Writer as a chain of calls: S(name) opens an element, A(name, value) adds an
 * attribute to the element just opened, W(text) writes text, E() closes the element opened last.
 * Everything goes straight to the Writer, so text the caller writes to the same Writer between
 * calls lands in place. A start tag stays open for attributes until the next S, W or E.
 */
public class XmlWriter {

	private final Writer w;
	private final ArrayDeque<String> open = new ArrayDeque<String>();
	private boolean inStartTag = false;

	public XmlWriter(Writer w) {
		this.w = w;
	}

	public XmlWriter S(String name) throws IOException {
		closeStartTag();
		w.write("<" + name);
		open.push(name);
		inStartTag = true;
		return this;
	}

	public XmlWriter A(String name, String value) throws IOException {
		if (!inStartTag)
			throw new IllegalStateException("attribute " + name + " outside a start tag");
		w.write(" " + name + "=\"" + XmlW.escapeXml(value == null ? "" : value) + "\"");
		return this;
	}

	public XmlWriter W(String text) throws IOException {
		closeStartTag();
		if (text != null)
			w.write(XmlW.escapeXml(text));
		return this;
	}

	public XmlWriter E() throws IOException {
		String name = open.pop();
		if (inStartTag) {
			w.write("/>");
			inStartTag = false;
		} else {
			w.write("</" + name + ">");
		}
		return this;
	}

	private void closeStartTag() throws IOException {
		if (inStartTag) {
			w.write(">");
			inStartTag = false;
		}
	}
}
