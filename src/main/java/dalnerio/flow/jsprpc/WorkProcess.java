/*
 * Exposes workflow actions (commenting, passing, dispatching, explaining, withdrawing, returning,
 * deferring, reopening) and a few HTML views as string-returning remote-script methods. Most
 * methods hand the current request, response and their own arguments straight to one engine class
 * and return its reply unchanged. UntreadProcess, getLastDispatchUserList, getLastExplainUserList
 * and buildWorkImage read tables themselves. Their replies are tag fragments: "<ok>true</ok>"
 * followed by a payload tag, or "<ok>false</ok><error>…</error>" when an exception is caught. The
 * three methods that open a connection from the DBF singleton release it in a finally block.
 */
package dalnerio.flow.jsprpc;

import java.io.ObjectOutputStream;
import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.engine.FE_DeferApply;
import dalnerio.flow.engine.FE_DeferApplyPermit;
import dalnerio.flow.engine.FE_DeferApplyReject;
import dalnerio.flow.engine.FE_DeferApplyReverse;
import dalnerio.flow.engine.FE_DelegateApply;
import dalnerio.flow.engine.FE_DelegateApplyCancel;
import dalnerio.flow.engine.FE_DelegateAssess;
import dalnerio.flow.engine.FE_Dispatch;
import dalnerio.flow.engine.FE_Explain;
import dalnerio.flow.engine.FE_ExplainBack;
import dalnerio.flow.engine.FE_PassMoreToNext;
import dalnerio.flow.engine.FE_PassToNext;
import dalnerio.flow.engine.FE_PassToOwnerDirectly;
import dalnerio.flow.engine.FE_Postil;
import dalnerio.flow.engine.FE_ReceivePass;
import dalnerio.flow.engine.FE_ReceiveUntread;
import dalnerio.flow.engine.FE_RejectUntread;
import dalnerio.flow.engine.FE_SetComment;
import dalnerio.flow.engine.FE_SetContent;
import dalnerio.flow.engine.FE_SetState;
import dalnerio.flow.engine.FE_UI_MyHistory;
import dalnerio.flow.engine.FE_UI_ProcessInfo;
import dalnerio.flow.engine.FE_UI_Submit;
import dalnerio.flow.engine.FE_UnDispatch;
import dalnerio.flow.engine.FE_UnExplain;
import dalnerio.flow.engine.FE_UnOver;
import dalnerio.flow.engine.FE_UnPostil;
import dalnerio.flow.engine.FE_Untread;
import dalnerio.flow.engine.FE_UntreadReverse;
import dalnerio.flow.engine.FE_Withdraw;
import dalnerio.flow.mobile.MFlowOne2Image;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * Every action method passes request() and response() on to the engine, so the handler works on
 * the same caller's session and writes to the same response.
 */
public class WorkProcess extends RemoteScripting {
	/**
	 * The body is empty, so calling this has no effect.
	 */
	public void log(String msg) {

	}

	/**
	 * Pattern shared by the simple wrappers below: nothing is parsed or checked here, and the
	 * engine's string reply is returned as is.
	 */
	public String SetComment(String id, String content) {
		return FE_SetComment.SetComment(request(), response(), id, content);
	}

	public String ReceivePass(String id) {
		return FE_ReceivePass.ReceivePass(request(), response(), id);
	}

	public String DelegateApplyCancel(String id) {
		return FE_DelegateApplyCancel.DelegateApplyCancel(request(), response(), id);
	}

	public String DelegateApply(String id, String userid_to, String userid_assess, String why, String type_) {
		return FE_DelegateApply.DelegateApply(request(), response(), id, userid_to, userid_assess, why, type_);
	}

	public String DelegateAssess(String id, String state, String tip, String userid_to) {
		return FE_DelegateAssess.DelegateAssess(request(), response(), id, state, tip, userid_to);
	}

	public String SetContent(String id, String content) {
		return FE_SetContent.SetContent(request(), response(), id, content);
	}

	public String Dispatch(String processId, String workid, String useridlist) {
		return FE_Dispatch.Dispatch(request(), response(), processId, workid, useridlist);
	}

	public String Explain(String processId, String workid, String userid, String reason) {
		return FE_Explain.Explain(request(), response(), processId, workid, userid, reason);
	}

	public String ExplainBack(String id, String content) {
		return FE_ExplainBack.ExplainBack(request(), response(), id, content);
	}

	public String UnDispatch(String id) {
		return FE_UnDispatch.UnDispatch(request(), response(), id);
	}

	public String UnExplain(String id) {
		return FE_UnExplain.UnExplain(request(), response(), id);
	}

	public String Postil(String id, String content) {
		return FE_Postil.Postil(request(), response(), id, content);
	}

