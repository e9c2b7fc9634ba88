/*
 * Passes the process record on to the targets given in one passTo string, with no user list,
 * through the other workflow_passtoMore overload. As before, an empty error string means success.
 */
package api;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.engine.FE_Util;

public class API_workPassToNext2 {
	
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		int processid = param.getInt("processid", 0);

		String toNodeGuidList = param.getString("passTo", "");
		String comment = param.getString("comment", "");
		boolean unconditionally = param.getBoolean("unconditionally", false);//是否放过否决
		boolean forceReceive = param.getBoolean("forceReceive", false);// 是否强制接收往上提交
		int days = param.getInt("days", 0);
		String handdraw = param.getString("handdraw", "");

		// passTo is handed over unparsed, in whatever format this overload reads.
		String err =FE_Util.workflow_passtoMore(request, processid, toNodeGuidList , comment, unconditionally, forceReceive,days , handdraw);
		ret.put("success", err.equals(""));
		ret.put("message", err);
		
		return ret;
	}

}
