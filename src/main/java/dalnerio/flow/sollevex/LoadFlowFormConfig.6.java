package dalnerio.flow.sollevex;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;
import org.json.JSONObject;
import dalnerio.DBF;
import dalnerio.Ilog;
import dalnerio.DalnerioTask;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.task.rpc.TaskDataMiningDefine;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller {




	//取得连接后交给带request的CreateWork处理
	public RPCParameter CreateWork(RPCParameter p)
	{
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
			ds.setOnceRetrieveCount(1); //只读取一行
			ds.retrieve();
			
			
			int p1 = fileName.lastIndexOf("\\");
			int p2 = fileName.lastIndexOf("/");
			int pos = Math.max(p1, p2);
			
			if(pos > 0)
			{ //将文件所在的目录创建出来
				String dir = fileName.substring(0,pos);
				FF.MkDirs(dir);
			}
			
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
	
	public RPCParameter exportDataToTxtFile(RPCParameter p)
	{
	  return	exportDataToFlatFile(p,"txt");
	}

	public RPCParameter exportDataToXmlFile(RPCParameter p)
	{
	  return	exportDataToFlatFile(p,"xml");
	}
	
	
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
			
			boolean ok = true;
			
			if(type.equals("txt"))
			{
				ok = ds.saveAsTxt(fileName);
			}
			
			if(type.equals("xml"))
			{
				ok = ds.saveAsXML(fileName);
			}			
			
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
			
			int rowCountOnce = p.get("rowcountonce", 2000);
			
			int timeoutOnce = p.get("timeoutonce", 0);//每次检索的限时（毫秒）
			int sleepOnce   = p.get("sleeponce", 0);//每次检索后的休息时间（毫秒）

			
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
	


	public RPCParameter addLog(RPCParameter p)
	{
		RPCParameter r = new RPCParameter();


			String file = p.get("file","");
			String info = p.get("info","");
			
			appendLog(file,info,null,null);
			

			r.Success = true;
		
	   
		return r;
	}	
	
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
			if(file.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
				file =  System_BaseInfo.GetFileRoot()	+	file.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
			}	
			
			FF.SaveToFile(file, new Date() + s + "\r\n" , true);
		}
	}
	
	
	public RPCParameter imortTable(RPCParameter p)
	{
		return importTable(p);
	}
	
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
			int policy    = p.get("policy", -9999);
			
			String remoteHomeURL = p.get("remoteHomeURL","");
			String remoteDSN     = p.get("remoteDSN","");
			

			String error = "";
			if(policy == -9999) {
			 error = importTable(dsn,path,table,pk,where,forceToLower, logFile,rowCount,delta,null,null);
			}else { //指定了policy时按策略导入
	            error = importTableSafely(dsn, path, table, pk, where, forceToLower, logFile, rowCount, delta,null,deltaunit,policy,remoteHomeURL, remoteDSN,null );	
			}
			
			r.Success = true;
			if(! error.equals("") )
			{
				r.Success   = false;
				r.ErrorText = error;
			}
	   
		return r;
	}	
	
	
	
	public static String exportTable(String dbpool,String path,String table,String pk,String where,boolean forceToLower,String logFile)
	{
		return exportTable( dbpool, path,table,pk,where,forceToLower,logFile,null,2000,0,0 );	
	}
	
	public static String exportTable(String dbpool,String path,String table,String pk,String where,boolean forceToLower,String logFile,final Ilog log,int exportrowcountonce,int timeoutOnce,int sleepOnce)
	{
		
		if(where == null)
		{
			where = "";
		}
		if(! where.equals("")) where = "  where " + where ;

		String sql = "select * from " + table + where;
		
		return exportData(dbpool,  path, sql,table,pk,forceToLower, logFile,  log, exportrowcountonce,timeoutOnce,sleepOnce,"",null );
	}	
	
	public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,String columndefine)
	{
		return exportData( dbpool,path,sql, newTableName, pk,forceToLower,logFile,null, columndefine,null );
	}	
	
	public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,String columndefine,final DalnerioTask task)
	{
		return exportData( dbpool,path,sql, newTableName, pk,forceToLower,logFile,null, columndefine,task );
	}
	
	//一，旧设计
	 public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件遇到致命错误后，返回JSON描述的错误
	{
		return exportData( dbpool,path, sql, newTableName, pk, forceToLower, logFile,log, 2000,0,0,columndefine,task);
	}
	 
	//二，新设计 返回JSON描述的错误
		public static String exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log ,int exportrowcountonce,int timeoutOnce,int sleepOnce,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件
		{
			JSONObject ret = new JSONObject();
			// 创建一个执行器  
	        ExecutorService executor = Executors.newSingleThreadExecutor();       
	        	        
	        FutureExportData futureCmd = new FutureExportData(dbpool,path, sql,newTableName,pk,forceToLower,logFile,log ,exportrowcountonce,timeoutOnce ,sleepOnce ,columndefine,task);  
	        // 在未来某个时间执行给定的命令  
	        Future future = executor.submit(futureCmd);
	       	        
			String tip = "";
	        int timeout = DBF.getConnectMaximumActiveTime(dbpool)-10 ;//比连接最大活动时间少10秒
	        timeout = Math.max( 10,timeout); //最小10秒
			appendLog(logFile,"<b>开始导"+newTableName+"，使用的连接是："+dbpool+"，本操作超时时间为："+timeout + "秒</b>",log,task);

	        try {	        	
	        	if(timeout > 0) {
	        		appendLog(logFile,"开始进行带超时控制的数据导出",log,task);
	        		Thread.sleep(1000	);
  	        	return (String)future.get(timeout, TimeUnit.SECONDS);  
		        }else {
		        	appendLog(logFile,"开始导出(无超时控制)",log,task);
		      	     Thread.sleep(1000);
		        	return (String)future.get();
		        }
	        } catch (InterruptedException e) {  
	        	appendLog(logFile,e.getMessage(),log,task);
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
	        	tip = FF.Get_yyyyMMdd_HHmm_FormatedDate( new Date()) + ":  exportData执行超时((RemoteCaller Timeout="+timeout+" ，系统强制终止"+sql;
	        	FF.timeoutLog(tip);
	        	appendLog(logFile,tip,log,task);
	        	future.cancel(true);
				
				ret.put("success", false);
				ret.put("rowcount", 0);
				ret.put("description", e.getMessage());

	        } finally {
	                executor.shutdown();  
	        }
			
			return ret.toString();
		}	 
		
		
		 public static String $exportData(String dbpool,String path, String sql,String newTableName,String pk,boolean forceToLower,String logFile,final Ilog log ,int exportrowcountonce,int timeoutOnce,int sleepOnce,String columndefine,final DalnerioTask task) //是否写转发进度的日志文件遇到致命错误后，返回JSON描述的错误
			{
				JSONObject ret = new JSONObject();
				
				DBF dbf = DBF.getInstance();
				Connection con = null;

				try
				{
			        if(forceToLower) {
			        	newTableName = newTableName.toLowerCase();
			        	pk           = pk.toLowerCase();
			        }
			        
					if(path.endsWith("\\")||path.endsWith("/")) {
						path = path.substring(0, path.length()-1);
						}
					
					if(path.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
						path =  System_BaseInfo.GetFileRoot()	+	path.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
					}		
					
					if(logFile.startsWith(TaskDataMiningDefine.CS_DalneRioFileRoot )){
						logFile =  System_BaseInfo.GetFileRoot()	+	logFile.substring(TaskDataMiningDefine.CS_DalneRioFileRoot.length() );	
					}						

					path     += "/" + newTableName;
					FF.DelTree(path);
					FF.MkDirs(path);
											
					int rc = 0;


					String tip  = "正在备份数据，数据来源于：<pre>" + sql + "</pre>   开始时间：" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date());
					appendLog(logFile,tip,log,task);
					
					new TimeMark(true);				
					
					String sC =  DBF.getConnectionDatabaseCharset(dbpool)   ; 
					String tC =  DBF.getConnectionClientCharset(dbpool)     ; 
					int    timeout = DBF.getConnectMaximumActiveTime(dbpool)  ; 
					
					con = dbf.getConnection(dbpool,9999999,4);
					
					DataStore_2 ds = DataStoreFactory.newDataStore(con  , sql,sC,tC,timeout
                            );
                            
                            //设置columndefine参数
                            String[] columnDefines = columndefine.split(";");
                            for(int i=0;i<columnDefines.length;i++) {
                            	String one = columnDefines[i].trim();
                            	if(one.equals("")) {
                            		continue;
                            	}
                            	
                            	int p = one.indexOf(":");
                            	if(p>=0) {
                            		String colName  = one.substring(0,p);
                            		String redefine = one.substring(p+1);
                            		if(ds.col2Index(colName)>=0) {
                            			ds.getColumnProperty(colName).setColumnTypeRedefine(redefine);
                            		}
                            	}
                            }							
					String fileName = path + "/" + newTableName + ".sql";
					String createTableSQL = ds.getCreateTableSyntax( newTableName, pk);
			        if(forceToLower) {
			        	createTableSQL = createTableSQL.toLowerCase();
			        }					
					FF.SaveToFile(fileName, createTableSQL);
					
					int pc = exportrowcountonce;
					ds.setAutoTrim(false); //不自动去除首尾空格
					ds.setOnceRetrieveCount(pc);
					ds.setCloseResultsetAfterRetrieveOnce(false);//每段检索后保留结果集，供后续继续检索
					
					ds.setOnceRetrieveTimeout(timeoutOnce);//每次拉取一段数据的限时
					
					
			        int dbRowCount = 0;
					
			        if(timeoutOnce>0) {
			        	dbRowCount = ds.getDBRowCount();
			        	appendLog(logFile,"本次导出有连接限时控制，每次检索超过"+timeoutOnce+"毫秒，则释放连接，并等待"+sleepOnce+"毫秒后再重新连接，并接着上次继续导。本次应该导出数据为"+dbRowCount+"条",log,task);					        	
			        }					
					rc = ds.retrieve();
					
					appendLog(logFile,"已经检索出" + rc + "条数据并保存到" + path + "/" + newTableName + ".xml",log,task);						 
					ds.saveAsXML(path + "/" + newTableName + ".xml");
					int i=0;
					while(true) {
						ds.clearBuffer();					
						int thisRC = 0;
						
						if(timeoutOnce>0) {
							ds.close();
							dbf.ReleaseConnection(con);
							
							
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
							thisRC = ds.retrieveOnceMore();//这里检索
							
						}
						rc += thisRC;
						
						if(thisRC == 0) {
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
						String file = path + "/" + newTableName + "." + i  + ".xml";
						ds.saveAsXML(file);	
						
						appendLog(logFile,"本次检索出" + thisRC + "条数据(共计" + rc + "条)并保存到" + file,log,task);						 
						
		  				
						if(sleepOnce > 1000*60) {sleepOnce = 1000*60;} //不要超过一分钟
												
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
		
		

}
