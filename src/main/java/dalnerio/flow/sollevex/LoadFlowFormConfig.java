/*
 * Serves remote calls from the form designer and the form runtime. It loads a template's XML
 * configuration files and scripts from a per-unit directory, then builds a DataStore_2 for each
 * declared datasource, creating or extending tables as needed. It also computes Boolean permission
 * maps through RBAC_cache and user commission checks. Other RPC entry points run SQL batches,
 * build drop-down lists behind the shared static globalDDLBCache, export tables to chunked XML
 * files, import them back through a temporary table, and edit db.xml. Each RPC method builds a
 * fresh RPCParameter, borrows connections from the DBF singleton and releases them in finally.
 */
package dalnerio.flow.sollevex;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.FlowManage;
import dalnerio.task.rpc.TaskDataMiningDefine;
import dalnerio.util.DBFunction;
import flow.ZDataParser;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import jun.db.core.DataAdapter;
import jun.db.core.DsSqlInfo;
import System.WiseScript;
import java.io.IOException;
import java.util.Random;
import jun.db.core.ColumnProperty;
import dalnerio.Ilog;
import dalnerio.DalnerioTask;
import java.util.StringTokenizer;
import java.util.TreeMap;
import dalnerio.Encoding;
import dalnerio.flow.applet.UserInfo;
import dalnerio.formdesign.rpc.DBConfigAnalyse;
import dalnerio.util.ChineseComparator;
import dalnerio.util.DirCopyUtil;
import org.apache.regexp.RE;
import dalnerio.DBInit;
import dalnerio.DBRestore;
import sollevex.RPC;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import jun.db.core.DataStoreActionAdapter;
import dalnerio.StringBufferLog;
import dalnerio.flow.applet.GlobalFunction;
import java.io.FileOutputStream;
import jun.db.core.ObjectTool;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.DalnerioTaskManage;
import IM.client.ChatApplet;
import IM.server.Server;
import IM.util.Escape;
import java.awt.Rectangle;
import sms.SMSMsg;
import sms.SMSPool;
import dalnerio.flow.engine.FE_PassToNext;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.AutoBackupTask;
import dalnerio.ConfigPath;
import dalnerio.WiseFilter;
import dalnerio.flow.engine.im.IMFlow;
import dalnerio.flow.jsprpc.ImportTF2006Flow;
import dalnerio.flow.jsprpc.SaveAttachment;
import dalnerio.flow.jsprpc.SaveMyWork;
import dalnerio.flow.jsprpc.WorkToExcel;
import dalnerio.mail.rpc.Admin_MyUser;
import dalnerio.mail.rpc.Admin_System_Group;
import dalnerio.mail.rpc.Admin_System_User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.workday.jstl.WorkDay;
import excel.core.impl.DelayRun;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.TimerTask;
import jun.db.impl.Sequence;
import jun.db.util.Base64Coder;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.PictureData;

/**
 * Public methods taking and returning RPCParameter are the remotely callable entry points. The
 * static helpers hold the logic, so other server code can call it without a request.
 */
public class LoadFlowFormConfig extends RemoteCaller

{
	/**
	 * Keys are editstyle names, or "selfvalue_" + dsn + "-" + table + "-" + col for self-value
	 * lists. Each value is a Hashtable with a "map" entry and, for named lists, a "ddlbconfig"
	 * entry. The table is static, so every request and every unit shares the same cached lists.
	 */
	public static Hashtable globalDDLBCache= new Hashtable();
	/**
	 * After this call, every getDDLBMap request rebuilds its list from the edit-style files and
	 * the database, then stores the result again.
	 */
	public static void clearAllDDLBCache(){
		globalDDLBCache.clear();
	}
	/**
	 * exportData, ExecuteBatch and runTask get 3600 so that long exports, batches and tasks are
	 * not cut short. Every other function name gets RemoteCaller's default for that name.
	 */
	public int getTimeout(String funcName, RPCParameter param) {
	    if (funcName.equals("exportData")) {
	        return 3600;
	    }
	    if (funcName.equals("ExecuteBatch")) {
	        return 3600;
	    }
	    if (funcName.equals("runTask")) {
	        return 3600;
	    }
	    return super.getTimeout(funcName, param);
	}
	/**
	 * Wraps one Statement.execute call so ExecuteBatch can run it on a single-thread executor and
	 * wait on the Future with a time limit.
	 */
	class FutureStatement implements Callable{
		private Statement cmd;
		private String sql;
		public FutureStatement(Statement cmd,String sql){
			this.cmd = cmd;
			this.sql = sql;
		}
		/**
		 * Returns the boxed boolean from Statement.execute. ExecuteBatch only waits for completion
		 * and ignores the value; an SQL error arrives as an ExecutionException from Future.get.
		 */
		public Object call() throws Exception {
			return  cmd.execute(sql);
		}
	}
	/**
	 * Builds everything a client needs to open one form: template name, user info, the raw bytes
	 * of each XML config file, merged scripts, one DataStore per datasource, and the permission
	 * map. The order matters. Embedded templates are merged into ret before analyseDB reads "db",
	 * and analyseDB must run before the bill-type check because it fills "mastertablename" and the
	 * master DataStore.
	 */
	@SuppressWarnings("unchecked")
	public RPCParameter LoadConfig(RPCParameter param)
	{
		TimeMark tm = new TimeMark(false);
		tm.stamp("getConfig开始" + new Date());
		RPCParameter ret = new RPCParameter();
	    HttpServletRequest request=(HttpServletRequest) param.request();
	    tm.stamp("1");
		DBF dbf=DBF.getInstance();
		Connection con=null;
		tm.stamp("2");
		String Action=param.get("action", "new");//表单打开动作分为new,edit,view
        String FlowAction_GUID = param.get("flow_action", "");
		
		param.get("hostName", "");
		param.get("host", "");
		String formtype=param.get("type", "");
		tm.stamp("3");
		String GUID=param.get("guid", "");//要编辑、打开只读的记录的GUID
		// -999999 is the value when no billtype is sent. It is passed unchanged into every RBAC
		// resource name built below.
		int billType=param.get("billtype", -999999);
		tm.stamp("4");
		String onCommissionURL = (param.get("onCommissionURL", "") ) ;
		int flowID=param.get("flowid", 0);//工作流相关的基础数据信息
		String HomeURL = param.get("homeurl","") ;
		String designScriptId = param.get("designScriptId","");
		
		tm.stamp("5");
		
		// The user's unit selects the template directory, and the user's id drives the script and
		// DB-design permission checks.
		User user=User.getUserFromRequest( request);
		
		tm.stamp("5");
		try
		{
			con=dbf.getConnection();
			System_BaseInfo gInfo = System_BaseInfo.getInstance(request);
			if( gInfo == null)
				throw new Exception("gInfo = null " );
			
		    tm.stamp("6");
		    tm.stamp("formtyope="+formtype);
		    tm.stamp("action="+Action);
		    tm.stamp("FlowForm.FT_Flow is null :"+(FlowForm.FT_Flow == null) );
		    // Read receipts are sent only when an existing flow work is opened (type is the flow
		    // type and action is not "new") and the global setting sendbackmsgwhenfirstviewwork is
		    // 1. A missing setting reads as 0.
		    boolean b1 = formtype.equals(FlowForm.FT_Flow) && !Action.equals("new");
		    tm.stamp("b1="+b1);
		    boolean b2 = FF.getIntFromMap(gInfo.GlobalConfig,"sendbackmsgwhenfirstviewwork",0) == 1;
		    tm.stamp("b2="+b2);
			if(    b1 && b2   )
			{
				tm.stamp("7");
				// sendBackMessage starts its own thread and returns at once, so opening the form
				// does not wait for mails to be sent.
				sendBackMessage( param.get("workid",0), user.getId()	);
			}
			tm.stamp("8");
			String charsetName = "UTF-8";
			String type=param.get("ttype", "form");
			String templateid=param.get("templateid", "");
			// Keeps the requested id. When RedirectTemplateID replaces templateid, this template's
			// own script.js can still be returned as "selfscript".
			String selfTemplateid = templateid;
			
			String RedirectTemplateID = param.get("RedirectTemplateID","");
			
			// Example: templateid "12" with RedirectTemplateID "30" loads every config file from
			// template 30 and returns only template 12's script.js as selfscript.
			if( !RedirectTemplateID.equals("") ) {
				templateid = RedirectTemplateID ;
				
				String path=getTemplatePath(user.getUnit(),selfTemplateid,type);
				ret.put("selfscript", FF.parseScriptInclude( FF.ReadFile( path + "/script.js" ,charsetName) ));				
			}
			
			// The name comes from the template actually loaded, so after a redirect it is the
			// redirect target's name.
			ret.put("name",getWorkBookTemplateName(con,templateid,type));

			tm.stamp("getTemplateName");
			initUserInfo(  ret,  con,  user);
			
			// For the WSS type the decrypted absolute path goes to the client as is. Other types
			// send only the part from "/flowform" on; "/data/flowform/3/12" becomes
			// "/flowform/3/12". If "/flowform" is missing, substring(-1) throws and LoadConfig
			// reports failure.
			String path=getTemplatePath(user.getUnit(),templateid,type);
			if( type.equals( MyFile.WSS ) )
				ret.put("templatepath", path);
			else
				ret.put("templatepath", path.substring(path.indexOf("/flowform")));
			// The directory is created before reading so later saves to it work. A missing ui.xml
			// still fails the load just below.
			FF.MkDirs(path);

			tm.stamp("build current info and  load init.js");

			// ui.xml is the only file whose absence fails the load. Every other file's bytes are
			// put into ret exactly as returned, missing or not.
			byte[] ui=FF.readBytesFromFile(path+"/ui.xml", charsetName);
			if(ui==null)
			{
				throw new Exception("配置不存在");

			}
			ret.put("ui", ui);



			byte[] db=FF.readBytesFromFile( path+"/db.xml",charsetName);


			ret.put("db", db);
			ret.put("security",FF.readBytesFromFile( path+"/security.xml",charsetName));

			// This flag is true only when security.xml exists, independent of what the read above
			// returned.
			ret.put("useOldFlowSecurity", FF.fileExists(path+"/security.xml"));

            // billtype.xml is kept in a local because it later decides which sheets are hidden. It
            // is never merged with embedded templates.
            byte[] billtype_xml = FF.readBytesFromFile( path+"/billtype.xml",charsetName);
            ret.put("billtype", billtype_xml);

			ret.put("brick",FF.readBytesFromFile( path+"/brick.xml",charsetName));
			ret.put("bind",FF.readBytesFromFile( path+"/bind.xml",charsetName));
			ret.put("autocomplete",FF.readBytesFromFile( path+"/autocomplete.xml",charsetName));
			ret.put("relative",FF.readBytesFromFile( path+"/relative.xml",charsetName));
			ret.put("editstyle",FF.readBytesFromFile( path+"/editstyle.xml",charsetName));
			ret.put("codehelp",FF.readBytesFromFile( path+"/codehelp.xml",charsetName));
			// Include scripts are listed in include.xml and concatenated by
			// getTemplateIncludeScript.
			ret.put("includescript",getTemplateIncludeScript(request,user.getUnit(),templateid,type));
			// The template's script.js is expanded with FF.parseScriptInclude first. Each embedded
			// template's script is appended after it, separated by a newline.
			StringBuffer scriptBuf = new StringBuffer();
			scriptBuf.append( 
					FF.parseScriptInclude( FF.ReadFile( path + "/script.js" ,charsetName) )
			);
			
			// embed other template

			String embedstr = param.get("EmbedTemplateID","");
			
			// An empty EmbedTemplateID splits into one empty string, so the loop still runs once.
			// That pass only appends a newline and an empty include script. "5,7" gives two
			// passes, for templates 5 and 7.
			String[] emgedids = embedstr.split(",");
			
			for( int ei = 0 ; ei < emgedids.length ; ei++ ) {
				String EmbedTemplateID = emgedids[ei];
				
				String EmbedTemplatePath = "";
				
				// Paths and files are resolved only for non-empty ids. Empty entries from ",," or
				// a trailing comma are skipped for file reads.
				if( ! EmbedTemplateID.equals("") )
					EmbedTemplatePath = getTemplatePath(user.getUnit(),EmbedTemplateID,type);
				

				String EmbedTemplateScript = "";
				
				if( ! EmbedTemplateID.equals("") )
					EmbedTemplateScript = FF.parseScriptInclude( FF.ReadFile( EmbedTemplatePath + "/script.js" ,charsetName) );
				
				// append script 
				scriptBuf.append( "\n" );
				scriptBuf.append( EmbedTemplateScript );
				
				// append include scrpit
				String EmbedTemplateIncludeScript = getTemplateIncludeScript(request,user.getUnit(),EmbedTemplateID,type);
				// Include scripts of embedded templates are appended to the base include script
				// with newlines; empty results add nothing.
				if( ! EmbedTemplateIncludeScript.equals("") )
					ret.put("includescript", ret.get("includescript")  +"\n" + EmbedTemplateIncludeScript  );
				
				// append ui db 
				if( ! EmbedTemplateID.equals("") ) {
					// Each call merges the embedded template's file of that kind into the bytes
					// already stored in ret under the same key. The db entry is then what
					// analyseDB parses.
					embedTemplate(EmbedTemplatePath,"ui",ret);
					embedTemplate(EmbedTemplatePath,"db",ret);
					embedTemplate(EmbedTemplatePath,"security",ret);
					embedTemplate(EmbedTemplatePath,"brick",ret);
					embedTemplate(EmbedTemplatePath,"bind",ret);
					embedTemplate(EmbedTemplatePath,"autocomplete",ret);
					embedTemplate(EmbedTemplatePath,"relative",ret);
					embedTemplate(EmbedTemplatePath,"editstyle",ret);
					embedTemplate(EmbedTemplatePath,"codehelp",ret);
				}
				
				
			}

			
			// The ui bytes are read back only as a check. A missing or non-byte value prints a
			// stack trace and loading continues.
			try {
				ui = (byte[]) ret.get("ui");
				int length = ui.length;
			}catch(Exception pe) {
				pe.printStackTrace();
			}
			
			
			
			// The script is stored here and may still be blanked below if script running is not
			// allowed.
			ret.put("script", scriptBuf.toString() );

			// A designer-supplied oa_task id adds that task's script as "designScript". The id
			// passes through FF.String2Int before it is concatenated into the SQL, so only an
			// integer reaches the query.
			if( !designScriptId.equals("")) {
				String script = FF.GetStringFromSQL(con, "select taskscript from oa_task where id=" + FF.String2Int(designScriptId) );
				
				if(!script.equals("")) {
					ret.put("designScript", FF.parseScriptInclude(script));
				}
			}
			tm.stamp("read xml files");
			
			// Global scripts come from three directories, in the order fixed by getGlobalScript.
			String appPath = FF.GetAppRootRealPath(request);
			ret.put("globalscript", getGlobalScript(appPath,user.getUnit()));
			
			// This DataStore is created without a retrieve. The client gets the
			// oa_modifylog_detail column layout, presumably to write modification logs into.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_modifylog_detail");
			ret.put("$modifylogdatastore" ,ds );
			
			tm.stamp("$modifylogdatastore ");
			
			// Scripts always run for the "form" type. Other types need the user setting
			// wssscriptrun set to "1". Otherwise script, globalscript and includescript are
			// blanked, but selfscript and designScript are left as they are.
			boolean canRunScript = type.equals("form") ;
			if( ! canRunScript ) {
				canRunScript = User.getUserInfo(user.getId(), "wssscriptrun").equals("1");
			}
			if( ! canRunScript ) {
				ret.put("script","");
				ret.put("globalscript","");
				ret.put("includescript", "");
			}
			
			// 类型是表单,或者是具有可以使用数据库设计的权限,才可以修改数据库
			boolean canUseDB   = type.equals("form") ;
			// Without DB rights (non-form type and wssdbdesign not "1"), analyseDB is skipped. No
			// DataStores are built and mastertablename stays empty, so no sheets are hidden by
			// bill type.
			if( ! canUseDB )
				canUseDB = User.getUserInfo(user.getId(), "wssdbdesign").equals("1");
			
			// 设置right操作
			String rightAction = Action;
			// Flows check rights against the flow action GUID. Non-flows (flowID <= 0) check "new"
			// as "edit", so opening a blank record needs the edit right.
			if( flowID > 0 ) {
				rightAction = FlowAction_GUID;
			}
			else // 不是流程
			{
				if( rightAction.equals("new") )// 前面的剔除掉新建的权限
					rightAction ="edit";
			}
			
			
			tm.stamp(" before create datastore ");
			
			// db is read again from ret because embedTemplate may have replaced the original bytes
			// with merged ones.
			db=(byte[])ret.get("db");
			if(canUseDB)
				analyseDB(db,ret,Action,GUID,HomeURL,null,user,templateid,billType,flowID,rightAction,onCommissionURL);
			
			/**
			 * 顺便处理模板的不可见sheet
			 */
			String mastertablename = ret.get("mastertablename","");
			
			// unVisibleSheetGuids stays empty unless a master table and a non-empty billtype.xml
			// are both present.
			String unVisibleSheetGuids = "";
			
			// The bill type comes from the master row's billtype column when it holds a value,
			// otherwise from the request. Editing a record stored with billtype 3 therefore hides
			// sheets for 3 whatever billtype was sent.
			if( !mastertablename.equals("") && billtype_xml.length > 0 ) {
			    int thisBillType = billType; //只读或带一个参数的表单billtype==实际传递的值
			    DataStore_2 mds = ((DataStore_2)ret.get(mastertablename));
			    if( mds != null ) {
			        if( mds.getValue(0,"billtype") != null ) {
			            thisBillType = mds.getInt(0,"billtype");
			        }
			        unVisibleSheetGuids = FlowForm.getUnVisibleForBillType(thisBillType +"",billtype_xml);
			    }
			}
			
			
			tm.stamp(" create datastore  over ");
            
			// 在全加后处理权限
            tm.stamp(" before brick and cell click right ");
            // Both permission methods write Boolean entries into this one map, with keys shaped
            // "<sheetguid>.visible", "<sheetguid>.brick.<name>.click.when.<action>" and
            // "<sheetguid>.cellclick.<alias>.click.when.<action>". The brick and sheet call runs
            // first, then the cell click call.
            HashMap rightMap = new HashMap();
            
            // 将brickvisible 也放入right中
            brickClickAndSheetVisibleRight( path,  FF.String2Int(templateid), billType,flowID, rightAction ,unVisibleSheetGuids , user , rightMap, onCommissionURL);
            
            // cellClickRight reads cellclick.xml from the same template path. It receives
            // unVisibleSheetGuids but does not filter sheets by it.
            cellClickRight( path,  FF.String2Int(templateid), billType ,flowID, rightAction , unVisibleSheetGuids ,  user , rightMap, onCommissionURL );
            

            tm.stamp("   brick and cell click right  over ");
           
            
            ret.put("rightmap", rightMap);
            
			tm.stamp(" all over" + new Date() );
			ret.Success=true;
		}
		catch(Exception e)
		{
			// Any exception ends the load with Success false and the exception message. Keys
			// already put into ret stay there.
			ret.Success=false;
			ret.ErrorText=e.getMessage();
		}
		finally
		{
			// The connection is released even on failure. DataStores built in analyseDB release
			// their own connections inside CreateTableDataStore and CreateSqlDataStore.
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/** 
	 * 在表单加载的时候嵌入模板的xml
	 */
	public void embedTemplate(String EmbedTemplatePath, String what , RPCParameter ret) {
		// Merges one kind of config file of an embedded template into ret. When ret already holds
		// bytes for that key, both documents are parsed, every child of the embedded root is
		// appended under the current root, and the result is re-serialized as UTF-8 with an XML
		// declaration. When ret holds an empty array, the embedded file's bytes replace it as they
		// are.
		String charsetName = "UTF-8";
		KXML xml = null;
		KXML xml2 = null;
		// The current bytes come from ret, so several embedded templates accumulate: the second
		// merges into the output of the first.
		byte[] b = (byte[]) ret.get(what);
		byte[] b2 = FF.readBytesFromFile(EmbedTemplatePath +"/"+what+".xml", charsetName);
		// Any parse or write failure in this branch is swallowed, and ret keeps the bytes it had
		// before the call.
		if( b.length > 0 ) {
			try {
				  xml = KXML.newInstanceDontCatchException(b);
				Document document = new Document();
				document.parse(xml);
				Element config = document.getRootElement();

				xml2 = KXML.newInstanceDontCatchException(b2);
				Document document2 = new Document();
				document2.parse(xml2);
				Element config2 = document2.getRootElement();


				// 把嵌入模板的子元素追加到当前配置的根元素下
				for (int i = 0; i < config2.getChildCount(); i++)
					config.addChild(4, config2.getChild(i));
				// The whole merged document is rewritten, so the stored bytes no longer match
				// either source file byte for byte.
				StringWriter sw = new StringWriter();
				XmlWriter xw = new XmlWriter(sw);
				xw.writeLegacy(
						       32,
				"xml version=\"1.0\" encoding=\"UTF-8\"");
				document.write(xw); 
				ret.put(what,sw.toString().getBytes("UTF-8"));
				    }catch(Exception e ){
				
			}
		}else {
			// With nothing loaded under this key, the embedded file's bytes are used without
			// parsing.
			ret.put(what,b2);
		}
	}
	/** 
	 * 重新读取模板脚本、全局脚本和引用脚本
	 */
	public RPCParameter ReloadScript(RPCParameter param)
	{
		// Returns only the three script strings, read the same way LoadConfig reads them. Embedded
		// templates are not merged, and the canRunScript check is not applied.
		RPCParameter ret=new RPCParameter();
		HttpServletRequest request=(HttpServletRequest) param.request();
		DBF dbf=DBF.getInstance();
		Connection con=null;
		param.get("type", "");
		param.get("billtype", -999999);
		param.get("flowid", 0);
		param.get("homeurl","") ;
		User user=User.getUserFromRequest( request);
		try
		{
			con=dbf.getConnection();
			System_BaseInfo.getInstance(request);
			

			String templateid=param.get("templateid", "");
			String type=param.get("ttype", "form");
			String path=getTemplatePath(user.getUnit(),templateid,type);
			
			String charsetName = "UTF-8";
			ret.put("script", FF.parseScriptInclude( FF.ReadFile( path + "/script.js" ,charsetName) ));
			String appPath = FF.GetAppRootRealPath(request);
			ret.put("globalscript", getGlobalScript(appPath,user.getUnit()));
			ret.put("includescript",getTemplateIncludeScript(request,user.getUnit(),templateid,type));
			ret.Success=true;
		}
		catch(Exception e)
		{
			ret.Success=false;
			ret.ErrorText=e.getMessage();
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Puts ten current-user keys into ret. LoadCurrentInfo fills the same keys inline, so the
	 * client sees one key set from both paths.
	 */
	public static void initUserInfo(RPCParameter ret, Connection con,User user){
		ret.put("currentuserid",user.getId());
		ret.put("currentunitid",user.getUnit());
		ret.put("groupid",user.getCurrentGroupId(con));
		ret.put("groupname",user.getCurrentGroupName(con));
		ret.put("departmentid",User.getDepartmentIdOfSomeone( con, user.getId()));
		ret.put("departmentname",User.getDepartmentNameOfSomeone( con, user.getId()));
		ret.put("currentunitname",System_BaseInfo.getUnitName( con, user.getUnit()));
		ret.put("currentusername",user.getName());
		ret.put("currentuserssoname",User.ID2SSOName(con,user.getId()));
		ret.put("currentusershowname",user.getShowName());
	}
	/**
	 * Variant for a bare user id. The unit is fixed at 1, groupid and departmentid both come from
	 * the "groupid" user setting, and groupname is the department name.
	 */
	public static void initUserInfo(RPCParameter ret,Connection con, int userid)
	{
		ret.put("currentuserid",userid);
		ret.put("currentunitid",1);
		ret.put("groupid",User.getUserInfo(userid,"groupid"));
		ret.put("groupname",User.getDepartmentNameOfSomeone( con, userid));
		ret.put("departmentid",User.getUserInfo( userid,"groupid"));
		ret.put("departmentname",User.getDepartmentNameOfSomeone( con, userid));
		ret.put("currentunitname",System_BaseInfo.getUnitName( con, 1));
		ret.put("currentusername",User.UserID2Name(userid));
		ret.put("currentuserssoname",User.getUserInfo( userid,"ssoname"));
		ret.put("currentusershowname",User.UserID2ShowName(userid));
	}
	/**
	 * Fills sheet visibility, sheet printability and button click rights from brick.xml. Each
	 * right is a Boolean built from RBAC_cache.buildTemplateResourceName and User.onCommission.
	 * Any exception, including a missing or unparsable file, ends the method silently and keeps
	 * the keys added so far.
	 */
	public static void brickClickAndSheetVisibleRight(String path, int templateID,int billType, int taskid, String action ,String unVisibleSheetGuids, User u , HashMap rightMap, String onCommissionURL){
		// A URL containing bill_frame.jsp marks a bill form. Such forms pass the $viewBill
		// operation to onCommission; all others pass 0.
		boolean isBill = onCommissionURL.indexOf("bill_frame.jsp")>=0;
		try{
			byte[] b = FF.readBytesFromFile(path+"/brick.xml");
			KXML xml = KXML.newInstance(b);
			Document document = new Document();
			document.parse(xml);
			Element brickConfig = document.getRootElement();
			// Sheets come only from the worksheet elements of brick.xml, so a sheet absent from
			// that file gets no visible or printable key.
			Element[] sheetsE = (Element[])brickConfig.getElements("worksheet");
			for(int si = 0 ; si < sheetsE.length ; si++) {
				Element sheetE = sheetsE[si] ;
				
				String sheetGuid = sheetE.getAttributeValue("guid","");
				sheetE.getAttributeValue("name",sheetGuid);
				// The resource name combines template, bill type, task id, the sheet-visible
				// resource type, the sheet GUID, "visible" and the action. Changing any of these
				// changes which RBAC entry is checked.
				String resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid, "visible",action);
				// A sheet counts as hidden when its GUID occurs anywhere in unVisibleSheetGuids as
				// a substring, whatever separator the list uses. The second argument tells
				// onCommission whether this is a flow (taskid not 0).
				rightMap.put(   sheetGuid+".visible" , new Boolean(unVisibleSheetGuids.indexOf( sheetGuid ) < 0 && u.onCommission(resName,taskid != 0,onCommissionURL , isBill?RBAC_Operation.$viewBill:0))   );
				resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid, "printable",action);				
				rightMap.put(   sheetGuid+".printable" , new Boolean(unVisibleSheetGuids.indexOf( sheetGuid ) < 0 && u.onCommission(resName,taskid != 0,onCommissionURL , isBill?RBAC_Operation.$viewBill:0))   );
				// 按钮类brick的点击权限
				Element[] cellsE = (Element[])sheetE.getElements("brick");
				if( cellsE.length == 0)
					continue;
				for(int ci = 0 ;  ci < cellsE.length; ci++ ) {
					Element brickE = cellsE[ci];
					// The type is lowercased before comparison, so "Button" and "button" are both
					// treated as clickable bricks.
					String btype = brickE.getAttributeValue("type","").toLowerCase();
					if( btype.equals("dbbar") || btype.equals("button") || btype.equals("retrievebutton") || btype.equals("loadimagebutton") || btype.equals("loadcamerabutton")) {
						// dbbar button retrievebutton loadimagebutton loadcamerabutton
						String name = brickE.getAttributeValue("name","");
						brickE.getAttributeValue("caption","").toLowerCase();
						// Example key: sheet "S1", brick "save" and action "edit" give
						// "S1.brick.save.click.when.edit".
						String key = sheetGuid + ".brick."+name;
						resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_BRICK,sheetGuid, name,action);
						rightMap.put(key+".click.when."+action,  new Boolean( u.onCommission(resName,taskid != 0,onCommissionURL,isBill?RBAC_Operation.$viewBill:0)  )   );
					}

				} ;
			}
		}catch(Exception e ){

		}
	}


    /**
     * 装入cell clisk权限
     * 模板目录 + cellclick.xml
     * */
    public static void cellClickRight(String path,
        int templateID,
        int billType,
        int flowID,
        String action,
        String unVisibleSheetGuids,
        User user,
        HashMap rightMap,
        String onCommissionURL)
    {
    	// Reads cellclick.xml and adds one click right per cellclick element, keyed
    	// "<sheetguid>.cellclick.<alias>.click.when.<action>". Unlike the brick method it does not
    	// consult unVisibleSheetGuids, and a missing file or parse error ends it silently.
    	boolean isBill=(onCommissionURL.indexOf("bill_frame.jsp")>=0);
    	try
        {
    		byte[] b=FF.readBytesFromFile(path+"/cellclick.xml");
        	KXML xml = KXML.newInstance(b);
    		Document document = new Document();
    		document.parse(xml);
    		Element brickConfig = document.getRootElement();
    		/**
    		 * 先找sheet
    		 * */
    		Element[] sheetsE=brickConfig.getElements("worksheet");
    		// Sheets with no cellclick children are skipped through the continue below.
    		for(int si=0;si<sheetsE.length;si++)
    		{
    			Element sheetE=sheetsE[si];
    			String sheetGuid=sheetE.getAttributeValue("guid", "");
    			String sheetName=sheetE.getAttributeValue("name", sheetGuid);
    			Element[] cellsE=sheetE.getElements("cellclick");
    			if(cellsE.length==0)continue;
    			for(int ci=0;ci<cellsE.length;ci++)
    			{
    				Element brickE=cellsE[ci];
    				// The alias attribute is the only cell name used. A missing alias gives the
    				// empty string, so the key becomes
    				// "<sheetguid>.cellclick..click.when.<action>".
    				String name=brickE.getAttributeValue("alias","");
    				String key=sheetGuid+".cellclick."+name;
    				String resName=RBAC_cache.buildTemplateResourceName
    				(templateID,
    				billType,
    				flowID,
    				RBAC_cache.RESOURCE_TYPE_CELLCLICK,
    				sheetGuid,
    				name,
    				action);
    				// Flow forms pass flowID != 0 to onCommission, and bill forms add the
    				// $viewBill operation, as in the brick rights.
    				rightMap.put
    				(key+".click.when."+action,
    				new Boolean(
    				user.onCommission
    				(resName,
    				flowID !=0,
    				onCommissionURL,
    				isBill?RBAC_Operation.$viewBill:0)));
    			}
    		}
        	
        }catch (Exception ex)
        {}	
    }
    
    //h5 cell click right
    public static void h5_cellClickRight(String path,
    		        int templateID,
    		        int billType,
    		        int flowID,
    		        String action,
    		        String unVisibleSheetGuids,
    		        User user,
    		        HashMap rightMap,
    		        String onCommissionURL)
    {
    	// Same rights as cellClickRight, read from the H5 layout h5-ui.json instead of XML. Sheets
    	// listed in unVisibleSheetGuids are skipped, and only cells whose appData has
    	// clickControlEnabled true get a key. There is no try block, so JSON errors reach the
    	// caller.
    	boolean isBill=(onCommissionURL.indexOf("bill_frame.jsp")>=0);
    	JSONObject book=new JSONObject(FF.ReadFile(path+"/h5-ui.json"));
    	if(book==null)book=new JSONObject();
    	JSONArray sheets=book.getJSONArray("sheets", null);
    	if(sheets==null)sheets=new JSONArray();
    	for(int i=0;i<sheets.length();i++)
    	{
    		JSONObject sheet=sheets.getJSONObject(i);
    		String sheetGuid=sheet.getString("guid", "");
    		String sheetName=sheet.getString("name", "");
    		// The substring test matches cellClickRight's sheet rule: a GUID found anywhere in the
    		// hidden list skips the sheet.
    		if(unVisibleSheetGuids.indexOf(sheetGuid)>=0)
    			continue;
    		JSONArray cells=sheet.getJSONArray("cells",null);
    		if(cells==null)continue;
    		for(int ci=0;ci<cells.length();ci++)
    		{
    			JSONObject cell=cells.getJSONObject(ci);
    			JSONObject appData=cell.getJSONObject("appData",null);
    			if(appData==null)continue;
				// Cells without appData or with the flag false are not permission-controlled and
				// get no entry.
				boolean clickable=appData.getBoolean("clickControlEnabled", false);
				if(!clickable)continue;
    			// A cell without an alias is named by its row and column, so a cell at row 2,
    			// column 5 gives "r2c5" and the key "S1.cellclick.r2c5.click.when.edit".
    			String name=cell.getString("alias","r"+cell.getInt("row",0)+"c"+cell.getInt("col", 0));
    			String key=sheetGuid+".cellclick."+name;
    			String resName=RBAC_cache.buildTemplateResourceName
    			(templateID,
    			billType,
    			flowID,
    			RBAC_cache.RESOURCE_TYPE_CELLCLICK,
    			sheetGuid,
    			name,
    			action);
    			rightMap.put
    			(key+".click.when."+action,
    			new Boolean(
    			user.onCommission
    			(resName,
    			flowID !=0,
    			onCommissionURL,
    			isBill?RBAC_Operation.$viewBill:0)));
    		}
    	}
    }
    
    
    /**
     * Sends read receipts in a new thread and returns at once. The thread finds unread pass
     * records for this work addressed to this user, mails each distinct sender once, marks the
     * handled rows read and saves them. Failures are only written to the log.
     */
    public static void sendBackMessage(int workid,int userid)
    {
    	final int f_workid=workid;
    	final int f_userid=userid;
    	
    	// The thread opens and releases its own connection, so it is independent of the caller's
    	// connection lifetime.
    	Runnable r=new Runnable()
    	{
			@Override
			public void run()
			{
				DBF dbf = DBF.getInstance();
				Connection con=null;
				try
				{
					TimeMark tm=new TimeMark(true);
					con = dbf.getConnection();
					// dbf_isnull supplies the database's null-replacement function, so
					// "(hadread,0)=0" treats null as unread too. Rows already read are never
					// selected again.
					String sql=" select  id, hadread, userid_from ,flowid ,commitdate from  oa_mywork_pass where workid= "+f_workid+" and  userid_to ="+f_userid+"  and  "+DBFunction.dbf_isnull(con)+" ( hadread,0) =0 ";
					DataStore_2 ds=DataStoreFactory.newDataStore(con, sql);
					// The update property makes the result set writable on oa_mywork_pass keyed by
					// id, which lets hadread be saved below.
					ds.setUpdateProperty("oa_mywork_pass", "id", "*", "id");
					int n=ds.retrieve();
					// With no unread passes there is nothing to send, and the thread ends without
					// touching the database.
					if(n<=0)return;
					String subject=FE_Util.getMyWorkSubject(con, f_workid);
					String who=User.UserID2ShowName(f_userid);
					String time=FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
					// The flow id and bill type come from the first row and are used for every
					// receipt link.
					int flowid=ds.getInt(0, "flowid");
					String billtype=FlowUtil.getBillTypeOfOneWork(con, f_workid,flowid);
					ArrayList list=new ArrayList();
					for(int i=0;i<n;i++)
					{
						int userid_from=ds.getInt(i,"userid_from");
						// Senders already mailed are skipped entirely, including the hadread
						// update on their extra rows.
						if(list.contains(new Integer(userid_from)))
						{
							continue;
						}
						String emlbody="<br>您于"+FF.Get_yyyyMMdd_HH_FormatedDate(ds.getDate(i,"commitdate"))+"递交给"+who+"的工作："+subject+"，"+who+"在"+FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date())+"已经阅读了，这是给您的一个回执。<br>点击：<a  target='_blank' href='flow_step.jsp?billtype="+billtype+"&id="+f_workid+"&toolbar=0&action=view'>"+subject+"</a>　查看工作";
						list.add(new Integer(userid_from));
						FE_Util.SendAlarmInfoAndMail
						(f_userid,
						who,
						con,userid_from,
						subject+"："+who+"于"+time+"已阅",emlbody
						);
						// The hadread change stays in the DataStore until the single update(true)
						// after the loop.
						ds.setValue(i, "hadread", 1.0);
					}
					// A failed save is turned into an exception so its message reaches the log
					// through the catch below.
					if(ds.update(true))
					{
						return ;
					}else
					{
						throw new Exception(ds.getError().getMessage());
					}
				}catch(Exception e)
				{
					FF.log("在检测工作worid="+f_workid+" 已阅回执时发生异常：");
					FF.log(e.getMessage());
				}finally
				{
					dbf.ReleaseConnection(con);
				}
			}};
    	
    	Thread t=new Thread(r);
    	t.start();
    }
    
