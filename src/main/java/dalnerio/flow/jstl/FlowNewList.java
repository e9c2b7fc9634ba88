/*
 * Lists the flows the current user may start. The constructor runs the query from
 * GetFlowSQLForCurrentUserCanUse and keeps its rows in flowList, which stays null if anything
 * fails. Static helpers build that SQL and a select control of all flows in a unit.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class FlowNewList {
	private User user;

	private HttpServletRequest request;

	public ArrayList flowList;

	public FlowNewList(HttpServletRequest req) {
		this.request = req;
		user = User.getUserFromRequest(req);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String sql=GetFlowSQLForCurrentUserCanUse(con,user);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
			flowList =ds.getData();
		}
		catch(Exception ex){
			
		}
		finally {
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * 此用户可发起的流程
	 */
	public static String GetFlowSQLForCurrentUserCanUse(Connection con,User user){
		// The left join keeps flows without a type, with a null typename. Rows are ordered by type
		// number, then display order.
		return "select  oa_flow.* , b.name as typename  from oa_flow   left  join " +
				" oa_flowtype b on ( oa_flow.typeid=b.id)   where "+
				GetFlowRightWhere(user)+
				"   order by b.no , oa_flow.displayorder";
	}
	
	public static String GetFlowRightWhere(User user){
		// A flow can be started when valid=1 and either ispublic=1 or one of its executor groups
		// contains the user as an oa_myfriend member. This check uses oa_myfriend, not the
		// oa_group_user table that FlowNameList uses.
		String rightWhere =" ( valid=1)  and  (  ispublic=1 or   "+
				" exists ( select id from oa_flow_executor  where  flowid=oa_flow.id" +
					" and  " +
						"  exists (   select  id from  oa_myfriend where  oa_myfriend.group_id =oa_flow_executor.groupid" +
						"  and   "+
						"  oa_myfriend.user_id="+user.getId()+" )"+
						" )"+
				")";
		
		return rightWhere;
	}
	
	/**
	 * 获得某个单位的全部流程列表。htmlTagID是在网页中select单元的id，各人在使用的时候自行确定。
	 */
	public static String GetAllFlowListSelectHTML(Connection con,int unit,String htmlTagID){
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id , name from oa_flow where unit="+unit+"  order by typeid asc ,  displayorder asc");
		ds.retrieve();
		StringBuffer sb=new StringBuffer(1024);
		// htmlTagID fills both id and name, so a submitted form posts the chosen flow id under
		// that name.
		sb.append("<span class='selectspan' ><select class='flatselect'  id='"+htmlTagID+"'   name='"+htmlTagID+"'   style='font-size:12px' >");
		for(int i=0;i<ds.getRowCount();i++){
	  		String name=ds.getString(i,"name");
	  		
	  		// Each option's value is the flow id and its label is the flow name, inserted as it
	  		// is.
	  		sb.append("<option value='"+ds.getString(i,"id")+"'>"+name+"</option>");
	  		
	  	}
		sb.append("</select></span>");
		return sb.toString();
	}
}
