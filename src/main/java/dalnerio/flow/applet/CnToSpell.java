/*
 * Both public methods walk the string one char at a time and look each char up through pinyin4j,
 * using one output format that the static block sets before any call. When no reading is found,
 * the char itself is kept. A character outside the BMP is two chars, and each half is kept as it
 * is.
 */
package dalnerio.flow.applet;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音（小写、不带声调，ü 写作 v；多音字取第一个读音）。不是汉字的字符原样保留。
 */
public class CnToSpell {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Returns null when pinyin4j gives no reading, gives an empty one, or throws; callers take
	 * null to mean "keep the char".
	 */
	private static String spell(char c) {
		try {
			String[] s = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (s != null && s.length > 0 && s[0].length() > 0)
				return s[0];
		} catch (Exception e) {
		}
		return null;
	}

	/** 每个汉字取拼音首字母，如 "中国abc" 得 "zgabc"。 */
	public static String getFirstSpell(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String p = spell(c);
			// Only the first letter of the first reading is used, so "长" gives the first letter of
			// whichever reading pinyin4j lists first.
			sb.append(p == null ? c : p.charAt(0));
		}
		return sb.toString();
	}

	/** 全拼，如 "中国" 得 "zhongguo"。 */
	public static String getFullSpell(String s) {
		if (s == null)
			return "";
		// Reserves four letters per char as a guess; the builder grows when a reading is longer.
		StringBuilder sb = new StringBuilder(s.length() * 4);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String p = spell(c);
			if (p == null)
				sb.append(c);
			else
				sb.append(p);
		}
		return sb.toString();
	}
}
