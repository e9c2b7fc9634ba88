/*
 * Renders the editing form, or a field picker for clearing a value, covering the single-row table
 * data sources that the current user may edit at one flow node. The constructor first confirms the
 * user holds an open step of the work. It then resolves the node and its flow template and reads
 * the template's db.xml and security.xml. From these it builds editableConfig, a map from data
 * source name to an array of column descriptors filled with the work's current values. Depending
 * on the action parameter, that map feeds either buildClearHTML or buildHTML plus
 * buildAutoFillTip.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.ZExcelTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

/**
 * 取得流程表单设计对应的HTML
 */
public class FlowFormHTML {
	/**
	 * Holds the rendered markup, or the exception message if any step of the constructor throws.
	 */
	public String HTML="";
	/**
	 * Stays empty when action is "clear" or when the constructor fails before the tip is built.
	 */
	public String AutoFillTip="";
	public String action="";
	/**
	 * Incremented once for every column descriptor added to editableConfig, so it counts fields
	 * across all data sources.
	 */
	public int editabledColumnCount=0;
	
	@SuppressWarnings("unchecked")
	public FlowFormHTML(HttpServletRequest req){
		String nodeGuid= FF.GetStringFromRequest(req,"nodeguid","");
		User user=User.getUserFromRequest(req);
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try{
			con=dbf.getConnection();
			int unit=user.getUnit();
			action=FF.GetStringFromRequest(req, "action", "");
			
			int workid=FF.GetIntFromRequest(req, "firstworkid", 0);
			
			//取得当前流程数据的guid
			String workGuid=FF.GetStringFromSQL(con, "select guid from oa_mywork where id="+workid);
			
			//检测是否可以受理该工作
			int processid=FF.GetIntFromRequest(req, "firstprocessid", 0);
			// A result of 0 is taken to mean that no step with this id is open (state 0) and
			// assigned to this user, and the whole form is replaced by the refusal message.
			if(FF.GetIntFromSQL(con, "select id from oa_mywork_process where  state=0 and id="+processid+" and  executorid= "+user.getId())==0){
				throw new Exception("抱歉，您现在不能受理本工件，可能原因是本工作已经提交到下一环节或者该环节不归您受理。");
			}
			
			// Single quotes in the node guid are doubled before being placed in the literal.
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from oa_flow_node where guid='"+nodeGuid.replace("'", "''")+"'");
			ds.retrieve();
			int flowid=ds.getInt(0, "flowid");
			// innerguid, not the guid from the request, is the key used to match node entries in
			// security.xml and the auto-fill keys.
			String innerNodeGuid=ds.getString(0, "innerguid");
			int templateId=FlowUtil.getTemplateIDOfFlow(con, flowid);
			
			String path=LoadFlowFormConfig.getTemplatePath(unit, templateId+"", MyFile.FORM);
			byte bdb[]=FF.readBytesFromFile(path+"/db.xml");
			// Maps each single-row table data source to its comment and column labels, and is also
			// the filter that drops every other data source below.
			JSONObject singleRowDataSourceMap=getSingleRowDataSourceList(bdb);
			FF.log(singleRowDataSourceMap.toString());
			
			//取得工作数据
			HashMap<String,DataStore_2> workDataMap=getWorkFormData(bdb,workGuid);
			
			byte b[]=FF.readBytesFromFile(path+"/security.xml");

			//取得可编辑的列
			JSONObject editableConfig=new JSONObject();
			// Any parse or lookup failure in this block is caught here, which keeps the columns
			// collected so far and lets rendering continue.
			try{
				KXML xml=KXML.newInstance(b);
				Document document=new Document();
				document.parse(xml);
				Element securityConfig=document.getRootElement();
				// Entries are compared below as strings of the form "innerNodeGuid dataSource
				// col".
				ArrayList mustHoldValueList=ZExcelTool.LoadCheckSecurity(document);

				Element securityE=securityConfig.getElement("security");
				if(securityE!=null){
					Element []nodesE=securityE.getElements("node");	
					for(int ni=0;ni<nodesE.length;ni++){
						Element nodeE=nodesE[ni];
						String nodeguid=nodeE.getAttributeValue("guid", "");
						// Only the security node matching this flow node contributes editable
						// columns.
						if(nodeguid.equals(innerNodeGuid)==false){
							continue;
						}
						Element []columnsE=nodeE.getElements("columns");
						for(int ei=0;ei<columnsE.length;ei++){
							Element columnE=columnsE[ei];
							String dataSource=columnE.getAttributeValue("datasource","");
							if(singleRowDataSourceMap.getMap().containsKey(dataSource)==false){//单行记录模式才需要受理嗯！
								continue;
							}
							JSONArray colArray=null;
							// There is one array per data source, created on first use, so several
							// columns elements naming the same source append to the same array.
							colArray=editableConfig.getJSONArray(dataSource, null);
							if(colArray==null){
								colArray=new JSONArray();
								editableConfig.put(dataSource, colArray);
							}
							String columns=columnE.getAttributeValue("names", "");
							// names is a comma list, and each token is trimmed and lowercased, so
							// "Title, ID ,amount" yields "title" and "amount", while "id" is
							// skipped by the check below.
							StringTokenizer stk=new StringTokenizer(columns,",");
							while(stk.hasMoreTokens()){
								String col=stk.nextToken().trim().toLowerCase();
								if(col.equals("")||col.equals("id")||col.equals("gguid")||col.equals("inner_xh")){
									continue;
								}
								JSONObject colConfig=new JSONObject();
								colConfig.put("table",dataSource);
								colConfig.put("tableName", singleRowDataSourceMap.getJSONObject(dataSource, null).getString("comment","")  );
								colConfig.put("col", col);
								colConfig.put("label",  singleRowDataSourceMap.getJSONObject(dataSource, null).getJSONObject("columns").getJSONObject(col, null).getString("label",""));
								// True when the security config lists this node, source and column
								// together, and buildHTML then marks the field with a red
								// asterisk.
								colConfig.put("mastHoldValue", mustHoldValueList.contains(innerNodeGuid+" "+dataSource+" "+col));
								// Prefills the current value from the first retrieved row of this
								// data source, or "" when there is none.
								colConfig.put("value", getWorkData(workDataMap,dataSource,col));
								colArray.put(colConfig);
								editabledColumnCount++;
							}
						}
					}
				}
			}catch (Exception e) {
			}
		
			HashMap editStyleMap=BillUtil.getEditStyleConfig(path);
			ArrayList editableCol=new ArrayList();
			// config maps "table.col" keys to column Elements, and buildHTML reads edittype and
			// the related attributes from them.
			HashMap config=BillUtil.getConfig(path,"",null,editStyleMap);
				
			// Only the "clear" action skips the edit table and the auto-fill tip.
			if(action.equals("clear")){
				HTML=buildClearHTML(editableConfig);
			}else{
				HTML=buildHTML( req ,con,unit,editableConfig,config);
				AutoFillTip=buildAutoFillTip(singleRowDataSourceMap,b,innerNodeGuid);
			}
		}catch (Exception e) {
			HTML=e.getMessage();
		}finally{
			// Runs on both success and failure, releasing the connection obtained at the start.
			dbf.ReleaseConnection(con);
		}		
	}
	
