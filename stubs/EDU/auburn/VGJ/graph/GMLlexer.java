/*
 * Stands in for EDU.auburn.VGJ.graph.GMLlexer of the VGJ graph library (not served): splits GML
 * (Graph Modelling Language) text, the form a flow diagram is stored in, into its tokens: keys,
 * integers, reals, "strings" and the brackets of lists. '#' starts a comment to the end of the
 * line. The bytes are read in the platform charset, the one String.getBytes() wrote them in.
 */
package EDU.auburn.VGJ.graph;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class GMLlexer {
	public static final int EOF = 0;
	public static final int KEY = 1;
	public static final int INTEGER = 2;
	public static final int REAL = 3;
	public static final int STRING = 4;
	public static final int LIST_OPEN = 5;
	public static final int LIST_CLOSE = 6;

	private final PushbackReader in;
	private int line = 1;
	private String text = "";

	public GMLlexer(InputStream stream) {
		this(new InputStreamReader(stream, Charset.defaultCharset()));
	}

	public GMLlexer(Reader reader) {
		in = new PushbackReader(reader, 2);
	}

	/** The line the last token ended on. */
	public int line() {
		return line;
	}

	/** The text of the last token; a string without its quotes, its &quot; and &amp; decoded. */
	public String text() {
		return text;
	}

	public int nextToken() throws IOException {
		int c = in.read();
		while (true) {
			while (c >= 0 && Character.isWhitespace(c)) {
				if (c == '\n') line++;
				c = in.read();
			}
			if (c != '#') break;
			while (c >= 0 && c != '\n') c = in.read();
		}
		if (c < 0) {
			text = "";
			return EOF;
		}
		if (c == '[') {
			text = "[";
			return LIST_OPEN;
		}
		if (c == ']') {
			text = "]";
			return LIST_CLOSE;
		}
		StringBuilder sb = new StringBuilder();
		if (c == '"') {
			c = in.read();
			while (c >= 0 && c != '"') {
				if (c == '\n') line++;
				sb.append((char) c);
				c = in.read();
			}
			if (c < 0) throw new IOException("GML: string not closed at line " + line);
			text = sb.toString().replace("&quot;", "\"").replace("&amp;", "&");
			return STRING;
		}
		if (Character.isLetter(c) || c == '_') {
			while (c >= 0 && (Character.isLetterOrDigit(c) || c == '_')) {
				sb.append((char) c);
				c = in.read();
			}
			if (c >= 0) in.unread(c);
			text = sb.toString();
			return KEY;
		}
		if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
			while (c >= 0 && (Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E')) {
				sb.append((char) c);
				c = in.read();
			}
			if (c >= 0) in.unread(c);
			text = sb.toString();
			try {
				Integer.parseInt(text);
				return INTEGER;
			} catch (NumberFormatException e) {
				try {
					Double.parseDouble(text);
					return REAL;
				} catch (NumberFormatException e2) {
					throw new IOException("GML: bad number " + text + " at line " + line);
				}
			}
		}
		throw new IOException("GML: unexpected '" + (char) c + "' at line " + line);
	}
}
