/*
 * Serves a JNLP descriptor that launches the Java Web Start chat client for the requesting user.
 * doPost reads the IM settings from an INI file and stops with a redirect when IM is disabled.
 * Otherwise it writes an XML document whose argument elements carry the home URL, user identity,
 * encrypted password, chat server address and port, and feature flags. getHomeURL derives the
 * codebase from the request, xmlEscape escapes values placed in attributes and text, and doGet
 * delegates to doPost.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;
import IM.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class WiseIM extends HttpServlet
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
			// When nouser is 1, the client receives -9999 in place of the user id.
			int nouser= FF.GetIntFromRequest( req, "nouser", 0);

			FF.setResponseCharacterEncoding( req, res, "UTF-8");
			// The JNLP MIME type makes the browser hand the file to Java Web Start instead of
			// displaying it.
			String mimeType= "application/x-java-jnlp-file";
			res.setContentType( mimeType);
			res.setHeader( "Content-Disposition", "inline; filename=\"wiseim.jnlp\"");
			bos= new BufferedOutputStream( res.getOutputStream());

			String homeURL= getHomeURL( req);
			System.out.println(homeURL);
			String pwd= user.getPwd();
			// The password is encrypted with the key given here, then escaped, and is written as
			// argument text with no further XML escaping.
			pwd= Tools.EncryptString( pwd, "KEYHERE-");
			pwd= Escape.escape( pwd);

			String serverAddress= req.getServerName();
			// A loopback host name would point the client at its own machine, so the chat server's
			// configured address is used instead.
			if( serverAddress.equalsIgnoreCase( "localhost") || serverAddress.equals( "127.0.0.1"))
			{
				serverAddress= Server.getInstance().ServerAddr;
			}
			String path= System_BaseInfo.AppRoot;
			String imIniFile= ConfigPath.getWiseIMINIFileName();
			INIFile imIni= new INIFile( imIniFile);
			// Each of these INI settings defaults to enabled when the IM section lacks it.
			boolean imEnabled= imIni.getBooleanProperty( "IM", "enabled", true);
			String title= imIni.getStringProperty( "IM", "title", "政企通");
			title= Escape.escape( title);
			// The redirect happens after headers are set but before any byte is written, so it can
			// still replace the response.
			if( imEnabled == false)
			{
				res.sendRedirect( "../SystemTip.jsp?info=" + URLEncoder.encode( "即时通被禁用了", "UTF-8"));
				return;
			}
			boolean freehand= imIni.getBooleanProperty( "IM", "freehand", true);
			boolean chatEnabled= imIni.getBooleanProperty( "IM", "chat", true);

			StringBuffer sb= new StringBuffer( 1024);
			sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append( "\n");
			sb.append( "<jnlp codebase=\"" + xmlEscape( homeURL) + "\"   >").append( "\n");
			sb.append( "<information>").append( "\n");
			sb.append( "<title>WiseIM</title>").append( "\n");
			sb.append( "<vendor>Wisesoft</vendor>").append( "\n");
			sb.append( "<icon href=\"image/im_large.gif\" />").append( "\n");
			sb.append( "<icon  kind=\"splash\" href=\"image/im_splash.gif\" />").append( "\n");
			sb.append( "<homepage ref=\"index.jsp\" />").append( "\n");
			sb.append( "<offline-allowed />").append( "\n");
			sb.append( "</information>").append( "\n");

			// Every jar gets its own Windows-only resources block with the same Java version list,
			// and IMws.jar is the only one marked main.
			sb.append(
					"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"IMws.jar\"   download=\"eager\" main=\"true\" /></resources>")
					.append( "\n");
			sb.append(
					"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"dock.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb.append(
					"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"datastore.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb
					.append(
							"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"jep.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb
					.append(
							"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"mina-0.8.2.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb
					.append(
							"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"slf4j-nop.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb
					.append(
							"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"regexp14.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			sb
					.append(
							"<resources os=\"Windows\"><j2se version=\"1.6+\" /><j2se version=\"1.5+\" /><j2se version=\"1.4+\" /><jar href=\"jdic.jar\"   download=\"eager\" main=\"false\" /></resources>")
					.append( "\n");
			// The native library jar is listed for Windows only and has no Java version elements.
			sb
					.append( " <resources os=\"Windows\">" + "<nativelib  href=\"jdicdll.jar\"   /></resources>")
					.append( "\n");
			// JNLP passes argument elements to the main class in document order, so these eleven
			// positions form the contract with the client; inserting or moving one shifts every
			// later index.
			sb.append( "<application-desc name=\"ChatApplet\" main-class=\"IM.client.ChatApplet\" >").append(
					"\n");
			sb.append( "<argument>").append( xmlEscape( homeURL)).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( nouser == 1 ? -9999 : user.getId()).append( "</argument>")
					.append( "\n");
			sb.append( "<argument>").append( xmlEscape( user.getName())).append( "</argument>").append( "\n");
			// The show name goes through Escape.escape rather than xmlEscape, as the password and
			// title do.
			sb.append( "<argument>").append( Escape.escape( user.getShowName())).append( "</argument>")
					.append( "\n");// showName
			sb.append( "<argument>").append( Server.getInstance().getPort()).append( "</argument>").append(
					"\n");
			sb.append( "<argument>").append( pwd).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( xmlEscape( serverAddress)).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( System_BaseInfo.getInstance( req).SoundLen).append(
							"</argument>").append( "\n");// 发送声音的秒数
			// Booleans are written as the literal text true or false.
			sb.append( "<argument>").append( freehand ? "true" : "false").append( "</argument>").append(
					"\n");
			sb.append( "<argument>").append( title).append( "</argument>").append( "\n");
			sb.append( "<argument>").append( chatEnabled ? "true" : "false").append( "</argument>").append(
					"\n");
			sb.append( "</application-desc>").append( "\n");

			// All-permissions asks for full access, which Web Start grants only to signed jars.
			sb.append( "<security><all-permissions/></security>").append( "\n");
			sb.append( "</jnlp>").append( "\n");
			// The bytes are UTF-8 to match the XML declaration. bos is nulled after closing so the
			// finally block does not flush and close it again.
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
				// bos is still set here only when an exception cut the normal path short; errors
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

	private static String xmlEscape( String s)
	{
		// Null passes through, and StringBuffer.append then writes the text null.
		if( s == null)
		{
			return null;
		}
		// Ampersands are replaced first so entities added later are not escaped again: a&<b
		// becomes a&amp;&lt;b, while replacing & last would give a&amp;&amp;lt;b. Apostrophes are
		// left as is, which works in element text and double-quoted attributes.
		return s.replace( "&", "&amp;").replace( "<", "&lt;").replace( ">", "&gt;").replace( "\"", "&quot;");
	}

	public static String getHomeURL( HttpServletRequest request)
	{
		String path= request.getContextPath();
		int port= request.getServerPort();
		String basePath= "";
		String serverName= request.getServerName();
		// This is the same loopback substitution as in doPost, so the codebase and the server
		// address argument name the same host.
		if( serverName.equalsIgnoreCase( "localhost") || serverName.equals( "127.0.0.1"))
		{
			serverName= Server.getInstance().ServerAddr;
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