	//特殊填充什么内容，有什么提示信息
	public static String buildAutoFillTip(JSONObject singleRowDataSourceMap, byte b[],String nodeguid){
		// Every failure in parsing or lookup returns the exception message in place of the tip.
		try{
			StringBuffer sb=new StringBuffer(1024);
			KXML xml=KXML.newInstance(b);
			Document document=new Document();
			document.parse(xml);
			HashMap autoFillValueMap=ZExcelTool.LoadAutoFillValue(document);
			Iterator it=autoFillValueMap.keySet().iterator();	
			HashMap infoMap=FlowForm.flowInfoMap();
			while(it.hasNext()){
				// Keys have the form "nodeguid table col", separated by whitespace, and are split
				// into those three parts below.
				String t=(String)it.next();
				//nodeguid table col
				String s[]=t.split("\\s");	
				if(s[0].equals(nodeguid)==false){
					continue;
				}
				String table=s[1];
				// Fields of data sources that are not single-row tables are left out of the tip.
				if(singleRowDataSourceMap.getMap().containsKey(table)==false){//单行模式才有价值嗯！
					continue;
				}
				String col=s[2];
				String tableName=singleRowDataSourceMap.getJSONObject(table, null).getString("comment","");
				String colLabel= singleRowDataSourceMap.getJSONObject(table, null).getJSONObject("columns",null).getJSONObject(col, null).getString("label","");			
				String fillWhat=(String)autoFillValueMap.get(t);
				// Looks up the display name for the fill key in FlowForm.flowInfoMap.
				String fillWhatName=(String)infoMap.get(fillWhat);
				// Each line reads as "tableName.colLabel=fillName[table.col=fillKey]", with the
				// escaped table comment and column label from db.xml.
				sb.append(FF.Escape(tableName)+"."+FF.Escape(colLabel)+"="+fillWhatName).append("["+table+"."+col+"="+fillWhat+"]")
				.append("<br>");
			}
			// The collapsible wrapper is added only when at least one line was produced, so a node
			// without auto-fill fields gets an empty string.
			if(sb.length()>0){
				sb.insert(0, "<div style='padding:10px;'><img src='image/ling.gif' align='absmiddle'>注意：工作表单上将有一些字段被自动填上诸如当前执行人，当前时间等信息。(<span onclick=\"document.getElementById('tipcontainer').style.display='';\" class=asbutton>查看详细</span>)<div id=tipcontainer style='display:none; padding-left:20px;' >");
				sb.append("</div></div>");
			}			
			return sb.toString();
		}catch (Exception e) {
			return e.getMessage();
		}
		
	}
	
