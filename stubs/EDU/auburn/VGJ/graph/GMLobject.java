/*
 * Stands in for EDU.auburn.VGJ.graph.GMLobject of the VGJ graph library (not served): one GML
 * key-value pair, whose value is an integer, a real, a string or a list of further pairs. Built
 * from a GMLlexer, it holds the whole file (a list) or, below it, one list.
 */
package EDU.auburn.VGJ.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GMLobject {
	public static final int GMLinteger = 1;
	public static final int GMLreal = 2;
	public static final int GMLlist = 3;
	public static final int GMLstring = 4;

	private final String key;
	private final int type;
	private final Object value;

	private GMLobject(String key, int type, Object value) {
		this.key = key;
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads the pairs of a list from the lexer: the whole input when parent is null, else up to the
	 * ']' that closes the list the parent has just opened.
	 */
	public GMLobject(GMLlexer lexer, GMLobject parent) throws IOException {
		this.key = "";
		this.type = GMLlist;
		this.value = readList(lexer, parent == null);
	}

	private static List<GMLobject> readList(GMLlexer lexer, boolean toEnd) throws IOException {
		List<GMLobject> items = new ArrayList<GMLobject>();
		while (true) {
			int t = lexer.nextToken();
			if (t == GMLlexer.EOF) {
				if (toEnd) return items;
				throw new IOException("GML: list not closed at line " + lexer.line());
			}
			if (t == GMLlexer.LIST_CLOSE) {
				if (!toEnd) return items;
				throw new IOException("GML: ']' without '[' at line " + lexer.line());
			}
			if (t != GMLlexer.KEY) {
				throw new IOException("GML: key expected, found " + lexer.text() + " at line " + lexer.line());
			}
			String k = lexer.text();
			t = lexer.nextToken();
			switch (t) {
			case GMLlexer.INTEGER:
				items.add(new GMLobject(k, GMLinteger, Integer.valueOf(lexer.text())));
				break;
			case GMLlexer.REAL:
				items.add(new GMLobject(k, GMLreal, Double.valueOf(lexer.text())));
				break;
			case GMLlexer.STRING:
				items.add(new GMLobject(k, GMLstring, lexer.text()));
				break;
			case GMLlexer.LIST_OPEN:
				items.add(new GMLobject(k, GMLlist, readList(lexer, false)));
				break;
			default:
				throw new IOException("GML: value of " + k + " expected at line " + lexer.line());
			}
		}
	}

	public String getKey() {
		return key;
	}

	public int getType() {
		return type;
	}

	/** Integer, Double, String, or the List of GMLobject of a list. */
	public Object getValue() {
		return value;
	}

	/** The pairs of this list, in their order in the file; empty for a value that is no list. */
	@SuppressWarnings("unchecked")
	public List<GMLobject> getList() {
		return type == GMLlist ? (List<GMLobject>) value : new ArrayList<GMLobject>();
	}

	/**
	 * The first pair along the path (keys joined by '.') whose last key has a value of the given
	 * type. When there is none and create is true, an empty list (type GMLlist) is added for it;
	 * otherwise null.
	 */
	public GMLobject getGMLSubObject(String path, int type, boolean create) {
		GMLobject o = this;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length; i++) {
			int want = i < keys.length - 1 ? GMLlist : type;
			GMLobject found = null;
			for (GMLobject c : o.getList()) {
				if (c.key.equals(keys[i]) && c.type == want) {
					found = c;
					break;
				}
			}
			if (found == null) {
				if (!create || want != GMLlist || o.type != GMLlist) return null;
				found = new GMLobject(keys[i], GMLlist, new ArrayList<GMLobject>());
				o.getList().add(found);
			}
			o = found;
		}
		return o;
	}

	/** The value of the first pair with this key in this list, or null. */
	public Object getValue(String k) {
		for (GMLobject c : getList()) {
			if (c.key.equals(k)) return c.value;
		}
		return null;
	}
}
