/*
 * Backs up a bill and then deletes it as a timer job. run first calls exportBill to dump the
 * bill's tables into a zip in the user's storage, then executes the delete statements and an audit
 * insert into oa_billdeleted in one transaction. exportBill reads the table list from db.xml under
 * path and pushes progress text to the user as it goes. It works on its own connection, separate
 * from the one that run uses for the deletion. quoteList and escapeQuotes build the quoted SQL
 * literals that the export filters need.
 */
package dalnerio.bill.rpc;

import IM.server.PushServer;
import IM.util.Tools;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.Ilog;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

public class BillDeleteTask extends TimerTask {
	/**
	 * Delete statements handed to FF.SafeExecute as one batch, so they commit or roll back with
	 * the audit row.
	 */
	ArrayList sqlList;
	String dsn;
	String templateid;
	String masterTableName;
	String where;
	String zipFileName;
	int unitID;
	int userID;
	String path;
	String billID;
	int billType;
	String billNO;

	public BillDeleteTask(final ArrayList sqlList ,final String dsn,final String templateid ,final String masterTableName,final String where,final String zipFileName , int unitID ,int userID,final String path,final String billID,final int billType,final String billNO ) {
		this.sqlList=sqlList;
		this.dsn=dsn;
		this.templateid=templateid;
		this.masterTableName= masterTableName;
		this.where=where;
		this.zipFileName=zipFileName;
		this.unitID=unitID;
		this.userID=userID;
		this.path=path;
		this.billID=billID;
		this.billType=billType;
		this.billNO=billNO;
	}

