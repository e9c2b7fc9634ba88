package dalnerio.flow.sollevex;

import sollevex.RPC;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import jun.db.core.DataStoreActionAdapter;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;
import dalnerio.DBRestore;
import dalnerio.Ilog;
import dalnerio.StringBufferLog;
import dalnerio.DalnerioTask;
import dalnerio.flow.applet.GlobalFunction;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.task.rpc.TaskDataMiningDefine;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller {

	//可重复导入
	public static String importTableSafely(String dsn,String path,String table,String pk,String where,boolean forceToLower,String logFile,int rowCountCheck,int delta,Ilog log,int deltaunit,int policy,String remoteHomeURL,String remoteDSN,DalnerioTask task) {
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
			createTable(con, path,  table, pk,"", logFile,log,task);
			
			appendLog(logFile,"先删除临时表"+table_temp + "，并重新创建它",log,task);
			SafeExecute(con,"drop table "+table_temp,logFile,task);
			createTable(con, path,  table, pk,hz, logFile,log,task);
			TruncateTable(con, table_temp, logFile);
			
			dbf.ReleaseConnection(con);
			con =dbf.getConnection(dsn,-1,1);
			int i= 0;
			while(true) {
				file=path+"/" + table + "." + i + ".xml";
				if (i==0) {file=path+"/" + table + ".xml";}
				if (FF.fileExists(file)==false){ //没有文件了
					if (remoteHomeURL.equals("")) {
						appendLog(logFile,"往临时表"+table_temp+" 恢复结束" +FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
						result =synchronizeTable(con, path,  table, pk, table_temp, policy, rowCountCheck,delta,deltaunit, where, logFile,null,task);
						appendLog(logFile,"恢复结束" + table + "    " + FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date()),log,task);
					}
					return result;
				} else { //把文件倒入本地表
					if (remoteHomeURL.equals("")) {
						result=importTableFromFile(con, file, table_temp,  pk, logFile, false,null,task);
					} else {
						result=importTableFromFileRemote(file, table,pk,remoteHomeURL,remoteDSN);
					}
					dbf.ReleaseConnection(con);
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
			
			if (rowCountCheck==-2) { //强制覆盖
				SafeExecute(con,"drop table "+table,logFile,task);
			}
			createTable(con, path,  table, pk,"", logFile,log,task);
			if (rowCountCheck==-3) { //先清除指定条件行,再插入文件中的数据
				String deleteSQL="delete from  " +table;
				if (where.trim().length()>0) {
					deleteSQL =deleteSQL+" where  "+where;
				}
				
				appendLog(logFile,"先清除指定条件的数据："+ "<pre>" + deleteSQL + "</pre>",log,task);
				SafeExecute(con,deleteSQL,logFile,task);
			}
			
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
	
	public static boolean deleteFileOnServer(String HomeURL,String fileName) {
		RPCParameter p =new RPCParameter();
		p.put("fileName",fileName);
		p =RPC.Call(HomeURL + "servlet/dalnerio.flow.sollevex.ExtendedFunction","deleteFileOnServer",p); 
		if (p.Success==true) {
			return p.get("ok",false);
		} else {
			System.out.println("deleteFileOnServer发生异常：" + p.ErrorText);
			return false;
		}
	}
	
	public static String importTableFromFileRemote(String fileFullName,String table,String pk,String remoteHomeURL,String remoteDSN) {
		String result = "";
		GlobalFunction gf = new GlobalFunction(remoteHomeURL, null);
		StringBuffer log =new StringBuffer(1024);
		String uploadToPath = gf.getDalneRioFileRoot() + File.separator
				+ "datamining" + File.separator + "remote" + File.separator + table + File.separator;
		File theFile = new File(fileFullName);
		String newFileName = fileFullName.substring(Math.max(fileFullName.lastIndexOf("/"), fileFullName.lastIndexOf("\\")) + 1);
		if (!remoteHomeURL.endsWith("/")) {
			remoteHomeURL += "/";
		}
		long fileSize = theFile.length();
		gf.deleteFileOnServer(uploadToPath + newFileName);
		try {
			// 以下是实现所读文件的文件输入流
			FileInputStream fis = new FileInputStream(theFile);
			boolean readOver = false;
			// 已经读了多少字节
			long hadRead = 0L;
			java.util.Date startTime = new java.util.Date();
			long timeCost = 0L;
			while (readOver == false) {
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
				BufferedOutputStream bos = new BufferedOutputStream(gos);
				// 每次上传65536字节
				int once = 65536;
				
				byte[] buffer = new byte[once];
				int actually = 0;
				int readTimes = 0;
				timeCost= (new java.util.Date().getTime()-startTime.getTime())/1000L;
				if (timeCost<=0) {timeCost=1;}
				String speed =FileSize2String((double)(hadRead/timeCost))+"/s 。";
				actually = fis.read(buffer); 
				int percent;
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
				bos.flush(); bos.close(); gos.close(); 
				// 读回servlet写的东西了
				GZIPInputStream gs = new GZIPInputStream(urlcon.getInputStream());
				ObjectInputStream p = new ObjectInputStream(new BufferedInputStream(gs));
				RPCParameter ret =(RPCParameter)p.readObject();
				p.close();		
				Thread.sleep(1); 
				log.append("<p align=center>正在上传，已完成"+percent  + "%。速度："+speed+"</p>");
			}
			// 上传结束啦
			fis.close();
			
			RPCParameter p =new RPCParameter();
			p.put("dsn",remoteDSN);
			p.put("table",table);
			p.put("pk",pk);
			p.put("filename",uploadToPath+newFileName);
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
	
	public static String FileSize2String(double fl) {
		DecimalFormat df = new DecimalFormat("###,###,###.0");
		String size = "";
		if (fl < 1024) {
			size = "1KB";
		} else if (fl < 1024 * 1024) {
			size = df.format((double) fl / 1024) + "KB";
		} else {
			size = df.format((double) fl / (1024 * 1024)) + "MB";
		}
		return size;
	}
		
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
	
	public static String importTableFromFile(Connection con, String file, String table,String pk, String logFile, boolean preReadFile,Ilog log) {
		return importTableFromFile(con,file,table,pk,logFile,preReadFile,log,null);
	}
	public static String importTableFromFile(Connection con, String file, String table,String pk, String logFile, boolean preReadFile,Ilog log,DalnerioTask task) {
		String charset = "UTF-8";
		DBF dbf =DBF.getInstance();
		String ret ="";
        try {
        	String dbTable=table;
        	if (pk.equalsIgnoreCase("id")){
                DBRestore.IDENTITY_INSERT_ON(con,dbTable);
            }
			appendLog(logFile,"开始读数据"+new java.util.Date(),log,task);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from  " + dbTable);
			ds.setUpdatable(true);
			ds.setUpdateProperty(dbTable, pk, "*", pk);

			final String _logFile=logFile;
			final Ilog _log=log;
			final DalnerioTask _task=task;
			ds.getEvent().addDataStoreEventListener(new DataStoreActionAdapter() {
				//语句执行错误时的回调函数				
                public void onError(int code, String description) {
                	appendLog(_logFile,"ERROR:"+description,_log,_task);
				}
			});
			
			if (preReadFile) {
				String s=new String(FF.ReadFile(file));
				ds.importXMLSource(s);
			} else {
				if (file.endsWith(".txt")) {
					ds.importTxtFile(file);
				}
				if (file.endsWith(".xml")) {
					ds.importXMLFile(file,charset);
				}
			}
			appendLog(logFile,dbTable+"读入数据"+ds.getRowCount()+"笔 "+new java.util.Date(),log,task);

            
			DBFunction.isOracle(con);
			if (ds.update(true)==false) {
				ret =ds.getError().getMessage();
				appendLog(logFile,"<font color=red>导入数据异常："+ret+"</font>",log,task);
			}
            if (pk.equalsIgnoreCase("id")){
                DBRestore.IDENTITY_INSERT_OFF(con,dbTable);
            }
			appendLog(logFile,"保存"+ds.getRowCount()+"笔 "+new java.util.Date() + " 。此时，表"+dbTable+"中的数据条数是"+FF.GetIntFromSQL(con, "select count(*) from " + dbTable),log,task);
	
        } catch (Exception e) {
            try {
				dbf.rollback(con);
			} catch (Exception e1) {}
			ret =e.getMessage();
			if (ret==null) {ret="";}
			appendLog(logFile,ret,log,task);			
        } finally{
        	dbf.setAutoCommit(con,true);
        }
        return ret;
    }

}
