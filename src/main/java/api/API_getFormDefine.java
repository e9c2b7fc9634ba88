/*
 * Resolves the current user and returns the configuration from MobileForm.getConfig for the given
 * flow and work, passed through unchanged.
 */
package api;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class API_getFormDefine {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		int flowid = param.getInt("flowid", 0);
		int workid = param.getInt("workid", 0);

		int userid = WorkFlow.getUserId(param, request);
		return MobileForm.getConfig(request, flowid, workid, userid);

	}
}
