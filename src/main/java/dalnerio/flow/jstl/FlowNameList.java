/*
 * Builds four HTML trees of workflows, with counts, for the logged-in user on one pooled
 * connection. The trees hold the flows the user executed or owns, the valid public flows of the
 * user's unit, the user's and subordinates' flows, and the non-public flows whose morecanview list
 * includes the user. One DataStore_2 is reused by changing its select and retrieving again.
 * FlowTreeList.getAllTypes then fills a two-slot array that BuildTreeHTML reads. An exception is
 * printed, leaves the fields not yet reached unset, and the connection is released in finally.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowNameList {
	private User user;

	private HttpServletRequest request;

	/**
	 * own
	 */
	public String myFlowTreeHTML;

	public int flowTypeCount;

	/**
	 * public
	 */
	public String publicFlowTreeHTML;

	public int publicFlowTypeCount;

	public String underlingFlowTreeHTML;

	public int underlingFlowTypeCount;

	public int AuthorizedFlowTypeCount;

	public String authorizedFlowTreeHTML;

	public FlowNameList(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		int unit = user.getUnit();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int userid = user.getId();
			// The view is named by user id, so user 42 gets v_temp_42; it holds the distinct flows
			// where that user is executor or owner.
			String viewName = "v_temp_" + userid;
			jun.db.util.TimeMark tm = new jun.db.util.TimeMark(true);
			String sql = "create view " + viewName
					+ "   as select  distinct  flowid    "
					+ " from oa_mywork_process where  executorid=" + userid
					+ "  or  owner_id=" + userid;

			// The drop comes first so the create below does not meet a view left by an earlier
			// request; on a first visit there is nothing to drop.
			FF.SafeExecute(con, "drop view " + viewName);
			FF.SafeExecute(con, sql);
			sql = " select   id, name  ,typeid  from oa_flow  , " + viewName
					+ "  where   oa_flow.id=" + viewName + ".flowid  "
					+ " order by  displayorder";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			this.flowTypeCount = ds.retrieve();
			// Out-parameter reused for every tree: getAllTypes puts the flow string in slot 0 and
			// the type string in slot 1.
			String[] t = new String[2];
			FlowTreeList.getAllTypes(con, ds, t);
			String allFlows = t[0];
			String allTypes = t[1];
			tm.stamp("1");
			this.myFlowTreeHTML = FlowTreeList.BuildTreeHTML(
					"searchbytype",con, userid, unit, null, allFlows, allTypes, "flow_search_bytype_frame.jsp?viewpublic=0&flow=",
					false, "myflow");
			tm.stamp("2");

			//
			// public
			//
			ds
					.setSelect("select id, name , typeid from oa_flow "
							+ " where viewpublic =1 and valid=1  and unit="
							+ user.getUnit() + " order by  displayorder");
			publicFlowTypeCount = ds.retrieve();
			FlowTreeList.getAllTypes(con, ds, t);
			allFlows = t[0];
			allTypes = t[1];
			publicFlowTreeHTML = FlowTreeList.BuildTreeHTML(
					"searchbytypepublic", con, userid, unit, null, allFlows,
					allTypes, "flow_search_bytype_frame.jsp?viewpublic=1&flow=",
					false, "publicflow");
			tm.stamp("3");

			//
			// 我的和我下属下级的流程
			//
			underlingFlowTreeHTML = FlowTreeList.BuildTreeHTML(
					"searchmyselfandgroup",con,
					userid,
					unit,
					null,
					"",
					"",
					"flow_search_bytype_frame.jsp?viewpublic=3&flow=",
					false, "underling");
			tm.stamp("4");
			//
			// 他可查看的流程，前提是这个流程在可用的目录下，（且不是公开的否则在第3步已经处理了）
			//
			if (DBFunction.isSybase(con)) {
				ds
						.setSelect("select id, name , typeid  from oa_flow "
								+ " where  "
								+ DBFunction.dbf_isnull(con)
								+ "(viewpublic,0) =0 and valid=1  and unit="
								+ user.getUnit()
								+ " and   "
								+ DBFunction.dbf_len(con) + "  ( " + " morecanview"
								+ " ) is not null  " + " order by  displayorder");
			} else {
				ds
						.setSelect("select id, name , typeid  from oa_flow "
								+ " where  "
								+ DBFunction.dbf_isnull(con)
								+ "(viewpublic,0) =0 and valid=1  and unit="
								+ user.getUnit()
								+ " and "
								+ " not ( morecanview" + " is null) "
								+ " order by  displayorder");

			}
			ds.retrieve();
			tm.stamp("5");

			// 去掉没有权限的那些。
			for (int i = ds.getRowCount() - 1; i >= 0; i--) {
				int id = ds.getInt(i, "id");
				if (!FlowUtil.MoreCanViewIncludeMe(con, id, userid)) {
					ds.deleteRow(i);
				}
			}
			// Counts only the flows left after the permission filter.
			this.AuthorizedFlowTypeCount=ds.getRowCount();
			FlowTreeList.getAllTypes(con, ds, t);
			allFlows = t[0];
			allTypes = t[1];
			
			FF.log("allFlows="+allFlows);
			FF.log("allTypes="+allTypes);
			
			authorizedFlowTreeHTML = FlowTreeList.BuildTreeHTML(
					"searchbytypeAuthorized", con, userid, unit, null, allFlows,
					allTypes, "flow_search_bytype_frame.jsp?viewpublic=1&flow=",
					false, "authorizedflow");

			tm.stamp("6");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * Returns a WHERE fragment whose subquery correlates on oa_flow.id, so the caller's query must
	 * have oa_flow in its FROM. A flow passes when valid=1 and it is viewpublic or ispublic, or
	 * one of its executor groups holds the user in oa_group_user.
	 */
	public static String GetFlowViewRightWhere(User user){
		String rightWhere =" ( valid=1)  and  (   viewpublic=1  or   ispublic=1 or   "+
				" exists ( select  a.id from oa_flow_executor  a , oa_group_user b   where " +
				" a.flowid=oa_flow.id and  b.groupid =a.groupid  and b.userid= "+user.getId()+
				" )"+
				")";
		return rightWhere;
	}


}
