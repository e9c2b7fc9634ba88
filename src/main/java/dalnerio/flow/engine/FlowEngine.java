package dalnerio.flow.engine;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;

/**
 * What the pages, servlets and engines outside dalnerio.flow.engine ask of the workflow engine:
 * running a task for a request, the script hook on a state change, where attachments kept as
 * files live, and the steps a work can be freely handed back to.
 */
public class FlowEngine {

	public static final String TASK_STATE_CHANGE = "dalnerio_system_work_or_bill_state_change";

	/**
	 * Runs the task (oa_task) named by taskCode ("id=N" for its id) with param as its JSON
	 * argument, as the user of the request. Called from outside, by code only tasks marked to be
	 * run as RPC calls are run.
	 * 
	 * @return what the task returns; null when there is no such task
	 */
	public static Object runTask(String taskCode, JSONObject param, HttpServletRequest request) throws Exception {
		HashMap userInfo = LoadFlowFormConfig.buildUserInfo(request);
		return LoadFlowFormConfig.runTask(taskCode, param == null ? "" : param.toString(), "", userInfo, true, 0);
	}

	/**
	 * Tells the administrator's script hook that a work or bill changed state: the task
	 * dalnerio_system_work_or_bill_state_change gets {table, id, action} (action: "over",
	 * "unover", or the bill's action).
	 */
	public static void dalnerio_system_work_or_bill_state_change(HttpServletRequest request, String table,
			String id, String action) {
		JSONObject js = new JSONObject();
		js.put("table", table);
		js.put("id", id);
		js.put("action", action);
		LoadFlowFormConfig.runTask(request, TASK_STATE_CHANGE, js.toString());
	}

	/** The directory of a work's attachments kept as files. */
	public static String getAttachmentPath(int workid) {
		return MyDir.GetRootPath() + File.separator + "工作附件" + File.separator + (workid / 1000) + File.separator
				+ workid;
	}

	public static String getAttachmentRealFile(int workid, String name) {
		return getAttachmentPath(workid) + File.separator + name;
	}

	/** The directory of an inner mail's attachments kept as files (mailid: oa_mail_send.id). */
	public static String getInnerMailAttachmentPath(int mailid) {
		return MyDir.GetRootPath() + File.separator + "邮件附件" + File.separator + (mailid / 1000) + File.separator
				+ mailid;
	}

	public static String getInnerMailAttachmentRealFile(int mailid, String name) {
		return getInnerMailAttachmentPath(mailid) + File.separator + name;
	}

	/**
	 * The steps of the work (param: workid, processid) already handled that the current step may
	 * be handed back to freely: {success, data:[{toNodeGuid, toNodeCode, executorid, title,
	 * processid, processNodeGuid}]}.
	 */
	public static JSONObject getFreeSubmitHTML(JSONObject param, HttpServletRequest request) {
		int workid = param.getInt("workid", 0);
		int processid = param.getInt("processid", 0);
		if (workid == 0 && processid > 0) {
			DBF dbf = DBF.getInstance();
			Connection con = null;
			try {
				con = dbf.getConnection();
				PreparedStatement ps = con.prepareStatement("select workid from oa_mywork_process where id=?");
				try {
					ps.setInt(1, processid);
					ResultSet rs = ps.executeQuery();
					if (rs.next())
						workid = rs.getInt(1);
					rs.close();
				} finally {
					ps.close();
				}
			} catch (Exception e) {
			} finally {
				dbf.ReleaseConnection(con);
			}
		}
		return new FE_UI_Submit().freeStep(request, workid, processid);
	}
}
