/*
 * Builds the JSON description a mobile client uses to render a flow form. getConfig looks up the
 * bill behind a flow, decides whether the given work exists or a new one starts, and runs a
 * server-side FlowForm on that state. It then walks each data source of the loaded book to emit
 * column definitions, current rows, per-field UI settings and, for detail tables, an HTML layout.
 * The form's mobile_script.js text is added last. Any exception yields success false with its
 * message.
 */
package api;

import IM.server.Server;

import sollevex.RPCParameter;

import excel.core.Cell;
import excel.core.DBBindConfig;
import excel.core.DataSourceConfig;
import excel.core.Range;
import excel.core.WorkSheet;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.applet.AutoComplete;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.RelativeData;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.FF;

public class MobileForm {
	
	/**
	 * 加载移动端表单
	 * @param request
	 * @param flowID 目标流程ID 
	 * @param workid 待加载的workid 也可以是-1 表示新增事务
	 * @param userid 所属userid
	 * @return
	 */
	public static JSONObject getConfig(HttpServletRequest request,int flowID,int workid,int userid) {
		JSONObject ret=new JSONObject().put("success", true);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		Connection billCon=null;
		
		try {
			con=dbf.getConnection();

			// unit stays 1 and is passed both to the flow define directory lookup and to the edit
			// style conversion.
			int unit = 1;
			
			DataStore_2 ds;
			ds = DataStoreFactory
				.newDataStore(
						con,
						"select a.name , a.tablename,a.template_id, b.* from  oa_bill a , oa_bill_flow b where  a.id=b.billid and   b.flowid=  "
								+ flowID);
			// Only row 0 of the joined bill and flow result is read below.
			ds.retrieve();
			
			String billName = ds.getString(0, "name");
	
			int templateid=ds.getInt(0,"template_id");
			String masterTableName = ds.getString(0, "tablename");
			String path = FF.getFlowDefineDir(request, unit, templateid);
			
			// 目标业务ID 判断类型
			int billType = ds.getInt(0,"billtype");
			String billTypeName = ds.getString(0,"billtypename");
			if (billType == -999999) {
				// 原生 没有业务名称
				billTypeName = masterTableName;
			}
			
			int billID=ds.getInt(0,"billid");
			
			ret.put("flowid",flowID);
			ret.put("billname",billName);
			ret.put("templateid",templateid);
			ret.put("tablename",masterTableName);
			
			// 生成 表单
			HashMap editStyleMap=BillUtil.getEditStyleConfig(path);
			
			String Action="edit";
			String NowProcessNodeGuid="", NowProcessGuid="";
			
			String gguid = FF.GetStringFromSQL(con,"select guid from oa_mywork where id="+workid);
			String ThisFlowFirstStepGUID=FlowUtil.GetFlowFirstStepGUID(con, flowID);
			
			
			// An empty guid means workid names no stored work, which covers the -1 case, so workid
			// becomes -1, a fresh guid is made and the form opens at the flow's first step with
			// the placeholder process guid ---.
			if (gguid.equals("")){
				workid=-1;//新建一个事务
				gguid=DataStoreFactory.newGUID();
				NowProcessNodeGuid=ThisFlowFirstStepGUID;
				NowProcessGuid="---";
			}else{
				//获取当前处于审批中的记录 以及 步骤顺序
				DataStore_2 tds=    DataStoreFactory.newDataStore(con,"select nodeguid ,guid from oa_mywork_process where workid="+workid+"  and state<>1  and executorid="+userid);
				tds.retrieve();
				NowProcessNodeGuid=tds.getString(0,"nodeguid");
				NowProcessGuid=tds.getString(0,"guid");
			}
			
			ret.put("gguid", gguid);
			
			TimeMark tm=new TimeMark(true);
			// These settings tell FlowForm what to open: the edit action, this work's guid, its
			// current node and process, the bill type and the target bill id.
			JSONObject js=new JSONObject();
			js.put( "templateid", templateid);
			js.put( "showInitStepInfo", false);
			js.put("showRetrieveing",false);
			js.put("type", FlowForm.FT_Flow);
			js.put("action", Action);
			js.put("guid", gguid);
			js.put("nodeguid", NowProcessNodeGuid);
			js.put( "nodeinnerguid", NowProcessNodeGuid);
			js.put("processguid", NowProcessGuid);
			js.put( "billtype", billType);
			js.put("jsonQueryString", "");
			js.put( "wiseoainnerparam", "");
			js.put("targetid", billID);
			js.put("mastertablename", masterTableName);
			
			String homeURL = Server.getHomeURLOnServer();
		
			// 用户信息
			RPCParameter userInfo=new RPCParameter();
			LoadFlowFormConfig.initUserInfo(userInfo, con, userid);
			
			// The book and the autoCompleteConfig and relativeConfig maps are read only after
			// start and before stop below.
			FlowForm flowform=new FlowForm( homeURL,  js,  "", null,userInfo);
			flowform.initSync=Boolean.TRUE;
			flowform.serverMode=true;
			flowform.systemout=System.out;
			flowform.columnViewNeedCheck=false;//不检查字段
			flowform.start();
			tm.stamp("表单加载完成");
			
			HashMap ddlbMapCache=new HashMap();//ddl 缓存对象 避免重复create
			HashMap normlEditStyle=new HashMap();
			normlEditStyle.put("edittype", "normal");
			
			JSONArray db = new JSONArray();// 数据库字段定义
			JSONObject data= new JSONObject();// 数据
			JSONObject ui = new JSONObject();// UI定义
			
			// The three containers are attached to ret first and filled in place by the loop.
			ret.put("db", db); 
			ret.put("data", data);
			ret.put("ui", ui);
			
			JSONObject oneTable;
			JSONObject oneTableUI;
			
			FF.log("mobile form:   ds count:"+flowform.book.getDataSourceCount());
			
			// Each data source adds one db entry, one data array and one ui entry, all keyed by
			// its name; master is true only for the bill's own table.
			for( int dbi=0;dbi<flowform.book.getDataSourceCount() ;    dbi++){
				DataSourceConfig dsc=flowform.book.getDataSource(dbi);
				String tableName=dsc.getName();
				
				oneTable=new JSONObject();
				
				db.put(oneTable);
				oneTable.put("name", tableName);
				oneTable.put("master", tableName .equals(masterTableName));
				
				JSONArray columns =new JSONArray();
				JSONArray computers= new JSONArray();
				oneTable.put("column", columns);
				oneTable.put("computer", computers);
				
				DataStore_2 tds=flowform.book.getDataSource(tableName).getDataStore();
				
				for(int i=0;i<tds.getColumnCount();i++){
					ColumnProperty cp=tds.getColumnProperty(i);
					// 对象类型 2 为计算字段
					boolean isComputer=cp.getObjType()==2;
					JSONObject oneCol=new JSONObject();

					oneCol.put("name", cp.getName());
					if(isComputer)computers.put(oneCol);
					else columns.put(oneCol);
					
					String formula=cp.getFormula();
					if (formula==null) formula="";
					formula=FF.replaceAll(formula, "\r", "");//为了杜绝json 语法错误 这里需要做一些替换
					formula=FF.replaceAll(formula, "\n", " ");
					
					oneCol.put("formula", formula); 
					// 获取计算字段的填回设置
					if(isComputer)oneCol.put("fillback", cp.getFillBack());
					// 1、2 为数值类型 4 为日期类型
					switch (cp.getUniformDataType()) {
						case 1:
						case 2:
							oneCol.put("datatype", "number");
							break;
						case 4:
							oneCol.put("datetype", "date");
							break;
						default:
							oneCol.put("datatype", "string");
					}
				}
				
				//业务表单
				JSONArray datas= new JSONArray();
				// Every row now in the data store goes into data under the table name, so an
				// existing work arrives with its saved values.
				for (int di = 0;    di   <tds.getRowCount();     di++   ) {
					datas.put( tds.getJSON(di,false));
				}
				data.put(tableName, datas);
				
				// UI定义
				JSONArray uicolumns=new JSONArray();
				oneTableUI=new JSONObject ();
				
				ui.put(tableName, oneTableUI);
				
				oneTableUI.put("column",uicolumns);
				
				//sheet解析每一行每一列的设计
				WorkSheet sheet=flowform.book.getWorkSheet(tableName);
				// A data source with no worksheet of the same name ends the whole request with the
				// message 不存在配置.
				if(sheet==null) throw new Exception("不存在配置");
				// Each sheet row is read as a label in column 0 and a bound input in column 1;
				// rows with no cell, no binding, or a binding to another data source are skipped.
				for (int i = 0;  i < sheet.getRowCount();   i++) {
					
						String label=sheet.cells(i,0).getValueString();

						Cell cell=sheet.cells(i,1);
						if (cell==null)continue;
						DBBindConfig dbc=cell.getBind();
						
						if (dbc==null) continue;
						if (!dbc.getDataSource().equalsIgnoreCase(tableName ))continue;
						
						String col=dbc.getDBCol();
						String dsn=dbc.getDataSource();
						JSONObject oneCol=new JSONObject();
						oneCol.put("name", col);
						oneCol.put("label",label);
						oneCol.put("editable",cell.isEditable());
						oneCol.put("checknull", tds.isColNeedCheckNull(col));
						
						cell.getEditStyle();
						int ri=cell.getRowIndex();
						int ci=cell.getColumnIndex();
						// Edit styles are keyed by sheet guid, row and column, e.g. sheet guid G
						// with the cell at row 3, column 1 gives G-3-1; a missing key falls back
						// to the plain normal style.
						String key = sheet.getGUID()+"-"+ri+"-"+ci;
						
						if (editStyleMap.containsKey(key)){
							// 定义下拉框
							HashMap editStyle=BillUtil.Element2HashMap(
									(Element)editStyleMap.get(key),ddlbMapCache,request,unit,dsn,tableName,col);
							oneCol.put("editstyle",FF.map2JSONObject(editStyle));
						}else{
							//普通文本框
							oneCol.put("editstyle",FF.map2JSONObject(normlEditStyle));
						}
						
						//自动补全设置
						String autoCompleteKey= sheet.getGUID()+col;
						if(flowform.autoCompleteConfig.containsKey(autoCompleteKey)){
							AutoComplete ac=(AutoComplete)(flowform.autoCompleteConfig.get(autoCompleteKey));
							
							oneCol.put("autocomplete", FF.EncryptString(FF.map2JSONObject(ac.toMap()).toString()));
						}
						
						// When several relative data entries share this key only the first is
						// used; its copyto array is also sent unencrypted beside the encrypted
						// whole.
						String relativeKey=RelativeData.buildKey(sheet.getGUID(), dsn, dbc.getDBCol());
						if (flowform.relativeConfig.containsKey(relativeKey)){
							ArrayList list=(ArrayList)flowform.relativeConfig.get(relativeKey);
							RelativeData rd=(RelativeData)list.get(0);//应对对多个 暂时取第一个
							JSONObject jsobj=FF.map2JSONObject(rd.getMap());
							
							JSONArray copyto=jsobj.getJSONArray("copyto",null );
							//扩展字段 为了加密传输
							oneCol.put("relative",FF.EncryptString(jsobj.toString())	);
							oneCol.put("relativeCopyTo",copyto);
						}
						
						uicolumns.put(oneCol);
				}
				
				
				// The master table gets no grid layout; a detail table uses a companion sheet
				// named after it plus _grid and is skipped when that sheet is absent.
				if (tableName.equals(masterTableName)   )  {
					continue;
				}
				
				sheet=flowform.book.getWorkSheet(tableName+"_grid");
				//临时表
				if (sheet==null)continue; 
				//给个table 让移动端展示
				int RC=sheet.getRowCount();
				int CC=sheet.getColumnCount();
				
				StringBuffer sb=new StringBuffer(1024);
				
				sb.append("<table   bordercolor='lightgrey' border=1 style='border-collapse: collapse' cellspacing=0 cellpadding=0 width='100%' >");
				
				for(int row=0;row<RC;row++){
					sb.append("<tr>");
					for(int col=0;col<CC;col++){
						Cell cell=sheet.cells(row,col);
						Cell leftTop=cell;
						
						// Within a merged range only the top-left cell writes a td; the other
						// cells of the range add nothing.
						if ( cell.isMerged()){
							leftTop=cell.getLeftTopCorner();
						} 
						
						if (cell == leftTop) {
							 sb.append("<td   ");
							 if (cell.isMerged()){
								Range r=cell.getMergedRange();
								//处理 合并列合并行
								int rowspan=r.getEndRow() -r.getStartRow ();
								int colspan=r.getEndCol() -r.getStartCol ();
								if (rowspan>0) sb.append(" rowspan='"+(rowspan+1)+"' ");
								if (colspan>0) sb.append(" colspan='"+(colspan+1)+"' ");
							 }
							 sb.append(">"); 
							 
							 String value=cell.getShowText(0);
							 // Blank text becomes a single space so the cell is not empty.
							 if (value.equals(""))value=" ";
							 // 拼接字段 用于隐藏域赋值
							 DBBindConfig dbc=cell.getBind();

							 // Cells bound to this table replace their text with a placeholder,
							 // e.g. column qty becomes ${qty}.
							 if ((dbc!=null) && (dbc.getDataSource().equalsIgnoreCase(tableName) )  ){
								String dbcol=dbc.getDBCol();
								value="${"+dbcol+"}";
							}

							 sb.append( value);
							 
							 sb.append("</td>");
						}//end cell is leftTop
					}//end column
					
					sb.append("</tr>");
				}//end row
				sb.append("</table>");
				
				oneTableUI.put("layout",sb.toString());
				
			}//end tableName
			tm.stamp("表单分析完成 ");
			
			// stop is reached only on the success path; an earlier exception goes straight to the
			// catch.
			flowform.stop();
			
			tm.stamp("over");
			
			// The script comes from the same flow define directory as the edit styles.
			String script = FF.ReadFile(path +"/mobile_script.js");
			ret.put("script", script);
			
			
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage()  );
			FF.log(e.getMessage());
		}finally{
			// billCon is never assigned, so only con holds a real connection here.
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon );
		}

		return ret;
	}

}
