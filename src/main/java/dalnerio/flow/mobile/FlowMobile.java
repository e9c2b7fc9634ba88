/*
 * Builds the data a mobile page needs to show a bill form, taken from the request's tableid,
 * billtype, action, tab and tabaction parameters. The constructor reads bill metadata from oa_bill
 * and oa_bill_flow, then loads the bill template through a FlowForm started synchronously in
 * server mode. With tabaction "form" it fills computerConfig with one map per data store column,
 * and oneTableConfig with one map per labelled sheet row bound to the tab. With "grid" it renders
 * each record of the tab's data store as an HTML table into oneTableConfig. Any exception is
 * logged, fields keep whatever was set before it, and both connections are released.
 */
package dalnerio.flow.mobile;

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

public class FlowMobile {

	private User user = null;

	private HttpServletRequest request = null;

	// 公用的参数区

	// TAB的参数区
	public int billID;
	public String billName;
	public String tableName;
	/**
	 * Filled by BillUtil.getBillDetailTableInfo from the template directory of this bill.
	 */
	public ArrayList detailTableList=new ArrayList();
	public String billType;
	public String billTypeName ="";
	public String columns = "";
	public String dsn = "";
	public String Action = "";
	public String moreAction = "";
	public String Tab = "";
	public String TabAction = "";
	public String gguid = "";
	public String id = "";
	public int templateid =0;
	/**
	 * In form mode each entry describes one bound cell; in grid mode each entry holds a record
	 * "id" and its rendered "html".
	 */
	public ArrayList oneTableConfig =new ArrayList();
	/**
	 * Filled only in form mode, with one map per column of the tab's data store, in column order.
	 */
	public ArrayList computerConfig =new ArrayList();
	public HashMap oneRowData=new HashMap();
	public int ColumnCount = 0;
	public String columnSorts = "";
	public String errorInfo = "";
	public int flowid =0;
	public String flow_urlparameter ="";
	public String autoTitle ="";
	
	// 公用的javaScript代码区
	public String javaScript_ds;
	public String javaScript_grid;
	public String javaScript_FlowActionAndTitle;
	public String javaScript_render;
	public String toolbarConfig="";
	
	/**
	 * Set only in grid mode; true when the master table has a row with this gguid.
	 */
	public boolean masterRecordExists =false;
	
