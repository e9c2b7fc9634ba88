/*
 * The constructor builds one encrypting and one decrypting Cipher from the key, and both are
 * reused for every call. encrypt gives hex text that decrypt turns back into the string. Cipher
 * objects keep state, so one instance should not be used by two threads at once.
 */
package dalnerio.encrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加密解密：密钥取密钥串 UTF-8 字节的前 8 个（不足补 0），DES/ECB/PKCS5Padding，
 * 明文按 UTF-8，密文写作小写十六进制。
 */
public class DESPlus {

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public DESPlus(String key) throws Exception {
		byte[] k = new byte[8];
		byte[] b = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
		// Key bytes past the eighth are ignored; a shorter key leaves the remaining bytes zero.
		System.arraycopy(b, 0, k, 0, Math.min(8, b.length));
		SecretKeySpec spec = new SecretKeySpec(k, "DES");
		encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, spec);
		decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, spec);
	}

	public String encrypt(String s) throws Exception {
		byte[] b = encryptCipher.doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++)
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
		return sb.toString();
	}

	public String decrypt(String s) throws Exception {
		if (s == null || s.length() == 0)
			return "";
		// An odd length cannot be whole bytes. doFinal also throws when the byte count is not a
		// multiple of 8 or the padding does not check.
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("not a DESPlus cipher text");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return new String(decryptCipher.doFinal(b), StandardCharsets.UTF_8);
	}
}
