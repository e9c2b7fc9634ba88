/*
 * Serves a data-window retrieve: it checks that the encrypted id decrypts to the window name,
 * loads the template's server function list and table/query definitions from FormCache, and merges
 * client extra conditions, server-evaluated dynamic conditions and the client where into one
 * clause. If the template has a function named after the window plus "RetrieveOnServer", a server
 * script runs the retrieve with the raw SQL. Otherwise a DataStore runs the select and resolves
 * inner parameters through a listener that evaluates expressions against the same request and
 * context. Any exception becomes a reply with success false and the message.
 */
package DataStore;

import renrevia.FormCache;
import renrevia.RenreVia;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

@WebServlet(name="retrieve",urlPatterns="/DataStore/retrieve")
public class retrieve extends RPC 	{

	/**
	 * Static, so one concurrent map is shared by every request this servlet handles.
	 */
	public static ConcurrentHashMap<String,HashMap<String,ArrayList<String>>> serverWhere2Define = new ConcurrentHashMap<String,HashMap<String,ArrayList<String>>>();

	/**
	 * Returns the reply object in every case; the connection taken inside the try goes to
	 * ReleaseConnection in the finally block on both the normal return and the error path.
	 */
	@Override
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response,JSONObject parm) throws ServletException, IOException {

		JSONObject ret = new JSONObject();
		DBF dbf=DBF.getInstance();
		Connection con = null;
		try {
			TimeStamp tm=new TimeStamp(true);
			String name=parm.getString("name","");
			String id=parm.getString("id","");
			// Decrypted with the window name as the key; the result is the template id used by
			// every FormCache lookup and expression evaluation below.
			String templateid = FF.DecryptString(parm.getString("templateid",""),name);//datawindow所在的templateid
			String currentGUID= parm.getString("currentGUID","");

			JSONObject retrieveContext=parm.getJSONObject("retrieveContext",new JSONObject());
			// The context goes through JSONEncodeForSQL before any expression evaluation receives
			// it, both in buildDynamicWhereOnServer and in the parameter listener.
			FF.JSONEncodeForSQL(retrieveContext);
			tm.stamp("准备检索");
			// Access check: the id must decrypt, keyed by the window name, back to that same name,
			// or the request fails with "非常访问" before any cache or database work.
			if(!FF.DecryptString(id, name).equals(name)){throw new Exception("非常访问");}
			//取得该模板在服务端可执行的函数列表

			ArrayList<String> functionListOnServer= new JSONArray(FormCache.getCacheForFunctionListOnServer(templateid)).toArrayList();

			String scriptID=templateid;

			JSONObject tableAndQuery=FormCache.getTableOrQueryInTemplate(templateid);//取得页面上所有的数据窗口的定义或对远程数据库的定义
			if(tableAndQuery==null){throw FormCache.TABLE_OR_QUERY_DEFINE_NOT_EXISTS;}//报告异常无法检索

			tm.stamp("从缓存获取模板配置信息完成");
			//开始组织服务端动态sql
			String  dynamicWhereOnServer = buildDynamicWhereOnServer(request, response,
					scriptID, tableAndQuery, name, currentGUID, templateid, retrieveContext,tm);

			tm.stamp("服务端动态条件："+dynamicWhereOnServer);
			String dsn = parm.getString("dsn", "");//数据连接池
			String dsname = parm.getString("name", "");//数据窗口的name
			String select = parm.getString("select", "");//select sql语句
			String originalSQL = parm.getString("originalSQL", "");//需要依赖后台脚本执行的原生sql语句
			String orderBy = parm.getString("orderby", "");// order by 排序子句

			//忽略行首，行尾的空格；不以select开头的语句是加密的
			if(!select.trim().toLowerCase().startsWith("select")){
				select = FF.DecryptString(select, RenreVia.KEY);//解密
			}
			///原生sql必须解密
			if(!originalSQL.trim().toLowerCase().startsWith("select")){
				originalSQL = FF.DecryptString(originalSQL, RenreVia.KEY);//解密
			}
			String where = parm.getString("where","");
			JSONArray additionalWhere = parm.getJSONArray("additionalWhere",new JSONArray());
			ArrayList<String> ws = new ArrayList();

			// Entries that are empty or the text "null" after trimming are dropped, so ["",
			// "null", "a=1"] contributes only "a=1".
			for(int i = 0 , len = additionalWhere.length() ; i < len ;i++ ){

				String t = additionalWhere.getString(i).trim();
				if(t.equalsIgnoreCase("null") == false && t.equalsIgnoreCase("") == false){
					ws.add(t);
				}
			}
			if(dynamicWhereOnServer.equalsIgnoreCase("") == false  ){
				ws.add(dynamicWhereOnServer);
			}
			if(where.equalsIgnoreCase("") == false   ){
				ws.add(where);
			}
			// Each part is wrapped and joined with and: extra "a=1", dynamic "(b=2)" and where
			// "c=3" give "(a=1) and ((b=2)) and (c=3)"; with no parts the where is empty.
			if(ws.size()==0){//说明什么条件都没有
				where="";
			}else{
				where="("+StringUtils.join(ws, ") and ("  )+")";
			}

			tm.stamp("最终条件是："+where);

			ArrayList<String> datastoreRetrieveOnServer= functionListOnServer;//服务端执行方法
			//存在 <name>RetrieveOnServer 函数时由脚本执行原生sql
			boolean retrieveByScript = datastoreRetrieveOnServer.contains(dsname+"RetrieveOnServer");
			// Defaults of -1 and 0 are passed unchanged to whichever retrieve path runs.
			int onceRetrieveCount =parm.getInt("onceRetrieveCount",-1);// 一次检索多少行
			int absolute =parm.getInt("absolute",0);// 绝对行位置
			con = dbf.getConnection(dsn);
			DataStore_2 ds = null;
			if(retrieveByScript){
				ds = DataStoreFactory.newDataStore(con, originalSQL);
			}else{//正常的sql
				ds = DataStoreFactory.newDataStore(con, select);

				if(orderBy.equals("") == false){//有排序子句
					ds.setOrderBy(orderBy);
				}

				//注册函数的上下文回调
				final   String scriptIDCopy = scriptID;
				final   HttpServletRequest requestCopy = request;
				final   HttpServletResponse responseCopy = response;
				final  	JSONObject retrieveContextCopy = retrieveContext;
				ds.getEvent().addDataStoreEventListener(
						new DataStoreActionAdapter(){
							//解析语句内的参数，并记录日志
							public String  parseInnerParameter(String parameterName){
								Object v=null;
								String expression = parameterName;
								try {
									v = FF.evaluateExpression(scriptIDCopy,expression,requestCopy,responseCopy,currentGUID,templateid,retrieveContextCopy);
								} catch (Exception e) {
									//异常后也要继续
									tm.stamp(expression+" 解析异常："+e.getMessage());
									v = null;
								}
								if(v==null){//解析不出时用空字符串
									v="";
								}

								tm.stamp(expression+" 解析结果："+v.toString());
								return v.toString();
							}

					} );
				}

			tableAndQuery.getJSONObject(name, null);
			if(retrieveByScript == false){
				ds.setOnceRetrieveCount(onceRetrieveCount);//设置本次检索行数
				ds.setAbsolute(absolute);


				tm.stamp("开始检索");

				ds.retrieve(where);

				tm.stamp("检索完成");
				JSONArray data = new JSONArray();

				// Rows are converted with getJSON(row,true,true) and appended in row order.
				int RC = ds.getRowCount();
				ds.getColumnCount();
				for(int row = 0 ; row < RC ; row ++ ){
					JSONObject rowData = ds.getJSON(row,true,true);
					data.put(rowData);
				}

				tm.stamp("数据转换成成JSON包");
				// This reply uses dataType "no" and adds the column-name-to-index map, the server
				// dynamic where and the last select the DataStore ran.
				ret.put("dataType", "no");
				ret.put("name2column", RenreVia.getColumnName2IndexMap(ds));
				ret.put("success", true);
				ret.put("dialect", "sqlserver");
				ret.put("value", data);
				ret.put("dynamicWhereOnServer", dynamicWhereOnServer);
				ret.put("selectLastRetrieved", ds.getSelectLastRetrieved());
				}else{
					//由服务端脚本执行检索
					Object v=FF.runFunction(scriptID, "functionWrap_dataStoreRetrieveOnServer",new JSONArray().put(dsn)
							.put(dsname)
							.put(originalSQL)
							.put(additionalWhere.toString())
							.put(onceRetrieveCount)
							.put(absolute), request, response, currentGUID, templateid);
					// These defaults stand when the script returns null; a returned JSON text
					// replaces them.
					ret.put("dataType", "name");
					ret.put("success", true);
					ret.put("dialect", "--");
					ret.put("value", new JSONArray());
					if(v!=null){
						JSONObject js2 = new JSONObject(v.toString());
						if(js2!=null){
							// A script reply with success false becomes an exception, so the
							// caller gets success false with the script's message; DBRowCount is
							// copied only when the script supplied that key.
							if(js2.getBoolean("success", true)==false){
								throw new Exception( js2.getString("message", "") ) ;
							}
							JSONArray data = js2.getJSONArray("data", new JSONArray());
							if( js2.getMap().containsKey("DBRowCount") ){
								ret.put("DBRowCount", js2.getInt("DBRowCount", 0));
							}
							ret.put("dataType", "name");
							ret.put("success", true);
							ret.put("dialect", "--");
							ret.put("value", data);
						}
					}
				}
			tm.stamp("检索over");
			return ret;
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message",e.getMessage());
		} finally{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	/**
	 * 根据模板中 dynamicwhere2_tokens 的配置在服务端解析出动态条件，
	 * 依赖的变量在 retrieveContext 中缺失的表达式被忽略。
	 * @return 各条件以 and 连接后的字符串，没有条件时为空字符串
	 */
	public static String buildDynamicWhereOnServer(HttpServletRequest request,
			HttpServletResponse response, String scriptID,
			JSONObject tableAndQuery, String name,
			String currentGUID, String templateID, JSONObject retrieveContext, TimeStamp tm) {


		ArrayList<String> ret = new ArrayList<String>();
		JSONObject tableAndQueryConfig = tableAndQuery.getJSONObject(name, null);
		if(tableAndQueryConfig==null){return "" ;}
		// Holds JSON text mapping each expression to a comma-separated list of context keys it
		// needs; an empty string or "{}" means no dynamic conditions.
		String dynamicwhere2_tokens = tableAndQueryConfig.getString("dynamicwhere2_tokens","").trim();
		if(dynamicwhere2_tokens.equals("")){return "" ;}
		if(dynamicwhere2_tokens.equals("{}")){return "" ;}
		JSONObject js = new JSONObject(dynamicwhere2_tokens);
		for(Iterator<String> it = js.keys() ; it.hasNext();){
			String expression = it.next();
			String dependStr = js.getString(expression, "");
			if(dependStr.trim().equals("") == false){//表达式依赖的变量
				String [] depends = dependStr.split(",");//逗号分开
				boolean ignoreThis = false ;
				for (int i = 0 ;  i < depends.length ; i++) {
				 	// Only a missing key skips the expression, not an empty value, and parts are
				 	// not trimmed: depends "a, b" with context {a:1, b:2} looks for " b" and skips
				 	// the expression.
				 	if(retrieveContext.getMap().containsKey(depends[i]) == false){//如果需要依赖的变量不存在，不参与解析，那么本表达式忽略
						tm.stamp(expression+"依赖的 "+depends[i]+" 没有数据，本条件忽略");
						ignoreThis = true;
					}
				}
				if(ignoreThis){
					continue;
				}

			}
			Object v = null;
			try {
				// Evaluation exceptions, null results and blank results each drop only that
				// expression, so one bad expression never fails the retrieve.
				v = FF.evaluateExpression(scriptID, expression, request, response, currentGUID, templateID,retrieveContext);
			} catch (Exception e) {
				v=null;//本条件忽略

				tm.stamp(expression + " 解析中异常："+e.getMessage()  );
			}
			if(v==null){//本条件忽略
				continue;
			}

			tm.stamp( expression + "解析结果："+v.toString() );
			String w = v.toString().trim();
			if(w.equalsIgnoreCase("")){
				tm.stamp(expression + " 结果是空字符串，本条件忽略");
				continue;
			}
			ret.add(w);

		}
		String dynamicWhereOnServer ="";
		if(ret.size() > 0){
			// Example: results "x=1" and "y=2" become "(x=1 ) and ( y=2)".
			dynamicWhereOnServer = StringUtils.join(ret, " ) and ( ");
			dynamicWhereOnServer = "("+dynamicWhereOnServer+")";
		}
		return dynamicWhereOnServer;

}
}
