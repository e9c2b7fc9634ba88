/*
 * Stand-in for the browser and its Java plug-in, which hosted the project's applets
 * (WiseReport.AppletWiseReport, dalnerio.jmf.MainFrame): the shortest start that does the host's
 * part. It logs in to the program at the code base (the browser sent the session cookie with the
 * applet's requests), creates the applet, gives it the code base and the page's PARAM values,
 * calls init and start, and shows it in a window. The page's JavaScript is not here
 * (netscape.javascript.JSObject.getWindow fails).
 *
 *   java --limit-modules java.se appletviewer.AppletHost <applet class> <code base URL> [user password] [name=value ...]
 *
 * (--limit-modules java.se leaves out the JDK's own jdk.jsobject, so the class path's JSObject
 * stand-in is the one used.) The camera applet needs its capture device entered in JMF's registry
 * first: java JMFInit (see VFWAuto).
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

	private final URL codeBase;
	private final HashMap<String, String> params = new HashMap<String, String>();
	private Applet applet;

	public AppletHost(URL codeBase) {
		this.codeBase = codeBase;
	}

	public static void main(String[] args) throws Exception {
		URL codeBase = new URL(args[1].endsWith("/") ? args[1] : args[1] + "/");
		AppletHost host = new AppletHost(codeBase);
		int i = 2;
		CookieHandler.setDefault(new CookieManager());
		if (args.length >= 4 && args[2].indexOf('=') < 0) {
			System.out.println(host.login(args[2], args[3]));
			i = 4;
		}
		for (; i < args.length; i++) {
			int p = args[i].indexOf('=');
			host.params.put(args[i].substring(0, p).toLowerCase(), args[i].substring(p + 1));
		}
		host.show((Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance(), 960, 640);
	}

	/** Posts the login form as the page did; the session cookie is kept for the applet. */
	public String login(String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(codeBase, "servlet/dalnerio.Login").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
					.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Puts the applet in a window of the given size and sets it going as the plug-in did. */
	public JFrame show(Applet a, int width, int height) {
		applet = a;
		a.setStub(this);
		JFrame f = new JFrame(a.getClass().getName());
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().add(a);
		f.setSize(width, height);
		f.setVisible(true);
		f.validate(); // the applet has its size from the page before it starts
		a.init();
		a.start();
		f.validate();
		return f;
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}
