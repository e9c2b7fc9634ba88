/*
 * Serves a JNLP descriptor that launches a Java Web Start desktop client, forwarding the request's
 * name, sfz and tel110 values together with a home URL. doPost writes the descriptor as UTF-8
 * bytes under the JNLP MIME type. Each library jar gets its own Windows resources block, with
 * sfz/sfz.jar marked as main. getHomeURL picks the codebase, xmlEscape escapes each value before
 * it is embedded, and doGet delegates to doPost.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;
import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.util.FF;

public class WiseSFZ extends HttpServlet
{
	protected void doGet( HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doPost( req, res);
	}

	protected void doPost( HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		User user= User.getUserFromRequest( req);
		FileInputStream fis= null;
		BufferedInputStream bis= null;
		BufferedOutputStream bos= null;
		try
		{
			// Missing parameters become empty strings, so the name, sfz and tel110 argument
			// elements are written even when the request lacks them.
			String name= FF.GetStringFromRequest( req, "name", "");
			String sfz= FF.GetStringFromRequest( req, "sfz", "");
			String tel110= FF.GetStringFromRequest( req, "tel110", "");
			FF.GetAppRootRealPath( req);

			FF.setResponseCharacterEncoding( req, res, "UTF-8");
			// The MIME type makes the browser hand the file to Java Web Start, and the inline
			// disposition names it websfz.jnlp.
			String mimeType= "application/x-java-jnlp-file";
			res.setContentType( mimeType);
			res.setHeader( "Content-Disposition", "inline; filename=\"websfz.jnlp\"");
			// Nothing reaches this stream until the whole document is built, so an exception while
			// building leaves the response body empty.
			bos= new BufferedOutputStream( res.getOutputStream());

			 // The codebase comes from getHomeURL below, whose host rule is the reverse of
			 // WiseIM.getHomeURL.
			 String homeURL= getHomeURL( req);
			String pwd= user.getPwd();
			pwd= Tools.EncryptString( pwd, "KEYHERE-");
			pwd= Escape.escape( pwd);

			StringBuffer sb= new StringBuffer( 1024);
			// The XML declaration names UTF-8, matching the encoding used for the bytes at the
			// end.
			sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append( "\n");
			sb.append( "<jnlp codebase=\"" + xmlEscape( homeURL) + "\"   >").append( "\n");
			sb.append( "<information>").append( "\n");
			sb.append( "<title>websfz</title>").append( "\n");
			sb.append( "<vendor>Wisesoft</vendor>").append( "\n");
			sb.append( "<icon href=\"image/im_large.gif\" />").append( "\n");
			sb.append( "<icon  kind=\"splash\" href=\"image/bi.jpg\" />").append( "\n");
			sb.append( "<homepage ref=\"index.jsp\" />").append( "\n");
			sb.append( "<offline-allowed />").append( "\n");
			sb.append( "</information>").append( "\n");
			// Each jar sits in its own Windows-only resources block with the same Java version
			// list, and every jar is downloaded eagerly before launch.
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/activation-1.1.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-codec-1.3.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-collections.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-discovery-0.2.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-httpclient-3.0.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-logging-api.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/commons-logging.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/jaxen-1.1-beta-9.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/jdom-1.0.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/jsr173_api-1.0.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/log4j-1.2.8.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/opensaml-1.0.1.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/spring-1.2.6.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/wsdl4j.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/wstx-asl-3.2.0.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xalan.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xbean-2.2.0.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xbean-spring-2.8.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xfire-all-1.2.6.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xfire-ws-security-1.2.6.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xml-apis.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/XmlSchema-1.1.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/xmlsec-1.4.2.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			// sfz/sfz.jar is the only jar marked main. datastore.jar below is taken from the
			// codebase root rather than the sfz folder.
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/sfz.jar\"   download=\"eager\" main=\"true\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"datastore.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			sb.append( "<resources os=\"Windows\"><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"sfz/kxml.jar\"   download=\"eager\" main=\"false\" /></resources>").append("\n");
			 // The main class is loaded from the listed jars and receives the argument elements in
			 // document order: name, sfz, home URL, tel110. Reordering them changes what the
			 // client reads at each index.
			 sb.append( "<application-desc name=\"websfz\" main-class=\"com.nciic.webservice.client.MainFrame\" >").append("\n");
			sb.append( "<argument>").append( xmlEscape( name)).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( xmlEscape( sfz)).append( "</argument>").append( "\n");
			// The home URL is escaped too, because for loopback requests getHomeURL copies the
			// request's host and context path into it.
			sb.append( "<argument>").append( xmlEscape( homeURL)).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( xmlEscape( tel110)).append( "</argument>").append( "\n");
			sb.append( "</application-desc>").append( "\n");

			// Full permissions are requested, which Web Start grants only to signed jars.
			sb.append( "<security><all-permissions /></security>").append( "\n");
			sb.append( "</jnlp>").append( "\n");

			// Encoding as UTF-8 matches the declaration. bos is set to null after closing so the
			// finally block skips a second flush and close.
			byte[] b= sb.toString().getBytes( "UTF-8");
			bos.write( b, 0, b.length);
			bos.flush();
			bos.close();
			bos= null;
		}
		catch( Exception e)
		{
			;
		}
		finally
		{
			try
			{
				// bos is non-null here only when an exception stopped the normal path; failures
				// while closing are ignored.
				if( bos != null)
				{
					bos.flush();
					bos.close();
				}
			}
			catch( Exception e)
			{
				;
			}
		}
	}

	// Request values go into the JNLP XML as element text
	private static String xmlEscape( String s)
	{
		// Null is returned as null, which StringBuffer.append writes as the text null.
		if( s == null)
		{
			return null;
		}
		// Ampersands go first so later entities are not escaped twice: a&<b becomes a&amp;&lt;b,
		// while replacing & last would yield a&amp;&amp;lt;b. Apostrophes are left unchanged.
		return s.replace( "&", "&amp;").replace( "<", "&lt;").replace( ">", "&gt;").replace( "\"", "&quot;");
	}

	/**
	 * Only loopback requests build the URL from the request itself; any other host gets
	 * Server.getHomeURL() as it stands.
	 */
	public static String getHomeURL( HttpServletRequest request)
	{
		String path= request.getContextPath();
		int port= request.getServerPort();
		String basePath= "";
		String serverName= request.getServerName();
		if( !serverName.equalsIgnoreCase( "localhost") && !serverName.equals( "127.0.0.1"))
		{
			// For a non-loopback host, the request's scheme, port and context path are not used at
			// all.
			return Server.getHomeURL();
		}
		if( port == 80)
		{
			basePath= request.getScheme() + "://" + serverName + path + "/";
		}
		else
		{
			basePath= request.getScheme() + "://" + serverName + ":" + port + path + "/";
		}
		return basePath;
	}
}
