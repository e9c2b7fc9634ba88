/*
 * Builds the per-request state a workflow step page needs, all inside the constructor. It reads
 * the user and the id, action and moreaction parameters, loads the work row from oa_mywork, and
 * fetches the flow's escaped auto-title definition and view-public flag. For view and step it
 * checks the user's access. It then picks the node GUID, resolves that node's inner GUID and PG
 * settings, and finally lets the user's own pending process row override the node GUID. Any
 * exception is printed and swallowed, so the fields keep whatever values were set before the
 * failure.
 */
package dalnerio.flow.engine.ui;

import flow.ZDataParser;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowStep
{
	public int FlowID;
	public int TemplateID;
	public String action; //办理模式: new edit 模拟   view 查看  step
	public String moreAction; //moreaction newdeferapply 申请版, "" 标准版
	
	//MyWork table

	public int ThisWorkID = 0;  // from oa_mywork
	public int ThisWorkState = 0; // 当前工作的状态
	public String ThisWorkGuid = "";
	
	public String NowProcessNodeGuid = "";
	public String NowProcessNodePG = "";
	public boolean needPG  = false;
	public String NowProcessNodeInnerGuid = "";
	public String NowProcessGuid = ""; //from oa_mywork_process guid
	public String NowProcessPermitCommitScript = "";

	
	public String AutoTitleDefine = ""; // 标题自动生成
	public boolean CanAccessThisWork = true;
	public boolean canRunInDebugMode = false;
	
	public boolean FlowIsViewPublic=false;
	
	public FlowStep(HttpServletRequest req, HttpServletResponse res)
	{
		TimeMark tm = new TimeMark();
		User user = User.getUserFromRequest(req);
		
		int UserID = user.getId();
		// Debug mode is granted only to users whose role is 1.
		canRunInDebugMode=  (user.getRole()==1 );
	
		this.ThisWorkID = FF.GetIntFromRequest(req,"id",-1);   // ThisWorkID
		
		this.action = FF.GetStringFromRequest(req,"action","view");
		
		this.moreAction = FF.GetStringFromRequest(req,"moreaction","");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		
		
		// get flowid, guid and templateid first
		
		try
		{	
			con = dbf.getConnection();
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"Select *   from oa_mywork where id=" + String.valueOf(ThisWorkID));
			ds.retrieve();
			this.FlowID = ds.getInt(0,"flowid");
			this.TemplateID = ds.getInt(0,"templateid"); 
			this.ThisWorkGuid = ds.getString(0,"guid");
			this.ThisWorkState = ds.getInt(0,"state");
		
			this.AutoTitleDefine = Escape.escape(FlowUtil.GetFlowAutoTitleDefine(con,this.FlowID));
			FlowIsViewPublic = FlowUtil.GetFlowIsViewPublic(con,this.FlowID);
			
			
			// The access check runs only for view and step; for every other action
			// CanAccessThisWork keeps its initial true.
			if (this.action.equals("view") || this.action.equals("step"))
			{
				this.CanAccessThisWork = FlowUtil.RightVerify(req,con,UserID, this.ThisWorkID,false,user.getUnit() );
			}
			
			// The field still holds its initial empty value here, so in edit mode the flow's first
			// step GUID is taken.
			if (this.NowProcessNodeGuid.trim().equals(""))
			{
				if (this.action.equals("edit"))
					this.NowProcessNodeGuid = FlowUtil.GetFlowFirstStepGUID(con,this.FlowID);
			}
			// Defer-apply mode clears the node GUID even after edit set it, so the inner GUID and
			// PG lookups below run with an empty GUID.
			if (this.moreAction.equals("newdeferapply"))
			{
				NowProcessNodeGuid = "";
			}
	
			this.NowProcessNodeInnerGuid = FlowUtil.NodeGuid2NodeInnerGuid(con,this.NowProcessNodeGuid);
			this.NowProcessNodePG = FlowUtil.NodeGuid2NodePG(con,this.NowProcessNodeGuid);
			
			// The PG settings are stored escaped; needPG is true only when @need reads exactly
			// "yes", and a missing key counts as "no".
			ZDataParser zdp = new ZDataParser(Escape.unescape(this.NowProcessNodePG));
			needPG = zdp.get("@need","no").equals("yes");
			
			tm.stamp("派工");
		

			//取当前的执行人,跟当前登录人是否相同
			tm.stamp("结束");
			
				// Matches the work's current state and the logged-in executor, and only the first
				// matching row is used. The node GUID it supplies replaces the earlier one, but
				// NowProcessNodeInnerGuid and NowProcessNodePG were already derived above and are
				// not recomputed.
				DataStore_2 dsProcess = DataStoreFactory.newDataStore(con,"select * from oa_mywork_process where workid=" + ThisWorkID + "  and state=" + ThisWorkState + "  and executorid=" + user.getId());
            	    dsProcess.retrieve();
                	if (dsProcess.getRowCount() > 0) //当前用户是处理人.
	                {
		                this.NowProcessNodeGuid = dsProcess.getString(0,"nodeguid");
		                this.NowProcessGuid = dsProcess.getString(0,"guid");
                		this.NowProcessPermitCommitScript = FlowUtil.getNodePermitCommitScript(con,this.NowProcessNodeGuid);
	                }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{	
			// Runs on success and on a swallowed exception, so the pooled connection is always
			// returned.
			dbf.ReleaseConnection(con);
		}
		
		
	
	
	}
	
	
	
		

}
