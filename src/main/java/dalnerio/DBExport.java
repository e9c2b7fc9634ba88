/*
 * Backs up the database and related files into a new timestamped directory under a root path, and
 * reports each step to a user as HTML feedback sent through Server.SystemFeedbackAction. run()
 * writes each view's SQL and a view list, then exports every table named by a .sql file in the
 * application's config/db/table directory. It next exports each table named by workflow form
 * db.xml datasources, copies the form and document template directories, and can export extra
 * tables listed by a script. It can also zip the result in the background and optimize afterwards.
 * ExportTable writes one table as a series of paged XML files. A static flag lets Export skip a
 * request while a run is in progress.
 */
package dalnerio;

import IM.server.Server;
import IM.util.Escape;

import System.WiseScript;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import org.logicalcobwebs.proxool.ProxoolFacade;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.Admin_System_Base;
import dalnerio.util.DBFunction;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.DirZip;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class DBExport implements Ilog {
    /**
     * Default page size for tables listed in the config directory; form datasources can override
     * it per table.
     */
    public static int onceRetrieveCount = 2000;
    /**
     * Set to true inside run's try block and cleared in its finally block; Export reads it to
     * decide whether to start a run.
     */
    private static volatile boolean isRunning;
    /**
     * Always ends in "/" or "\" after construction, so the timestamp folder is appended as a child
     * directory.
     */
    private String RootPath;
    private String AppRootPath;
    private boolean autoOptimize;
    private User user;

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Escapes the HTML fragment with Escape.escape and wraps it in an action/info pair tagged
     * BackupInfo, which Tip sends to the user.
     */
    public String buildExportCallbackAction(String info) {
        String t = new StringBuilder("<action>BackupInfo</action><info>").append(Escape.escape(info)).append("</info>").toString();
        return t;
    }

    /**
     * Wraps the text in a span with id=progress before escaping, so the client can update the
     * progress element that table tips place after each name.
     */
    public String buildProgressCallbackAction(String info) {
        String t = new StringBuilder("<action>BackupProgressInfo</action><info>").append(Escape.escape(new StringBuilder("<span id=progress>").append(info).append("</span>").toString())).append("</info>").toString();
        return t;
    }

    /**
     * Same action as the progress message, but the span has no id; ExportTable sends it with empty
     * text when a table finishes.
     */
    public String buildProgressOverCallbackAction(String info) {
        String t = new StringBuilder("<action>BackupProgressInfo</action><info>").append(Escape.escape(new StringBuilder("<span  >").append(info).append("</span>").toString())).append("</info>").toString();
        return t;
    }

    /**
     * Falls back to user id 1 when the exporter was built with a null user.
     */
    private int getUserID() {
        if (user == null) {
            return 1;
        }
        return user.getId();
    }

    public void Tip(String s) {
        Server.SystemFeedbackAction(getUserID(), buildExportCallbackAction(s));
    }

    public void TipProgress(String s) {
        Server.SystemFeedbackAction(getUserID(), buildProgressCallbackAction(s));
    }

    public void TipProgressOver(String s) {
        Server.SystemFeedbackAction(getUserID(), buildProgressOverCallbackAction(s));
    }

    public DBExport(User user, String rootPath, String appRootPath) {
        this(user, rootPath, appRootPath, false);
    }

    /**
     * Appends "/" only when the root ends in neither "/" nor "\"; for example, "D:\bak" becomes
     * "D:\bak/". A null rootPath throws at endsWith.
     */
    public DBExport(User user, String rootPath, String appRootPath, boolean autoOptimize) {
        this.RootPath = rootPath;
        if (!this.RootPath.endsWith("/")) {
            if (!this.RootPath.endsWith("\\")) {
                String str = this.RootPath;
                this.RootPath = new StringBuilder(String.valueOf(str)).append("/").toString();
            }
        }
        this.AppRootPath = appRootPath;
        this.autoOptimize = autoOptimize;
        this.user = user;
    }

    public static void Export(User user, String rootPath, String appRootPath) {
        Export(user, rootPath, appRootPath, false);
    }

    /**
     * Runs synchronously on the caller's thread; if the flag is already set, it only logs and
     * returns.
     */
    public static void Export(User user, String rootPath, String appRootPath, boolean autoOptimize) {
        if (isRunning) {
            FF.log("上次备份尚未完成，本次备份请求被忽略。");
            return;
        }
        DBExport export = new DBExport(user, rootPath, appRootPath, autoOptimize);
        export.run();
    }

    public void run() {
        // The folder name has minute resolution, so two backups started in the same minute write
        // into the same directory.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmm");
        final String path = new StringBuilder(String.valueOf(this.RootPath)).append(SDF.format(new Date())).toString();
        FF.MkDirs(path);
        FF.MkDirs(new StringBuilder(String.valueOf(path)).append(File.separator).append("view").toString());
        Tip("<br><br><font color=blue>数据备份到服务器的如下目录中：</font>");
        Tip(new StringBuilder("<br><font color=red><b>").append(path).append("</b></font><br>").toString());
        try {
            isRunning = true;
            // The folder was just created by MkDirs, so a missing directory here means the root
            // path could not be used, and the whole backup aborts.
            File test = new File(Encoding.FileName4ReadWrite(path));
            if (!test.exists()) {
                throw new Exception(new StringBuilder(String.valueOf(this.RootPath)).append("目录不合法").toString());
            }
            String tablePath = new StringBuilder(String.valueOf(this.AppRootPath)).append("/config/db/table").toString();
            Tip("<br><br><font color=blue>备份视图语法</font>");
            Connection con = DBF.getInstance().getConnection();
            // The schema passed to the view lookup is the user name configured for the proxool
            // pool alias jdbc/wisestudio_oa.
            String TABLE_SCHEM = ProxoolFacade.getConnectionPoolDefinition("jdbc/wisestudio_oa").getUser();
            String[] allViews = DBFunction.getViews(con, TABLE_SCHEM);
            // A CRLF is placed before every name, so viewlist.txt starts with a line break and
            // lists one view per line.
            String viewList = "";
            for (int vi = 0; vi < allViews.length; vi++) {
                viewList = new StringBuilder(String.valueOf(viewList)).append("\r\n").append(allViews[vi]).toString();
                Tip(new StringBuilder("<br><span>正在备份视图：").append(allViews[vi]).append("<span>&nbsp;<span id=progress></span>").toString());
                String syntax = DBFunction.getViewSyntax(con, allViews[vi]);
                FF.SaveToFile(new StringBuilder(String.valueOf(path)).append(File.separator).append("view").append(File.separator).append(allViews[vi]).append(".sql").toString(), syntax);
            }
            FF.SaveToFile(new StringBuilder(String.valueOf(path)).append(File.separator).append("view").append(File.separator).append("viewlist.txt").toString(), viewList);
            DBF.getInstance().ReleaseConnection(con);
            File subFile = new File(Encoding.FileName4ReadWrite(tablePath));
            Tip("<br><font color=blue>备份系统表数据</font>");
            // list() returns null when the directory is missing or unreadable, which aborts the
            // backup; an empty directory just exports nothing.
            String[] files = subFile.list();
            if (files == null) {
                throw new Exception("没有建表文件");
            }
            for (int i = 0; i < files.length; i++) {
                String table = files[i];
                if (table.endsWith(".sql")) {
                    // Strips the four-character ".sql" suffix, e.g. "users.sql" becomes table
                    // "users"; other files are ignored.
                    table = table.substring(0, table.length() - 4);
                    ExportTable(path, table, onceRetrieveCount);
                }
            }
            con = DBF.getInstance().getConnection();
            String sql = "select * from oa_unit";
            // The extra-backup script is fetched here, while the connection is open, although it
            // is only run when morebackup is 1.
            String script = WiseScript.GetScript(con, "wise_config", Admin_System_Base.additional_backup_config);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            DBF.getInstance().ReleaseConnection(con);
            // Holds the table names already exported from form datasources, so a table shared by
            // several forms is written once; it does not include the config-directory tables
            // exported above.
            ArrayList alreadyBackup = new ArrayList();
            Tip("<br><br><font color=blue>备份工作流表单数据</font>");
            for (int k = 0; k < ds.getRowCount(); k++) {
                int unit = ds.getInt(k, "id");
                // Each unit id names a subdirectory of the flow form root, and each child folder
                // of that subdirectory is expected to contain a db.xml file.
                String flowPath = new StringBuilder(String.valueOf(LoadFlowFormConfig.getFlowFormRoot())).append("/").append(unit).toString();
                File subDir = new File(flowPath);
                String[] dirs = subDir.list();
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        String xmlfile = new StringBuilder(String.valueOf(subDir)).append("/").append(dirs[i]).append("/db.xml").toString();
                        byte[] db = FF.readBytesFromFile(xmlfile);
                        // A form whose db.xml read returns null is skipped.
                        if (db != null) {
                            // Any parse or export error for a form is swallowed, which also skips
                            // that form's remaining datasources without a message.
                            try {
                                KXML xml = KXML.newInstance(db);
                                Document document = new Document();
                                document.parse(xml);
                                Element[] dsc = document.getRootElement().getElements("datasource");
                                for (int fi = 0; fi < dsc.length; fi++) {
                                    Element e = dsc[fi];
                                    e.getAttributeValue("name", "");
                                    // A datasource with no type counts as "table"; only table
                                    // datasources are exported, with a page size from
                                    // exportrowcountonce that defaults to 2000.
                                    String type = e.getAttributeValue("type", "table");
                                    if (type.equalsIgnoreCase("table")) {
                                        Element tableE = e.getElement("table");
                                        int exportrowcountonce = e.getAttributeValue("exportrowcountonce", 2000);
                                        String tablename = tableE.getAttributeValue("name", "");
                                        if (!alreadyBackup.contains(tablename)) {
                                            ExportTable(path, tablename, exportrowcountonce);
                                            alreadyBackup.add(tablename);
                                        }
                                    }
                                }
                            } catch (Exception ee) {
                            }
                        }
                    }
                }
            }
            Tip("<br><br><font color=blue>备份结构化模板定义</font>");
            // Copies the whole flow form root into the backup folder, passing "flowform" as the
            // copy's name argument.
            DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(LoadFlowFormConfig.getFlowFormRoot())), new File(Encoding.FileName4ReadWrite(path)), "flowform");
            Tip("<font color=green>[ok]</font>");
            // The document template directory is optional and is copied only when it exists.
            if (FF.fileExists(new StringBuilder(String.valueOf(this.AppRootPath)).append("/doctemplate").toString())) {
                Tip("<br><br><font color=blue>备份非结构化模板定义</font>");
                DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(new StringBuilder(String.valueOf(this.AppRootPath)).append("/doctemplate").toString())), new File(Encoding.FileName4ReadWrite(path)));
            }
            String moreTablePath = new StringBuilder(String.valueOf(path)).append(File.separator).append("more").toString();
            String logFile = new StringBuilder(String.valueOf(moreTablePath)).append(File.separator).append("exportLog.txt").toString();
            // The "more" folder is created even when extra backup is disabled.
            FF.MkDirs(moreTablePath);
            // Extra export happens only when GlobalConfig has morebackup equal to 1. The script's
            // main must return JSON array text whose objects give connection, table and
            // primaryKey. Entries with an empty table are skipped, and each other table is fully
            // selected into the "more" folder, logging to exportLog.txt.
            if (FF.getIntFromMap(System_BaseInfo.getInstance(1).GlobalConfig, "morebackup", 0) == 1) {
                CommonScriptEngine CSE = new CommonScriptEngine(null, script);
                Object ret = CSE.RunScript("main", new Object[0]);
                String s = ret.toString();
                JSONArray ja = new JSONArray(s);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    String dbpool = jo.getString("connection", "");
                    String table = jo.getString("table", "");
                    if (!table.equals("")) {
                        jo.getString("name", "");
                        String pk = jo.getString("primaryKey", "");
                        jo.getString("where", "");
                        Tip(new StringBuilder("<br><font color=blue>备份额外的数据 <b>").append(table).append("</b></font>").toString());
                        LoadFlowFormConfig.exportData(dbpool, moreTablePath, new StringBuilder("select * from ").append(table).toString(), table, pk, true, logFile, "");
                    }
                }
            }
            String iniFile = new StringBuilder(String.valueOf(System_BaseInfo.iniPath)).append(File.separator).append("wise.ini").toString();
            INIFile ini = new INIFile(iniFile);
            // Zipping is enabled by CONFIG/zipAfterBackup in wise.ini, which defaults to false.
            boolean needZip = ini.getBooleanProperty("CONFIG", "zipAfterBackup", false);
            if (needZip) {
                Tip("<br><br><font color=blue>正在后台压缩备份文件...</font>");
                // The zip runs on its own thread and writes path + ".zip" beside the folder. run
                // reports completion before the archive exists, and zip errors are ignored.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            DirZip.zip(new StringBuilder(String.valueOf(path)).append(".zip").toString(), path);
                        } catch (Exception e) {
                        }
                    }
                };
                t.start();
            }
            Tip("<font color=green>[ok]</font>");
            // Optimization runs only when every earlier step succeeded, because any exception
            // jumps straight to the catch block.
            if (this.autoOptimize) {
                DBOptimize.Optimize(this.user, this.AppRootPath, false);
            }
        } catch (Exception e) {
            // Any exception stops the remaining steps; its message is shown in red, and a null
            // message is shown as empty text.
            String tip = e.getMessage();
            if (tip == null) {
                tip = "";
            }
            Tip("备份发生异常");
            Tip(new StringBuilder("<br><font color=red>").append(tip).append("</font>").toString());
        } finally {
            // Cleared on both success and failure, so a failed run does not block later requests.
            isRunning = false;
        }
        // The end-of-backup task is started on a new thread after every run, whether it succeeded
        // or failed, with {"path": path} as its argument.
        Thread t = new Thread() {
            public void run() {
                JSONObject js = new JSONObject();
                String taskCode = "dalnerio_system_backup_end";
                js.put("path", path);
                String args = js.toString();
                LoadFlowFormConfig.runTask(null, taskCode, args);
            }
        };
        t.start();
        Tip("<br><br><font color=blue>备份完成</font>");
    }

    /**
     * Asks the dalnerio_system_exporttable_needed task whether to export the table. It writes the
     * first page to table.xml and each later page to table.1.xml, table.2.xml and so on. Errors
     * are shown as tips and not rethrown, so the caller moves on to the next table.
     */
    private void ExportTable(String path, String table, int exportrowcountonce) {
        Connection con = null;
        DBF dbf = DBF.getInstance();
        try {
            JSONObject js = new JSONObject();
            String taskCode = "dalnerio_system_exporttable_needed";
            js.put("path", path);
            js.put("table", table);
            js.put("exportrowcountonce", exportrowcountonce);
            String args = js.toString();
            Object v = LoadFlowFormConfig.runTask(null, taskCode, args);
            // A null task result or any value other than "false" (case-insensitive) means export;
            // only "false" skips the table, through an exception shown as a red tip.
            if (v == null) {
                v = new Boolean(true);
            }
            if (v.toString().equalsIgnoreCase("false")) {
                v = Boolean.FALSE;
            } else {
                v = Boolean.TRUE;
            }
            if (!((Boolean) v).booleanValue()) {
                throw new Exception(new StringBuilder(String.valueOf(table)).append("被系统设置成不备份").toString());
            }
            con = dbf.getConnection("", -1, 4);
            String sql = new StringBuilder("select * from ").append(table).toString();
            String tip = new StringBuilder("正在备份表：").append(table).toString();
            Tip(new StringBuilder("<br><span>").append(tip).append("<span>&nbsp;<span id=progress></span>").toString());
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            int pc = exportrowcountonce;
            ds.setOnceRetrieveCount(pc);
            System.out.println(ds.getColumnCount());
            // Keeps the result set open after the first fetch, so retrieveOnceMore can read the
            // following pages from the same cursor.
            ds.setCloseResultsetAfterRetrieveOnce(false);
            ds.retrieve();
            int dbRowCount = ds.getDBRowCount();
            ds.saveAsXML(Encoding.FileName4ReadWrite(new StringBuilder(String.valueOf(path)).append("/").append(table).append(".xml").toString()));
            // Integer ceiling: 4500 rows with pc 2000 gives 4499/2000 + 1 = 3 pages; 0 rows gives
            // -1/2000 + 1 = 1, and the loop below is skipped.
            int PageCount = ((dbRowCount - 1) / pc) + 1;
            int i = 0;
            // dbRowCount only decides whether the loop starts; the loop ends when retrieveOnceMore
            // fetches no rows.
            while (dbRowCount > 0) {
                // The buffer is cleared before each fetch, so each file holds only that page's
                // rows.
                ds.clearBuffer();
                if (ds.retrieveOnceMore() == 0) {
                    break;
                }
                i++;
                String file = new StringBuilder(String.valueOf(path)).append("/").append(table).append(".").append(i).append(".xml").toString();
                ds.saveAsXML(Encoding.FileName4ReadWrite(file));
                // Counts the page already saved as table.xml, so with 3 pages the tips read
                // 100*2/3 = 66% and then 100%.
                tip = new StringBuilder("已完成").append((int) ((100.0f * ((float) (i + 1))) / ((float) PageCount))).append("%").toString();
                TipProgress(tip);
                // An interrupt during this pause ends the table's export through the catch block.
                Thread.sleep(100);
            }
            TipProgressOver("");
            Tip("<font color=green>[ok]</font>");
        } catch (Exception e) {
            String tip = e.getMessage();
            if (tip == null) {
                tip = "";
            }
            Tip(new StringBuilder("<br><font color=red>").append(tip).append("</font>").toString());
        } finally {
            // Runs on every path, including when the task hook declined the export and con is
            // still null.
            dbf.ReleaseConnection(con);
        }
    }
}
