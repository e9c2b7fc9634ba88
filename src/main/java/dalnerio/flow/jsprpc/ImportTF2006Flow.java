package dalnerio.flow.jsprpc;

import IM.server.PushServer;
import IM.server.Server;

import sollevex.RPCParameter;

import flow.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.sollevex.FlowManager;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

//导入流程数据客户端实现部分 , 按照TF2006流程系统的对象模型 , 直接导入流程配置数据
public 	class ImportTF2006Flow extends ZRPC{

/**
 * Message type passed to PushServer.sendMessage for every progress line of an import, so the
 * client can route them to one log.
 */
public static String cs_import_tf2006_flow = "import_tf2006_flow";	
/**
 * Connection name for the TF2006 database passed to DBF.getConnection; importTF2006Flow uses the
 * same literal directly.
 */
public static String JDBC_TF2006 ="jdbc/tf2000";


/**
 * Returns one page of 15 flows as list, the total matching row count as count, and page navigation
 * HTML; on any exception success becomes false and message holds the exception text.
 */
public JSONObject search(JSONObject p)
{
	  //查询 tf2006 流程信息 , 直接到tf2006数据库查询即可
	
	   JSONObject ret = new JSONObject("{success:true , message:''}");  
	   DBF dbf = DBF.getInstance();
	   User.getUserFromRequest(super.request);
	   Connection conTF = null;
	   Connection con = null;
       try
       {
       	    conTF = dbf.getConnection(JDBC_TF2006);
       	    con = dbf.getConnection();
       	    String keys = p.getString("keys");
       	    int PageNo = p.getInt("page" , 1);
       	     String swbmbm = p.getString("swbmbm" ,"");
       	     
       	    // Runs of spaces are collapsed, then each space-separated word becomes its own LCMS
       	    // LIKE term joined with and, e.g. "leave travel" needs both words in the description.
       	    keys = FF.removeMoreSpace(keys);
             
            String sql = "select    SPDXBM, LCH , NODEID , LCMS  ,  0 AS  FLOWEXISTS  FROM WF_LCB    WHERE QYBJ=1 order by   SPDXBM , LCH ";
            
            String where = "" ; 
            
            // Single quotes are doubled so the value stays inside the SQL string literal; the same
            // is done for each keyword below.
            if (!swbmbm.equals("")) where = " SWBMBM='" + swbmbm.replace("'", "''") + "'" ; 
             
            StringTokenizer stk = new StringTokenizer(keys," ");
            ArrayList keyList = new ArrayList();
            String t;
            
         
           while(stk.hasMoreElements())
          {
            	   t = stk.nextToken().trim();
            	   if (t.equals("")) continue;
            	   keyList.add(t);
          } 
            
           for (int i = 0 ; i<keyList.size() ; i++)
           {
       	         where = FF.appendWhere(where , " LCMS like '%"+((String)keyList.get(i)).replace("'", "''")+"%' " , "and");
           }
         
             
     
         	int	pc = 15;
        
         	DataStore_2 ds = DataStoreFactory.newDataStore(conTF , sql);
         	ds.setOnceRetrieveCount(pc);
         	// The offset grows with the page number, e.g. page 3 with 15 rows per page gives
         	// (3-1)*15 = 30.
         	ds.ignoreTopRow((PageNo-1)*pc);
         	ds.setOnceRetrieveCount(pc);  
         	ds.retrieve(where);
         	
         	// The database row count covers all matching rows, not just this page, so it drives
         	// both count and PageCount.
         	int dbc = ds.getDBRowCount();
 
         
         	// Rounds up without floating point, e.g. 31 rows give (31-1)/15+1 = 3 pages; 0 rows
         	// give (-1)/15+1 = 1 because Java integer division truncates toward zero.
         	int PageCount = (dbc-1)/pc + 1   ;
         	
         	
         	//查询 已经导入的流程 ， 对数据集进行标记
         	                   	
         	DataStore_2 ds2 = DataStoreFactory.newDataStore(con , "select id , thirdconfig  from oa_flow where createtype='tf2006'");
         	
         	// All imported TF2006 flows are loaded once, so each page row is checked in memory
         	// rather than by one query per row.
         	ds2.retrieve();
         	
         	String spdxbm , lch , nodeid , thirdconfig;
             
         	for(int i=0 ; i<ds.getRowCount() ; i++)
         	{
         		spdxbm = ds.getString(i , "spdxbm");
         		lch = ds.getString(i , "lch");
         		nodeid = ds.getString(i , "nodeid");
         		// Must match the key built in importTF2006Flow character for character, or
         		// imported flows are no longer flagged.
         		thirdconfig = "{spdxbm:"+spdxbm+",lch:"+lch+",nodeid:"+nodeid+"}" ;
         		// find returns a row index of 0 or more when some oa_flow row has this exact
         		// thirdconfig; only then is flowexists set to 1, otherwise the 0 selected in the
         		// SQL stays.
         		if (ds2.find(" thirdconfig ==\""+thirdconfig+"\" " , 0 , 9999)>=0)
         			ds.setValue(i , "flowexists" , 1.0);
         		
         		
         	}
         
         	ret.put("list" , FF.dataStore2JSONArray(ds));
         	ret.put("count" ,  dbc );
                 
                 
       String   url = "search";
       ret.put("navigateHTML"  ,FF.BuildPageNavigateHTML2(PageNo,pc,5, PageCount,url));
 

         	
        }
        catch(Exception e)
        {
        	ret.put("success" , false);
        	ret.put("message" , e.getMessage());
        }
	   	finally
	   	{
		   dbf.ReleaseConnection(conTF);
		   dbf.ReleaseConnection(con);
	   	}

   return ret;
   
}

 
/**
 * Reads the three TF2006 key parts from p, each defaulting to 0, and runs the static import as the
 * logged-in user in that user's unit.
 */
public JSONObject importTF2006Flow(JSONObject p)
{
	User user = User.getUserFromRequest(super.request);
	 
	int spdxbm = p.getInt("spdxbm"  ,0);
	int lch = p.getInt("lch"  ,0);
	int nodeid = p.getInt("nodeid"  ,0);
	return importTF2006Flow(user.getId() , user.getUnit() ,spdxbm , lch , nodeid , super.request);
}

/**
 * Static so synchronizeTF2006Flow can call it once per flow; returns success, message and, when it
 * gets that far, the local flowid.
 */
public static JSONObject importTF2006Flow(int creator_userid, int creator_unit , int spdxbm , int lch , int nodeid , HttpServletRequest request)
{
	JSONObject ret = new JSONObject("{success:true , message:''}");  
	  DBF dbf =  DBF.getInstance();
	  Connection conTF = null;
	  Connection con = null;

	  try
	  {
			 conTF = dbf.getConnection("jdbc/tf2000");
			 con = dbf.getConnection();
			 
			 
			
			 int unit  =  creator_unit ;
			 // A unit of 0 or below falls back to the server's default unit for the category and
			 // the new flow.
			 if (unit<=0)  unit =  Server.getDefaultUnit();
			 int userid = creator_userid;

		     int flowid = 0;	
		     
			 //获得流程名称信息
			 DataStore_2 dstf = DataStoreFactory.newDataStore(conTF , 
			 "select * from WF_LCB where SPDXBM="+spdxbm+" and LCH="+lch+" and NODEID="+nodeid);
			 
			 dstf.retrieve();
			 
			 // Stops before anything is written locally when the TF2006 key matches no WF_LCB row.
			 if (dstf.getRowCount() == 0 ) 
				 throw new Exception("指定的流程不存在，无法导入");
			
			 String lcms = dstf.getString(0 , "lcms");
			 
			 
			 PushServer.sendMessage(userid, cs_import_tf2006_flow ,"流程：<b>"+lcms+"</b>");
			 PushServer.sendMessage(userid, cs_import_tf2006_flow ,"=======================================");
			 
			 
			 //获得流程类别
			 int lclxbm = dstf.getInt(0 , "lclxbm");
			 
			 // The flow type name becomes a category name below, so an empty result aborts the
			 // import.
			 String lclx = FF.GetStringFromSQL(conTF ,  "select LCLX FROM BM_LCLX WHERE LCLXBM="+lclxbm);
			 if ( lclx.equals(""))
				 throw new Exception("无法得到流程类型" );
			 
			  
			  
			 
			 //建立流程类别
        	    
        	  ArrayList  path = new ArrayList();
        	  
        	  path.add(lclx);
        	  path.add("TF2006流程");
        	  
        	  
        	  // Builds the category path from the list and returns the type id that a newly
        	  // created flow is filed under.
        	  int typeid = ImportZipFlow.buildFlowPath(  con , path , unit) ;
        	 
        	  
        		PushServer.sendMessage(userid, cs_import_tf2006_flow ,"流程位于：<font color=green>"+"TF2006流程 -> "+lclx+"</font>类别下");
        		
        		
        		// Key stored in oa_flow.thirdconfig; it identifies this TF2006 flow for both the
        		// lookup here and the flag in search.
        		String thirdConfig = "{spdxbm:"+spdxbm+",lch:"+lch+",nodeid:"+nodeid+"}" ;
        		//生成流程信息
        		
        		DataStore_2	dsflow = DataStoreFactory.newDataStore(con,    
        		"select * from oa_flow where thirdconfig='"+thirdConfig+"'"); 
    	
        		dsflow.setUpdateProperty("oa_flow" , "id" , "*|~id" , "id");
        		dsflow.retrieve();
        	
        		// With no local row yet, the flow is created first and then read back, so both
        		// branches end with row 0 of dsflow holding the flow.
        		if (dsflow.getRowCount() == 0) {
        			
        			PushServer.sendMessage(userid, cs_import_tf2006_flow ,"导入新流程");
        			
        			String s = FlowManage.New(userid,unit,typeid,lcms,"tf2006",thirdConfig);
        			
         	  		ZDataParser zdp = new ZDataParser(s);
   	  	
         	  		// FlowManage.New reports through a parsed string; a missing or non-true ok
         	  		// field aborts with its error field as the message.
         	  		String t = zdp.get("ok","false");
         	  		if (!t.equals("true"))
         	  			throw new Exception(zdp.get("error",""));
         	  	
   
        			// Rerunning the thirdconfig query picks up the just-created row; anything
        			// other than exactly one row means the new flow cannot be told apart.
        			dsflow.retrieve();
	  			
        			if (dsflow.getRowCount()!=1)
        				throw new Exception("无法检索出创建的新流程");
        			        			
        			
        			flowid = dsflow.getInt(0 , "id");
        			
        		}
        		else {
        			// An existing flow's current definition is saved to a timestamped file under
        			// flowDefineHistory/<flowid> before it is replaced below.
        			flowid = dsflow.getInt(0 , "id");
        			String define = dsflow.getString(0 , "define");
        			//备份流程定义
        			String fileName = System_BaseInfo.GetFileRoot()+ "/flowDefineHistory/"+flowid+"/"+
        			FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date())+".txt";
	  				
        			FF.SaveToFile(fileName, define);
	  				
        			PushServer.sendMessage(userid, cs_import_tf2006_flow ,"流程已经存在，先备份到如下目录：<br><img src=\"image/avi_baba.gif\">" +
	 				"<font color=blue>"+fileName+"</font>");
	  			
        			PushServer.sendMessage(userid, cs_import_tf2006_flow ,"进行流程设置的同步");
        		}
	  			
	  			//更新流程配置参数
        		dsflow.setValue(0 , "needdays" ,  dstf.getInt(0  , "blqx"));

        		// Writes the needdays value set from the TF2006 BLQX column; a failed update
        		// aborts with the data store's error.
        		if (!dsflow.update(true))
        			throw new Exception(dsflow.getError().getMessage());
        		
        		
        		
        	//导入流程节点信息
        		
        		DataStore_2	dssp = DataStoreFactory.newDataStore(conTF, 
        				"select A.* , B.SGNAME  ,C.CZY  FROM WF_SPSZB A  " +
        				"left join XT_SYSGROUPS B on ( A.SPDWLXBJ=2 AND A.SPDWBM = B.SGID ) " +
        				"left join BM_CZY C on (  A.SPDWLXBJ=1 AND A.SPDWBM = C.CZYBM ) " +
        				"WHERE  A.QYBJ=1 AND A.SPDXBM="+spdxbm+"  and A.LCH="+lch+" and A.NODEID ="+nodeid+ " order by A.HJH asc");
        		
        		// Steps come in HJH order, which becomes node order. SPDWLXBJ 2 joins a group name
        		// and 1 joins an operator, so at most one of SGNAME and CZY is filled per row.
        		dssp.retrieve();
        		
        		//生成流程定义文件
        		StringBuffer sb = new StringBuffer(1024);
        		  
        		String appRoot = System_BaseInfo.AppRoot;
        		
        		String head = FF.GetTemplateFileHTML(appRoot, "template/flowgraph/head.txt");
        		// The head template carries the local flow id; every template part gets fresh
        		// GUIDs for @guid and @innerguid.
        		head = FF.replaceAll(head , "@id" , flowid+"");
        		sb.append(head);
        		
        		String start =  FF.GetTemplateFileHTML(appRoot, "template/flowgraph/start.txt");
        		start  = FF.replaceAll(start, "@innerguid", DataStoreFactory.newGUID());
        		start  = FF.replaceAll(start, "@guid", DataStoreFactory.newGUID());
        		sb.append(start);  
        
        		String first =  FF.GetTemplateFileHTML(appRoot, "template/flowgraph/first.txt");
        		first  = FF.replaceAll(first , "@innerguid", DataStoreFactory.newGUID());
        		first  = FF.replaceAll(first , "@guid", DataStoreFactory.newGUID());
        		sb.append(first);  
      
        		
        
        		String nodeSource = FF.GetTemplateFileHTML(appRoot,"template/flowgraph/node.txt");
        
        		
        		int i ;
        		thirdConfig= "{spdxbm:"+spdxbm+",lch:"+lch+",nodeid:"+nodeid  ;
        		int stepCount = dssp.getRowCount();
			
        		for (i=0 ; i<stepCount ; i++)
        		{
        				String node = nodeSource;
        				node  = FF.replaceAll(node , "@innerguid", DataStoreFactory.newGUID());
        				node  = FF.replaceAll(node , "@guid", DataStoreFactory.newGUID());
        				// Step nodes take ids 2 to stepCount+1 in HJH order; the end node follows
        				// with stepCount+2.
        				node  = FF.replaceAll(node, "@id", (i+2)+"");
        				String label = dssp.getString(i , "sgname")+dssp.getString(i,"czy");
        				PushServer.sendMessage(userid, cs_import_tf2006_flow ,"步骤："+label);
        				node = FF.replaceAll(node , "@label" ,  label);
        				node = FF.replaceAll(node,"@thirdconfig",  thirdConfig  + ",hjh:"+dssp.getInt(i, "hjh")+"}");
        				node = FF.replaceAll(node,"@spdwlxbj",  dssp.getString(i, "spdwlxbj"));
        				node = FF.replaceAll(node,"@spdwbm",  dssp.getString(i, "spdwbm"));
        				node = FF.replaceAll(node,"@needdays",  dssp.getString(i, "blqx"));
        				// Nodes are stacked 60 apart from 1000, e.g. the third step (i=2) sits at
        				// 1120.
        				node = FF.replaceAll(node,"@y",  (1000+60*i)+"");
        				node = FF.replaceAll(node,"@nodeno",  (i+2)+"");
        
        				sb.append(node);
  
        		}
        	
        	String end = FF.GetTemplateFileHTML(appRoot,"template/flowgraph/end.txt");
              
        	end  = FF.replaceAll(end , "@innerguid", DataStoreFactory.newGUID());
        	end  = FF.replaceAll(end , "@guid", DataStoreFactory.newGUID());
        	// The end node continues the numbering after the last step, e.g. with 3 steps it gets
        	// id 5 and y 1180.
        	end  = FF.replaceAll(end, "@id", (stepCount+2)+"");
        	end  = FF.replaceAll(end, "@nodeno", (stepCount+2)+"");
        	end  = FF.replaceAll(end, "@y", (1000+60*stepCount)+"");
  
        	sb.append(end);  
        	//生成流程
  
        	String edgeSource = FF.GetTemplateFileHTML(appRoot, "template/flowgraph/edge.txt");
        
        	// Draws stepCount+2 edges chaining ids 0 to stepCount+2 in order, e.g. 3 steps give
        	// 0→1, 1→2, 2→3, 3→4 and 4→5.
        	for(i=0 ; i<stepCount+2;i++)
        	{
        		String edge = edgeSource;
        		edge  = FF.replaceAll(edge , "@guid", DataStoreFactory.newGUID());
        		edge  = FF.replaceAll(edge, "@source", i+"");
        		edge  = FF.replaceAll(edge, "@target", (i+1)+"");
        		sb.append(edge);
        	}
        	
        	String foot =FF.GetTemplateFileHTML(appRoot,"template/flowgraph/foot.txt");
        	sb.append(foot);
        
        	String define = sb.toString();
        
        	PushServer.sendMessage(userid, cs_import_tf2006_flow ,"<font color=green>生成流程配置...</font>");
 
        	RPCParameter pp = new RPCParameter();
        	pp.put("id" , flowid);
        	pp.put("define" , define);
        	pp.put("valid",true);
        	pp.put("unit",creator_unit);
        
        	// Saves the generated definition for flowid as valid; the result replaces pp so its
        	// Success and ErrorText can be read next.
        	pp = FlowManager.setFlowDefine(pp, con, request) ;
        
        	// A failed save is only pushed to the user as a message; ret keeps success true and
        	// still returns the flowid.
        	if ( pp.Success)     PushServer.sendMessage(userid, cs_import_tf2006_flow ,"<font color=blue>流程设置完成</font><br><br>");
        	else  PushServer.sendMessage(userid, cs_import_tf2006_flow ,pp.ErrorText) ;
        	
 
        	
        	//返回导入的流程id
        	ret.put("flowid" , flowid );
		   
	}
	  catch(Exception e)
	  {
		  // Any failure before that point, including the checks above, ends the import with
		  // success false and the exception text.
		  ret.put("success",false);
		  ret.put("message", e.getMessage());
		 
	  }
	  finally
	  {
		 dbf.ReleaseConnection(conTF);
	     dbf.ReleaseConnection(con);
	  }
	