    /**
     * Always resolves the FORM type; the request argument is not used for the path.
     */
    public static String  getTemplatePath(HttpServletRequest request,int unit, String templateid)
    {
    	return getTemplatePath(unit,templateid,MyFile.FORM);
    }
    
    /**
     * Resolves a template directory. WSS ids are encrypted absolute paths and are decrypted with
     * FF's key; all other types join the flow-form root, unit and id.
     */
    public static String  getTemplatePath(int unit, String templateid, String type)
    {
    	if(type.equals(MyFile.WSS))
    		return FF.DecryptString(templateid, FF.getEncryptKey());
        String ffrp = getFlowFormRoot();
        // Example: root "/data/flowform", unit 3 and id "12" give "/data/flowform/3/12". The id is
        // used verbatim, so its characters become part of the path.
        String  path = ffrp+"/"+unit+"/"+templateid;
    	return path;
    }
    
    /**
     * The flow-form root is the default root path with the trimmed sub path appended directly. No
     * separator is inserted between them.
     */
    public static String getFlowFormRoot()
    {
       String  ffrp=System_BaseInfo.GetFlowFormSubPath().trim(); 
       String t=System_BaseInfo.GetFlowFormDefaultRootPath();
       String path =t+ ffrp;
       return path;
    }
    
    
    /**
     * Returns current-user info plus a script for script exercise or task editing. With taskid > 0
     * the script comes from oa_task instead of the file, and for datamining tasks it is rebuilt
     * for the given step. Global scripts are always included.
     */
    public RPCParameter LoadCurrentInfo(RPCParameter param)
    {
    	RPCParameter ret=new RPCParameter();
    	HttpServletRequest request=(HttpServletRequest)param.request();
        DBF dbf = DBF.getInstance();
        Connection con=null;
    	String homeURL=(String)param.get("homeurl","");
    	User user=User.getUserFromRequest(request);
        try
        {
        	con = dbf.getConnection();
        	ret.put("currentuserid",user.getId());
        	ret.put("currentunitid", user.getUnit());
        	ret.put("groupid", user.getCurrentGroupId(con));
        	ret.put("groupname", user.getCurrentGroupName(con));
        	ret.put("departmentid", User.getDepartmentIdOfSomeone(con,user.getId()));
        	ret.put("departmentname",User.getDepartmentNameOfSomeone(con,user.getId()));
            ret.put("currentunitname", System_BaseInfo.getUnitName(con,user.getUnit()));
        	ret.put("currentusername", user.getName());
        	ret.put("currentuserssoname", User.ID2SSOName(con,user.getId()));
        	ret.put("currentusershowname", user.getShowName());
        	// The default file name embeds the user id, so each user gets a separate exercise file
        	// such as "exercise7.js".
        	String file=(String)param.get("file","exercise"+user.getId()+".js");
        	String path="";
        	// Names beginning with "exercise" are read from the file root's exercisescript
        	// directory; any other name is read relative to the application root.
        	if (file.startsWith("exercise"))
        	{
        		path = System_BaseInfo.GetFileRoot()+"/exercisescript/";
        	}else
        	{
        		path = FF.GetAppRootRealPath(request)+"/";
        	}
        	String script=null;
        	StringBuffer sb = new StringBuffer(1024);
        	String appPath=FF.GetAppRootRealPath(request);

            //load global script
            String globalScript = getGlobalScript(appPath, user.getUnit());
            // The file is read even when a task id follows; its content is then replaced by the
            // task script.
            script=new String(FF.ReadFile(path+file));
            int taskid=param.get("taskid",0);
            String stepguid=param.get("taskdataminingstepguid","");
            // The task id is an int from the parameter and is concatenated into the SQL as a
            // number.
            if (taskid>0)
            {
            	DataStore_2 tds=DataStoreFactory.newDataStore(con, "select * from oa_task where id="+taskid);
            	tds.retrieve();
            	script=tds.getString(0, "taskscript").trim();
            	String tasktype=tds.getString(0, "tasktype");
            	// Datamining tasks rebuild their script from the task id and the step GUID; the
            	// stored taskscript is discarded.
            	if(tasktype.equals("datamining"))
            	{
            		/**
            		 * 构建采集数据脚本
            		 * */
            		script=TaskDataMiningDefine.rebuildDataMiningScript(con, tds.getInt(0, "id"),stepguid);
            	}            	
            }
            
            ret.put("globalscript", globalScript);
            ret.put("script", script);

        	ret.Success=true;
        }catch(Exception e)
        {
        	ret.Success=false;
        	ret.ErrorText=e.getMessage();
        	return ret;
        }finally
        {
        	dbf.ReleaseConnection(con);
        }
    	return ret;
    }
    

    
    //load template script
    public static String getTemplateScript(HttpServletRequest request,int unit, String templateid, String type)
    {
        // Returns the template's script.js with include directives expanded by
        // FF.parseScriptInclude. The request argument is not used.
        String path =getTemplatePath(unit,templateid,type);
        String templateScript = FF.parseScriptInclude(FF.ReadFile(path + "/script.js"));
        return templateScript;
    }
    
    //读取include.xml中列出的脚本
    public static String getTemplateIncludeScript
    (HttpServletRequest request,int unit, String templateid, String type)
    {
        // Reads include.xml and concatenates every listed script file, each preceded by CRLF. When
        // the read returns null the result is the empty string. A parse error keeps whatever was
        // appended before it.
        String path = getTemplatePath(unit,templateid,type);
        byte[] include = FF.readBytesFromFile(path + "/include.xml");
        StringBuffer sb = new StringBuffer(1024);
        if (include != null)
        {
            try
            {
            	KXML xml = KXML.newInstance(include);
        		Document document = new Document();
        		document.parse(xml);
        		String flowFormRoot = getFlowFormRoot();
        		// All include files live under one shared include directory of the flow-form root,
        		// not under the template's own directory.
        		String includeRoot =  flowFormRoot + "/include/";
        		Element[] scriptEs = document.getRootElement().getElements("script");
        		for (int si = 0; si < scriptEs.length; si++)
        		{
        			Element e = scriptEs[si];
        			String filename = e.getAttributeValue("filename", "");
        			// A single leading slash or backslash is dropped, so "/common/a.js" and
        			// "common/a.js" both resolve to "<root>/include/common/a.js".
        			if(filename.startsWith("/") || filename.startsWith("\\"))
        				filename = filename.substring(1);
        			filename = includeRoot + filename;
        			sb.append("\r\n").append(FF.ReadFile(filename));
        		}
            } catch (Exception e)
            {}
        }
        return sb.toString();
    }
    
    /**
     * Concatenates every .js file from three directories in a fixed order: application
     * globalscript, flow-form root script, and the unit's script directory. Files are joined with
     * no separator. Within one directory the order is whatever File.list returns. Any exception
     * stops collection and returns what was gathered so far.
     */
    public static String getGlobalScript(String appPath, int unit)
    {
        //load global script
    	String charsetName = "UTF-8";
        StringBuffer sb = new StringBuffer(1024);		
        try
        {
        	//先载入appRoot下的/globalscript/*.js
        	String sysGlobalScriptPath = appPath + "/globalscript/";
        	// A missing path or a plain file in place of the directory is skipped without error.
        	File agsp = new File(sysGlobalScriptPath);
        	if (agsp.exists() && agsp.isDirectory())
        	{
        		String[] fs = agsp.list();
        		for (int fsi = 0; fsi < fs.length; fsi++)
                {
        			String fn = fs[fsi];
        			if (fn.endsWith(".js"))
                    {
        				String s = FF.ReadFile(sysGlobalScriptPath + fn, charsetName);
        				sb.append(s);
        			}
        		}
        	}
        	//再载入模板根目录下的/script/*.js
        	String flowFormRoot = getFlowFormRoot();
        	// The root-level directory follows the application-level one, so its definitions are
        	// evaluated later when the client runs the joined text.
        	String appGlobalScriptPath =  flowFormRoot + "/script/";
        	agsp = new File(appGlobalScriptPath);
        	if (agsp.exists() && agsp.isDirectory())
            {
        		String[] fs = agsp.list();
        		for (int fsi = 0; fsi < fs.length; fsi++)
                {
        			String fn = fs[fsi];
        			if (fn.endsWith(".js"))
                    {
        				String s = FF.ReadFile(appGlobalScriptPath + fn, charsetName);
        				sb.append(s);
        			}
        		}
        	}
        	//再载入单位根目录下的/script/*.js
        	String unitGlobalScriptPath =  flowFormRoot + "/" + unit + "/script/";
        	// Unit-specific scripts come last, so their definitions follow the shared ones in the
        	// joined text.
        	agsp = new File(unitGlobalScriptPath);
        	if (agsp.exists() && agsp.isDirectory())
            {
        		String[] fs = agsp.list();
        		for (int fsi = 0; fsi < fs.length; fsi++)
                {
        			String fn = fs[fsi];
        			if (fn.endsWith(".js"))
                    {
        				String s = FF.ReadFile(unitGlobalScriptPath + fn, charsetName);
        				sb.append(s);
        			}
        		}
        	}
        } catch (Exception e)
        {}
        return sb.toString();
    }
    
