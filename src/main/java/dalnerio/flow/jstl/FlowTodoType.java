package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class FlowTodoType {

	private User user;
	private HttpServletRequest request;
	/**
	 * Rows of the first-step query as returned by DataStore_2.getData, one per node and flow pair
	 * with pending first-step items; null until init reaches that query.
	 */
	public ArrayList flowNodeList;
	/**
	 * Number of rows in flowNodeList, that is the distinct node and flow pairs with pending
	 * first-step items.
	 */
	public int draftTypeCount = 0;
	/**
	 * Sum of the wc column over those rows, read from an aggregate column on the data store.
	 */
	public int draftCount = 0;
	/**
	 * Sum of wc over every row retrieved by whichever grouping queries ran.
	 */
	public int todoCount = 0;
	/**
	 * When true, each of the three queries keeps only flows whose newonmobileenable is 1.
	 */
	public boolean forMobile = false;
	/**
	 * Group maps with keys groupid, groupname, flowlist (flow maps in first-seen order) and
	 * flowmap (the same flow maps keyed by flow id); each flow map holds a nodelist of node maps
	 * with guid, nodename, flowname, flowid, templateid and wc.
	 */
	public ArrayList groupNodeList;

	/**
	 * With no limit parameter the default is empty, so neither grouping query runs and only the
	 * first-step query fills data; forMobile is still false here because init runs inside the
	 * constructor.
	 */
	public FlowTodoType(HttpServletRequest req) {
		String limit = FF.GetStringFromRequest(req, "limit", "");
		request = req;
		user = User.getUserFromRequest(req);
		init(limit, user.getId());
	}

	public FlowTodoType() {

	}

	/**
	 * Leaves init to the caller, so the flag is already set when the queries are built.
	 */
	public FlowTodoType(boolean formobile) {
		this.forMobile = formobile;
	}

	public void init(String limit, int userid) {

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
		

			
			// Counts the user's pending (state 0) items per node, flow and group, where the group
			// comes from the news_user row matched on the helper expression over the pass record's
			// userid_from and the executor id; the pass record is joined by work id and target
			// process guid.
			String sql = "select oa_flow_node.name ,oa_flow.name as flowname ,oa_flow.template_id , a.wc, a.flowid,a.nodeguid "
					+ " , a.groupid ,  oa_mygroup.name as groupname,  oa_mygroup.shortname as groupshortname  \n "
					+ " from ( select   a.nodeguid , a.flowid,  c.groupid , count(*) as wc from   oa_mywork_process a   "
					+ "  left join oa_mywork_pass b on( a.workid=b.workid and a.guid=b.process_guid_to)   "
					+ " left join news_user c on ( "
					+   DBFunction.dbf_isnull(con) 
					+ "( b.userid_from , a.executorid) " +
					" =c.id)  "
					+ "   where  a.state=0   and a.executorid    =" + userid
					+ "   \n"
					+ (forMobile ? " and a.flowid in (select id from oa_flow where newonmobileenable=1 ) " :"" )
					+ "    group by a.nodeguid , a.flowid,  c.groupid ) a\t \n "
					
					+ "  left join oa_flow_node on ( oa_flow_node.guid= a.nodeguid ) \n"
					+ "  left join oa_flow on ( oa_flow.id= a.flowid) \n"
					+ "  left join oa_mygroup on ( oa_mygroup.id=a.groupid) \n" 
					+ " order by oa_mygroup.name , oa_flow.name asc , oa_flow_node.nodeno asc \n";

			// Same count without the group join: every row gets group id 0 and one fixed label, so
			// all flows fall into a single group.
			String sql2 = "select oa_flow_node.name ,oa_flow.name as flowname ,oa_flow.template_id , a.wc, a.flowid,a.nodeguid "
					+ " , 0 as groupid , '按流程类型' as groupname, '按流程类型' as groupshortname  \n "
					+ " from ( select   a.nodeguid , a.flowid,    count(*) as wc from   oa_mywork_process a   "
					+ " \n  where  a.state=0   and a.executorid  =" + userid
					+ ""
					+ (forMobile ? " and a.flowid in (select id from oa_flow where newonmobileenable=1 ) " :"" )
					+ "   group by a.nodeguid , a.flowid   ) a\t \n "
					
					+ "  left join oa_flow_node on ( oa_flow_node.guid= a.nodeguid ) \n"
					+ "  left join oa_flow on ( oa_flow.id= a.flowid) \n"
				
					+ " order by   oa_flow.name asc , oa_flow_node.nodeno asc \n";
			
			groupNodeList = new ArrayList();
			// Keyed by the group id string and shared by both loops, so a group already made by
			// the first loop is reused by the second.
			HashMap groupidMap = new HashMap();
			
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql2);
						
			int n =0;
			// Runs only when limit contains flow, e.g. limit flow,group runs both grouping
			// queries; otherwise n stays 0 and the loop is skipped.
			if ( limit.indexOf("flow")>=0 ){
				n=ds.retrieve();
			}
			for (int i = 0; i < n; i++) {
								
				String groupid = ds.getString(i, "groupid");
				String groupName = ds.getString(i, "groupname");
				String groupShortName = ds.getString(i, "groupshortname");
				
				// A missing name gets a fixed fallback label, then any non-empty short name
				// replaces it, e.g. name Sales with short name S gives S.
				if (groupName.equals("")) {
					groupName = "其它";
				}
				
				if (!groupShortName.equals("")) {
					groupName = groupShortName;
				}
				
				HashMap map = null;
				if ( ! groupidMap.containsKey(groupid)){
					map = new HashMap();
					groupidMap.put(groupid, map);
					groupNodeList.add( map );
					map.put("groupid", groupid );
					map.put("groupname", groupName );
					map.put("flowlist", new ArrayList());					
					map.put("flowmap", new HashMap());		
				}else{
					map = (HashMap)groupidMap.get(groupid );
				}			
				
				String flowid = ds.getString(i, "flowid");
				String flowname = ds.getString(i, "flowname");
						
				HashMap flowMap = null;
				// flowmap stops a second flow map for the same flow in this group, while flowlist
				// keeps the order in which flows first appear.
				if ( ! ((HashMap)map.get("flowmap")).containsKey(flowid)){
					flowMap = new HashMap();
					((HashMap)map.get("flowmap")).put(flowid, flowMap);
					((ArrayList)map.get("flowlist")).add( flowMap );
					flowMap.put("flowid", flowid );
					flowMap.put("flowname", flowname );
					flowMap.put("nodelist", new ArrayList());					
					
				}else{
					flowMap = (HashMap)((HashMap)map.get("flowmap")).get(flowid );
				}
				
				HashMap nodeMap = new HashMap();
				nodeMap.put("guid", ds.getString(i, "nodeguid"));
				nodeMap.put("nodename", ds.getString(i, "name"));
				nodeMap.put("flowname", ds.getString(i, "flowname"));
				nodeMap.put("flowid", ds.getString(i, "flowid"));
				nodeMap.put("templateid", ds.getString(i, "template_id"));
				nodeMap.put("wc", ds.getString(i, "wc"));

				// wc is stored in the node map as a string for display; its integer value goes
				// into the running total.
				todoCount += ds.getInt(i, "wc");
				

				((ArrayList)flowMap.get("nodelist")).add(nodeMap);
			}	
		
			
			// The group query gets its own data store, and this same object is later reused for
			// the first-step query through setSelect.
			ds = DataStoreFactory.newDataStore(con, sql);
			n=0;
			// Runs only when limit contains group.
			if ( limit.indexOf("group")>=0 ){
				n=ds.retrieve();
			}
			for (int i = 0; i < n; i++) {
								
				String groupid = ds.getString(i, "groupid");
				String groupName = ds.getString(i, "groupname");
				String groupShortName = ds.getString(i, "groupshortname");
				
				if (groupName.equals("")) {
					groupName = "其它";
				}
				
				if (!groupShortName.equals("")) {
					groupName = groupShortName;
				}
				
				HashMap map = null;
				if ( ! groupidMap.containsKey(groupid)){
					map = new HashMap();
					groupidMap.put(groupid, map);
					groupNodeList.add( map );
					map.put("groupid", groupid );
					// Groups first created here get a fixed prefix before their name; a group id
					// already made by the flow loop keeps that loop's label.
					map.put("groupname", "来自：" + groupName );
					map.put("flowlist", new ArrayList());					
					map.put("flowmap", new HashMap());		
				}else{
					map = (HashMap)groupidMap.get(groupid );
				}			
				
				String flowid = ds.getString(i, "flowid");
				String flowname = ds.getString(i, "flowname");
						
				HashMap flowMap = null;
				if ( ! ((HashMap)map.get("flowmap")).containsKey(flowid)){
					flowMap = new HashMap();
					((HashMap)map.get("flowmap")).put(flowid, flowMap);
					((ArrayList)map.get("flowlist")).add( flowMap );
					flowMap.put("flowid", flowid );
					flowMap.put("flowname", flowname );
					flowMap.put("nodelist", new ArrayList());					
					
				}else{
					flowMap = (HashMap)((HashMap)map.get("flowmap")).get(flowid );
				}
				
				HashMap nodeMap = new HashMap();
				nodeMap.put("guid", ds.getString(i, "nodeguid"));
				nodeMap.put("nodename", ds.getString(i, "name"));
				nodeMap.put("flowname", ds.getString(i, "flowname"));
				nodeMap.put("flowid", ds.getString(i, "flowid"));
				nodeMap.put("templateid", ds.getString(i, "template_id"));
				nodeMap.put("wc", ds.getString(i, "wc"));

				todoCount += ds.getInt(i, "wc");
				

				((ArrayList)flowMap.get("nodelist")).add(nodeMap);
			}	
			
			
			

			// Pending items flagged isfirst for the user, counted per node and flow and ordered by
			// node name; this query runs whatever the limit value is.
			sql = "select oa_flow_node.name ,oa_flow.name as flowname ,oa_flow.template_id , a.wc , a.flowid,a.nodeguid   "
					+ "\n from ( select   a.nodeguid , a.flowid  , count(*) as wc from   oa_mywork_process a    "
					+ "WHERE   a.state=0  and  a.isfirst=1 and a.executorid =" + userid
					+ ""
					+ (forMobile ? " and a.flowid in (select id from oa_flow where newonmobileenable=1 ) " :"" )
					+ "  group by a.nodeguid, a.flowid) a "					
					+ "  left join oa_flow_node on ( oa_flow_node.guid= a.nodeguid ) \n"
					+ "  left join oa_flow on ( oa_flow.id= a.flowid) \n order by oa_flow_node.name";

			ds.setSelect(sql);
			ds.retrieve();

			flowNodeList = ds.getData();

			draftTypeCount = flowNodeList.size();
			// Sums wc over all rows into column sum_wc, which is then read back from row 0.
			ds.createAggregate(0, 0, "sum_wc", "wc");
			draftCount = ds.getInt(0, "sum_wc");
			
			
						

		} catch (Exception e) {

		} finally {
			// Returns the connection to the pool whether or not the queries succeeded.
			dbf.ReleaseConnection(con);
		}

	}

}
