/*
 * Holds small static helpers. EncryptString and DecryptString each build a fresh Cipher through
 * cipher for every call, and FileSize formats byte counts on its own.
 */
package IM.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * EncryptString/DecryptString: 用给定的密钥加密、解密字符串。密钥的 MD5 作为 AES-128 的密钥，
 * 明文按 UTF-8 加密，密文写作大写十六进制（只含 0-9A-F，可直接放进网址和配置项）。
 * 同一密钥和明文总得到同一密文；解不开（密钥不对、不是密文）时 DecryptString 返回 ""。
 * dalnerio.util.FF 的同名方法也由这里完成，两边加密的字符串可互相解开。
 */
public class Tools {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * MD5 always yields 16 bytes, so the AES key is 128 bits whatever the length of key. A null
	 * key is hashed as the empty string.
	 */
	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = MessageDigest.getInstance("MD5").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}

	public static String EncryptString(String s, String key) {
		if (s == null)
			s = "";
		try {
			// PKCS5 padding fills the output to whole 16-byte blocks. For example, a 5-byte
			// plaintext gives 16 bytes, which become 32 hex characters.
			byte[] b = cipher(Cipher.ENCRYPT_MODE, key).doFinal(s.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[b.length * 2];
			for (int i = 0; i < b.length; i++) {
				// The mask is needed because b[i] is signed. For the byte 0xFF, the shift alone
				// gives -1; masking gives 15, which selects F.
				out[i * 2] = HEX[(b[i] >> 4) & 0xF];
				out[i * 2 + 1] = HEX[b[i] & 0xF];
			}
			return new String(out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String DecryptString(String s, String key) {
		if (s == null)
			return "";
		s = s.trim();
		// Each byte is written as two hex characters, so an input of odd length cannot be
		// ciphertext.
		if (s.length() == 0 || s.length() % 2 != 0)
			return "";
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Character.digit also accepts lower-case a-f, so lower-case input decodes the same as
			// the upper-case output of EncryptString.
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return "";
			b[i] = (byte) ((hi << 4) | lo);
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(b), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A wrong key or input that is not ciphertext normally fails when the padding is
			// removed. It ends up here as "".
			return "";
		}
	}

	/** 字节数写成便于阅读的大小，如 512B、12.5KB、3.2MB、1.1GB。 */
	public static String FileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.#");
		// The thresholds are powers of 1024. For example, 1536 gives 1.5KB, and because "0.#"
		// drops a zero fraction, 2048 gives 2KB.
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / 1024.0 / 1024) + "MB";
		return df.format(size / 1024.0 / 1024 / 1024) + "GB";
	}
}
