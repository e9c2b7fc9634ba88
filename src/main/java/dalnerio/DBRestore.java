/*
 * Restores a user's backup directory into the database and the file tree, reporting each step to
 * that user as it goes. Restore builds an instance on the user's root path and calls run in the
 * calling thread. run copies flow-form templates, checks the database through DBInit, and calls
 * RestoreData to empty and reload every table that has an XML file. It then recompiles document
 * templates and clears and rebuilds the news, menu and user caches. The static isRunning flag
 * makes Restore return at once while a restore is under way, and Tip both logs each progress
 * message and pushes it to the user.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;

import System.WiseScript;

import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.io.File;
import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.mail.rpc.Admin_System_template_detail;
import dalnerio.mail.rpc.LayoutCompiler;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.DBFunction;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;

public class DBRestore implements Ilog {
	/**
	 * Shared by all instances; set at the start of run and cleared after its try block, so it
	 * stays true for the whole restore.
	 */
	private static boolean isRunning = false;

	private String RootPath;

	private String AppRootPath;

	private User user;

	public static boolean isRunning() {
		return isRunning;
	}

	private DBRestore(User user, String rootPath, String appRootPath) {
		this.RootPath = rootPath;
		// Appends a separator when neither slash form ends the path, so RootPath + "data" names a
		// child; for example "/u/a" becomes "/u/a/" on Unix.
		if (!RootPath.endsWith("/")
				&& !RootPath.endsWith("\\"))
			RootPath = RootPath + File.separator;
		this.AppRootPath = appRootPath;
		this.user = user;
	}

	public static void Restore(User user, String appRootPath) {
		// Returns silently, with no message to the user, while another restore is running.
		if (isRunning)
			return;
		String path = MyDir.GetUserRootPath(user);

		DBRestore restore = new DBRestore(user, path, appRootPath);
		restore.run();
	}

	public String buildRestoreCallbackAction(String info) {
		// Wraps the message as a RestoreInfo action with an escaped info element, the payload
		// handed to Server.SystemFeedbackAction.
		String t = "<action>RestoreInfo</action><info>" + Escape.escape(info)
				+ "</info>";
		return t;
	}

	public void Tip(String s) {
		FF.log(s);
		Server.SystemFeedbackAction(user.getId(), buildRestoreCallbackAction(s));
	}
	
	public void run() {
		isRunning = true;
		Connection con = null;
		DBF dbf = DBF.getInstance();
		try {
			String path;
			path = RootPath + "data";
			FF
					.log("从目录" + path + "中恢复");

			File test = new File(path);
			// A missing data directory aborts the whole restore; the outer catch shows this
			// message, which already contains HTML.
			if (!test.exists()) {
				throw new Exception(RootPath
						+ "<span>在知识库中不存在data目录</span>");
			}
			
			
			//恢复结构化模板
			path = RootPath + "data/flowform";
			File flowformDir = new File(path);
			try {
				if (flowformDir.exists() && flowformDir.isDirectory()) {
					String sfp=System_BaseInfo.GetFlowFormSubPath();
					Tip("<span>正在导入结构化模板设置到目录中："+System_BaseInfo.GetFlowFormDefaultRootPath()+sfp+"</span>");
					// An empty sub path becomes null, otherwise the copy gets "flowform" plus the
					// sub path; the target is the parent of the default flow-form root.
					if (sfp.equals("")) {
						sfp=null;
					} else {
						sfp =  "flowform"+sfp ;
					}
					DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(path)), new File(
							Encoding.FileName4ReadWrite(FF
									.parentPath(System_BaseInfo
											.GetFlowFormDefaultRootPath()))),sfp,true);
					Tip("<font color=green>[ok]</font><br>");
				}
			} catch (Exception e) {
				// Copy failures are reported but do not stop the database restore.
				Tip("<span>导入结构化模板异常："+e.getMessage()+"</span>");
			}

			
			// Each phase borrows its own connection and releases it before the next, since
			// RestoreData and Import acquire their own per step.
			con = dbf.getConnection();
			Tip("<br><span>数据库检测</span><br>");			
			DBInit dbinit = new DBInit(AppRootPath); 
			dbinit.Init(con, this);
			dbf.ReleaseConnection(con);;
			Tip("<br><span>数据恢复</span><br>");
			RestoreData(RootPath + "data");
			con= dbf.getConnection();
			// Cache and template rebuilding run only after RestoreData, so they read the restored
			// rows.
			Tip("<br><span>重建新闻栏目配置的缓存</span><br>");
			SubjectInfoCache.refreshSubjectConfigCache(con);
			reCompileDocumentTemplate(con, AppRootPath, this);
			dbf.ReleaseConnection(con);;
			
			Tip("<br><span>清除门户菜单信息的缓存</span><br>");
			NewsUtil.clearMenuBarCache();
			
			
			Tip("<br><span>清除所有部门及用户信息的缓存</span><br>");
			UserAndGroupCache.resetAllCache();
			
			Tip("<br><span>部门及用户信息缓存中...</span><br>");
			UserAndGroupCache.initCache();
			Tip("<br><span>部门及用户信息缓存完成</span><br>");
			
			try {
				NewsUtil.newsCache.destroy();
				NewsUtil.newsCache = new GeneralCacheAdministrator();
			} catch (Exception e) {
				Tip("<br><span>清除门户缓存信息完成</span><br>");
			}

			Tip("<br><font color=red>恢复成功，建议做一次系统优化。</font><br>");
		} catch (Exception e) {
			// Any exception from the steps above ends the restore with its message, or a generic
			// error span when the message is null.
			String tip = e.getMessage();
			if (tip == null)
				tip = "<span>错误</span>";
			Tip(tip);
		} finally {
			dbf.ReleaseConnection(con);;
		}
		// Cleared after the finally block, then a closing message is sent whether the restore
		// succeeded or failed.
		isRunning = false;
		Tip("<font  color=blue>数据恢复结束。</font>");
	}

	/**
	 * Empties, then reloads, every table with an XML file in FullPath, keeping three wise_config
	 * values across the reload.
	 */
	public void RestoreData(String FullPath) {
		Connection con = null;
		DBF dbf = DBF.getInstance();
		try {
			File subFile = new File(FullPath);
			con = dbf.getConnection();
			// Read before any table is truncated and written back at the end, so the running
			// system's unit name, terminate and serial number settings survive even if wise_config
			// is among the restored tables.
			String unit = WiseScript
					.GetScript(con, "wise_config", "oa\\unitname");
			String date = WiseScript.GetScript(con, "wise_config",
					"oa\\terminate");
			String SN = WiseScript.GetScript(con, "wise_config",
					"oa\\serialno");
			dbf.ReleaseConnection(con);;

			// 先清空要接收数据的表

			String[] files = subFile.list();
			// Every table is truncated in this first pass before any import starts, so no import
			// runs against a table still holding old rows.
			for (int i = 0; i < files.length; i++) {
				String s = files[i];
				if (s.endsWith(".xml")) {
					// The table name is the file name without ".xml": "news.xml" gives "news",
					// while "news.1.xml" gives "news.1", which TruncateTable skips and Import
					// loads into "news".
					String table = s.substring(0, s.length() - 4);
					con = dbf.getConnection();
					TruncateTable(con, table);
					dbf.ReleaseConnection(con);;

					Thread.sleep(100);
				}
			}

			// 导入所有数据

			for (int i = 0; i < files.length; i++) {
				String s = files[i];
				if (s.endsWith(".xml")) {
					String table = s.substring(0, s.length() - 4);
					Import(table, FullPath);
					Thread.sleep(100);
				}
			}

			con = dbf.getConnection();
			DBInit dbinit = new DBInit(AppRootPath); 
			dbinit.Init(con, this);			
			// Init and upgrade run after the import, on the restored data, before the saved
			// settings are written back.
			dbinit.upgrade(con, this); // 升级数据库

			WiseScript.SetScript(con, "wise_config", "oa\\unitname", unit);
			WiseScript.SetScript(con, "wise_config", "oa\\terminate", date);
			WiseScript.SetScript(con, "wise_config", "oa\\serialno", SN);
			dbf.ReleaseConnection(con);;
			User.delayRefreshUserInfo();

		} catch (Exception e) {
			String tip = e.getMessage();
			if (tip == null)
				tip = "<span>错误</span>";
			Tip(tip);
		}

		finally {
			dbf.ReleaseConnection(con);;
		}
	}

	public void TruncateTable(Connection con, String table) {
		String dbTable = table;

		// Names with a dot after the first character are ignored, so only plain table names are
		// truncated; errors are swallowed and then no "[ok]" appears.
		int p = table.indexOf(".");
		if (p>0){
			return;
			
		}
		try {
			DBF dbf = DBF.getInstance();
			// Autocommit is switched on first so the truncate commits as soon as it executes.
			dbf.setAutoCommit(con, true);
			Tip("<br><span>数据清除："+table+"</span>");
			FF.SafeExecute(con, "truncate table  " + table);
			Tip("<font color=green>[ok]</font><br>");
		} catch (Exception e) {
		}
	}

	/**
	 * Loads path/table.xml into the table named by the part of table before its first dot, with id
	 * as the key column.
	 */
	public void Import(String table, String path) {
		TimeMark tm = new TimeMark();
		Connection con = null;
		DBF dbf = DBF.getInstance();
		try {

			tm.stamp("开始申请数据库连接");
			con = dbf.getConnection();
			tm.stamp("申请数据库连接完成");
			// A separator is added when missing so path + table + ".xml" names a child file.
			if (!path.endsWith("\\") && !path.endsWith("/"))
				path = path + File.separator;

			String dbTable = table;
			int p = table.indexOf(".");
			if (p > 0) {
				dbTable = table.substring(0, p);
			}
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from  " + dbTable);

			ds.setUpdatable(true);
			ds.setUpdateProperty(dbTable, "id", "*", "id");
			ds.importXMLFile(path + table + ".xml");
			
			tm.stamp("读入数据" + ds.getRowCount() + "笔");

			Tip("<br><span> " + dbTable + "读入数据" + ds.getRowCount() + "笔</span>");
			// On non-Oracle databases identity insert is switched on around the write so the
			// file's id values can go into an identity column, then switched off.
			if (!DBFunction.isOracle(con)) {
				IDENTITY_INSERT_ON(con, dbTable);
			}
			// Oracle writes through update(true), others through importUpdate; a false result
			// shows the data store's error, and "[ok]" is still sent afterwards.
			if ( DBFunction.isOracle(con)){
				if(!ds.update(true)){
					Tip("<font color=red>"+ds.getError().getMessage()+"</font><br>");
				}
			}
			else {
				if(!ds.importUpdate()){
					Tip("<font color=red>"+ds.getError().getMessage()+"</font><br>");
				}
			}
			
			Tip("<font color=green>[ok]</font><br>");
			if (!DBFunction.isOracle(con)) {
				IDENTITY_INSERT_OFF(con, dbTable);
			}
			tm.stamp("完成");
		} catch (Exception e) {
			// Exceptions show "[error]" and the message, an empty string when it is null; finally
			// releases the connection either way.
			Tip("<font color=red>[error]</font><br>");
			String t = e.getMessage();
			if (t==null)t="";
			Tip("<font color=red>"+t+"</font>");
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static void IDENTITY_INSERT_ON(Connection con, String table) {
		try {
			// Any exception is swallowed, so a failure here does not stop the import.
			FF.SafeExecute(con,"SET IDENTITY_INSERT  " + table+ "   ON ", false);
			
		} catch (Exception e) {
		}

	}

	public static void IDENTITY_INSERT_OFF(Connection con, String table) {
		try {
			FF.SafeExecute(con,"SET IDENTITY_INSERT  " + table+ "   OFF ", false);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Regenerates a JSP for each document template with forwhat = 1, compiled with the unit of its
	 * document class.
	 */
	public static void reCompileDocumentTemplate(Connection con,String rootPath,DBRestore restore){
		DataStore_2 ds=DataStoreFactory.newDataStore(con, " select  a.* , b.unit  from oa_document_template  a , OA_DOCUMENT_CLASS b    where a.forwhat =1 and a.class_id = b.id");
		ds.retrieve();
		for(int i=0;i<ds.getRowCount();i++) {	
			int id=ds.getInt(i, "id");
			int unit=ds.getInt(i, "unit");
			String name=ds.getString(i,"name");
			String jspname=ds.getString(i,"jspname");
			String  fileName=Admin_System_template_detail.autoCreateJspName(id, jspname);
			// htmlFile is fileName without its first character; an .htm file of that name under
			// rootPath takes precedence over the content column.
			String htmlFile=fileName.substring(1);
			if(FF.fileExists(rootPath+File.separator + htmlFile+".htm")){   //存在htm格式文件
				String tip="因为存在名为"+htmlFile+".htm的文件，因此系统并不编译当前模板的内容，而是转向编译"+htmlFile+".htm 文件并生成"+fileName+".jsp";
				String source = FF.ReadFile(rootPath + "/" +htmlFile+".htm");
				source = LayoutCompiler.compile(source, unit, name);
				String toFile=rootPath + File.separator +  fileName + ".jsp";
				FF.SaveToFile(toFile, source);
				restore.Tip("<br><span>"+tip+"</span><br>");
			}	else {	
				String toFile=rootPath + File.separator +  fileName + ".jsp";
				String source=ds.getString(i, "content");
				restore.Tip("<br><span>编译模板："+name+"</span><br>");
				// Only this branch calls LayoutCompiler.init(rootPath) before compiling.
				LayoutCompiler.init(rootPath);			
				source = LayoutCompiler.compile(source, unit, name);
				FF.SaveToFile(toFile, source);
			}
		}
	}

}
