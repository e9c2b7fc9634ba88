/*
 * Reads a template directory's db.xml, saves each datasource as a row of oa_tables and each of its
 * columns as a row of oa_columns, then writes db.xml back. Before a column is saved, analyse looks
 * up the column's cell in the bind.xml map from getBindInfo, looks up that cell's style in the
 * editstyle.xml map from getEditStyle, and copies the style's attributes onto the column element.
 * Both maps are built once per call, and the two DataStore_2 objects share one connection that is
 * released at the end. Any exception ends the run without a report, and db.xml is rewritten only
 * after every datasource has been processed.
 */
package dalnerio.formdesign.rpc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.Attribute;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

/**
 * 读取模板目录下的db.xml，合并单元格编辑样式后将数据源及列配置保存到数据库，并回写db.xml
 */
public class DBConfigAnalyse {
	/**
	 * Charset handed to FF when reading db.xml, bind.xml and editstyle.xml; the rewrite of db.xml
	 * encodes with the literal "UTF-8" instead.
	 */
	public static String charsetName = "UTF-8";
	/**
	 * path is the directory holding the three XML files; unit and templateid are written into
	 * every saved row and used in every lookup filter.
	 */
	public static void analyse(String path, int unit, String templateid) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 dsTable = DataStoreFactory.newDataStore(con, "select * from oa_tables");
			dsTable.setUpdateProperty("oa_tables", "id", "*|~id", "id");
			DataStore_2 dsColumn = DataStoreFactory.newDataStore(con, "select * from oa_columns");
			dsColumn.setUpdateProperty("oa_columns", "id", "*|~id", "id");
			
			// Both maps are built before db.xml is parsed; their parse errors are caught inside
			// them, so an unparsable bind.xml or editstyle.xml only leaves columns saved without
			// merged styles.
			HashMap<String,String> bindMap=getBindInfo(path);
			HashMap<String,Element> editStyleMap=getEditStyle(path);
			
			byte[] db = FF.readBytesFromFile(path + "/db.xml",charsetName);
			Document document = new Document();
			Element root = null;
			boolean tableExistsInDB = false;
			KXML xml = KXML.newInstance(db);
			document.parse(xml);
			root = document.getRootElement();
			Element[] dsc = root.getElements("datasource");
			int fr = -1;
			String type = "";
			Element masterDataSourceE=null;
			for (int di = 0; di < dsc.length; di++) {
				Element e = dsc[di];
				// Lowercased so the key built below matches the lowercased keys of getBindInfo.
				String dsname = e.getAttributeValue("name", "").toLowerCase();
				Element pe = null;
				type = e.getAttributeValue("type", "table");
				// An sql datasource holds its column elements directly and is saved by saveQuery;
				// any other type (table by default) holds them under its table child, and if that
				// child is absent pe is null and the resulting exception ends the whole run.
				if (type.equals("sql")) {
					pe = e;
					saveQuery(dsTable, unit, templateid, e);
				} else {
					pe = e.getElement("table");
					saveTable(dsTable, unit, templateid, e, pe);
					
					// Compared ignoring case; if several datasources are master, the last one is
					// kept.
					if (pe.getValue("master").equalsIgnoreCase("true")){
						masterDataSourceE=e;
					}
				}

				// Only Element children are treated as columns; text nodes between them are
				// skipped.
				int en = pe.getChildCount();
				for (int i = 0; i < en; i++) {
					Object c = pe.getChild(i);
					if (c instanceof Element) {
						Element ce = (Element) c;	
						try {
							// Each throw in this block only jumps to the empty catch below,
							// skipping the merge while the column is still saved; autoconfig
							// defaults to true, so only an explicit false opts out.
							if (!ce.getAttributeValue("autoconfig",true)) throw new Exception("");
							
							String colname= ce.getAttributeValue("name","").toLowerCase().trim();
							// Example: datasource Orders and column Amount give key orders:amount,
							// which bindMap may map to g1:3:5, the same key form getEditStyle
							// uses.
							String key=dsname+":"+colname;
							if (!bindMap.containsKey(key)) throw new Exception("");
							String coord=bindMap.get(key);//结构如: sheetGuid:row:col
							
							if (!editStyleMap.containsKey(coord)) throw new Exception("");
							
							Element editStyleE=editStyleMap.get(coord);
							
							// Every style attribute except row and col overwrites the same-named
							// attribute on the column element, so the merged values reach
							// saveColumn and the rewritten db.xml; row and col only locate the
							// cell.
							Vector<Attribute> attrs= editStyleE.getAttributes();
							for (int ai=0;ai<attrs.size();ai++){
								Attribute attr=attrs.get(ai);
								String attrName=attr.getName().toLowerCase().trim();
								String attrValue=attr.getValue();
								if (attrName.equals("row")) continue;
								if (attrName.equals("col")) continue;
								ce.setValue(attrName,attrValue);
							}
						} catch (Exception ex) {// 未绑定或没有编辑样式时不合并，直接保存列
						}
						// Reached for every element child, whether or not a style was merged.
						saveColumn(dsColumn, unit, templateid, dsname, ce);
					}
				}
			}
			// The document, including merged attributes, is serialized to a string before the old
			// file is touched.
			StringWriter sw = new StringWriter();
			XmlWriter xw = new XmlWriter(sw);
			document.write(xw);
		
