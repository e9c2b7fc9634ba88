/*
 * Takes the part of the path after the servlet mapping as a class name, creates and initialises
 * that servlet once, caches it, and passes each request to it. The cache is the only shared state
 * and is filled only inside the synchronized getServlet. destroy passes shutdown on to every
 * cached servlet.
 */
package dalnerio;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /servlet/&lt;fully.qualified.ClassName&gt;: the program calls its servlets that way
 * (FF.runService, GlobalFunction, GF, AutoReceiveFileTask). Each HttpServlet class is created and
 * initialised once, then every request is handed to its service method.
 */
public class ServletInvoker extends HttpServlet {

	private final Hashtable<String, HttpServlet> servlets = new Hashtable<String, HttpServlet>();

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String name = req.getPathInfo();
		// A path info that is null or just "/" names no class, so the request gets 404.
		if (name == null || name.length() < 2) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Drops the leading slash: "/dalnerio.UploadToMyFolder" becomes
		// "dalnerio.UploadToMyFolder".
		name = name.substring(1);
		HttpServlet servlet;
		try {
			servlet = getServlet(name);
		} catch (ClassNotFoundException e) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, name);
			return;
		}
		// getServlet returns null for a class that loads but is not an HttpServlet, and that case
		// is answered like an unknown class.
		if (servlet == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, name);
			return;
		}
		// The program writes UTF-8 text; a servlet that names no charset (api.WorkFlow) gets it too.
		res.setCharacterEncoding("UTF-8");
		servlet.service(req, res);
	}

	/**
	 * Synchronized so that two first requests for one class cannot both construct and init it. The
	 * class is loaded, and its static setup run, through this servlet's own class loader.
	 */
	private synchronized HttpServlet getServlet(final String name) throws ClassNotFoundException, ServletException {
		HttpServlet servlet = servlets.get(name);
		if (servlet != null)
			return servlet;
		Class<?> c = Class.forName(name, true, ServletInvoker.class.getClassLoader());
		if (!HttpServlet.class.isAssignableFrom(c))
			return null;
		try {
			// Needs a no-argument constructor reachable from here. Any construction failure
			// becomes a ServletException that service does not catch, so it is not answered with
			// 404.
			servlet = (HttpServlet) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException(name, e);
		}
		// The config uses the class name as the servlet name, shares this invoker's context and
		// has no init parameters.
		servlet.init(new ServletConfig() {
			public String getServletName() {
				return name;
			}

			public ServletContext getServletContext() {
				return ServletInvoker.this.getServletContext();
			}

			public String getInitParameter(String key) {
				return null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.enumeration(Collections.<String>emptyList());
			}
		});
		// The servlet is cached only after init returns, so one whose init throws is not kept and
		// is tried again on the next request.
		servlets.put(name, servlet);
		return servlet;
	}

	public void destroy() {
		for (HttpServlet servlet : servlets.values())
			servlet.destroy();
		servlets.clear();
	}
}