	/**
	 * Returns "" when the table has no data store, when the store has no rows, or when the value
	 * is null. Dates are formatted with Get_yyyyMMdd_Date, and any other value comes from
	 * getString on row 0.
	 */
	private static String getWorkData(HashMap map,String table,String col ){
		if(map.containsKey(table)==false){
			return "";
		}
		DataStore_2 ds=(DataStore_2)map.get(table);
		if(ds.getRowCount()<1){
			return "";
		}
		Object v=ds.getValue(0, col);
		if(v==null){
			return "";
		}
		if(v instanceof Date){
			return FF.Get_yyyyMMdd_Date(v);
		}else{
			return ds.getString(0, col);
		}
	}


	/**
	 * Loads the row of every single-row table data source whose gguid equals workGuid, keyed by
	 * data source name.
	 */
	public static HashMap<String,DataStore_2> getWorkFormData(byte b[],String workGuid){
		HashMap<String,DataStore_2> dspool=new HashMap<String,DataStore_2>();
		// Caches one connection per connection name, so several sources on the same database share
		// one connection.
		HashMap<String,Connection> dbpool=new HashMap<String,Connection>();
		DBF dbf=DBF.getInstance();
		try{
			KXML xml=KXML.newInstance(b);
			Document document=new Document();
			document.parse(xml);				
			Element dbConfig=document.getRootElement();
			Element[] dsc=dbConfig.getElements("datasource");
			for(int ei=0;ei<dsc.length;ei++){
				Element e=dsc[ei];
				if(e.getAttributeValue("type", "").equals("table")==false){//table type only.
					continue;
				}
				// A missing rowcount attribute counts as single.
				if(e.getAttributeValue("rowcount","single").equalsIgnoreCase("single")==false){//single row type only.
					continue;
				}
				String dsname=e.getAttributeValue("name", "");
				// Sources without a connection attribute use the connection named "default".
				String cons=e.getAttributeValue("connection", "default");
				Connection tcon=null;
				if(dbpool.containsKey(cons)==false){
					tcon=dbf.getConnection(cons);
					dbpool.put(cons, tcon);
				}else{
					tcon=(Connection)dbpool.get(cons);
				}
				DataStore_2 tds=DataStoreFactory.newDataStore( tcon ,"select * from "+dsname);
				tds.retrieve("gguid='"+workGuid+"'");
				dspool.put(dsname, tds);
			}
		}catch (Exception e) {
			//will show empty form value.
		}finally{
			// Every connection opened above is released here, whether or not loading finished. On
			// failure the map still holds the sources loaded before the error.
			Iterator it=dbpool.values().iterator();
			while(it.hasNext()){
				Connection tcon=(Connection) it.next();
				dbf.ReleaseConnection(tcon);
			}
		}
		return dspool;
	}
	
