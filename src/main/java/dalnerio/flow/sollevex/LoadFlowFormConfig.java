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

public class LoadFlowFormConfig extends RemoteCaller

{
	public static Hashtable globalDDLBCache= new Hashtable();
	public static void clearAllDDLBCache(){
		globalDDLBCache.clear();
	}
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
	class FutureStatement implements Callable{
		private Statement cmd;
		private String sql;
		public FutureStatement(Statement cmd,String sql){
			this.cmd = cmd;
			this.sql = sql;
		}
		public Object call() throws Exception {
			return  cmd.execute(sql);
		}
	}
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
		int billType=param.get("billtype", -999999);
		tm.stamp("4");
		String onCommissionURL = (param.get("onCommissionURL", "") ) ;
		int flowID=param.get("flowid", 0);//工作流相关的基础数据信息
		String HomeURL = param.get("homeurl","") ;
		String designScriptId = param.get("designScriptId","");
		
		tm.stamp("5");
		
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
		    boolean b1 = formtype.equals(FlowForm.FT_Flow) && !Action.equals("new");
		    tm.stamp("b1="+b1);
		    boolean b2 = FF.getIntFromMap(gInfo.GlobalConfig,"sendbackmsgwhenfirstviewwork",0) == 1;
		    tm.stamp("b2="+b2);
			if(    b1 && b2   )
			{
				tm.stamp("7");
				sendBackMessage( param.get("workid",0), user.getId()	);
			}
			tm.stamp("8");
			String charsetName = "UTF-8";
			String type=param.get("ttype", "form");
			String templateid=param.get("templateid", "");
			String selfTemplateid = templateid;
			
			String RedirectTemplateID = param.get("RedirectTemplateID","");
			
			if( !RedirectTemplateID.equals("") ) {
				templateid = RedirectTemplateID ;
				
				String path=getTemplatePath(user.getUnit(),selfTemplateid,type);
				ret.put("selfscript", FF.parseScriptInclude( FF.ReadFile( path + "/script.js" ,charsetName) ));				
			}
			
			ret.put("name",getWorkBookTemplateName(con,templateid,type));

			tm.stamp("getTemplateName");
			initUserInfo(  ret,  con,  user);
			
			String path=getTemplatePath(user.getUnit(),templateid,type);
			if( type.equals( MyFile.WSS ) )
				ret.put("templatepath", path);
			else
				ret.put("templatepath", path.substring(path.indexOf("/flowform")));
			FF.MkDirs(path);

			tm.stamp("build current info and  load init.js");

			byte[] ui=FF.readBytesFromFile(path+"/ui.xml", charsetName);
			if(ui==null)
			{
				throw new Exception("配置不存在");

			}
			ret.put("ui", ui);



			byte[] db=FF.readBytesFromFile( path+"/db.xml",charsetName);


			ret.put("db", db);
			ret.put("security",FF.readBytesFromFile( path+"/security.xml",charsetName));

			ret.put("useOldFlowSecurity", FF.fileExists(path+"/security.xml"));

            byte[] billtype_xml = FF.readBytesFromFile( path+"/billtype.xml",charsetName);
            ret.put("billtype", billtype_xml);

			ret.put("brick",FF.readBytesFromFile( path+"/brick.xml",charsetName));
			ret.put("bind",FF.readBytesFromFile( path+"/bind.xml",charsetName));
			ret.put("autocomplete",FF.readBytesFromFile( path+"/autocomplete.xml",charsetName));
			ret.put("relative",FF.readBytesFromFile( path+"/relative.xml",charsetName));
			ret.put("editstyle",FF.readBytesFromFile( path+"/editstyle.xml",charsetName));
			ret.put("codehelp",FF.readBytesFromFile( path+"/codehelp.xml",charsetName));
			ret.put("includescript",getTemplateIncludeScript(request,user.getUnit(),templateid,type));
			StringBuffer scriptBuf = new StringBuffer();
			scriptBuf.append( 
					FF.parseScriptInclude( FF.ReadFile( path + "/script.js" ,charsetName) )
			);
			
			// embed other template

			String embedstr = param.get("EmbedTemplateID","");
			
			String[] emgedids = embedstr.split(",");
			
