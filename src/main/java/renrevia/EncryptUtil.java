/*
 * Turns strings into Base64 DES ciphertext and back. Both public methods build a fresh Cipher
 * through cipher(), which shapes the key, so both sides must use the same key string.
 */
package renrevia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加密解密（供脚本与外部系统交换数据）：密钥取密钥串 UTF-8 字节的前 8 个（不足补 0），
 * DES/ECB/PKCS5Padding，明文按 UTF-8，密文写作 Base64。
 */
public class EncryptUtil {

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] k = new byte[8];
		byte[] b = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
		// Copies at most 8 bytes. A 12-byte UTF-8 key keeps its first 8 bytes, and a 3-byte key
		// leaves the last 5 zero. Keys that share their first 8 bytes therefore give the same
		// cipher.
		System.arraycopy(b, 0, k, 0, Math.min(8, b.length));
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "DES"));
		return c;
	}

	public static String DESencode(String s, String key) throws Exception {
		byte[] b = cipher(Cipher.ENCRYPT_MODE, key).doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(b);
	}

	public static String DESdecode(String s, String key) throws Exception {
		// Empty input gives "" without decrypting, although DESencode("") yields a full padded
		// block.
		if (s == null || s.length() == 0)
			return "";
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
		// so wrapped ciphertext still decodes.
		byte[] b = Base64.getMimeDecoder().decode(s);
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(b), StandardCharsets.UTF_8);
	}
}