	public String UnPostil(String id) {
		return FE_UnPostil.UnPostil(request(), response(), id);
	}

	public String SetState(String id, String state) {
		return FE_SetState.SetState(request(), response(), id, state);
	}

	// 根据id(mywork_process)找到后面指向列表中的*指向nodeID的，都打出去.
	public String PassToNext(String id, String toNodeList, String comment) {
		// The id is turned into a where fragment, e.g. id "42" becomes "id=42", so PassToSomeNext
		// selects that single process row.
		User user = User.getUserFromRequest(request());
		// Passes true for msgAndSMS, so this path always asks the engine for notifications.
		String ret = PassToSomeNext("id=" + FF.String2Int(id), toNodeList, true, comment);
		return ret;
	}

	/**
	 * Takes several ids in one string and leaves their splitting to the engine.
	 */
	public String PassMoreToNext(String ids, String toNodeList, String comment) {
		return FE_PassMoreToNext.PassMoreToNext(request(), response(), ids, toNodeList, comment);
	}

	/**
	 * Shared by PassToNext and PassToNextNoFlow; where is a ready SQL condition on the process
	 * table, and ToNodeGuidList is forwarded unchanged.
	 */
	public String PassToSomeNext(String where, String ToNodeGuidList, boolean msgAndSMS, String comment) {
		return FE_PassToNext.PassToSomeNext(request(), response(), where, ToNodeGuidList, msgAndSMS, comment);

	}

	public String PassToNextNoFlow(String id, String toWho) {
		User user = User.getUserFromRequest(request());
		// Same route as PassToNext, except that toWho takes the place of the node list and the
		// comment is empty.
		String ret = PassToSomeNext("id=" + FF.String2Int(id), toWho, true, "");
		return ret;
	}

	public String Withdraw(String id, String why, String handdraw, String type) {
		boolean onlyThisPass = false;
		// Always sends null as the seventh argument and false for onlyThisPass.
		return FE_Withdraw.Withdraw(request(), response(), id, why, handdraw, type, null, onlyThisPass);

	}

	/**
	 * Looks up the process row's workid and guid, asks FE_UI_Submit for SQL listing every pass to
	 * the current user for that work and step, and runs Untread on each listed id.
	 */
	public String UntreadProcess(String processID, String why) {
		String ret = "<ok>true</ok>";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		ObjectOutputStream os = null;
		User user = User.getUserFromRequest(request());
		try {
			con = dbf.getConnection();
			DataStore_2 tds = DataStoreFactory.newDataStore(con,
					"select id , workid , guid from oa_mywork_process");
			// The id is trimmed before parsing, so " 17 " selects id=17; non-numeric or null input
			// throws and comes back through the catch as "<ok>false</ok>".
			tds.retrieve(" id=" + Integer.parseInt(processID.trim()));

			// Reads row 0, so the process id is expected to match exactly one row.
			int ThisWorkID = tds.getInt(0, "workid");
			String nowProcessGuid = tds.getString(0, "guid");
			int UserID = user.getId();

			DataStore_2 passDS = DataStoreFactory.newDataStore(
					con,
					FE_UI_Submit.AllPassToMeSQL(con, ThisWorkID, UserID, nowProcessGuid));

			passDS.retrieve();
			String type = "退回";
			boolean onlyThisPass = false;
			// Each Untread result overwrites ret, so the reply is the last row's result, or the
			// initial "<ok>true</ok>" when no passes are found.
			for (int i = 0; i < passDS.getRowCount(); i++) {
				String id = passDS.getString(i, "id");
				ret = Untread(id, why);
			}

			return ret;
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			// Runs after both the normal return and the error return, so the connection is
			// released either way.
			dbf.ReleaseConnection(con);
		}
	}

	public String Untread(String id, String why) {
		// Always sends an empty string as the last engine argument.
		return FE_Untread.Untread(request(), response(), id, why, "");
	}

	public String UntreadReverse(String id) {
		return FE_UntreadReverse.UntreadReverse(request(), response(), id);
	}

	public String RejectUntread(String id) {
		return FE_RejectUntread.RejectUntread(request(), response(), id);
	}

	public String ReceiveUntread(String id) {
		return FE_ReceiveUntread.ReceiveUntread(request(), response(), id);
	}

	public String DeferApply(String flowid, String workid, String processguid, String userid_to,
			String deferdays, String why) {
		return FE_DeferApply.DeferApply(request(), response(), flowid, workid, processguid, userid_to,
				deferdays, why);
	}

	public String DeferApplyReverse(String id) {
		return FE_DeferApplyReverse.DeferApplyReverse(request(), response(), id);
	}

	public String DeferApplyReject(String id, String reason) {
		return FE_DeferApplyReject.DeferApplyReject(request(), response(), id, reason);
	}

