/*
 * Sends a work process straight back to its flow's first step, assigned to the owner of the work.
 * The servlet-facing overload manages the connection, converts any exception into error XML and
 * refreshes the caller's workflow view. The overload that takes a Connection does the checks and
 * the hand-off, throwing on every refusal. Calls that already hold a connection can use that
 * overload directly.
 */
package dalnerio.flow.engine;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class FE_PassToOwnerDirectly {

    public static String passToOwnerDirectly(HttpServletRequest request, HttpServletResponse response, String processID,
	    String reason) {
	DBF dbf = DBF.getInstance();
	User user = User.getUserFromRequest(request);

	Connection con = null;
	String ret = "";
	try {
	    con = dbf.getConnection();
	    // A success refreshes the caller's view before the connection is released in finally.
	    ret = passToOwnerDirectly(request, con, processID, reason, user.getId(), user.getUnit());
	    Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
	} catch (Exception e) {
	    ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
	    return ret;
	} finally {
	    dbf.ReleaseConnection(con);
	}

	return ret;
    }

    /**
     * Throws, without changing anything, unless the caller is the executor, the process state is
     * 0, and the process is not already at the first step.
     */
    public static String passToOwnerDirectly(HttpServletRequest request, Connection con, String processID, String reason,
	    int userid, int unit) throws Exception {
	String ret = "";
	// Long.parseLong throws on a non-numeric id, and that exception reaches the wrapper's error
	// XML.
	String sql = "select  *  from oa_mywork_process   where   id=" + Long.parseLong(processID.trim());
	DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, sql);
	dsProcess.retrieve();
	if (dsProcess.getInt(0, "executorid") != userid) {
	    throw new Exception("您现在无权操作");
	}

	if (dsProcess.getInt(0, "state") != 0) {
	    throw new Exception("此工作当前并不由您受理，您无权操作");
	}

	int flowid = dsProcess.getInt(0, "flowid");
	int workid = dsProcess.getInt(0, "workid");
	String toNodeGuid = FlowUtil.GetFlowFirstStepGUID(con, flowid);
	// Comparing the current node with the flow's first-step GUID rejects a process that is already
	// at the drafting step.
	if (toNodeGuid.equals(dsProcess.getString(0, "nodeguid"))) {
	    throw new Exception("当前就是起草状态，无需此操作");
	}

	// 退回到拟稿人
	int toUserid = FlowUtil.getWorkOwner(con, workid);
	// workflow_passto reports failure by returning a non-empty message instead of throwing, so the
	// message is rethrown to reach the caller.
	String err = FE_Util.workflow_passto(request, FF.String2Int(processID), toNodeGuid, toUserid, reason, true, true,
		10);
	if (!err.equals("")) {
	    throw new Exception(err);
	}

	return "<ok>true</ok>";
    }

}