   return ret ; 
}

/**
 * Reimports every local flow of createtype tf2006 from its stored thirdconfig, as the calling
 * user.
 */
public JSONObject  synchronizeTF2006Flow(JSONObject p)
{
      JSONObject ret = new JSONObject("{success:true , message:''}");
      DBF dbf = DBF.getInstance();  
      User user = User.getUserFromRequest(super.request);

      Connection con = null;
      
      try
      {
    	  con = dbf.getConnection();
    	  DataStore_2 ds = DataStoreFactory.newDataStore(con ,   
    	  "select id , thirdconfig  from oa_flow where createtype='tf2006'");
    	  ds.retrieve();
    	  
    	  int spdxbm , lch , nodeid;
    	  
    	  for(int i=0 ; i<ds.getRowCount() ; i++)
    	  {
    		  // thirdconfig holds unquoted keys, which org.json accepts; a missing part falls back
    		  // to 0.
    		  JSONObject obj = new JSONObject(ds.getString(i, "thirdconfig"));
    		  spdxbm = obj.getInt("spdxbm" , 0);
    		  lch = obj.getInt("lch" ,0);
    		   nodeid = obj.getInt("nodeid" ,0);
    		   // Each import returns its own result, which is not checked, so ret fails only when
    		   // listing the flows fails.
    		   importTF2006Flow( user.getId() , user.getUnit() ,spdxbm , lch , nodeid  , super.request);
    	  }
    	  
      }
      
      catch(Exception e)
      {
    	  ret.put("success" ,  false);
    	  ret.put("message"  ,  e.getMessage());
      }
      finally
      {
    	  dbf.ReleaseConnection(con);
      }
	return ret;
}




