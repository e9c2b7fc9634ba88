/*
 * Remote methods that manage report definitions in oa_report: creating and editing them, setting
 * visibility, deleting them, assigning departments, owners and templates, and rendering a report
 * for mobile clients. Each method takes a connection from DBF, runs its SQL through DataStore_2 or
 * FF.SafeExecute, and releases the connection in a finally block. Numeric arguments go through
 * sqlNumber and text through sqlText before they are joined into SQL. Each method returns a string
 * fragment that starts with an ok element, and a caught exception's message goes into an error
 * element instead of being thrown.
 */
package dalnerio.report.rpc;

import IM.server.Server;
import IM.util.Base64Coder;

import sollevex.RPCParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.flow.jsprpc.Excel2HTML;
import dalnerio.flow.jsprpc.WorkToExcel;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class ReportManage extends RemoteScripting
{

	/**
	 * New, SetIsPublic, Delete and SetTemplate set this from the request. AddOwner, RemoveOwner
	 * and mobileReport use a local user instead.
	 */
	private User user;

	public ReportManage()
	{
	}

	public void log(String s)
	{
	}

	/**
	 * Returns the trimmed text unchanged, but only after BigDecimal has parsed it. Non-numeric
	 * input such as 12a throws NumberFormatException, and the caller's catch turns that into an
	 * error reply.
	 */
	private static String sqlNumber(String s)
	{
		String t = s.trim();
		new BigDecimal(t);
		return t;
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, so O'Neil
	 * becomes O''Neil.
	 */
	private static String sqlText(String s)
	{
		return s.replace("'", "''");
	}

	/**
	 * Builds a list of validated numbers, each prefixed with a comma, to be appended after a first
	 * value. Blank tokens are skipped, so "3,,4 " gives ",3,4" and an empty string gives an empty
	 * result.
	 */
	private static String sqlNumberList(String s)
	{
		StringBuilder sb = new StringBuilder();
		StringTokenizer stk = new StringTokenizer(s, ",");
		while(stk.hasMoreTokens())
		{
			String t = stk.nextToken().trim();
			if(!t.equals(""))
				sb.append(",").append(sqlNumber(t));
		}
		return sb.toString();
	}

	public String New(String typeid, String name)
	{
		request();
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			name = name.trim();
			// Matches the exact name after trimming. Only a row count of exactly one counts as a
			// duplicate.
			DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, "select id from oa_report where name='" + sqlText(name) + "'");
			ds.retrieve();
			if(ds.getRowCount() == 1)
				throw new Exception("该报表已经存在。");
			// Reuses the same DataStore for the insert: after the select is switched, row 0
			// becomes a new oa_report row.
			ds.setSelect("select * from oa_report");
			ds.setUpdateProperty("oa_report", "id", "*|~id", "id");
			ds.insertRow(0);
			ds.setValue(0, "name", name);
			ds.setValue(0, "typeid", typeid);
			// New reports go to the end of the display order and start out public.
			ds.setValue(0, "displayorder", 99999D);
			ds.setValue(0, "ispublic", 1.0D);
			ds.setValue(0, "unit", user.getUnit());
			int unit = user.getUnit();
			ArrayList path = new ArrayList();
			int classid = FF.String2Int(typeid);
			DataStore_2 tds = jun.db.impl.DataStoreFactory.newDataStore(con, "select  id , name , pid from  oa_reporttype ");
			// Walks up the type tree from the chosen type through pid links until the id is not
			// positive, collecting names from leaf to root. For type 7 under type 3 under 0, the
			// path is [name of 7, name of 3].
			for(; classid > 0; classid = tds.getInt(0, "pid"))
			{
				tds.retrieve("id=" + classid);
				path.add(tds.getString(0, "name"));
			}

			// Copies that type path as a template type hierarchy for the user's unit. It then
			// creates an empty workbook definition there, whose id becomes the report's
			// template_id.
			int templateClassid = ImportZipFlow.buildTemplateTypePath(con, path, unit);
			int workbookid = ImportZipFlow.newWorkbookDefine(con, "报表：" + name, "", templateClassid);
			ds.setValue(0, "template_id", workbookid);
			// When update(true) returns false, the code throws an exception so that the error
			// element carries the DataStore's message.
			if(!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String Edit(String id, String pid, String name, String no, String summary, String autotitle)
	{
		request();
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		// An empty id becomes -1, so the lookup below finds no row and the call fails with the
		// deleted-report error. An empty pid stores type 0, where New's path walk stops at once.
		if(id.equals(""))
			id = "-1";
		if(pid.equals(""))
			pid = "0";
		String ret;
		try {
			con = dbf.getConnection();
			if(name.equals(""))
				throw new Exception("名称不能为空。");
			if(name.indexOf(" ") >= 0)
				throw new Exception("名称不能有空格。");
			id = sqlNumber(id);
			// Names must be unique across all reports. The id<> clause lets a report keep its own
			// name.
			DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, "select  id  from oa_report   where     id<>" + id + " and  name='" + sqlText(name) + "'");
			ds.retrieve();
			if(ds.getRowCount() > 0)
				throw new Exception("名称已经存在.");
			ds.setSelect("select  *  from oa_report    where id=" + id);
			ds.retrieve();
			if(ds.getRowCount() == 0)
				throw new Exception("已经被删除了");
			ds.setUpdateProperty("oa_report", "id", "*", "id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "typeid", pid);
			// displayorder, summary and autotitle are stored exactly as passed.
			ds.setValue(0, "displayorder", no);
			ds.setValue(0, "summary", summary);
			ds.setValue(0, "autotitle", autotitle);
			if(!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok><id>" + id + "</id><name>" + name + "</name>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String SetIsPublic(String id, String ispublic)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			// Both values must be numeric, or sqlNumber throws before any update runs.
			FF.SafeExecute(con, "update oa_report  set  ispublic = " + sqlNumber(ispublic) + "  where  id=" + sqlNumber(id));
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String Delete(String id)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			// Only users with role 1 may delete.
			if(user.getRole() != 1)
				throw new Exception("你无权操作");
			con.createStatement();
			id = sqlNumber(id);
			// Deletes the report row first, then its owner rows in oa_report_owner.
			FF.SafeExecute(con, " delete  from oa_report  where id=" + id);
			FF.SafeExecute(con, " delete  from oa_report_owner  where report_id=" + id);
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String SetDepartment(HashMap data)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			con.createStatement();
			// getSafeInt reads the report id from the map. All existing department rows for the
			// report are cleared before the new set is written, so the map must carry the full
			// selection.
			String id = String.valueOf(getSafeInt(data, "id"));
			FF.SafeExecute(con, "delete from oa_report_executor where  reportid=" + id);
			Iterator it = data.keySet().iterator();
			do
			{
				if(!it.hasNext())
					break;
				String k = (String)it.next();
				// Keys are expected to start with depart_, whose seven characters are cut off
				// below. For example, depart_12 mapped to "1" inserts group 12, and any other
				// numeric value leaves the group out. A non-numeric value throws after the delete
				// above has already run.
				if(k.indexOf("depart_") >= 0)
				{
					String v = String.valueOf((new Integer((String)data.get(k))).intValue());
					k = k.substring(7, k.length());
					if(v.equals("1"))
						FF.SafeExecute(con, "insert into oa_report_executor ( reportid, groupid) values (" + id + "," + sqlNumber(k) + ")");
				}
			} while(true);
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String SetTemplate(String id, String templateID)
	{
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try {
			con = dbf.getConnection();
			DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, "select * from oa_report  ");
			// sqlNumber validates the id used in the filter, while templateID is written as given.
			ds.retrieve("id=" + sqlNumber(id));
			ds.setUpdateProperty("oa_report", "id", "*", "id");
			int rc = ds.getRowCount();
			if(rc == 0)
				throw new Exception("该报表已经不存在。");
			ds.setValue(0, "template_id", templateID);
			if(!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String AddOwner(String reportID, String userids)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			// Only users with role 1 may add owners.
			if(user.getRole() != 1)
				throw new Exception("您无权操作");
			DataStore_2 ds = jun.db.impl.DataStoreFactory.newDataStore(con, "select * from oa_report_owner");
			ds.setUpdateProperty("oa_report_owner", "id", "*|~id", "id");
			// Loads the report's current owners so each requested user can be checked against
			// them.
			ds.retrieve(" report_id=" + sqlNumber(reportID));
			StringTokenizer stk = new StringTokenizer(userids, ",");
			do
			{
				if(!stk.hasMoreTokens())
					break;
				String t = stk.nextToken().trim();
				if(!t.equals(""))
				{
					// The search covers every row, including rows inserted earlier in this loop.
					// So with "5,5,9", where 9 already owns the report, only one new row is added,
					// for 5.
					int row = ds.find(" user_id==" + sqlNumber(t), 0, ds.getRowCount());
					if(row < 0)
					{
						row = ds.insertRow(0);
						// report_id is stored from the raw argument, and user_id from the trimmed
						// token.
						ds.setValue(row, "report_id", reportID);
						ds.setValue(row, "user_id", t);
					}
				}
			} while(true);
			if(!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String RemoveOwner(String reportID, String ids)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			if(user.getRole() != 1)
				throw new Exception("您无权操作");
			// ids holds oa_report_owner row ids, not user ids. The leading 0 lets the
			// comma-prefixed output of sqlNumberList follow it, so "3,4" becomes ( 0,3,4), and an
			// empty ids still makes a valid list.
			FF.SafeExecute(con, "  delete from oa_report_owner  where report_id= " + sqlNumber(reportID) + "  and   id in  ( 0" + sqlNumberList(ids) + ")");
			ret = "<ok>true</ok>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public String mobileReport(String templateid, String targetid, String data)
	{
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			TimeMark tm = new TimeMark(true);
			// Sets the form to open the template as a new report, with the caller's data
			// Base64-encoded as the query string and the progress displays turned off.
			JSONObject js = new JSONObject();
			js.put("templateid", templateid);
			js.put("showInitStepInfo", Boolean.valueOf(false));
			js.put("showRetrieveing", Boolean.valueOf(false));
			js.put("type", FlowForm.FT_Report);
			js.put("action", "new");
			js.put("guid", "");
			String jsonQueryString = Base64Coder.encode(data);
			js.put("jsonQueryString", jsonQueryString);
			js.put("wiseoainnerparam", "");
			js.put("targetid", targetid);
			String homeURL = Server.getHomeURLOnServer();
			RPCParameter userInfo = new RPCParameter();
			LoadFlowFormConfig.initUserInfo(userInfo, con, user);
			FlowForm flowform = new FlowForm(homeURL, js, "", null, userInfo);
			// These flags are set before start(): synchronous initialisation, server mode, output
			// to System.out, and no column view check.
			flowform.initSync = Boolean.valueOf(true);
			flowform.serverMode = true;
			flowform.systemout = System.out;
			flowform.columnViewNeedCheck = false;
			flowform.start();
			tm.stamp("\u8868\u5355\u52A0\u8F7D\u5B8C\u6210");
			// The template must have exactly one data source and at least two worksheets. Results
			// are then retrieved into the second worksheet (index 1) using that data source's
			// name.
			if(flowform.book.getDataSourceCount() != 1)
				throw new Exception("\u79FB\u52A8\u5E73\u53F0\u4E2D\u67E5\u8BE2\u7684\u62A5\u8868\u9700\u8981\u6709\u4E14\u53EA\u5141\u8BB8\u6709\u4E00\u4E2A\u7ED3\u679C\u96C6");
			String queryName = flowform.book.getDataSources()[0].getName();
			if(flowform.book.getWorkSheetCount() < 2)
				throw new Exception("\u8868\u5355\u5FC5\u987B\u6709\u4E24\u4E2Aworksheet ,\u7B2C\u4E00\u4E2A\u7528\u4E8E\u5B9A\u4E49\u6761\u4EF6\uFF0C\u7B2C\u4E8C\u4E2A\u7528\u4E8E\u7ED3\u679C\u5C55\u793A");
			flowform.smartRetrieve(flowform.book.getWorkSheet(1), queryName);
			// UI2XML returns compressed text, so it is unzipped before parsing. The form is
			// stopped once its XML has been captured.
			String xmlSource = StringZIP.unzip(flowform.UI2XML());
			flowform.stop();
			// The XML layout is written into a new HSSF workbook and saved as a GUID-named .xls
			// file in the temp folder under the file root. Excel2HTML then reads that file back as
			// HTML.
			String xlsFileName = System_BaseInfo.GetFileRoot() + "/temp/" + jun.db.impl.DataStoreFactory.newGUID() + ".xls";
			BufferedOutputStream bos = null;
			bos = new BufferedOutputStream(new FileOutputStream(new File(xlsFileName)));
			HSSFWorkbook book = new HSSFWorkbook();
			KXML xml = KXML.newInstance(xmlSource);
			WorkToExcel.InitUI(xml, book);
			book.write(bos);
			bos.flush();
			bos.close();
			bos = null;
			String html = Excel2HTML.excel2html(xlsFileName, 1);
			// The HTML is passed through Escape.escape before it is wrapped in the html element.
			ret = "<ok>true</ok><html>" + Escape.escape(html) + "</html>";
		}
		catch(Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
}
