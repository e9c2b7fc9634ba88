/*
 * Client side of a binary call protocol: Call posts the parameter object and then the function
 * name as gzip-compressed Java serialization to a servlet URL, and reads back one gzip-compressed
 * serialized RPCParameter. Before each call it resets the JVM-wide default HTTPS socket factory
 * and hostname verifier, which affects every HttpsURLConnection opened afterwards in the process.
 */
package sollevex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jun.db.util.TimeMark;

public class RPC {

	/**
	 * call
	 * 
	 * @param servletURL
	 *            String
	 * @param funcName
	 *            String
	 * @param param
	 *            RPCParameter
	 * @return RPCParameter
	 */
	public static RPCParameter Call(String servletURL, String funcName,
			RPCParameter param) {
		URL url = null;
		URLConnection urlcon = null;
		ObjectInputStream ois = null;
		ObjectOutputStream os = null;
		GZIPInputStream gs = null;
		GZIPOutputStream gos = null;
		RPCParameter ret = null;
		try {
			new TimeMark();
			RPC.trustAllHttpsCertificates();  //使用平台默认的https证书验证
			
			if (param == null)
				param = new RPCParameter();
			url = new URL(servletURL);
			
			urlcon = url.openConnection();
			if (urlcon instanceof HttpsURLConnection) {
				((HttpsURLConnection) urlcon).setHostnameVerifier(new CustomizedHostnameVerifier());
			}
			urlcon.setRequestProperty("Content-Type",
					"application/octet-stream");
			urlcon.setDoOutput(true);
			urlcon.setUseCaches(false);
			gos = new GZIPOutputStream(urlcon.getOutputStream());
			os = new ObjectOutputStream(new BufferedOutputStream(gos));
			os.writeObject(param);
			os.writeObject(funcName);
			os.flush();
			// Closing the gzip stream writes its trailer and completes the request body, which
			// must happen before the reply is read.
			gos.close();
			os.close();
			os = null;
			gos = null;
			
			gs = new GZIPInputStream(urlcon.getInputStream());
			ois = new ObjectInputStream(new BufferedInputStream(gs));
			ret = (RPCParameter) ois.readObject();
			ois.close();
			ois = null;
			gs.close();
			gs = null;
			urlcon = null;
			url = null;
			return ret;
		} catch (Exception ex) {
			System.out.print("sollevex.RPC .call 发生异常："
					+ ex.getClass().getName());
			ex.printStackTrace();
		}
		return new RPCParameter();
	}
	
	/*
	 * 使用平台默认的https证书验证
	 */
	public static void trustAllHttpsCertificates() throws Exception   {
		// With a null trust-manager array SSLContext.init falls back to the default trust
		// managers, so certificates are still checked against the platform trust store; both
		// defaults are replaced on every Call.
		TrustManager[] trustAllCerts = null;
	    SSLContext sc = SSLContext.getInstance("SSL");   
	    sc.init(null, trustAllCerts, null);   
	    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());   
	    HttpsURLConnection.setDefaultHostnameVerifier(new CustomizedHostnameVerifier());
	}
}
