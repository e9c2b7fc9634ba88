/*
 * Deletes a work only when the requesting user is the owner reported by FE_Util.getWorkOwner, then
 * hands the deletion to MyFlowManage.$Delete and checks its ZDataParser reply. Any failure becomes
 * success false with the message.
 */
package api;

import flow.ZDataParser;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.util.FF;

/**
 * 删除工作，只允许起草人删除
 */
public class API_deleteWork {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		int workid = param.getInt("workid", 0);

		// The work id may arrive as a plain number or nested as {workid: n}; a zero top-level
		// value falls back to the nested form.
		if (workid == 0) {
			workid = param.getJSONObject("workid", new JSONObject()).getInt("workid", 0);
		}

		FF.log(param.toString());

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			param.getString("gguid", "");
			int owner = FE_Util.getWorkOwner(con, workid);
			// The owner check runs before the delete, so another user gets an error naming both
			// user ids and no deletion happens.
			if (owner != userid) {
				throw new Exception("当前用户" + userid + " ,要删除工作(" + workid + ")的起草人是" + owner + " , 只能删除自已的工作");
			}

			String t = MyFlowManage.$Delete(workid + "", userid, 1);
			ZDataParser zdp = new ZDataParser(t);
			// A missing ok is treated as success; any other value raises the returned error text.
			if (!zdp.get("ok", "true").equalsIgnoreCase("true")) {
				throw new Exception(zdp.get("error", ""));
			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;

		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
