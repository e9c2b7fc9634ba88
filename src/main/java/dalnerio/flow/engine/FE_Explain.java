/*
 * Files an explanation from the current user to one other user about a process step, then mails
 * that user. The process row must match both the process id and the work id. One oa_mywork_explain
 * row in state 0 is then inserted with that step's guid, flow and node and the given reason. An
 * inner mail with a link to the step page follows. The reply is an ok fragment, or ok false with
 * the error message.
 */
package dalnerio.flow.engine;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.util.FF;

public class FE_Explain {
	public static String Explain(HttpServletRequest request,
			HttpServletResponse response, String processId,String work_id,String userid,String reason) {
		DBF dbf = DBF.getInstance();
		int useridFrom=1;//系统管理员
		if(request!=null)
			useridFrom = User.getUserFromRequest(request).getId();
		Connection con = null;
		boolean duplicateCheck=true;//是否做重复送达检查。
		if (processId.equals(""))
			processId = "-1";
		if (work_id.equals(""))
			work_id = "-1";
		StringBuffer ret = new StringBuffer();
		try {
			//只接受数字标识
			processId = String.valueOf(Long.parseLong(processId.trim()));
			work_id = String.valueOf(Long.parseLong(work_id.trim()));
			con = dbf.getConnection();
			// With "and", a process that does not belong to the given work gives the deleted
			// error.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_mywork_process   where id=" + processId 
					+ "  and workid="+work_id);
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}
			int flowid = ds.getInt(0, "flowid");
			int workid = ds.getInt(0, "workid");
			String processGuid=ds.getString(0, "guid");
			String nodeguid=ds.getString(0, "nodeguid");
			
			ds.setSelect("select * from oa_mywork_explain");
			ds.setUpdateProperty("oa_mywork_explain", "id", "*|~id", "id");
			//重新恢复该环节的所有申述信息
			ds.retrieve("workid=" + workid + " and process_guid='"
					+processGuid+"' and state=0 ");
			int row = ds.insertRow(0);
			ds.setValue(row, "process_guid", processGuid);
			ds.setValue(row, "workid", workid);
			ds.setValue(row, "flowid", flowid);
			ds.setValue(row, "userid_from", useridFrom);
			ds.setValue(row, "executorid", userid);
			// The mail goes to the target user's name, which is resolved from the numeric id.
			String sendTo=dalnerio.User.UserID2Name(FF.String2Int(userid));
			ds.setValue(row, "commitdate", new java.util.Date());
			ds.setValue(row, "nodeguid",
						nodeguid);
			ds.setValue(row, "info",reason);
			ds.setValue(row, "state", 0);

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			//发送内部邮件。
			String title=FF.GetStringFromSQL(con, "select subject from oa_mywork where id="+workid);	
			String emlbody="请查看：<a href=\"flow_step.jsp?id="+workid+"&toolbar=0&action=step&moreaction=step\" target=\"_blank\">"+title+"</a>";
			// The subject starts with the sender's display name so the recipient sees who is
			// explaining.
			ExtendedFunction.sendInnerMail(request, dalnerio.User.UserID2Name(useridFrom),dalnerio.User.UserID2ShowName(useridFrom)+"申述："+title, sendTo, "", emlbody, "",processGuid,false);			
			ret.append("<ok>true</ok>");
		} catch (Exception ex) {
			ret.setLength(0);
			ret.append("<ok>false</ok>");
			ret.append("<error>" + ex.getMessage() + "</error>");
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret.toString();
	}
}
