/*
 * Answers bill-list and single-row requests with JSON by building SQL text from the bill's
 * configuration rows, its form template files and the request parameters. getBillDataList reads
 * the bill from oa_bill and its per-type settings from oa_bill_flow on the main connection. It
 * then builds the select list and grid column model from the template and combines where fragments
 * from the static build helpers. Finally it pages through the bill table on the connection the
 * template names. Each helper returns either a SQL fragment or an empty string, and FF.appendWhere
 * joins them. getDataOfOneBill and getOneRowFromSQL fetch one row and report failure through
 * success and message.
 */
package dalnerio.bill.engine;

import IM.util.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;

import org.json.JSONArray;
import org.json.JSONFunction;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.CommonScriptEngine;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.jstl.FlowCount;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * request and response are not declared here, so they come from ZRPC; the instance methods rely on
 * them to identify the current user.
 */
public class BillFlowEngine extends ZRPC{
	
	/**
	 * Reads id, billtype, limit (default 50), start, condition, directWhere, flowbox (default
	 * all), jsonQueryString (Base64), key and nodeGuid from param, and returns totalCount plus the
	 * page rows under datas. An exception is only logged, and ret is returned with success still
	 * true and whatever keys were already set.
	 */
	public JSONObject getBillDataList(JSONObject param){
		
		DBF dbf=DBF.getInstance();	
		Connection con=null ;
		Connection billCon = null;
		
		JSONObject ret= new JSONObject("{success:true , message:''}");		
		try{
			
			String billTypeName="";
			String columns="";
			String dsn="";
			String condition="";
			String directWhere="";
			int templateid=0;
			int PageCount=1;			
			String smartQuery="";
			String smartQueryTip="";
			int ColumnCount=0;
			String columnSorts="";
			String errorInfo="";
			
			boolean ViewPublic=false;
			boolean EditPublic=false;
			boolean DeletePublic=false;
			boolean defaultToday=true;
			
			String nodeGuid=param.getString("nodeGuid","");
			User user = User.getUserFromRequest(request);
			int userid=user.getId();
			
			int billID=param.getInt("id",0);
			String billType=param.getString("billtype","");
			int CountPerPage =param.getInt("limit",50);
			String key=param.getString("key","");
			int ignoreRC=param.getInt("start",0);
			condition=param.getString("condition","");
			
			directWhere=param.getString("directWhere","");
			String flowBox=param.getString("flowbox","all");
			String queryString=param.getString("queryString","");
			String jsonQueryString=param.getString("jsonQueryString","");
			if(jsonQueryString.length()>0){
				jsonQueryString=Base64Coder.decode(jsonQueryString);	
			}
			JSONObject jsonQuery=new JSONObject(jsonQueryString) ;
			
			String urlWhere=jsonQuery.getString("urlwhere","");
			FF.log("urlwhere:" + urlWhere);
			
			con=dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select  *    from oa_bill    where  id="+ billID);
			ds.retrieve();
			String billName=ds.getString(0, "name");			
			templateid = ds.getInt(0, "template_id");
			ViewPublic=ds.getInt(0, "viewpublic")==1;
			EditPublic=ds.getInt(0, "editpublic")==1;
			DeletePublic=ds.getInt(0, "deletepublic")==1;
			// Edit permission implies view permission, so buildUserRight later drops the owner
			// filter for bills that are publicly editable.
			if(EditPublic){
				ViewPublic=true;
			}
			defaultToday=ds.getInt(0, "defaulttoday")==1;
			
			boolean billListWhere=ds.getInt(0,"billlistwhere")==1;
			String billListWhereScript=ds.getString(0, "billlistwherescript");
			 
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),
					templateid + "", MyFile.FORM);

