/*
 * Hostname verifier that hands every check to the verifier that was the JVM default when this
 * class was first loaded.
 */
package sollevex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

 //主机名验证
public class CustomizedHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
