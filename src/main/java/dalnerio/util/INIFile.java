/*
 * Holds one ini file in memory. The constructor loads it once into an ordered map of sections,
 * each holding a list of lines. Lookups go through lowercased section names and a case-insensitive
 * key scan. The typed getters parse the stored string and fall back to the caller's default.
 * Setters change only memory, and save() rewrites the whole file from head and sections.
 */
package dalnerio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ini 文件：[节] 下面是 键=值 行；以 ; 或 # 开头的行是注释，写在键前的注释属于该键。
 * 节名和键名不分大小写。读入时文件为 UTF-8 或 GBK（自动识别），save() 按 UTF-8 写回，
 * 保留原有的行序和注释。
 */
public class INIFile {

	private final String fileName;

	/** 各节，按文件中的顺序；每节一列行：注释行、空行或键值项。 */
	private final LinkedHashMap<String, Section> sections = new LinkedHashMap<String, Section>();

	/** 第一个节之前的行。 */
	private final ArrayList<String> head = new ArrayList<String>();

	/**
	 * Either a key/value item or a raw line kept verbatim; a null key marks the raw case, which
	 * getProperties skips and save writes back unchanged.
	 */
	private static class Entry {
		String key;
		String value;
		String line; // 不是键值项时为原行

		Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}

		Entry(String line) {
			this.line = line;
		}
	}

	private static class Section {
		String name;
		ArrayList<Entry> entries = new ArrayList<Entry>();

		Entry find(String key) {
			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				if (e.key != null && e.key.equalsIgnoreCase(key))
					return e;
			}
			return null;
		}
	}

	public INIFile(String fileName) {
		this.fileName = fileName;
		load();
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * A missing file or a read failure leaves head and sections empty without any error, so the
	 * getters return their defaults.
	 */
	private void load() {
		File f = new File(fileName);
		if (!f.isFile())
			return;
		String text;
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			text = decode(b);
		} catch (Exception e) {
			return;
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		Section current = null;
		// The -1 limit keeps trailing empty strings. The final one, left by the file's last
		// newline, is then dropped, so "a=1\n" gives ["a=1",""] and n=1, and a load/save cycle
		// adds no blank line.
		String[] lines = text.split("\r\n|\r|\n", -1);
		int n = lines.length;
		if (n > 0 && lines[n - 1].length() == 0)
			n--;
		for (int i = 0; i < n; i++) {
			String line = lines[i];
			String t = line.trim();
			if (t.startsWith("[") && t.endsWith("]")) {
				// A repeated header reuses the existing section, so its later lines are appended
				// there and saved under the first header.
				current = section(t.substring(1, t.length() - 1).trim(), true);
				continue;
			}
			int p = t.indexOf('=');
			// p > 0 needs a non-empty key, so "=x" stays a raw line, as do comment lines that
			// contain '='.
			boolean isEntry = p > 0 && !t.startsWith(";") && !t.startsWith("#");
			if (current == null) {
				if (!isEntry) {
					head.add(line);
					continue;
				}
				// A key=value line before any header opens the unnamed section "". Save writes
				// that section without a header line, while blank and comment lines before it stay
				// in head.
				current = section("", true);
			}
			if (isEntry)
				current.entries.add(new Entry(t.substring(0, p).trim(), t.substring(p + 1).trim()));
			else
				current.entries.add(new Entry(line));
		}
	}

	/**
	 * Strict UTF-8 first; any malformed byte sequence makes the whole file decode as GBK instead,
	 * and pure ASCII always passes as UTF-8.
	 */
	static String decode(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, Charset.forName("GBK"));
		}
	}

	/**
	 * The map key is lowercased, but name keeps the first spelling seen, which getAllSectionNames
	 * and save use.
	 */
	private Section section(String name, boolean create) {
		Section s = sections.get(name.toLowerCase());
		if (s == null && create) {
			s = new Section();
			s.name = name;
			sections.put(name.toLowerCase(), s);
		}
		return s;
	}

	private String value(String section, String key) {
		Section s = section(section, false);
		if (s == null)
			return null;
		Entry e = s.find(key);
		return e == null ? null : e.value;
	}

	public String getStringProperty(String section, String key, String defaultValue) {
		String v = value(section, key);
		return v == null ? defaultValue : v;
	}

	public int getIntProperty(String section, String key, int defaultValue) {
		// Parses as long and then casts, so out-of-range values wrap: 4294967297 (2^32+1) becomes
		// 1.
		return (int) getLongProperty(section, key, (long) defaultValue);
	}

	public long getLongProperty(String section, String key, long defaultValue) {
		String v = value(section, key);
		if (v == null)
			return defaultValue;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBooleanProperty(String section, String key, boolean defaultValue) {
		String v = value(section, key);
		if (v == null)
			return defaultValue;
		v = v.trim();
		// Only these six spellings count; "on" or "2" fall back to defaultValue.
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0"))
			return false;
		return defaultValue;
	}

	/** 所有节名，按文件中的顺序。 */
	public String[] getAllSectionNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Section s : sections.values())
			names.add(s.name);
		return names.toArray(new String[names.size()]);
	}

	/** 一节中的全部 键=值（按文件中的顺序）。 */
	public Map<String, String> getProperties(String section) {
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		Section s = section(section, false);
		if (s != null) {
			for (int i = 0; i < s.entries.size(); i++) {
				Entry e = s.entries.get(i);
				// When a key repeats, put keeps the first occurrence's position but takes the last
				// value.
				if (e.key != null)
					ret.put(e.key, e.value);
			}
		}
		return ret;
	}

	/** 设置一项；新建的键前写一行注释 comment（不空时）。 */
	public void setStringProperty(String section, String key, String value, String comment) {
		// Creates the section at the end of the file if it is missing.
		Section s = section(section, true);
		Entry e = s.find(key);
		if (value == null)
			value = "";
		// An existing key keeps its position and its earlier comment lines, and the comment
		// argument is ignored.
		if (e != null) {
			e.value = value;
			return;
		}
		if (comment != null && comment.trim().length() > 0)
			s.entries.add(new Entry(";" + comment.trim()));
		s.entries.add(new Entry(key, value));
	}

	public void setIntegerProperty(String section, String key, int value, String comment) {
		setStringProperty(section, key, String.valueOf(value), comment);
	}

	/** 写回文件（UTF-8），成功时为 true。 */
	public boolean save() {
		try {
			File f = new File(fileName);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			// The head is written first, then every section in order, each line ending in CRLF.
			// Items are rebuilt as key=value with no spaces around '='. Any exception makes save
			// return false.
			Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
			try {
				String nl = "\r\n";
				for (int i = 0; i < head.size(); i++)
					w.write(head.get(i) + nl);
				for (Section s : sections.values()) {
					if (s.name.length() > 0)
						w.write("[" + s.name + "]" + nl);
					for (int i = 0; i < s.entries.size(); i++) {
						Entry e = s.entries.get(i);
						if (e.key == null)
							w.write(e.line + nl);
						else
							w.write(e.key + "=" + e.value + nl);
					}
				}
			} finally {
				w.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