	/**
	 * 参数会话信息初始化
	 */
	public FlowMobile(HttpServletRequest req,HttpServletResponse res ,String jsonQueryString,String wiseoainnerparam) {
		request = req;

		user = User.getUserFromRequest(req);
		// 公用的表单参数区
		billID = FF.GetIntFromRequest(req, "tableid", 0);
		billType = FF.GetStringFromRequest(req, "billtype", "");
		Action = FF.GetStringFromRequest(req, "action", "new");
		
		
		moreAction = FF.GetStringFromRequest(req, "moreaction", "");
		Tab = FF.GetStringFromRequest(req, "tab", "");
		TabAction = FF.GetStringFromRequest(req, "tabaction", "form");
		// Without an "id" parameter a fresh GUID is used, and gguid falls back to that same id.
		id = FF.GetStringFromRequest(req, "id", DataStoreFactory.newGUID());
		gguid = FF.GetStringFromRequest(req, "gguid", id);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection billCon =null;
		try {
			con = dbf.getConnection();
			
			int unit =user.getUnit();
			
			// The bill name, template id and master table name are read from row 0, so a tableid
			// with no oa_bill row makes these reads fail and ends construction through the catch
			// block.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *    from oa_bill    where  id="+String.valueOf(billID));
			ds.retrieve();
		
			billName=ds.getString(0,"name");
			templateid=ds.getInt(0, "template_id");
			tableName=ds.getString(0, "tablename");
			// The template directory is shared by billtype.xml, the edit style config and the bill
			// type lookup below.
			String path=FF.getFlowDefineDir(request,user.getUnit(),templateid);
			BillUtil.getBillDetailTableInfo(path,tableName,detailTableList);
			
			//处理模板TOOLBAR信息
			byte[] bs=FF.readBytesFromFile(path+"/billtype.xml");
			String bt=billType+"";
			Element el = BillEngine.getConfitElementForBillType(bt, bs);
			if ( el !=null) toolbarConfig = el.getAttributeValue("toolbarConfig","{}");
			else toolbarConfig ="{}";
			// The result is discarded; a toolbarConfig that is not valid JSON throws here and
			// skips the rest of the constructor.
			new JSONObject(toolbarConfig).getInt("extendCount", 3);

			
	 
			
			
			// 准备单据种类
			DataStore_2 ds_billTypeInfo = DataStoreFactory
					.newDataStore(
							con,
							"select * from  oa_bill_flow where billid=" + billID);
			// An empty billtype and "-999999" both select the billtype=-999999 row; any other
			// non-numeric value makes Integer.parseInt throw.
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999))) {
				ds_billTypeInfo.retrieve(" billtype=" + Integer.parseInt(billType));
			} else {
				ds_billTypeInfo.retrieve(" billtype=-999999");
			}

			billTypeName="";
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999))) {
					HashMap map=FF.getBillTypeDDLBMap(request,res,path,tableName);
					billTypeName=(String) map.get(billType);
			}
			 

			flowid = ds_billTypeInfo.getInt(0,"flowid");
			flow_urlparameter=FF.GetStringFromSQL(con,"select urlparameter from oa_flow where id="+flowid);
			// With no "tab" parameter the master table is the tab.
			if (Tab.equals("")) {
				Tab = tableName;
			}
			
			
			HashMap editStyleMap=BillUtil.getEditStyleConfig(path);
			
			
		 
			
			
			
			TimeMark tm = new TimeMark(true);

			// Configuration handed to FlowForm: template, bill type, the gguid as record guid, and
			// the query strings passed to the constructor.
			JSONObject js2 = new JSONObject();
			js2.put("templateid", templateid);
			js2.put("showInitStepInfo", false);
			js2.put("showRetrieveing", false);
			js2.put("type", FlowForm.FT_Bill);
			js2.put("action", Action);
			js2.put("guid", gguid);
			js2.put("billtype", billType);
			js2.put("jsonQueryString", jsonQueryString);
			js2.put("wiseoainnerparam", wiseoainnerparam);
			js2.put("targetid", billID);
			js2.put("mastertablename", tableName);

			String homeURL = Server.getHomeURLOnServer();
			RPCParameter userInfo = new RPCParameter();
			LoadFlowFormConfig.initUserInfo(userInfo, con, user);

			
			FlowForm flowform = new FlowForm(homeURL, js2, "", null,userInfo);
			
			// These settings are applied before start(), so the book and its data sources are read
			// after start() returns.
			flowform.initSync = Boolean.TRUE;
			flowform.serverMode = true;
			flowform.systemout =System.out;
			flowform.columnViewNeedCheck = false;
			
			flowform.start();

			tm.stamp("表单加载完成");	
			if (TabAction.equals("form")) {
				WorkSheet sheet = flowform.book.getWorkSheet(Tab);
				if (sheet == null) {
					throw new Exception("不存在配置");
				}
				// Column 0 of each sheet row holds the label and column 1 the bound cell, so fewer
				// than two columns cannot be read.
				if (sheet.getColumnCount() < 2) {
					throw new Exception("界面配置不合法");
				}
				
				DataStore_2 tds = flowform.book.getDataSource(Tab).getDataStore();

				if (flowform.book.getDataSource(Tab).getDataSourceType() == 2) {
					// Single quotes are doubled for the SQL literal, so an id O'x becomes '
					// id='O''x''.
					tds.retrieve(new StringBuilder(" id='").append(id.replace("'", "''")).append(
					"'").toString());
				}
				
				
				// For "insert" the store is cleared and a blank row 0 is added, so every row-0
				// read below sees the new empty record.
				if (moreAction.equals("insert")){
					tds.reset();
					tds.insertRow(0);

				}				
				
				
				for (int i=0;i<tds.getColumnCount();i++){
					ColumnProperty  cp=tds.getColumnProperty(i);
					boolean isComputer = (cp.getObjType() == 2);
					HashMap oneCol=new HashMap();
					oneCol.put("name",cp.getName()) ;

					oneCol.put("iscomputer",isComputer);
					
					String formula=cp.getFormula();
					if (formula==null) formula="";
					// Formulas are flattened to one line: "a+\r\nb" loses the \r and then becomes
					// "a+ b".
					formula=FF.replaceAll(formula,"\r","");
					formula=FF.replaceAll(formula,"\n"," ");
					oneCol.put("formula",formula) ;
					oneCol.put("fillback",cp.getFillBack()) ;
					oneCol.put("checknull",tds.isColNeedCheckNull(cp.getName())) ;					
					// Uniform types 1 and 2 map to "number", 4 to "date", and any other value to
					// "string".
					switch (cp.getUniformDataType()) {
					
					case 1:
					case 2:
						oneCol.put("datatype","number") ;
						break;
					case 4:
						oneCol.put("datatype","date") ;
						break;						
					default:
						oneCol.put("datatype","string") ;
						break;
					}
					// 表的内容
					
					oneCol.put("data",tds.getString(0,i));
					computerConfig.add(oneCol);
						
				}
				// The raw map of row 0, which is either the retrieved record or the blank inserted
				// row.
				oneRowData = (HashMap)tds.getData().get(0);
				
				
				
				
				//分析数据源
				//取出总行和总列 
				HashMap ddlbMapCache =new HashMap();
				HashMap normlEditStyle =new HashMap();
				normlEditStyle.put("edittype","normal");
				for (int i = 0; i < sheet.getRowCount(); i++) {
					String label = sheet.cells(i, 0).getValueString();
					Cell cell = sheet.cells(i, 1);
					if (cell != null) {
						DBBindConfig dbc = cell.getBind();
						// Only cells bound to the current tab (compared case-insensitively) become
						// entries; unbound rows are skipped.
						if (dbc != null && dbc.getDataSource().equalsIgnoreCase(Tab)) {
							
							String col = dbc.getDBCol();
							dsn = dbc.getDataSource();
							
							 
							HashMap oneCol=new HashMap();
							oneCol.put("barcode",false) ;
							Object v=cell.getTag();
							if (v!=null){
								String t=v.toString();
								// A cell counts as a barcode field when its tag's text contains
								// "barcode" anywhere.
								if (t.indexOf("barcode")>=0) oneCol.put("barcode",true) ;
							}
							oneCol.put("name",col) ;
							oneCol.put("label", label);							
							oneCol.put("editable", cell.isEditable()) ;
							oneCol.put("checknull", tds.isColNeedCheckNull(col)) ;
							 
							ColumnProperty  cp=tds.getColumnProperty(col);
							boolean isComputer = (cp.getObjType() == 2);
							oneCol.put("iscomputer",isComputer) ;
							if (isComputer) {
								oneCol.put("formula",cp.getFormula()) ;
								oneCol.put("fillback",cp.getFillBack()) ;
							}
							
							// 得到数据
							oneCol.put("data", tds.getValue(0,col));
							
							// For date columns the cell's formatted text replaces the raw value.
							if (tds.getColumnProperty(col).getUniformDataType() == 4) {
								oneCol.put("data", cell.getShowText(0));
							}

						 
							// 动态编辑风格
							
							cell.getEditStyle();
							int ri=cell.getRowIndex();
							int ci=cell.getColumnIndex();
							// Edit style keys have the form sheetGUID-row-column, for example
							// "G-3-1" for row 3, column 1.
							String key=sheet.getGUID()+"-"+ri+"-"+ci;
							if (editStyleMap.containsKey(key)){
								HashMap editStyle=BillUtil.Element2HashMap((Element) editStyleMap.get(key),ddlbMapCache,request,unit,dsn,Tab,col);
								oneCol.put("editstyle",editStyle);
							}
							else
							{
								oneCol.put("editstyle",normlEditStyle);
							}
							
							// Autocomplete keys join the sheet GUID and column name with no
							// separator.
							String autoCompleteKey= sheet.getGUID()+col;
							 
							if (flowform.autoCompleteConfig.containsKey(autoCompleteKey))
							{
								AutoComplete ac=(AutoComplete)flowform.autoCompleteConfig.get(autoCompleteKey);
								oneCol.put("autocomplete",ac.toMap());
							}
							
							String relativeKey=RelativeData.buildKey(sheet.getGUID(),dsn,(String)dbc.getDBCol());
							if (flowform.relativeConfig.containsKey(relativeKey))
							{
								ArrayList list=(ArrayList) flowform.relativeConfig.get(relativeKey);
								oneCol.put("relative",list);
							}
							
							 
							oneTableConfig.add(oneCol);
							
						}
					}
				}
			  
				
				tm.stamp("表单分析完成 ");
				flowform.stop();
			 	tm.stamp("over");
			}
  
			
			if (TabAction.equals("grid")) {
				// Any non-empty id returned for this gguid marks the master record as present.
				this.masterRecordExists=!FF.GetStringFromSQL(con, " select id from "+tableName+" where gguid='"+gguid.replace("'", "''")+"'").equals("");
				WorkSheet sheet = flowform.book.getWorkSheet(Tab+"_grid");
				if (sheet == null) {
					throw new Exception("不存在配置");
				}				
				DataStore_2 tds = flowform.book.getDataSource(Tab).getDataStore();
				int dataCount=tds.getRowCount();
				ArrayList idlist=new ArrayList();
				// The ids are collected first because each pass below filters the store down to
				// one record.
				for (int row=0;row<dataCount;row++) idlist.add(tds.getString(row,"id"))	;
				for (int dr=0;dr<dataCount;dr++) {
					
					HashMap map=new HashMap();
					map.put("id",(String)idlist.get(dr));
					// Restricting the store to one id makes the sheet's cells show that record
					// when rendered.
					tds.setFilterBy("  id==\""+(String)idlist.get(dr)+"\" ");
					tds.filter();
					int RC = sheet.getRowCount();
					int CC =sheet.getColumnCount();
					
					StringBuffer sb = new StringBuffer(1024);
					sb.append("<table class=datagrid   bordercolor='lightgrey' border=1 style='border-collapse: collapse' cellspacing=0 cellpadding=0 width='100%' >\r\n");
					
					for (int row=0;row< RC;row ++){
						sb.append("<").append("tr").append(">");
						for (int col=0 ;col<CC ;col ++ ){
							Cell cell=sheet.cells(row,col);
							
							Cell leftTop=cell;
							// Only the top-left cell of a merged range writes a td; the other
							// cells in the range are covered by its spans and are skipped.
							if (cell.isMerged()) leftTop=cell.getLeftTopCorner();
							if (cell==leftTop){
								sb.append("<").append("td").append(" class=datagridcell   ");
								if (cell.isMerged())
								{
									Range r=cell.getMergedRange();
									// Span counts are inclusive: a range over rows 2 to 4 gives
									// 4-2=2, so rowspan='3' is written.
									int rowspan=r.getEndRow()-r.getStartRow();
									int colspan=r.getEndCol()-r.getStartCol();
									if (rowspan>0) sb.append(new StringBuilder(" rowspan='").append(rowspan +1).append("' ").toString());
									if (colspan>0) sb.append(new StringBuilder(" colspan='").append(colspan +1).append("' ").toString());

								}
								sb.append(">");
								String value=cell.getShowText(0);
								// An empty cell gets &nbsp; so the td is not empty.
								if (value.equals("")) value="&nbsp;";
								else value=escapeHtml(value);
								sb.append(value).append("</td>");
								 
							}
						}
						sb.append("</tr>\r\n");
					}
					sb.append("</table>");
					map.put("html",sb.toString());
					oneTableConfig.add(map);
				}
			  
				
				tm.stamp("表单分析完成 ");
				flowform.stop();
			 	tm.stamp("over");
			 
				// Grid mode ends here after stopping the form.
				return ;
			}

		   
		} catch (Exception e) {
			// Only the message is logged, and fields already set before the failure keep their
			// values.
			FF.log(e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
			// billCon is never assigned, so null is released here.
			dbf.ReleaseConnection(billCon);
		}

	}

	/**
	 * Replaces the five HTML-special characters, so a<b becomes a&lt;b; other characters pass
	 * through unchanged.
	 */
	private static String escapeHtml(String s) {
		// 16 spare characters leave room for a few replacements; the builder grows on its own if
		// more are needed.
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
