/*
 * Looks up a remote service home over WebLogic JNDI and caches it per provider URL in a static
 * map, then uses it to run one remote call. doService asks getService for the home, creates a bean
 * from it and forwards the id and payload string. getService reuses the cached home unless the
 * user is "reset"; otherwise lookupHome builds a context with getInitialContext. Any failure in
 * doService comes back as an XML reply instead of an exception.
 */
package dalnerio.flow.sollevex;

import ctais.business.eai.ejb.CtaisService;
import ctais.business.eai.ejb.CtaisServiceHome;

import java.util.HashMap;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class CtaisEJB {

	private static final String JNDI_NAME = "dc.ejb.eai.eaiprocessor";

	/**
	 * Keyed by URL only, so the first credentials that succeed for a URL decide the home every
	 * later caller gets.
	 */
	private static HashMap homeMap = new HashMap();

	public static CtaisServiceHome getService(String url, String user,
			String pwd) throws Exception {
		CtaisServiceHome home = null;
		// Passing "reset" as the user forces a fresh lookup, which then logs in with "reset" as
		// the principal; a null user throws NullPointerException here.
		if (user.equals("reset")) {
			homeMap.remove(url);
		}
		if (homeMap.containsKey(url))
			home = (CtaisServiceHome) homeMap.get(url);
		else {
			home = (CtaisServiceHome) lookupHome(url, user, pwd);
			// lookupHome either returns a narrowed home or throws, so a failed lookup is never
			// cached.
			if (home != null)
				homeMap.put(url, home);
		}
		return home;
	}

	public static void main(String[] args) {

		String url = "t3://203.0.113.10:6001";

			try{
		System.out.println(new java.util.Date());
		String p = "<business id=\"NSRJBXX.CX.Portal.Ctais\" comment=\"查询\"><group><data name=\"NSRSBH\" value=\"000000000000000\"/></group></business>";
		
		String ret = doService(url, "interface", "changeit",
				"NSRJBXX.CX.Portal.Ctais", p);
		System.out.println("1  " + new java.util.Date());

		System.out.println(ret);
		System.out.println("2   " + new java.util.Date());
			System.out.println("3   " + new java.util.Date());
			System.out.println(ret);
			System.out.println("over");
	}
	catch(Exception e){
		System.out.println(e);
	}
	}

	public static String doService(String url, String user, String pwd,
			String id, String s) throws Exception {
		try {
			CtaisServiceHome home = getService(url, user, pwd);

			// Each call creates a new bean from the home, and the result must be narrowed for the
			// remote cast to be valid.
			CtaisService processor = (CtaisService) PortableRemoteObject
					.narrow(home.create(), CtaisService.class);

			return processor.doService(id, s);
		} catch (Exception e) {
			// Any exception, including a failed lookup, becomes an envelope with returnCode -1 and
			// the exception text as returnMessage.
			String ret = "<?xml version=\"1.0\" encoding=\"GBK\" ?>"
					+ "<business id=\"\"><group>"
					+ "<data name=\"returnCode\" value=\"-1\" />"
					+ "<data name=\"returnMessage\" value=\""
					+ e.toString()
					+ "\" />" + "</group>" + "</business>";
			e.printStackTrace();
			return ret;
		}
	}

	private static EJBHome lookupHome(String url, String user, String pwd)
			throws Exception {

		Context ctx = null;
		try {

			ctx = getInitialContext(url, user, pwd);

			Object home = ctx.lookup(JNDI_NAME);

			return (EJBHome) PortableRemoteObject.narrow(home,
					CtaisServiceHome.class);

		} catch (Exception ne) {

			throw ne;
		}
	}

	private static Context getInitialContext(String url, String user, String pwd)
			throws NamingException {

		try {
			Properties h = new Properties();

			// WebLogic context factory, with the user and password as JNDI principal and
			// credentials.
			h.put(Context.INITIAL_CONTEXT_FACTORY,
					"weblogic.jndi.WLInitialContextFactory");

			h.put(Context.PROVIDER_URL, url);

			h.put(Context.SECURITY_PRINCIPAL, user);

			h.put(Context.SECURITY_CREDENTIALS, pwd);

			Context ctx = new InitialContext(h);

			return ctx;

		} catch (NamingException ne) {

			throw ne;
		}
	}

}