			for( int ei = 0 ; ei < emgedids.length ; ei++ ) {
				String EmbedTemplateID = emgedids[ei];
				
				String EmbedTemplatePath = "";
				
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
				if( ! EmbedTemplateIncludeScript.equals("") )
					ret.put("includescript", ret.get("includescript")  +"\n" + EmbedTemplateIncludeScript  );
				
				// append ui db 
				if( ! EmbedTemplateID.equals("") ) {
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

			
			try {
				ui = (byte[]) ret.get("ui");
				int length = ui.length;
			}catch(Exception pe) {
				pe.printStackTrace();
			}
			
			
			
			ret.put("script", scriptBuf.toString() );

			if( !designScriptId.equals("")) {
				String script = FF.GetStringFromSQL(con, "select taskscript from oa_task where id=" + FF.String2Int(designScriptId) );
				
				if(!script.equals("")) {
					ret.put("designScript", FF.parseScriptInclude(script));
				}
			}
			tm.stamp("read xml files");
			
			String appPath = FF.GetAppRootRealPath(request);
			ret.put("globalscript", getGlobalScript(appPath,user.getUnit()));
			
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_modifylog_detail");
			ret.put("$modifylogdatastore" ,ds );
			
			tm.stamp("$modifylogdatastore ");
			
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
			if( ! canUseDB )
				canUseDB = User.getUserInfo(user.getId(), "wssdbdesign").equals("1");
			
			// 设置right操作
			String rightAction = Action;
			if( flowID > 0 ) {
				rightAction = FlowAction_GUID;
			}
			else // 不是流程
			{
				if( rightAction.equals("new") )// 前面的剔除掉新建的权限
					rightAction ="edit";
			}
			
			
			tm.stamp(" before create datastore ");
			
			db=(byte[])ret.get("db");
			if(canUseDB)
				analyseDB(db,ret,Action,GUID,HomeURL,null,user,templateid,billType,flowID,rightAction,onCommissionURL);
			
			/**
			 * 顺便处理模板的不可见sheet
			 */
			String mastertablename = ret.get("mastertablename","");
			
			String unVisibleSheetGuids = "";
			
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
            HashMap rightMap = new HashMap();
            
            // 将brickvisible 也放入right中
            brickClickAndSheetVisibleRight( path,  FF.String2Int(templateid), billType,flowID, rightAction ,unVisibleSheetGuids , user , rightMap, onCommissionURL);
            
            cellClickRight( path,  FF.String2Int(templateid), billType ,flowID, rightAction , unVisibleSheetGuids ,  user , rightMap, onCommissionURL );
            

            tm.stamp("   brick and cell click right  over ");
           
            
            ret.put("rightmap", rightMap);
            
			tm.stamp(" all over" + new Date() );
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
	 * 在表单加载的时候嵌入模板的xml
	 */
	public void embedTemplate(String EmbedTemplatePath, String what , RPCParameter ret) {
		String charsetName = "UTF-8";
		KXML xml = null;
		KXML xml2 = null;
		byte[] b = (byte[]) ret.get(what);
		byte[] b2 = FF.readBytesFromFile(EmbedTemplatePath +"/"+what+".xml", charsetName);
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
			ret.put(what,b2);
		}
	}
	/** 
	 * 重新读取模板脚本、全局脚本和引用脚本
	 */
	public RPCParameter ReloadScript(RPCParameter param)
	{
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
	public static void brickClickAndSheetVisibleRight(String path, int templateID,int billType, int taskid, String action ,String unVisibleSheetGuids, User u , HashMap rightMap, String onCommissionURL){
		boolean isBill = onCommissionURL.indexOf("bill_frame.jsp")>=0;
		try{
			byte[] b = FF.readBytesFromFile(path+"/brick.xml");
			KXML xml = KXML.newInstance(b);
			Document document = new Document();
			document.parse(xml);
			Element brickConfig = document.getRootElement();
			Element[] sheetsE = (Element[])brickConfig.getElements("worksheet");
			for(int si = 0 ; si < sheetsE.length ; si++) {
				Element sheetE = sheetsE[si] ;
				
				String sheetGuid = sheetE.getAttributeValue("guid","");
				sheetE.getAttributeValue("name",sheetGuid);
				String resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid, "visible",action);
				rightMap.put(   sheetGuid+".visible" , new Boolean(unVisibleSheetGuids.indexOf( sheetGuid ) < 0 && u.onCommission(resName,taskid != 0,onCommissionURL , isBill?RBAC_Operation.$viewBill:0))   );
				resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid, "printable",action);				
				rightMap.put(   sheetGuid+".printable" , new Boolean(unVisibleSheetGuids.indexOf( sheetGuid ) < 0 && u.onCommission(resName,taskid != 0,onCommissionURL , isBill?RBAC_Operation.$viewBill:0))   );
				// 按钮类brick的点击权限
				Element[] cellsE = (Element[])sheetE.getElements("brick");
				if( cellsE.length == 0)
					continue;
				for(int ci = 0 ;  ci < cellsE.length; ci++ ) {
					Element brickE = cellsE[ci];
					String btype = brickE.getAttributeValue("type","").toLowerCase();
					if( btype.equals("dbbar") || btype.equals("button") || btype.equals("retrievebutton") || btype.equals("loadimagebutton") || btype.equals("loadcamerabutton")) {
						// dbbar button retrievebutton loadimagebutton loadcamerabutton
						String name = brickE.getAttributeValue("name","");
						brickE.getAttributeValue("caption","").toLowerCase();
						String key = sheetGuid + ".brick."+name;
						resName = RBAC_cache.buildTemplateResourceName(templateID,billType,taskid,RBAC_cache.RESOURCE_TYPE_BRICK,sheetGuid, name,action);
						rightMap.put(key+".click.when."+action,  new Boolean( u.onCommission(resName,taskid != 0,onCommissionURL,isBill?RBAC_Operation.$viewBill:0)  )   );
					}

				} ;
			}
		}catch(Exception e ){

		}
	}
}