	//返回map,每个子Map都是一个json，key为表名，value为表名对应的json.
	public static JSONObject getSingleRowDataSourceList(byte b[] ){
		// Produces {name: {table, comment, columns: {colName: {name, label, table}}}} for each
		// single-row table data source. An empty array or a parse failure yields the empty or
		// partly filled object.
		JSONObject ret=new JSONObject();
		if(b.length==0){
			return ret;
		}
		try{
			KXML xml=KXML.newInstance(b);
			Document document=new Document();
			document.parse(xml);
			Element dbConfig=document.getRootElement();
			Element[] dsc=dbConfig.getElements("datasource");
			for(int ei=0;ei<dsc.length;ei++){
				Element e=dsc[ei];
				String dsname=e.getAttributeValue("name", "");
				if(e.getAttributeValue("type", "").equals("table")==false){//table type only.
					continue;
				}
				if(e.getAttributeValue("rowcount","single").equalsIgnoreCase("single")==false){//single row type only.
					continue;
				}
				JSONObject dso=new JSONObject();
				ret.put(dsname, dso);
				dso.put("table", dsname);
				// The comment attribute serves as the table's display name in labels and tips.
				dso.put("comment",e.getAttributeValue("comment", ""));//重要了！注释字段就是表的中文名称！
				JSONObject colMap=new JSONObject();
				dso.put("columns", colMap);							
				Element tableE=e.getElement("table");
				Element[] es=tableE.getElements("column");
				for(int ci=0;ci<es.length;ci++){
					JSONObject colObj=new JSONObject();
					Element ce=es[ci];
					String colname=ce.getAttributeValue("name", "").trim();
					// A column without a label attribute uses its name as the label.
					String collabel=ce.getAttributeValue("label", colname).trim();
					colObj.put("name", colname);
					colObj.put("label", collabel);
					colObj.put("table", dsname);
					colMap.put(colname,colObj);
				}				
			}
		}catch (Exception e) {
		}
		return ret;
	}
	/**
	 * 由于editableConfig每个键值对都是一个单行记录（这样其实可以简化结构，几个子json可以融合为一个单独的json。
	 * 但是这样层次分明，写入工作数据更加方便。），
	 * 所以，把所有子json综合到一个json并不难办。
	 * @param req
	 * @param con
	 * @param unit
	 * @param editableConfig
	 * @param config
	 * @return
	 */
	public static String buildHTML(HttpServletRequest req,Connection con, int unit, JSONObject editableConfig,HashMap config) {
		// Emits one table row per column descriptor, iterating over data sources and then over
		// each source's array in insertion order.
		StringBuffer sb=new StringBuffer(1024);		
		sb.append("<table border=0 width=100%>");
		Iterator it=editableConfig.getMap().keySet().iterator();
		// Caches drop-down option maps by editstyle for the length of this call, so each style is
		// loaded once.
		HashMap ddlbMap=new HashMap();
		while(it.hasNext()){//每个datasource
			String dsn=(String)it.next();
			JSONArray colArray = editableConfig.getJSONArray(dsn, null);
			int n=colArray.length();
			for(int i=0;i<n;i++){//每列
				JSONObject colConfig=colArray.getJSONObject(i);
				String col = colConfig.getString("col","");
				String label = colConfig.getString("label","");
				String table = colConfig.getString("table","");
				String value = colConfig.getString("value","");
				String mastHoldValue = colConfig.getBoolean("mastHoldValue",false)?"true":"false";
				value=FF.Escape(value);
				sb.append("<tr><td nowrap align='right'>");
				if(colConfig.getBoolean("mastHoldValue",false)){
					sb.append("<font color=red>*</font>");
				}
				sb.append(FF.Escape(label)).append("</td><td width=99%>");

				// An absent config entry keeps the field as a plain text input.
				Element e=(Element)config.get(table+"."+col);
				// Edit types are compared case-insensitively, and a type matching none of the
				// branches below leaves the value cell empty.
				String et="normal";//normal,numeric,multiline,datetime,ddlb,checkbox,linkbutton
				if(e!=null){
					et=e.getAttributeValue("edittype","normal");
				}
				
				//通用属性
				String property=" mastHoldValue='"+mastHoldValue+"' "+
								" id=dalnerio_blinddo_column "+//id是关键
								" dbtable="+table+"  "+
								" dbcolumn="+col+" "+
								" title='"+FF.Escape(label)+"'  ";
				//样式控制...
				if(et.equalsIgnoreCase("normal")){
					// The shared property attributes carry the table, the column and the required
					// flag on every control.
					sb.append("<input type='text'  style='width:100%;'   "+property+"  value='"+value+"' >");
				}
				if(et.equalsIgnoreCase("numeric")){
					// KeyDownFilterLong is attached to keydown on numeric fields.
					sb.append("<input type='text'   "+property+"  value='"+value+"'  ");
					sb.append(" size=15  onkeydown='KeyDownFilterLong();'  >");
				}
				if(et.equalsIgnoreCase("multiline")){
					sb.append("<textarea type='text'  style='width:100%;' rows=3  "+property+"  >"+value+"</textarea>");
				}
				if(et.equalsIgnoreCase("datetime")){
					// Date fields are read-only text, and the calendar icon passes the input, the
					// first child of its cell, to setday.
					sb.append("<input  type='text'    size=10  readonly "+property+" ");
					sb.append("  value='"+value+"'>");
					sb.append("<img src='image/calendar18.gif' width='18' height='18' align='absmiddle' class='asbutton'  ");
					sb.append(" onClick=\"setday(this, this.parentNode.firstChild);\">");
				}
				// Here e is non-null, because et differs from "normal" only when a config element
				// was found, and the same holds for ddlb below.
				if(et.equalsIgnoreCase("checkbox")){
					String CheckOnValue=e.getAttributeValue("check-on-value", "");
					String CheckOffValue=e.getAttributeValue("check-off-value", "");
					String CheckBoxTipText=e.getAttributeValue("checkbox-tip-text", "");
					// The box starts checked only when the escaped value equals check-on-value.
					// The on and off values travel as attributes.
					sb.append("<input  type='checkbox'  "+property+(value.equals(CheckOnValue)?" checked ":""));
					sb.append("  onvalue='"+CheckOnValue+"'   ");
					sb.append(" offvalue='"+CheckOffValue+"'   ");
					sb.append(">");	
					sb.append(CheckBoxTipText);
				}
				if(et.equalsIgnoreCase("ddlb")){
					String editstyle=e.getAttributeValue("editstyle","");
					LinkedHashMap map=null;
					if(ddlbMap.containsKey(editstyle)){
						map=(LinkedHashMap) ddlbMap.get(editstyle);
					}else{
						// The map is assigned before loading, so a failed load still renders an
						// empty or partial select, and the style is then not cached and is retried
						// on its next occurrence.
						try{
							map=new LinkedHashMap();
							LoadFlowFormConfig.getDDLBMap(req,unit,editstyle,map,null);
							ddlbMap.put(editstyle,map);
						}catch (Exception e2) {
						}
					}
					sb.append("<select  "+property+" >");
					Iterator dit=map.keySet().iterator();
					while(dit.hasNext()){
						String dv=(String)dit.next();
						// Selects the option whose key equals the escaped current value.
						String selected=(dv.equals(value)?" selected ":"");
						Object dlabel=map.get(dv);
						sb.append("<option "+selected+"  value=\""+FF.Escape(dv)+"\">"+FF.Escape(dlabel==null?"null":dlabel.toString())+"</option>");
					}
					sb.append("</select>");
				}
				sb.append("</td></tr>\n");
			}
		}
		
		sb.append("</table>\n");
		return sb.toString();
	}	

