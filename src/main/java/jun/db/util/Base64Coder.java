/*
 * Wraps java.util.Base64: bytes become a char array of standard, padded Base64, strings go through
 * UTF-8 both ways, and null input gives an empty result.
 */
package jun.db.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 编解码（标准字母表，带 = 补齐）。字符串按 UTF-8 转为字节；
 * 解码时忽略换行等空白。
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		if (in == null)
			return new char[0];
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static String encode(String s) {
		if (s == null)
			return "";
		return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static byte[] decode(char[] in) {
		if (in == null)
			return new byte[0];
		// The MIME decoder skips line breaks and any other character outside the Base64 alphabet
		// instead of failing on them.
		return Base64.getMimeDecoder().decode(new String(in));
	}

	public static String decode(String s) {
		if (s == null)
			return "";
		return new String(decode(s.toCharArray()), StandardCharsets.UTF_8);
	}
}