			String charsetName = "UTF-8";
			//处理入口程序
			String script=FF.parseScriptInclude(FF.ReadFile(path+"/script.js", charsetName));
			// The template's script.js is put in front of the bill's own where script, so
			// searchWhereDefine can call functions defined in the template.
			billListWhereScript=script + "\n" + billListWhereScript;
			

			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con, "select * from  oa_bill_flow where billid=" + billID);
			// An empty billtype and -999999 both select the default-type configuration row.
			if (billType.equals("") || billType.equals( String.valueOf(-999999))){
				// 取默认类别的配置
				ds_billTypeInfo.retrieve(" billtype=-999999");
			} else {
				ds_billTypeInfo.retrieve(" billtype=" +billType);
			}

			ArrayList <String> columnNameList=new ArrayList<String>();
			HashMap<String , Element > colName2Element=new HashMap<String,Element>();
		
			// The two collections passed in are read afterwards as the ordered display columns and
			// the column-name-to-element lookup. The returned map supplies tablename, smartquery,
			// orderby, connection, primarykey and charset settings.
			HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path, con, colName2Element,
					columnNameList, ds_billTypeInfo.getString(0, "columnlist"));
			
			String tableName = tableInfo.get("tablename").toString();
			smartQuery = tableInfo.get("smartquery").toString();
			smartQueryTip = tableInfo.get("smartquerytip").toString();
		
			billTypeName = "";
			if (!billType.equals("")) {
				HashMap map = FF.getBillTypeDDLBMap(request, response, path, tableName);
				billTypeName = (String) map.get(billType);
			}
			
			HashMap editStyleMap =BillUtil.getEditStyleConfig(path);
			HashMap config=BillUtil.getConfig(path,tableName, columnNameList, editStyleMap);
			
			ColumnCount=columnNameList.size();		
			StringBuffer sb=new StringBuffer(1024);
			// Three constant pseudo-columns lead every select; dalnerio_inner_no is overwritten
			// below with the row's position in the whole result.
			sb.append(" 0 as dalnerio_inner_isnewbill , 0 as dalnerio_inner_no, 0 as dalnerio_inner_selected," );
			//排序信息
			StringBuffer sbSort=new StringBuffer(1024);
			
			//字段信息
			ArrayList <String> fieldsList=new ArrayList<String>();
			JSONArray ja_ds=new JSONArray("[{name:'dalnerio_inner_isnewbill', mapping:'dalnerio_inner_isnewbill'},{name:'dalnerio_inner_no', mapping:'dalnerio_inner_no'} ]");
			JSONArray ja_grid=new JSONArray("[{id:'dalnerio_inner_no',header: '序号',dataIndex: 'dalnerio_inner_no',width: 50,sortable:true,renderer:$G.renderDefault}]");
			
			for(int i=0 ; i< ColumnCount ; i++){
				String col= columnNameList.get(i);
				Element colE= colName2Element.get(col);
				
				// A configured column that the template lacks is only noted in errorInfo and the
				// log; it is left out of the select list, the fields and the grid.
				if(colE==null){
					//需要监视一下指定的字段是否存在
					errorInfo += "列表显示中指定的"+col+"不存在";
					FF.log("指定的"+ col+"不存在");
				}else{
					JSONObject jsDsCol=new JSONObject();
					jsDsCol.put("name", col);
					jsDsCol.put("mapping", col);
					ja_ds.put(jsDsCol);
					
					
					JSONObject jsGridCol=new JSONObject();
					jsGridCol.put("id", col);
					jsGridCol.put("header", colE.getAttributeValue("label", col));
					jsGridCol.put("dataIndex", col);
					jsGridCol.put("width", BillUtil.calculateWidth(colE));
					jsGridCol.put("renderer", "renderDefault");
					jsGridCol.put("sortable", true);
					ja_grid.put(jsGridCol);			
					
					// Only elements named column go into the SQL select list; other element kinds
					// still get a field mapping and a grid column.
					if(colE.getName().equals("column")){
						sb.append(col).append(",") ;
					}
					fieldsList.add(col);
					
					sbSort.append(BillUtil.autoSort(col,colE,config));
					if(i!=(ColumnCount-1)){
						sbSort.append(",");
					}
				}			
			}
			
			
			// Each renderer name, including the seeded row-number column's, becomes a JSONFunction
			// so it serializes as a function reference rather than a quoted string.
			for(int k=0 ; k< ja_grid.length() ; k++){
				JSONObject jsCol= ja_grid.getJSONObject(k);
				jsCol.put("renderer", new JSONFunction( jsCol.getString("renderer","")));
			}
			
			String fields=ja_ds.toString();
			String colModel=ja_grid.toString();
			columnSorts=sbSort.toString();
			
			// sb always ends with a comma here, either from the seed or from the last appended
			// column, so removing one character leaves a valid list.
			sb.delete(sb.length()-1, sb.length());
			
			// These system columns are added when the display list omits them, so every row
			// carries its id, work and verification fields.
			if(!columnNameList.contains("obsolete_")){
				sb.append(",obsolete_ ");
			}
			if(!columnNameList.contains("id")){
				sb.append(",id ");
			}
			if(!columnNameList.contains("workid")){
				sb.append(",workid ");
			}
			if(!columnNameList.contains("worklevel")){
				sb.append(",worklevel ");
			}
			if(!columnNameList.contains("verifyuserid")){
				sb.append(",verifyuserid ");
			}
			if(!columnNameList.contains("verifydate")){
				sb.append(",verifydate ");
			}
			//将排序字段包含到需要检索的列中去   防止只显示部分列的时候排序失败
			String orderBy=tableInfo.get("orderby").toString();
			// Each order-by entry is cut at its first space, so "billdate desc" yields billdate,
			// which is then selected if it is not already displayed.
			String [] orderByCols=orderBy.split(",", 1000);
			
			for(int oi=0 ; oi< orderByCols.length;oi++){
				String t=orderByCols[oi].trim();
				if(t.equals("")){
					continue;
				}
				int p=t.indexOf(" ");
				if(p>0){
					t=t.substring(0, p).trim();
				}
				if(!columnNameList.contains(t)){					
					sb.append("," + t );
				}
			}
			
			columns=sb.toString();
			String sql= " select  " + columns + " from " + tableName;			
			FF.log("单据列表：" + sql);
			dsn=tableInfo.get("connection").toString();
			String primaryKey=tableInfo.get("primarykey").toString();

			// Bill rows live on the connection named by the template's dsn, while con stays on the
			// main database for the oa_ tables.
			billCon=dbf.getConnection(dsn);
				
			int timeout = DBF.getConnectMaximumActiveTime(dsn);
			String sC=tableInfo.get("charset").toString();
			String tC=tableInfo.get("tocharset").toString();
			
			LoadFlowFormConfig.createComputer(ds, (Element)tableInfo.get("table-element"));
			
			if(!orderBy.equals("")){
				sql= sql + " order by " + orderBy;				
			}	
			
			FF.log(sql);
			// ds is reused for the bill table, with charset conversion from sC to tC and the dsn's
			// active-time limit.
			ds=DataStoreFactory.newDataStore(billCon, sql,sC,tC,timeout);
			
			// Order matters: buildWhere receives the where assembled so far, so its default-today
			// and date branches depend on directWhere, condition and urlWhere. The key-column
			// search is joined with "or" instead of "and".
			String where=directWhere;
			where=FF.appendWhere(where, buildCondition(ds,condition), "and");
			where=FF.appendWhere(where, urlWhere, "and");
			where=FF.appendWhere(where, buildWhere(key,smartQuery,where,defaultToday,flowBox), "and");
			where=FF.appendWhere(where, buildUserRight(con,user,ViewPublic), "and");
			where=FF.appendWhere(where, buildBillListWhere(con, user, billType, billListWhere, billListWhereScript, jsonQueryString),"and");
			where=FF.appendWhere(where, buildKeyWhere(key,tableName,path), "or");	
			
			if(! billType.equals("")){
				where=FF.appendWhere(where, " billtype=" + billType, "and");
			}
			
			// Any flowbox other than all restricts rows to works counted for that box; an empty
			// billtype is passed as -999999, which adds no billtype clause.
			if(! flowBox.equals("all")){
				where=FF.appendWhere(where, GetFlowFilterWhere(System_BaseInfo.getInstance(request), con ,flowBox,userid,tableName,billType.equals("")?-999999:FF.String2Int(billType)), "and");
			}
			if(!nodeGuid.equals("")){
				where=FF.appendWhere(where, getFlowNodeFilterWhere( userid,tableName,nodeGuid), "and");
			}
			
			// Paging skips start rows and fetches at most limit rows in one retrieve.
			ds.ignoreTopRow(ignoreRC);
			ds.setOnceRetrieveCount(CountPerPage);
			FF.log(where);		
			ds.retrieve(where);
			
			int dbRowCount=ds.getDBRowCount();
			// For example, 120 rows at 50 per page gives 119/50+1 = 3 pages, and 0 rows gives 1. A
			// limit of 0 raises an ArithmeticException, which the catch below logs.
			PageCount=(dbRowCount-1) / CountPerPage + 1;
			
			// A start past the end is pulled back to the last row. For example, 120 rows with
			// start 150 re-retrieves from row 119 and returns one row.
			if(ignoreRC>= dbRowCount){
				ignoreRC=dbRowCount -1;	
				ds.ignoreTopRow(ignoreRC);
				ds.retrieve(where);
			}
			
			int rc=ds.getRowCount();		
			// Row numbers continue across pages; for example, start 50 numbers the page 51, 52 and
			// so on.
			for( int i=0 ; i< rc ; i++){
				ds.setValue(i,"dalnerio_inner_no" ,ignoreRC + i + 1 );
			}
			
			ret.put("totalCount", dbRowCount);	
			JSONArray array=FF.dataStore2JSONArray(ds);		
			ret.put("datas",array);

			return ret;
		}catch(Exception e ){
			FF.log(e.getMessage());
		}
		finally{
			dbf.ReleaseConnection(con);
			dbf.ReleaseConnection(billCon);
		}
		return ret;
		
	}
	
	/**
	 * Runs searchWhereDefine from the combined script with the bill type, passing 60 as the third
	 * argument. It only does this when the bill enables list filtering and the script is not
	 * empty. A null result means no extra condition.
	 */
	public static String buildBillListWhere(Connection con , User user , String billType , boolean billListWhere , String billListWhereScript , String jsonQueryString ){
		if(!billListWhere){
			return "";
		}
		
		if(billListWhereScript.equals("")){
			return "";
		}
		
		CommonScriptEngine cse=new CommonScriptEngine(user,billListWhereScript,jsonQueryString);
		Object s=cse.RunScript("searchWhereDefine",new Object []{billType},60);
		// Diagnostic output is logged only for user id 1.
		if(user.getId()==1){
			FF.log("是否启用查询条件控制单据查询：" + billListWhere);
			FF.log("控制单据查询条件的函数运行结果为：" + s);			
		}
		if(s==null){
			return "";
		}
		return s.toString();		
	}
	
	/**
	 * condition is an escaped ZDataParser string holding rowcount and, for each row i, the keys ri
	 * c0 to c3: column, operator, value and logic. A row's logic joins it to the next row, so for
	 * rows r0 (logic or) and r1 the result is w0 or w1. The last row's logic is not used.
	 */
	public static String buildCondition(DataStore_2 ds , String condition){
		String where="";
		condition =Escape.unescape(condition);
		ZDataParser zdp=new ZDataParser(condition);
		int count=zdp.get("rowcount", 0);
		String priorLogic="and";
		for( int i=0 ; i< count ; i++){
			 String col= zdp.get("r"+i+"c0", "");
			 String op= zdp.get("r"+i+"c1", "");
			 String value= zdp.get("r"+i+"c2", "");
			 String logic= zdp.get("r"+i+"c3", "");
			 String w= ds.assembleRetrieve(col, op, value);
			 where=FF.appendWhere(where, w, priorLogic);
			 priorLogic=logic;
		}
		 
		return where;
	}	
	
	/**
	 * Role 1 and public-view bills get no restriction. Other users see their own rows and the rows
	 * of users in any group whose master is this user.
	 */
	public static String buildUserRight(Connection con,User user,boolean ViewPublic){
		if(user.getRole()==1){
			return "";
		}			
		if(ViewPublic){
			return "";
		}
		int userid=user.getId();
		StringBuffer sb=new StringBuffer();
		sb.append(" (  userid= " + userid);
		sb.append("   or  userid in ( select  a.userid "); 
		sb.append("   from  oa_group_user a ,   oa_group_master b ");
		sb.append("  where a.groupid= b.group_id and b.user_id=" + userid);
		sb.append(") ) ");
		
		return sb.toString();
	}
	
	/**
	 * An empty key yields a today-onward billdate filter only when nothing else filters,
	 * defaultToday is set and flowbox is all. Otherwise it yields no condition.
	 */
	public static String buildWhere(String key,String smartQuery,String existsWhere,boolean defaultToday,String flowBox){
		key=key.trim();
		smartQuery =smartQuery.trim();
		
		if(key.equals("")){ 
			
			if(existsWhere.equals("") && defaultToday && flowBox.equals("all") ){
				
				return " billdate>='" + FF.Get_yyyyMMdd_Date(new Date())+ "'" ;
			}
			return "";
		}	
		
		
		//简单查询
		if(smartQuery.equals("")){
			// With no smart query, a key that converts to a date filters billdate from that day,
			// but only when no other where exists. Any failure to convert falls through to a bill
			// number match.
			try{
				if(!existsWhere.equals("")){
					return "";
				}
				
				Date d=(Date)ObjectTool.ChangeType(key, "java.util.Date");
				
				if(d==null){
					throw new Exception("不是日期，试一下单据号");					
				}else{
					String t=FF.Get_yyyyMMdd_Date(d);
					return " billdate >='" +t + "' " ;
				}
			}catch(Exception e){
				// A key that already contains % is used as the LIKE pattern as given; otherwise it
				// is wrapped, so A12 becomes billno like '%A12%'.
				if(key.indexOf("%")>=0){					
					return " billno like '" + escapeSql(key) + "' ";
				}else{
					return "billno like '%" + escapeSql(key) + "%'";
				}				
			}	
		}
		
		//智能查询
		key=FF.removeMoreSpace(key);
		
		StringTokenizer stk=new StringTokenizer(key," ");	
		
		ArrayList <String > keyList=new ArrayList<String>();
		while(stk.hasMoreElements()){
			String t=stk.nextToken().trim();
			if(t.equals("")){
				continue;
			}
			keyList.add(escapeSql(t));			
		}
		
		// Padding to at least ten entries means placeholders @@@1 to @@@9 are always replaced, and
		// missing tokens become empty strings.
		for( int i=keyList.size(); i< 10 ; i++){
			keyList.add("");
		}
		
		// Numbered placeholders are replaced before the bare @@@, which gets the first token. For
		// example, "abc 12" turns "name like '%@@@1%' or no='@@@2'" into "name like '%abc%' or
		// no='12'".
		for(int i=1 ; i< keyList.size(); i++){			
			smartQuery=smartQuery.replaceAll("@@@"+ i, keyList.get(i-1));
		}		
		smartQuery=smartQuery.replaceAll("@@@",keyList.get(0));
		
		return smartQuery;
	}
	
	/**
	 * For each table in db.xml that has searchable columns, every column contributes one fragment
	 * per matching type test, and these fragments are ORed together. A type that passes several
	 * tests contributes several fragments. Tables other than the bill table are linked through an
	 * exists on gguid, and all tables are ORed into the result.
	 */
	public static  String buildKeyWhere(String key,String tableName, String path){
		
		if(key.equals("")){
			return "";
		}
		
		String ret="";
		
		key=FF.removeMoreSpace(key);
		StringTokenizer stk=new StringTokenizer(key," ");
		//取字段配置节点
		byte [] db = FF.readBytesFromFile(path+"/db.xml", "UTF-8");
		JSONArray config = getSearchableColumns(db);
		ArrayList <String> keys=new ArrayList<String>();
		while(stk.hasMoreElements()){
			String t=stk.nextToken().trim();
			if(t.equals("")){
				continue;
			}
			keys.add(t);
		}
		//表级循环  表内字段取OR连接 ， 表间字段取OR连接
		for(int i=0 ; i< config.length() ; i++){
			JSONObject jsTable=config.getJSONObject(i);
			String jsTableName=jsTable.getString("name", "");
				
			JSONArray jsColumns=jsTable.getJSONArray("columns", new JSONArray());
			if(jsColumns.length()==0){
				continue;
			}
			String where="";
			
			for(int c=0; c<jsColumns.length();c++){
				JSONObject jsCol= jsColumns.getJSONObject(c);
				String colName=jsCol.getString("name", "");
				String type=jsCol.getString("type","");
				if(type.indexOf("int")>=0|| type.indexOf("decimal")>=0 ){
					where=FF.appendWhere(where, buildKeyWhere_Int(jsTableName,colName,keys), "or");
				}
				if(type.indexOf("varchar")>=0 ||type.indexOf("text")>=0  ){
					where=FF.appendWhere(where, buildKeyWhere_String(jsTableName,colName,keys), "or");
				}				
				if(type.indexOf("date")>=0){
					where=FF.appendWhere(where, buildKeyWhere_Date(jsTableName,colName,keys), "or");
				}		
			}
			
			if(! tableName.equalsIgnoreCase(jsTableName)){
				where=" exists (select id from " + jsTableName +" where " 
					+ jsTableName +".gguid=" + tableName + ".gguid and ("  
					+ where + ") )";
			}
		
			ret=FF.appendWhere(ret, where, "or");
		}
		
		return ret;
	}
	
	/**
	 * A key is used only if it round-trips through String2Int unchanged, so 12 matches but 012 and
	 * 1.5 are skipped.
	 */
	public static String buildKeyWhere_Int(String jsTableName,String colName,ArrayList <String> keys ){
		String where="";
		for(int i=0 ; i< keys.size() ; i++){
			String key=keys.get(i);
			if(  new StringBuilder().append(FF.String2Int(key)).toString().equals(key) ){
				where=FF.appendWhere(where, jsTableName +"."+ colName + "=" + key ,"or");
			}
		}
		
		return where;
	}
	
	/**
	 * Every key becomes a contains-match on the column, and the matches are ORed.
	 */
	public static String buildKeyWhere_String(String jsTableName,String colName,ArrayList <String> keys ){
		String where="";
		for(int i=0 ; i< keys.size() ; i++){
			String key=keys.get(i);
			where=FF.appendWhere(where,jsTableName+"."+ colName + " like '%"+escapeSql(key)+"%' ", "or");
		}
		return where;
	}
	
	/**
	 * Keys that parse as dates are normalized with Get_yyyyMMdd_Date and compared for equality;
	 * other keys are ignored.
	 */
	public static String buildKeyWhere_Date(String jsTableName,String colName,ArrayList <String> keys){
		String where="";
		for(int i=0 ; i< keys.size() ; i++){
			String key=keys.get(i);
			Date d=FF.String2Date(key);
			if(d!=null){
				key=FF.Get_yyyyMMdd_Date(d);
				where=FF.appendWhere(where,jsTableName+"."+ colName + " = '"+key+"' ", "or");			
			}
		}
		return where;
	}
	
	
	/**
	 * Produces entries shaped like {name, columns:[{name, type}]} for each datasource of type
	 * table (the default) that has a table element. Only columns marked search=true are included,
	 * with names lowercased and trimmed. Null, empty or unparsable input returns what has been
	 * collected so far, possibly an empty array.
	 */
	public static JSONArray getSearchableColumns(byte [] db){
		JSONArray ret =new JSONArray();
		
		if(db==null){
			return ret;
		}
		
		if(db.length==0){
			return ret;
		}
		
		try{
			KXML xml = KXML.newInstance(db);
			Document document = new Document();
			document.parse(xml);
			Element dsc[] =	document.getRootElement().getElements("datasource");
			//第一张表的名称
			String firstTable="";
			for(int di=0 ; di< dsc.length ; di++){
				Element e=dsc[di];
				String dsname=e.getAttributeValue("name","");
				String type=e.getAttributeValue("type","table");		
				if(type.equalsIgnoreCase("table")){
					String rowCount=e.getAttributeValue("rowcount","single");
					boolean isMulti=rowCount.equals("multi");
					
					Element tableE=e.getElement("table");
					
					if(tableE==null){
						continue;
					}
					String tablename=tableE.getAttributeValue("name","");
					JSONObject jsTable=new JSONObject();
					ret.put(jsTable);
					jsTable.put("name", tablename);
					
					JSONArray jsColumns=new JSONArray();
					jsTable.put("columns", jsColumns);
					
					Element es[]=tableE.getElements("column");
					for(int ei=0 ; ei< es.length ;ei++){
						Element ce=es[ei];
						String colname=ce.getAttributeValue("name","").toLowerCase().trim();			
						boolean search=ce.getAttributeValue("search",false);
						
						if(search){
							JSONObject jsCol=new JSONObject();
							jsColumns.put(jsCol);
							jsCol.put("name",colname);
							jsCol.put("type",ce.getAttributeValue("type",""));			
						}						
					}
				}
			}			
		}catch(Exception e){
			
		}
		return ret;
	}
	
	/**
	 * Every token must appear in oa_mywork.searchkeys for the given flow; the tokens are ANDed,
	 * and the work is matched to the bill through workid.
	 */
	public static String buildFlowSmartWhere(String key,int flowid , String tableName){
		if(key.equals("")){ 
			return "";
		}
		String ret=" oa_mywork.flowid="+flowid;
		
		key=key.trim();
		key=FF.removeMoreSpace(key);
		StringTokenizer stk=new StringTokenizer(key," ");		
		while(stk.hasMoreElements()){
			String t=stk.nextToken().trim();
			if(t.equals("")){
				continue;
			}
			ret=FF.appendWhere(ret,new StringBuilder	("(searchkeys ").append(" like '%").append(escapeSql(t)).append("%' ) ").toString() , "and");
		}

		ret=new StringBuilder("  exists ( select oa_mywork.id from oa_mywork where ").append(ret).append(" and oa_mywork.id=").append(tableName).append(".workid) ").toString();
		
		return ret;
	}
	
	/**
	 * Reads dsn, columns, table and id, and selects that one row by id. Anything other than
	 * exactly one row is reported as a failure.
	 */
	public JSONObject getDataOfOneBill(JSONObject param){
		
		DBF dbf=DBF.getInstance();	
		Connection con=null ;		
		User user = User.getUserFromRequest(request);
		user.getUnit();
		
		JSONObject ret= new JSONObject("{success:true , message:''}");
		try{
			String dsn=param.getString("dsn", "");
			String columns=param.getString("columns","");
			String tableName=param.getString("table", "");
			String id=param.getString("id","");
			
			con=dbf.getConnection(dsn);
			// The pseudo-column name dalnerio_inner_no, which getBillDataList puts in its select
			// list, is rewritten to dalnerio__inner__no before querying.
			columns=FF.replaceAll(columns, "dalnerio_inner_no", "dalnerio__inner__no");
			DataStore_2 ds=DataStoreFactory.newDataStore(con,new StringBuilder("select ").append(columns).append("  from ").append(tableName).append("  where id='").append(escapeSql(id)).append("'").toString());
			ds.retrieve();
			
			if(ds.getRowCount()!=1){
				throw new Exception("无法检索出指定的 id=" + id +"的数据");
			}
			ret.put("id", id);
			String data=ds.getJSONRow(0);			
			ret.put("data",new JSONObject(data) );			
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally{
			dbf.ReleaseConnection(con);
		}			
		return ret;		
	}
	
	
	/**
	 * Matches bills whose work has a process at nodeGuid that is assigned to userid and whose
	 * state is not 1.
	 */
	public static String getFlowNodeFilterWhere( int userid ,String billTableName, String nodeGuid){
		return " exists ( select id from oa_mywork_process where " +
				"oa_mywork_process.state!=1 and " +
				"oa_mywork_process.executorid="+ userid + " and " +
				"oa_mywork_process.workid= "+billTableName+".workid " +
				" and oa_mywork_process.nodeguid='"+escapeSql(nodeGuid)+"' ) " ;
	}
	
	/**
	 * Uses the distinct-work-id SQL from FlowCount for the action as a derived table. A billType
	 * of -999999 adds no billtype clause.
	 */
	public static String GetFlowFilterWhere(System_BaseInfo gInfo, Connection con, String action ,int userid , String billTableName ,int billType){
	
		String sql=FlowCount.GetDistinctWorkIdSQL(gInfo, con, action, userid);
	
		return " exists ( select   dalnerio_workcount.workid from  ( " 
		+ sql + ") dalnerio_workcount  " 
		+" where  dalnerio_workcount.workid=" + billTableName + ".workid " 
		+ ( billType==-999999?"": " and "+ billTableName + ".billtype="+ billType) +")";

	}
	
	/**
	 * Runs the SQL in param against dsn and returns its first row; an empty result sets success to
	 * false.
	 */
	public JSONObject getOneRowFromSQL(JSONObject param){
		
		DBF dbf=DBF.getInstance();	
		Connection con=null ;		
		User user = User.getUserFromRequest(request);
		user.getUnit();
		
		JSONObject ret= new JSONObject("{success:true , message:''}");
		try{
			String dsn=param.getString("dsn", "");
			String sql=param.getString("sql","");					
					
			con=dbf.getConnection(dsn);
			DataStore_2 ds=DataStoreFactory.newDataStore(con,sql);
			ds.retrieve();
			ret.put("data", "");
			
			if(ds.getRowCount()==0){
				throw new Exception("无法检索出数据");
			}
			String data=ds.getJSONRow(0);			
			ret.put("data",new JSONObject(data) );			
		}catch(Exception e){
			ret.put("success", false);
			ret.put("message", e.getMessage());
		}
		finally{
			dbf.ReleaseConnection(con);
		}			
		return ret;		
	}
	
	//转义SQL字符串常量中的单引号
	private static String escapeSql(String s){
		// Doubling each single quote keeps the value inside a quoted SQL literal, so it's becomes
		// it''s; null is returned unchanged.
		if(s==null){
			return s;
		}
		return s.replace("'", "''");
	}
}
