/*
 * Resolves the current user id and returns MyWork.getWorkCount for that user unchanged.
 */
package api;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import weixin.MyWork;

public class API_getWorkCount {
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		param.getString("token", "");
		int userid=  WorkFlow.getUserId(param, request);
		return MyWork.getWorkCount(userid);
	}
}
