/*
 * Each call builds a no-arg BlowfishCryptor, which also makes sure the shared static ciphers exist
 * before the instance is returned. Any Throwable during construction is printed, and null is
 * returned.
 */
package dalnerio.encrypt;

/**
 * 
 * 创建加密解密的加解密器 
 * 
 */

public class CryptorLocator {
	/**
	 * 创建加解密器实例，目前总是返回BlowfishCryptor
	 * 
	 * @param _className：加解密器的类名称（未使用）
	 */
	public ICryptor getCryptor(String _className) {
		try {
			Object obj = new BlowfishCryptor();

			return (ICryptor) obj;
		} catch (Throwable e) {
			System.out.println("Cannot instantiate Cryptor");
			e.printStackTrace();
			return null;
		}
	}
}
