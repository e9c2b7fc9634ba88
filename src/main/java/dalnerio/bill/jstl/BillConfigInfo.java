/*
 * Builds what a bill configuration page shows for the oa_bill record named by the request's "id".
 * The constructor does this on one connection, in order: the record, its category path, an option
 * tree of categories, a dropdown name list, and one oa_bill_flow row per bill type. GetPath and
 * BuildGroupTreetHTML recurse through oa_billtype by pid. The bill types are -999999 plus the
 * entries of the bill's configured dropdown, and new rows and labels are saved before the rows are
 * read back.
 */
package dalnerio.bill.jstl;

import sollevex.RPCParameter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.rpc.BillManage;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

/**
 * 工作流配置项
 */
public class BillConfigInfo
{
	private User user;
	
	private HttpServletRequest request;
	
	public int billID;//单据id
	
	public HashMap billInfo;//单据
	
	public String billPath;//单据放置路径
	
	public String groupTreeHTML;
	
	public int templateid = 0;
	
	public String ddlbNameListHTML = "";
	
	public ArrayList billFlowList;
	
	public BillConfigInfo(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(req);
		
		int unit = user.getUnit();
		
		billID = FF.GetIntFromRequest(req, "id", 0);
		
		DBF dbf = DBF.getInstance();
		
		Connection con = null;
		
		try
		{
			con = dbf.getConnection();
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
			 "select  *    from oa_bill    where  id=" + String.valueOf(billID));
			
			ds.retrieve();
			
			// An unknown id gets a blank in-memory row, so the row-0 reads below still have a row
			// to read.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "name", "");
				ds.setValue(0, "template_id", "0");
			}
			
			String tablename = ds.getString(0, "tablename");
			// The table check and upgrade runs only when the bill names a table.
			if(!tablename.equals("")){
				BillManage.checkTableIndexAndUpgrade(con, tablename);
			}
			
			templateid = ds.getInt(0, "template_id");
			
			String ddlbName = ds.getString(0, "billtypeddlb");
			
			ArrayList ret = ds.getData();
			
			this.billInfo = (HashMap) ret.get(0);
			
			this.billPath = GetPath(ds.getInt(0, "typeid"), con);
			
			this.groupTreeHTML = BuildGroupTreeHTML(ds.getInt(0, "typeid"), con);
			
			this.ddlbNameListHTML = LoadFlowFormConfig.LoadDBLBNameList(request, unit);
			
			ds.setSelect("select * from oa_bill_flow");
			// The data store is reused for oa_bill_flow, with "id" as the key, so update() can
			// write back the rows inserted and relabelled below.
			ds.setUpdateProperty("oa_bill_flow", "id", "*|~id", "id");
			ds.retrieve(" billid=" + billID);
			
			// LinkedHashMap keeps insertion order: -999999 first, then the dropdown entries in the
			// order getDDLBMap returns them.
			LinkedHashMap map = new LinkedHashMap();
			//不分单据类型
			map.put(String.valueOf(-999999), "不分单据类型");
			
			// Dropdown entries are added only when the bill names a dropdown and the lookup
			// succeeds; otherwise the map holds only -999999.
			if(!ddlbName.equals("")){
				LoadFlowFormConfig lffc = new LoadFlowFormConfig();
				RPCParameter p = new RPCParameter();
				p.putRequestAndRequest(req, null);
				p.put("editstyle", ddlbName);
				p = lffc.getDDLBMap(p);
				if(p.Success){
					map.putAll((LinkedHashMap)p.get("map"));
				}
			}
			
			//重新计算每个单据类型的流程
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext()){
				String billtype = (String) iter.next();
				// A billtype with no row among rows 0 to 9999 gets a new row with flowid 0; found
				// or new, its label is set from the map.
				int fr = ds.find(" billtype==" + billtype, 0, 9999);
				if(fr < 0){
					fr = ds.insertRow(9999);
					ds.setValue(fr, "billid", billID);
					ds.setValue(fr, "billtype", billtype);
					ds.setValue(fr, "flowid", 0.0);
				}
				ds.setValue(fr, "billtypename", map.get(billtype));
			}
			
			// Taken before update() so the reload below runs only when there were changes to
			// write.
			boolean needRetrieve = ds.isSaveNeeded();
			// A failed update is only logged, and construction goes on.
			if(!ds.update(true))
			{
				FF.log(ds.getError().getMessage());
			}
			
			if(needRetrieve)
			{
				ds.retrieve(" billid=" + billID);
			}
			
			//删除不存在的billtype
			for(int i=ds.getRowCount() - 1; i >= 0;i--){
				String billtype = ds.getString(i, "billtype");
				if(!map.containsKey(billtype)){
					ds.deleteRow(i);
				}
			}
			
			this.billFlowList = ds.getData();
			
		}
		catch (Exception e)
		{
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds the path by recursing up pid until a root with pid 0. Id 0 gives "/" and a missing id
	 * gives "". Example: "B" (pid 2) under "A" (pid 0) gives "/A/B". If id 2 were missing, the
	 * result would be "/B".
	 */
	public static String GetPath(int id, Connection con)
	{
		if (id == 0) return "/";
		
		DataStore_2 ds_menu = DataStoreFactory.newDataStore(
		 con, "select id, pid , name  from oa_billtype   where id=" + String.valueOf(id));
		ds_menu.retrieve();
		
		if (ds_menu.getRowCount() == 0) return "";
		
		if (ds_menu.getInt(0, "pid") != 0)
		{
			return GetPath(ds_menu.getInt(0, "pid"), con) + "/" + ds_menu.getString(0, "name");
		}
		else
		{
			return "/" + ds_menu.getString(0, "name");
		}
	}

	public static String BuildGroupTreeHTML(int exceptID, Connection con)
	{
		// Puts a value-0 无类别 option first, then the whole tree from root pid 0 with a "&nbsp;"
		// base indent.
		return "<option value=\"0\">无类别</option>\n" + BuildGroupTreetHTML(0, 0, "&nbsp;", con);
	}

	/**
	 * Emits one option per child of pid, depth-first, in "no" order. The last sibling gets └ and
	 * passes blank indentation down, the others get ├ and pass │. A grandchild line reads like
	 * "&nbsp;│&nbsp;└&nbsp;name".
	 */
	public static String BuildGroupTreetHTML(int pid, int level, String preLine, Connection con)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(
		 con, "select   id, name  from oa_billtype   where  pid=" + String.valueOf(pid)+ " order by no  asc");
		ds.retrieve();
		
		StringBuffer html = new StringBuffer(1024);
		
		// A pid with no children returns "", which ends the recursion.
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			int id = ds.getInt(i, "id");
			
			String line = "├&nbsp;", subLine = "│&nbsp;";
			
			if (i == n - 1)
			{
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}
			
			html.append("<option value=\"" + String.valueOf(id) + "\">" + preLine + line + ds.getString(i, "name") + "</option>\n");
			
			html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine, con));
		}
		
		return html.toString();
	}
}