//流程处理后的转向url
public static String  getTF2006WorkFlowJSPURL(HttpServletRequest req) throws Exception
{
	  // thirddata must be a JSON object giving slh and spjlh; either one defaults to empty when
	  // missing.
	  String thirdData = FF.GetStringFromRequest(req, "thirddata", "");
	  JSONObject json = new JSONObject(thirdData);
	  
	  String slh = json.getString("slh" ,"" ); 
	  String spjlh = json.getString("spjlh" ,"" ); 

	  DBF dbf = DBF.getInstance();
	  Connection con = null;
	   

		  try
		  {
			  con = dbf.getConnection(JDBC_TF2006);  
			  String sql = "SELECT DXM FROM BM_BZDS WHERE BZDSBM IN (  SELECT  BZDSBM_YDX  FROM WF_LCZCB WHERE SPDXBM in (  " +
			 		      "select  distinct SPDXBM  from WF_SPJLB WHERE  SLH='"+slh.replace("'", "''")+"'  )) "
			  ;
			  // Looks up the page address (DXM) registered for the flow type of the records with
			  // this SLH.
			  String url = FF.GetStringFromSQL(con, sql);
			  
			  // Only pages ending in .jsp or .swf can be opened in a browser; any other value,
			  // including an empty one, is refused.
			  if(!url.endsWith(".jsp") && !url.endsWith(".swf"))
				  
				  throw new Exception(url+"不是用浏览器打开jsp或swf页面的方式进行处理的工作流 ,无法在浏览器中处理");

			  //查询到url , 组合url参数
			    // czrq , czybm , sbh , bzdsbm  ,slh , spjlh , swjbm ,swjbm_spssd 
			  
			      sql =  "	select  '?czrq='+CONVERT(VARCHAR,D.CZRQ)+'&czybm='+CONVERT(VARCHAR,D.CZYBM)+ " +    
	              " 	'&sbh='+CONVERT(VARCHAR,D.SBH)+'&bzdsbm='+CONVERT(VARCHAR,D.BZDSBM)+  '&slh='+D.SLH+'&spjlh='+CONVERT(VARCHAR,D.SPJLH)+ " + 
				  " 	'&swjbm='+CONVERT(VARCHAR,D.SWJBM)+'&swjbm_spssd='+CONVERT(VARCHAR,D.SWJBM_SPSSD)+ " +
				  " 	NULLIF('&',SUBSTRING(ISNULL(RTRIM(D.DXCS),B.DXCS),1,1))+ISNULL(RTRIM(D.DXCS),B.DXCS)   OBJPARM   " +
			 	  " from GG_DBSX   D  , BM_BZDS B  " +
				  " WHERE  NOT (SLH IS NULL) AND   B.BZDSBM = D.BZDSBM  AND D.SLH='"+slh.replace("'", "''")+"' AND D.SPJLH='"+spjlh.replace("'", "''")+"'";
				  
				  // The query string, starting with ?, is assembled inside SQL from the matching
				  // GG_DBSX row; DXCS comes from that row or else from BM_BZDS.
				  String param = FF.GetStringFromSQL(con, sql);
				 
				 //通过合成进行转向
				 return url + param;
				  
		     
	}
	catch(Exception e)
	{
		 // Rethrown unchanged so the caller sees the error, while finally still releases the
		 // TF2006 connection.
		 throw e;
	}
	finally
	{
		dbf.ReleaseConnection(con);
	}
}

}
