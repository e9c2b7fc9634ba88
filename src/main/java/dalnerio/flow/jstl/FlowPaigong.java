/*
 * Prepares a quick batch submission of the pending work items chosen by the user. It reads the
 * comma-separated ids and an escaped tip from the request, then loads the chosen items with state
 * 0. The batch is rejected if none are found, if any has a delegation application by the user that
 * is still pending, or, when there are several, if they do not all share the same node. For
 * several items it also reads that node's dispatch config to set needPG. A rejection's message
 * replaces TIP.
 */
package dalnerio.flow.jstl;

import flow.ZDataParser;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowPaigong{
	
	private User user;

	private HttpServletRequest request;

	public String IDS="";

	public String TIP="";

	private String ThisFlowEndNodeGuid="";
	
	public String HTML="";
	
	public int WorkCount=0;
	
	public int ThisWorkID;

	public int ThisWorkOwner=0;
	
	public boolean needPG=false;
	
	public String NowProcessNodePG="";
	
	public String NoewProcessNodeGuid="";
	
	public ZDataParser paiGongConfig=null;
	
	public int TType=2;
	public FlowPaigong(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		int userid = user.getId();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		this.IDS = FF.GetStringFromRequest(request, "ids", "");
		this.TIP=Escape.unescape(FF.GetStringFromRequest(request, "tip", ""));
		try {
			con = dbf.getConnection();
			// The leading 0 keeps the IN list valid when no id survives. For example, "5,x,7"
			// gives ",5,7" and so "in (0,5,7)", while "" gives "in (0)".
			String idList = toIdList(this.IDS);
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id  ,nodeguid , workid  from oa_mywork_process   where  state=0 "+
							"  and   id   in  (0"+idList+")");
			ds.retrieve();
			if(ds.getRowCount()==0){
				throw new Exception("没有任务需要快速提交");
			}else{
				//在用户选择的任务中是否有对委托申请没有批复完的
				DataStore_2 dsDelegateApply=DataStoreFactory.newDataStore(con,"select  id  from oa_mywork_delegateapply where "+
						"userid_from =" + userid + " " +
								" and  process_guid  in (  select  guid  from oa_mywork_process   where  state=0 "+
						"  and   id   in  (0"+idList+"))" +
								"  and  state=0");
				dsDelegateApply.retrieve();
				if (dsDelegateApply.getRowCount()> 0) {
					throw new Exception("在您选定的工作中，有些工作您做了委托申请，且这些申请尚未批复，您不能快速递交他们。您可以继续等待直至这些申请被批复，或放弃这些委托申请后，再做递交。");				
				}
				
				this.WorkCount=ds.getRowCount();
				// The config is read only for more than one item; with a single item needPG stays
				// false and NowProcessNodePG stays empty.
				if(this.WorkCount>1){
					String nodeguid=ds.getString(0, "nodeguid");
					this.NoewProcessNodeGuid=nodeguid;
					this.NowProcessNodePG=FlowUtil.NodeGuid2NodePG(con, nodeguid);
					this.paiGongConfig=new ZDataParser(Escape.unescape(NowProcessNodePG));
					// needPG is true only when "@need" is exactly "yes"; a missing key falls back
					// to "no".
					this.needPG=paiGongConfig.get("@need", "no").equals("yes");
					
					// Each later row's nodeguid is compared with row 0's, so one mismatch stops
					// the batch.
					for (int i=1;i<ds.getRowCount();i++){
						if(!ds.getString(i, "nodeguid").equals(nodeguid)){
							throw new Exception("选中的工作下一步处理不相同，不允许快速递交。");
						}
					}
				}
			}
			
		}
		catch(Exception ex){
			this.TIP=ex.getMessage();
		}
		finally {
			dbf.ReleaseConnection(con);
		}
	}

	// 把请求中的id列表重建为只含整数的 ",id1,id2" 形式，非数字部分丢弃
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			part = part.trim();
			if (part.length() == 0) {
				continue;
			}
			try {
				// parseInt normalizes parts, for example " 012 " becomes 12. A part beyond int
				// range also throws NumberFormatException and is dropped.
				sb.append(',').append(Integer.parseInt(part));
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	}

}
