/*
 * Servlet answering GET and POST with a gzip-compressed, Java-serialized HashMap holding the
 * server and client IP addresses and the internet and intranet file block sizes from the IM
 * section of the wise ini file. Errors add ErrorCode -1 and ErrorText, and the map is still
 * written.
 */
package dalnerio;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.util.INIFile;

public class FastUploadConfig extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8"); 
		HashMap ret = new HashMap();
		try {
			ret.put("serveripaddress",  InetAddress.getLocalHost().getHostAddress() );
			ret.put("clientipaddress",req.getRemoteAddr());
			
			String iniFile = ConfigPath.getWiseINIFileName();
			INIFile ini = new INIFile(iniFile);
			// Values stay strings; "64" and "1024" are used when the keys are missing.
			ret.put("FileBlockSizeOnInternet",ini.getStringProperty("IM","FileBlockSizeOnInternet", "64"));
			ret.put("FileBlockSizeOnIntranet",ini.getStringProperty("IM","FileBlockSizeOnIntranet", "1024"));
		}catch(Exception e){
			ret.put("ErrorCode", new Integer("-1"));
			ret.put("ErrorText", e.getMessage());
			// The return still runs the finally block, so the error map is sent.
			return;
		} finally {
			// 出错时保留错误信息，不覆盖为成功
			if (ret.get("ErrorText")==null) ret.put("ErrorText","Successful");
			// Write failures are swallowed, leaving the client with a partial or empty body.
			try {
				GZIPOutputStream gos = new GZIPOutputStream(res
						.getOutputStream());
				ObjectOutputStream os = new ObjectOutputStream(gos);
				os.writeObject(ret);
				os.flush();
				gos.close();
			} catch (Exception e) {

			}
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req, res);
	}
}
