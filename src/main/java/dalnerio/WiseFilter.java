package dalnerio;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.RBAC.RBAC_cache;
import dalnerio.util.FF;

/**
 * Lets a request through only when the user holds the right to its page: a page that is an entry
 * of the system favorites (oa_favorite_sys) is a resource of the role rights (RBAC), any other
 * page is open.
 */
public class WiseFilter implements Filter {

	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			User user = User.getUserFromRequest(req);
			if (!urlOnCommision(user, getShortURL(req), 0)) {
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "抱歉，您无此权限。");
				return;
			}
		}
		chain.doFilter(request, response);
	}

	/** The page of the request and its query, as the favorites keep it: "flow_list.jsp?action=todo". */
	public static String getShortURL(HttpServletRequest request) {
		String uri = request.getRequestURI();
		String context = request.getContextPath();
		if (context != null && uri.startsWith(context))
			uri = uri.substring(context.length());
		while (uri.startsWith("/"))
			uri = uri.substring(1);
		String qs = request.getQueryString();
		if (qs != null && !qs.equals(""))
			uri += "?" + qs;
		return uri;
	}

	/**
	 * true when url is not a resource of the role rights, or when one of the user's roles holds
	 * the operation (0: the page itself) on it.
	 */
	public static boolean urlOnCommision(User user, String url, int operationid) {
		RBAC_cache cache = RBAC_cache.getInstance(null, user.getUnit());
		String key = FF.URLEncoder(url);
		if (!cache.needVerify(key))
			return true;
		ArrayList ids = cache.url2idlist(key);
		for (int i = 0; i < ids.size(); i++) {
			int id = ((Integer) ids.get(i)).intValue();
			if (user.urlOnCommission("url", id, operationid))
				return true;
		}
		return false;
	}
}
