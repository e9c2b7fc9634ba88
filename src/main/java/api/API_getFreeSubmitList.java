/*
 * Passes the request to FlowEngine.getFreeSubmitHTML and returns its JSON reply unchanged.
 */
package api;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.engine.FlowEngine;

public class API_getFreeSubmitList {
	public static JSONObject run(JSONObject param , HttpServletRequest request ) {
		return FlowEngine.getFreeSubmitHTML(param , request);
	}
}
