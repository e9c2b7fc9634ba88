package dalnerio.flow.engine.im;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

import dalnerio.CommonScriptEngine;
import dalnerio.User;

/**
 * Runs a work's form script (the script.js of its template, an edge or node script) on the
 * server, as the given user, with the unit's global script loaded first (CommonScriptEngine).
 * RunScript(name, args, timeout) calls one function of it; the work it runs for is in workId and
 * workGuid, which scripts reach through "flow".
 */
public class FlowScriptEngineOnServer extends CommonScriptEngine {

	public int workId;

	public String workGuid;

	public FlowScriptEngineOnServer(User user, int workid, String workGuid, String script) {
		super(user, script == null ? "" : script);
		this.workId = workid;
		this.workGuid = workGuid;
	}

	/** A script result as JavaScript takes it as a condition (nothing: false). */
	public boolean toBoolean(Object v) {
		if (v == null)
			return false;
		return Context.toBoolean(v);
	}

	/** A script result as text (nothing: ""). */
	public String toString(Object v) {
		if (v == null || v instanceof Undefined)
			return "";
		return Context.toString(v);
	}
}
