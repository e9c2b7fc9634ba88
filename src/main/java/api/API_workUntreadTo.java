/*
 * Sends a workflow step back: it reads the step id, reason and handdraw text from the JSON
 * parameters, passes them to FE_Untread.Untread, and reports success or the failure message in a
 * small JSON reply.
 */
package api;

import flow.ZDataParser;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.engine.FE_Untread;

public class API_workUntreadTo {
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		try {
			int passid = param.getInt("passid", 0);
			String reason = param.getString("reason", "");
			String handdraw = param.getString("handdraw", "");
			String result = FE_Untread.Untread(request, null, passid + "", reason, handdraw);
			ZDataParser zdp=new ZDataParser(result);
			// The ok field is read with true as its fallback, so only a value other than true (any
			// case) becomes an exception carrying the error field.
			if (!zdp.get("ok","true").equalsIgnoreCase("true"))throw new Exception(zdp.get("error",""));
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}

		return ret;
	}
}
