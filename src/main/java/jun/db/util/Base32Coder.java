/*
 * Converts bytes to Base32 text and back by streaming bits through an int buffer, five bits per
 * character when encoding and eight per byte when decoding; the string overload encodes its UTF-8
 * bytes, and null input gives empty output.
 */
package jun.db.util;

import java.nio.charset.StandardCharsets;

/**
 * Base32 编解码（RFC 4648 字母表 A-Z2-7，不写补齐的 =），结果只含字母和数字，
 * 可直接放进网址、文件名和树节点名。解码时不分大小写，忽略 = 和空白。
 */
public class Base32Coder {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

	public static String encode(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < data.length; i++) {
			buffer = (buffer << 8) | (data[i] & 0xFF);
			bits += 8;
			while (bits >= 5) {
				sb.append(ALPHABET[(buffer >> (bits - 5)) & 0x1F]);
				bits -= 5;
			}
		}
		// Leftover bits are padded on the right with zeros: one byte 0xFF gives '7' for its top
		// five bits, then 11100 (28) for the last three, which is '4', so the result is "74".
		if (bits > 0)
			sb.append(ALPHABET[(buffer << (5 - bits)) & 0x1F]);
		return sb.toString();
	}

	public static String encode(String s) {
		if (s == null)
			return "";
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] decode(String s) {
		if (s == null)
			return new byte[0];
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length() * 5 / 8 + 1);
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = Character.toUpperCase(s.charAt(i));
			int v;
			if (c >= 'A' && c <= 'Z')
				v = c - 'A';
			else if (c >= '2' && c <= '7')
				v = c - '2' + 26;
			else if (c == '=' || Character.isWhitespace(c))
				continue;
			else
				throw new IllegalArgumentException("Illegal Base32 character: " + c);
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xFF);
				bits -= 8;
			}
		}
		// Fewer than eight bits left at the end are the encoder's padding and are dropped, so "74"
		// decodes back to the single byte 0xFF.
		return out.toByteArray();
	}
}
