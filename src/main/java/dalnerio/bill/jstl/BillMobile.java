/*
 * Loads one bill definition and its master record for a mobile page, and turns a spreadsheet-style
 * form layout into plain maps that a view can render. The constructor does all the work. It reads
 * the bill row and the matching bill-type flow row, then starts a FlowForm over the template in
 * synchronous server mode. Depending on the tab action, it either builds per-field configuration
 * (form mode) or one HTML table per detail record (grid mode) from the worksheet named by the tab.
 * Results are left in public fields. On any exception the message is logged, and fields keep
 * whatever was set before the failure.
 */
package dalnerio.bill.jstl;

import IM.server.Server;

import sollevex.RPCParameter;

import excel.core.Cell;
import excel.core.DBBindConfig;
import excel.core.Range;
import excel.core.WorkSheet;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONObject;
import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.bill.rpc.BillEngine;
import dalnerio.flow.applet.AutoComplete;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.RelativeData;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class BillMobile {
	private User user;
	private HttpServletRequest request;
	public int billID;
	public String billName;
	public String tableName;
	/**
	 * Filled by BillUtil.getBillDetailTableInfo from the template directory and the master table
	 * name.
	 */
	public ArrayList detailTableList = new ArrayList();	

	public String billType;
	public String billTypeName = "";

	public String columns = "";
	public String dsn = "";
	public String Action = "";
	public String moreAction = "";
	
	public String Tab = "";
	public String TabAction = "";
	public String gguid = "";
	public String id = "";
	
	public int templateid = 0;

	/**
	 * In form mode, holds one map per bound form field (name, label, editable, data, editstyle,
	 * plus optional autocomplete or relative entries). In grid mode, holds one map per record with
	 * its id and rendered html.
	 */
	public ArrayList oneTableConfig = new ArrayList();
	/**
	 * One map per column of the tab's data store, carrying formula, fill-back, null check, type
	 * and the row-0 value; filled only in form mode.
	 */
	public ArrayList computerConfig = new ArrayList();
	
	/**
	 * Row 0 of the tab's data store after retrieval or insert; set only in form mode.
	 */
	public HashMap oneRowData = new HashMap();
	public int ColumnCount = 0;
	
	public String columnSorts = "";
	
	public String errorInfo = "";
	
	public int flowid = 0;
	public String flow_urlparameter = "";
	public String autoTitle = "";

	public String javaScript_ds;
	public String javaScript_grid;
	public String javaScript_FlowActionAndTitle;
	public String javaScript_render;
	/**
	 * JSON text from the bill type's toolbarConfig attribute, or "{}" when no bill-type element
	 * matches.
	 */
	public String  toolbarConfig = "";

	/**
	 * Set only in grid mode: true when the master table has a row with the requested gguid.
	 */
	public boolean masterRecordExists = false;
	
	public BillMobile(HttpServletRequest req ,  HttpServletResponse res , String  jsonQueryString,String  wiseoainnerparam) {
		request = req;
		user = User.getUserFromRequest(req);
		billID = FF.GetIntFromRequest(req, "tableid", 0);
		
		billType = FF.GetStringFromRequest(req, "billtype", "");
		
		Action = FF.GetStringFromRequest(req, "action", "new");
		moreAction = FF.GetStringFromRequest(req, "moreaction", "");
		
		Tab = FF.GetStringFromRequest(req ,  "tab" , "");
		
		// Chooses the branch below: "form" (the default) or "grid". Any other value starts the
		// form and leaves both result lists empty.
		TabAction = FF.GetStringFromRequest(req ,  "tabaction", "form" );
		
		// A missing id becomes a fresh GUID, and gguid falls back to that id, so a new record gets
		// one identifier for both unless gguid is passed.
		id = FF.GetStringFromRequest(req ,  "id" , DataStoreFactory.newGUID() );
		gguid = FF.GetStringFromRequest(req ,  "gguid" , id );
		
		DBF dbf = DBF.getInstance();
		Connection con = null ;
		Connection billCon = null ;

		try {
			con = dbf.getConnection();
			int unit = user.getUnit();
			// The bill row is selected by numeric id; its first row supplies the name, template id
			// and master table name.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *    from oa_bill    where  id=" + String.valueOf(billID) );
			ds.retrieve();
			
			billName = ds.getString(0 , "name"  );
			templateid = ds.getInt(0 ,  "template_id" );
			tableName = ds.getString(0 ,  "tablename" );

			
			// Template directory for the user's unit; the detail tables, billtype.xml and the edit
			// styles are all read from here.
			String path = FF.getFlowDefineDir(request ,  user.getUnit() ,  templateid );
			
			
			BillUtil.getBillDetailTableInfo(path, tableName, detailTableList );
			
			byte[] bs = FF.readBytesFromFile(path + "/billtype.xml");
			String bt = billType + "";
			Element el = BillEngine.getConfitElementForBillType(bt, bs);
			if( el != null ){
				toolbarConfig= el.getAttributeValue("toolbarConfig", "{}");
			}else{
				toolbarConfig =  "{}";
			}
			// Parsing checks that the toolbar text is JSON; malformed text throws and ends
			// construction through the catch below.
			JSONObject toolbarConfigJO = new JSONObject( toolbarConfig );
			toolbarConfigJO.getInt("extendCount", 3);
			
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con, "select * from  oa_bill_flow where billid=" + billID);
			// An empty bill type and the literal -999999 both select the billtype=-999999 row. Any
			// other value must parse as an integer, or NumberFormatException goes to the catch.
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999) ))
				ds_billTypeInfo.retrieve(" billtype=" + Integer.parseInt(billType.trim()));
			else
				ds_billTypeInfo.retrieve(" billtype=-999999");

			billTypeName = "";
			// The display name is looked up only for a specific bill type. It stays "" otherwise,
			// and becomes null when the map has no entry.
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999) ) ){
				HashMap map = FF.getBillTypeDDLBMap(request, res, path, tableName);
				billTypeName = (String)map.get(billType);
			}
			
			// The flow id comes from the first matching oa_bill_flow row and is used to fetch that
			// flow's URL parameter.
			this.flowid = ds_billTypeInfo.getInt(0 , "flowid" );
			this.flow_urlparameter = FF.GetStringFromSQL(con, "select urlparameter from oa_flow where id=" + this.flowid );

			// With no tab given, the master table's sheet and data source are used.
			if (Tab.equals("")) {
				Tab = tableName;
			}


			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);

			
			TimeMark tm = new TimeMark(true);
			
			JSONObject js = new JSONObject();
			js.put("templateid" ,  templateid); 
			js.put("showInitStepInfo" , false); //是否显示ｉｎｉｔ的信息
			js.put("showRetrieveing"  , false); //是否显示读取数据库的信息
			js.put("type" , FlowForm.FT_Bill);
			js.put("action" , Action);
			js.put("guid" , gguid);
			js.put("billtype" , billType);
			js.put("jsonQueryString" , jsonQueryString);
			js.put("wiseoainnerparam" , wiseoainnerparam);
			js.put("targetid" , billID);
			js.put("mastertablename" ,  tableName);
			String homeURL = Server.getHomeURLOnServer();
			RPCParameter userInfo = new RPCParameter();
			LoadFlowFormConfig.initUserInfo(userInfo, con, user);
			FlowForm flowform = new FlowForm(homeURL,  js,   "",  null, userInfo);
			
			
			// These flags are set before start(); both branches below read flowform.book and its
			// configs right after start() returns.
			flowform.initSync = Boolean.TRUE;
			flowform.serverMode = true;
			flowform.systemout= System.out;
			flowform.columnViewNeedCheck = false;

			flowform.start();

			tm.stamp("表单加载完成");			
			
			if( TabAction.equals("form") ){

				WorkSheet sheet = flowform.book.getWorkSheet(Tab);

				if (sheet == null)
					throw new Exception("不存在配置");

				// Column 0 holds labels and column 1 the bound input cells, so a sheet with fewer
				// than two columns cannot describe any field.
				if (sheet.getColumnCount() < 2)
					throw new Exception("界面配置不合法");

				DataStore_2 tds = flowform.book.getDataSource(Tab).getDataStore();
				// 数据源类型 2：从数据库读取当前记录
				if( flowform.book.getDataSource(Tab).getDataSourceType() == 2){
					// The id is wrapped in single quotes, with any single quote inside it doubled.
					tds.retrieve( " id='" + id.replace("'", "''") + "'" );
				}
				// For an insert, the store is cleared and a blank row 0 is added, so the values
				// read below come from that new row rather than a stored record.
				if (moreAction.equals("insert")) {
					tds.reset();
					tds.insertRow(0);
				}

				
				// Every data-store column is described here, whether or not the sheet shows it.
				for (int i = 0; i < tds.getColumnCount(); i++) {
					ColumnProperty cp = tds.getColumnProperty(i);
					boolean isComputer = cp.getObjType() == 2;
					HashMap oneCol = new HashMap();
					oneCol.put("name", cp.getName());
					oneCol.put("iscomputer", isComputer);
					String formula = cp.getFormula();
					if( formula == null ) formula = "";

					// Carriage returns are dropped and line feeds become spaces, so a formula
					// split over two CRLF-separated lines ends up on one line with a single space
					// at the break.
					formula = FF.replaceAll(formula, "\r", "");
					formula = FF.replaceAll(formula, "\n", " ");


					
					oneCol.put("formula",   formula);
					oneCol.put("fillback",  cp.getFillBack() );
					
					oneCol.put("checknull", tds.isColNeedCheckNull(cp.getName()));
					
					
					// Uniform types 1 and 2 map to "number", type 4 gets the date entry, and any
					// other type maps to "string".
					switch (cp.getUniformDataType()) {
					case 1:
					case 2:
						// 数字
						oneCol.put("datatype", "number");
						break;
					case 4:
						// 日期时间
						oneCol.put("datetype", "date");
						break;
					default:
						// 其他
						oneCol.put("datatype", "string");
					}

					oneCol.put("data", tds.getString(0, i)  );
					
					computerConfig.add( oneCol  );
				}
				
				
				
				// The first row of the store is taken as the record being shown.
				this.oneRowData = (HashMap)tds.getData().get(0);
				
				
				// One cache map is shared by all Element2HashMap calls in this loop.
				HashMap ddlbMapCache = new HashMap();
				// Default edit style for fields with no entry in the template's edit style config.
				HashMap normlEditStyle = new HashMap();
				normlEditStyle.put("edittype", "normal");

				// Each sheet row is one field, with its label in column 0 and its input in column
				// 1. Rows whose column-1 cell is unbound or bound to another data source are
				// skipped.
				for (int i = 0; i < sheet.getRowCount(); i++) {
					String label = sheet.cells(i ,0  ).getValueString();

					Cell cell = sheet.cells(i, 1);

					if (cell != null) {

						DBBindConfig dbc = cell.getBind();
						
						if ( dbc != null && dbc.getDataSource().equalsIgnoreCase(Tab)) {
							
							String col = dbc.getDBCol();
							// dsn ends as the data source of the last bound field, which matches
							// Tab ignoring case.
							dsn = dbc.getDataSource();

							
							HashMap oneCol = new HashMap();
							oneCol.put("barcode", Boolean.FALSE );
							
							// A field is flagged as a barcode field when its cell tag text
							// contains "barcode" anywhere.
							Object v = cell.getTag();
							if( v != null ){
								String t  = v.toString();
								if( t.indexOf("barcode") >= 0 ){
									oneCol.put("barcode", Boolean.TRUE);
								}
							}
							
							
							oneCol.put("name", col);
							oneCol.put("label", label);
							oneCol.put("editable", cell.isEditable() );
							oneCol.put("checknull", tds.isColNeedCheckNull( col ) );
							
							ColumnProperty cp = tds.getColumnProperty(col);

							// Formula and fill-back are included only for computed columns (object
							// type 2).
							boolean isComputer = cp.getObjType() == 2;
							oneCol.put("iscomputer", isComputer);
							if( isComputer ){
								oneCol.put("formula",   cp.getFormula() );
								oneCol.put("fillback",  cp.getFillBack() );
							}
							oneCol.put("data", tds.getValue(0, col)  );
							
							
							// For date-type columns, the raw value is replaced by the cell's
							// display text for row 0.
							if( tds.getColumnProperty(col).getUniformDataType() == 4  ){
								oneCol.put("data", cell.getShowText(0)  );
							}

							cell.getEditStyle();
							
							{
								int ri = cell.getRowIndex();
								int ci = cell.getColumnIndex();

								// Edit styles are keyed by sheet GUID, row and column, e.g.
								// GUID-3-1 for the cell at row 3, column 1.
								String key = sheet.getGUID() + "-" + ri + "-"
										+ ci;
								if ( editStyleMap.containsKey(key)){
									
									HashMap editStyle =   BillUtil.Element2HashMap( (Element)editStyleMap.get(key), ddlbMapCache, request, unit, dsn , Tab, col);
									oneCol.put("editstyle", editStyle);
								}else oneCol.put("editstyle", normlEditStyle);
								
								
								// Autocomplete entries are keyed by the sheet GUID directly
								// followed by the column name, with no separator.
								String autoCompleteKey = sheet.getGUID() + col;
								if ( flowform.autoCompleteConfig.containsKey(autoCompleteKey)){
									
									
									AutoComplete ac = (AutoComplete)flowform.autoCompleteConfig.get(autoCompleteKey);
									
									oneCol.put("autocomplete", ac.toMap()   );
								}
								
								// Relative-data lists are attached exactly as stored, looked up
								// through the key from RelativeData.buildKey.
								String relativeKey = RelativeData.buildKey(sheet.getGUID(), dsn, dbc.getDBCol());
								
								if( flowform.relativeConfig.containsKey(relativeKey) ){
									ArrayList	list = (ArrayList )flowform.relativeConfig.get( relativeKey );
									oneCol.put( "relative" ,  list   );
								}

							}
							
							
							oneTableConfig.add(oneCol);
						}
					}
				}
				tm.stamp("表单分析完成 ");
				// The flow form is stopped once the field maps are built; the timestamps mark load
				// and analysis time.
				flowform.stop();
				tm.stamp("over");

				
			}
			
			if(TabAction.equals("grid")){

				// The gguid is quoted with single quotes doubled; an empty query result means no
				// master row exists.
				String sql  = " select id from " + tableName + " where gguid='" + gguid.replace("'", "''") + "'";
				masterRecordExists = !   FF.GetStringFromSQL(con, sql).equals("")  ;
				
				
				
				// Grid mode uses a separate template sheet named after the tab with a _grid
				// suffix.
				WorkSheet sheet = flowform.book.getWorkSheet( Tab  + "_grid");

				if (sheet == null)
					throw new Exception("不存在配置");

				
 
				DataStore_2 tds = flowform.book.getDataSource(Tab).getDataStore();

				
				int dataCount = tds.getRowCount();
				
				// Ids are copied out first because the filter below narrows the store, after which
				// row indexes no longer match the full list.
				ArrayList idlist = new ArrayList();
				for( int row = 0 ; row < dataCount ; row ++ ){
					idlist.add( tds.getString(row, "id")  );
				}
				
				
				// 每条记录按 grid 模板单独渲染成一段 HTML 表格
				for( int dr = 0;dr < dataCount ;dr ++ ){
					
					HashMap map = new HashMap();
					map.put("id" ,   (String)idlist.get( dr)  );
					// Each pass filters the store to the record with that id before the template
					// cells are rendered.
					tds.setFilterBy( "  id==\"" + (String)idlist.get( dr) + "\" " );
					tds.filter();
					
					
					int RC=  sheet.getRowCount();
					int CC = sheet.getColumnCount();
					

					StringBuffer sb = new StringBuffer( 1024 );
					
					sb.append("<table class=datagrid   bordercolor='lightgrey' border=1 style='border-collapse: collapse' cellspacing=0 cellpadding=0 width='100%' >\r\n");
					
		            for(int row = 0; row < RC; row++)
		            {
		                sb.append("<tr>");
		                for(int col = 0; col < CC; col++)
		                {
		                    Cell cell = sheet.cells(row, col);
		                    Cell leftTop = cell;
		                    // Cells covered by a merge, other than its top-left corner, are
		                    // skipped, so each merged block is written once as a single td.
		                    if(cell.isMerged())
		                        leftTop = cell.getLeftTopCorner();
		                    if(cell == leftTop)
		                    {
		                    	sb.append("<td class=datagridcell   ");
		                        if(cell.isMerged())
		                        {
		                            Range r = cell.getMergedRange();
		                            // Ranges are inclusive, so each difference is one less than
		                            // the span. A merge over rows 2 to 4 gives 2 and is written as
		                            // rowspan='3'; a merge within one row or one column adds no
		                            // attribute for that direction.
		                            int rowspan = r.getEndRow() - r.getStartRow();
		                            int colspan = r.getEndCol() - r.getStartCol();
		                            if(rowspan > 0)
		                            	sb.append(" rowspan='" + (rowspan + 1) + "' ");
		                            if(colspan > 0)
		                            	sb.append(" colspan='" + (colspan + 1) + "' ");
		                        }
		                        sb.append(">");
		                        
		                        
		                        String value = cell.getShowText(0);
		                        
		                        // Empty text becomes &nbsp; so the cell still renders. Other text
		                        // goes through SafeHTMLSource before being written.
		                        if( value.equals("")) value = "&nbsp;";
		                        else value = FF.SafeHTMLSource(request, value, true);
		                        sb.append( value ).append("</td>");
		                    }
		                }

		                sb.append("</tr>\r\n");
		            }

		            sb.append("</table>");

		            // Each record's map holds its id and the full table markup.
		            map.put("html", sb.toString());
		            oneTableConfig.add(map);

					
				}
				
				

				tm.stamp("表单分析完成 ");
				flowform.stop();
				tm.stamp("over");

				
				return;
			}

			
			
		} catch (Exception e) {
			// Failures only log the message, so the page receives whatever fields were filled up
			// to that point.
			FF.log(e.getMessage());
			return;
		} finally {
			// Both connections are released on every path, including the grid-mode return and the
			// catch.
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}

	}
}