    /**
     * 获取进单文件的名字
     * @param con
     * @param id
     * @param type
     * @return
     */
    public static String getWorkBookTemplateName(Connection con, String id, String type)
    {
        // For WSS templates the name is the file-name part of the decrypted path: "/docs/a.wss"
        // gives "a.wss". A path without File.separator is returned whole.
        if(type.equals(MyFile.WSS))
        {
        	String f = FF.DecryptString(id, FF.getEncryptKey());
        	int p=f.lastIndexOf(File.separator);
        	if(p>=0)
        		f=f.substring(p+1);
        	return f;
        }
        // Form templates take the name column of oa_workbook_template for the id. The id is placed
        // into the SQL exactly as passed.
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select name " +
    		"  from oa_workbook_template where id="+id);
        ds.retrieve();
        return ds.getString(0,0);
    }
    
    
    /**
     * Parses db.xml and stores one DataStore per datasource in ret under the datasource name. It
     * also records the parent/child table tree and the master table name. A filterDSN limits
     * building to that one datasource. Exceptions are printed, and anything already put into ret
     * stays.
     */
    public static void analyseDB(
    byte[] db,
    RPCParameter ret,
    String Action,
    String GUID,
    String HomeURL,
    String filterDSN,
    User user,
    String templateid,
    int billType,
    int flowID,
    String rightAction,
    String onCommissionURL)
    {
    	// The tree maps table name to a map holding "parent" (a table name) and "sub" (a list of
    	// child table names). Tables "t_main" and "t_items" with parent "t_main" give
    	// {t_main:{sub:[t_items]}, t_items:{parent:t_main}}.
    	HashMap<String,HashMap> tree=new HashMap<String,HashMap>();
		if (db != null && db.length>0)
		{
			try
			{
				KXML xml = KXML.newInstance(db);
	    		Document document = new Document();
	    		document.parse(xml);
	    		
	    		// Datasources are processed in document order, which decides firstTable and which
	    		// DataStore is created first.
	    		Element[] dsc = document.getRootElement().getElements("datasource");
	    		String firstTable="";
	    		String masterTableName="";//标识该模板的主体表
	    		HashMap table2UpperTableMap=new HashMap();
	    		for(int di=0;di<dsc.length;di++)
	    		{
	    			Element e = dsc[di];
	    			String dsname = e.getAttributeValue("name", "");
	    			FF.log("==========="+dsname);
	    			// A null filter builds every datasource; a non-null one builds only the
	    			// datasource with exactly that name.
	    			if (filterDSN != null && !filterDSN.equals(dsname))
	    				continue;
	    			// Datasources without a type attribute are tables. Types other than table and
	    			// sql are ignored.
	    			String type = e.getAttributeValue("type","table");
	    			if(type.equalsIgnoreCase("table"))
	    			{
	    				// Only rowcount "multi" makes a multi-row DataStore; any other value, or
	    				// none, means single row.
	    				boolean isMultiRow = (e.getAttributeValue("rowcount", "single").equals("multi"));
	    				int dc = e.getAttributeValue("defaultrowcount", 0);
	    				// parent holds the parent table's name. It drives both the tree and
	    				// CreateTableDataStore's rule that child tables get no blank rows.
	    				String parentTable=e.getAttributeValue("parent", "");
	    				Element tableE=e.getElement("table");
	    				String cons = e.getAttributeValue("connection","default");
	    				String tablename = tableE.getAttributeValue("name","");	//table的名字
	    				// A parent may be referenced before its own datasource appears, so both
	    				// branches create the entry on first sight.
	    				HashMap tableTree=null;
	    				if(tree.containsKey(tablename))
	    				{
	    					tableTree=(HashMap)tree.get(tablename);
	    				}else
	    				{
	    					tableTree=new HashMap();
	    					tree.put(tablename, tableTree);
	    				}
	    				// Child tables are added to the parent's "sub" list in document order. A
	    				// table listed twice appears twice.
	    				if(!parentTable.equals(""))	//有父表
	    				{
	    					tableTree.put("parent", parentTable);
	    					HashMap parentTableTree=null;
	    					if(tree.containsKey(parentTable))
		    				{
	    						parentTableTree=(HashMap)tree.get(parentTable);
		    				}else
		    				{
		    					parentTableTree=new HashMap();
		    					tree.put(parentTable, parentTableTree);
		    				}
	    					ArrayList subTableList=null;
  	    					if(parentTableTree.containsKey("sub"))
		    				{
	    						subTableList=(ArrayList)parentTableTree.get("sub");
		    				}else
		    				{
		    					subTableList=new ArrayList();
		    					parentTableTree.put("sub",subTableList);
		    				}
	    					subTableList.add(tablename);
	    					
	    				}
	    				// 内部数据库找到第一个默认数据库上的表
	    				if(cons.equals("default")&&firstTable.equals("")&&!isMultiRow)
	    					firstTable=tablename;
	    				//加入主Table判断
	    				if(tableE.getAttributeValue("master",false))
	    					masterTableName=tablename;
	    				// The DataStore is stored under the datasource name, not the table name,
	    				// so two datasources may point at the same table.
	    				ret.put(dsname, CreateTableDataStore(
	    				e,
	    				parentTable,
	    				Action,
	    				GUID,
	    				isMultiRow,
	    				dc,
	    				HomeURL, 
	    				user,
	    				templateid,
	    				billType,
	    				flowID,
	    				rightAction,
	    				onCommissionURL));
	    			}
	    			// SQL datasources take no part in the tree or the master-table choice.
	    			if(type.equalsIgnoreCase("sql"))
	    			{
	    				ret.put(dsname, CreateSqlDataStore(
	    				e, 
	    				GUID,
	    				HomeURL, 
	    				user,
	    				templateid,
	    				billType,
	    				flowID,
	    				rightAction,
	    				onCommissionURL));
	    			}
	    		}
	    		/**
	    		 * 在模板中没有对主表进行定义，此时假定第一个表是主表
	    		 * */
	    		if(masterTableName.equals(""))
	    		{
	    			// The fallback is the first single-row table on the default connection. It is
	    			// written back through FlowManage.setMasterTable, so the guess becomes the
	    			// stored master. With no such table the name stays empty.
	    			masterTableName=firstTable;
	    			FlowManage.setMasterTable(null,user.getUnit(),MyFile.FORM,templateid,masterTableName);
	    		}
	    		// LoadConfig uses this name to find the master DataStore and its billtype column.
	    		ret.put("mastertablename",masterTableName);
	    		ret.put("tableTree",tree);
			}catch(Exception ex)
			{
            	// The error is printed only, and the partly filled ret goes back to the caller.
            	ex.printStackTrace();
            }
		}
    }


    /**
     * Returns a file's text decoded with the requested charset. Read failures give an empty
     * "string" entry, and Success is always true.
     */
    public RPCParameter GetStringFromFile(RPCParameter param)
    {
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest) param.request();
        DBF dbf=DBF.getInstance();
        Connection con=null;
        User u=User.getUserFromRequest(request);
        try
        {
        	con=dbf.getConnection();
        	String file=(String)param.get("file","");
        	// The charset defaults to UTF-8. An unknown charset name ends in the catch, giving an
        	// empty string.
        	String charset=(String)param.get("charset","UTF-8");
//        	一二级相对路径，三级是绝对定位路径
        	if(file.startsWith("<webroot>"))
        		file=System_BaseInfo.AppRoot+file.substring(9);
        	// A path whose second character is ':' is taken as a drive-letter path and kept. Any
        	// other path is put under the file root: "docs/a.txt" becomes "<FileRoot>/docs/a.txt".
        	// A "<webroot>" path is kept only when AppRoot itself has a drive letter; otherwise
        	// the file root is prefixed too.
        	if(file.indexOf(":")!=1)
        	{
        		if(!file.startsWith("/") && !file.startsWith("\\"))
        			file="/"+file;
        		file=System_BaseInfo.GetFileRoot()+file;
        	}
        	// The whole file is read into memory before decoding.
        	byte[] ss=FF.readBytesFromFile(file);
        	ret.put("string",new String(ss, charset));
        }catch(Exception e)
        {
        	// A failure is not reported as an error; the caller only sees an empty string.
        	ret.put("string","");
        }finally
        {
        	dbf.ReleaseConnection(con);
        }
        // Success is set after finally, so it is true on every path.
        ret.Success=true;
        return ret;
    }
    


	/**
	 * Runs SQL on several connection pools as one unit. "list" maps a pool name to a list of lists
	 * of SQL strings. When more than one statement runs in total, autocommit is switched off on
	 * every pool, all pools are committed after all statements, and all are rolled back on any
	 * failure. Statements starting with "updateblob" are held back and run through the data
	 * adapter after the commit.
	 */
	public RPCParameter ExecuteBatch(final RPCParameter param) {
		String guid = DataStoreFactory.newGUID();
		// The batch is registered in DataStoreFactory's SQL history under guid+pool for its whole
		// run and removed in finally.
		addSqlHistory(guid, param);
		// The map is read without a check, so a missing "list" ends in an exception before any
		// connection is opened.
		HashMap sqlListMap = (HashMap) param.get("list");

		// The wait limit is the largest maximum active time among the pools involved. If every
		// pool reports 0, each statement is waited for without a limit.
		int timeout = 0;
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			timeout = Math.max(timeout, DBF.getConnectMaximumActiveTime(dbpool));

		}

		RPCParameter ret = new RPCParameter();
		ArrayList failedList = new ArrayList();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Statement cmd = null;

		// Each pool gets exactly one connection and one Statement, kept in these maps by pool name
		// until finally releases them.
		HashMap conMap = new HashMap();
		HashMap daMap = new HashMap();
		HashMap cmdMap = new HashMap();
		ArrayList allSql = new ArrayList();
		// When true, each statement is also converted with the pool's DataAdapter.toLocalSyntax
		// after nativeSQL.
		boolean needToLocalSyntax = param.get("needToLocalSyntax", false);
		boolean multiStatement = false;
		try {

			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				// One connection per pool is opened before any SQL runs, so a pool that cannot
				// connect fails the batch before anything executes.
				con = dbf.getConnection(dbpool, -1, 1);
				DataAdapter da = DataStoreFactory.createDataAdapter(con);
				conMap.put(dbpool, con);
				daMap.put(dbpool, da);
				cmd = con.createStatement();
				cmdMap.put(dbpool, cmd);
			}

			// more than one statement in total means the batch runs in a transaction
			it = sqlListMap.keySet().iterator();
			// Example: one pool with lists [[a],[b]] counts 2 statements, so multiStatement is
			// true. One pool with [[a]] leaves it false: autocommit is untouched and the single
			// statement commits on its own.
			if (sqlListMap.size() > 1) {
				multiStatement = true;
			} else {
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
					int totalSqlCount = 0;
					for (int si = 0; si < sqlListList.size(); si++) {
						ArrayList sqlList = (ArrayList) sqlListList.get(si);
						totalSqlCount += sqlList.size();
						if (totalSqlCount > 1) {
							multiStatement = true;
							break;
						}
					}
					if (multiStatement)
						break;
				}
			}

			// Set when any "updateblob" entry is seen, so the blob pass after the commit only runs
			// when needed.
			boolean includeUpdateBlob = false;
			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				con = (Connection) conMap.get(dbpool);
				// Autocommit is switched off pool by pool just before that pool's statements run.
				if (multiStatement)
					dbf.setAutoCommit(con, false);

				cmd = (Statement) cmdMap.get(dbpool);

				ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
				for (int si = 0; si < sqlListList.size(); si++) {
					ArrayList sqlList = (ArrayList) sqlListList.get(si);

					for (int qi = 0; qi < sqlList.size(); qi++) {
						String sql = (String) sqlList.get(qi);
						sql = sql.trim();
						// "updateblob" entries are not executed in this pass; they are handled
						// after the commit.
						if (sql.startsWith("updateblob")) {
							includeUpdateBlob = true;
							continue;
						}
						// The duplicate check runs on the final text: the pool name plus the SQL
						// after nativeSQL and any local-syntax conversion.
						sql = con.nativeSQL(sql);
						if (needToLocalSyntax)
							sql = ((DataAdapter) daMap.get(dbpool)).toLocalSyntax(sql);
						// A statement repeated for the same pool runs only once. The same text
						// sent to two pools runs on both.
						if (allSql.contains(dbpool + sql))
							continue;
						allSql.add(dbpool + sql);

						// A new single-thread executor per statement lets each statement be
						// cancelled on its own. Statements of one pool share one Statement object
						// and run one after another.
						ExecutorService executor = Executors.newSingleThreadExecutor();
						FutureStatement futureCmd = new FutureStatement(cmd, sql);
						Future future = executor.submit(futureCmd);

						try {
							// Each statement gets the full timeout. The batch as a whole can
							// therefore run up to the number of statements times the timeout.
							if (timeout > 0) {
								future.get(timeout, TimeUnit.SECONDS);
							} else {
								future.get();
							}
						} catch (InterruptedException e) {
							future.cancel(true);
							throw e;
						} catch (ExecutionException e) {
							future.cancel(true);
							throw e;
						} catch (TimeoutException e2) {
							// A timed-out statement is recorded through FF.timeoutLog, cancelled
							// with interruption, and turned into an exception naming the SQL. That
							// exception sends the batch to the rollback path.
							String tip = FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) + ":" + getClass().getName() + ".ExecuteBatch执行超时((RemoteCaller Timeout=" + timeout + " ，系统强制终止" + sql;
							FF.timeoutLog(tip);
							future.cancel(true);
							throw new Exception(sql + "执行超时");
						} finally {
							executor.shutdown();
						}
					}
				}

				// The pool's statement is closed after its lists finish. finally closes it again
				// and ignores any error from the second close.
				cmd.close();
			}

			// Commits happen only after every statement on every pool has run, one pool at a time
			// in the map's iteration order.
			if (multiStatement) {
				it = sqlListMap.keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					dbf.commit(con);
				}
			}

			// "updateblob" statements are run after the commit through the data adapter
			if (includeUpdateBlob) {
				// The blob pass runs after the commit and re-reads the original lists, skipping
				// everything but "updateblob" entries.
				it = sqlListMap.keySet().iterator();
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					DataAdapter da = (DataAdapter) daMap.get(dbpool);
					ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
					for (int si = 0; si < sqlListList.size(); si++) {
						ArrayList sqlList = (ArrayList) sqlListList.get(si);
						for (int qi = 0; qi < sqlList.size(); qi++) {
							String sql = (String) sqlList.get(qi);
							sql = sql.trim();
							if (sql.startsWith("updateblob")) {
								sql = con.nativeSQL(sql);
								// substring(10) drops the ten-character "updateblob" prefix.
								// ZDataParser then reads table, col, where and value from the
								// rest.
								ZDataParser zdp = new ZDataParser(sql.substring(10));
								String table = zdp.get("table", "");
								String col = zdp.get("col", "");
								String where = zdp.get("where", "");
								String value = zdp.get("value", "");
								// Each blob value is written with clobModify on the pool's
								// connection and data adapter.
								da.clobModify(con, table, col, where, value, false);
							}
						}
					}
				}
			}

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			FF.log(e.getMessage());
			ret.ErrorText = e.getMessage();

			// Rollback happens only in multi-statement mode. A single statement has already
			// committed on its own.
			it = sqlListMap.keySet().iterator();
			if (multiStatement)
				while (it.hasNext()) {
					String dbpool = (String) it.next();
					con = (Connection) conMap.get(dbpool);
					dbf.rollback(con);
				}

			// Every statement of the batch is logged on failure, including ones that already ran
			// or were skipped as duplicates.
			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
				for (int si = 0; si < sqlListList.size(); si++) {
					ArrayList sqlList = (ArrayList) sqlListList.get(si);
					for (int qi = 0; qi < sqlList.size(); qi++) {
						String sql = (String) sqlList.get(qi);
						FF.log(sql);
					}
				}
			}
			return ret;
		} finally {
			// Every pool's statement is closed and every connection released, whether the batch
			// succeeded or not. Then the history entries are removed.
			it = sqlListMap.keySet().iterator();
			while (it.hasNext()) {
				String dbpool = (String) it.next();
				con = (Connection) conMap.get(dbpool);
				cmd = (Statement) cmdMap.get(dbpool);

				try {
					cmd.close();
				} catch (Exception ex) {
				}

				dbf.ReleaseConnection(con);
			}
			allSql.clear();
			conMap.clear();
			cmdMap.clear();
			removeSqlHistory(guid, param);
		}

		return ret;
	}

	/**
	 * Registers one history entry per pool. Its text is every statement of that pool, trimmed and
	 * joined with "<br>"; the key is guid + pool name.
	 */
	public static void addSqlHistory(String guid, RPCParameter param) {
		HashMap sqlListMap = (HashMap) param.get("list");
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			ArrayList sqlListList = (ArrayList) sqlListMap.get(dbpool);
			StringBuffer sb = new StringBuffer(1024);

			for (int si = 0; si < sqlListList.size(); si++) {
				ArrayList sqlList = (ArrayList) sqlListList.get(si);
				for (int qi = 0; qi < sqlList.size(); qi++) {
					String sql = (String) sqlList.get(qi);
					// Statements are trimmed only for display. ExecuteBatch trims its own copies
					// separately.
					sb.append(sql.trim()).append("<br>");
				}
			}

			DataStoreFactory.addToSQLHistory(guid + dbpool, new DsSqlInfo(sb.toString(), dbpool));
		}
	}

	/**
	 * Removes the same guid + pool keys that addSqlHistory created, so it needs the same "list"
	 * map.
	 */
	public static void removeSqlHistory(String guid, RPCParameter param) {
		HashMap sqlListMap = (HashMap) param.get("list");
		Iterator it = sqlListMap.keySet().iterator();
		while (it.hasNext()) {
			String dbpool = (String) it.next();
			DataStoreFactory.removeFromSQLHistory(guid + dbpool);
		}
	}

	/**
	 * Runs one select against the named pool and returns the raw data from getData. The where text
	 * is handed to retrieve, and the charset names convert strings between database and client.
	 */
	public RPCParameter RetrieveData(RPCParameter param) {

		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String dbpool = param.get("datasource", "");
			String sql = param.get("select", "");
			String where = param.get("where", "");

			String sourceCharset = param.get("sourcecharset", "");
			String toCharset = param.get("tocharset", "");

			// The query limit is the pool's maximum active time, passed into the DataStore.
			int timeout = DBF.getConnectMaximumActiveTime(dbpool);
			con = dbf.getConnection(dbpool);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql, sourceCharset, toCharset, timeout);
			// The where text goes straight to retrieve, which adds it to the select.
			ds.retrieve(where);
			ret.put("data", ds.getData());
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	/**
	 * Builds a list from a configuration the client already holds, such as the ddlbconfig returned
	 * by getDDLBMap. The result is never cached.
	 */
	public RPCParameter getDDLBMap2(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		HttpServletRequest request = (HttpServletRequest) param.request();
		User au = User.getUserFromRequest(request);

		try {
			LinkedHashMap map = new LinkedHashMap();

			// The keys match the ones getDDLBMap writes into ddlbconfig, so its output can be sent
			// back here unchanged.
			JSONObject config = (JSONObject) param.get("ddlbConfig");
			String filterBy = config.getString("filterby", "");
			String dataSource = config.getString("datasource", "");
			String sql = config.getString("sql", "");
			String dataCol = config.getString("datacol", "");
			String showCol = config.getString("showcol", "");
			con = dbf.getConnection(dataSource);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// filterby is applied as the where condition of this retrieve.
			int rowCount = ds.retrieve(filterBy);
			for (int i = 0; i < rowCount; i++) {
				String key = ds.getString(i, dataCol);
				String value = ds.getString(i, showCol);
				if (value.equals(""))
					value = "";
				// Keys and values are trimmed. If two rows trim to the same key, the later value
				// wins but the key keeps its first position.
				map.put(key.trim(), value.trim());
			}

			ret.put("map", map);
			ret.Success = true;
			return ret;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Builds several lists in one call. Each entry of "config" is a full getDDLBMap parameter set,
	 * and each result is stored under the same name in "ddlbs". Success is always true; per-list
	 * errors stay inside the nested results.
	 */
	public RPCParameter getDDLBMaps(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		HashMap ddlbs = new HashMap();
		ret.put("ddlbs", ddlbs);

		HashMap config = (HashMap) param.get("config");
		Iterator it = config.keySet().iterator();

		while (it.hasNext()) {
			String name = (String) it.next();
			// Each nested value must be an RPCParameter, or the cast throws and the call fails.
			RPCParameter p = (RPCParameter) config.get(name);
			RPCParameter pRet = getDDLBMap(p);
			ddlbs.put(name, pRet);
		}

		ret.Success = true;
		return ret;
	}

	/**
	 * reGet bypasses the cache lookup. The freshly built list is still written back to the cache
	 * when it qualifies.
	 */
	public RPCParameter getDDLBMapNoCache(RPCParameter param) {
		param.put("reGet", true);
		return getDDLBMap(param);
	}

	/**
	 * 
	 * @param param
	 *            包含 task
	 */
	public RPCParameter getDDLBMapsForMultiConfig(RPCParameter param) {
		// Like getDDLBMaps, but every nested result is put directly into ret under its name.
		RPCParameter ret = new RPCParameter();
		ret.Success = true;

		HashMap taskMap = (HashMap) param.get("task");
		Iterator it = taskMap.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			RPCParameter p = (RPCParameter) taskMap.get(name);
			// getDDLBMap reads the user from the request, so each nested parameter gets this
			// call's request and response first.
			p.putRequestAndRequest(param.request(), param.response());

			RPCParameter one = getDDLBMap(p);
			ret.put(name, one);

		}

		return ret;
	}


	/**
	 * Returns one drop-down list as an ordered map. "selfvalue" lists are the distinct values of
	 * one column. All other edit styles are named list files. Results are cached in
	 * globalDDLBCache when caching is enabled and reGet is false.
	 */
	public RPCParameter getDDLBMap(RPCParameter param) {
		RPCParameter ret = new RPCParameter();

		HttpServletRequest request = (HttpServletRequest) param.request();
		String editstyle = param.get("editstyle", "");
		String filter = param.get("filter", "");
		User au = User.getUserFromRequest(request);
		// reGet skips only the cache lookup; the rebuilt list still replaces the cached entry.
		boolean reGet = param.get("reGet", false);
		try {
			LinkedHashMap map = new LinkedHashMap();
			JSONObject ddlbconfig = new JSONObject();
			// Self-value lists report type "sql" and need dsn, table and col parameters.
			if (editstyle.equals("selfvalue")) {
				ret.put("type", "sql");

				String dsn = param.get("dsn", "");
				String table = param.get("table", "");
				String col = param.get("col", "");

				// The cache key encodes all three inputs: dsn "default", table "orders" and col
				// "status" give "selfvalue_default-orders-status".
				editstyle = "selfvalue_" + dsn + "-" + table + "-" + col;

				// A cache hit needs the global ddlbCached switch on and no reGet.
				if (System_BaseInfo.ddlbCached && !reGet && globalDDLBCache.containsKey(editstyle)) {
					Hashtable tmap = (Hashtable) globalDDLBCache.get(editstyle);
					map = (LinkedHashMap) tmap.get("map");
				} else {
					// Self-value lists are always stored in the cache after building, whatever
					// their size.
					map = getSelfValueDDLBMap(dsn, table, col);
					Hashtable tmap = new Hashtable();
					tmap.put("map", map);
					globalDDLBCache.put(editstyle, tmap);
				}
			} else {
				// On a cache hit both the map and its stored config come back, but no "type" or
				// "needCache" entry is added to ret.
				if (System_BaseInfo.ddlbCached && !reGet && globalDDLBCache.containsKey(editstyle)) {
					FF.log("从缓存得到列表" + editstyle);
					Hashtable tmap = (Hashtable) globalDDLBCache.get(editstyle);
					map = (LinkedHashMap) tmap.get("map");
					ddlbconfig = (JSONObject) tmap.get("ddlbconfig");
				} else {

					FF.log("得到列表" + editstyle + "并缓存");
					// The static builder fills map and ddlbconfig in place and returns whether the
					// list should be cached.
					boolean needCache = getDDLBMap(request, au.getUnit(), editstyle, map, ddlbconfig, filter);
					Hashtable tmap = new Hashtable();
					tmap.put("map", map);
					tmap.put("ddlbconfig", ddlbconfig);

					// Lists marked as not cacheable, such as script-sourced ones, are rebuilt on
					// every call.
					if (needCache) {
						globalDDLBCache.put(editstyle, tmap);
					}

					// type is "sql" when the list file has an sql element, otherwise "static".
					ret.put("needCache", needCache);
					ret.put("type", ddlbconfig.getString("ddlbtype", "static"));
				}
			}
			ret.put("map", map);
			ret.put("ddlbconfig", ddlbconfig);
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	/**
	 * Returns every distinct value of one column, each mapped to itself after trimming. An empty
	 * table or column returns an empty map without opening a connection. Errors are printed and
	 * whatever was read so far is returned.
	 */
	public static LinkedHashMap getSelfValueDDLBMap(String dsn, String table, String col) throws Exception {
		LinkedHashMap map = new LinkedHashMap();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			// The early return leaves con null; ReleaseConnection in finally still runs with null.
			if (table.equals("") || col.equals("")) {
				return map;
			}

			con = dbf.getConnection(dsn);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   distinct  " + col + "  from " + table);
			// The once-retrieve count is 1000, so a column with more distinct values than that may
			// yield only the first 1000.
			ds.setOnceRetrieveCount(1000);
			ds.retrieve();
			for (int i = 0; i < ds.getRowCount(); i++) {
				// Key and value are the same trimmed text, so values differing only in surrounding
				// spaces merge into one entry.
				map.put(ds.getString(i, col).trim(), ds.getString(i, col).trim());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return map;
	}

	/**
	 * Shortcut with an empty filter.
	 */
	public static boolean getDDLBMap(HttpServletRequest request, int unit, String editstyle, LinkedHashMap map, JSONObject ddlbConfig)
			throws Exception {
		return getDDLBMap(request, unit, editstyle, map, ddlbConfig, "");
	}

	/**
	 * Shortcut that builds the full list rather than only the configuration.
	 */
	public static boolean getDDLBMap(HttpServletRequest request, int unit, String editstyle, LinkedHashMap map, JSONObject ddlbConfig, String filterWhere)
			throws Exception {
		return getDDLBMap(request, unit, editstyle, map, ddlbConfig, filterWhere, false);
	}


	 /**
	  * Builds the DataStore for one table datasource element. The table is created or extended
	  * through CheckTable. Columns get their XML attributes, computed columns are added, per-user
	  * column rights are set when a user is given, and rows are prepared by action: blank rows for
	  * "new", a gguid retrieve for "edit" and "view". The connection is only used while building
	  * and is released before returning.
	  */
	 public static DataStore_2 CreateTableDataStore(Element e,String parentTable,String Action,String GUID,boolean isMultiRow,int defaultRowCount,String HomeURL,User user,String templateid,int billType,int flowID,String action,String onCommissionURL)
	{
		DataStore_2 ds = null;
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			TimeMark tm = new TimeMark(true);
			tm.stamp("=====开始CreateTableDataStore");
			Element tableE = e.getElement("table");

			String cons = e.getAttributeValue("connection", "default");
			// autotrim defaults to true, so values are trimmed unless the datasource says
			// autotrim="false".
			boolean autoTrim = e.getAttributeValue("autotrim", true);

			// A datasource without a table element gets no DataStore and opens no connection.
			if (tableE == null) return null;

			String tablename = tableE.getAttributeValue("name", "");

			// The template id becomes an int for resource names. It only affects RBAC keys, not
			// any path.
			int templateID = FF.String2Int(templateid);

			String primaryKey = tableE.getAttributeValue("primarykey", "");

			String orderby = tableE.getAttributeValue("orderby", "").trim();

			// The "order by" prefix is added only when a value is given, so an empty attribute
			// leaves the select without ordering.
			if (!orderby.equals("")) orderby = " order by "+orderby;

			con = dbf.getConnection(cons);

			// A pool that hands out no connection gives a null DataStore. analyseDB stores that
			// null under the datasource name.
			if (con == null) return null;

			// CheckTable runs before the select so newly declared columns exist when the DataStore
			// reads the table layout.
			LoadFlowFormConfig.CheckTable(con,tablename, primaryKey, tableE, null);

			tm.stamp(tablename+"表结构检查完成");

			String sC = DBF.getConnectionDatabaseCharset(cons);
			String tC = DBF.getConnectionClientCharset(cons);
			int timeout = DBF.getConnectMaximumActiveTime(cons);
			// The select embeds the order clause, and setOrderBy below keeps the same text on the
			// DataStore.
			ds = DataStoreFactory.newDataStore(con,"select * from " + tablename + orderby,sC,tC,timeout);

			ds.setAutoTrim(autoTrim);

			ds.setOrderBy(orderby);

			tm.stamp(tablename+"　DataStore创建完成");

			// The pool name is stored on the DataStore, presumably so later saves from the client
			// use the same pool.
			ds.setDBPoolName(cons);

			Element[] es = tableE.getElements("column");
			
			for (int ei=0; ei<es.length;ei++)
			{
				Element ce = es[ei];

				// Names are lowercased and trimmed so they match the DataStore's column lookup and
				// the SQL built in CheckTable.
				String colname = ce.getAttributeValue("name", "").toLowerCase().trim();

				String collabel = ce.getAttributeValue("label", colname).toLowerCase().trim();

				String dv = ce.getAttributeValue("defaultvalue", "");

				String synchro = ce.getAttributeValue("synchro", "");

				boolean search = ce.getAttributeValue("search",false);

				boolean modifylog = ce.getAttributeValue("modifylog",false);

				boolean checknull = ce.getAttributeValue("checknull",false);

				// A column declared in XML but absent from the table gets no properties; it is
				// skipped silently.
				ColumnProperty CP = ds.getColumnProperty(colname);
				
				if (CP != null)
				{
					// A blank defaultvalue leaves the DataStore's own default in place.
					if (!dv.equals("")) CP.setDefaultValue(dv);

					CP.setColumnLabel(collabel);
					
					CP.setProperty("search",search);
					
					CP.setProperty("synchro",synchro);
					// search is stored as a boolean, while modifylog is stored as the text "true"
					// or "false".
					CP.setProperty("modifylog",String.valueOf(modifylog).toLowerCase());
					
					// checknull="true" registers an automatic check on the column through
					// addAutoCheck.
					if (checknull) ds.addAutoCheck(colname, 1, "","");	
				}
			}		
			
			tm.stamp(tablename+"　DataStore列属性初始化完成");

			// Computed and aggregate columns are created after the plain columns, so expressions
			// can refer to them.
			createComputer(ds,tableE);
			
			tm.stamp(tablename+"　DataStore创建计算列　完成");
			
			// Every table built by CheckTable has id as primary key. The row count is kept on that
			// column.
			ds.getColumnProperty("id").setProperty("defaultrowcount", new Integer(defaultRowCount));
			
			//有用户时，根据权限设置列属性
			if (user != null)
			{		
				// RBAC data is loaded per unit of the user, using the same connection.
				RBAC_cache rbac = RBAC_cache.getInstance(con, user.getUnit());
				String dsname = tablename;

				String unvisibleColumns = "";//根据模板类型，模板id，资源类型，数据源名称，列名，操作 列属性为不可见
				String editableColumns = "";
				String columnChecknullResName = "";
				String checknullColumns = "";
				// The column lists are fetched once per table and then matched per column inside
				// the loop.
				if (flowID > 0)
				{
					// Flow forms read three column lists once per table: hidden, editable and
					// must-fill columns. Role 0 is passed to getRoleResourceConfig.
					String columnVisibleResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname, "all-columns", action);
					
					int resID = rbac.rbacResourceName2Id(con, columnVisibleResName);
					unvisibleColumns = rbac.getRoleResourceConfig(0, resID);

					String columnEditableResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname, "all-columns", action);
					resID = rbac.rbacResourceName2Id(con, columnEditableResName);
					editableColumns = rbac.getRoleResourceConfig(0, resID);
					columnChecknullResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname, "all-columns", action);
					resID =  rbac.rbacResourceName2Id(con, columnChecknullResName);
					checknullColumns = rbac.getRoleResourceConfig(0, resID);
				}
				
				//处理每一列的属性,根据Action获取该用户对每一字段的权限
				boolean isBill = onCommissionURL.indexOf("bill_frame.jsp")>=0;
				// Rights are set on every column of the DataStore, including columns not declared
				// in db.xml.
				for (int i = 0; i < ds.getColumnCount(); i++)
				{
					ColumnProperty CP = ds.getColumnProperty(i);
					String colName = CP.getName();
					if (user != null)
					{
						//系统表单(flowID为0)按用户权限判断列的查看与编辑
						if (flowID == 0){
							// System forms check view and edit rights per column with fixed
							// actions "view" and "edit". The commission URL is passed only for
							// bill frames, and the bill operations are always passed.
							String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, tablename, colName, "view");
							CP.setProperty("column_visible", new Boolean(user.onCommission(resName,false,isBill?onCommissionURL:null,RBAC_Operation.$viewBill)));		

							resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN, tablename, colName, "edit");
							CP.setProperty("column_editable", new Boolean(user.onCommission(resName,false,isBill?onCommissionURL:null,RBAC_Operation.$editBill)));		
						}
						else{//不是系统表单，判断page视图
							// Each list is comma-delimited and must start and end with a comma,
							// because the name is wrapped in commas so "id" does not match inside
							// ",gguid,". A column missing from the list is visible but neither
							// editable nor checknull. Empty lists, which also occur for a negative
							// flowID, leave every column visible and none editable.
							CP.setProperty("column_visible", new Boolean(unvisibleColumns.indexOf("," + colName + ",") < 0));
							CP.setProperty("column_editable", new Boolean(editableColumns.indexOf("," + colName + ",") >= 0));
							CP.setProperty("column_checknull", new Boolean(checknullColumns.indexOf("," + colName + ",") >= 0));
							// A role-specific formula for the column is attached as column_formula
							// only when the configured text is not blank.
							String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA,tablename, colName, action);
							int resID = rbac.rbacResourceName2Id(con, resName);
							String formula = rbac.getRoleResourceConfig(0, resID);
							if (!formula.trim().equals("")) CP.setProperty("column_formula", formula);
						}
					}
				}
			}

			// "new" prepares blank rows. Single-row tables get one row; top-level multi-row tables
			// get defaultRowCount rows; child tables get none.
			if (Action.equals("new"))
			{
				// Every single-row table gets its row here, whether or not it has a parent.
				if (!isMultiRow)
				{
					ds.insertRow(0);
				}
				else
				{//如果不是子表
					// Child tables (non-empty parentTable) get no blank rows here.
					if (parentTable.equals(""))
					{
						// Notifications are switched off for the bulk insert and must be switched
						// back on afterwards, or later edits would not refresh aggregate and
						// computed columns.
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
					//暂停聚合及计算列通知，以便插入指定行数的行 
						for (int i = 0; i < defaultRowCount; i++)
							ds.insertRow(0);
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
					}
				}
			}
			
			// A row where only these columns hold values counts as empty.
			ds.setAsNoDataIfOnlySuchColumnsHoldData("id|gguid|inner_xh|wiseoalastmodifydate|wise_parent_id");
			// The default row count is also kept as a tag so the client can read it from the
			// DataStore.
			ds.setTag("defaultRowCount", defaultRowCount);
			
			if (Action.equals("edit") || Action.equals("view"))
			{
				// Single quotes are doubled so the GUID cannot end the SQL literal. A null GUID
				// becomes the text "null".
				ds.retrieve(" gguid='" + String.valueOf(GUID).replace("'", "''") + "'");
				// Multi-row top-level tables are padded; child tables keep exactly the rows
				// retrieved.
				if (isMultiRow)
				{
					if (parentTable.equals(""))
					{

						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(false);
						// Pads the rows from the retrieved count up to defaultRowCount. If the
						// retrieved count is already at or above it, nothing is added.
						for (int i = ds.getRowCount(); i < defaultRowCount; i++)
							ds.insertRow(9999999);
						ds.setNeedNotifyAggregateAndUnsureComputerInvalid(true);
						tm.stamp("insert  need ");
					}

				}
				else
				{
					// In edit and view, a single-row form always has one row, even when no record
					// matches.
					if (ds.getRowCount() == 0) ds.insertRow(0);
				}		
			}
			
			tm.stamp(tablename+"　创建完成 all over");
		}
		catch (Exception er)
		{
			// Errors are only logged. The caller gets the partly built DataStore, or null.
			FF.log(er.getMessage());
		}
		finally
		{
			// The connection is released even after an error. The returned DataStore does not hold
			// it.
			dbf.ReleaseConnection(con);
		}
		// Runs after the connection is released and also after a caught error.
		if (ds != null) ds.setRemoteFactoryURL(HomeURL);
		
		// May be null, or only partly configured after an error. CreateTableDataStore gives the
		// caller no other sign of failure.
		return ds;
	}
	 
	/**
	 * Makes a database table match a table element of db.xml. The layout probe, ALTER and CREATE
	 * statements all run on the given connection. Every exception is swallowed, so callers cannot
	 * tell whether the table was changed.
	 */
	public static void CheckTable(Connection con,String tablename,String primaryKey,Element tableE,Ilog log)
	{
		try
		{
			TimeMark tm = new TimeMark(true);
			tm.stamp("开始创建"+tablename+" datastore　来检查字段");

			// The layout is probed with a plain select. A table yielding no columns is treated as
			// missing, which also covers a select that fails.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select  *  from " + tablename);

			tm.stamp("创建"+tablename+" datastore 结束");
			// A table that yields no columns is taken as nonexistent and created. Otherwise only
			// missing columns are added, always nullable, and existing columns are never altered
			// or dropped.
			if (ds.getColumnCount() > 0)
			{
				ds = DataStoreFactory.newDataStore(con,"select * from " + tablename);

				Element[] es = tableE.getElements("column");
				for (int ei=0; ei<es.length;ei++)
				{
					Element e = es[ei];

					String colname = e.getAttributeValue("name", "");

					colname = colname.toLowerCase().trim();

					// A declared column is added only when col2Index cannot find its lowercase
					// name in the current layout.
					if (ds.col2Index(colname) < 0)
					{
						StringBuffer sql = new StringBuffer();
						sql.append("alter  table ").append(tablename).append("  add  ");
						sql.append(colname).append("  ");

						String colType = e.getAttributeValue("type", "");
						// The declared type goes through checkColType, so db.xml types are mapped
						// to the connected database's names.
						colType = checkColType(con, colType);
						sql.append(colType);
						sql.append("   null ");

						FF.log("为表"+tablename+"追加字段:"+sql);
						
						if (log != null) log.Tip("<br><span>为表"+tablename+"追加字段:</span><br><font color=green>"+sql+"</font>");
						// SafeExecute reports failures to the log and any Ilog but does not throw,
						// so one failed ALTER does not stop the next column.
						SafeExecute(con, sql.toString(), log);
					}
				}
			}
			else
			{
				// Pads every name with spaces, so "id,gguid" becomes " id , gguid  ". Line 307 can
				// then match " colname " as a whole word, and "id" does not match inside "pid".
				primaryKey = " "+primaryKey.replaceAll(",", " , ")+"  ";

				primaryKey = primaryKey.toLowerCase();

				StringBuffer sql = new StringBuffer();

				// Example with columns id and gguid, both varchar(40), and primarykey "id":
				// "create table t ( id  varchar(40)  not null ,gguid  varchar(40) null , primary
				// key ( id ))", with each type as mapped by checkColType.
				sql.append("create table ").append(tablename).append(" ( ");
				Element[] es = tableE.getElements("column");
				for (int ei=0; ei<es.length;ei++)
				{
					Element e = es[ei];

					String colname = e.getAttributeValue("name", "");

					colname = colname.toLowerCase().trim();

					sql.append(colname).append("  ");

					String colType = e.getAttributeValue("type", "");

					colType = checkColType(con, colType);

					sql.append(colType);

					// Membership is tested against the space-padded primaryKey list, so only exact
					// names listed in the primarykey attribute become not null.
					if (primaryKey.indexOf(" "+colname+" ") >= 0) sql.append("  not null ");
					else sql.append(" null ");

					sql.append(",");
				}

				// From here the primary key clause always names id. The primarykey attribute only
				// decides which columns are created not null.
				primaryKey = "id";

				// The primary key clause follows the last column's comma directly, which is why
				// the string does not end with a comma before ")" is added.
				if (!primaryKey.trim().equals("")) sql.append(" primary key ( ").append(primaryKey).append(" )");

				if (sql.toString().endsWith(",")) sql.deleteCharAt(sql.length() - 1);

				sql.append(")");
				
				FF.log("创建工作流表："+tablename);
				FF.log(sql);

				if (log != null)
				{
					log.Tip("<br><span>创建工作流数据表："+tablename+"</font>");
					log.Tip("<br><span> "+sql+" ");
				}
				SafeExecute(con, sql.toString(), log);

				// Every created table also gets an index on gguid, because form rows are retrieved
				// by gguid.
				String indexSQL = "create index  " + LoadFlowFormConfig.getFlowTableIndexName(con,tablename) + "   on  "+ tablename + " (  gguid )";
								
				if (log != null) log.Tip("<br><span>创建索引："+indexSQL+"</font>");

				SafeExecute(con, indexSQL, log);
			}

			tm.stamp(tablename+"检查结束");			
		}
		catch (Exception e){}
	}
	
	/**
	 * Maps a type from db.xml to the connected database's type name through
	 * DataAdapter.getMappedDataType. Any size or precision in parentheses is kept: "VARCHAR(50)"
	 * gives getMappedDataType("varchar") + "(50)".
	 */
	public static String checkColType(Connection con,String colType)
	{
		DataAdapter da = DataStoreFactory.createDataAdapter(con);
		
		String cold = "";

		// For "varchar(50)", only "varchar" is mapped and "(50)" is appended again. A "(" at
		// position 0 is not split off.
		int p = colType.indexOf("(");
		if (p > 0)
		{
			cold = colType.substring(p);
			colType = colType.substring(0, p);
		}

		// The base name is lowercased before mapping, so the map only needs lowercase keys.
		colType = colType.toLowerCase();
				
		colType = da.getMappedDataType(colType) + cold;
		
		return colType;
	}
	
	//Sybase下索引名称不超过30个字符，过长时使用随机名称并保存到配置中
	public static String getFlowTableIndexName(Connection con,String tableName)
	{
		// If the name is still too long, it is stored in wise_config under the table name, so
		// later calls reuse the same index name. A random name is retried until no database object
		// already has it.
		boolean isSybase = DBFunction.isSybase(con);

		// Example: "flow_main" gives "di_flow_main_gguid" (18 characters) on every database. On
		// Sybase a 25-character table name gives 34 characters, so "i_" plus the name (27
		// characters) is used. A 30-character name gives 32 even then, so a stored or random name
		// is used.
		String ret = "di_" + tableName + "_gguid";

		// Other databases always get the "di_<table>_gguid" form, whatever its length.
		if ( isSybase && ret.length() > 30)
		{
			ret = "i_" + tableName;
			if (ret.length() > 30)
			{
				String path = "索引名称->"+tableName;

				// The stored name is looked up first, so a table gets the same random name on
				// every run once one has been saved.
				ret = WiseScript.GetScript(con, "wise_config", path);
				
				if ( ret.length() == 0)
				{	
					// Random names are "di_FTI_gguid_" plus a number below 1000000000. The loop
					// tries again while FF.dbObjectNameExists reports the name taken.
					Random r = new Random();
					do{
						ret = "di_FTI_gguid_"+ r.nextInt(1000000000);
					}
					while (FF.dbObjectNameExists(con, ret));
					 
					WiseScript.SetScript(con, "wise_config", path, ret);
				}
			}
		}

		return ret;
	}
	
	/**
	 * Same as the four-argument form with no task to notify.
	 */
	public static void SafeExecute(Connection con,String sql,Ilog log)
	{
		SafeExecute(con, sql,log,null);
	}
	
	/**
	 * Runs one statement and reports a failure to the log, to the Ilog and to the task callback
	 * instead of throwing.
	 */
	public static void SafeExecute(Connection con,String sql,Ilog log,DalnerioTask task)
	{
		try
		{
			// Failures are reported but not thrown, so a failing statement does not stop the
			// statements that follow it.
			FF.SafeExecute(con, sql.toString());
		}
		catch (Exception e)
		{
			// A null message becomes the text "null" so the reported line is never missing its
			// reason.
			String t = e.getMessage();
			if (t==null) t ="null";

			FF.log(e.getMessage());
			
			if (log != null) log.Tip("语句"+sql+"执行发生意外："+t);
			if (task != null) task.callbackInfo("语句"+sql+"执行发生意外："+t);
		}
	}
	/**
	 * Loads a named drop-down list definition. Static item elements fill map in document order,
	 * and an optional sql element describes a query whose settings are copied into ddlbConfig and
	 * whose rows are added to map. The return value says whether the list should be cached. A
	 * missing definition returns false; an empty name throws.
	 */
	public static boolean getDDLBMap(HttpServletRequest request,int unit,String editstyle,LinkedHashMap map,JSONObject ddlbConfig,String filterWhere,boolean onlyGetDDLBConfig) throws Exception
	{
		boolean needCache = true;
		// A null ddlbConfig is replaced by a local object, so the caller does not see the
		// configuration in that case.
		if (ddlbConfig == null) ddlbConfig = new JSONObject();
			
		if (editstyle.equals("")) throw new Exception("必须指定列表名称"); 

		// The global level is read from System_BaseInfo.AppRoot, while getDDLBsystemLevelPath uses
		// the request's application path.
		String path = System_BaseInfo.AppRoot + "/globaleditstyle/ddlb";
		byte[] ui = readEditStyleFile(path, editstyle);
		String flowFormRoot = getFlowFormRoot();

		// Lookup order is the global directory, then the flow form root, then the unit's own
		// directory. The first non-empty file wins.
		if (ui.length == 0)
		{
			path = flowFormRoot+ "/editstyle/ddlb";
			ui = readEditStyleFile(path, editstyle);
		}

		//再查找本单位的列表定义
		if (ui.length == 0)
		{
			path = flowFormRoot+ "/"+unit+"/editstyle/ddlb";
			ui = readEditStyleFile(path, editstyle);
		}
		
		// A name absent at all three levels gives an empty map and false, so nothing is cached.
		if (ui.length == 0)
		{
			FF.log(editstyle+"不存在 ");
			return false;
		}

		DBF dbf = DBF.getInstance();
		Connection con = null;

		TimeMark tm = new TimeMark(false);
		try
		{
			tm.stamp("开始构建列表："+editstyle);
			KXML xml = KXML.newInstance(ui);

			Document document = new Document();
			document.parse(xml);

			Element root = document.getRootElement();

			// item elements carry data and show attributes, which become the map's key and value
			// without trimming.
			Element[] dsc = root.getElements("item");

			// In config-only mode the static items are not copied either.
			if (!onlyGetDDLBConfig)
			{
				for (int ei=0;ei<dsc.length;ei++)
				{
					Element e = dsc[ei];
					map.put(e.getAttributeValue("data", ""), e.getAttributeValue("show", ""));
				}
			}
			
			// Without an sql element the list is static: map holds only the items and needCache
			// stays true.
			Element sqlE = document.getRootElement().getElement("sql");
			if (sqlE!= null)
			{
				// needcache is read from the root element, not from the sql element.
				String s_needCache = root.getAttributeValue("needcache", "false");
				
				String dataSource = sqlE.getAttributeValue("datasource", "default");
				String dataCol = sqlE.getAttributeValue("data", "");
				String showCol = sqlE.getAttributeValue("show", "");
				String filterBy = sqlE.getAttributeValue("filterby", "");
				String sql = sqlE.getText();

				//如果只返回配置信息，就直接返回，不再分析SQL了
				ddlbConfig.put("ddlbtype", "sql");
				ddlbConfig.put("datasource", dataSource);
				ddlbConfig.put("sql", sql);
				ddlbConfig.put("datacol", dataCol);
				ddlbConfig.put("showcol", showCol);
				ddlbConfig.put("filterby", filterBy);

				// In config-only mode, static items are not put into the map and the SQL is never
				// run.
				if (onlyGetDDLBConfig) return false;

				// The script data source runs no query here and is never cached.
				if (dataSource.equals("script"))
					needCache = false;
				else{
					// The sql element's datasource names the pool; the default is "default".
					con = dbf.getConnection(dataSource);

					String sC = DBF.getConnectionDatabaseCharset(dataSource);
					String tC = DBF.getConnectionClientCharset(dataSource);
					int timeout = DBF.getConnectMaximumActiveTime(dataSource);
					// sourcecharset and tocharset on the sql element override the pool's charset
					// settings.
					DataStore_2 ds = DataStoreFactory.newDataStore(con,sql,sqlE.getAttributeValue("sourcecharset",sC),sqlE.getAttributeValue("tocharset",tC),timeout);
					// filterWhere becomes the retrieve condition, so filtered lists depend on the
					// caller's filter. The value is still cached under the bare editstyle name
					// when needCache is true.
					ds.retrieve(filterWhere);

					for (int i=0; i< ds.getRowCount();i++)
					{
						String k = ds.getString(i, dataCol);
						String v = ds.getString(i, showCol);

						if (v.equals(""))
						{
							v = "";
						}

						// SQL rows are added after the static items. A row whose key equals an
						// item's key replaces that value but keeps the item's position.
						map.put(k.trim(),v.trim());
					}

					// The attribute defaults to "false", so it is empty only when it is present
					// but blank. In that case the list is cached only above 2000 entries.
					if (s_needCache.equals(""))
						needCache =( (map.size()>2000)?true:false);
					else
						needCache = Boolean.valueOf(s_needCache);
				}
			}						
		}
		catch(Exception e)
		{
			// Any parse or query error is printed and needCache keeps its value, which is true
			// unless set otherwise. A broken file can therefore return true with an empty or
			// partial map.
			e.printStackTrace();
		}
		finally
		{
			tm.stamp("构建列表完成："+editstyle);
			dbf.ReleaseConnection(con);
		}

		// The connection, if any, is released in finally before this value is returned.
		return needCache;
	}

	/**
	 * Reads "<editstyle>.xml" from the given directory. It returns an empty array when the
	 * canonical check fails or canonicalization throws.
	 */
	private static byte[] readEditStyleFile(String path, String editstyle)
	{
		try
		{
			File base = new File(path);
			String basePath = base.getCanonicalPath();
			// Canonical paths resolve "..", "." and symbolic links, so the comparison below sees
			// the real location.
			String filePath = new File(base, editstyle + ".xml").getCanonicalPath();
			// The canonical file path must lie inside the canonical base directory. An editstyle
			// such as "../x" resolves outside it and returns an empty array, which callers treat
			// as "not found". The trailing separator stops a sibling directory like ".../ddlb2"
			// from passing as ".../ddlb".
			if (!filePath.startsWith(basePath + File.separator)) return new byte[0];
		}
		catch (IOException e)
		{
			return new byte[0];
		}
		// The file is read through the original path string, not the canonical one checked above.
		return FF.readBytesFromFile(path+"/"+editstyle+".xml");
	}
	


    /**
     * Builds the DataStore for one sql datasource. GUID placeholders are replaced in the query,
     * the DataStore is made updatable when a primary key is given, labels and group flags are
     * applied, computed columns are added, column rights are set for a user, and rows are
     * retrieved only when autoretrieve is "true".
     */
    public static  DataStore_2 CreateSqlDataStore(Element   e ,String GUID, String HomeURL ,
                                                     User user , String templateid , int billType , int flowID , String action , String onCommissionURL){
        DataStore_2 ds=null;
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        try{
            TimeMark tm = new TimeMark(true);
            int templateID = FF.String2Int(   templateid);
            Element sqle = e.getElement("sql");
            // Without an sql element no connection is opened and null is returned.
            if (   sqle== null ) return null;
            String sql = sqle.getText();
            // Both @guid@ and @GUID@ are replaced with the work's GUID; other spellings are left
            // in the SQL.
            sql = sql.replaceAll("@guid@" ,GUID);
            sql = sql.replaceAll("@GUID@" ,GUID);
            String cons =  e.getAttributeValue("connection","default");
            tm.stamp("=====开始CreateSQLDataStore , cons="+cons);
            String dsn = e.getAttributeValue("name","");
            boolean autoTrim= e.getAttributeValue("autotrim",true);
            // Without a primarykey attribute the DataStore is read-only for saving.
            String pk = e.getAttributeValue("primarykey","").trim();
            String table = e.getAttributeValue("table","").trim();
            // Without a table attribute, updates target a table named like the datasource.
            if(table.equals("")) table=dsn;

            con   = dbf.getConnection(cons);
            // A pool that hands out no connection yields null, and analyseDB stores that null.
            if (   con==null  ){
                return  null;
            }
            String sC = DBF.getConnectionDatabaseCharset(cons);
            String  tC = DBF.getConnectionClientCharset(cons);
            int timeout = DBF.getConnectMaximumActiveTime(cons);
            long l1 = System.currentTimeMillis();
            // FF.removeInvalidCharOfSQL cleans the SQL before the DataStore is created;
            // getSQLFromTemplate applies the same cleaning.
            sql = FF.removeInvalidCharOfSQL(   sql);
            ds =DataStoreFactory.newDataStore( con, sql, sC, tC,timeout );

            ds.setDBPoolName(cons);

            ds.setAutoTrim(autoTrim);
            // The primary key serves both as key column and where column for generated updates,
            // with "*" as the updatable column list.
            if (  ! pk.equals("")){
                ds.setUpdateProperty(table, pk,"*",pk);
            }
            tm.stamp(" sql  DataStore 创建成功："+sql);
            long l2 = System.currentTimeMillis() ;

            // Unlike table datasources, only label and the group/aggregate flags are read here;
            // defaultvalue, search and checknull are ignored.
            Element [] es = e.getElements("column");
            for (int ei=0;ei<es.length;ei++){
                Element ce = es[ei];
                String colname = ce.getAttributeValue("name","").toLowerCase().trim();
                String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
                ColumnProperty CP=  ds.getColumnProperty(colname);
                if (   CP!= null){
                    CP.setColumnLabel(collabel);
                    CP.setProperty("usedAsGroupCol", ce.getAttributeValue("usedAsGroupCol", false));
                    CP.setProperty("usedAsAggregateCol", ce.getAttributeValue("usedAsAggregateCol", false));
                }
            }
            tm.stamp("开始创建计算列");
            // Computed columns use the same computer elements and rules as table datasources.
            createComputer(   ds,  e);


            // The attribute is kept as text and compared case-insensitively at the end.
            String autoRetrieve =  e.getAttributeValue("autoretrieve", "false");
            if ( user!= null){
                RBAC_cache rbac = RBAC_cache.getInstance(con, user.getUnit());

                int resID = 0;
                 String unvisibleColumns ="";
                String editableColumns ="";
                String columnChecknullResName="";
                 // Flow forms read hidden and editable column lists by datasource name. There is
                 // no must-fill or formula handling here. With flowID < 0 both lists stay empty,
                 // so every column is visible and none editable.
                 if ( flowID >0){
                     String columnVisibleResName= RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW ,  dsn,"all-columns",action);
                     resID = rbac.rbacResourceName2Id(con , columnVisibleResName);
                     unvisibleColumns = rbac.getRoleResourceConfig(0 , resID);

                     String columnEditableResName= RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT ,  dsn,"all-columns",action);
                     resID = rbac.rbacResourceName2Id(con , columnEditableResName);
                     editableColumns = rbac.getRoleResourceConfig(0 , resID);
                }
                // Bill frames pass $viewBill and $editBill. Other forms pass 0 and still send the
                // commission URL, which differs from CreateTableDataStore.
                boolean isBill = (onCommissionURL.indexOf("bill_frame.jsp")>=0);
                 for (int i=0;i<ds.getColumnCount();i++){
                     ColumnProperty CP=  ds.getColumnProperty(i);
                     String colName = CP.getName();
                     // System forms check each column's view and edit rights through onCommission.
                     if ( flowID ==0){
                         String resName = RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN ,  dsn,colName,"view");
                          CP.setProperty( "column_visible",new Boolean(user.onCommission(resName,false,onCommissionURL,isBill?RBAC_Operation.$viewBill:0)));
                         resName = RBAC_cache.buildTemplateResourceName(templateID,  billType , flowID, RBAC_cache.RESOURCE_TYPE_COLUMN ,  dsn,colName,"edit");
                         CP.setProperty( "column_editable",new Boolean(user.onCommission(resName,false,onCommissionURL,isBill?RBAC_Operation.$editBill:0)));
                     }
                     else{
                          // Names are wrapped in commas for matching, so the lists must be
                          // comma-delimited with leading and trailing commas, as in
                          // CreateTableDataStore.
                          CP.setProperty( "column_visible", new Boolean(  unvisibleColumns.indexOf("," + colName +",")<0   ));
                          CP.setProperty( "column_editable", new Boolean(   editableColumns.indexOf("," + colName +",")>=0  ));
                      }
                 }
            }
            tm.stamp("开始检索数据");
            // Without autoretrieve the client gets an empty DataStore and must retrieve itself.
            if (   autoRetrieve.equalsIgnoreCase("true")){
                ds.retrieve();
                tm.stamp( " 结果集是自动检索");
            }
            tm.stamp( " sql DataStore 结束　");
        }catch(Exception err){
            err.printStackTrace();
            FF.log(err.getMessage());
        } finally{
            dbf.ReleaseConnection(con);
        }
        // HomeURL is set after the connection is released, and also on a DataStore left after an
        // error.
        if (   ds != null)
            ds.setRemoteFactoryURL(HomeURL);
        return ds;
    }

    /**
     * Adds every computer element of a datasource or table element as a computed or aggregate
     * column. Any aggregate type other than sum, max, min or avg creates nothing.
     */
    public static void createComputer(DataStore_2 ds,  Element e){

         Element [] cs = e.getElements("computer");
         for (int ei=0;ei<cs.length;ei++){
             Element ce = cs[ei];
             String colname = ce.getAttributeValue("name","").toLowerCase().trim();
             String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
             String expression = ce.getAttributeValue("expression","");
             String fillback = ce.getAttributeValue("fillback","").toLowerCase().trim();
             String aggregatetype = ce.getAttributeValue("aggregatetype","").toLowerCase().trim();
             //无聚合类型时建普通计算列，否则按 sum/max/min/avg 建聚合列
             if (   aggregatetype.equals("")  ){
                 ds.createComputer(   colname,expression);
            }
            // sum, max, min and avg map to aggregate codes 0, 6, 7 and 8 of createAggregate, each
            // with an expression and no grouping argument beyond 0.
            if (   aggregatetype.equals("sum")  ){
                 ds.createAggregate(0,0, colname,expression);
            }
             if ( aggregatetype.equals("max")  ){
                 ds.createAggregate(6,0, colname,expression);
            }
             if ( aggregatetype.equals("min")  ){
                 ds.createAggregate(7,0, colname,expression);
            }
             if ( aggregatetype.equals("avg")  ){
                 ds.createAggregate(8,0, colname,expression);
            }
             // When the column could not be created, getColumnProperty finds nothing and the
             // properties are skipped.
             ColumnProperty CP=  ds.getColumnProperty(colname);
             if (   CP!= null){
                 CP.setColumnLabel(collabel);
                 CP.setProperty("search", Boolean.FALSE);
                 CP.setProperty("modifylog", Boolean.FALSE);
                 // fillback names a real column that receives the computed value. inner_c_xh fills
                 // inner_xh this way.
                 CP.setFillBack(  fillback);
                 CP.setProperty("usedAsGroupCol", ce.getAttributeValue("usedAsGroupCol", false));
                CP.setProperty("usedAsAggregateCol", ce.getAttributeValue("usedAsAggregateCol", false));
            }
        }
     }
   
  
   
   

 /**
  * Saves the five designer files of a template, after a backup for form templates. It then runs
  * DBConfigAnalyse one second later on a background timer. For "form" templates it also writes a
  * sign file listing the flows that use the template.
  */
 public RPCParameter Save(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
    HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
     DBF dbf = DBF.getInstance();
     Connection con=null;
     try{
         con   = dbf.getConnection( );
         String templateid = param.get("templateid","");
         String ttype = param.get("ttype","");
         // The flow listing only runs for ttype "form".
         if (    ttype.equals("form")  ){
                // The template id goes through String2Int, so only an integer reaches the SQL. The
                // left join gives one row per flow of type 2 using this template.
                DataStore_2 ds =   DataStoreFactory.newDataStore(   con,   "SELECT a.name as flowname , b.name as templatename , b.id FROM oa_workbook_template b left join oa_flow a  on ( a.ttype=2 and a.template_id =b.id  ) where b.id="+  FF.String2Int(templateid)  );
                ds.retrieve();
                StringBuffer sb = new StringBuffer(1024);
                // With no template row the sign file text is empty.
                if (   ds.getRowCount()>0)
                 {
                    sb.append(    templateid+"[" +ds.getString(0, "templatename")+"]用于");
                }
               // Each row adds one bracketed flow name after the template id and name.
               for (int i=0;i<ds.getRowCount();i++){
                   sb.append( "[" +ds.getString(i,  "flowname") +"]") ;
                }
                // The sign file is written in the unit's directory under the flow-form root.
                FF.makeSignFile(getFlowFormRoot() +"/"+user.getUnit(),  sb.toString());

         }
                String path = getTemplatePath(user.getUnit(),templateid,ttype);
                // Only the FORM type is backed up before overwrite; other types are overwritten
                // directly.
                if (   ttype.equals(MyFile.FORM  ) ){
                    backSomeOneFlowForm(path,user.getUnit(),templateid);
                }
                // Each value is cast to String, so every one of the five parameters must be sent
                // as text.
                FF.SaveToFile(     path, "ui.xml" , ( String)param.get( "ui")  );
                FF.SaveToFile(   path   ,   "bind.xml"  , ( String)param.get("bind")  );
                FF.SaveToFile(    path   , "brick.xml"  , ( String)param.get("brick")  );
                FF.SaveToFile(    path   , "cellclick.xml"  , ( String)param.get("cellclick")  );
                FF.SaveToFile(    path   , "editstyle.xml"  , ( String)param.get("editstyle")  );
                // Final copies are needed because the TimerTask runs after this method returns.
                final String final_path = path;
                final int   final_unit = user.getUnit();
                final  String  final_template = templateid;
                // Each save creates its own daemon Timer for one run. The 1000 ms delay gives the
                // files time to be written before analysis.
                java.util.Timer  timer = new java.util.Timer( true);
                    timer.schedule(new java.util.TimerTask(){
                        public void run(){
                            DBConfigAnalyse.analyse(  final_path  ,  final_unit , final_template);
                        }
                        } ,1000);              //等待1秒钟之后才执行。
          ret.Success   =true;
      }
      catch(Exception e){
         ret.Success   =false;
         ret.ErrorText  = e.getMessage();
          return   ret;
      }
     finally{
         dbf.ReleaseConnection(   con);
     }
  return   ret;
 }


    
   
    /**
     * Copies a template directory to a timestamped backup folder:
     * "<FileRoot>/flowform_backup/flowform<subpath>/<unit>/<templateid>/<yyyyMMddHHmmss>". Copy
     * errors are ignored, so a failed backup does not stop the save that follows.
     */
    public static void backSomeOneFlowForm(String fromPath, int unit , String templateid){
       String toPath = System_BaseInfo.GetFileRoot() +"/flowform_backup/flowform"+ System_BaseInfo.GetFlowFormSubPath()+"/"+unit +"/"+templateid+"/"+
               FF.Get_yyyyMMddHHmmss_noDotFormatedString( new Date());
        // The target directory is created first. DirCopyUtil.copy then fills it.
        FF.MkDirs(toPath);
        try{
            // Both paths go through Encoding.FileName4ReadWrite before File objects are made.
            DirCopyUtil .copy(new File(   Encoding.FileName4ReadWrite(fromPath)), new File(   Encoding.FileName4ReadWrite(toPath)));
        }catch(Exception e){
        }

    }

 /**
  * Writes only db.xml, with no backup and no analysis run.
  */
 public RPCParameter SaveDBConfig(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
     HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
    try{
        String templateid = param.get("templateid","");
         String ttype = param.get("ttype","form");
         String path = getTemplatePath(user.getUnit(),templateid,ttype);
         FF.SaveToFile(     path, "db.xml" , ( String)param.get( "db")  );
          ret.Success   =true;
      }
    catch(Exception e){
        ret.Success =false;
        ret.ErrorText  = e.getMessage();
      }
  return   ret;
 }

     /**
      * Writes only script.js, with no backup.
      */
     public RPCParameter SaveScript(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
     HttpServletRequest  request = (HttpServletRequest) param.request();
     User user = User.getUserFromRequest(request);
    try{
        String templateid = param.get("templateid","");
         String ttype = param.get("ttype","form");
         String path = getTemplatePath(user.getUnit(),templateid,ttype);
            FF.SaveToFile(     path, "script.js" , ( String)param.get( "script")  );
          ret.Success   =true;
      }
    catch(Exception e){
        ret.Success =false;
        ret.ErrorText  = e.getMessage();
      }
  return   ret;
 }

  /**
   * System-level list directory under the application's real path.
   */
  public static String getDDLBsystemLevelPath(HttpServletRequest  request ){
      return FF.GetAppRootRealPath(request) +"/globaleditstyle/ddlb";
  }

  /**
   * Application-level list directory under the flow-form root; the request is not used.
   */
  public static String getDDLBappLevelPath(HttpServletRequest   request   ){
      return getFlowFormRoot()+"/editstyle/ddlb";
  }

  /**
   * Unit-level list directory, the last one searched by getDDLBMap.
   */
  public static String getDDLBunitLevelPath(HttpServletRequest  request, int unit){
      return getFlowFormRoot()+"/"+unit+"/editstyle/ddlb";
  }

  /**
   * Adds every .xml file in a directory to ddlbNames as name without extension mapped to the
   * directory. A missing directory leaves the map unchanged. A name found again at a later level
   * replaces the earlier directory.
   */
  public static TreeMap getDDLBs( String path , TreeMap ddlbNames){
    File ff = new File(path);
    String [] files = ff.list();
    if (   files == null   )
        return ddlbNames;
    for (int i=0;i< files.length;i++){
        String s = files[i];
        // FileName4Show converts the stored file name before the ".xml" test and the trim.
        s = Encoding.FileName4Show(s);
        if (   s.endsWith(".xml")    ){
            s = s.substring(0, s.length()-4);
            ddlbNames.put(s , Encoding.FileName4Show(path));
        }
    }
     return ddlbNames;
  }

  /**
   * Returns the names of all drop-down lists as HTML option elements, optionally filtered.
   */
  public RPCParameter LoadDBLBNameList(RPCParameter param){
     RPCParameter   ret =new RPCParameter();
      HttpServletRequest  request = (HttpServletRequest) param.request();
      User user = User.getUserFromRequest(request);
      String  filter = param.get("filter","");
      ret.Success=true;
      ret.put("ddlbnamelist" , LoadDBLBNameList(request,  filter,user.getUnit()));
      return   ret;
  }

  /**
   * Overload with no filter.
   */
  public static   String LoadDBLBNameList(     HttpServletRequest  request,  int unit){
      return LoadDBLBNameList(   request ,  "",unit);
  }
  /**
   * Gathers names from the system, application and unit levels, sorted by ChineseComparator, and
   * returns "<option value='x'>x</option>" for each name containing the filter. Any exception
   * gives an empty string.
   */
  public static   String LoadDBLBNameList(  HttpServletRequest  request, String filter,int unit){

    try{
        // The sorted map removes duplicates, so a name present at several levels appears once.
        TreeMap   ddlbNames= new TreeMap(new ChineseComparator());         //排序
           String path = getDDLBsystemLevelPath(request);
            getDDLBs( path , ddlbNames);
            path = getDDLBappLevelPath(request);
            getDDLBs( path , ddlbNames);
            path = getDDLBunitLevelPath(request,  unit);
            getDDLBs( path , ddlbNames);
              StringBuffer sb = new StringBuffer(1024);
            if (   ddlbNames.size()==0)
                return "";
              for (Iterator it = ddlbNames.keySet().iterator(); it.hasNext();  ){
                 String s = (String)it.next();
                 // The filter is a case-sensitive substring test; an empty filter keeps every
                 // name.
                 if (    filter.length()>0 && s.indexOf(   filter)<0)
                     continue;
                sb.append("<option  value='"+s+"'>"+s+"</option>");
            }
          return  sb.toString();
    }catch (Exception e){  }
      return "";
  }

   /**
    * Converts "12;Leader,15" into numbered XML-like tags for existing users, followed by a count
    * tag. Each entry gives id, full name with an optional note, and work state. Returns the empty
    * string when no listed user exists.
    */
   public static String GetUserNameAndState(Connection con,String userids ){
        int n=0;
        StringTokenizer stk = new StringTokenizer(userids,",");
        StringBuffer sb = new StringBuffer(1024);
         while ( stk.hasMoreElements() ){
                String s = stk.nextToken().trim();
                if (   s.equals("")   )
                    continue;
                // "; " is appended before splitting, so ss[1] always exists: "15" becomes "15; ",
                // giving id 15 and a blank note; "12;Leader" gives note "<br>【Leader】".
                s+="; ";
                String [] ss = s.split(";");
                String info = ss[1].trim();
                if (! info.equals(""))  info= "<br>【" + info+"】";
                String t = ss[0];
                // The id is parsed through Double, so "12.0" is accepted. Text such as "abc"
                // throws, failing the whole call.
                int userid   = new Double(ss[0]).intValue();
                // Unknown user ids are skipped without consuming a number, so tags stay
                // consecutive.
                if (   ! User.ExistsUser(con,  userid))
                    continue;
                n++;
                sb.append("<id"+n+">"+ userid +"</id"+n+">");
                sb.append("<name"+n+">"+User.UserID2FullName(userid)+info +"</name"+n+">");
                sb.append("<state"+n+">"+User.GetWorkState(   con,userid)+"</state"+n+">");
        }
     // The count tag is built but dropped when n is 0, because the empty string is returned
     // instead.
     sb.append("<count>"+  n +"</count>");
    if (   n==0)
        return "";
      return sb.toString();
    }


     public RPCParameter GetUserNameAndState(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        HttpServletRequest  request = (HttpServletRequest) param.request();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        User user = User.getUserFromRequest(request);
        int unit = user.getUnit();
        try{
            con   = dbf.getConnection();
            String  userids = param.get("userids","");
            String s =GetUserNameAndState(  con ,userids );
            ret.put("ret",s);
            ret.Success=true;
         } catch(Exception e){
            ret.Success =false;
            FF.log(e.getMessage());
            ret.ErrorText  = e.getMessage();
            return   ret;
         } finally{
             dbf.ReleaseConnection(con);
         }
     return   ret;
    }
     
      /**
       * Returns id, name, showname and ssoname for the listed user ids, ordered by showname.
       */
      public RPCParameter   GetUserInfo(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        HttpServletRequest  request = (HttpServletRequest) param.request();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        User user = User.getUserFromRequest(request);
        int unit = user.getUnit();
        try{
            con   = dbf.getConnection();
             ArrayList idlist  = (ArrayList)param.get(  "idlist");
             // The list starts with -1, so an empty id list still gives valid SQL "in (-1)". Each
             // element must be an Integer or the cast throws.
             String ids="-1";
             for (int ii=0;ii<idlist.size();ii++){
                 Integer id  = (Integer) idlist.get(ii);
                 ids+="," +id.toString();
             }
             DataStore_2 ds = DataStoreFactory.newDataStore( con, "select id, name , showname , ssoname from news_user where id in ("+ ids  +") order by showname asc");
             ds.retrieve();
             ArrayList  uilist = new ArrayList();
             for (int i=0;i<ds.getRowCount();i++){
                   UserInfo ui = new UserInfo();
                   ui.id = ds.getInt(i,"id");
                   ui.name   = ds.getString(i,"name");
                   ui.showname = ds.getString(i ,"showname");
                   ui.ssoname = ds.getString(i ,"ssoname");
                   uilist.add(ui);
            }
             ret.put("list",uilist);
            ret.Success=true;
            return ret;
        } catch(Exception e){
            ret.Success =false;
            FF.log(e.getMessage());
            ret.ErrorText  = e.getMessage();
            return   ret;
         } finally{
             dbf.ReleaseConnection(con);
         }
    }

       /**
        * Returns the distinct values of one column for rows whose gguid belongs to an active work
        * (state 0) of the flow of the given process. Values are read as ints.
        */
       public RPCParameter   getAlreadyPGList(RPCParameter param){
        RPCParameter   ret =new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection   con=null;
        try{
            String processGuid  = param.get(  "ProcessGUID","");
            String table =  param.get("table","");
            String col =  param.get("col","");
            // Table and column names are checked with isSqlIdentifier because they are placed into
            // the SQL unquoted. Only the table name may contain a dot.
            if (   !isSqlIdentifier(table, true) || !isSqlIdentifier(col, false) ){
                throw new IllegalArgumentException("invalid table or column name");
            }
               con   = dbf.getConnection();

                // The process GUID has its single quotes doubled before it goes into the SQL
                // literal.
                DataStore_2 ds = DataStoreFactory.newDataStore( con, "select  distinct  "+  col+"  from  "+ table +
                    " ,  oa_mywork    "+
                    " where  oa_mywork.state=0 and  oa_mywork.guid= "+table+".gguid  and "+
                    " oa_mywork.flowid = ( select flowid from oa_mywork_process where guid='" + processGuid.replace("'", "''") +"' ) "+
                    " " );
                 ds.retrieve();
                 ArrayList idlist = new ArrayList();
                 for (int i=0;i<ds.getRowCount();i++){
                    int hcfzrid  = ds.getInt(i,col);
                     idlist.add(new Integer(hcfzrid));
                }
                 ret.put("list",idlist);
                 ret.Success=true;
                 return ret;
            } catch(Exception e){
                 ret.Success =false;
                 FF.log(e.getMessage());
                ret.ErrorText  = e.getMessage();
                return   ret;
            } finally{
                dbf.ReleaseConnection(con);
            }
          
    }

    /**
     * Accepts only letters, digits, "_" and "$", plus single dots between name parts when allowDot
     * is true. "db.tbl" passes; ".tbl", "a..b", "a." and "a b" fail. Character.isLetterOrDigit
     * also accepts non-ASCII letters.
     */
    private static boolean isSqlIdentifier(String name, boolean allowDot){
        if (   name == null || name.length()==0 ) return false;
        for (int i=0;i<name.length();i++){
            char c = name.charAt(i);
            if (   Character.isLetterOrDigit(c) || c=='_' || c=='$' ) continue;
            if (   allowDot && c=='.' && i>0 && i<name.length()-1 && name.charAt(i-1)!='.' ) continue;
            return false;
        }
        return true;
    }






	//取得连接后交给带request的CreateWork处理
	public RPCParameter CreateWork(RPCParameter p)
	{
		// The connection opened here is passed to the static CreateWork and released here, so the
		// static method must not release it.
		RPCParameter r = new RPCParameter();
		
		HttpServletRequest request = (HttpServletRequest)p.request(); //直接读取当前客户端的request
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			r = CreateWork(request,p, con);
		}
		catch(Exception e)
		{
			r.Success = false;
			r.ErrorText = e.getMessage();
			return r;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	   
		return r;
	}
	
	//用datastore检索数据，并把第一行指定列的数据存成图片文件
	public RPCParameter exportDataToImage(RPCParameter p)
	{
		// Writes one column of the first result row to an image file. The parent directory is
		// created when needed, and a failed export reports the DataStore's error.
		RPCParameter r = new RPCParameter();

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			String dsn = p.get("dsn","");
			String sql = p.get("sql","");
			String col = p.get("col",""); //定义列

			String fileName = p.get("filename","");
			
			con = dbf.getConnection(dsn);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Only one row is read, so a multi-row query costs no more than its first row.
			ds.setOnceRetrieveCount(1); //只读取一行
			ds.retrieve();
			
			
			// Both separators are checked, so "C:\out\a.jpg" and "/out/a.jpg" give "C:\out" and
			// "/out".
			int p1 = fileName.lastIndexOf("\\");
			int p2 = fileName.lastIndexOf("/");
			int pos = Math.max(p1, p2);
			
			// A separator at position 0, as in "/a.jpg", creates no directory.
			if(pos > 0)
			{ //将文件所在的目录创建出来
				String dir = fileName.substring(0,pos);
				FF.MkDirs(dir);
			}
			
			// Row 0 is always exported. With no rows the DataStore reports an error and the call
			// fails.
			if(ds.exportToImage(0, col, fileName))
			{
				
			}
			else
			{
				throw new Exception(ds.getError().getMessage());
			}

			r.Success = true;
		}
		catch(Exception e)
		{
			r.Success = false;
			r.ErrorText = e.getMessage();
			return r;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	   
		return r;
	}	 	
	
	/**
	 * Text export through exportDataToFlatFile.
	 */
	public RPCParameter exportDataToTxtFile(RPCParameter p)
	{
	  return	exportDataToFlatFile(p,"txt");
	}

	/**
	 * XML export through exportDataToFlatFile.
	 */
	public RPCParameter exportDataToXmlFile(RPCParameter p)
	{
	  return	exportDataToFlatFile(p,"xml");
	}
	
	
	/**
	 * Retrieves a query in full and saves it as text ("txt") or XML ("xml"). Any other type writes
	 * nothing and still succeeds.
	 */
	public RPCParameter exportDataToFlatFile(RPCParameter p, String type)
	{
		RPCParameter r = new RPCParameter();

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			String dsn = p.get("dsn","");
			String sql = p.get("sql","");
			String fileName = p.get("filename","");
			
			con = dbf.getConnection(dsn);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			
			
			int p1 = fileName.lastIndexOf("\\");
			int p2 = fileName.lastIndexOf("/");
			int pos = Math.max(p1, p2);
			
			if(pos > 0)
			{ //将文件所在的目录创建出来
				String dir = fileName.substring(0,pos);
				FF.MkDirs(dir);
			}
			
			// ok starts true, so only a failing save turns into an error.
			boolean ok = true;
			
			if(type.equals("txt"))
			{
				ok = ds.saveAsTxt(fileName);
			}
			
			if(type.equals("xml"))
			{
				ok = ds.saveAsXML(fileName);
			}			
			
			// The DataStore's error message becomes the exception text.
			if(ok)
			{
				
			}
			else
			{
				throw new Exception(ds.getError().getMessage());
			}

			r.Success = true;
		}
		catch(Exception e)
		{
			r.Success = false;
			r.ErrorText = e.getMessage();
			return r;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	   
		return r;
	}	

	

	/**
	 * Exports a table through the static exportTable. Success is true even when the returned JSON
	 * reports a failure, so the caller must read returnValue.
	 */
	public RPCParameter exportTable(RPCParameter p)
	{
		RPCParameter r = new RPCParameter();

		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			String dsn = p.get("dsn","");
			String table = p.get("table","");
			String path = p.get("path","");
			String pk = p.get("primarykey","");
			String logFile = p.get("logfile","");
			String where = p.get("where","");
			boolean forceToLower = p.get("forcetolower",false);
			
			// The static exportTable builds "select * from <table>" plus the where clause and uses
			// the default chunk size of 2000.
			String exportRet = exportTable(dsn,path,table,pk,where, forceToLower ,logFile);
			
			r.Success = true;
			r.put("returnValue", exportRet);
		}
		catch(Exception e)
		{
			r.Success = false;
			r.ErrorText = e.getMessage();
			return r;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	   
		return r;
	}
	
	/**
	 * Exports a query with chunk size, per-chunk time limit, sleep between chunks and column
	 * redefinitions. returnValue holds the JSON result; Success is set whatever that JSON says.
	 */
	public RPCParameter exportData(RPCParameter p)
	{
		RPCParameter r = new RPCParameter();

		DBF.getInstance();

		try
		{
			String dsn = p.get("dsn","");
			String newTableName = p.get("table","");
			String sql = p.get("sql","");
			String path = p.get("path","");
			String pk = p.get("primarykey","");
			String logFile = p.get("logfile","");
			
			String columndefine = p.get("columndefine",""); //列重设定
			
			boolean forceToLower = p.get("forcetolower",false);
			
			// Rows per chunk default to 2000; each chunk becomes one XML file.
			int rowCountOnce = p.get("rowcountonce", 2000);
			
			int timeoutOnce = p.get("timeoutonce", 0);//每次检索的限时（毫秒）
			int sleepOnce   = p.get("sleeponce", 0);//每次检索后的休息时间（毫秒）

			
			// Passes no Ilog and no task, so progress goes only to the log file or the server log.
			String exportRet = exportData(dsn,path ,sql,newTableName,pk, forceToLower ,logFile, null, rowCountOnce,timeoutOnce,sleepOnce,columndefine,null);
			
			r.Success = true;
			r.put("returnValue", exportRet);
		}
		catch(Exception e)
		{
			r.Success = false;
			r.ErrorText = e.getMessage();
			return r;
		}
	   
		return r;
	}	
	


	/**
	 * Appends one line to a log file through appendLog; an empty file name goes to the server log.
	 */
	public RPCParameter addLog(RPCParameter p)
	{
		RPCParameter r = new RPCParameter();


			String file = p.get("file","");
			String info = p.get("info","");
			
			appendLog(file,info,null,null);
			

			r.Success = true;
		
	   
		return r;
	}	
	
	/**
	 * Sends a message to the Ilog and to the task callback first, then writes it to a file. A null
	 * file or message skips the file write, an empty file name writes to the server log, and any
	 * other name is appended with the current date in front and CRLF after.
	 */
	public static void appendLog(String file,String s,final Ilog log ,final DalnerioTask task)
	{
		if(log != null)
		{
			log.Tip(s);
		}
		
		if(task != null)
		{
			task.callbackInfo(s);
		}
		
		// The Ilog and task have already received the message, so null here only skips file
		// output.
		if(file == null)
		{
			return;
		}
		
		if(s == null)
		{
			return;
		}
		
		if(file.equals(""))
		{
			FF.log( s );
			return;
		}
		else
		{ 
			// A file name starting with the data-mining root marker is moved under the server's
			// file root, which lets stored task settings refer to files portably.
			if(file.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
				file =  System_BaseInfo.GetFileRoot()	+	file.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
			}	
			
			// The third argument makes this an append, so repeated calls build one growing log.
			FF.SaveToFile(file, new Date() + s + "\r\n" , true);
		}
	}
	
	
	/**
	 * Alias that forwards to importTable.
	 */
	public RPCParameter imortTable(RPCParameter p)
	{
		return importTable(p);
	}
	
	/**
	 * Imports exported XML files into a table. Without a policy parameter the old importTable
	 * rules apply; with one, importTableSafely is used. A non-empty result string turns Success to
	 * false.
	 */
	public RPCParameter importTable(RPCParameter p)
	{
		RPCParameter r = new RPCParameter();


			String dsn = p.get("dsn","");
			String table = p.get("table","");
			String path = p.get("path","");
			String pk = p.get("primarykey","");
			String logFile = p.get("logfile","");
			String where = p.get("where","");
			boolean forceToLower = p.get("forcetolower",false);
			int rowCount = p.get("rowcount", 0);
			int delta = p.get("delta", 0);
			
			
			int deltaunit = p.get("deltaunit", 0);
			// -9999 marks "no policy given", selecting the old import path.
			int policy    = p.get("policy", -9999);
			
			String remoteHomeURL = p.get("remoteHomeURL","");
			String remoteDSN     = p.get("remoteDSN","");
			

			String error = "";
			// In the old path rowcount doubles as the mode switch (-2, -3 or a check count), not
			// only as a count.
			if(policy == -9999) {
			 error = importTable(dsn,path,table,pk,where,forceToLower, logFile,rowCount,delta,null,null);
			}else { //指定了policy时按策略导入
	            error = importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCount, delta,null,deltaunit,policy,remoteHomeURL, remoteDSN,null );	
			}
			
			r.Success = true;
			// Both import paths return the empty string on success and error text otherwise.
			if(! error.equals("") )
			{
				r.Success   = false;
				r.ErrorText = error;
			}
	   
		return r;
	}	
	
	
	
	/**
	 * Overload with no log, chunk size 2000, no per-chunk time limit and no sleep.
	 */
	public static String exportTable(String dbpool,String path,String table,String pk,String where,boolean forceToLower,String logFile)
	{
		return exportTable( dbpool, path,table,pk,where,forceToLower,logFile,null,2000,0,0 );	
	}
	
	/**
	 * Builds "select * from <table>" with an optional where and exports it under the table's own
	 * name. where "a=1" gives "select * from t  where a=1"; null and "" add nothing.
	 */
	public static String exportTable(String dbpool,String path,String table,String pk,String where,boolean forceToLower,String logFile,final Ilog log,int exportrowcountonce,int timeoutOnce,int sleepOnce)
	{
		
		if(where == null)
		{
			where = "";
		}
		// The where text is used verbatim after the keyword.
		if(! where.equals("")) where = "  where " + where ;

		String sql = "select * from " + table + where;
		
		// No column redefinitions and no task are passed.
		return exportData(dbpool,  path, sql,table,pk,forceToLower, logFile,  log, exportrowcountonce,timeoutOnce,sleepOnce,"",null );
	}	
	
	/**
	 * Old-style overload with default chunking and no log or task.
	 */
	public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,String columndefine)
	{
		return exportData( dbpool,path,sql, newTableName, pk,forceToLower,logFile,null, columndefine,null );
	}	
	
	/**
	 * Old-style overload with a task for progress callbacks.
	 */
	public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,String columndefine,final DalnerioTask task)
	{
		return exportData( dbpool,path,sql, newTableName, pk,forceToLower,logFile,null, columndefine,task );
	}
	
	//一，旧设计
	 public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件遇到致命错误后，返回JSON描述的错误
	{
		// Old design kept for callers: chunk size 2000 and no time limit, forwarded to the timed
		// export.
		return exportData( dbpool,path, sql, newTableName, pk, forceToLower, logFile,log, 2000,0,0,columndefine,task);
	}
	 
	//二，新设计 返回JSON描述的错误
		public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log ,int exportrowcountonce,int timeoutOnce,int sleepOnce,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件
		{
			// Runs the export as a FutureExportData task built from the same arguments and waits
			// for it within a time limit derived from the pool. On completion the task's own
			// string is returned. On interruption, task failure or timeout the task is cancelled
			// and a JSON object with success false, rowcount 0 and a description is returned.
			JSONObject ret = new JSONObject();
			// 创建一个执行器  
	        ExecutorService executor = Executors.newSingleThreadExecutor();       
	        	        
	        // A separate executor per call lets a stuck export be cancelled without affecting
	        // other exports.
	        FutureExportData futureCmd = new FutureExportData(dbpool,path, sql,newTableName,pk,forceToLower,logFile,log ,exportrowcountonce,timeoutOnce ,sleepOnce ,columndefine,task);  
	        // 在未来某个时间执行给定的命令  
	        Future future = executor.submit(futureCmd);
	       	        
			// tip is filled only on timeout, for the timeout log.
			String tip = "";
	        // The limit is the pool's maximum active time minus 10 seconds, never below 10: 600
	        // gives 590, and 5 gives 10.
	        int timeout = DBF.getConnectMaximumActiveTime(dbpool)-10 ;//比连接最大活动时间少10秒
	        timeout = Math.max( 10,timeout); //最小10秒
			// The chosen limit is logged before waiting, so the log shows how long the export may
			// run.
			appendLog(logFile,"<b>开始导"+newTableName+"，使用的连接是："+dbpool+"，本操作超时时间为："+timeout + "秒</b>",log,task);

	        try {	        	
	        	// After the Math.max above the limit is always at least 10, so the timed branch is
	        	// the one taken.
	        	if(timeout > 0) {
	        		appendLog(logFile,"开始进行带超时控制的数据导出",log,task);
	        		// The second of sleep happens before the wait and counts against neither the
	        		// export nor the limit.
	        		Thread.sleep(1000	);
  	        	return (String)future.get(timeout, TimeUnit.SECONDS);  
		        }else {
		        	appendLog(logFile,"开始导出(无超时控制)",log,task);
		      	     Thread.sleep(1000);
		        	return (String)future.get();
		        }
	        } catch (InterruptedException e) {  
	        	appendLog(logFile,e.getMessage(),log,task);
	        	// cancel(true) interrupts the export thread. executor.shutdown in finally then
	        	// lets the executor end.
	        	future.cancel(true);
				
				ret.put("success", false);
				ret.put("rowcount", 0);
				ret.put("description", e.getMessage());
	       } catch (ExecutionException e) {  
	        	appendLog(logFile,e.getMessage(),log,task);
	        	future.cancel(true);
				
				ret.put("success", false);
				ret.put("rowcount", 0);
				ret.put("description", e.getMessage());
	       } catch (TimeoutException e) {  
	        	// The timeout message includes the SQL and goes to the timeout log as well as the
	        	// export log.
	        	tip = FF.Get_yyyyMMdd_HHmm_FormatedDate( new Date()) + ":  exportData执行超时((RemoteCaller Timeout="+timeout+" ，系统强制终止"+sql;
	        	FF.timeoutLog(tip);
	        	appendLog(logFile,tip,log,task);
	        	future.cancel(true);
				
				ret.put("success", false);
				ret.put("rowcount", 0);
				ret.put("description", e.getMessage());

	        } finally {
	                // shutdown is called on every path, so no worker thread is left waiting for
	                // more tasks.
	                executor.shutdown();  
	        }
			
			// Reached only after a caught exception, so the JSON always reports failure here.
			return ret.toString();
		}	 
		
		
		 /**
		  * Exports a query into "<path>/<newTableName>/": a .sql file with the CREATE TABLE text,
		  * then name.xml, name.1.xml, name.2.xml and so on, one file per chunk, until a retrieve
		  * returns no rows. Example with 4500 rows and chunk 2000: t.xml 2000, t.1.xml 2000,
		  * t.2.xml 500, then an empty retrieve ends with success and rowcount 4500. Returns JSON.
		  */
		 public static String $exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log ,int exportrowcountonce,int timeoutOnce,int sleepOnce,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件遇到致命错误后，返回JSON描述的错误
			{
				JSONObject ret = new JSONObject();
				
				DBF dbf = DBF.getInstance();
				Connection con = null;

				try
				{
			        // Lowercasing both the table name and the key keeps the file names and CREATE
			        // TABLE text consistent with the import side's lowercasing.
			        if(forceToLower) {
			        	newTableName = newTableName.toLowerCase();
			        	pk           = pk.toLowerCase();
			        }
			        
					// One trailing separator is removed so that "/" + newTableName below gives a
					// single separator.
					if(path.endsWith("\\")||path.endsWith("/")) {
						path = path.substring(0, path.length()-1);
						}
					
					// Both the data path and the log path accept the data-mining root marker and
					// are moved under the server's file root.
					if(path.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
						path =  System_BaseInfo.GetFileRoot()	+	path.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
					}		
					
					if(logFile.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
						logFile =  System_BaseInfo.GetFileRoot()	+	logFile.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
					}						

					// Each table gets its own directory under path; importTable reads from the
					// same layout.
					path     += "/" + newTableName;
					// The old export directory is deleted first, so stale chunk files from a
					// larger earlier export cannot be imported later.
					FF.DelTree(path);
					FF.MkDirs(path);
											
					int rc = 0;


					String tip  = "正在备份数据，数据来源于：<pre>" + sql + "</pre>   开始时间：" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
					appendLog(logFile,tip,log,task);
					
					new TimeMark(true);				
					
					// The pool's charsets and maximum active time are reused for every reconnect
					// in timed mode.
					String sC =  DBF.getConnectionDatabaseCharset(dbpool)   ; 
					String tC =  DBF.getConnectionClientCharset(dbpool)     ; 
					int    timeout = DBF.getConnectMaximumActiveTime(dbpool)  ; 
					
					con = dbf.getConnection(dbpool,9999999,4);
					
					DataStore_2 ds = DataStoreFactory.newDataStore(con  , sql,sC,tC,timeout
                            );
                            
                            //设置columndefine参数
                            String[] columnDefines = columndefine.split(";");
                            // columndefine is "col:type;col2:type2". Entries without ":" and
                            // columns not in the result are ignored; the rest change the type
                            // written into the CREATE TABLE text.
                            for(int i=0;i<columnDefines.length;i++) {
                            	String one = columnDefines[i].trim();
                            	if(one.equals("")) {
                            		continue;
                            	}
                            	
                            	// Only the first ":" splits name from type, so a type may itself
                            	// contain ":".
                            	int p = one.indexOf(":");
                            	if(p>=0) {
                            		String colName  = one.substring(0,p);
                            		String redefine = one.substring(p+1);
                            		if(ds.col2Index(colName)>=0) {
                            			ds.getColumnProperty(colName).setColumnTypeRedefine(redefine);
                            		}
                            	}
                            }							
					// The CREATE TABLE text goes to "<table>.sql", the file createTable reads when
					// importing.
					String fileName = path + "/" + newTableName + ".sql";
					// getCreateTableSyntax writes the structure of the query's result, not of any
					// source table, so a computed select exports its own columns.
					String createTableSQL = ds.getCreateTableSyntax( newTableName, pk);
			        if(forceToLower) {
			        	createTableSQL = createTableSQL.toLowerCase();
			        }					
					FF.SaveToFile(fileName, createTableSQL);
					
					// pc is the number of rows per chunk and per file.
					int pc = exportrowcountonce;
					ds.setAutoTrim(false); //不自动去除首尾空格
					ds.setOnceRetrieveCount(pc);
					// Without a per-chunk time limit the result set stays open between chunks so
					// retrieveOnceMore can continue from it.
					ds.setCloseResultsetAfterRetrieveOnce(false);//每段检索后保留结果集，供后续继续检索
					
					ds.setOnceRetrieveTimeout(timeoutOnce);//每次拉取一段数据的限时
					
					
			        // The expected row count is read only in timed mode, where it decides whether
			        // an empty chunk means the end.
			        int dbRowCount = 0;
					
			        // Timed mode counts the rows up front, so an empty chunk caused by the time
			        // limit can be told apart from the real end.
			        if(timeoutOnce>0) {
			        	dbRowCount = ds.getDBRowCount();
			        	appendLog(logFile,"本次导出有连接限时控制，每次检索超过"+timeoutOnce+"毫秒，则释放连接，并等待"+sleepOnce+"毫秒后再重新连接，并接着上次继续导。本次应该导出数据为"+dbRowCount+"条",log,task);					        	
			        }					
					// The first chunk is retrieved here and saved as "<table>.xml" without a
					// number; import reads it first.
					rc = ds.retrieve();
					
					appendLog(logFile,"已经检索出" + rc + "条数据并保存到" + path + "/" + newTableName + ".xml",log,task);						 
					ds.saveAsXML(path + "/" + newTableName + ".xml");
					int i=0;
					// Each loop pass reads and saves one more chunk. The loop ends only through
					// the break after an empty chunk or through an exception.
					while(true) {
						// The buffer is cleared before each chunk, so every file holds only its
						// own rows.
						ds.clearBuffer();					
						int thisRC = 0;
						
						if(timeoutOnce>0) {
							ds.close();
							dbf.ReleaseConnection(con);
							
							
							// Timed mode reconnects for every chunk and skips the rc rows already
							// exported with ignoreTopRow, so no connection stays busy for the
							// whole export.
							con = dbf.getConnection(dbpool,9999999,4);
							ds = DataStoreFactory.newDataStore(con  , sql,sC,tC,timeout);
							
							//分段执行
							ds.ignoreTopRow( rc ); //忽略前面的行							
							ds.setAutoTrim(false); //不自动去除首尾空格
							ds.setOnceRetrieveCount(pc);
							ds.setCloseResultsetAfterRetrieveOnce(true);//每段检索后关闭结果集
							ds.setOnceRetrieveTimeout(timeoutOnce);//每次拉取一段数据的限时
							
							thisRC = ds.retrieve();//这里检索
							
						}else {
							// Untimed mode continues on the open result set.
							thisRC = ds.retrieveOnceMore();//这里检索
							
						}
						rc += thisRC;
						
						// An empty chunk ends the export unless, in timed mode, the total does not
						// yet match the expected count.
						if(thisRC == 0) {
							// A short count in timed mode raises the per-chunk limit by 1000 ms
							// and tries again, repeating until the counts match or a chunk returns
							// rows.
							if(timeoutOnce>0) {
								if(dbRowCount != rc) {
									appendLog(logFile,"本次没有检索出数据，但是已经检索出的数据条数不够，可能是检索限时下，没能检索出数据,因此自动增加限时，再试一次",log,task);
									timeoutOnce += 1000;
									ds.setOnceRetrieveTimeout(timeoutOnce);
									continue;
								}
							}
							
							appendLog(logFile,newTableName + "成功导出<b>" + rc + "</b>笔数据" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()),log,task);	
							ret.put("success", true);
							ret.put("rowcount", rc);
				
							break;
				
						}
				
						i++;
						// Numbering starts at 1 for the second chunk, matching importTable's
						// naming, where index 0 means "<table>.xml".
						String file = path + "/" + newTableName + "." + i  + ".xml";
						ds.saveAsXML(file);	
						
						appendLog(logFile,"本次检索出" + thisRC + "条数据(共计" + rc + "条)并保存到" + file,log,task);						 
						
		  				
						// Sleep is capped at 60000 ms between chunks.
						if(sleepOnce > 1000*60) {sleepOnce = 1000*60;} //不要超过一分钟
												
						// Sleep applies only in timed mode. The connection is released first, so
						// nothing is held while waiting.
						if(timeoutOnce>0&&sleepOnce>0) {
							dbf.ReleaseConnection(con); //先释放连接
							appendLog(logFile,"休息" + sleepOnce + "毫秒" ,log,task);						 
							Thread.sleep(sleepOnce);		
					    }
					}
					
				}
				catch(Exception e)
				{
						
					appendLog(logFile,"导数据异常" ,log,task);						 
					String tip = e.getMessage();
					if(tip == null) {
						tip = "null";
					}
					
					appendLog(logFile,tip ,log,task);
					// Any exception yields success false and rowcount 0, even though some chunk
					// files may already exist.
					ret.put("success", false );
					ret.put("rowcount", 0);
					ret.put("description", tip );					
				}
				finally
				{
					dbf.ReleaseConnection(con);
				}
			
				return ret.toString();
		}	 		
		
		



   /**
    * Creates an index on the key columns of table+hz, named "pi_" + table + hz + "_" + key columns
    * without commas. Table "t", hz "_tmp" and key "a,b" give "pi_t_tmp_ab".
    */
   private static void createIndex(Connection con, String table, String pk, String hz, String logFile, Ilog log, DalnerioTask task) {

      // Commas are removed from the key list, but its spaces stay in the index name.
      String indexName = "pi_" + table + hz + "_" + FF.replaceAll(pk, ",", "");

      // Sybase limits index names to 30 characters.
      if (DBFunction.isSybase(con) && indexName.length() > 30) {
         // For names over 30 characters on Sybase, suffixed tables get "pi_" plus a formatted
         // date, and plain tables get the first 30 characters.
         if (hz.length() > 0) {
            indexName = "pi_" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date());
         } else {
            indexName = indexName.substring(0, 30);
         }
      }
      // The key list is used verbatim as the column list of the index.
      String sql = "create index " + indexName + " on " + table + hz + " ( " + pk + " )";
      appendLog(logFile, "创建索引" + sql, log, task);
      // FF.SafeExecute is used, so a failing index statement does not abort the import.
      FF.SafeExecute(con, sql);
   }

   /**
    * Creates table+hz from "<path>/<table>.sql", rewriting type names for the connected database,
    * then indexes it. When table+hz already exists, DBInit.InitTable is run with the same .sql
    * file and the index is created again instead.
    */
   private static void createTable(Connection con, String path, String table, String pk, String hz, String logFile, Ilog log, DalnerioTask task ) {

      // The existence check uses the suffixed name, so the target table and the temporary table
      // are checked separately.
      if (FF.tableExists(con, table + hz)) {
         dalnerio.DBInit.InitTable(con, path, table, table + ".sql", log, logFile, false);
         createIndex(con, table, pk, hz, logFile, log, task);
         return;
      }

      // The data adapter reports whether the database is Oracle or Postgres for the rewrite below.
      DataAdapter da = DataStoreFactory.createDataAdapter(con);
      appendLog(logFile, "创建表" + table + hz, log, task);

      // create the new one 
      String file = path + "/" + table + ".sql";
      // The DDL text comes from the .sql file written by $exportData, so export and import must
      // use the same directory layout.
      String syntax = FF.ReadFile(file);

      String drv = "";
      try {
         // The driver name decides the Sybase/SQL Server rewrite; if it cannot be read, that
         // rewrite is skipped.
         drv = con.getMetaData().getDriverName();

      } catch (Exception e) {
         FF.log(e.getMessage());
      }

      // Tabs become spaces so the space-delimited patterns below match.
      syntax = syntax.replaceAll("\t", " ");
      // The table name is changed only in "create table <name>" with exactly one space. Any other
      // spacing leaves the DDL unchanged, which is logged.
      if (!hz.equals("")) {
         String old = syntax;
         syntax = syntax.replaceAll("create table " + table, "create table " + table + hz);
         // If the text did not change, the statement would create the original table rather than
         // the temporary one, so a warning is logged.
         if (old.equals(syntax)) {
            appendLog(logFile, syntax + "中的create table 和" + table + "之间必须是有且只能有一个空格，不然可能导致无法建表。", log, task);
         }
      }

      boolean syntaxChecked = false;
      // Drivers whose names start with jConnect or jTDS get Sybase/SQL Server type names.
      if (drv.startsWith("jConnect") || drv.startsWith("jTDS")) {
         syntaxChecked = true;
         syntax = syntax.replaceAll(" varchar2", " varchar");
         syntax = syntax.replaceAll(" number", " numeric");
         // The two date rules run in this order so both "datetime" and "date" end as "datetime"
         // without doubling.
         syntax = syntax.replaceAll(" datetime ", " date ");
         syntax = syntax.replaceAll(" date ", " datetime ");
         syntax = syntax.replaceAll(" clob ", " text ");


         if (drv.startsWith("jTDS")) {
         }
         // timestamp becomes datetime too.
         syntax = syntax.replaceAll(" timestamp ", " datetime ");


         // strip inline primary key clauses
         String regex = ",(\\s)*primary(\\s)+key(\\s)*[(](\\s)*[A-Za-z0-9_]+((\\s)*,(\\s)*[A-Za-z0-9_]+)*[)]";
         // The pattern removes ", primary key ( a , b )" clauses, one match per pass, until none
         // remain.
         RE r = new RE(regex);
         // Each pass cuts out the first match and searches the shortened text again.
         while (r.match(syntax)) {
            syntax = syntax.substring(0, r.getParenStart(0)) + syntax.substring(r.getParenEnd(0));
         }
      }
      // Oracle and Postgres get Oracle-style names. A database matching neither driver test keeps
      // the file's DDL as it is.
      if (da.isOracle() || da.isPostgres()) {
         syntaxChecked = true;
         // varchar2 is first reduced to varchar so that the next rule turns every varchar into
         // varchar2 exactly once.
         syntax = syntax.replaceAll(" varchar2", " varchar");
         syntax = syntax.replaceAll(" varchar", " varchar2");
         syntax = syntax.replaceAll(" tinyint", " int");
         syntax = syntax.replaceAll(" number", " numeric");
         syntax = syntax.replaceAll(" datetime ", " date ");
         syntax = syntax.replaceAll(" text ", " clob ");
         syntax = syntax.replaceAll(" counter ", " int ");
         syntax = syntax.replaceAll(" longchar ", " clob ");
      }


      // Without any rewrite the DDL runs as written and may not suit the database.
      if (!syntaxChecked) {
         FF.log("createTable 没有针对" + drv + " 数据库做创建表的SQL语句的语法检查，不保证语句能正确执行。");
      }
      try {
         appendLog(logFile, syntax, null, task);

         // Execution and indexing failures are logged only, so the import goes on to fill whatever
         // table exists.
         FF.SafeExecute(con, syntax);
         createIndex(con, table, pk, hz, logFile, log, task);
      } catch (Exception e) {
         FF.log(e.getMessage());
      }

   }

   /**
    * Moves rows from the temporary table into the target after checks, following a policy. It
    * returns an error text, empty when no check failed. A target with many more rows than the
    * temporary table aborts before anything is deleted. On a matching final count the temporary
    * table is dropped; otherwise it is kept.
    */
   private static String synchronizeTable(Connection con, String path, String table, String primaryKey, String table_temp, int policy, int rowCountCheck, int delta, int deltaunit, String where, String logFile, Ilog log, DalnerioTask task) 
   {
      String result = "";

      try {
         // The target is created from the exported DDL if it does not exist yet.
         createTable(con, path, table, primaryKey, "", logFile, log, task);// create table if not exist

         // n is first the temporary table's row count.
         DataStore_2 ds = DataStoreFactory.newDataStore(con, "select count(*) from " + table_temp);
         ds.retrieve();
         int n = ds.getInt(0, 0);

         // A mismatch with a positive expected count is recorded in the result, but
         // synchronization continues.
         if (n != rowCountCheck && rowCountCheck > 0) {
            String error = "临时表" + table_temp + "中的数据条数应该为" + rowCountCheck + "条，实际为" + n + "条，数据不完整， 请检查是不是字符串大小写不敏感引起的主键冲突。";
            result += error;
            appendLog(logFile, "<font color=red>************* Error !   Error !    Error !*********************  \n" + error + "</font>", log, task);
         }
         // With no expected count, the temporary table's own count becomes the reference for the
         // later checks.
         if (rowCountCheck == 0) {
            rowCountCheck = n;
         }
         // Policy -4 replaces the where clause with "rows of the target whose key matches a
         // temporary row". Key "a,b" gives "exists ( select 1 from t_tmp  where t.a = t_tmp.a and
         // t.b = t_tmp.b)".
         if (policy == -4) {
            where = "";
            StringBuffer swhere = new StringBuffer();

            // Blank parts of the key list, as from "a,,b", are skipped.
            String[] pkc = primaryKey.split(",");
            for (int ki = 0; ki < pkc.length; ki++) {
               String col = pkc[ki].trim();
               if (!col.equals("")) {
                  where = FF.appendWhere(where, table + "." + col + " = " + table_temp + "." + col, "and");
               }
            }
            // With an empty key the where stays empty, and the whole target is affected.
            if (where.trim().length() > 0) {
               where = " exists ( select 1 from " + table_temp + "  where " + where + ")";
            }
         }

         // n is now the number of target rows under the where clause, to compare against the
         // temporary count.
         ds.setSelect(" select count(*) from " + table);
         ds.retrieve(where);
         n = ds.getInt(0, 0);

         // if too much rows in the table, exit
         if (rowCountCheck < n) {
            // With deltaunit 0, delta is an absolute row allowance. Temporary 1000, target 1080
            // and delta 50 give 1050 < 1080, so the import stops.
            if (deltaunit == 0) {
               if (rowCountCheck + delta < n) {
                  String error = "临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的数据条数据为" + n + "条(" + where + ")，数据可能不完整，禁止向表中" + table + "导入。";
                  result += error;
                  appendLog(logFile, "<font color=red>" + error + " </font>", log, task);

                  return result;
               }
            } else {
               // With any other deltaunit, delta is a percentage of the target count. Target 1080
               // and delta 10 give 108, and 1000 + 108 >= 1080 lets the import go on.
               int n1 = (int) FF.round(n * 1.0 * delta / 100, 0);
               if (rowCountCheck + n1 < n) {
                  String error = "临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的数据条数据为" + n + "条(" + where + ")，数据可能不完整，禁止向表中" + table + "导入。";
                  result += error;
                  appendLog(logFile, "<font color=red>" + error + "</font>", log, task);

                  return result;
               }
            }
         }
         // This line is logged only when the checks pass.
         appendLog(logFile, "<font color=green>临时表" + table_temp + "中的数据条数为" + rowCountCheck + "条，表" + table + "中的满足条件的数据条数据为" + n + "条(" + where + ")，数据完整， 开始向表" + table + "中导入。</font>", log, task);


         // A where clause with any policy but -4 forces policy -3, so only matching rows are
         // deleted instead of the table being dropped or truncated.
         if (where.trim().length() > 0 && policy != -4) {
            policy = -3;
         }
         // Only the listed policies are allowed; any other value returns an error before any row
         // is copied.
         switch (policy) {
            // -4 and -3 delete the rows covered by where, or every row when where is empty, before
            // the insert.
            case -4:
               String deleteSQL = "delete from  " + table;
               if (where.trim().length() > 0) {
                  deleteSQL += " where " + where;
               }
               appendLog(logFile, "先清除指定条件的数据：" + deleteSQL, log, task);
               SafeExecute(con, deleteSQL, logFile, task);
               break;
            case -3:
               deleteSQL = "delete from  " + table;
               if (where.trim().length() > 0) {
                  deleteSQL += " where  " + where;
               }
               appendLog(logFile, "先清除指定条件的数据：" + deleteSQL, log, task);
               SafeExecute(con, deleteSQL, logFile, task);
               break;
            // -2 and 0 drop the target and recreate it from the exported DDL.
            case -2:
               SafeExecute(con, "drop table " + table, logFile, task);//force
               createTable(con, path, table, primaryKey, "", logFile, log, task);
               break;
            // -1 keeps the table and truncates it.
            case -1:
               TruncateTable(con, table, logFile);//如果表存在，则清空数据表
               break;
            case 0:
               SafeExecute(con, "drop table " + table, logFile, task);//force
               createTable(con, path, table, primaryKey, "", logFile, log, task);
               break;
            // An unknown policy also stops before inserting, leaving the temporary table in place.
            default:
               appendLog(logFile, "<font color=red>导入数据函数的最后一个参数(policy参数 )非法</font>", log, task);
               return "导入数据函数的最后一个参数(policy参数 )非法";
         }


         // toDs is only used to check which columns the target has; it is never retrieved.
         DataStore_2 toDs = DataStoreFactory.newDataStore(con, "select * from " + table);


         // Switching the select to the temporary table makes its columns the ones listed in the
         // insert.
         ds.setSelect("select * from " + table_temp);

         StringBuffer sql = new StringBuffer(1024);
         sql.append("insert into " + table + " (");

         // Columns missing from the target are logged and left out of both column lists, so the
         // lists stay aligned.
         n = ds.getColumnCount();

         boolean firstCol = true;
         // The first loop builds the target column list, using the target's own spelling of each
         // name.
         for (int i = 0; i < n; i++) {

            String colName = ds.getColumnProperty(i).getDBName();
            if (!toDs.columnExists(colName)) {
               appendLog(logFile, "<font color=red>临时表中字段" + colName + "在" + table + "中不存在 ，被忽略</font>", log, task);
               continue;
            }
            // The target's name is used in the insert list, while the select list uses the
            // temporary table's name.
            colName = toDs.getColumnProperty(colName).getDBName();

            if (!firstCol) {
               sql.append(",");
            }
            sql.append(colName);
            firstCol = false;
         }
         // The copy is a single insert ... select statement, so all rows move in one statement.
         sql.append(" )    select  ");
         firstCol = true;
         for (int i = 0; i < n; i++) {
            String colName = ds.getColumnProperty(i).getDBName();
            if (!toDs.columnExists(colName)) {
               appendLog(logFile, "<font color=red>临时表中字段" + colName + "在" + table + "中不存在 ，被忽略</font>", log, task);
               continue;
            }
            if (!firstCol) {
               sql.append(",");
            }
            sql.append(colName);
            firstCol = false;
         }
         sql.append("  from  " + table_temp);
         FF.log(sql.toString());

         // On SQL Server the target's identity column is looked up, so explicit key values can be
         // inserted.
         String identity_col = "";
         if (DBFunction.isSqlServer(con)) {
            identity_col = FF.GetStringFromSQL(con, " \tselect  name   from   syscolumns   where   id   =   object_id('" + table + "') \t and   columnproperty(   id,name,'isidentity')=1 ");
         }

         // IDENTITY_INSERT is switched on only when an identity column was found.
         if (!identity_col.equals("")) {
            dalnerio.DBRestore.IDENTITY_INSERT_ON(con, table);
         }

         SafeExecute(con, sql.toString(), logFile, task);

         if (!identity_col.equals("")) {
            dalnerio.DBRestore.IDENTITY_INSERT_ON(con, table);
         }

         // The final count uses the same where as before, so a where that does not cover the
         // imported rows reports a mismatch.
         String tsql = " select count(*) from " + table;
         appendLog(logFile, table + " 再次校验数据条数：" + tsql + "  条件是：" + where, log, task);

         ds.setSelect(tsql);
         ds.retrieve(where);

         n = ds.getInt(0, 0);
         // A final count that differs from the reference is reported, and the temporary table is
         // kept for inspection.
         if (n != rowCountCheck) {
            String error = " ************* 数据已经导入，但导入后数据条数不对 !*********************  \n满足条件的数据条数应该为" + rowCountCheck + "条，实际为" + n + "条，数据同步不完整。可能的原因是导出数据的条件与导入检验的条件不一至";
            result += error;
            appendLog(logFile, "<font color=red>" + error + "</font>", log, task);
            appendLog(logFile, "临时表不删除，便于查错", log, task);
         } else {
            appendLog(logFile, "<font color=green>成功导入数据条数：" + rowCountCheck + "条。</font>", log, task);
            appendLog(logFile, "删除临时表　：" + table_temp, log, task);
            // The temporary table is dropped only after a matching count.
            SafeExecute(con, "drop table " + table_temp, logFile, task);
         }
         appendLog(logFile, table + " 恢复结束于：" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()), log, task);
         return result;
      } catch (Exception e) {
         // Exceptions are logged, and the result text gathered so far is returned.
         FF.log(e.getMessage());
      }
      return result;
   }

   /**
    * Logs a statement and its FF.SafeExecute result text to the log file and the task, and passes
    * no Ilog.
    */
   public static void SafeExecute(Connection con, String sql, String logFile, DalnerioTask task) {
      appendLog(logFile, sql, null, task);

      String result = FF.SafeExecute(con, sql);
      appendLog(logFile, result, null, task);
   }

   /**
    * Overload with no remote target and no task.
    */
   public static void importTableSafely(String dsn, String path, String table, String pk, String where, boolean forceToLower, String logFile, int rowCountCheck, int delta, Ilog log, int deltaunit, int policy) {
      importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCountCheck, delta, log, deltaunit,
              policy, "", "", null);
   }



	//可重复导入
	public static String importTableSafely(String dsn,String path,String table,String pk,String where,boolean forceToLower,String logFile,int rowCountCheck,int delta,Ilog log,int deltaunit,int policy,String remoteHomeURL,String remoteDSN,DalnerioTask task) {
		// Imports chunk files into table_tmp and then synchronizes into the target with the given
		// policy. With a remote home URL each file is uploaded and imported on the remote server
		// instead, and no synchronization runs. Returns an error text, or "" on success.
		String result="";
		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con =dbf.getConnection(dsn,-1,1);
			if (con==null) { throw new Exception(dsn+"链接无法取得");}
			
			if (forceToLower) {
				table=table.toLowerCase();
				pk=pk.toLowerCase();
			}
			// The temporary table is always the target name plus "_tmp".
			String hz = "_tmp";
			String table_temp= table+hz;
			if (path.endsWith("\\") || path.endsWith("/")) {
				path=path.substring(0,path.length() - 1);
			}
			
			if (path.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot)) {
				path =System_BaseInfo.GetFileRoot() + path.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length());
			}
			if (logFile.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot)) {
				logFile =System_BaseInfo.GetFileRoot() + logFile.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length());
			}
			
			path =path+"/"+table;
			String file ="";
			appendLog(logFile,"开始恢复"+table+"     " +FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
			// The target is created first from the exported DDL, so synchronization has a table to
			// compare against.
			createTable(con, path,  table, pk,"", logFile,log,task);
			
			appendLog(logFile,"先删除临时表"+table_temp + "，并重新创建它",log,task);
			// The old temporary table is dropped and recreated, then truncated, so it starts empty
			// each run.
			SafeExecute(con,"drop table "+table_temp,logFile,task);
			createTable(con, path,  table, pk,hz, logFile,log,task);
			TruncateTable(con, table_temp, logFile);
			
			// Reconnecting after setup starts the file loading on a fresh connection; the same is
			// done after each file.
			dbf.ReleaseConnection(con);
			con =dbf.getConnection(dsn,-1,1);
			int i= 0;
			while(true) {
				// i = 0 reads "<table>.xml", and i = 1, 2, ... read "<table>.1.xml",
				// "<table>.2.xml", matching $exportData's names.
				file=path+"/" + table + "." + i + ".xml";
				if (i==0) {file=path+"/" + table + ".xml";}
				if (FF.fileExists(file)==false){ //没有文件了
					// The loop ends at the first missing file, so a gap in the numbering stops the
					// import there.
					if (remoteHomeURL.equals("")) {
						appendLog(logFile,"往临时表"+table_temp+" 恢复结束" +FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
						// Local mode synchronizes only after every file is in the temporary table.
						result =synchronizeTable(con, path,  table, pk, table_temp, policy, rowCountCheck,delta,deltaunit, where, logFile,null,task);
						appendLog(logFile,"恢复结束" + table + "    " + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
					}
					// In remote mode the result of the last upload is returned without any
					// synchronization.
					return result;
				} else { //把文件倒入本地表
					// Local files are imported into the temporary table, never directly into the
					// target.
					if (remoteHomeURL.equals("")) {
						result=importTableFromFile(con, file, table_temp,  pk, logFile, false,null,task);
					} else {
						// Remote uploads go into the remote server's copy of the target table
						// name.
						result=importTableFromFileRemote(file, table,pk,remoteHomeURL,remoteDSN);
					}
					dbf.ReleaseConnection(con);
					// The first file that reports an error stops the import and becomes the
					// returned message.
					if (result.equals("")==false) {throw new Exception(result);}
					con =dbf.getConnection(dsn,-1,1);
					
					appendLog(logFile,"恢复了"+file,log,task);
				}
				i=i+1; 
			}
			 
		}catch (Exception ex) {
			appendLog(logFile,"异常："+ex.getMessage(),log,task);
			result =ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}

		return result;
	}
	
	/**
	 * Older import path where rowCountCheck also selects the mode. -2 drops the target first, -3
	 * deletes rows matching where first, values of 0 or more load through the temporary table and
	 * synchronize, and other negative values load straight into the target. Exceptions are
	 * swallowed and the last result is returned.
	 */
	public static String importTable(String dsn,String path,String table,String pk,String where,boolean forceToLower,String logFile,int rowCountCheck,int delta,Ilog log,DalnerioTask task) {
		String result="";
		DBF dbf =DBF.getInstance();
		Connection con =null;
		try {
			con =dbf.getConnection(dsn,-1,1);
			if (forceToLower) {
				table=table.toLowerCase();
				pk=pk.toLowerCase();
			}
			
			String hz = "_tmp";
			String table_temp= table+hz;
			if (path.endsWith("\\") || path.endsWith("/")) {
				path=path.substring(0,path.length() - 1);
			}
			
			if (path.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot)) {
				path =System_BaseInfo.GetFileRoot() + path.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length());
			}
			if (logFile.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot)) {
				logFile =System_BaseInfo.GetFileRoot() + logFile.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length());
			}
			
			path =path+"/"+table;
			String file ="";
			appendLog(logFile,"开始恢复"+table+"     " +FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
			
			// Dropping before createTable forces a fresh table built from the exported DDL.
			if (rowCountCheck==-2) { //强制覆盖
				SafeExecute(con,"drop table "+table,logFile,task);
			}
			createTable(con, path,  table, pk,"", logFile,log,task);
			// Deleting rows matching where lets the files replace just that part of the table.
			if (rowCountCheck==-3) { //先清除指定条件行,再插入文件中的数据
				String deleteSQL="delete from  " +table;
				if (where.trim().length()>0) {
					deleteSQL =deleteSQL+" where  "+where;
				}
				
				appendLog(logFile,"先清除指定条件的数据："+ "<pre>" + deleteSQL + "</pre>",log,task);
				SafeExecute(con,deleteSQL,logFile,task);
			}
			
			// Checked imports go through the temporary table, so the counts can be verified before
			// touching the target.
			if (rowCountCheck>=0) {
				appendLog(logFile,"先删除临时表"+table_temp+"，并重新创建它",log,task);
				SafeExecute(con,"drop table "+table_temp,logFile,task);
				createTable(con, path,  table, pk,hz, logFile,log,task);
				TruncateTable(con, table_temp, logFile);
				
				dbf.ReleaseConnection(con);
				con =dbf.getConnection(dsn,-1,1);
				//1 import into  from xml,2 对比 结果放入对比表,3 用对比结果删除表的对比行,4 把对比表的数据插到表
				int i= 0;
				while(true) {
					file=path+"/" + table + "." + i + ".xml";
					if (i==0) {file=path+"/" + table + ".xml";}
					if (FF.fileExists(file)==false){ //没有文件了
						appendLog(logFile,"往临时表"+table_temp+" 恢复结束" +FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
						// Synchronization uses policy 0 and deltaunit 0. policy 0 drops and
						// recreates the target, unless where is non-empty, in which case
						// synchronizeTable turns it into -3.
						result =synchronizeTable(con, path,  table, pk, table_temp, 0, rowCountCheck,delta,0, where, logFile,null,task);
						break;
					} else { //把文件倒入本地表
						result=importTableFromFile(con, file, table_temp,  pk, logFile, false,null,task);
						if (result.equals("")==false) {throw new Exception(result);}
						dbf.ReleaseConnection(con);
						con =dbf.getConnection(dsn,-1,1);
						appendLog(logFile,"恢复了"+file,log,task);
						i=i+1;
					}
				}
			} else { //不用临时表
				// Direct loads truncate the target first unless -2 already dropped it or -3
				// deleted the covered rows.
				if ((rowCountCheck!=-2) && (rowCountCheck!=-3)) {
					TruncateTable(con, table, logFile);
				}
				dbf.ReleaseConnection(con);
				con =dbf.getConnection(dsn,-1,1);
				int i= 0;
				while(true) {
					file=path+"/" + table + "." + i + ".xml";
					if (i==0) {file=path+"/" + table + ".xml";}
					if (FF.fileExists(file)==false) { break;}//没有文件了

					// Each file's rows are inserted into the target through the DataStore.
					result=importTableFromFile(con, file, table,  pk, logFile,false,null,task);
					if (result.equals("")==false) {throw new Exception(result);}
					dbf.ReleaseConnection(con);
					con =dbf.getConnection(dsn,-1,1);
					appendLog(logFile,"恢复了"+file,log,task);
					i=i+1;
				}
			}
		}catch (Exception ex) {
			// result keeps the last import result
		} finally {
			appendLog(logFile,"恢复结束" + table + "    " + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
			dbf.ReleaseConnection(con);
		}

		return result;
	}
	
	/**
	 * Calls deleteFileOnServer of the ExtendedFunction servlet on another server. HomeURL is
	 * joined directly before "servlet/", so it needs a trailing slash.
	 */
	public static boolean deleteFileOnServer(String HomeURL,String fileName) {
		RPCParameter p =new RPCParameter();
		p.put("fileName",fileName);
		// The remote answer's "ok" flag is returned; a failed call prints the error and returns
		// false.
		p =RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction","deleteFileOnServer",p); 
		if (p.Success==true) {
			return p.get("ok",false);
		} else {
			System.out.println("deleteFileOnServer发生异常：" + p.ErrorText);
			return false;
		}
	}
	
	/**
	 * Uploads one export file to a remote server in gzip-compressed chunks, then asks that server
	 * to import it into the named table. Returns "" on success or the error text.
	 */
	public static String importTableFromFileRemote(String fileFullName,String table,String pk,String remoteHomeURL,String remoteDSN) {
		String result = "";
		GlobalFunction gf = new GlobalFunction(remoteHomeURL, null);
		StringBuffer log =new StringBuffer(1024);
		// The remote folder is "<remote file root>/datamining/remote/<table>/", built with the
		// local File.separator.
		String uploadToPath = gf.getDalneRioFileRoot() + File.separator
				+ "datamining" + File.separator + "remote" + File.separator + table + File.separator;
		File theFile = new File(fileFullName);
		// Only the last path part is kept, split at either separator, so the remote file has the
		// local file name.
		String newFileName = fileFullName.substring(Math.max(fileFullName.lastIndexOf("/"), fileFullName.lastIndexOf("\\")) + 1);
		if (!remoteHomeURL.endsWith("/")) {
			remoteHomeURL += "/";
		}
		long fileSize = theFile.length();
		// Any earlier upload with the same name is deleted first, so the chunks below start a
		// fresh file.
		gf.deleteFileOnServer(uploadToPath + newFileName);
		try {
			// 以下是实现所读文件的文件输入流
			FileInputStream fis = new FileInputStream(theFile);
			boolean readOver = false;
			// 已经读了多少字节
			long hadRead = 0L;
			java.util.Date startTime = new java.util.Date();
			long timeCost = 0L;
			// Each pass opens a new connection and sends one buffer. A read of 0 or less ends the
			// loop before anything is sent.
			while (readOver == false) {
				// topath and name are URL-encoded so paths with spaces or non-ASCII characters
				// survive the query string.
				String servletURL = remoteHomeURL
						+ "servlet/dalnerio.UploadToMyFolder?topath=" + URLEncoder.encode(uploadToPath,"utf-8")
						+ "&name=" + URLEncoder.encode(newFileName,"utf-8");
				URL url = new URL(servletURL);
				URLConnection urlcon = url.openConnection();
				urlcon.setRequestProperty("Content-Type","application/octet-stream");
				// 置true,我们要往此实例发送数据
				urlcon.setDoOutput(true);
				// 不使用缓存
				urlcon.setUseCaches(false);
				// 用GZIP加快传输速度
				GZIPOutputStream gos = new GZIPOutputStream(urlcon.getOutputStream());
				// Each POST carries one gzip stream holding one 65536-byte chunk or less.
				BufferedOutputStream bos = new BufferedOutputStream(gos);
				// 每次上传65536字节
				int once = 65536;
				
				byte[] buffer = new byte[once];
				int actually = 0;
				int readTimes = 0;
				timeCost= (new java.util.Date().getTime()-startTime.getTime())/1000L;
				if (timeCost<=0) {timeCost=1;}
				String speed =FileSize2String((double)(hadRead/timeCost))+"/s 。";
				// One read per pass. A short read at the end of the file sends just the remaining
				// bytes.
				actually = fis.read(buffer); 
				int percent;
				// percent is only computed when bytes were read, and only used in the progress
				// text.
				if (actually > 0) {
					readTimes++;					
					// 统计已读字节
					hadRead += actually;
					// 计算已上传百分比
					percent = (int) ((hadRead * 100L) / fileSize);
					// 写给服务器
					bos.write(buffer, 0, actually);
					
				}else{ 
					readOver = true;
					break; 
				}
				// The streams are closed before reading the reply, which completes the request
				// body.
				bos.flush(); bos.close(); gos.close(); 
				// 读回servlet写的东西了
				GZIPInputStream gs = new GZIPInputStream(urlcon.getInputStream());
				ObjectInputStream p = new ObjectInputStream(new BufferedInputStream(gs));
				// The reply is read as a serialized RPCParameter. Its content is not checked per
				// chunk.
				RPCParameter ret =(RPCParameter)p.readObject();
				p.close();		
				Thread.sleep(1); 
				log.append("<p align=center>正在上传，已完成"+percent  + "%。速度："+speed+"</p>");
			}
			// 上传结束啦
			fis.close();
			
			// After the upload the remote LoadFlowFormConfig imports the file through
			// importDataToTempTableForRemote.
			RPCParameter p =new RPCParameter();
			p.put("dsn",remoteDSN);
			p.put("table",table);
			p.put("pk",pk);
			p.put("filename",uploadToPath+newFileName);
			// Only the remote Success flag and ErrorText decide the result.
			p =RPC.Call(remoteHomeURL + "servlet/dalnerio.flow.sollevex.LoadFlowFormConfig","importDataToTempTableForRemote",p); 
			if (p.Success==true) {
				log.append("<font color=green>" + p.get("log","") + "</font>");
			} else {
				result=p.ErrorText;
				log.append("<font color=red>" + p.ErrorText + "</font>");
			}
			
		} catch (Exception ex) {
			result =ex.getMessage();
		}
		return result;
	}
	
	/**
	 * Formats a byte count: under 1024 always "1KB", under 1 MB as KB with one decimal (1536 gives
	 * "1.5KB"), otherwise as MB (3145728 gives "3.0MB").
	 */
	public static String FileSize2String(double fl) {
		DecimalFormat df = new DecimalFormat("###,###,###.0");
		String size = "";
		// Small values are rounded up to "1KB" rather than shown as bytes.
		if (fl < 1024) {
			size = "1KB";
		} else if (fl < 1024 * 1024) {
			size = df.format((double) fl / 1024) + "KB";
		} else {
			size = df.format((double) fl / (1024 * 1024)) + "MB";
		}
		return size;
	}
		
	/**
	 * Remote end of importTableFromFileRemote: imports an already uploaded file into the given
	 * table and returns the import log text.
	 */
	public RPCParameter importDataToTempTableForRemote(RPCParameter param) {
		RPCParameter ret =new RPCParameter();
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			String table=param.get("table","");
			String pk=param.get("pk","");
			String dsn=param.get("dsn","");
			String file=param.get("filename","");
			con =dbf.getConnection(dsn);
			
			StringBufferLog log =new StringBufferLog();
			// The log is a StringBufferLog, so the messages can be returned as text. Import errors
			// reach the caller only through that returned log text.
			LoadFlowFormConfig.importTableFromFile(con, file, table, pk, null, false,log,null);
			ret.put("log",log.toString());
			
			ret.Success =true;
		} catch (Exception ex) {
			ret.Success =false;
			ret.ErrorText=ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}	
	
	/**
	 * Overload with no task.
	 */
	public static String importTableFromFile(Connection con, String file, String table,String pk, String logFile, boolean preReadFile,Ilog log) {
		return importTableFromFile(con,file,table,pk,logFile,preReadFile,log,null);
	}
	/**
	 * Loads one .txt or .xml export file into a table through an updatable DataStore and saves it
	 * in one update. Returns "" on success or the error text. Errors reported by the DataStore are
	 * also appended to the log through an event listener.
	 */
	public static String importTableFromFile(Connection con, String file, String table,String pk, String logFile, boolean preReadFile,Ilog log,DalnerioTask task) {
		String charset = "UTF-8";
		DBF dbf =DBF.getInstance();
		String ret ="";
        try {
        	String dbTable=table;
        	// A key named "id" switches identity insert on so stored key values are inserted as
        	// they are; it is switched off after the update.
        	if (pk.equalsIgnoreCase("id")){
                DBRestore.IDENTITY_INSERT_ON(con,dbTable);
            }
			appendLog(logFile,"开始读数据"+new java.util.Date(),log,task);
			// The DataStore is never retrieved, so its buffer holds only the imported rows and
			// update inserts them.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from  " + dbTable);
			ds.setUpdatable(true);
			// Key column and where column are both pk, with every column updatable.
			ds.setUpdateProperty(dbTable, pk, "*", pk);

			final String _logFile=logFile;
			final Ilog _log=log;
			final DalnerioTask _task=task;
			// The listener reports each statement error as it happens, so the log shows which rows
			// failed.
			ds.getEvent().addDataStoreEventListener(new DataStoreActionAdapter() {
				//语句执行错误时的回调函数				
                public void onError(int code, String description) {
                	appendLog(_logFile,"ERROR:"+description,_log,_task);
				}
			});
			
			// preReadFile reads the whole file as a string first; otherwise the DataStore reads
			// the file itself.
			if (preReadFile) {
				String s=new String(FF.ReadFile(file));
				ds.importXMLSource(s);
			} else {
				// Only names ending ".txt" or ".xml" are loaded. Any other name imports nothing
				// and saves nothing.
				if (file.endsWith(".txt")) {
					ds.importTxtFile(file);
				}
				if (file.endsWith(".xml")) {
					ds.importXMLFile(file,charset);
				}
			}
			appendLog(logFile,dbTable+"读入数据"+ds.getRowCount()+"笔 "+new java.util.Date(),log,task);

            
			DBFunction.isOracle(con);
			// update(true) writes all imported rows; a failure returns the DataStore's error.
			if (ds.update(true)==false) {
				ret =ds.getError().getMessage();
				appendLog(logFile,"<font color=red>导入数据异常："+ret+"</font>",log,task);
			}
            // Identity insert is switched off only on the normal path.
            if (pk.equalsIgnoreCase("id")){
                DBRestore.IDENTITY_INSERT_OFF(con,dbTable);
            }
			appendLog(logFile,"保存"+ds.getRowCount()+"笔 "+new java.util.Date() + " 。此时，表"+dbTable+"中的数据条数是"+FF.GetIntFromSQL(con, "select count(*) from " + dbTable),log,task);
	
        } catch (Exception e) {
            // A rollback is attempted on any exception, and its own failure is ignored.
            try {
				dbf.rollback(con);
			} catch (Exception e1) {}
			ret =e.getMessage();
			if (ret==null) {ret="";}
			appendLog(logFile,ret,log,task);			
        } finally{
        	// Autocommit is restored on every path, so the connection goes back to the pool in
        	// autocommit mode.
        	dbf.setAutoCommit(con,true);
        }
        return ret;
    }


    
    /**
     * Empties a table with TRUNCATE. Pending work on the connection is committed first, and
     * autocommit is switched on.
     */
    public static void TruncateTable(Connection con,String table,String logFile)
    {
        DBF dbf=DBF.getInstance();
        String dbTable=table;
        // The commit ensures earlier statements on this connection are saved before the truncate
        // runs in autocommit mode.
        dbf.commit(con);
        dbf.setAutoCommit(con, true);//关闭事务模式    
        try 
        {
            appendLog(logFile," 数据清除："+table,null,null);
           // FF.SafeExecute is used; the catch here logs anything it still throws.
           FF.SafeExecute(con, "truncate table  "+table);
        }
        catch (Exception e) 
        {
            appendLog(logFile," 数据清除："+table+"发生异常：",null,null);
            appendLog(logFile,e.getMessage(),null,null);
         }
    }
    
    
    /**
     * Reads one named unit property. Without a matching row, ret has no "value" entry but Success
     * is true.
     */
    public RPCParameter getUnitProperty(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
       int unit =param.get("unit",0);
       String name =param.get("property","");   
       con=dbf.getConnection();
       // The unit is an int; the property name has its quotes doubled inside the literal.
       DataStore_2 ds=DataStoreFactory.newDataStore(con,"select value from oa_unit_property where unit="+unit+" and name='"+name.replace("'","''")+"'");
       ds.retrieve();
       if(ds.getRowCount()>0)
       {
           ret.put("value",ds.getString(0,"value"));
       }
       ret.Success=true; 
       return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    
    /**
     * Creates a new work through MyFlowManage.Edit and returns its id. The owner must be a
     * positive user id. A date that cannot be converted is replaced with today's date. The
     * connection belongs to the caller.
     */
    public static  RPCParameter CreateWork(HttpServletRequest request,RPCParameter param,Connection con)
    {
       RPCParameter ret=new RPCParameter();
       try{
            String id="0";
            String noflow="0";
            String flowid=param.get("flowid","");
            String templateid=param.get("templateid","");
            // owner <= 0, including a missing parameter, fails before anything is written.
            int owner=param.get("owner",-1);
            if(owner<=0)
            {
                throw new Exception("非法的工作起草人。");
            }
            String subject=param.get("subject","");
            String querymobile=param.get("querymobile","");
            String guid=param.get("guid","");
            String level=param.get("level","0");
            String rq=param.get("rq",FF.GetChineseFormatedDate(new Date()));
            String data=param.get("data","");
            String thirdData=param.get("thirddata","");
            String firstStepThirdData=param.get("firststepthirddata","");
            int pworkid=param.get("pworkid",0);
            
            // rq defaults to a formatted current date. If ObjectTool cannot turn the value into a
            // Date, it is replaced with yyyyMMdd formatting of today.
            if(ObjectTool.ChangeType(rq, "java.util.Date")==null)
            {
                rq=FF.Get_yyyyMMdd_Date(new Date());
            }
           // id "0" and noflow "0" make Edit create a new work linked to the flow rather than edit
           // one.
           String s=MyFlowManage.Edit(request, con, owner, id, flowid, templateid, "", subject, noflow, querymobile, guid, level, rq, data, thirdData, firstStepThirdData,pworkid);
           ZDataParser zdp=new ZDataParser(s);
           // A reply without an ok field counts as success, because the default is "true".
           if(!zdp.get("ok","true").equalsIgnoreCase("true"))
           {
               throw new Exception(zdp.get("error",""));
           }
           // The new work id is read from the reply; a missing id gives 0.
           ret.put("id",zdp.get("id",0));
           ret.Success=true;
            
       }catch(Exception e)
       {
           ret.Success=false;
           FF.log(e.getMessage());
           ret.ErrorText=e.getMessage();
       }
       return ret;
    }
    
    /**
     * Saves one sheet's print settings both in oa_template_printsetting (one row per template and
     * sheet) and in wise_config under PrintPaperConfig\<guid>\<hostName>\paper, service and
     * printscale.
     */
    public RPCParameter SavePrintConfig(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           String guid=param.get("guid","");
           String hostName=param.get("hostName","");
           String printScale=param.get("printscale","");
          String templateid= param.get("templateid","0");
          String set=param.get("set","");
          String device=param.get("servicename","");
          con=dbf.getConnection();
          DataStore_2 ds= DataStoreFactory.newDataStore(con,"select * from oa_template_printsetting");
          ds.setUpdateProperty("oa_template_printsetting","id","*|~id","id");
          // The template id is placed into the filter as given; the sheet GUID has its quotes
          // doubled.
          ds.retrieve("templateid="+templateid+" and sheetguid='"+guid.replace("'","''")+"'");
                  // A missing row is inserted, so the table keeps one row per template and sheet.
                  if(ds.getRowCount()==0)
                   {
                       ds.insertRow(0);
                   }
                   ds.setValue(0,"templateid",templateid);
                   ds.setValue(0,"hostname",hostName);
                   ds.setValue(0,"sheetguid",guid);
                   ds.setValue(0,"paper",set);
                   ds.setValue(0,"printdevice",device);
                   ds.setValue(0,"printscale",printScale);
                   ds.setValue(0,"userid",User.getUserFromRequest((HttpServletRequest)param.request()).getId());
                   ds.setValue(0,"setdate",new Date());
                   if(!ds.update(true))
                   {
                       throw new Exception(ds.getError().getMessage());
                   }
          // The wise_config copies are what LoadPrintConfig and LoadPrintScale read back.
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\paper",  set);
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\service",  device);
          WiseScript.SetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\printscale",  printScale);
           ret.Success=true; 
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    /**
     * Returns the paper and print service for one sheet on one host.
     */
    public RPCParameter LoadPrintConfig(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           String guid=param.get("guid","");
           String host=param.get("host","");
           String hostName=param.get("hostName","");
           con=dbf.getConnection();
           // Paper falls back from the host-specific entry to the sheet-wide entry when the former
           // is empty.
           String set= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\paper");
           if(set.equals(""))
           {
            set= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\paper");
           }
           // The service is only looked up per host and has no fallback.
           String device= WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\service");
           ret.put("set",set);
           ret.put("servicename",device);
           ret.Success=true; 
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    /**
     * Returns the print scale of each sheet "guid0" through "guid<count-1>", stored in ret under
     * each sheet's GUID.
     */
    public RPCParameter LoadPrintScale(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
       try{
           // count defaults to 1, so one sheet is looked up when none is given.
           int sheetCount=param.get("count",1);
           String host=param.get("host","");
           String hostName=param.get("hostName","");
           con=dbf.getConnection();
           for(int i=0;i<sheetCount;i++)
           {
            String guid=param.get("guid"+i,"");
            // The lookup tries hostName, then host, then the sheet-wide entry, stopping at the
            // first non-empty value.
            String printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+hostName+"\\printscale");
           if(printScale.equals(""))
           {
               printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\"+host+"\\printscale");
           }
           if(printScale.equals(""))
           {
               printScale=WiseScript.GetScript(con, "wise_config", "PrintPaperConfig\\"+guid+"\\printscale");
           }
            // An unknown GUID or an empty "guidN" parameter still adds an entry, with an empty
            // scale.
            ret.put(guid,printScale);
           }
           ret.Success=true;
           return ret;
       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
           return ret;
       } 
       finally
       {
            dbf.ReleaseConnection(con);
       }
       
    }
    
    /**
     * Returns the owner of the most recent process at a node of a work, found by work GUID and
     * node GUID.
     */
    public  RPCParameter getProcessOwnerId(RPCParameter param)
    {
       RPCParameter ret=new RPCParameter(); 
       DBF dbf=DBF.getInstance();
       Connection conn=null;
        try
        {
           String workGuid=param.get("workguid","");
           String nodeGuid=param.get("nodeguid","");
           conn=dbf.getConnection();
          
            // Both GUIDs have their quotes doubled. The newest commitdate comes first, so row 0 is
            // the latest.
            String sql=  new StringBuilder( "select owner_id  from  oa_mywork_process where nodeguid='")
            .append(nodeGuid.replace("'","''")).append("' and  ")
            .append("  workid = ( select id from oa_mywork where guid='").append(workGuid.replace("'","''")).append("'  )  order by oa_mywork_process.commitdate desc ").toString(); ;
            DataStore_2 ds=DataStoreFactory.newDataStore(conn,  sql);
            ds.retrieve();
            // With no process at that node the call fails.
            if (ds.getRowCount() <= 0)
            {
                throw new Exception("无法取得");
            } 
            ret.Success=true;
            ret.put("ownerid",ds.getInt(0, "owner_id"));
        }catch(Exception e)
        {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
        }
        finally
        {
            dbf.ReleaseConnection(conn);
        }
        return ret;
    }


    /**
     *  建新表
    传入参数
            1. table       (表名)
            2. multirow    (单行或者多行，默认为false : 单行表)
            3. master      （主表或者子表， 默认为 false : 子表）
            4. defaultrowcount(缺省的行数, 默认为1)
            4. connection  (连接名, 默认为 default)
            5. comment     (描述)
            6. autoTrim    (缺省为true)
            7. templateid :模板id
     */

    public RPCParameter newTable(RPCParameter param)
    {
         HttpServletRequest request = (HttpServletRequest)param.request();
         boolean isMultiRow=param.get("multirow",false);
         // $newTable writes the new datasource into db.xml; the DataStore built below creates the
         // table itself through CheckTable.
         RPCParameter ret=$newTable(param,request);
         
         String HomeURL = param.get("homeurl", "");
         Element datasourceE=(Element)ret.get("datasourceElement");
         String table=param.get("table","");
         // Action "new" with no user means no rights are applied. A single-row table gets one
         // blank row, and defaultRowCount 0 gives a multi-row table none.
         ret.put(table,CreateTableDataStore(datasourceE,"","new","",isMultiRow,0,HomeURL,null,"",0,0,"",""));
         return ret;
    }
    
    /**
     * Adds a table datasource with the standard reserved columns to a template's db.xml, backs up
     * the template and rewrites the file. A datasource with the same name fails with an error. The
     * element is returned so newTable can build its DataStore.
     */
    public static RPCParameter $newTable(RPCParameter param , HttpServletRequest request)
    {
       RPCParameter ret=new RPCParameter();
       DBF dbf=DBF.getInstance();
       Connection con=null;
      User user=User.getUserFromRequest(request);
       try
       {
          con=dbf.getConnection();
          String table=param.get("table","");
          boolean isMaster = param.get("master",false);
          boolean isMultiRow=param.get("multirow",false);
          String comment= param.get("comment","主表");
          String connection=param.get("connection","default");
          int defaultrowcount=param.get("defaultrowcount",1);
          boolean autoTrim = param.get("autotrim",true);
          String templateid=param.get("templateid","");
          String ttype=param.get("ttype","form");
          // templateid and ttype become path parts, so isPlainPathName rejects separators, ".."
          // and NUL before the path is built.
          if(!isPlainPathName(templateid) || !isPlainPathName(ttype))
          {
              throw new Exception("非法的模板参数。");
          }
          String path=getTemplatePath(user.getUnit(), templateid, ttype);
          byte[] db=FF.readBytesFromFile(path+"/db.xml");
          Document document = new Document();
          Element root =null;
          boolean tableExistsInDB=false;
          boolean newdbfile=false;
          // A missing or unparsable db.xml starts a new document with a "workbook" root.
          try{
                KXML xml = KXML.newInstance(db);
                document.parse(xml);
                root =document.getRootElement();
                Element[] dsc = root.getElements("datasource");
                for (int di= 0; di<dsc.length; di++)
                {
                       Element e=dsc[di];
                       String dsname=e.getAttributeValue("name","");
                       if(dsname.equals(table))
                       {
                           tableExistsInDB=true;
                           break;
                       }
                }
            } catch(Exception e)
            {
                // A new file gets an XML declaration when written; an existing file is written
                // without one.
                root=new Element();
                root.setName("workbook");
                document.addChild(4,root);
                newdbfile=true;
            }
            // The name check is exact and case-sensitive against every datasource name.
            if(tableExistsInDB)
            {
                throw new Exception("已经存在名为"+table+"的数据源，请重新命名");
            }
            else
            {
                // Every new datasource is a table type with update rights and the requested row
                // mode.
                Element datasourceE =new Element();
                datasourceE.setName("datasource");
                datasourceE.setValue("name", table);
                datasourceE.setValue("comment", comment);
                datasourceE.setValue("autotrim", autoTrim ? "true" : "false");
                datasourceE.setValue("connection",  connection);
                datasourceE.setValue("type",  "table");
                datasourceE.setValue("updatable",  "true");
                datasourceE.setValue("rowcount",  isMultiRow ? "multi" : "single");
                datasourceE.setValue("type",  "table");
                // The row count is stored as text, read back later as the defaultrowcount
                // attribute.
                datasourceE.setValue("defaultrowcount",  String.valueOf(defaultrowcount));
                root.addChild(4,datasourceE);
                
                // The table element names the table, marks it master or not, uses id as key and
                // orders rows by inner_xh.
                Element tableE =new Element();
                tableE.setName("table");
                tableE.setValue("name", table);
                tableE.setValue("comment", comment);
                tableE.setValue("updatable", "true");
                // CheckTable always makes id the primary key, so this attribute must stay "id".
                tableE.setValue("primarykey", "id");
                tableE.setValue("\tupdatablecolumns", "*");
                tableE.setValue("whereclause", "id");
                tableE.setValue("master", isMaster?"true":"false");
                // Rows come back in inner_xh order, the sequence number kept by the computed
                // column below.
                tableE.setValue("orderby", "inner_xh asc");
                datasourceE.addChild(4,tableE);
                
                // id is a random GUID by default, set through the "=randomGuid()" default value.
                Element colE =new Element();
                colE.setName("column");
                colE.setValue("name", "id");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "主键");
                colE.setValue("defaultvalue", "=randomGuid()");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                // gguid links each row to its work record; CreateTableDataStore retrieves rows by
                // it.
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "gguid");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "对应工作记录的标识");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                // wise_parent_id holds the parent table row's id for child tables.
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "wise_parent_id");
                colE.setValue("type", "varchar(40)");
                colE.setValue("label", "对应上级表的id(如果有上级表的话)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                // wiseoalastmodifydate records the last change time of the row.
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "wiseoalastmodifydate");
                colE.setValue("type", "datetime");
                colE.setValue("label", "用于保存本行数据最后修改时间(内部使用)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                
                // inner_xh keeps row order; it is one of the columns that do not make a row count
                // as filled.
                colE =new Element();
                colE.setName("column");
                colE.setValue("name", "inner_xh");
                colE.setValue("type", "int");
                colE.setValue("label", "用于保持记录顺序(内部使用)");
                colE.setValue("search", "false");
                colE.setValue("modifylog", "false");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                // inner_c_xh computes "thisrow()+1" and fills it back into inner_xh, so saved rows
                // keep their displayed order.
                colE =new Element();
                colE.setName("computer");
                colE.setValue("name", "inner_c_xh");
                colE.setValue("label", "自动生成序号(内部使用)");
                colE.setValue("expression", " thisrow()+1");
                colE.setValue("fillback", "inner_xh");
                colE.setValue("reserved", "true");
                tableE.addChild(4,colE);
                
                
                StringWriter sw=new StringWriter();
                XmlWriter xw=new XmlWriter(sw);
                // The declaration is written only for a newly started file.
                if(newdbfile)
                {
                    xw.writeLegacy(32,"xml version=\"1.0\" encoding=\"UTF-8\"");
                }
                document.write(xw);
                // The template is backed up before db.xml is deleted and rewritten.
                backSomeOneFlowForm(path, user.getUnit(), templateid);
                // The old file is deleted first, then written again as UTF-8.
                FF.DeleteFile(path+"/db.xml");
                FileOutputStream fos=new FileOutputStream(new File(path+"/db.xml"));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.flush();
                fos.close();
                ret.put("datasourceElement",datasourceE);
                ret.Success=true;
            }

       }catch(Exception e)
       {
           ret.Success=false;
           ret.ErrorText=e.getMessage();
       }
       finally
       {
            dbf.ReleaseConnection(con);
       }
       return ret;
    }
    /**
     * Rejects names containing "/", "\", ".." or NUL, so "12" passes and "../x" fails. An empty
     * name passes.
     */
    private static boolean isPlainPathName(String name)
    {
        return name.indexOf('/')<0 && name.indexOf('\\')<0 && name.indexOf("..")<0 && name.indexOf('\0')<0;
    }
    /**
     * 新建一列
     */
    public RPCParameter newColumn(RPCParameter param)
    {
         // Adds a column to a datasource in db.xml, using this call's request for the user.
         HttpServletRequest request = (HttpServletRequest)param.request();
         return newColumn(param, request);
   }



	/**
	 * Adds a plain column element to the matching datasource of db.xml, after checking that
	 * neither a column nor a computed column has that name. Then it backs up and rewrites the
	 * file.
	 */
	public static RPCParameter newColumn(RPCParameter param,
			HttpServletRequest request) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {

			con = dbf.getConnection();

			String table = param.get("table", "");
			String col = param.get("col", "");
			String caption = param.get("caption", "");
			String colType = param.get("type", "");
			int size = param.get("size", 0);
			int decimalCount = param.get("decimalcount", 0);

			// FF.isValidName decides which column names are allowed.
			if (!FF.isValidName(col)) {
				throw new Exception("字段名称不合法");
			}
			// 第一步，取回db.xml的内容
			String templateid = param.get("templateid", "");
			String type = param.get("ttype", "form");
			// The path comes from the request's user unit and the template id.
			String path = getTemplatePath(user.getUnit(), templateid, type);

			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			org.kxml.kdom.Document document = new org.kxml.kdom.Document();
			org.kxml.kdom.Element root = null;
			org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
			document.parse(xml);
			root = document.getRootElement();
			org.kxml.kdom.Element[] dsc = root.getElements("datasource");
			for (int di = 0; di < dsc.length; di++) {
				org.kxml.kdom.Element e = dsc[di];
				String dsname = e.getAttributeValue("name", "");
				String eType = e.getAttributeValue("type", "table");
				// Datasources are matched case-insensitively for table types; every matching
				// datasource gets the column.
				if (dsname.equalsIgnoreCase(table)) {
					// Table datasources keep columns under their table element.
					if (eType.equalsIgnoreCase("table")) {
						org.kxml.kdom.Element tableE = e.getElement("table");
						String tableE_name = tableE
								.getAttributeValue("name", "");
						org.kxml.kdom.Element[] es = tableE
								.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}
						// 如果存在这个字段，那么值不允许再
						es = tableE.getElements("computer");
						// Computed column names are checked too, so a plain column cannot shadow a
						// computed one.
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						// The type is built from type, size and decimal count by buildColType.
						org.kxml.kdom.Element colE = newColE(col, caption,
								colType, size, decimalCount);
						tableE.addChild(4, colE);
					}
					// SQL datasources keep columns directly under the datasource element and match
					// the name exactly.
					if (eType.equalsIgnoreCase("sql")
							&& dsname.equals(table)) {

						org.kxml.kdom.Element[] es = e.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}

						// 如果存在这个字段，那么值不允许再
						es = e.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						org.kxml.kdom.Element colE = newColE(col, caption,
								eType, size, decimalCount);
						e.addChild(4, colE);

					}
				}

			}
			// No XML declaration is written, unlike in $newTable for a new file.
			java.io.StringWriter sw = new java.io.StringWriter();

			org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);

			document.write(xw);
			// Backup first, then db.xml is replaced.
			backSomeOneFlowForm(path, user.getUnit(), templateid);
			FF.DeleteFile(path + "/db.xml");
			java.io.FileOutputStream fos = new java.io.FileOutputStream(
					new java.io.File(path + "/db.xml"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}


	/**
	 * Adds a computed column to a datasource in db.xml, under the same name rules as newColumn.
	 * The expression is required.
	 */
	public static RPCParameter newComputer(RPCParameter param,
			HttpServletRequest request) {

		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {

			con = dbf.getConnection();

			String table = param.get("table", "");
			String col = param.get("col", "");
			String caption = param.get("caption", "");

			String define = param.get("define", "");
			define = define.trim();

			String fillback = param.get("fillback", "");

			// The same name check as for plain columns.
			if (!FF.isValidName(col)) {
				throw new Exception("计算列名称不合法");
			}
			// An empty expression fails before db.xml is read.
			if (define.equals("")) {
				throw new Exception("请设置计算表达式");
			}
			// 第一步，取回db.xml的内容
			String templateid = param.get("templateid", "");

			String ttype = param.get("ttype", "form");

			String path = getTemplatePath(user.getUnit(), templateid, ttype);

			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			org.kxml.kdom.Document document = new org.kxml.kdom.Document();
			org.kxml.kdom.Element root = null;
			org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
			document.parse(xml);
			root = document.getRootElement();
			org.kxml.kdom.Element[] dsc = root.getElements("datasource");
			for (int di = 0; di < dsc.length; di++) {
				org.kxml.kdom.Element e = dsc[di];
				String dsname = e.getAttributeValue("name", "");
				String eType = e.getAttributeValue("type", "table");
				// Table datasources match names case-insensitively, and the computer goes under
				// the table element.
				if (dsname.equalsIgnoreCase(table)) {
					if (eType.equalsIgnoreCase("table")) {
						org.kxml.kdom.Element tableE = e.getElement("table");
						String tableE_name = tableE
								.getAttributeValue("name", "");
						org.kxml.kdom.Element[] es = tableE
								.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}
						// 如果存在这个字段，那么值不允许再
						es = tableE.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						// The computer element stores name, label, expression and fillback.
						org.kxml.kdom.Element colE = newComputerE(col, caption,
								define, fillback);
						tableE.addChild(4, colE);
					}
					if (eType.equalsIgnoreCase("sql")
							&& dsname.equals(table)) {

						org.kxml.kdom.Element[] es = e.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}

						// 如果存在这个字段，那么值不允许再
						es = e.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						// SQL datasources get the computer directly under the datasource element.
						org.kxml.kdom.Element colE = newComputerE(col, caption,
								define, fillback);
						e.addChild(4, colE);

					}
				}

			}
			java.io.StringWriter sw = new java.io.StringWriter();

			org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);

			// The document is written without a declaration, and db.xml is backed up first.
			document.write(xw);
			backSomeOneFlowForm(path, user.getUnit(), templateid);
			FF.DeleteFile(path + "/db.xml");
			java.io.FileOutputStream fos = new java.io.FileOutputStream(
					new java.io.File(path + "/db.xml"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	/**
	 * Builds a column element. Its type is normalized by buildColType, its default value is empty,
	 * and search and modifylog are off.
	 */
	public static org.kxml.kdom.Element newColE(String name, String label,
			String type, int size, int decimalCount) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("column");
		colE.setValue("name", name);
		// "varchar" and "decimal" receive their size in parentheses; other types stay as given.
		colE.setValue("type", buildColType(type, size, decimalCount));
		colE.setValue("label", label);
		colE.setValue("defaultvalue", "");
		colE.setValue("search", "false");
		colE.setValue("modifylog", "false");
		return colE;
	}

	/**
	 * Builds a bare column element with only name and label.
	 */
	public static org.kxml.kdom.Element newQueryColE(String name, String label) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("column");
		colE.setValue("name", name);
		colE.setValue("label", label);
		return colE;
	}

	/**
	 * Builds a computer element holding its expression and fillback column.
	 */
	public static org.kxml.kdom.Element newComputerE(String name, String label,
			String define, String fillback) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("computer");
		colE.setValue("name", name);
		colE.setValue("label", label);
		colE.setValue("expression", define);
		colE.setValue("fillback", fillback);

		return colE;
	}

	/**
	 * "varchar" with 50 gives "varchar(50)", and "decimal" with 10 and 2 gives "decimal(10,2)".
	 * Any other type is returned unchanged. Both tests ignore case.
	 */
	public static String buildColType(String type, int size, int decimalCount) {
		if (type.equalsIgnoreCase("varchar")) {
			return "varchar(" + size + ")";
		}
		if (type.equalsIgnoreCase("decimal")) {
			return "decimal(" + size + "," + decimalCount + ")";
		}
		return type;
	}

	/**
	 * Saves text edited in a remote editor. The file name selects the target: a template file, a
	 * task script, an SMS script, a WSS file, or a plain file under path. An empty text deletes
	 * the plain file.
	 */
	public RPCParameter RemoteEditFile(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) param.request();
		User user = User.getUserFromRequest(request);
		try {

			String path = param.get("path", "");
			// "@" selects the parent directory of the flow-form root.
			if (path.equals("@")) {
				path = FF.parentPath(System_BaseInfo
						.GetFlowFormDefaultRootPath());
			}
			String fileName = param.get("filename", "");
			String t = param.get("define", "");
			FF.log("保存文件路径：" + path + "  文件名：" + fileName);
			// A single newline counts as empty text.
			if (t.equals("\n")) {
				t = "";
			}
			// One leading slash and one leading backslash are removed, so both kinds of
			// absolute-looking names are treated alike.
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			if (fileName.startsWith("\\")) {
				fileName = fileName.substring(1);
			}
			// The prefixes are checked in the order tag0, tag1, tag3, tag2, tag4, and the first
			// match decides.
			String tag0 = "readFlowFormConfig.jsp?file=";
			String tag1 = "servlet/dalnerio.task.jstl.TaskScript?id=";
			String tag3 = "dalnerio.task.jstl.TaskScript?id=";
			String tag4 = "servlet/dalnerio.task.jstl.TaskScript?forwhat=wss";
			String tag2 = "servlet/dalnerio.sms.jstl.SMSScript?id=";
			// "readFlowFormConfig.jsp?file=flowform/3/12/script.js" gives shortFile "script.js"
			// and templateid "12". The file is saved into the user's unit form directory for that
			// template, after a backup.
			if (fileName.startsWith(tag0)) {
				String s = fileName.substring(tag0.length());
				int p = s.lastIndexOf("/");
				String shortFile = s.substring(p + 1);
				s = s.substring(0, p);
				p = s.lastIndexOf("/");
				// The template id is the path part just before the file name; earlier parts are
				// ignored.
				String templateid = s.substring(p + 1);
				String formPath = getTemplatePath(user.getUnit(),
						templateid, "form");
				// 备份
				backSomeOneFlowForm(formPath, user.getUnit(), templateid);
				FF.SaveToFile(formPath, shortFile, t);
			} else if (fileName.startsWith(tag1)) {
				// The last nine characters after "id=" are dropped before parsing, so the id must
				// be followed by exactly nine characters.
				String s = fileName.substring(tag1.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveTaskScript(id, t);

			} else if (fileName.startsWith(tag3)) {
				// Same handling without the "servlet/" part of the prefix.
				String s = fileName.substring(tag3.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveTaskScript(id, t);

			} else if (fileName.startsWith(tag2)) {
				// SMS scripts use the same nine-character rule and are saved into oa_sms_service.
				String s = fileName.substring(tag2.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveSMSScript(id, t);

			} else if (fileName.startsWith(tag4)) {
				// For WSS the encrypted file id lies between "id=" and "&file=", and the file name
				// follows "&file=".
				int p1 = fileName.indexOf("id=");
				int p2 = fileName.indexOf("&file=");
				String fid = fileName.substring(p1 + 3, p2);
				// Unit 0 is passed, but WSS paths come from decryption, so the unit does not
				// matter.
				path = getTemplatePath(0, fid, "wss");
				String fn = fileName.substring(p2 + 6);
				FF.SaveToFile(path, fn, t);

			} else {
				// Plain files are saved under path, or deleted when the text is empty.
				if (!t.equals("") && !t.equals("\n")) {
					FF.log("保存到：" + path + "  文件名：" + fileName);
					FF.SaveToFile(path, fileName, t);
				} else {
					// Deletion uses the same path and name as a save would.
					String file = path + "/" + fileName;
					FF.DeleteFile(file);
				}
			}

			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		}

		return ret;
	}


	/**
	 * Forwards to the static version.
	 */
	public RPCParameter saveTaskScript(int id, String t) {
		return $saveTaskScript(id, t);

	}

	/**
	 * Stores the task script in oa_task, then resets the task in this server and through
	 * service_ResetTask.jsp, so the next run uses the new script. A missing task fails.
	 */
	public static RPCParameter $saveTaskScript(int id, String t) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory
					.newDataStore(con,
							"select  *  from oa_task where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了。");
			}
			// The task row becomes updatable on oa_task by id before the script is set.
			ds.setUpdateProperty("oa_task", "id", "*", "id");
			ds.setValue(0, "taskscript", t);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			ret.Success = true;
			String appPath = System_BaseInfo.AppRoot;
			// The reset happens only after the update has succeeded.
			DalnerioTaskManage.ResetTask(id);
			FF.runService("service_ResetTask.jsp?taskid=" + id);

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Stores an SMS service script in oa_sms_service. There is no reset step; a missing row fails.
	 */
	public RPCParameter saveSMSScript(int id, String t) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_sms_service  where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了。");
			}
			ds.setUpdateProperty("oa_sms_service", "id", "*", "id");
			ds.setValue(0, "taskscript", t);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Resolves a department path such as "Sales.East" to a group id within one group code. The
	 * first part is searched by name or code among normal groups, then among root relative groups.
	 * Each later part is looked up as a child of the previous one.
	 */
	public RPCParameter relativeDepartmentId(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String groupCode = param.get("groupcode", "");
			String path = param.get("path", "");
			con = dbf.getConnection();
			// Blank parts from ".." or a trailing dot are skipped.
			StringTokenizer stk = new StringTokenizer(path, ".");
			ArrayList pathList = new ArrayList();
			while (stk.hasMoreTokens()) {
				String t = stk.nextToken().trim();
				if (t.equals("")) {
					continue;
				}
				pathList.add(t);
			}

			// A path with no parts fails.
			if (pathList.size() == 0) {
				throw new Exception("指定的部门路径不合法");
			}
			String bmmc = (String) (pathList.get(0));
			// 单引号转义，防止SQL注入
			String groupCodeSql = groupCode.replace("'", "''");
			String bmmcSql = bmmc.replace("'", "''");

			// Normal groups have id > 0. The first part matches when exactly one group has that
			// name or code.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id   from oa_mygroup  where    groupcode='"
									+ groupCodeSql
									+ "' and  id>0 and  ( name='"
									+ bmmcSql
									+ "' or code='" + bmmcSql + "'  ) ");
			ds.retrieve();
			int bmid = 0;
			// Exactly one match is required. None or several fall through to the relative-group
			// search.
			if (ds.getRowCount() == 1) {
				bmid = ds.getInt(0, "id");
			} else {
				// Relative groups have negative ids and pid 0 at the top level.
				ds.setSelect("select  id   from oa_mygroup  where    groupcode='"
						+ groupCodeSql
						+ "' and  pid=0  and  id<0 and  ( name='"
						+ bmmcSql
						+ "' or code='" + bmmcSql + "'  ) ");

				ds.retrieve();
				// If the relative search is also not unique, the path is rejected.
				if (ds.getRowCount() != 1) {
					throw new Exception("指定的部门路径不合法");
				} else {
					bmid = ds.getInt(0, "id");
				}
			}

			// A step that is not unique gives -1, and every later step then gives 0. The call
			// still succeeds.
			for (int i = 1; i < pathList.size(); i++) {
				bmid = getIdOfSubDepartment(con, bmid, (String) pathList.get(i));

			}

			ret.put("groupid", bmid);
			ret.Success = true;

		} catch (Exception ex) {
			ret.Success = false;
			ret.ErrorText = ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);

		}
		return ret;
	}

	/**
	 * Builds an HTML table of relative groups from a comma list of ids, each with a delete button,
	 * plus a row to add more.
	 */
	public RPCParameter getRelativeGroupNameHTML(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String s = param.get("groupid", "");

			StringTokenizer stk = new StringTokenizer(s, ",");
			StringBuffer sb = new StringBuffer(1024);
			sb
					.append("<table border=0   bgcolor=#909090 cellpadding=2 cellspacing=1>");

			while (stk.hasMoreElements()) {
				String t = stk.nextToken().trim();
				if (t.equals("")) {
					continue;
				}
				int groupid = FF.String2Int(t);
				// Blank entries and ids that parse to 0 are skipped.
				if (groupid == 0) {
					continue;
				}

				// The name is the full relative path, as built by getRelativeFullName.
				String h = getRelativeFullName(con, groupid);
				sb
						.append("<tr><td bgcolor=white>")
						.append(h)
						.append(
								"</td><td  bgcolor=white><span class='asbutton' onclick=' removeRelativeGroup(")
						.append(t).append("); '>删除</span></td></tr>");

			}
			// The add row calls selectRelativeGroup on the client page.
			sb
					.append("<tr><td colspan=2  align='right' bgcolor=white ><span class='asbutton' onClick='selectRelativeGroup();'><u>增加相对部门或岗位</u></span></td></tr>");
			sb.append("</table>");

			ret.put("relativename", sb.toString());
			ret.Success = true;

		} catch (Exception ex) {
			ret.Success = false;
			ret.ErrorText = ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);

		}
		return ret;

	}


    /**
     * 取得指定部门的名称。
     * 传入：groupid，部门id。
     * 传出：name，部门名称。
     */
    public RPCParameter getRelativeGroupName(RPCParameter param) {
        // Returns the full name of one group; an unknown or 0 id gives an empty name.
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String s = param.get("groupid", "");
            int groupid = FF.String2Int(s);
            String h = getRelativeFullName(con, groupid);
            ret.put("name", h);

            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Returns a group's display path. Positive ids give the plain name; negative ids give the
     * parent's path plus "/" plus the name. Group -5 "Leader" under 12 "Sales" gives
     * "Sales/Leader". A parent id of 0 gives "/Leader".
     */
    public static String getRelativeFullName(Connection con, int bmid) {
        if (bmid == 0) {
            return "";
        }
        DataStore_2 ds = DataStoreFactory.
                         newDataStore(con,
                                      "select  id, pid , name  from oa_mygroup  where id=" +
                                      bmid);
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            return "";
        }
        String name = ds.getString(0, "name");
        int pid = ds.getInt(0, "pid");
        // Recursion stops at the first positive id, so a chain of relative groups is walked up to
        // its normal department.
        if (bmid > 0) {
            return name;
        } else {
            return getRelativeFullName(con, pid) + "/" + name;
        }
    }

    /**
     * Finds the single child of bmid with the given name or code. Returns 0 for a negative parent
     * and -1 when there is not exactly one match.
     */
    public static int getIdOfSubDepartment(Connection con, int bmid,
                                           String subName) {
        // A -1 from a failed step is negative, so the next step returns 0 without a query.
        if (bmid < 0) {
            return 0;
        }
        // 转义单引号，避免拼接SQL时被注入
        String safeName = subName == null ? null : subName.replace("'", "''");
        DataStore_2 ds = DataStoreFactory.
                         newDataStore(con,
                                      "select  id   from oa_mygroup  where pid=" +
                                      bmid + " and  ( name='" + safeName +
                                      "' or code='" + safeName + "'  ) ");
        ds.retrieve();
        // Zero or several matches both give -1.
        if (ds.getRowCount() == 1) {
            return ds.getInt(0, "id");
        }
        return -1;
    }

    /**
     * 导入流程时，检测所有使用而导入的表是否已经存在。
     * 传入： tables，一个字符串数组。里面包含要检测的表名称。
     */
    public RPCParameter testTableExistsOnImportFlow(RPCParameter param) {
        // Fails on the first listed table that already exists, naming it in the error.
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            String[] tables = (String[])param.get("tables");
            con = dbf.getConnection();
            for(int i=0;i<tables.length;i++){
                if(FF.tableExists(con,tables[i])){
                    throw new Exception(tables[i] + "表已经存在");
                }
            }
            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 导入流程包。
     * 传入：map，目录到二进制的映射。
     */
    public RPCParameter ImportZipFlow(RPCParameter param) {
        // map holds directory-to-bytes entries of the package. ImportZipFlow.Import may put its
        // own entries into ret before Success is set.
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)param.request();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(request);
        try {
            HashMap map = (HashMap)param.get("map");
            con = dbf.getConnection();
            ImportZipFlow.Import(request, map, ret, con, user.getUnit());
            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


    /**
     * Queues an SMS to a user's mobile. Success is always true, because errors are swallowed.
     */
    public RPCParameter sendSMS2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        int userid = param.get("userid",-1);
        sendSMS2(info,userid);
        ret.Success = true;
        return ret;
    }

    /**
     * 给指定的内部人员编号对应的人或者直接电话号码发送短信。
     * 传入：info，消息内容；whom 内部人员编号或者电话号码。
     */
    public RPCParameter sendSMS3(RPCParameter param){
        // Sends to a user number or phone number; Success is always true.
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        String whom = param.get("whom","");
        sendSMS3(info,whom);
        ret.Success = true;
        return ret;

    }

    /**
     * 给一个指定的人员发送短信，同时指定这个人的短信服务中心号码。
     * 传入：info，消息内容；whom 内部人员编号或者电话号码。  tel 即将使用到的短信服务中心号码。
     */
    public RPCParameter sendSMS4(RPCParameter param){
        // Same as sendSMS3 with a given service centre number.
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        String whom = param.get("whom","");
        String tel = param.get("tel","");
        sendSMS4(info,whom,tel);
        ret.Success = true;

        return ret;
    }



    /**
     * Shows a message to an IM user; Success is always true.
     */
    public RPCParameter alert2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String msg = param.get("msg","");
        int userid = param.get("userid",-1);
        alert2(msg,userid);
        ret.Success = true;
        return ret;
    }

    /**
     * Makes the user's IM client open a URL.
     */
    public RPCParameter navigate2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String url = param.get("url","");
        int userid = param.get("userid",-1);
        navigate2(url,userid);
        ret.Success = true;
        return ret;
    }

    /**
     * Makes the user's IM client open an OA URL.
     */
    public RPCParameter navigate3(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String url = param.get("url","");
        int userid = param.get("userid",-1);
        navigate3(url,userid);
        ret.Success = true;
        return ret;
    }

    /**
     * Builds the message from the user's unit and mobile and queues it with this connection.
     * Missing DBF or connection ends quietly.
     */
    public static void sendSMS2(String info,int userid) {
        DBF dbf = DBF.getInstance();
        if (dbf == null) {
            return;
        }
        Connection con = null;
        try {
            con = dbf.getConnection();
            if (con == null) {
                return;
            }
            // The message gets id 0; the phone number comes from User.getMobile.
            SMSMsg msg = new SMSMsg(0, User.UserID2UnitID(userid),
                                    User.getMobile(userid), info);
            SMSPool.newSendTask(con, msg);
        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Unit 1 is fixed, and whom goes unchanged as the destination. No connection is passed to
     * newSendTask.
     */
    public static void sendSMS3(String info,String whom) {
        FF.log("发送给：" + whom + "：短信：" + info);
        // Arguments are id 0, unit 1, destination and text, in that order.
        SMSMsg msg = new SMSMsg(0, 1,
                                whom, info);
        try {
            SMSPool.newSendTask(null, msg);
        } catch (Exception ex1) {
            FF.log(ex1.getMessage());
        }
    }
    /**
     * Same as sendSMS3, plus serviceTel to choose the service centre.
     */
    public static void sendSMS4(String info,String whom,String tel) {
            SMSMsg msg = new SMSMsg(0, 1,
                                    whom, info);
            msg.serviceTel = tel;
            try {
                SMSPool.newSendTask(null, msg);
            } catch (Exception ex1) {
                FF.log(ex1.getMessage());
            }
        }


    /**
     * Sends the text as a plain feedback message and also as an action, with the text escaped
     * inside the info element.
     */
    public static void alert2(String msg,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     msg);
        Server.SystemFeedbackAction(userid,
                                    "<action>message</action><info>" +
                                    Escape.escape(msg) +
                                    "</info>");
    }

    /**
     * The URL travels in a message behind a fixed marker prefix, which the IM client reads as
     * "open this URL".
     */
    public static void navigate2(String url,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     "@wisesoft@im@openurl@" + url);

    }

    /**
     * Same as navigate2 with a different marker, for OA-relative URLs.
     */
    public static void navigate3(String oaurl,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     "@wisesoft@im@openoaurl@" + oaurl);

    }


    /**
     * 快速触发处理流程的方法。
     * 传入的参数，processid。
     */
    public RPCParameter sendQuickProcessWorkAction(RPCParameter param) {
        // Sends the quick-process action for a process to a user's IM client; Success is always
        // true.
        RPCParameter ret = new RPCParameter();
        int processid = param.get("processid",0);
        int userid = param.get("userid",-1);
        sendQuickProcessWorkAction(processid,userid);
        ret.Success = true;
        return ret;

    }

    /**
     * The action is ChatApplet.ACTION_QuickProcessWork + "_" + process id.
     */
    public static void sendQuickProcessWorkAction(int processid,int toUserid){
        Server.SystemFeedbackAction(toUserid,ChatApplet.ACTION_QuickProcessWork + "_" + processid);
    }

    /**
     * 快速触发接收流程的方法。
     */
    public RPCParameter sendQuickReceiveWorkAction(RPCParameter param) {
        // Sends the quick-receive action to a user's IM client.
        RPCParameter ret = new RPCParameter();
        int userid = param.get("userid",-1);
        sendQuickReceiveWorkAction(userid);
        ret.Success = true;
        return ret;
    }

    /**
     * The action is ChatApplet.ACTION_QuickReceiveWork with no argument.
     */
    public static void sendQuickReceiveWorkAction(int userid){
        Server.SystemFeedbackAction(userid,ChatApplet.ACTION_QuickReceiveWork);
    }

    /**
     * 流程传送
     * 传入：
     * processid oa_mywork_process.id
     * tonodeguid 目标节点的GUID
     * touserid 目标人员ID
     * comment 传送意见
     * unconditionally 是否使用无条件方式传递
     * forceReceive    是否使用强制接收方式处理流程
     * days  该节点工作的截点时间。
     */
    public RPCParameter workflow_passto(RPCParameter p) {
        // Passes a work step to a node and user through FE_Util. An empty error text means
        // success.
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)p.request();

        int processid = p.get("processid",0);
        String toNodeGuid = p.get("tonodeguid","");
        int toUserid = p.get("touserid",0);
        String comment = p.get("comment","");
        boolean unconditionally = p.get("unconditionally", false);
        boolean forceReceive = p.get("forceReceive", false);
        int days = p.get("days",0);

        ret.ErrorText =
                FE_Util.workflow_passto(request,processid,toNodeGuid,toUserid,comment,unconditionally,forceReceive,days);
        // Success is derived from the error text, so FE_Util must return "" on success.
        ret.Success = ret.ErrorText.equals("");
        return ret;
    }
    /**
     * Like workflow_passto, with a list of target users as text and an empty last argument.
     */
    public RPCParameter workflow_passtoMore(RPCParameter p){
        RPCParameter ret = new RPCParameter();
            HttpServletRequest request = (HttpServletRequest)p.request();

            int processid = p.get("processid",0);
            String toNodeGuid = p.get("tonodeguid","");
            String toUserid = p.get("touserid", "");
            String comment = p.get("comment","");
            boolean unconditionally = p.get("unconditionally", false);
            boolean forceReceive = p.get("forceReceive", false);
            int days = p.get("days",0);

        ret.ErrorText =
                FE_Util.workflow_passtoMore(request,processid,toNodeGuid,toUserid,comment,unconditionally,forceReceive,days,"");
            ret.Success = ret.ErrorText.equals("");
        return ret;
    }

    /**
     * Returns a pass with a reason; success when FE_Util returns "".
     */
    public RPCParameter workflow_untread(RPCParameter p){
        RPCParameter ret = new RPCParameter();
            int passid = p.get("passid",0);
            String reason = p.get("reason","");
            boolean unconditionally = p.get("unconditionally", false);
        ret.ErrorText =
            FE_Util.workflow_untread(passid,reason,unconditionally);
            ret.Success = ret.ErrorText.equals("");
        return ret;
    }
    /**
     * Receives a pass for the request's user; success when FE_Util returns "".
     */
    public RPCParameter workflow_receivePass(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        int passId = p.get("passId",0);
        ret.ErrorText =
            FE_Util.workflow_receivePass((HttpServletRequest)p.request(),passId);
            ret.Success = ret.ErrorText.equals("");
        return ret;

    }
    /**
     * Cancels a process; success when FE_Util returns "".
     */
    public RPCParameter workflow_cancelProcess(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        int processid = p.get("processid",0);
        ret.ErrorText =
            FE_Util.workflow_cancelProcess(processid);
            ret.Success = ret.ErrorText.equals("");
        return ret;

    }
    /**
     * 表单设计器中模板的粘贴功能，在后台处理。
     */
    public RPCParameter remotePaste(RPCParameter param) {
        // Pastes from one template into another in the designer. It can merge selected datasources
        // into the target's db.xml, then returns the target's LoadConfig result with the source
        // template's LoadConfig result under "copyconfig".
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        HttpServletRequest request = (HttpServletRequest) param.request();
        User user = User.getUserFromRequest(request);

        try {
            con = dbf.getConnection();
            String templateid = param.get("templateid", "");
            String ttype = param.get("ttype", "form");
            String path = getTemplatePath(user.getUnit(), templateid, ttype);

            String copyTemplateID = param.get("copyTemplateID", "");
            String copyTemplateType = param.get("copyTemplateType", "form");
            // Range and sheet index are read but not used by the code below.
            Rectangle copyRange = (Rectangle) param.get(
                    "copyRange");
            int copySheetIndex = param.get("copySheetIndex", 0);
            ArrayList copyDsnList = (ArrayList) param.get("copyDsnList");
            // The db.xml merge runs only when copyDB is true and datasources were listed.
            boolean copyDB = false;
            // The merge adds listed datasources that are missing and adds missing columns to those
            // present, then backs up and rewrites the target db.xml.
            if (copyDB && copyDsnList.size() > 0) {

                boolean newdbfile = false;
                byte[] db = FF.readBytesFromFile(path + "/db.xml");
                Document document = new Document();
                Element root = null;
                try {
                    KXML xml = KXML.newInstance(db);
                    document.parse(xml);
                    root = document.getRootElement();
                } catch (Exception ex) {
                    // A missing or broken target db.xml starts a new "workbook" document.
                    root = new Element();
                    root.setName("workbook");
                    document.addChild(4, root);
                    newdbfile = true;
                }

                String copypath = getTemplatePath(user.getUnit(), copyTemplateID,
                        copyTemplateType);
                byte[] copydb = FF.readBytesFromFile(copypath + "/db.xml");
                Document copydocument = new Document();
                Element copyRoot = null;
                try {
                    KXML xml = KXML.newInstance(copydb);
                    copydocument.parse(xml);
                    copyRoot = copydocument.getRootElement();
                } catch (Exception ex) {
                    copyRoot = new Element();
                    copyRoot.setName("workbook");
                    copydocument.addChild(4, copyRoot);
                }

                Element[] copyDsc = copyRoot.getElements("datasource");

                for (int ci = 0; ci < copyDsc.length; ci++) {
                    Element copyE = copyDsc[ci];
                    String dsname = copyE.getAttributeValue("name", "");
                    String eType = copyE.getAttributeValue("type", "table");

                    // Only datasources named in copyDsnList are copied.
                    if (copyDsnList.contains(dsname)) {
                        Element[] dsc = root.getElements("datasource");
                        Element target = null;
                        for (int di = 0; di < dsc.length; di++) {
                            Element e = dsc[di];
                            if (e.getAttributeValue("name", "").equals(dsname)) {
                                target = e;
                                break;
                            }
                        }
                        // A datasource missing in the target is appended whole. Its master flag is
                        // cleared when the target already has datasources, so it cannot compete
                        // with the existing master.
                        if (target == null) {
                            if (dsc.length > 0) {
                                copyE.setValue("master", "false");
                            }
                            root.addChild(4, copyE);
                        } else {
                            Element tableE = null;
                            Element copyTableE = null;
                            // Table datasources merge under their table elements; SQL datasources
                            // merge directly under the datasource.
                            if (eType.equalsIgnoreCase("table")) {
                                tableE = target.getElement("table");
                                copyTableE = copyE.getElement("table");
                            } else {
                                tableE = target;
                                copyTableE = copyE;
                            }

                            Element[] copyCE = copyTableE.getElements("column");
                            Element[] tableCE = tableE.getElements("column");

                            // Every child element is considered, so computer elements are copied
                            // too when their name is new.
                            for (int si = 0; si < copyTableE.getChildCount();
                                                         si++) {
                                Object v = copyTableE.getChild(si);
                                if (!(v instanceof Element)) {
                                    continue;
                                }

                                Element copyce = (Element) v;
                                String colname = copyce
                                        .getAttributeValue("name", "")
                                        .
                                        toLowerCase().trim();

                                // Names are compared lowercased and trimmed; an existing name
                                // keeps the target's definition.
                                boolean exists = false;

                                for (int k = 0; k < tableE.getChildCount();
                                                k++) {
                                    v = tableE.getChild(k);
                                    if (!(v instanceof Element)) {
                                        continue;
                                    }
                                    Element ce = (Element) v;
                                    if (ce.getAttributeValue("name", "")
                                                    .toLowerCase().
                                                    trim().equals(colname)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    tableE.addChild(4, copyce);
                                }
                            }

                        }
                    }
                }

                // A declaration is written only for a newly started file.
                StringWriter sw = new StringWriter();
                XmlWriter xw = new XmlWriter(sw);
                if (newdbfile) {
                    xw.writeLegacy(32,
                                   "xml version=\"1.0\" encoding=\"UTF-8\"");
                }
                document.write(xw);
                backSomeOneFlowForm(path, user.getUnit(), templateid);
                FF.DeleteFile(path + "/db.xml");
                FileOutputStream fos = new FileOutputStream(new
                        File(path + "/db.xml"));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.flush();
                fos.close();
            }

            // LoadConfig reads templateid, action and guid from param, so they are overwritten
            // before each call.
            param.put("templateid",templateid);
            param.put("action","new");
            param.put("guid","");
            ret = LoadConfig(param);

            // The second call reuses every other parameter of the first, including ttype.
            param.put("templateid",copyTemplateID);
            param.put("action","new");
            param.put("guid","");
            ret.put("copyconfig", LoadConfig(param));

            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    /**
     * 在工作启动后针对第一个提交按钮进行提交，并且不需要补充Paper或Content等信息。
     * 这个函数不解析执行相关的内容。 具体的执行调用工作流引擎的来完成。
     */
    public RPCParameter commitFirstStep(RPCParameter param){
        // Commits the first step of a work to a given user through the flow engine.
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)param.request();
        String workGuid = param.get("workGuid","");
        int userid = param.get("toWhom",0);
        int groupId = param.get("groupid",0);
        ret = commitFirstStep(request,workGuid,userid,groupId);
        return ret;
    }

    /**
     * Finds the work by GUID and its draft process (isfirst = 1). It then takes the first outgoing
     * edge of the flow's first step, ordered by groupno, and passes the work to that node's given
     * user through FE_PassToNext.PassToSomeNext.
     */
    public static RPCParameter commitFirstStep(HttpServletRequest request, String workGuid, int toWhom, int groupId){
         RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try{
            con = dbf.getConnection();
            // 找到该workid的起草，然后找下一节点。
            String safeGuid = workGuid == null ? null : workGuid.replace("'", "''");
            DataStore_2 ds = DataStoreFactory.
                             newDataStore(con,"select id , flowid from oa_mywork where guid='" +
                safeGuid + "'");
            ds.retrieve();
            // Exactly one work must match the GUID.
            if (ds.getRowCount() != 1) {
                throw new Exception("指定的工作不存在");
            }
            int workID = ds.getInt(0,"id");
            int flowID = ds.getInt(0,"flowid");
            DataStore_2 dsProcess = DataStoreFactory.newDataStore(con,
                    "select  * from oa_mywork_process ");
            dsProcess.setUpdateProperty("oa_mywork_process", "id",
                                    "*|~id", "id");

            // Exactly one draft process must exist for the work.
            dsProcess.retrieve("isfirst=1  and  workid="+workID);
            if (dsProcess.getRowCount() != 1) {
                throw new Exception("无法定位到该工作的起草处理记录");
            }
            String firstprocessguid = dsProcess.getString(0, "guid");
            int executorid = dsProcess.getInt(0, "executorid");
            // The first step GUID comes from the flow definition, not from the process row.
            String firstStepGuid = FlowUtil.GetFlowFirstStepGUID(con, flowID);

            // Edges are ordered by groupno and only the first is used, so a first step with
            // several exits always takes the lowest group.
            String sql =
                "select   a.to_guid ,  name , b.executorid , b.groupid , b.executoridscript,b.type_ "+
                "  , a.script  from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  "+
                "a.flowid="+
            String.valueOf(flowID) +" and a.from_guid='" + firstStepGuid + "'  order by groupno asc "; // 必须使用第一个
            DataStore_2 dsNode = DataStoreFactory.
                    newDataStore(con, sql);
            dsNode.retrieve();
            if (dsNode.getRowCount() < 1) {
                throw new Exception("ID为" + flowID + "工作流程的第一步提交无法确定。");
            }
            // The target is given as "<nodeGuid>,<userid>".
            String nextGuid = dsNode.getString(0,"to_guid");
            // The draft process's executor passes the step, and the process is selected by its
            // GUID in the where text.
            String passRet = FE_PassToNext.PassToSomeNext(request, con,
                    executorid, groupId, "guid='" + firstprocessguid + "'",
                    nextGuid + "," + toWhom, MyFlowManage.getFlowUnit(null, con,
                    String.valueOf(flowID)),true,"");
            ZDataParser zdp = new ZDataParser(passRet);
            // A reply without an ok field counts as success.
            if(  !zdp.get("ok","true").equalsIgnoreCase("true") ){
                throw new Exception("提交时发生错误，原因是：" + zdp.get("error",""));
            }
            ret.Success = true;
        }catch(Exception ex){
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }




   /**
    * Stores a custom setting in wise_config. A fixed prefix is placed before the name, so name "x"
    * is stored as the prefix followed by "x".
    */
   public RPCParameter setConfig(RPCParameter parameter) {
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String name = parameter.get("name", "");
            String value = parameter.get("value", "");
            name = "自定义设置->" + name;
            WiseScript.SetScript(con,"wise_config",name,value);
            ret.Success = true;
        } catch (Exception e) {
            ret.Success = false;
            ret.ErrorText = e.getMessage();
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

   /**
    * Reads a custom setting under the same prefix as setConfig.
    */
   public RPCParameter getConfig(RPCParameter parameter) {
      RPCParameter ret = new RPCParameter();
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try {
          con = dbf.getConnection();
          String name = parameter.get("name", "");
          name = "自定义设置->" + name;
          String value=WiseScript.GetScript(con,"wise_config",name);
          ret.put("value", value);
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
          return ret;
      } finally {
          dbf.ReleaseConnection(con);
      }
      return ret;
  }

  /**
   * Deletes a custom setting; Success is always true, even if the delete failed.
   */
  public RPCParameter deleteConfig(RPCParameter parameter) {
     RPCParameter ret = new RPCParameter();
     ret.Success = true;
     String name = parameter.get("name", "");
     deleteConfig(name);
     return ret;
 }

  /**
   * Errors are swallowed; the connection is still released.
   */
  public static void deleteConfig(String name) {
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         name = "自定义设置->" + name;
         WiseScript.deleteScript(con,"wise_config",name);
     } catch (Exception e) {
         return;
     } finally {
         dbf.ReleaseConnection(con);
     }
 }

    //获取服务器时间
  public RPCParameter getServerDate(RPCParameter parameter) {
      // Returns the server's current time as a Date.
      RPCParameter ret = new RPCParameter();
      try {
          ret.put("serverdate",new Date());
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
      }
      return ret;
  }        

  /**
   * Starts a backup in the background and returns the incoming parameter unchanged, so no Success
   * flag is set here.
   */
  public RPCParameter databaseBackup(RPCParameter p){
        databaseBackup();
        return p;
  }

  /**
   * The backup runs in its own thread, and the caller does not wait for it.
   */
  public static void databaseBackup(){
      Thread t = new Thread() {
          public void run() {
              AutoBackupTask at = new AutoBackupTask();
              at.run();
          }
      };
      t.start();
  }
   /**
    * Creates a news item through NewsUtil and returns its id.
    */
   public RPCParameter createNews(RPCParameter p) {
      RPCParameter ret = new RPCParameter();

      try {
          int userid=p.get("userid", 0);
          String title=p.get("title", "");
          String rq = p.get("rq", "");
          int subjectId = p.get("subjectId", 0);
          int topicId = p.get("topicId", 0);
          boolean canRevert=p.get("canRevert", false);
          String content=p.get("content","");
          String tag=p.get("tag", "");

          int id = NewsUtil.createNews(userid, title, rq, subjectId, topicId, canRevert, content, tag);
          ret.put("id",id);
          ret.Success = true;
      } catch (Exception e) {
          ret.Success = false;
          ret.ErrorText = e.getMessage();
      }
      return ret;
  }
 /**
  * Returns the ids of users found by FlowUtil.addSomeUserToList as a comma list; [3,8] gives
  * "3,8".
  */
 public RPCParameter someUserOfDepartment(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     

     DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                 con = dbf.getConnection();
                 int gwid =p.get("gwid",0);
                 int bmid = p.get("bmid", 0);
                 String groupCode=p.get("groupCode", "");
                 ArrayList toList = new ArrayList();
                 FlowUtil.addSomeUserToList(con, gwid,bmid,groupCode, toList);
                 // The list elements must be Integers.
                 String t="";
                 for(int i=0;i<toList.size();i ++){
                     if(t.equals("")){
                         t=String.valueOf( ((Integer)toList.get(i)).intValue());
                     }else{
                         t=t+","+String.valueOf( ((Integer)toList.get(i)).intValue());
                     }
                 }
                 
                 ret.put("ids",t);
                 ret.Success = true;

             } catch (Exception e) {
                 ret.Success = false;
                 ret.ErrorText = e.getMessage();
                 return ret;
             } finally {
                 dbf.ReleaseConnection(con);
             }
             return ret;

 }

 /**
  * Reports whether today is a rest day according to the work-day calendar.
  */
 public RPCParameter todayIsHoliday(RPCParameter p){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                    con = dbf.getConnection();
                    // Today is formatted as yyyyMMdd before the lookup.
                    boolean b=WorkDay.IsRestDay(con, FF.Get_yyyyMMdd_Date(new Date()));
                    ret.put("isholiday",b);
                    ret.Success = true;
		} catch (Exception e) {
                    ret.Success = false;
                    ret.ErrorText = e.getMessage();
                    return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
     return ret;
 }

 /**
  * Opens a connection and forwards to the static check.
  */
 public RPCParameter billRightPermit(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ret = billRightPermit(con,p);
     } catch (Exception e) {
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 /**
  * Decides whether a user may view, edit, delete or obsolete one bill row. It checks the bill's
  * public flags, then ownership, then whether the user is a master of the owner. User 1 and
  * "verify" are always permitted.
  */
 public static RPCParameter billRightPermit(Connection con,RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     
     int userid = p.get("userid", 0);
     // User id 1 is permitted before any lookup.
     if(userid==1){
         ret.put("permit",true);
         ret.Success = true;
         return ret;
     }
     
     String doWhat = p.get("dowhat", "");
     String tableName=p.get("tablename", "");
     String guid=p.get("id", "");
     boolean ViewPublic=false;
     // The bill table's settings row is found by table name; quotes are doubled.
     DataStore_2 ds = DataStoreFactory.newDataStore(con,
     		"select  *    from oa_bill    where  tablename='"+tableName.replace("'", "''")+"'");
     ds.retrieve();
     // A table without a settings row is never permitted.
     if(ds.getRowCount()==0){
         ret.put("permit",false);
         ret.Success = true;
         return ret;
     }
     ViewPublic=ds.getInt(0,"viewpublic")==1;
     boolean EditPublic=ds.getInt(0,"editpublic")==1;
     boolean DeletePublic=ds.getInt(0,"deletepublic")==1;
     boolean ObsoletePublic=ds.getInt(0,"obsoletepublic")==1;
     // Public edit implies public view.
     if(EditPublic)ViewPublic=true;

     // The bill row is read by its id from the table named in the request; the table name is
     // placed unquoted.
     ds.setSelect(" select * from "+tableName+"  where  id='"+guid.replace("'", "''")+"'");
     ds.retrieve();

     // The owner is the row's userid column.
     int billOwner=ds.getInt(0,"userid");
     // b starts true, so a dowhat value not handled below is permitted.
     boolean b=true;
     // Each action is allowed when public, when the user owns the row, or when
     // User.SomeoneIsMasterOfOtherOne says the user is master of the owner.
     if(doWhat.equalsIgnoreCase("view")){
         if(ViewPublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }

      if(doWhat.equalsIgnoreCase("edit")){
         if(EditPublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      // Delete repeats the user 1 check, which can no longer fail to pass here.
      if(doWhat.equalsIgnoreCase("delete")){
         if(DeletePublic){
             b=true;
         }else if(billOwner==userid || userid==1){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      if(doWhat.equalsIgnoreCase("obsolete")){
         if(ObsoletePublic){
             b=true;
         }else if(billOwner==userid){
             b=true;
         }else{
             b=User.SomeoneIsMasterOfOtherOne(con,userid,billOwner);
         }
     }
      // "verify" is always permitted.
      if(doWhat.equalsIgnoreCase("verify")){
          b=true;
      }
     // The result is "permit"; Success is true whenever no exception occurs.
     ret.put("permit",b);
     ret.Success = true;
     return ret;
 }
 /**
  * priorStepUserId defaults to 1 when not given.
  */
 public RPCParameter theStepisOnlyOneCandidate(RPCParameter p){
        HttpServletRequest request = (HttpServletRequest) p.request();
        int workid = p.get("workid", 0);
        String nodeguid = p.get("nodeguid", "");
        int priorStepUserId = p.get("priorStepUserId",1);
        int priorStepUserGroup = p.get("priorStepUserGroup", 0);
        return theStepisOnlyOneCandidate(User.getUserFromRequest(request), workid, priorStepUserId,priorStepUserGroup, nodeguid);
 }

 /**
  * Asks IMFlow whether the step has exactly one candidate and returns the answer as "yes".
  */
 public static RPCParameter theStepisOnlyOneCandidate(User user,int workid,int priorStepUserId,int priorStepUserGroup,String nodeguid){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         ret.put("yes",IMFlow.theStepisOnlyOneCandidate(user,con, workid, priorStepUserId,priorStepUserGroup,nodeguid));
         ret.Success = true;
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;

 }

 /**
  * Imports an external flow definition into a unit.
  */
 public RPCParameter importTF2006Flow(RPCParameter p){
        HttpServletRequest request = (HttpServletRequest) p.request();
        int spdxbm = p.get("spdxbm", 0);
        int lch = p.get("lch", 0);
        int nodeid = p.get("nodeid", 0);
        int unit = p.get("unit", 0);
        return importTF2006Flow(request,unit,spdxbm,lch,nodeid);
 }

 /**
  * Success and message come from the importer's JSON, and flowid defaults to "-1".
  */
 public static RPCParameter importTF2006Flow(HttpServletRequest request,int toUnit ,int spdxbm,int lch,int nodeid){
     RPCParameter ret = new RPCParameter();

     try {
         JSONObject json = ImportTF2006Flow.importTF2006Flow(1,toUnit,spdxbm,lch,nodeid,request);
         // The value is taken from the JSON as is, so its type is whatever the importer stored.
         ret.put("flowid",json.get("flowid","-1"));
         ret.Success=json.getBoolean("success",false);
         ret.ErrorText=json.getString("message", "");

     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
     }
     return ret;

 }

 /**
  * Creates a user through Admin_System_User.newUser; success when the reply's ok is "true".
  */
 public RPCParameter newUser(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     int toUnit=p.get("unit",0);
     String name=p.get("name","");
     String showName=p.get("showName","");
     String ssoname=p.get("ssoname","");
     String password=p.get("password","");
     // New users are frozen unless freezed is sent as something other than 1.
     int freezed=p.get("freezed", 1);
     int oa=p.get("oa", 0);
    ZDataParser zdp=Admin_System_User.newUser(toUnit, name, showName, ssoname, password, freezed, oa);
     // A reply without ok counts as failure here, unlike the workflow replies.
     ret.Success=zdp.get("ok", "").equals("true");
     ret.ErrorText=zdp.get("error", "");
     ret.put("userid",zdp.get("id", -9999));
     return ret;
 }

 /**
  * Creates a group and returns its id, or -9999 when the reply has none.
  */
 public RPCParameter newGroup(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     int toUnit=p.get("unit",0);

    int parentGroupId=p.get("parentGroupId", 0);
     String name=p.get("name","");
    String code=p.get("code","");
    String unitCode=p.get("unitCode","");
     boolean realGroup=p.get("realGroup", true);

      DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         // The parent id is passed as text.
         ZDataParser zdp=new ZDataParser(Admin_System_Group.newGroup(con,toUnit, parentGroupId+"", name, code, unitCode, realGroup));
         ret.Success=zdp.get("ok", "").equals("true");
         ret.ErrorText=zdp.get("error", "");
         ret.put("groupid",zdp.get("id", -9999));
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }
 
 /**
  * Adds a user to a group; the helper's boolean becomes Success.
  */
 public RPCParameter addUserToGroup(RPCParameter p){
    RPCParameter ret = new RPCParameter();
     int userid=p.get("userid", 0);
    int groupid=p.get("groupid",0);
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         // Admin_MyUser.AddFriend performs the membership change.
         ret.Success=Admin_MyUser.AddFriend(con, userid, groupid);
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 /**
  * Reads Excel data through WorkToExcel with the given column map.
  */
 public RPCParameter readDataFromExcel(RPCParameter p){
              HashMap map = (HashMap)p.get("map");
                byte []  excelFileData=(byte[])p.get("excel");
       RPCParameter ret= WorkToExcel.readDataFromExcel(map, excelFileData);
      return ret;

 }

 /**
  * Checks URL permission for the request's user through WiseFilter.
  */
 public RPCParameter onCommission(RPCParameter p) {
     RPCParameter ret = new RPCParameter();
     HttpServletRequest request = (HttpServletRequest) p.request();
     User user = User.getUserFromRequest(request);

     try {
         String url = p.get("url", "");
         int operationid = p.get("operationid", 0);
         ret.put("permit", WiseFilter.urlOnCommision(user, url,operationid));
         ret.Success = true;
     } catch (Exception e) {
         FF.log("onCommission 发生错误： " + e.getMessage());
         e.printStackTrace();
         ret.Success = false;
         ret.ErrorText = e.getMessage();
     }
     return ret;

 }

 /**
  * Clears cached news lists for a subject and its parents.
  */
 public RPCParameter clearNewsListCacheOfSubjectAndItsParents (RPCParameter p){
     RPCParameter ret = new RPCParameter();
     DBF dbf = DBF.getInstance();
     Connection con = null;
     try {
         con = dbf.getConnection();
         int subjectid=p.get("subjectid", 0);
         SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con,subjectid,"");
         ret.Success = true;
     } catch (Exception e) {
         FF.log("theStepisOnlyOneCandidate 发生错误： " + e.getMessage());
         ret.Success = false;
         ret.ErrorText = e.getMessage();
         return ret;
     } finally {
         dbf.ReleaseConnection(con);
     }
     return ret;
 }

 //拍照上传
 public RPCParameter saveCamera(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
                    con = dbf.getConnection();
                    int workid=p.get("workid",0);
                    int UserID=p.get("userid",0);
                    String fileName=p.get("filename","");
                    String GUID=FF.GetStringFromSQL(con,"select guid from oa_mywork where id="+workid);

                    byte[] bs = (byte[]) p.get("bytes");
                    // The photo is written to a temporary file with a new GUID name in the upload
                    // path, then stored as an attachment and deleted.
                    String tempFile=ConfigPath.getUploadPath()+File.separator+ DataStoreFactory.newGUID()+".jpg";
                   FileOutputStream fos=new FileOutputStream(tempFile);
                   fos.write(bs);
                   fos.close();

                    String data="";
                    // An attachment with the same name on the same work is updated; otherwise a
                    // new one is created.
                    int attachmentID=FF.GetIntFromSQL(con,
                                        "select  id  from  oa_mywork_attachment  where workid="+workid+" and name='"+fileName.replace("'", "''")+"'");
                    // A positive id means an attachment with that name exists.
                    if(attachmentID>0){
                     data= SaveAttachment.modifyAttachmentForWorkToSave(tempFile, fileName, con, attachmentID+"", false, true);

                  }else{
                      data= SaveMyWork.newAttachmentForWorkToSave(UserID, 
                                        tempFile,
                                        		fileName,
                                        		con,
                                        		workid,
                                        		GUID,
                                        		false,
                                        		true,"照片");

                    }
                    // The temporary file is deleted after the attachment has been stored.
                    FF.DeleteFile(tempFile);
                    ret.Success =true;
                    ret.put("data",data);
		} catch (Exception e) {
                    FF.log("saveCamera 发生错误： " + e.getMessage());
                 ret.Success = false;
                 ret.ErrorText=e.getMessage();
                 return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

         return ret;
 }

 /**
  * Inserts or updates a user photo row by id.
  */
 public RPCParameter RemoteSavePhoto(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
          con = dbf.getConnection();
          String id = p.get("id", "");
          String name = p.get("name", "");
          String photo = p.get("photo", "");
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_user_photo");
          ds.setUpdateProperty("oa_user_photo", "id", "*", "id");
          // The id has its quotes doubled. A missing row is inserted first.
          ds.retrieve("id='" + id.replace("'", "''") + "'");
          if(ds.getRowCount() == 0)
          {
             ds.insertRow(0);
          }
          ds.setValue(0, "id", id);
          ds.setValue(0, "name", name);
          ds.setValue(0, "photo", photo);
          if(!ds.update(true))
          {
             throw new Exception(ds.getError().getMessage());
          }
        ret.Success = true;
      } catch (Exception ex) {
          ret.Success = false;
          ret.ErrorText=ex.getMessage();
      }finally {
			dbf.ReleaseConnection(con);
      }
          return ret;
 }

 //发短信
 public RPCParameter RemoteSendSMS(RPCParameter p){
          // Queues a text message by inserting a row into TMessageSend on the "jdbc/fpyz" pool.
          RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
          // The pool name is fixed, unlike the other methods that use the default pool.
          con = dbf.getConnection("jdbc/fpyz");
          String tel = p.get("tel", "");
          String info = p.get("info", "");
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from TMessageSend");
          // FID is the key and is left out of the updatable columns, so the database assigns it.
          ds.setUpdateProperty("TMessageSend", "FID", "*|~FID", "FID");
          ds.insertRow(0);
          ds.setValue(0, "FReceivePhone", tel);
          ds.setValue(0, "FSendPhone", "示例单位身份证验证");
          ds.setValue(0, "FSendContent", info);
          if(!ds.update(true))
          {
             throw new Exception(ds.getError().getMessage());
          }
          ret.Success = true;
      } catch (Exception ex) {
          ret.Success = false;
          ret.ErrorText=ex.getMessage();
      }finally {
			dbf.ReleaseConnection(con);
      }
          return ret;
 }

 /**
  * Returns the SQL behind a named datasource of a template; unit defaults to 1.
  */
 public RPCParameter getSQLFromTemplate(RPCParameter p){

     HttpServletRequest request = (HttpServletRequest) p.request();
     int unit=p.get("unit", 1);
     String templateid=p.get("templateid", "");
     String queryName=p.get("queryName","");
     boolean format=p.get("formatit", true);
     return getSQLFromTemplate(request, unit, templateid, queryName, format);
 }
 


	/**
	 * A table datasource gives "select * from <table>"; an sql datasource gives its text. An
	 * unknown name gives "".
	 */
	public static RPCParameter getSQLFromTemplate(
			HttpServletRequest request, int unit, String templateid,
			String queryName, boolean formatIt) {
		RPCParameter ret = new RPCParameter();
		try {
			// Always uses the FORM type path.
			String path = getTemplatePath(unit, templateid, MyFile.FORM);
			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			if (db != null && db.length > 0) {
				try {
					KXML xml = KXML.newInstance(db);
					Document document = new Document();
					document.parse(xml);
					Element[] dsc = document.getRootElement().getElements(
							"datasource");
					String firstTable = "";
					for (int di = 0; di < dsc.length; di++) {

						Element e = dsc[di];
						String dsname = e.getAttributeValue("name", "");
						String type = e.getAttributeValue("type", "table");
						// Names match exactly. If several datasources share the name, the last one
						// wins.
						if (dsname.equals(queryName)) {
							if (type.equalsIgnoreCase("table")) {
								Element tableE = e.getElement("table");
								String tablename = tableE.getAttributeValue(
										"name", "");
								ret.put("sql", "select * from " + tablename);
							}
							if (type.equalsIgnoreCase("sql")) {
								Element sqle = e.getElement("sql");
								if (sqle != null) {
									String sql = sqle.getText();
									ret.put("sql", sql);
								}
							}

						}
					}
				} catch (Exception e) {
					FF.log(e.getMessage());
				}
			}

			// Formatting applies FF.removeInvalidCharOfSQL, the same cleaning CreateSqlDataStore
			// uses.
			String sql = ret.get("sql", "");
			if (formatIt) {
				sql = FF.removeInvalidCharOfSQL(sql);
				ret.put("sql", sql);
			}
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		return ret;
	}

	/**
	 * Turns {"service":"S1","param":{"a":"1"}} into "<business id="S1" ...><group><data name="a"
	 * value="1"/></group></business>" and returns the service id and this text.
	 */
	public static RPCParameter buildCtaisParam(String param) {
		JSONObject js = new JSONObject(param);
		String service = js.getString("service", "");
		JSONObject jp = js.getJSONObject("param", null);
		StringBuffer ps = new StringBuffer(1024);
		// The comment attribute is fixed text.
		ps.append(
				"<business id=\"" + service + "\"  comment=\"" + "接口调用"
						+ "\">\r\n").append("<group>\r\n");

		Iterator it = jp.keys();
		while (it.hasNext()) {
			String pn = (String) it.next();
			String v = jp.getString(pn, "");
			// Names and values are written into attributes as they are.
			ps.append("<data name=\"" + pn + "\" value=\"" + v + "\"/>\r\n");
		}

		ps.append("</group>\r\n</business>\r\n");
		String pp = ps.toString();
		try {
			// The text is re-read from its platform-default bytes as GBK.
			pp = new String(pp.getBytes(), "GBK");
		} catch (Exception ex) {

		}
		System.out.println(pp);

		RPCParameter ret = new RPCParameter();
		ret.put("service", service);
		ret.put("param", pp);
		return ret;

	}

	/**
	 * Calls the remote service with the built XML and returns its parsed JSON text as "result".
	 */
	public RPCParameter ctaisEJB(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String param = p.get("param", "");
		String url = p.get("url", "");
		String user = p.get("user", "");
		String pwd = p.get("pwd", "");

		RPCParameter pp = buildCtaisParam(param);

		String s = ctaisEJB(url, user, pwd, pp.get("service", ""),
				pp.get("param", ""));

		FF.log(s);
		ret.put("result", s);
		ret.Success = true;
		return ret;

	}

	/**
	 * Parses the service reply into JSON. returnCode and returnMessage go to the top level, other
	 * data of the first group go lowercased into "data", and each nested business becomes an array
	 * of group objects. Any error returns "".
	 */
	public static String ctaisEJB(String url, String user, String pwd,
			String id, String param) {

		try {
			String s = CtaisEJB.doService(url, user, pwd, id, param);

			FF.log(s);
			JSONObject ret = new JSONObject();
			JSONObject da = new JSONObject();
			ret.put("data", da);
			ret.put("xmlsource", s);
			KXML xml = KXML.newInstance(s);
			Document document = new Document();
			document.parse(xml);
			// Only data directly under the root's group element are read here.
			Element[] scriptEs = document.getRootElement().getElement("group")
					.getElements("data");

			for (int si = 0; si < scriptEs.length; si++) {
				Element e = scriptEs[si];
				String name = e.getAttributeValue("name", "");
				String value = e.getAttributeValue("value", "");
				// returnCode and returnMessage are kept at the top level with their original
				// names.
				if (name.equals("returnCode")) {
					ret.put("returnCode", value);
				} else if (name.equals("returnMessage")) {
					ret.put("returnMessage", value);
				} else {
					da.put(name.toLowerCase(), value);
				}
			}

			// Each business element becomes one array, and each of its groups one object with
			// lowercased data names.
			Element[] business = document.getRootElement().getElement("group")
					.getElements("business");
			if (business.length > 0) {
				JSONArray ja_business = new JSONArray();
				ret.put("business", ja_business);
				for (int bi = 0; bi < business.length; bi++) {
					JSONArray ja_groups = new JSONArray();
					ja_business.put(ja_groups);

					Element[] groups = business[bi].getElements("group");
					for (int gi = 0; gi < groups.length; gi++) {
						JSONObject tjs = new JSONObject();
						ja_groups.put(tjs);

						Element[] datas = groups[gi].getElements("data");
						for (int si = 0; si < datas.length; si++) {
							Element e = datas[si];
							String name = e.getAttributeValue("name", "");
							String value = e.getAttributeValue("value", "");
							tjs.put(name.toLowerCase(), value);
						}
					}
				}

			}

			return ret.toString();
		} catch (Exception e) {
			FF.log(e.getMessage());
			return "";
		}

	}

	/**
	 * Initializes a sequence key on a pool; an error message turns Success false.
	 */
	public RPCParameter initSequence(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String dsn = p.get("dsn", "");
		String key = p.get("key", "");
		String maxSQL = p.get("maxSQL", "");

		String error = initSequence(dsn, key, maxSQL);

		ret.Success = true;
		if (!error.equals("")) {
			ret.Success = false;
			ret.ErrorText = error;
		}

		return ret;
	}

	/**
	 * Returns the exception message, or "" when Sequence.InitSequence succeeds.
	 */
	public static String initSequence(String dsn, String key, String maxSQL) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			Sequence.InitSequence(con, key, maxSQL);
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";

	}

	/**
	 * Returns the next value of a sequence, or -1 on any error.
	 */
	public RPCParameter nextSequence(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String dsn = p.get("dsn", "");
		String key = p.get("key", "");

		ret.put("next", nextSequence(dsn, key));
		ret.Success = true;

		return ret;
	}

	/**
	 * -1 signals failure to every caller.
	 */
	public static int nextSequence(String dsn, String key) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			return Sequence.NextSequence(con, key);
		} catch (Exception e) {
			// The connection is released in finally even on this path.
			return -1;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Reads an Excel file sent as bytes and returns it as JSON text under "json".
	 */
	public RPCParameter readXLS(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		byte[] b = (byte[]) p.get("xls");
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(b);
			ret.put("json", readXLS(bai));
			bai.close();
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	/**
	 * Converts an old-format Excel workbook to JSON: per sheet, non-empty cells keyed
	 * "r<row>c<col>" with 1-based numbers, plus every embedded picture Base64 encoded with a
	 * marker prefix.
	 */
	public static String readXLS(InputStream is) throws Exception {
		JSONObject book = new JSONObject();
		HSSFWorkbook wb = new HSSFWorkbook(is);
		int sheetNum = wb.getNumberOfSheets();

		JSONArray jsSheets = new JSONArray();
		book.put("sheets", jsSheets);

		for (int i = 0; i < sheetNum; i++) {
			HSSFSheet childSheet = wb.getSheetAt(i);

			int rowNum = childSheet.getLastRowNum();
			JSONObject jsSheet = new JSONObject();
			jsSheets.put(jsSheet);

			JSONObject jsCells = new JSONObject();
			jsSheet.put("cells", jsCells);

			// getLastRowNum is the last row index, so the loop includes it.
			for (int j = 0; j <= rowNum; j++) {
				HSSFRow row = childSheet.getRow(j);
				if (row != null) {
					int cellNum = row.getLastCellNum();
					for (int k = 0; k <= cellNum; k++) {
						// Missing cells are skipped, including the one past the last that
						// getLastCellNum allows.
						HSSFCell cell = row.getCell(k);
						if (cell == null) {
							continue;
						}

						String t = "";
						// A formula cell is read by its cached result type, so the computed value
						// is exported, not the formula.
						int ct = cell.getCellType();
						if (ct == HSSFCell.CELL_TYPE_FORMULA)
							ct = cell.getCachedFormulaResultType();
						if (ct == HSSFCell.CELL_TYPE_BLANK)
							continue;

						// Numbers are written through BigDecimal to avoid exponent notation; plain
						// String.valueOf is the fallback.
						if (ct == HSSFCell.CELL_TYPE_NUMERIC) {

							try {
								t = (String) ObjectTool.ChangeType(
										new BigDecimal(cell
												.getNumericCellValue()),
										"java.lang.String");
							} catch (Exception er) {
								t = String.valueOf(cell.getNumericCellValue());
							}

							try {
								// Date-looking numbers get an extra "_date" key formatted
								// yyyyMMdd. The last test only checks that the number is a valid
								// Excel date value, so plain numbers can also get one.
								if (HSSFDateUtil.isCellDateFormatted(cell)
										|| HSSFDateUtil
												.isCellInternalDateFormatted(cell)
										|| HSSFDateUtil
												.isValidExcelDate(cell
														.getNumericCellValue())) {
									Date date = HSSFDateUtil
											.getJavaDate(cell
													.getNumericCellValue());
									// Cell B3 gives keys "r3c2" and "r3c2_date".
									jsCells.put(
											"r" + (j + 1) + "c" + (k + 1)
													+ "_date",
											FF.Get_yyyyMMdd_Date(date));
								}
							} catch (Exception e) {

							}

						}
						if (ct == HSSFCell.CELL_TYPE_BOOLEAN) {
							t = String.valueOf(cell.getBooleanCellValue());
						}
						if (ct == HSSFCell.CELL_TYPE_STRING) {
							t = cell.getStringCellValue();
						}

						// Empty strings and blank cells add no key.
						if (t.length() > 0) {
							jsCells.put("r" + (j + 1) + "c" + (k + 1), t);
						}

					}
				}
			}
		}

		JSONArray jsImages = new JSONArray();
		book.put("images", jsImages);

		// Pictures are collected from the whole workbook, not per sheet.
		List lst = wb.getAllPictures();
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			PictureData pict = (PictureData) it.next();
			pict.suggestFileExtension();
			byte[] bs = pict.getData();
			StringBuffer sb = new StringBuffer(1024);
			// The fixed marker before the Base64 text lets the client recognise image entries.
			sb.append("$#{image}#$");
			sb.append(Base64Coder.encode(bs));
			jsImages.put(sb.toString());

		}
		book.put("success", true);
		return book.toString();
	}

	/**
	 * Removes a stored string keyed by client IP, user id and key; Success is always true.
	 */
	public RPCParameter deleteStringOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		String key = p.get("key", "-");
		String userid = p.get("userid", "0");

		try {
			String addr = FF.getClientIpAddr(request);
			key = addr + "/" + userid + "/" + key;

			if (User.DATA.containsKey(key)) {
				User.DATA.remove(key);
			}
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		ret.Success = true;
		return ret;
	}

	/**
	 * Stores a string under client IP/user id/key, appending to any existing value. A large string
	 * can therefore arrive in several calls. The full key is returned.
	 */
	public RPCParameter uploadStringToServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		String key = p.get("key", "-");
		String userid = p.get("userid", "0");
		String str = p.get("string", "");

		try {
			String addr = FF.getClientIpAddr(request);
			key = addr + "/" + userid + "/" + key;

			// Repeated calls append, so a new transfer needs deleteStringOnServer first.
			if (User.DATA.containsKey(key)) {
				String t = (String) User.DATA.get(key);
				User.DATA.put(key, t + str);
			} else
				User.DATA.put(key, str);
			ret.put("key", key);

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		ret.Success = true;
		return ret;
	}

	/**
	 * Collects name, ssoname, id, unit, showname and mobile of the request's user for tasks.
	 */
	public static HashMap buildUserInfo(HttpServletRequest request) {
		User user = User.getUserFromRequest(request);
		HashMap map = new HashMap();
		map.put("name", user.getName());
		int userid = user.getId();	
		map.put("ssoname", User.getUserInfo(userid, "ssoname"));
		map.put("id", new Integer(userid));
		map.put("unit", new Integer(user.getUnit()));
		map.put("showname", user.getShowName());
		map.put("mobile", User.getUserInfo(userid, "mobile"));
		return map;
	}

	/**
	 * Runs a task by code or "id=" with the current user's info. Its result is returned as "ret",
	 * or the error text on failure.
	 */
	public RPCParameter runTask(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();

		HashMap map = buildUserInfo(request);

		String taskCode = p.get("taskCode", "");
		String args = p.get("args", "");
		String clientguid = p.get("clientguid", "");
		int delayMS = p.get("delayms", 0);
		try {
			ret.put("ret", runTask(taskCode, args, clientguid, map, delayMS));
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			ret.put("ret", ret.ErrorText);
		}
		return ret;
	}

	/**
	 * Runs a task immediately and returns null on any exception.
	 */
	public static Object runTask(HttpServletRequest request, String taskCode,
			String args) {

		HashMap currentUserInfo = buildUserInfo(request);

		int delayMS = 0;
		try {
			Object v = runTask(taskCode, args, "", currentUserInfo, delayMS);
			return v;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Runs without the runasrpccall restriction.
	 */
	public static Object runTask(String taskCode, String args, String clientguid,
			HashMap currentUserInfo, int delayMS) throws Exception {
		return runTask(taskCode, args, clientguid, currentUserInfo, false,
				delayMS);
	}

	/**
	 * Resolves a task and runs it. "id=25" uses id 25 directly. Any other code is looked up in
	 * oa_task by the part before the first ";", and runAsRPCCall adds the runasrpccall=1
	 * condition. A lookup error returns its message as the result. A missing task returns null.
	 */
	public static Object runTask(String taskCode, String args, String clientguid,
			HashMap currentUserInfo, boolean runAsRPCCall, int delayMS)
			throws Exception {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int taskID = 0;
		try {
			// Direct ids skip the lookup, so the runasrpccall condition does not apply to them.
			if (taskCode.startsWith("id=")) {
				taskCode = taskCode.substring(3);
				taskID = FF.String2Int(taskCode);
			} else {
				con = dbf.getConnection();
				String t = taskCode;
				// "load;x" looks up "load". A ";" at position 0 keeps the whole text.
				if (t.indexOf(";") > 0) {
					t = t.substring(0, t.indexOf(";"));
				}
				// quotes are doubled so the code stays inside the SQL literal
				String sql = "select id from oa_task where code='"
						+ t.replace("'", "''") + "'";
				// Tasks meant for remote calls must be flagged runasrpccall=1 to match here.
				if (runAsRPCCall) {
					sql += "  and  runasrpccall=1";
				}

				taskID = FF.GetIntFromSQL(con, sql);

			}
		} catch (Exception e) {
			// Lookup failures return the message as the task result instead of throwing.
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		// An id of 0 or less, from a missing code or an unparsed "id=", means no task.
		if (taskID > 0) {
			if (delayMS == 0) {
				return DalnerioTaskManage.runTask("", taskID, args, clientguid,
						currentUserInfo);
			} else {

				// Runs with the same code, args, client and user share one key in DelayRun.
				String key = taskCode + "-" + args + "-" + clientguid + "-"
						+ currentUserInfo.toString();

				final int $taskID = taskID;
				final String $args = args;
				final String $clientguid = clientguid;
				final HashMap $currentUserInfo = currentUserInfo;

				DelayRun.delayRun(key, new TimerTask() {
					@Override
					public void run() {
						DalnerioTaskManage.runTask("", $taskID, $args,
								$clientguid, $currentUserInfo);
					}
				}, delayMS);

				// Delayed runs return a fixed text, since the result is not available yet.
				return "异步执行时，无返回结果";
			}

		}
		// No matching task: logged and null returned.
		FF.log("指定的任务不存在或禁止调用");
		return null;
	}

	/**
	 * Builds tree data from a query with columns id, pid and caption, plus optional value, keys
	 * and childrencount. Without an id parameter the whole tree is built from rootValue; with one,
	 * only the direct children of that id are loaded.
	 */
	public RPCParameter buildTreeJSONData(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String dataSource = p.get("datasource", "");
			String sql = p.get("sql", "");
			String rootValue = p.get("rootValue", "");
			String rootLabel = p.get("rootLabel", "");
			String group = p.get("group", "");

			// A missing id gives null, which selects the full-tree mode.
			String id = p.get("id", (String) null);

			con = dbf.getConnection(dataSource);

			// The query is wrapped as a subquery so its columns can be filtered by name.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from (" + sql + " ) a ");
			FF.log(sql);
			if (ds.getColumnCount() == 0) {
				throw new Exception("SQL不合法");
			}
			// suffix is a quote when the id column's uniform data type is 3, otherwise empty. It
			// wraps literals in the child query.
			String suffix = (ds.getColumnProperty("id").getUniformDataType() == 3) ? "'"
					: "";

			// Full mode retrieves every row and builds the tree in memory.
			if (id == null) {

				ds.retrieve();

				// rows whose parent is not present in the result hang under the root
				HashMap<String, String> pidMap = new HashMap<String, String>();
				// Rows whose pid is neither rootValue nor any row's id are moved under rootValue.
				// With rootValue "0" and rows (1,0), (2,1), (5,9), row 5 becomes a child of "0".
				pidMap.put(rootValue, "");
				for (int i = 0; i < ds.getRowCount(); i++) {

					String tid = ds.getString(i, "id");
					String pid = ds.getString(i, "pid");

					pidMap.put(tid, pid);
				}
				// The move is done in the buffer only, before the tree is built.
				for (int i = 0; i < ds.getRowCount(); i++) {
					String pid = ds.getString(i, "pid");
					if (!pidMap.containsKey(pid)) {
						ds.setValue(i, "pid", rootValue);
					}
				}

			} else {

				// The replacement value for null pids equals the requested id, so null pids match.
				String null_value = id;
				// Oracle stores '' as null, so an empty id is replaced by "-" for the comparison.
				if (DBFunction.isOracle(con)) {
					if (null_value.equals("")) {
						null_value = "-";
					}

				}

				// Only rows whose isnull-wrapped pid equals the isnull-wrapped id are selected, so
				// each call returns one level.
				sql = " select * from (" + sql + ") a where  "
						+ DBFunction.dbf_isnull(con) + " (pid ," + suffix
						+ null_value + suffix + ") ="
						+ DBFunction.dbf_isnull(con) + " (" + suffix + id
						+ suffix + " ," + suffix + null_value + suffix + ")  ";

				ds = DataStoreFactory.newDataStore(con, sql);
				ds.retrieve();

			}

			JSONArray ja = new JSONArray();

			HashMap exist = new HashMap();
			StringBuffer log = new StringBuffer();

			// The tree starts at rootValue in full mode, or at the requested id in child mode.
			buildTreeJSONData(ja, ds, (id == null ? rootValue : id), group,
					suffix, exist, log);
			ret.put("treedata", ja);
			ret.put("log", log.toString());
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	/**
	 * Appends every row whose pid equals pValue to ja, in row order, then recurses for each
	 * appended node and attaches its children as "subitems" when there are any.
	 */
	public static void buildTreeJSONData(JSONArray ja, DataStore_2 ds,
			String pValue, String group, String suffix, HashMap exist,
			StringBuffer log) {

		// each parent key is expanded at most twice to stop cycles
		String key = group + "-" + pValue;
		if (exist.containsKey(key)) {
			log.append(key + "存在循环。");
			if (((Integer) exist.get(key)).intValue() == 2) {
				return;
			}
		} else {
			exist.put(key, 0);
		}
		// Example: "g-1" is recorded as 1 on the first visit and 2 on the second (logged). A third
		// visit returns at once.
		exist.put(key, ((Integer) exist.get(key)).intValue() + 1);
		int n = ds.getRowCount();

		// childrencount is copied only when the query has that column.
		boolean existsChildrenCOunt = ds.col2Index("childrencount") >= 0;

		for (int i = 0; i < n; i++) {

			String id = ds.getString(i, "id");
			String pid = ds.getString(i, "pid");
			String caption = ds.getString(i, "caption");

			if (id.equals("")) {
				continue;
			}

			// Comparison is exact text, so "01" and "1" are different parents.
			if (pid.equals(pValue)) {
				JSONObject node = new JSONObject();

				node.put("text", caption);
				node.put("id", id);
				node.put("pid", pid);
				node.put("value", ds.getString(i, "value"));
				node.put("keys", ds.getString(i, "keys"));

				node.put("group", group);

				if (existsChildrenCOunt) {
					node.put("childrencount", ds.getInt(i, "childrencount"));
				}

				ja.put(node);
			}
		}

		// ja holds only this level's nodes, so recursion runs once per child.
		for (int i = 0; i < ja.length(); i++) {
			JSONObject node = ja.getJSONObject(i);
			String id = node.getString("id", "");
			JSONArray subitems = new JSONArray();
			buildTreeJSONData(subitems, ds, id,
					node.getString("group", ""), suffix, exist, log);
			if (subitems.length() > 0) {
				node.put("subitems", subitems);
			}
		}

	}
	

}
