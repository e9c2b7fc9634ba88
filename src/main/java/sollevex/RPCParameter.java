package sollevex;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The parameters and the answer of a remote call made with RPC.Call and served by RemoteCaller:
 * named values, plus Success and ErrorText. It travels as a Java object stream, so what is put in
 * it must be Serializable. The servlet request and response of the call being served are held
 * for the server side only and do not travel.
 */
public class RPCParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** true until the call sets it false: many calls (FileConfirm.FileQuery, ExtendedFunction.fileCopy, ...) only set it on failure */
	public boolean Success = true;

	public String ErrorText = "";

	private HashMap values = new HashMap();

	private transient HttpServletRequest request = null;

	private transient HttpServletResponse response = null;

	public Object get(String key) {
		return values.get(key);
	}

	public String get(String key, String defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : v.toString();
	}

	public int get(String key, int defaultValue) {
		Object v = values.get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v != null) {
			try {
				return (int) Double.parseDouble(v.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public boolean get(String key, boolean defaultValue) {
		Object v = values.get(key);
		if (v instanceof Boolean)
			return ((Boolean) v).booleanValue();
		if (v != null) {
			String s = v.toString().trim();
			if (s.equalsIgnoreCase("true") || s.equals("1"))
				return true;
			if (s.equalsIgnoreCase("false") || s.equals("0"))
				return false;
		}
		return defaultValue;
	}

	public Date get(String key, Date defaultValue) {
		Object v = values.get(key);
		return v instanceof Date ? (Date) v : defaultValue;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public HttpServletRequest request() {
		return request;
	}

	public HttpServletResponse response() {
		return response;
	}

	/** Holds the request and response of the call being served (not sent over the wire). */
	public void putRequestAndRequest(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}
}
