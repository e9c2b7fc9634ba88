/*
 * Backup and cleanup routines: a database export into the AutoBackup folder under the file root,
 * pruning of those backups after seven days, and age-based deletion of log files. doGet does the
 * same export and pruning as run, adds the cluster check and answers "ok". clearOldLog and
 * clearOldFile take their time window from the settings or from the caller.
 */
package dalnerio.service;

import IM.server.Server;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.DBExport;
import dalnerio.Encoding;
import dalnerio.flow.applet.DateTool;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * @goal 每日自动数据备份
 */
public class Service_DBExport extends HttpServlet
{
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		if (!Server.canRunDaemonTaskInCluster()) return;

		FF.log("自动备份" + new Date());
		FF.log("自动备份目录为：");
		String path = getAutoBackupPath();
		FF.log(path);

		DBExport.Export(null, path, System_BaseInfo.AppRoot, true);
		clearOldAutoBackup();
		PrintWriter out = res.getWriter();
		out.println("ok");
		out.close();
	}

	public static void run()
	{
		FF.log("自动备份" + new Date());
		FF.log("自动备份目录为：");
		String path = getAutoBackupPath();
		FF.log(path);
		DBExport.Export(null, path, System_BaseInfo.AppRoot, true);
		clearOldAutoBackup();
	}

	public static String getAutoBackupPath()
	{
		String path = System_BaseInfo.GetFileRoot() + File.separator
				+ "AutoBackup";
		return path;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doGet(req, res);
	}

	public static void clearOldAutoBackup()
	{
		String path = getAutoBackupPath();
		FF.MkDirs(path);
		// FF.MkDirs creates the folder first, but dir.list can still return null on an I/O error,
		// and that ends the pruning.
		File dir = new File(Encoding.FileName4ReadWrite(path));
		String[] file = dir.list();
		if (file == null) return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		DateTool dt = new DateTool();
		Date d7 = dt.nextDate(new Date(), -7, "day");
		for (int i = 0; i < file.length; i++)
		{
			String f = file[i];
			try
			{
				// Entry names are read as yyyyMMddHHmm timestamps. A name that fails to parse
				// throws and is skipped, so other files in the folder are left alone.
				Date d = sdf.parse(f);
				if (d.before(d7))
				{
					// 保留每月10号的备份
					if (dt.getDayOfMonth(d) != 10)
					{
						FF.log("自动备份" + path + File.separator + f
								+ "被系统自动删除。");
						FF.DelTree(path + File.separator + f);
					}
				}
			} catch (Exception e)
			{
				continue;
			}
		}
	}

	public static void clearOldLog()
	{
		System_BaseInfo base = System_BaseInfo.getInstance(1);
		if (base == null) return;
		// 日志保存的天数
		int days = FF.getIntFromMap(base.GlobalConfig, "autoclearlog", 9999);

		String path = System_BaseInfo.AppRoot
				+ "/../../logs/";
		clearOldFile(path, days);
		path = System_BaseInfo.GetFileRoot() + "/logs";
		clearOldFile(path, days);
		path = System_BaseInfo.GetFileRoot() + "/tasklog";
		clearOldFile(path, days);
	}

	public static void main(String[] arg)
	{
		String path = "D:\\DalneRioFileRoot\\logs";
		clearOldFile(path, 7);

	}

	public static void clearOldFile(String path, int days)
	{

		File dir = new File(Encoding.FileName4ReadWrite(path));
		if (!dir.exists()) return;
		String[] file = dir.list();
		if (file == null) return;
		DateTool dt = new DateTool();
		// The cutoff is now minus days: with days=7, a file last modified eight days ago is
		// deleted and one modified six days ago is kept.
		Date d7 = dt.nextDate(new Date(), -days, "day");
		for (int i = 0; i < file.length; i++)
		{
			String f = file[i];
			File ff = new File(path + File.separator + f);
			// Subfolders are walked recursively but are never removed themselves, even when empty.
			if (ff.isDirectory())
			{
				clearOldFile(path + File.separator + f, days);
			} else
			{
				Date d = new Date(ff.lastModified());
				if (d.before(d7))
				{
					FF.log(path + File.separator + f + "被系统自动删除。");
					FF.DelTree(path + File.separator + f);
				}
			}
		}
	}
}
