package dalnerio.flow.sollevex;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.FlowManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.task.rpc.TaskDataMiningDefine;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LoadFlowFormConfig
    extends RemoteCaller
{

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
    		if(unVisibleSheetGuids.indexOf(sheetGuid)>=0)
    			continue;
    		JSONArray cells=sheet.getJSONArray("cells",null);
    		if(cells==null)continue;
    		for(int ci=0;ci<cells.length();ci++)
    		{
    			JSONObject cell=cells.getJSONObject(ci);
    			JSONObject appData=cell.getJSONObject("appData",null);
    			if(appData==null)continue;
				boolean clickable=appData.getBoolean("clickControlEnabled", false);
				if(!clickable)continue;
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
    
    
    public static void sendBackMessage(int workid,int userid)
    {
    	final int f_workid=workid;
    	final int f_userid=userid;
    	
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
					String sql=" select  id, hadread, userid_from ,flowid ,commitdate from  oa_mywork_pass where workid= "+f_workid+" and  userid_to ="+f_userid+"  and  "+DBFunction.dbf_isnull(con)+" ( hadread,0) =0 ";
					DataStore_2 ds=DataStoreFactory.newDataStore(con, sql);
					ds.setUpdateProperty("oa_mywork_pass", "id", "*", "id");
					int n=ds.retrieve();
					if(n<=0)return;
					String subject=FE_Util.getMyWorkSubject(con, f_workid);
					String who=User.UserID2ShowName(f_userid);
					String time=FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
					int flowid=ds.getInt(0, "flowid");
					String billtype=FlowUtil.getBillTypeOfOneWork(con, f_workid,flowid);
					ArrayList list=new ArrayList();
					for(int i=0;i<n;i++)
					{
						int userid_from=ds.getInt(i,"userid_from");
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
						ds.setValue(i, "hadread", 1.0);
					}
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
    
    public static String  getTemplatePath(HttpServletRequest request,int unit, String templateid)
    {
    	return getTemplatePath(unit,templateid,MyFile.FORM);
    }
    
    public static String  getTemplatePath(int unit, String templateid, String type)
    {
    	if(type.equals(MyFile.WSS))
    		return FF.DecryptString(templateid, FF.getEncryptKey());
        String ffrp = getFlowFormRoot();
        String  path = ffrp+"/"+unit+"/"+templateid;
    	return path;
    }
    
    public static String getFlowFormRoot()
    {
       String  ffrp=System_BaseInfo.GetFlowFormSubPath().trim(); 
       String t=System_BaseInfo.GetFlowFormDefaultRootPath();
       String path =t+ ffrp;
       return path;
    }
    
    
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
        	String file=(String)param.get("file","exercise"+user.getId()+".js");
        	String path="";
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
            script=new String(FF.ReadFile(path+file));
            int taskid=param.get("taskid",0);
            String stepguid=param.get("taskdataminingstepguid","");
            if (taskid>0)
            {
            	DataStore_2 tds=DataStoreFactory.newDataStore(con, "select * from oa_task where id="+taskid);
            	tds.retrieve();
            	script=tds.getString(0, "taskscript").trim();
            	String tasktype=tds.getString(0, "tasktype");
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
        String path =getTemplatePath(unit,templateid,type);
        String templateScript = FF.parseScriptInclude(FF.ReadFile(path + "/script.js"));
        return templateScript;
    }
    
    //读取include.xml中列出的脚本
    public static String getTemplateIncludeScript
    (HttpServletRequest request,int unit, String templateid, String type)
    {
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
        		String includeRoot =  flowFormRoot + "/include/";
        		Element[] scriptEs = document.getRootElement().getElements("script");
        		for (int si = 0; si < scriptEs.length; si++)
        		{
        			Element e = scriptEs[si];
        			String filename = e.getAttributeValue("filename", "");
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
    
    public static String getGlobalScript(String appPath, int unit)
    {
        //load global script
    	String charsetName = "UTF-8";
        StringBuffer sb = new StringBuffer(1024);		
        try
        {
        	//先载入appRoot下的/globalscript/*.js
        	String sysGlobalScriptPath = appPath + "/globalscript/";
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
        if(type.equals(MyFile.WSS))
        {
        	String f = FF.DecryptString(id, FF.getEncryptKey());
        	int p=f.lastIndexOf(File.separator);
        	if(p>=0)
        		f=f.substring(p+1);
        	return f;
        }
        DataStore_2 ds=DataStoreFactory.newDataStore(con,"select name " +
    		"  from oa_workbook_template where id="+id);
        ds.retrieve();
        return ds.getString(0,0);
    }
    
    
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
    	HashMap<String,HashMap> tree=new HashMap<String,HashMap>();
		if (db != null && db.length>0)
		{
			try
			{
				KXML xml = KXML.newInstance(db);
	    		Document document = new Document();
	    		document.parse(xml);
	    		
	    		Element[] dsc = document.getRootElement().getElements("datasource");
	    		String firstTable="";
	    		String masterTableName="";//标识该模板的主体表
	    		HashMap table2UpperTableMap=new HashMap();
	    		for(int di=0;di<dsc.length;di++)
	    		{
	    			Element e = dsc[di];
	    			String dsname = e.getAttributeValue("name", "");
	    			FF.log("==========="+dsname);
	    			if (filterDSN != null && !filterDSN.equals(dsname))
	    				continue;
	    			String type = e.getAttributeValue("type","table");
	    			if(type.equalsIgnoreCase("table"))
	    			{
	    				boolean isMultiRow = (e.getAttributeValue("rowcount", "single").equals("multi"));
	    				int dc = e.getAttributeValue("defaultrowcount", 0);
	    				String parentTable=e.getAttributeValue("parent", "");
	    				Element tableE=e.getElement("table");
	    				String cons = e.getAttributeValue("connection","default");
	    				String tablename = tableE.getAttributeValue("name","");	//table的名字
	    				HashMap tableTree=null;
	    				if(tree.containsKey(tablename))
	    				{
	    					tableTree=(HashMap)tree.get(tablename);
	    				}else
	    				{
	    					tableTree=new HashMap();
	    					tree.put(tablename, tableTree);
	    				}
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
	    			masterTableName=firstTable;
	    			FlowManage.setMasterTable(null,user.getUnit(),MyFile.FORM,templateid,masterTableName);
	    		}
	    		ret.put("mastertablename",masterTableName);
	    		ret.put("tableTree",tree);
			}catch(Exception ex)
			{
            	ex.printStackTrace();
            }
		}
    }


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
        	String charset=(String)param.get("charset","UTF-8");
//        	一二级相对路径，三级是绝对定位路径
        	if(file.startsWith("<webroot>"))
        		file=System_BaseInfo.AppRoot+file.substring(9);
        	if(file.indexOf(":")!=1)
        	{
        		if(!file.startsWith("/") && !file.startsWith("\\"))
        			file="/"+file;
        		file=System_BaseInfo.GetFileRoot()+file;
        	}
        	byte[] ss=FF.readBytesFromFile(file);
        	ret.put("string",new String(ss, charset));
        }catch(Exception e)
        {
        	ret.put("string","");
        }finally
        {
        	dbf.ReleaseConnection(con);
        }
        ret.Success=true;
        return ret;
    }
    
}
