/*
 * Gives the MD5 digest of a string by passing it to Tools.MD5 with UTF-8 as the charset.
 */
package dalnerio.util;

/** MD5 摘要（小写十六进制，UTF-8）。 */
public class SMD5 {

	public static String MD5(String s) {
		return dalnerio.flow.applet.Tools.MD5(s, "UTF-8");
	}
}