	/**
	 * Exceptions are caught and logged, not rethrown. On failure, the rollback undoes the deletes
	 * and the audit row together, and the connection is released in every case.
	 */
	public void run() {
		DBF dbf=DBF.getInstance();
		Connection con=null;
		try {
			con = dbf.getConnection(dsn);
			//操作前先备份
			FF.log("删除单据"+masterTableName+".id="+billID+"前做备份");
			// exportBill reports failure only through its returned string, which is not read here.
			exportBill( dsn, templateid, masterTableName, where, zipFileName, unitID, userID, path);
			//开始删除
			dbf.setAutoCommit(con, false);
			FF.log("开始删除数据");
			FF.SafeExecute(con, sqlList,true);
			//记录日志
			FF.log("记录删除日志到oa_billdeleted中");
			DataStore_2 logds = DataStoreFactory.newDataStore(con, "select * from oa_billdeleted");
			logds.setUpdateProperty("oa_billdeleted", "id","*|~id","id");
			// The new row is inserted at index 0, which is why each setValue below addresses row
			// 0.
			logds.insertRow(0);
			logds.setValue(0, "tablename", masterTableName);
			logds.setValue(0, "billid", billID);
			logds.setValue(0, "billtype", billType);
			logds.setValue(0, "billno", billNO);
			logds.setValue(0, "userid_delete", userID);
			logds.setValue(0, "username_delete", User.UserID2ShowName(userID));
			logds.setValue(0, "whendelete", new Date());
			logds.update(true);
			
			dbf.commit(con);
			FF.log("删除完成，并提交事件");
		} catch (Exception e) {
			FF.log("删除失败：异常："+e.getMessage());
			dbf.rollback(con);
		}finally
		{
			dbf.ReleaseConnection(con);
		}
		
	}
	 /**
	  * Returns "<ok>true</ok>" on success, or "<ok>false</ok><error>message</error>" on failure.
	  * Every run ends by pushing "over" on the channel "billexport-" plus the table name.
	  */
	 public static String exportBill(final String dsn,final String templateid ,final String masterTableName,String where,final String zipFileName ,final int unitID,final int userID,final String path)
	   {
		 String ret="";
		 	DBF dbf=DBF.getInstance();
		 	Connection con=null;
		 	
		 	final int unit=unitID;
			final int userid=userID;
			final String msgType="billexport-"+masterTableName;
			
		   try
		   {
			   
				// Turns a comma list into the "','" form handled below. For example, ",a,b"
				// becomes "'逗号'a'逗号'b" and then "','a','b".
				if(where.startsWith(","))
				{
					String t=FF.replaceAll(where, ",", "'逗号'");
					t=FF.replaceAll(t, "逗号", ",");
					where=t;	
				}
			   
			   Thread.sleep(2000);
		   con=dbf.getConnection(dsn);
		   // dataPath is a per-user staging folder that is wiped before each export. savePath gets
		   // a fresh timestamped folder, so separate exports do not overwrite each other.
		   String dataPath=System_BaseInfo.GetFileRoot()+File.separator+"temp"+File.separator+User.getIdDir(userid)+File.separator+userid+File.separator+masterTableName;
			String exportSubPath="BillExport"+File.separator+masterTableName+File.separator+FF.Get_yyyyMMddHHmmss_noDotFormatedString(new java.util.Date());
			String savePath= MyDir.GetUserRootPath(userid)+File.separator+exportSubPath;
			FF.DelTree(dataPath);
			FF.DelTree(savePath);
			FF.MkDirs(dataPath);
			FF.MkDirs(savePath);
			String logFile=savePath+File.separator+"单据导出日志.kno";

			String pk="id";
			//首先从path得到db.xml文件,用来分析表结构
			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			ArrayList imagefield = new ArrayList();
			ArrayList filefield = new ArrayList();

			KXML kxml = KXML.newInstance(db); //初始化
			Document document = new Document();
			document.parse(kxml);//解析xml
			Element[] dsc = document.getRootElement().getElements("datasource");
			
			//准备日志
			class exportLog implements Ilog
			{
				int userid;
				String msgType;
				public exportLog(int userid_,String msgType_)
				{
					userid=userid_;
					msgType=msgType_;
				}
				public void Tip(String t)
				{
					PushServer.sendMessage(userid, msgType, t);
				}
			}
			exportLog log=new exportLog(userid, msgType);
			String firstTable="";


			PushServer.sendMessage(userid, msgType, "正在分析需要导出的数据");
			Thread.sleep(500);
			String masterWhere="";
			String detailWhere="";
			
			// where selects the filter. "" means no filter. "@" means rows flagged needexport=1,
			// with details matched through their gguid. A "','" list means those gguid values. Any
			// other value leaves both filters empty.
			if(where.equals("")) {masterWhere="";detailWhere="";  }
			
			
			if(where.equals("@")) 
			{
				masterWhere="needexport =1 ";
				detailWhere=" gguid in  ( select  gguid from "+masterTableName+"  where needexport =1 ) " ;
			}
			
			if(where.startsWith("','"))
			{
				String t=quoteList(where);
				System.out.println(t);
				masterWhere=" gguid in (  "+t+")";
				detailWhere=masterWhere;
			}
			
			
			//检测单据是否存在
			String t="select count(*)  from  "+masterTableName;
			if(!masterWhere.equals("")) {t+=" where "+masterWhere;}
			int c0=FF.GetIntFromSQL(con,t);
			// This throws into the catch below, so an empty selection is reported to the user and
			// yields the false result.
			if(c0==0) throw new Exception("没有单据需要导出");			
			for(int di=0;di<dsc.length;di++)
			{
				 Element e=dsc[di];
				 String comment=e.getAttributeValue( "comment","");
				 String type=e.getAttributeValue( "type", "table");
				 // Datasources of type "sql" describe actions rather than data, so they are
				 // skipped.
				 if(type.equalsIgnoreCase("sql"))
				 {
					 //如果是sql，表示为动作，不需要导出
					 
				 }
				 else if(type.equalsIgnoreCase("table"))
				 {

					Element tableE=e.getElement("table");
					e.getAttributeValue("connection", "default");
					String tableName=tableE.getAttributeValue("name", "");
					// Rows per export batch, taken from the datasource and defaulting to 2000.
					int exportrowcountonce=e.getAttributeValue("exportrowcountonce"	,2000);
					PushServer.sendMessage(userid, msgType, "正在导出"+tableName+comment);
					Thread.sleep(500);
					//判断当前表所实际需要的whereStr
					String thisWhere="";
					// Only the master table uses masterWhere. Every other table in db.xml is
					// filtered by detailWhere.
					if(tableName.equals(masterTableName)) thisWhere=masterWhere; else thisWhere=detailWhere;
					
					LoadFlowFormConfig.exportTable(dsn,dataPath,tableName,pk,thisWhere,false,logFile,log,exportrowcountonce,0,0);
					
				 }
			}
			// Earlier deletion records for this table are added to the package as well.
			LoadFlowFormConfig.exportData(dsn, dataPath,"select  * from oa_billdeleted where  tablename='"+escapeQuotes(masterTableName)+"'", "oa_billdeleted", "id", false, logFile, "",null );			
			PushServer.sendMessage(userid, msgType, "正在压缩数据");
			//压缩
			String fileName=masterTableName+FF.Get_yyyyMMddHHmmss_noDotFormatedString(new java.util.Date())+".zip";
			// A non-empty zipFileName replaces the default name, which is the table name plus a
			// timestamp plus ".zip".
			if(!zipFileName.equals(""))fileName=zipFileName;
			DirZip.zip(savePath+File.separator+fileName, dataPath);				
			// Flags are cleared only after the zip is written, so rows flagged for export stay
			// flagged if an earlier step throws.
			if(where.equals("@"))
			{
				FF.SafeExecute(con, " update "+masterTableName+" set needexport=0  where needexport=1");
			}
			// The path and file name are encrypted with MyDir.key before they are placed in the
			// link.
			String fileUrl="netdisk.jsp?path="+MyDir.mine+ Tools.EncryptString(savePath, MyDir.key)+"&focus="+Tools.EncryptString(fileName, MyDir.key);
			//打印结果
			PushServer.sendMessage(userid, msgType, "导出的数据已经存放在您的知识库中，文件名为：<br>"+exportSubPath+File.separator+fileName+"<br><br><ul><li><img src='image/folderclosed.gif' align='absmiddle'>&nbsp;<a href='"+fileUrl+"' target='_blank'>打开知识库并浏览该文件</a></li><li><img src='image/download16.gif' align='absmiddle'>&nbsp;<a href=\"javascript:downloadExportedFile( '"+MyDir.mine+ Tools.EncryptString(savePath+File.separator+fileName, MyDir.key)+"');\"   >下载该数据包到本地</a></li></ul>");			
	
			ret="<ok>true</ok>";
		   }
		   catch(Exception e) {
			   dbf.rollback(con);
				PushServer.sendMessage(userid, msgType,"<font color=red>"+e.getMessage()+"</font>");
				ret="<ok>false</ok><error>"+e.getMessage()+"</error>";
		   }	
		   finally {
			   dbf.ReleaseConnection(con);
			   PushServer.sendMessage(userid, msgType,"over");
		   }	
		   return ret;
	   }

	/**
	 * Splits on "','" with limit -1, so empty items are kept. For example, "','a','b" gives "",
	 * "a" and "b", which becomes "'','a','b'".
	 */
	private static String quoteList(String list)
	{
		String[] items=list.split("','", -1);
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<items.length;i++)
		{
			if(i>0) sb.append(',');
			sb.append('\'').append(escapeQuotes(items[i])).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Doubles every single quote for use inside a SQL literal. For example, O'Neil becomes
	 * O''Neil.
	 */
	private static String escapeQuotes(String s)
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<s.length();i++)
		{
			char ch=s.charAt(i);
			if(ch=='\'') sb.append("''"); else sb.append(ch);
		}
		return sb.toString();
	}

}
