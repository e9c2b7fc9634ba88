/*
 * decrypt is meant to take the bytes that encrypt of the same implementation produced and give
 * back the original input.
 */
package dalnerio.encrypt;

/**
 * 加密和解密接口
 * 
 */
public interface ICryptor {

	public byte[] encrypt(byte[] input);

	public byte[] decrypt(byte[] input);
}
