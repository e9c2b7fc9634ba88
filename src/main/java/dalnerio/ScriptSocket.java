package dalnerio;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.flow.sollevex.LoadFlowFormConfig;

/**
 * The points where the program asks the administrator's scripts: the task (oa_task) whose code is
 * the name of the point (dalnerio_system_download_permit, dalnerio_system_treecode_changed, ...)
 * runs with the arguments as JSON text, as the user of the request (without a request: the
 * administrator).
 */
public class ScriptSocket {

	/** What the task returns, as text; "" when no such task is defined or it returns nothing. */
	public static String getStringFromScriptSocket(HttpServletRequest request, String taskCode, JSONObject args) {
		Object v = LoadFlowFormConfig.runTask(request, taskCode, args == null ? "" : args.toString());
		return v == null ? "" : v.toString();
	}
}
