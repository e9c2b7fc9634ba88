/*
 * Initialises FlowTodoType in flow mode for the current user and returns its groupNodeList,
 * converted by FF.list2JSONArray, under data. init must run before groupNodeList is read.
 */
package api;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.jstl.FlowTodoType;
import dalnerio.util.FF;

public class API_getWorkCountByFlowType {
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		FlowTodoType fdt = new FlowTodoType(true);
		fdt.init("flow", userid);
		ArrayList list = fdt.groupNodeList;
		JSONObject ret = new JSONObject().put("success", true);
		ret.put("data", FF.list2JSONArray(list));
		return ret;
	}

}