	public String DeferApplyPermit(String id) {
		return FE_DeferApplyPermit.DeferApplyPermit(request(), response(), id);
	}

	public String UnOver(String workid, String why) {
		return FE_UnOver.UnOver(request(), response(), workid, why);
	}

	public String passToOwnerDirectly(String processID, String reason) {
		return FE_PassToOwnerDirectly.passToOwnerDirectly(request(), response(), processID, reason);
	}

	public String getSubmitHTML(String workid, String moreAction, String onlyNextStepInfo) {
		FE_UI_Submit fe = new FE_UI_Submit();
		// Always passes "0" as the engine's last argument; workid is converted with FF.String2Int
		// before the call.
		final String isRe = "0";
		return fe.getSubmitHTML(request(), FF.String2Int(workid), moreAction, onlyNextStepInfo, isRe);
	}

	public String getMyHistoryHTML(String workid) {
		FE_UI_MyHistory fe = new FE_UI_MyHistory();
		return fe.getMyHistoryHTML(request(), FF.String2Int(workid));
	}

	public String getProcessHTML(String workid) {
		FE_UI_ProcessInfo fe = new FE_UI_ProcessInfo();
		return fe.getProcessHTML(request(), FF.String2Int(workid));
	}

	/**
	 * Finds who this user last dispatched to from the same flow and node as the given process. The
	 * search keeps only the newest work and then lists its distinct positive executor ids.
	 */
	public String getLastDispatchUserList(String processID) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request());
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con, "select  *  from oa_mywork_process   where id=" + Integer.parseInt(processID.trim()));
			ds.retrieve();
			int flowid = ds.getInt(0, "flowid");
			String nodeguid = ds.getString(0, "nodeguid");

			// The query is ordered by commitdate descending, so its leading row is the workid of
			// this user's newest postil at that node.
			int lastWorkId = FF.GetIntFromSQL(
					con,
					" select  workid from oa_mywork_postil  where userid_from = "
							+ user.getId() + " and flowid= " + flowid + " and nodeguid='"
							+ nodeguid + "' order by commitdate desc ");

			ds = DataStoreFactory
					.newDataStore(
							con,
							"select distinct executorid from oa_mywork_postil  where userid_from = "
									+ user.getId() + " and flowid= " + flowid + " and nodeguid='"
									+ nodeguid + "' and workid=" + lastWorkId
									+ " and executorid>0");
			// retrieve returns the row count used to bound the loop.
			int n = ds.retrieve();
			String s = "";
			// A space goes before each name, so two executors give " A B"; with no rows the tag is
			// "<userlist></userlist>".
			for (int i = 0; i < n; i++)
				s += " " + User.UserID2Name(ds.getInt(i, "executorid"));

			ret = "<ok>true</ok><userlist>" + s + "</userlist>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Same steps as getLastDispatchUserList, but reads oa_mywork_explain, so it lists the people
	 * this user last sent explanations to.
	 */
	public String getLastExplainUserList(String processID) {
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request());
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(con, "select  *  from oa_mywork_process   where id=" + Integer.parseInt(processID.trim()));
			ds.retrieve();
			int flowid = ds.getInt(0, "flowid");
			String nodeguid = ds.getString(0, "nodeguid");

			int lastWorkId = FF.GetIntFromSQL(
					con,
					" select  workid from oa_mywork_explain  where userid_from = "
							+ user.getId() + " and flowid= " + flowid + " and nodeguid='"
							+ nodeguid + "' order by commitdate desc ");

			ds = DataStoreFactory
					.newDataStore(
							con,
							"select distinct executorid from oa_mywork_explain  where userid_from = "
									+ user.getId() + " and flowid= " + flowid + " and nodeguid='"
									+ nodeguid + "' and workid=" + lastWorkId
									+ " and executorid>0");
			// A space goes before each name, so with no matching executors the payload is empty.
			int n = ds.retrieve();
			String s = "";
			for (int i = 0; i < n; i++)
				s += " " + User.UserID2Name(ds.getInt(i, "executorid"));

			ret = "<ok>true</ok><userlist>" + s + "</userlist>";
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Returns the work's stored formimg when that column is non-empty. Otherwise it renders the
	 * work with MFlowOne2Image and returns that HTML escaped.
	 */
	public String buildWorkImage(String workid) {
		String html = FF.GetStringFromSQL("select formimg from oa_mywork where id=" + FF.String2Int(workid));
		if (html.equals("")) {
			MFlowOne2Image mo = new MFlowOne2Image(request(), response(), FF.String2Int(workid));
			// Only freshly rendered HTML goes through Escape.escape; a stored formimg value is
			// placed in the reply exactly as read.
			html = Escape.escape(mo.HTML);
		}
		String ret = "<ok>true</ok><image>" + html + "</image>";
		return ret;
	}
}
