/*
 * Builds everything a list page needs to show one bill subtype as a grid, driven by the bill id,
 * subtype and optional flow node in the request. The constructor reads oa_bill, the subtype's
 * oa_bill_flow row and the flow definition directory. From these it produces the SELECT column
 * list, sort expressions, JSON data-store and grid definitions, renderer scripts, toolbar buttons,
 * flow node data and print formats, all published through public fields. buildRender runs once per
 * listed column and shares two caches and a script buffer across those calls, so each distinct
 * renderer script is emitted once. An exception is only logged, and fields not yet set keep their
 * initial values.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONFunction;
import org.json.JSONObject;
import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.bill.rpc.BillEngine;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_Util;
import dalnerio.util.FF;

public class BillList2 {

	private User user;

	private HttpServletRequest request;

	/**
	 * Comes from the request parameter id, default 0, and keys every query against oa_bill,
	 * oa_bill_flow and oa_bill_func.
	 */
	public int billID;

	public String billName;

	public String tableName;

	/**
	 * Raw request text; empty or -999999 selects the default subtype row, any other value is
	 * parsed as a long for queries.
	 */
	public String billType;

	public String billTypeName = "";// 单据子类中文名称

	/**
	 * Comma-separated SELECT list: three constant inner columns, the listed physical columns, then
	 * any missing system and order-by columns.
	 */
	public String columns = "";

	public String dsn = "";

	public String key;

	public String condition = "";

	public int templateid = 0;

	public int PageNo = 1;

	public int PageCount = 1;

	public int CountPerPage = 50;

	public int RowCount = 0;

	public int dbRowCount = 0;

	public String smartQuery = "";

	public String smartQueryTip = "";

	public int ColumnCount = 0;

	/**
	 * One BillUtil.autoSort expression per listed column, joined with commas.
	 */
	public String columnSorts = "";

	/**
	 * Gains a message for each listed column that has no column definition.
	 */
	public String errorInfo = "";

	public boolean ViewPublic = false;

	public boolean EditPublic = false;

	public boolean DeletePublic = false;

	public boolean defaultToday = true;

	public String iframeUrl = "";

	public int iframeHeight = 0;

	/**
	 * Function-button rows shown directly on the toolbar; when there are more than extendCount
	 * rows, the rest go to funcList2.
	 */
	public ArrayList funcList = new ArrayList();

	public ArrayList funcList2 = new ArrayList();

	// bill_flow

	public int flowid = 0;

	public String flow_urlparameter = "";

	public String nodeGuid = "";

	public String nodeName = "";

	public String autoTitle = "";

	/**
	 * JSON array of name/mapping entries for the client data store, beginning with the inner
	 * columns.
	 */
	public String javaScript_ds;// 求model

	public String javaScript_grid;// 求grid

	public String javaScript_FlowActionAndTitle; // 求开始流程的动作和标题

	/**
	 * Concatenated definitions of every renderer function the grid columns refer to.
	 */
	public String javaScript_render;// 求render

	public int printFormatTemplateId = 0;// 打印模板

	public ArrayList printFormatList;

	/**
	 * JSON text from the subtype's toolbarConfig attribute, or "{}" when no subtype element
	 * matches; its extendCount (default 3) controls how function buttons are split.
	 */
	public String toolbarConfig = "";// 工具栏配置

	public String dblClickAction = "";// 双击动作

	public BillList2(HttpServletRequest req, HttpServletResponse res) {
		request = req;
		user = User.getUserFromRequest(req);

		billID = FF.GetIntFromRequest(req, "id", 0);
		billType = FF.GetStringFromRequest(req, "billtype", "");
		nodeGuid = FF.GetStringFromRequest(req, "flownode", "");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection billCon = null;
		try {
			con = dbf.getConnection();
			int unit = user.getUnit();
			DataStore_2 ds = null;
			// 得到单据名称和模板代码
			ds = DataStoreFactory.newDataStore(con, "  select  * " + "   from oa_bill " + "   where  id="
					+ String.valueOf(billID));
			// Row 0 supplies the bill name and template id; the template id selects the flow
			// definition directory used by every later config read.
			ds.retrieve();
			billName = ds.getString(0, "name");
			templateid = ds.getInt(0, "template_id");
			String path = FF.getFlowDefineDir(request, user.getUnit(), templateid);// 得到流程定义的路径
			byte[] bs = FF.readBytesFromFile(path + "/billtype.xml");
			String bt = new StringBuilder().append(billType).toString();
			Element el = BillEngine.getConfitElementForBillType(bt, bs);
			if (el != null) {// 从子类型配置中取得工具栏配置信息
				this.toolbarConfig = el.getAttributeValue("toolbarConfig", "{}");
			} else {
				this.toolbarConfig = "{}";
			}

			JSONObject billButtonConfig = new JSONObject(this.toolbarConfig);
			int extendCount = billButtonConfig.getInt("extendCount", 3);
			// 读单据视图
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con,
					"select * from  oa_bill_flow where billid=" + billID);
			// Empty and -999999 both mean the default subtype row; any other non-numeric text
			// throws in parseLong and ends construction in the catch.
			if (billType.equals("") || billType.equals(String.valueOf(-999999))) {
				ds_billTypeInfo.retrieve(" billtype=" + (-999999));
			} else {
				ds_billTypeInfo.retrieve(" billtype=" + Long.parseLong(billType.trim()));
			}
			this.iframeUrl = ds_billTypeInfo.getString(0, "iframeurl");
			iframeHeight = ds_billTypeInfo.getInt(0, "iframeheight");
			// Encoded only when non-empty; the system report page then gets toolbarvisible=false
			// and the current billtype appended unless the URL already contains those names.
			if (!this.iframeUrl.equals("")) {
				this.iframeUrl = FF.URLEncoder(iframeUrl);
			}
			if (this.iframeUrl.indexOf("system_report.jsp") >= 0) {
				if (this.iframeUrl.indexOf("toolbarvisible") < 0) {
					this.iframeUrl += "&toolbarvisible=false";
				}
				if (this.iframeUrl.indexOf("billtype") < 0) {
					this.iframeUrl += "&billtype=" + billType;
				}
			}

			// 得到 列列表 和 表信息
			ArrayList columnNameList = new ArrayList();// 存放列名称列表
			HashMap colName2Element = new HashMap();
			// Fills colName2Element and columnNameList from the view's columnlist and returns the
			// table name, smart query, tip and order by used below.
			HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path, con, colName2Element, columnNameList,
					ds_billTypeInfo.getString(0, "columnlist"));
			this.tableName = tableInfo.get("tablename").toString();

			this.smartQuery = tableInfo.get("smartquery").toString();

			this.smartQueryTip = tableInfo.get("smartquerytip").toString();

			// 得到billType的名称
			billTypeName = "";
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999))) {
				HashMap map = FF.getBillTypeDDLBMap(request, res, path, tableName);
				// Stays null when the subtype code is absent from the dropdown map.
				billTypeName = (String) map.get(billType);
			}

			// 得到列配置信息
			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);
			HashMap config = BillUtil.getConfig(path, tableName, columnNameList, editStyleMap);
			ColumnCount = columnNameList.size();

			StringBuffer sb = new StringBuffer(1024);
			// These constants give every row a new-bill flag, a row number and a selection flag
			// for the client.
			sb.append(" 0 as dalnerio_inner_isnewbill , 0 as dalnerio_inner_no, 0 as dalnerio_inner_selected,");

			StringBuffer sbSort = new StringBuffer(1024);
			ArrayList sortColumns = new ArrayList();

			JSONArray ja_ds = new JSONArray(
					"[{name:'dalnerio_inner_isnewbill', mapping:'dalnerio_inner_isnewbill'},{name:'dalnerio_inner_no', mapping:'dalnerio_inner_no'} ]");
			JSONArray ja_grid = new JSONArray(
					"[{id:'dalnerio_inner_no',header: '序号',dataIndex: 'dalnerio_inner_no',width: 40,sortable:true,renderer:$G.renderDalnerioInnerNo}]");

			StringBuffer sbRenderScript = new StringBuffer();
			HashMap renderCache = new HashMap();
			HashMap ddlbMapCache = new HashMap();
			for (int i = 0; i < ColumnCount; i++) {
				String col = (String) columnNameList.get(i);
				Element colE = (Element) colName2Element.get(col);
				// A missing column is skipped entirely, so it gets no store, grid, SELECT or sort
				// entry.
				if (colE == null) {
					errorInfo += "列表显示中指定的" + col + "不存在";
					FF.log("指定的" + col + "不存在");
					continue;
				}
				JSONObject jsDsCol = new JSONObject();
				jsDsCol.put("name", col);
				jsDsCol.put("mapping", col);
				ja_ds.put(jsDsCol);

				JSONObject jsGridCol = new JSONObject();
				jsGridCol.put("id", col);
				jsGridCol.put("header", colE.getAttributeValue("label", col));
				jsGridCol.put("dataIndex", col);
				jsGridCol.put("width", BillUtil.calculateWidth(colE));
				// Returns the renderer name; its script goes into sbRenderScript only the first
				// time that name is seen in renderCache.
				String render = buildRender(ddlbMapCache, req, unit, config, col, renderCache, sbRenderScript);
				jsGridCol.put("renderer", render);
				jsGridCol.put("sortable", true);
				ja_grid.put(jsGridCol);

				// Only elements named column become SELECT columns; other element kinds still get
				// store and grid entries.
				if (colE.getName().equals("column")) {
					sb.append(col + ",");
				}
				sbSort.append(BillUtil.autoSort(col, colE, config));
				if (i != ColumnCount - 1)
					sbSort.append(",");
			}
			this.javaScript_render = sbRenderScript.toString();
			// Every renderer string, including the row-number column's, is wrapped in JSONFunction
			// after all columns are added; getString's "" default covers a column without one.
			for (int k = 0; k < ja_grid.length(); k++) {
				JSONObject jsCol = ja_grid.getJSONObject(k);
				jsCol.put("renderer", new JSONFunction(jsCol.getString("renderer", "")));
			}
			this.columnSorts = sbSort.toString();
			// sb always ends with a comma here, from either the inner columns or the last appended
			// column, so dropping the last character leaves a valid list.
			sb.delete(sb.length() - 1, sb.length());
			// Ensures the query always selects obsolete_, id, workid, verifyuserid and verifydate,
			// even when the view does not list them.
			if (!columnNameList.contains("obsolete_")) {
				sb.append(",obsolete_ ");
				ja_ds.put(new JSONObject("{name:'obsolete_', mappint:'obsolete_'}"));
			}
			if (!columnNameList.contains("id")) {
				sb.append(",id ");
				ja_ds.put(new JSONObject("{name:'id', mappint:'id'}"));
			}
			if (!columnNameList.contains("workid")) {
				sb.append(",workid ");
				ja_ds.put(new JSONObject("{name:'workid', mappint:'workid'}"));
			}
			if (!columnNameList.contains("verifyuserid")) {
				sb.append(",verifyuserid ");
				ja_ds.put(new JSONObject("{name:'verifyuserid', mappint:'verifyuserid'}"));
			}
			if (!columnNameList.contains("verifydate")) {
				sb.append(",verifydate ");
				ja_ds.put(new JSONObject("{name:'verifydate', mappint:'verifydate'}"));
			}

			this.javaScript_ds = ja_ds.toString();
			this.javaScript_grid = ja_grid.toString();

			// 获取开始流程的动作和标题
			this.javaScript_FlowActionAndTitle = FE_Util.FlowActionAndTitle().toString();

			// 根据order by 添加列
			String orderBy = tableInfo.get("orderby").toString();
			// Each order-by term is cut at its first space, so "createdate desc" yields
			// createdate, which is appended to the SELECT list if not already listed; empty terms
			// are skipped.
			String[] orderByCols = orderBy.split(",", 1000);
			for (int oi = 0; oi < orderByCols.length; oi++) {
				String t = orderByCols[oi].trim();
				if (t.equals(""))
					continue;
				int p = t.indexOf(" ");
				if (p > 0) {
					t = t.substring(0, p).trim();
				}
				if (!columnNameList.contains(t)) {
					sb.append("," + t);
				}
			}

			columns = sb.toString();
			this.dblClickAction = ds_billTypeInfo.getString(0, "dblclickaction");

			flowid = ds_billTypeInfo.getInt(0, "flowid");
			// A node value shorter than 36 characters is treated as a guid or code and resolved to
			// the node's guid with quotes doubled, then the node name is read.
			if (flowid > 0 && !nodeGuid.equals("")) {
				if (nodeGuid.length() < 36) {
					String safeNode = nodeGuid.replace("'", "''");
					nodeGuid = FF.GetStringFromSQL(con,
							"select guid from oa_flow_node where flowid=" + flowid + " and (guid='" + safeNode
									+ "' or code='" + safeNode + "')");
				}
				nodeName = FE_Util.getFlowNodeConfig(con, nodeGuid).getString(0, "name");
			}
			// Read even when flowid is 0.
			this.flow_urlparameter = FF.GetStringFromSQL(con, "select urlparameter from oa_flow where id=" + flowid);

			this.printFormatTemplateId = ds_billTypeInfo.getInt(0, "printformat_template_id");
			// A subtype without its own print template falls back to the default subtype row's
			// template.
			if (printFormatTemplateId == 0) {
				this.printFormatTemplateId = FF.GetIntFromSQL(con, "select printformat_template_id from  oa_bill_flow "
						+ " where billid=" + billID + " and  billtype=" + (-999999));
			}
			// Function rows come in displayorder; an empty subtype maps to -999999.
			DataStore_2 tds = DataStoreFactory.newDataStore(con, "select * from oa_bill_func  where billid=" + billID
					+ " and billtype=" + (billType.equals("") ? (-999999) : Long.parseLong(billType.trim())) + " "
					+ " order by displayorder asc");
			tds.retrieve();
			// When the row count does not exceed extendCount, all rows stay in funcList and
			// funcList2 is empty; otherwise the rows are split around extendCount with
			// DataStore_2.getData ranges.
			if (tds.getRowCount() <= extendCount) {
				this.funcList = tds.getData();
				this.funcList2 = new ArrayList();
			} else {
				this.funcList = tds.getData(0, extendCount - 1);
				this.funcList2 = tds.getData(extendCount, tds.getRowCount() - (extendCount - 1));
			}
			this.printFormatList = BillUtil.getBillPrintFormat(request, user.getUnit(), con, this.billID, this.billType);
		} catch (Exception e) {
			// Only the message is logged; the caller gets a partly filled object.
			FF.log(e.getMessage());
		}
		finally {
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}
	}

	// 生成列的渲染函数脚本，返回渲染函数名

	public static String buildRender(HashMap ddlbMap, HttpServletRequest request, int unit, HashMap config,
			String colName, HashMap render, StringBuffer scriptBuffer) {
		// et stays "normal" when there is no config or no element for the column, but becomes ""
		// when the element lacks edittype, which matters for the obsolete_ check at the end.
		String renderName = "$G.renderDefault";
		String script = "";
		String et = "normal";
		Element e = null;
		if (config != null) {// 设定了editstyle,而且成功解析出来
			e = (Element) config.get(colName);

			if (e != null) {
				et = e.getAttributeValue("edittype", "");
			}
		}
		// The name encodes both attributes, e.g. show-comma true and decimal-count 2 give
		// $G.render_decimal_true_2, shared by every such column; the script itself only applies
		// toFixed(2).
		if (et.equalsIgnoreCase("numeric")) {
			boolean showComma = e.getAttributeValue("show-comma", true);
			int decimalCount = e.getAttributeValue("decimal-count", 2);
			renderName = "$G.render_decimal_" + showComma + "_" + decimalCount;
			// A cached name returns before anything is appended, so each script reaches
			// scriptBuffer once.
			if (render.containsKey(renderName))
				return renderName;
			script = renderName + "=function(value, page, record)\r\n" + "{\r\n" + "try {\t"
					+ "return value.toFixed ( " + decimalCount + ") ;}catch(err){return value;} " + "}\r\n";
			render.put(renderName, script);
		}

		// The name is per column; the script keeps the first 10 characters and turns dashes into
		// dots, so yyyy-mm-dd hh:mm shows as yyyy.mm.dd.
		if (et.equalsIgnoreCase("datetime")) {
			String format = e.getAttributeValue("datetime-format", "YYYY.MM.DD");
			renderName = "$G.render_datetime_" + colName;
			if (render.containsKey(renderName))
				return renderName;
			script = renderName + "=function(value, page, record)\r\n" + "{\r\n"
					+ "\treturn  (''+value).substring(0,10).replace(/-/g ,'.' )  ; \r\n" + "}\r\n";
			render.put(renderName, script);
		}

		if (et.equalsIgnoreCase("checkbox")) {
			String CheckOnValue = e.getAttributeValue("check-on-value", "");
			String CheckOffValue = e.getAttributeValue("check-off-value", "");
			String checkboxTipText = e.getAttributeValue("checkbox-tip-text", "");
			renderName = "$G.render_checkbox_" + colName;
			if (render.containsKey(renderName))
				return renderName;
			// Matching on or off values yield an image div; any other value returns nothing.
			script = renderName + "=function(value, page, record)\r\n" + "{\r\n" + "if ( (''+value)=='" + CheckOnValue
					+ "' ) return '<div style=\"background-image:url(image/checkbox_on13.gif);background-repeat:no-repeat;\">&nbsp;</div>'; "
					+ "\tif ( (''+value)=='" + CheckOffValue
					+ "' ) return '<div style=\"background-image:url(image/checkbox_off13.gif);background-repeat:no-repeat;\">&nbsp;</div>'; "
					+ "}\r\n";
			render.put(renderName, script);
		}

		if (et.equalsIgnoreCase("ddlb")) {
			String editstyle = e.getAttributeValue("editstyle", "");
			// Self-value dropdowns, isShowRealData columns and sql dropdowns whose data and show
			// columns are the same all keep the default renderer.
			if (editstyle.equals("selfvalue")) {
				return renderName;
			}
			if (e.getAttributeValue("isShowRealData", "").equals("true")) {
				return renderName;
			}
			// 得到ddlbmap
			LinkedHashMap map = null;
			JSONObject ddlbConfig = new JSONObject();
			try {
				LoadFlowFormConfig.getDDLBMap(request, unit, editstyle, null, ddlbConfig, "", true);
			} catch (Exception e1) {
			}
			// ddlbConfig is filled by the first getDDLBMap call; if that call fails, ddlbtype is
			// "" and this check is skipped.
			String ddlbType = ddlbConfig.getString("ddlbtype", "");
			if (ddlbType.equals("sql")) {
				String datacol = ddlbConfig.getString("datacol", "");
				String showcol = ddlbConfig.getString("showcol", "");
				if (datacol.equals(showcol)) {
					return renderName;
				}
			}
			// ddlbMap caches loaded maps by editstyle across all columns of one list.
			if (ddlbMap.containsKey(editstyle)) {
				map = (LinkedHashMap) ddlbMap.get(editstyle);
			} else {
				try {
					map = new LinkedHashMap();
					LoadFlowFormConfig.getDDLBMap(request, unit, editstyle, map, ddlbConfig);
					ddlbMap.put(editstyle, map);
				} catch (Exception e1) {
				}
			}
			// Naming by the map's hash lets columns with equal maps share one function.
			renderName = "$G.render_ddlb_" + Math.abs(map.hashCode());
			if (render.containsKey(renderName))
				return renderName;

			// Each map entry becomes a JavaScript assignment; the function returns "" for falsy
			// values, the mapped name when found, and the raw value otherwise.
			script = renderName + "=function(value, page, record)\r\n" + "{\r\n" + "    var map=[];\r\n";
			Iterator it = map.keySet().iterator();
			StringBuffer tsb = new StringBuffer(1024);
			while (it.hasNext()) {
				String k = (String) it.next();
				tsb.append("    map['").append(k).append("']='").append((String) map.get(k)).append("';\r\n");
			}
			script += tsb.toString()
					+ "  if(!value) return '' ;\n" + "  var ret= map[value];\r\n" // map[value]
																					// 得到名称
					+ "    if ( ret) return ret;\r\n" + "    return value;\r\n" // 如果得不到名称就回传数据
					+ "}\r\n";
			render.put(renderName, script);
		}
		// obsolete_ without an editstyle element gets $G.renderObsolete, which adds no script.
		if (et.equals("normal") && colName.equals("obsolete_")) {
			renderName = "$G.renderObsolete";
		}
		// script is non-empty only for a newly built renderer; default and early-return paths
		// append nothing.
		scriptBuffer.append(script);
		return renderName;
	}
}
