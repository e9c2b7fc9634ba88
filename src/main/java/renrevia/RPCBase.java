/*
 * Base for this package's RPC handlers: init only forwards to ZRPC, whose request and response the
 * subclasses read.
 */
package renrevia;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.ZRPC;

public class RPCBase extends ZRPC {
	
	@Override
	public void init(HttpServletRequest req,HttpServletResponse res,ServletContext sc) {
		super.init(req, res, sc);
	}
}
