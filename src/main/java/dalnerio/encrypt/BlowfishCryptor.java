/*
 * Encrypts with Blowfish behind ICryptor and writes the ciphertext as text: comma-separated signed
 * decimal byte values. The no-arg constructor sets a built-in key and, on first use, creates
 * encrypt and decrypt Ciphers in static fields shared by all instances. encrypt and decrypt use
 * only these static ciphers, so a no-arg instance must have been constructed first.
 */
package dalnerio.encrypt;

import com.sun.crypto.provider.SunJCE;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 使用Blowfish Algorithm加密解密的加解密器。
 * 藉由 BlowfishCryptor()无参构造方法初始化加密、解密的Cipher并存放在静态变量中，
 * 提供给该类的其它实例方法直接做加密解密的运算。
 * 
 */
public class BlowfishCryptor implements ICryptor {
	/**
	 * 加密算法的名称
	 */
	private final static String cryptorName = "Blowfish";
	
	/**
	 * 密钥
	 */
	private  byte[] key ; 

	/**
	 * 解密的Cipher实例
	 */
	private static Cipher decryptCipher = null;
	
	
	/**
	 * 加密的Cipher实例
	 */
	private static Cipher encryptCipher = null;

	/**
	 * 初始化JCE提供者
	 */
	static {
		// Runs once at class load so that Cipher.getInstance can find Blowfish through SunJCE.
		Security.addProvider(new SunJCE());
	}
	/**
	 * 构造方法
	 */
	public BlowfishCryptor() {
		this.key=new String("CHANGE_ME_KEY").getBytes();
		
		// The ciphers are built only while either one is still null. A failure is printed and
		// leaves them null, so the next construction tries again.
		if (decryptCipher == null || encryptCipher == null) {
			try {
				decryptCipher = this.initCipher(Cipher.DECRYPT_MODE);
				encryptCipher = this.initCipher(Cipher.ENCRYPT_MODE);
			} catch (Exception e) {
				System.out.println(e.getClass().getName());
				e.printStackTrace();
			}
		}
	}
	
	private Cipher initCipher(int mode) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		SecretKey deskey = new SecretKeySpec(this.key, cryptorName);
		// Only the algorithm name is given, so the provider's default mode and padding apply.
		Cipher c = Cipher.getInstance(cryptorName);
		c.init(mode, deskey);
		return c;
	}
	
	/**
	 * 构造方法
	 * 
	 * @param _key:密钥
	 */
	public BlowfishCryptor(byte[] _key) {
		this.key = _key;
	}

	/**
	 * 产生给定加密算法转换的密钥。
	 * 
	 * @param _cryptorName:加密算法的名称
	 */
	public static byte[] generateKey(String _cryptorName) throws Exception {
		// Returns the encoded bytes of a new random key for the named algorithm; no instance state
		// is used.
		KeyGenerator keygen = KeyGenerator.getInstance(_cryptorName);
		SecretKey deskey = keygen.generateKey();
		return deskey.getEncoded();
	}

	/**
	 * 执行加密算法
	 * 
	 * @param input:需加密的字节
	 */
	@Override
	public byte[] encrypt(byte[] input) {
		new SecretKeySpec(this.key, cryptorName);
		StringBuffer strBuff=new StringBuffer();
		try {
			/* 对输入进行对称加密，得到密文，并以逗号分隔的十进制字节输出 */
			byte[] cipherByte = encryptCipher.doFinal(input);
			
			// All bytes except the last are followed by a comma, then the last is appended. For
			// example, {-12, 7, 100} becomes "-12,7,100".
			for (int i = 0; i < cipherByte.length-1; i++) {
				byte value = cipherByte[i];
				strBuff.append(value+",");
			}
			strBuff.append(cipherByte[cipherByte.length - 1]);
		} catch (Exception e) {
			// A failure is only printed, and the bytes of whatever text was built so far are
			// returned.
			e.printStackTrace();
		}
		return new String(strBuff.toString()).getBytes();
	}

	/**
	 * 执行解密算法
	 * 
	 * @param input：需要解密的字节
	 */
	@Override
	public byte[] decrypt(byte[] input) {
		// 将密文转换成字节
		String s = new String(input);
		
		// Reverses encrypt: the text is split at commas and each signed decimal is parsed back to
		// a byte. Text outside -128..127 throws NumberFormatException to the caller.
		String[] parts = StringUtil.split(s, ","); 
		byte[] bytes=new byte[parts.length];
		
		byte[] clearByte = null;
		for(int i=0;i<parts.length;i++){
			bytes[i]=Byte.parseByte(parts[i]);
		}
		try {
			// A key or padding mismatch is printed, and null is returned.
			clearByte = decryptCipher.doFinal(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clearByte;
	}
}
