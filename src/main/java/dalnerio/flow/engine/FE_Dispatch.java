/*
 * Sends a work item's current step to extra readers by adding rows to oa_mywork_postil, then mails
 * them a link. The process row is found by process id or work id, and its guid, flow and node are
 * reused for every new row. The postil rows already sent for that step are reloaded so repeat
 * recipients can be skipped. Recipients come as a comma-separated list of user ids or user names.
 * The reply is an ok fragment, or ok false with the error message.
 */
package dalnerio.flow.engine;

import java.sql.Connection;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.util.FF;

public class FE_Dispatch {
	public static String Dispatch(HttpServletRequest request,
			HttpServletResponse response, String processId,String work_id, String useridlist) {
		DBF dbf = DBF.getInstance();
		// With no request, as in a system call, the sender is user 1.
		int useridFrom=1;//系统管理员
		if(request!=null)
			useridFrom = User.getUserFromRequest(request).getId();
		Connection con = null;
		boolean duplicateCheck=true;//是否做重复送达检查。
		if (processId.equals(""))
			processId = "-1";
		if (work_id.equals(""))
			work_id = "-1";
		// Without a process id the duplicate check is off, so a user who was already sent the step
		// gets another row.
		if(processId.equals("-1"))
			duplicateCheck=false;
		StringBuffer ret = new StringBuffer();
		try {
			//只接受数字标识
			processId = String.valueOf(Long.parseLong(processId.trim()));
			work_id = String.valueOf(Long.parseLong(work_id.trim()));
			con = dbf.getConnection();
			// Because of "or", the first row that matches either id is used, and only row 0 is
			// read below.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_mywork_process   where id=" + processId 
					+ "  or workid="+work_id);
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}
			int flowid = ds.getInt(0, "flowid");
			int workid = ds.getInt(0, "workid");
			String processGuid=ds.getString(0, "guid");
			String nodeguid=ds.getString(0, "nodeguid");
			
			// The same data store is reused: the new select and update table switch it from the
			// process query to the postil table.
			ds.setSelect("select * from oa_mywork_postil");
			ds.setUpdateProperty("oa_mywork_postil", "id", "*|~id", "id");
			//重新恢复该环节的所有送达信息
			ds.retrieve("workid=" + workid + " and process_guid='"
					+processGuid+"'  ");
			StringTokenizer stk = new StringTokenizer(useridlist, ",");
			java.util.Date d = new java.util.Date();
			String sendTo="";
			while (stk.hasMoreTokens()) {
				String t = stk.nextToken().trim();
				if (t.equals(""))
					continue;
				// A token that does not read back unchanged as an integer is taken to be a user
				// name and replaced by that user's id.
				if (!(FF.String2Int(t)+"").equals(t))
				{
					//增加对用户名的支持
					t=dalnerio.User.UserName2ID(t)+"";
				}
				if(duplicateCheck)
				{
					// Rows 0 to 99999 are searched for this executor, and a match skips the
					// recipient.
					int row=ds.find(" executorid ==" + t,0,99999);
					if(row>=0)
					{
						//已经插入了，忽略
						//该用户已经分发过了，不需要重复分发给他
						FF.log("分发批阅时：" + t + " 已经分发过了，" +
								" 不需要重复分发给他");
						continue;
					}
				}
				// Every new row starts in state 0 and carries the single commit time d taken for
				// the whole batch.
				int row = ds.insertRow(0);
				ds.setValue(row, "process_guid", processGuid);
				ds.setValue(row, "workid", workid);
				ds.setValue(row, "flowid", flowid);
				ds.setValue(row, "userid_from", useridFrom);
				ds.setValue(row, "executorid", t);
				// sendTo collects the recipients' names, each preceded by a space, as the mail's
				// address list.
				sendTo+=" "+dalnerio.User.UserID2Name(FF.String2Int(t));
				ds.setValue(row, "commitdate", d);
				ds.setValue(row, "nodeguid",
						nodeguid);
				ds.setValue(row, "state", 0);
			}

			// All inserted rows are saved together, and a failed save stops the mail from being
			// sent.
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			//发送内部邮件。
			String title=FF.GetStringFromSQL(con, "select subject from oa_mywork where id="+workid);	
			// The link opens the step page in postil mode, titled with the work's subject.
			String emlbody="请查看：<a href=\"flow_step.jsp?id="+workid+"&toolbar=0&action=step&moreaction=postil\" target=\"_blank\">"+title+"</a>";
			ExtendedFunction.sendInnerMail(request, dalnerio.User.UserID2Name(useridFrom),"知会："+title, sendTo, "", emlbody, "",processGuid,false);			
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