	//清空属性string select tag,like this,<select><option value="">..</option></select>
	public static String buildClearHTML(JSONObject editableConfig){
		// Builds a single select with id clearWhat, holding one option per editable field.
		StringBuffer sb=new StringBuffer(1024);
		sb.append("<div style='padding:20px;'>" +
				"请选择需要清除哪个内容：<br>" +
				"<p><select id=clearWhat>");		
		Iterator it=editableConfig.getMap().keySet().iterator();
		HashMap ddlbMap=new HashMap();
		while(it.hasNext()){
			String dsn=(String)it.next();
			JSONArray colArray = editableConfig.getJSONArray(dsn, null);
			int n=colArray.length();
			for(int i=0;i<n;i++){
				JSONObject colConfig=colArray.getJSONObject(i);
				String col = colConfig.getString("col","");
				String label = colConfig.getString("label","");
				String table = colConfig.getString("table","");
				String tableName = colConfig.getString("tableName","");
				// The option value is "table.col" and the text is "label[tableName]", both
				// escaped.
				sb.append("<option  value=\""+FF.Escape(table+"."+col)+"\">"+FF.Escape(label)+"["+FF.Escape(tableName)+"]"+"</option>");
			}
		}
		sb.append("</select></p></div>\n");
		return sb.toString();
	}
	
}
