/*
 * Packs text for storage or transfer. zip encodes the text as UTF-8, gzips it and writes the bytes
 * as Base64 characters; unzip reverses these steps in the opposite order. Both wrap any failure in
 * a RuntimeException.
 */
package dalnerio.flow.applet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jun.db.util.Base64Coder;

/** 字符串压缩：UTF-8 文本经 GZIP 压缩后写作 Base64；unzip 还原。 */
public class StringZIP {

	public static String zip(String s) {
		// A null input is zipped as the empty string, so zip never returns null.
		if (s == null)
			s = "";
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bo);
			gz.write(s.getBytes(StandardCharsets.UTF_8));
			// Closing the gzip stream finishes the compressed data and writes its trailer; reading
			// bo before this would give an incomplete stream.
			gz.close();
			return new String(Base64Coder.encode(bo.toByteArray()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 还原 zip 的结果；不是压缩串时出错。 */
	public static String unzip(String s) {
		// Null and empty input both give "" without decoding, so they never raise the error a
		// malformed string would.
		if (s == null || s.length() == 0)
			return "";
		try {
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(Base64Coder.decode(s.toCharArray())));
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop reads until read reports no more bytes, collecting the whole inflated text
			// before it is decoded as UTF-8.
			while ((n = gz.read(buf)) > 0)
				bo.write(buf, 0, n);
			gz.close();
			return new String(bo.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