			LoadFlowFormConfig.backSomeOneFlowForm(path,unit, templateid);
			// The old file is deleted and a new one created holding the serialized text encoded as
			// UTF-8.
			FF.DeleteFile(path + "/db.xml");
			FileOutputStream fos=new FileOutputStream(new File(path +"/db.xml"));		
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();fos.close();
		} catch (Exception e) {
			// 出错时放弃处理
		}finally{
			// Runs on success and on failure; con is still null here if getConnection threw.
			dbf.ReleaseConnection(con);
		}
	}
	/**
	 * Upserts one oa_tables row for an sql datasource: retrieve filters by unit, templateid and
	 * name, with single quotes in the name doubled for the SQL literal; when nothing matches, a
	 * blank row is inserted at index 0, so either way row 0 is the row written. Attributes absent
	 * from the element are stored as empty strings, and the element's text becomes sql_.
	 */
	public static void saveQuery(DataStore_2 dsTable, int unit, String templateid, Element e) {
		String name = e.getAttributeValue("name", "");
		if (dsTable.retrieve(" unit=" + unit + " and templateid=" + templateid + " and  name='" + name.replace("'", "''") + "'") == 0) {
			dsTable.insertRow(0);
		}
		int row = 0;
		dsTable.setValue(row, "unit", unit);
		dsTable.setValue(row, "templateid", templateid);
		dsTable.setValue(row, "name", name);
		dsTable.setValue(row, "type_", "query");
		dsTable.setValue(row, "connection", e.getAttributeValue("connection", ""));
		dsTable.setValue(row, "comment_", e.getAttributeValue("comment", ""));
		dsTable.setValue(row, "updatable", e.getAttributeValue("updatable", ""));
		dsTable.setValue(row, "rowcount_", e.getAttributeValue("rowcount", ""));
		dsTable.setValue(row, "defaultrowcount", e.getAttributeValue("defaultrowcount", ""));
		dsTable.setValue(row, "listshow", e.getAttributeValue("listshow", ""));
		dsTable.setValue(row, "primarykey", e.getAttributeValue("primarykey", ""));
		dsTable.setValue(row, "updatablecolumns", e.getAttributeValue("updatablecolumns", ""));
		dsTable.setValue(row, "whereclause", e.getAttributeValue("whereclause", ""));
		dsTable.setValue(row, "master", e.getAttributeValue("master", ""));
		dsTable.setValue(row, "orderby", e.getAttributeValue("orderby", ""));
		dsTable.setValue(row, "exportrowcountonce", e.getAttributeValue("exportrowcountonce", ""));
		dsTable.setValue(row, "autoretrieve", e.getAttributeValue("autoretrieve", ""));
		dsTable.setValue(row, "sql_", e.getText());
		dsTable.update(true);
	}

	/**
	 * Same upsert as saveQuery, but the connection, comment and row-count settings come from the
	 * datasource element e, while listshow, primarykey, updatablecolumns, whereclause, master and
	 * orderby come from its table child pe; sql_ is not set.
	 */
	public static void saveTable(DataStore_2 dsTable, int unit, String templateid, Element e, Element pe) {
		String name = e.getAttributeValue("name", "");
		if (dsTable.retrieve(" unit=" + unit + " and templateid=" + templateid + " and  name='" + name.replace("'", "''") + "'") == 0) {
			dsTable.insertRow(0);
		}
		int row = 0;
		dsTable.setValue(row, "unit", unit);
		dsTable.setValue(row, "templateid", templateid);
		dsTable.setValue(row, "name", name);
		dsTable.setValue(row, "type_", "query");
		dsTable.setValue(row, "connection", e.getAttributeValue("connection", ""));
		dsTable.setValue(row, "comment_", e.getAttributeValue("comment", ""));
		dsTable.setValue(row, "updatable", e.getAttributeValue("updatable", ""));
		dsTable.setValue(row, "rowcount_", e.getAttributeValue("rowcount", ""));
		dsTable.setValue(row, "defaultrowcount", e.getAttributeValue("defaultrowcount", ""));
		dsTable.setValue(row, "exportrowcountonce", e.getAttributeValue("exportrowcountonce", ""));

		dsTable.setValue(row, "listshow", pe.getAttributeValue("listshow", ""));
		dsTable.setValue(row, "primarykey", pe.getAttributeValue("primarykey", ""));
		dsTable.setValue(row, "updatablecolumns", pe.getAttributeValue("updatablecolumns", ""));
		dsTable.setValue(row, "whereclause", pe.getAttributeValue("whereclause", ""));
		dsTable.setValue(row, "master", pe.getAttributeValue("master", ""));
		dsTable.setValue(row, "orderby", pe.getAttributeValue("orderby", ""));
		dsTable.update(true);
	}

	/**
	 * Upserts one oa_columns row matched by unit, templateid, tablename and column name, after
	 * analyse has merged any cell style into e; tableName arrives lowercased from analyse while
	 * name keeps its case from the XML.
	 */
	public static void saveColumn(DataStore_2 dsColumn, int unit, String templateid, String tableName, Element e) {
		String name = e.getAttributeValue("name", "");
		if (dsColumn
				.retrieve(" unit=" + unit + " and templateid=" + templateid + " and  tablename='" + tableName.replace("'", "''") + "'" + " and  name='"
						+ name.replace("'", "''") + "'") == 0) {
			dsColumn.insertRow(0);
		}
		int row = 0;
		dsColumn.setValue(row, "unit", unit);
		dsColumn.setValue(row, "templateid", templateid);
		dsColumn.setValue(row, "tablename", tableName);
		dsColumn.setValue(row, "name", name);
		dsColumn.setValue(row, "type_", e.getAttributeValue("type", ""));
		dsColumn.setValue(row, "label", e.getAttributeValue("label", ""));
		dsColumn.setValue(row, "description", e.getAttributeValue("description", ""));
		dsColumn.setValue(row, "defaultvalue", e.getAttributeValue("defaultvalue", ""));
		dsColumn.setValue(row, "showwidth", e.getAttributeValue("showwidth", ""));
		dsColumn.setValue(row, "checknull", e.getAttributeValue("checknull", ""));
		dsColumn.setValue(row, "search", e.getAttributeValue("search", ""));
		dsColumn.setValue(row, "modifylog", e.getAttributeValue("modifylog", ""));
		dsColumn.setValue(row, "reserved", e.getAttributeValue("reserved", ""));
		// 1 when the element is named computer instead of an ordinary column element, otherwise 0.
		dsColumn.setValue(row, "iscomputer", (e.getName().equals("computer")?1:0));
		dsColumn.setValue(row, "expression", e.getAttributeValue("expression", ""));
		dsColumn.setValue(row, "fillback", e.getAttributeValue("fillback", ""));

		dsColumn.setValue(row, "usedAsGroupCol", e.getAttributeValue("usedAsGroupCol", ""));
		dsColumn.setValue(row, "usedAsAggregateCol", e.getAttributeValue("usedAsAggregateCol", ""));
		dsColumn.setValue(row, "editable", e.getAttributeValue("editable", ""));
		dsColumn.setValue(row, "edittype", e.getAttributeValue("edittype", ""));
		dsColumn.setValue(row, "editstyle", e.getAttributeValue("editstyle", ""));
		// Hyphenated XML attribute names map to underscored column names, for example
		// ddlb-editable to ddlb_editable.
		dsColumn.setValue(row, "ddlb_editable", e.getAttributeValue("ddlb-editable", ""));
		// ddlb_style is the only field with a non-empty default, ddlb, when the attribute is
		// absent.
		dsColumn.setValue(row, "ddlb_style", e.getAttributeValue("ddlb-style", "ddlb"));
		dsColumn.setValue(row, "ddlbwidthpercent", e.getAttributeValue("ddlbwidthpercent", ""));
		dsColumn.setValue(row, "isshowrealdata", e.getAttributeValue("isshowrealdata", ""));
		dsColumn.setValue(row, "columncount", e.getAttributeValue("columncount", ""));
		dsColumn.setValue(row, "valuemustinddlb", e.getAttributeValue("valuemustinddlb", ""));
		dsColumn.setValue(row, "show_comma", e.getAttributeValue("show-comma", ""));
		dsColumn.setValue(row, "decimal_count", e.getAttributeValue("decimal-count", ""));
		dsColumn.setValue(row, "zerovisiblewheneditable", e.getAttributeValue("zerovisiblewheneditable", ""));
		dsColumn.setValue(row, "zerovisiblewhenuneditable", e.getAttributeValue("zerovisiblewhenuneditable", ""));
		dsColumn.setValue(row, "checkbox_tip_text", e.getAttributeValue("checkbox-tip-text", ""));
		dsColumn.setValue(row, "check_on_value", e.getAttributeValue("check-on-value", ""));
		dsColumn.setValue(row, "check_off_value", e.getAttributeValue("check-off-value", ""));
		dsColumn.setValue(row, "datetime_format", e.getAttributeValue("datetime-format", ""));
		dsColumn.update(true);
	}
	
	/**
	 * Maps datasource:dbcol, both lowercased, to sheetGuid:row:col. Example: a bind in sheet g1 at
	 * row 3, col 5 with datasource Orders and dbcol Amount gives orders:amount mapped to g1:3:5; a
	 * missing row or col reads as 0.
	 */
	public static HashMap getBindInfo(String path){
		HashMap<String,String> map=new HashMap<String,String>();//key为 数据源:字段名 value为 sheetGuid:row:col
		
		byte[] db = FF.readBytesFromFile(path + "/bind.xml",charsetName);
		Element bindConfig = null;
		KXML xml = KXML.newInstance(db);
		try{
			Document document = new Document();
			document.parse(xml);
			bindConfig = document.getRootElement();
			
			Element[] sheetsE=bindConfig.getElements("worksheet");
			
			
			for (int si=0;si<sheetsE.length;si++){
				Element sheetE=sheetsE[si];
				String sheetGuid=sheetE.getAttributeValue("guid","");
				
				Element[] cellsE=sheetE.getElements("bind");
				for (int ci=0;ci<cellsE.length;ci++){
					Element cellE=cellsE[ci];
					
					int row=cellE.getAttributeValue("row",0);
					int col=cellE.getAttributeValue("col",0);
					String table=cellE.getAttributeValue("datasource","").toLowerCase();
					String dbcol=cellE.getAttributeValue("dbcol","").toLowerCase();
					
					String value=sheetGuid+":"+row+":"+col;
					String key=table+":"+dbcol;
					
					// When two cells bind the same column, the later one in document order
					// replaces the earlier.
					map.put(key,value);
				}
			}
		}catch(Exception e){
		}
		
		// A parse error is swallowed, so the map holds whatever entries were added before it,
		// possibly none.
		return map;
	}
	
	/**
	 * Maps sheetGuid:row:col, the same form as the values of getBindInfo, to that cell's editstyle
	 * element from editstyle.xml.
	 */
	public static HashMap getEditStyle(String path){
		HashMap<String,Element> map=new HashMap<String,Element>();//key为 sheetGuid:row:col value为editstyle元素
		
		byte[] bs = FF.readBytesFromFile(path + "/editstyle.xml",charsetName);
		Element bindConfig = null;
		KXML xml = KXML.newInstance(bs);
		try{
			Document document = new Document();
			document.parse(xml);
			bindConfig = document.getRootElement();
			
			Element[] sheetsE=bindConfig.getElements("worksheet");
			
			for (int si=0;si<sheetsE.length;si++){
				Element sheetE=sheetsE[si];
				String sheetGuid=sheetE.getAttributeValue("guid","");
				
				Element[] cellsE=sheetE.getElements("editstyle");
				for (int ci=0;ci<cellsE.length;ci++){
					Element cellE=cellsE[ci];
					
					String edittype=cellE.getAttributeValue("edittype","");
					
					int row=cellE.getAttributeValue("row",0);
					int col=cellE.getAttributeValue("col",0);
					
					String key=sheetGuid+":"+row+":"+col;

					// For a cell with several styles, a later one replaces an earlier one unless
					// its edittype is normal: ddlb then normal keeps ddlb, and normal then ddlb
					// also ends with ddlb.
					if (map.containsKey(key)&&edittype.equals("normal")) continue;
					
					map.put(key,cellE);
				}
				
			}
		}catch(Exception e){
		}
		
		return map;
		
	}
}
