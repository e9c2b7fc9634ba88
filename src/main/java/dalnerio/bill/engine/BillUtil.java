package dalnerio.bill.engine;

import sollevex.RPCParameter;

import flow.Escape;

import java.security.AccessController;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.util.Base32Coder;
import jun.db.util.ToString;

import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import sun.security.action.GetPropertyAction;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class BillUtil
{
	public static final String CS_TableElement = "table-element";
	public static final String CS_TableName = "tablename";
	public static final String CS_Connection = "connection";
	public static final String CS_Charset = "charset";
	public static final String CS_ToCharset = "tocharset";
	public static final String CS_PrimaryKey = "primarykey";
	public static final String CS_SmartQuery = "smartquery";
	public static final String CS_SmartQueryTip = "smartquerytip";
	public static final String CS_OrderBy = "orderby";

	public static final String CS_DefaultSmartQueryTip = "请输入单据号，或制单日期（请遵循 yyyy.mm.dd格式，例如2006.01.01）";

	//自动计算显示的宽度
	public static int calculateWidth(Element e)
	{
		int width = e.getAttributeValue("showwidth", 0);

		if (width > 0) return width;

		String colType = e.getAttributeValue("type", "").toLowerCase().trim();
		//例如 varchar(60) varchar(10)

		if (colType.startsWith("varchar"))
		{
			int p = colType.indexOf("(");

			if (p < 0) return 60;

			colType = colType.substring(p + 1);
			colType = colType.substring(0, colType.length() - 1).trim();
			p = FF.String2Int(colType);

			if (p < 5) return 20;
			else if (p < 20) return 50;
			else if (p < 50) return 100;
			else return 150;
		}
		else if (colType.startsWith("decimal") || colType.startsWith("numeric") || colType.startsWith("number")) return 80;
		else if (colType.startsWith("int")) return 60;
		else if (colType.startsWith("date")) return 90;
		else
			return 100;
	}

	//自动计算对齐方式
	public static String autoAlign(Element e)
	{
		String colType = e.getAttributeValue("type", "").toLowerCase().trim();

		if (colType.startsWith("varchar") || colType.startsWith("text"))
		{
			return "left";
		}
		else if (colType.startsWith("decimal") || colType.startsWith("numeric") || colType.startsWith("number"))
			return "right";
		else if (colType.startsWith("int")) return "right";
		else if (colType.startsWith("date")) return "center";
		else
			return "left";
	}

	//自动计算排序方法
	public static String autoSort(String colName, Element e, HashMap config)
	{
		String colType = e.getAttributeValue("type", "").toLowerCase().trim();
		Element ee = (Element) config.get(colName);
		String et = "normal";

		if (ee != null)
		{
			et = ee.getAttributeValue("edittype", "");
		}

		if (et.equals("ddlb"))
			return "str";
		else if (colType.startsWith("varchar") || colType.startsWith("text"))
			return "str";
		else if (colType.startsWith("decimal") || colType.startsWith("numeric") || colType.startsWith("number"))
			return "int";
		else if (colType.startsWith("int")) return "int";
		else if (colType.startsWith("date")) return "str";
		else
			return "str";
	}

	/**
	 * 分析Query 返回ret  smartquery  显示字段的端头ID   connection  table tablename primarykey
	 * columnNameToElementMap  didplayColumns   orderby Element Charset ToCharset primarykey SmartQueryTip
	 */
	public static HashMap getColumnListAndTableInfo(String path, Connection con, HashMap colName2Element, ArrayList columnNameList, String columnListForBillType)
	{
		HashMap ret = new HashMap();

		try
		{
			byte[] db = FF.readBytesFromFile(path + "/query.xml");
			Document document = new Document();
			Element root = null;

			try
			{
				KXML xml = KXML.newInstance(db);

				document.parse(xml);
				root = document.getRootElement();

				Element smart = root.getElement(CS_SmartQuery);
				ret.put(CS_SmartQuery, smart.getText());
				ret.put(CS_SmartQueryTip, smart.getAttributeValue("tip", CS_DefaultSmartQueryTip));
			}
			catch (Exception localException1)
			{
				ret.put(CS_SmartQuery, "");
				ret.put(CS_SmartQueryTip, CS_DefaultSmartQueryTip);
			}

			db = FF.readBytesFromFile(path + "/db.xml");
			document = new Document();
			root = null;

			Element datasourceE = null;
			Element tableE = null;

			KXML xml = KXML.newInstance(db);

			document.parse(xml);
			root = document.getRootElement();

			Element[] dsc = root.getElements("datasource");

			for (int ei = 0; ei < dsc.length; ei++)
			{
				Element e = dsc[ei];

				String type = e.getAttributeValue("type", "table");

				if (type.equalsIgnoreCase("sql")) continue;

				tableE = e.getElement("table");
				String table = tableE.getAttributeValue("name", "");

				if (tableE.getAttributeValue("master", false) == true)
				{
					ret.put(CS_TableElement, tableE);
					ret.put(CS_TableName, table);
					ret.put(CS_PrimaryKey, tableE.getAttributeValue("primarykey", ""));
					ret.put(CS_Charset, tableE.getAttributeValue("sourcecharset", ""));
					ret.put(CS_ToCharset, tableE.getAttributeValue("tocharset", ""));
					ret.put(CS_OrderBy, tableE.getAttributeValue("orderby", ""));

					datasourceE = e;

					//生成所有列名到定义元素的映射
					int en = tableE.getChildCount();

					Element ce = null;

					for (int i = 0; i < en; i++)
					{
						Object c = tableE.getChild(i);

						if ((c instanceof Element))
						{
							Element tce = (Element) c;

							String colname = tce.getAttributeValue("name", "").trim();

							colName2Element.put(colname, tce);
						}
					}

					break;
				}
			}

			if (datasourceE == null)
			{
				throw new Exception("没有定义主表");
			}

			ret.put(CS_Connection, datasourceE.getAttributeValue("connection", "default"));

			//输出的列
			String cols = datasourceE.getAttributeValue("listshow", "");

			if (columnListForBillType.equals(""))
			{
			}
			else
			{
				cols = columnListForBillType;
			}

			StringTokenizer stk = new StringTokenizer(cols, " ");

			while (stk.hasMoreElements())
			{
				String t = stk.nextToken().trim();

				if (t.equals("")) continue;

				columnNameList.add(t);
			}

			return ret;
		}
		catch (Exception err)
		{
			FF.log("BillUtil.getColumnListAndTableInfo 中" + err.getMessage());
		}

		return ret;
	}

	//这里是为了处理明细表问题的
	public static void getBillDetailTableInfo(String path, String masterTable, ArrayList tableList)
	{
		byte[] b = FF.readBytesFromFile(path + "/db.xml");

		if (b == null) return;

		try
		{
			KXML xml = KXML.newInstance(b);
			Document document = new Document();

			document.parse(xml);

			Element root = document.getRootElement();
			Element[] dsc = root.getElements("datasource");

			for (int ei = 0; ei < dsc.length; ei++)
			{
				Element e = dsc[ei];

				String dscName = e.getAttributeValue("name", "");

				String type = e.getAttributeValue("type", "table");

				if (type.equalsIgnoreCase("table"))
				{
					Element tableE = e.getElement("table");
					String tablename = tableE.getAttributeValue("name", "");
					String comment = tableE.getAttributeValue("comment", "");

					if (!tablename.equals(masterTable))
					{
						HashMap map = new HashMap();
						map.put("name", tablename);
						map.put("comment", comment);
						map.put("rowcount", tableE.getAttributeValue("rowcount", ""));

						tableList.add(map);
					}
				}
			}
		}
		catch (Exception localException)
		{
		}
	}

	//构造显示数据
	public static String BuildDataScript(HttpServletRequest request, int unit, DataStore_2 ds, String gridName, HashMap config, ArrayList columnNameList, boolean scriptMode)
	{
		if (ds.getRowCount() == 0)
		{
			return "";
		}

		StringBuffer w = new StringBuffer(1024);
		String lineSeparator = (String) AccessController.doPrivileged(new GetPropertyAction("line.separator"));
		HashMap ddlbMap = new HashMap();

		try
		{
			int rc = ds.getRowCount();

			int cc = ds.getColumnCount();

			ArrayList data = new ArrayList();

			for (int col = 0; col < cc; col++) //按列构造显示数据
			{
				String colName = ds.getColumnName(col);

				String et = "normal";

				Element e = null;

				if (config != null)
				{
					e = (Element) config.get(colName);

					if (e != null)
					{
						et = e.getAttributeValue("edittype", "");
					}
				}

				if (et.equalsIgnoreCase("numeric"))
				{
					boolean showComma = e.getAttributeValue("show-comma", true);
					int decimalCount = e.getAttributeValue("decimal-count", 2);

					data.add(buildNumericColumnData(col, ds, showComma, decimalCount));
				}
				else if (et.equalsIgnoreCase("datetime"))
				{
					String format = e.getAttributeValue("datetime-format", "YYYY.MM.DD");

					data.add(buildDateColumnData(col, ds, format));
				}
				else if (et.equalsIgnoreCase("checkbox"))
				{
					String CheckOnValue = e.getAttributeValue("check-on-value", "");
					String CheckOffValue = e.getAttributeValue("check-off-value", "");
					String CheckBoxTipText = e.getAttributeValue("checkbox-tip-text", "");

					data.add(buildCheckboxColumnData(col, ds, CheckOnValue, CheckOffValue, CheckBoxTipText));
				}
				else if (et.equalsIgnoreCase("ddlb")) //下拉列表
				{
					String editstyle = e.getAttributeValue("editstyle", "");

					if (editstyle.equals("selfvalue")) //自行定义的值， 当作 normal处理
					{
						et = "normal";
					}
					else
					{
						LinkedHashMap map = null;

						if (ddlbMap.containsKey(editstyle))
						{
							map = (LinkedHashMap) ddlbMap.get(editstyle);
						}
						else
						{
							try
							{
								map = new LinkedHashMap();
								LoadFlowFormConfig.getDDLBMap(request, unit, editstyle, map, null);
								ddlbMap.put(editstyle, map);
							}
							catch (Exception localException1)
							{
							}
						}

						data.add(buildDDLBColumnData(col, ds, map));

						continue;
					}
				}

				if (et.equals("normal") && colName.equals("obsolete_"))
				{
					String CheckOnValue = "1";
					String CheckOffValue = "0";
					String CheckBoxTipText = "作废";

					data.add(buildCheckboxColumnData(col, ds, CheckOnValue, CheckOffValue, CheckBoxTipText));
				}
				else
				{
					data.add(buildNormalColumnData(col, ds));
				}
			}

			ddlbMap.clear();

			cc = columnNameList.size();

			for (int row = 0; row < rc; row++)
			{
				if (scriptMode) w.append(gridName + ".addRow(\"" + jsLiteral(ds.getString(row, "id")) + "\",");

				w.append(" [");

				for (int col = 0; col < cc; col++)
				{
					String colName = (String) columnNameList.get(col);

					int colIndex = ds.col2Index(colName);

					String s = "";

					if (colIndex >= 0)
					{
						s = (String) ((ArrayList) data.get(colIndex)).get(row);
					}

					w.append("\"" + jsLiteral(s) + "\"");

					if (col + 1 != cc) w.append(",");
				}

				w.append("]");

				if (scriptMode) w.append("," + row + ");\n");
			}

			if (scriptMode)
			{
				w.append("function  getValueFromGrid(row,col)\n");
				w.append("{\n");
				w.append("var colindex=-1;\n");

				for (int col = 0; col < cc; col++)
				{
					String colName = ds.getColumnName(col).toLowerCase();

					w.append(" if (  col.toLowerCase()=='" + jsLiteral(colName) + "' )  colindex=" + col + ";\n");
				}

				w.append("if ( colindex<0) return '';\n");
				w.append("  return   myData[ row ][ colindex] ;\n");
				w.append("}\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return w.toString();
	}

	//转换为可放入脚本字符串常量中的内容
	private static String jsLiteral(String s)
	{
		s = String.valueOf(s);

		StringBuffer sb = new StringBuffer(s.length() + 16);

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\u0027"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) sb.append("\\u00" + (c < 0x10 ? "0" : "") + Integer.toHexString(c));
					else
						sb.append(c);
			}
		}

		return sb.toString();
	}

	public static ArrayList buildNormalColumnData(int col, DataStore_2 ds)
	{
		int rc = ds.getRowCount();

		Object v = null;

		ArrayList data = new ArrayList();

		for (int row = 0; row < rc; row++)
		{
			v = null;

			if (col >= 0) v = ds.getValue(row, col);

			if (v == null)
			{
				data.add("");
			}
			else
			{
				try
				{
					String s = (String) ObjectTool.ChangeType(v, "java.lang.String");

					if (ds.getColumnProperty(col).getUniformDataType() == 3)
					{
						s = FF.Escape(s);
					}

					data.add(s);
				}
				catch (Exception e)
				{
					data.add("");
				}
			}
		}

		return data;
	}

	public static ArrayList buildDDLBColumnData(int col, DataStore_2 ds, HashMap map)
	{
		int rc = ds.getRowCount();

		Object v = null;

		ArrayList data = new ArrayList();

		for (int row = 0; row < rc; row++)
		{
			v = ds.getValue(row, col);

			if (v == null)
			{
				data.add("");
			}
			else
			{
				try
				{
					String s = ds.getString(row, col);

					if (map != null)
					{
						if (map.containsKey(s)) s = (String) map.get(s);
					}

					if (s.length() > 0) s = FF.Escape(s);

					data.add(s);
				}
				catch (Exception e)
				{
					data.add("");
				}
			}
		}

		return data;
	}

	public static ArrayList buildNumericColumnData(int col, DataStore_2 ds, boolean showComma, int decimalCount)
	{
		int rc = ds.getRowCount();

		Object v = null;

		ArrayList data = new ArrayList();

		for (int row = 0; row < rc; row++)
		{
			v = ds.getValue(row, col);

			if (v == null)
			{
				data.add("");
			}
			else
			{
				try
				{
					double d = ds.getDouble(row, col);

					String sDouble = ToString.double2String(d, showComma, decimalCount);

					data.add(sDouble);
				}
				catch (Exception e)
				{
					data.add("");
				}
			}
		}

		return data;
	}

	public static ArrayList buildDateColumnData(int col, DataStore_2 ds, String format)
	{
		format = ToString.convertDateMask(format);

		int rc = ds.getRowCount();

		Object v = null;

		ArrayList data = new ArrayList();

		for (int row = 0; row < rc; row++)
		{
			v = ds.getValue(row, col);

			if (v == null)
			{
				data.add("");
			}
			else
			{
				try
				{
					Date d = ds.getDate(row, col);

					String sDate = ToString.date2String(d, format);

					data.add(sDate);
				}
				catch (Exception e)
				{
					data.add("");
				}
			}
		}

		return data;
	}

	public static ArrayList buildCheckboxColumnData(int col, DataStore_2 ds, String CheckOnValue, String CheckOffValue, String CheckBoxTipText)
	{
		int rc = ds.getRowCount();

		Object v = null;

		ArrayList data = new ArrayList();

		for (int row = 0; row < rc; row++)
		{
			v = ds.getValue(row, col);

			if (v == null)
			{
				data.add("");
			}
			else
			{
				try
				{
					String s = ds.getString(row, col);

					if (s.equals(CheckOnValue)) data.add(CheckBoxTipText);
					else
						data.add("");
				}
				catch (Exception e)
				{
					data.add("");
				}
			}
		}

		return data;
	}

	/**
	 * 设置列缺省的格式
	 */
	public static HashMap getConfig(String path, String tableName, ArrayList columnNameList, HashMap editStyleMap)
	{
		HashMap ret = new HashMap();
		byte[] b = FF.readBytesFromFile(path + "/bind.xml");
		KXML xml = KXML.newInstance(b);

		try
		{
			Document document = new Document();
			document.parse(xml);

			Element[] sheetsE = document.getRootElement().getElements("worksheet");

			for (int si = 0; si < sheetsE.length; si++)
			{
				Element sheetE = sheetsE[si];

				String guid = sheetE.getAttributeValue("guid", "");

				Element[] cellsE = sheetE.getElements("bind");

				for (int ei = 0; ei < cellsE.length; ei++)
				{
					Element cellE = cellsE[ei];
					String datasource = cellE.getAttributeValue("datasource", "");

					if (datasource.equals(tableName) || tableName.equals(""))
					{
					}
					else
						continue;

					String dbcol = cellE.getAttributeValue("dbcol", "");

					if (columnNameList != null)
					{
						if (columnNameList.contains(dbcol) == false) continue;
					}

					int row = cellE.getAttributeValue("row", 0);
					int col = cellE.getAttributeValue("col", 0);

					String key = guid + "-" + row + "-" + col;

					if (editStyleMap.containsKey(key))
					{
						ret.put((tableName.equals("") ? datasource + "." : "") + dbcol, editStyleMap.get(key));
					}
				}
			}

			return ret;
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/***
	 * 将Element 转化为HashMap   其中对于ddlb的元素  添加了map  ArrayList
	 */
	public static HashMap Element2HashMap(Element e, HashMap ddlbMap, HttpServletRequest request, int unit, String dsn, String table, String col)
	{
		HashMap ret = new HashMap();

		ret.put("edittype", "normal");

		int n = e.getAttributeCount();

		for (int i = 0; i < n; i++)
		{
			String name = e.getAttribute(i).getName();
			name = FF.replaceAll(name, "-", "_");

			ret.put(name, e.getAttribute(i).getValue());
		}

		String et = "normal";
		et = e.getAttributeValue("edittype", "");

		if (et.equalsIgnoreCase("ddlb"))
		{
			String editstyle = e.getAttributeValue("editstyle", "");

			LinkedHashMap map = null;

			if (editstyle.equals("selfvalue")) //重新计算
			{
				RPCParameter p = new RPCParameter();
				p.put("editstyle", editstyle);
				p.put("table", table);
				p.put("dsn", dsn);
				p.put("col", col);
				p.putRequestAndRequest(request, null);

				LoadFlowFormConfig lffc = new LoadFlowFormConfig();

				p = lffc.getDDLBMap(p);
				map = (LinkedHashMap) p.get("map");
			}
			else
			{
				if (ddlbMap.containsKey(editstyle) == false)
				{
					try
					{
						map = new LinkedHashMap();
						// 下拉列表中的一些设置属性, 例如 filterby
						JSONObject ddlbConfig = new JSONObject();

						LoadFlowFormConfig.getDDLBMap(request, unit, editstyle, map, ddlbConfig);
						ddlbMap.put(editstyle, map);

						if (!ddlbConfig.getString("filterby", "").trim().equals("")) ret.put("filterby", Escape.escape(ddlbConfig.getString("filterby", "")));
						else
							ret.put("filterby", "");
						ret.put("ddlbconfig", Base32Coder.encode(ddlbConfig.toString().getBytes()));
					}
					catch (Exception localException1)
					{
					}
				}
				
				map = (LinkedHashMap) ddlbMap.get(editstyle);
			}

			ArrayList mapList = new ArrayList();

			if (map != null)
			{
				Iterator it = map.keySet().iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();

					String value = (String) map.get(key);

					HashMap tmap = new HashMap();

					tmap.put("key", key);
					tmap.put("value", value);

					mapList.add(tmap);
				}
			}

			ret.put("map", mapList);

			ret.put("ddlbitemcount", new Integer(mapList.size()));
		}

		return ret;
	}

	//取得定义信息   guid-row-col--》 Element
	public static HashMap getEditStyleConfig(String path)
	{
		HashMap ret = new HashMap();
		byte[] b = FF.readBytesFromFile(path + "/editstyle.xml");
		KXML xml = KXML.newInstance(b);

		try
		{
			Document document = new Document();

			document.parse(xml);

			Element[] sheetsE = document.getRootElement().getElements("worksheet");

			for (int si = 0; si < sheetsE.length; si++)
			{
				Element sheetE = sheetsE[si];

				String guid = sheetE.getAttributeValue("guid", "");

				Element[] cellsE = sheetE.getElements("editstyle");

				for (int ei = 0; ei < cellsE.length; ei++)
				{
					Element cellE = cellsE[ei];

					int row = cellE.getAttributeValue("row", 0);
					int col = cellE.getAttributeValue("col", 0);

					String key = guid + "-" + row + "-" + col;
					ret.put(key, cellE);
				}
			}

			return ret;
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	public static String getAlign(String col, HashMap config, String autoAlign)
	{
		Element e = (Element) config.get(col);

		if (e == null)
		{
			return autoAlign;
		}

		String et = e.getAttributeValue("edittype", "");

		if (et.equals("numeric"))
		{
			return "right";
		}
		else if (et.equals("datetime"))
		{
			return "center";
		}
		else
			return "left";
	}

	//读取打印格式文件
	public static ArrayList getBillPrintFormat(HttpServletRequest request, int unit, Connection con, int billid, String billType)
	{
		if (billType.equals("")) billType = "-999999";

		return getBillPrintFormat(request, unit, con, billid, FF.String2Int(billType));
	}

	public static ArrayList getBillPrintFormat(HttpServletRequest request, int unit, Connection con, int billid, int billType)
	{
		int templateid = FF.GetIntFromSQL(con, "select  printformat_template_id from oa_bill_flow where billid=" + billid + " and billtype=" + billType);
		if (templateid == 0) //重新取通用的
		{
			templateid = FF.GetIntFromSQL(con, "select  printformat_template_id from oa_bill_flow where billid=" + billid + " and billtype=" + -999999);
		}

		if (templateid == 0) return new ArrayList();

		String path = FF.getFlowDefineDir(request, unit, templateid);

		return getWorkSheetList(path);
	}

	public static ArrayList getWorkSheetList(String path)
	{
		ArrayList list = new ArrayList();
		byte[] ui = FF.readBytesFromFile(path + "/ui.xml");

		try
		{
			KXML xml = KXML.newInstance(ui);
			Document document = new Document();
			document.parse(xml);
			Element root = document.getRootElement();

			if (root == null) return list;

			Element[] sheets = root.getElements("worksheet");

			StringBuffer sb = new StringBuffer(1024);

			sb.append("<span class='selectspan' >");
			sb.append("<select class='flatselect'  id='worksheet'   name='worksheet'    style='font-size:12px' >");

			for (int si = 0; si < sheets.length; si++)
			{
				Element sheet = sheets[si];
				String guid = sheet.getAttributeValue("guid", "");
				String name = sheet.getAttributeValue("name", "");

				HashMap map = new HashMap();

				map.put("name", name);
				map.put("guid", guid);

				list.add(map);
			}

			return list;
		}
		catch (Exception e)
		{
		}

		return list;
	}

}
