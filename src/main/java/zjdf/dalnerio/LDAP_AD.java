package zjdf.dalnerio;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a user's entry from Active Directory over LDAP.
 */
public class LDAP_AD {

	/**
	 * Binds to the directory at url (ldap://host:port, or ldap://host:port/base-DN to search below
	 * that DN; several URLs separated by spaces are tried in turn) as username with pwd, and reads
	 * that user's entry. username is the entry's DN (matched on distinguishedName), user@domain
	 * (matched on userPrincipalName), DOMAIN\\user or a plain account name (matched on
	 * sAMAccountName).
	 * Answers JSON: {success:true, dn:"...", attribute: value or [values], ...} with the text
	 * attributes of the entry, or {success:false, message:"..."} when the bind or the search fails.
	 */
	public static String getUserInfoFromActiveDirectory(String url, String username, String pwd) {
		JSONObject ret = new JSONObject();
		if (url == null || url.trim().equals("")) return fail("没有指定目录服务器地址");
		if (username == null || username.trim().equals("")) return fail("没有指定用户名");
		// an empty password would make an anonymous bind, which proves nothing about the user
		if (pwd == null || pwd.equals("")) return fail("没有指定密码");
		username = username.trim();

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url.trim());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put(Context.REFERRAL, "ignore");
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");

		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);

			// with a DN in the URL the context already stands there; else search the domain's root
			String base = "";
			String u = url.trim().split("\\s+")[0];
			int p = u.indexOf("://");
			int slash = u.indexOf('/', p < 0 ? 0 : p + 3);
			if (slash < 0 || slash == u.length() - 1) {
				Attribute nc = ctx.getAttributes("", new String[] { "defaultNamingContext" }).get("defaultNamingContext");
				if (nc == null) return fail("目录服务器没有给出默认命名上下文，请在地址中指定查找的DN");
				base = (String) nc.get();
			}

			String filter;
			String name = username;
			if (username.indexOf('=') > 0) {
				filter = "(distinguishedName={0})";
			} else if (username.indexOf('@') > 0) {
				filter = "(userPrincipalName={0})";
			} else {
				if (username.indexOf('\\') >= 0) name = username.substring(username.lastIndexOf('\\') + 1);
				filter = "(sAMAccountName={0})";
			}
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setCountLimit(1);

			SearchResult found = null;
			NamingEnumeration<SearchResult> results = ctx.search(base, filter, new Object[] { name }, sc);
			try {
				if (results.hasMore()) found = results.next();
			} catch (PartialResultException e) {
				// the rest lies behind referrals, which are not followed
			} finally {
				results.close();
			}
			if (found == null) return fail("目录中没有找到用户" + username);

			ret.put("success", true);
			ret.put("dn", found.getNameInNamespace());
			Attributes attrs = found.getAttributes();
			NamingEnumeration<? extends Attribute> all = attrs.getAll();
			while (all.hasMore()) {
				Attribute a = all.next();
				JSONArray values = new JSONArray();
				for (int i = 0; i < a.size(); i++) {
					Object v = a.get(i);
					if (v instanceof String) values.put(v);
				}
				if (values.length() == 1) ret.put(a.getID(), values.get(0));
				else if (values.length() > 1) ret.put(a.getID(), values);
			}
			return ret.toString();
		} catch (NamingException e) {
			return fail(e.toString());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
				}
			}
		}
	}

	private static String fail(String message) {
		JSONObject ret = new JSONObject();
		ret.put("success", false);
		ret.put("message", message);
		return ret.toString();
	}
}
