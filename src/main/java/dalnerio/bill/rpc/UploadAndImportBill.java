/*
 * Takes a multipart upload of a zipped bill data package and merges it into the database for one
 * master table. First the form fields are read, for the data source and template id. Then the
 * uploaded file is saved under a timestamped folder in the user's storage and unzipped to a
 * per-user temp folder. For each table data source in the template's db.xml, numbered XML files
 * are loaded into a cloned temp table, matching ids are deleted from the real table, and all temp
 * rows are inserted. After that, bills listed in oa_billdeleted are removed by gguid from every
 * imported table. Each progress line is pushed to the user and appended to a log file, and a final
 * "over" message marks the end.
 */
package dalnerio.bill.rpc;

import IM.server.PushServer;
import IM.util.Tools;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload_my.FileUploadGuage;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

//上传单据数据包并导入到数据库
public class UploadAndImportBill {
    public static void uploadAndImport(HttpServletRequest request, HttpServletResponse response,

                                       String masterTableName

    ) throws Exception {
        request.setCharacterEncoding("UTF-8");
        FF.setResponseContentType(response);
        User user = User.getUserFromRequest(request);
        int userid = user.getId();
        final FileUploadGuage fug = new FileUploadGuage();

        // The message type carries the master table name, so progress for different imports is
        // kept apart.
        final String msgType = "billimport-" + masterTableName;
        // The folder name comes from the second-resolution timestamp, giving each import its own
        // saved copy and log.
        String importSubPath = "单据导入" + File.separator + masterTableName + File.separator + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date());
        String savePath = MyDir.GetUserRootPath(userid) + File.separator + importSubPath;
        final String unZipPath = System_BaseInfo.GetFileRoot() + File.separator + "temp" + File.separator + User.getIdDir(userid) + File.separator + userid;
        final String dataPath = unZipPath + File.separator + masterTableName;
        // The import loops read numbered files until the first gap, so stale files left in
        // dataPath from an earlier run would be imported again; clearing it first prevents that.
        FF.DelTree(dataPath);
        FF.DelTree(savePath);

        FF.MkDirs(dataPath);
        FF.MkDirs(savePath);
        final String logFile = savePath + File.separator + "单据导入日志.kno";
        Thread.sleep(1000);
        pushInfoAndLogIt(userid, msgType, "正在上传数据包...完成 <span style='color:red'  id=uploadpercent></span> %", logFile);
        Timer timer = new Timer();
        // After a 500 ms delay, the upload percentage from the gauge is pushed every 500 ms. The
        // timer is cancelled once the file is written, and again in finally.
        timer.schedule(new TimerTask() {
            public void run() {
                pushInfoAndLogIt(userid, msgType, "percent" + fug.getPercent(), logFile);
            }
        }, 500, 500);
        // The gauge is published in the session while parsing runs and is cleared in finally.
        request.getSession().setAttribute("guage", fug);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection(-1);
            DiskFileUpload fu = new DiskFileUpload();
            // Uploads are capped at 1000 MB; parts above 4096 bytes are buffered outside memory.
            fu.setSizeMax(1024 * 1024 * 1000);
            fu.setSizeThreshold(4096);
            fu.setRepositoryPath("");
            List fileItems = fu.parseRequest(request);
            Iterator iter = fileItems.iterator();
            HashMap colValue = new HashMap();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                if (item.isFormField()) {
                    String name = item.getFieldName().toLowerCase();
                    // Field bytes taken as ISO-8859-1 are reinterpreted as UTF-8, recovering text
                    // the parser decoded as Latin-1.
                    String value = new String(item.getString().getBytes("iso-8859-1"), "UTF-8");
                    if (value == null) {
                        value = "";
                    }
                    colValue.put(name, value);
                }

            }

            // Both fields must be present; a missing one throws a NullPointerException, which the
            // catch below reports.
            String dsn = colValue.get("import_dsn").toString();
            String templateid = colValue.get("import_templateid").toString();

            // Files are handled in a second pass so the template id is known no matter where the
            // file part appears in the request.
            iter = fileItems.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();

                if (!item.isFormField()) {
                    String name = item.getName();
                    long size = item.getSize();
                    // An empty file input (no name, zero bytes) is skipped.
                    if ((name == null || name.equals("")) && size == 0) {
                        continue;
                    }
                    // Strips any client path with either separator: "C:\data\bills.zip" becomes
                    // "bills.zip".
                    int p = name.lastIndexOf("\\");
                    if (p >= 0) {
                        name = name.substring(p + 1);
                    }
                    p = name.lastIndexOf("/");
                    if (p >= 0) {
                        name = name.substring(p + 1);
                    }
                    item.write(new File(savePath + File.separator + name));
                    timer.cancel();
                    pushInfoAndLogIt(userid, msgType, "percent100", logFile);
                    pushInfoAndLogIt(userid, msgType, "上传的文件保存在您的知识库中//" + importSubPath + File.separator + name + "<br>正在解压缩......", logFile);
                    // The archive is expected to hold one folder per table name, so table T's data
                    // lands in unZipPath/T.
                    DirZip.unzip(savePath + File.separator + name, unZipPath);
                    HashMap tmpTableMap = new HashMap();
                    String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
                    byte[] db = FF.readBytesFromFile(path + "/db.xml");
                    List<String[]> links = new ArrayList<String[]>();
                    List parameters = new ArrayList();
                    KXML xml = KXML.newInstance(db);
                    org.kxml.kdom.Document document = new org.kxml.kdom.Document();
                    document.parse(xml);
                    Element[] dsc = document.getRootElement().getElements("datasource");
                    pushInfoAndLogIt(userid, msgType, "正在分析单据的数据库结构" , logFile);
                    for (int di = 0; di < dsc.length; di++) {
                        Element e = dsc[di];
                        String comment = e.getAttributeValue("comment", "");
                        String type = e.getAttributeValue("type", "table");
                        // Data sources of type sql, or of any type other than table, are not
                        // imported.
                        if (type.equalsIgnoreCase("sql")) {

                        } else {//table
                            if (!type.equalsIgnoreCase("table")) {
                                continue;
                            }
                            Element tableE = e.getElement("table");
                            String connection = e.getAttributeValue("connection", "default");
                            String tableName = tableE.getAttributeValue("name", "");
                            String primaryKey = tableE.getAttributeValue("primarykey", "id");
                            // The map pairs each real table with its temp copy; the deletion step
                            // later walks its keys.
                            String tmpTableName = FF.cloneTempTable(con, tableName, primaryKey);
                            pushInfoAndLogIt(userid, msgType, "正在导入数据到临时表" + tmpTableName + comment, logFile);
                            tmpTableMap.put(tableName, tmpTableName);
                            // i=0 reads T.xml, i=1 reads T.1.xml, and so on; a missing T.1.xml
                            // stops the loop, so T.2.xml would be ignored.
                            for (int i = 0; ; i++) {
                                String file = tableName + "." + i + ".xml";
                                if (i == 0) {
                                    file = tableName + ".xml";
                                }
                                if (!FF.fileExists(dataPath + "/" + tableName + "/" + file)) {
                                    break;
                                }
                                LoadFlowFormConfig.importTableFromFile(con, dataPath + "/" + tableName + "/" + file, tmpTableName, primaryKey, logFile, false, null, null);
                                pushInfoAndLogIt(userid, msgType, "成功导入" + file + "中的数据到临时表中", logFile);
                            }
                            // c0 counts staged rows and c1 counts rows in the real table sharing
                            // an id. For example, with 10 staged rows and 3 existing ids, 3 rows
                            // are deleted and all 10 inserted: 3 replaced, 7 added.
                            int c0 = FF.GetIntFromSQL(con, "select count(*) from " + tmpTableName);
                            int c1 = FF.GetIntFromSQL(con, "select count(*)  from " + tableName + " where exists ( select id from " + tmpTableName + " where " + tmpTableName + ".id=" + tableName + ".id) ");
                            int c2 = c0 - c1;
                            pushInfoAndLogIt(userid, msgType, "临时表" + tmpTableName + "有 " + c0 + " 笔数数据等待导入", logFile);
                            String sql = "";
                            if (c1 > 0) {
                                sql = "delete  from " + tableName + " where exists ( select id from " + tmpTableName + " where " + tmpTableName + ".id=" + tableName + ".id) ";
                                pushInfoAndLogIt(userid, msgType, tableName + "中将有 " + c1 + "笔数数据被更新<br><font color=green>" + sql + "</font>", logFile);
                                FF.SafeExecute(con, sql);
                            }
                            // select * relies on the cloned temp table having the same columns in
                            // the same order as the source.
                            sql = "insert into   " + tableName + "    select  *  from " + tmpTableName;
                            pushInfoAndLogIt(userid, msgType, tableName + "中将导入 " + c0 + " 笔数据<br><font color=green>" + sql + "</font>", logFile);
                            FF.SafeExecute(con, sql);
                            sql = "drop table " + tmpTableName;
                            pushInfoAndLogIt(userid, msgType, "删除临时表：" + tmpTableName + "<br><font color=green>" + sql + "</font>", logFile);
                            FF.SafeExecute(con, sql);
                        }
                    }
                    //固定表
                    String tableName = "oa_billdeleted";
                    String primaryKey = "id";

                    String tmpTableName = FF.cloneTempTable(con, tableName, "id");
                    pushInfoAndLogIt(userid, msgType, "正在检测是否需要删除单据...", logFile);
                    for (int i = 0; ; i++) {
                        String file = tableName + "." + i + ".xml";
                        if (i == 0) {
                            file = tableName + ".xml";
                        }
                        if (!FF.fileExists(dataPath + "/" + tableName + "/" + file)) {
                            break;
                        }
                        LoadFlowFormConfig.importTableFromFile(con, dataPath + "/" + tableName + "/" + file, tmpTableName, primaryKey, logFile, false, null, null);

                    }
                    // The count is only reported; the deletions below run regardless of its value.
                    int c0 = FF.GetIntFromSQL(con, "select count(*) from " +masterTableName+ " where exists (  select id from " + tmpTableName + "  where " + tmpTableName + ".billid=" +masterTableName+ ".gguid )");

                    if (c0 >= 0) {
                        pushInfoAndLogIt(userid, msgType, "将有" + c0 + "张单据被删除", logFile);
                        Iterator it = tmpTableMap.keySet().iterator();
                        while (it.hasNext()) {
                            String t = (String) it.next();
                            // Runs after all inserts, so a bill that is both imported and listed
                            // as deleted ends up removed from every imported table.
                            String sql = "delete from " + t + " where exists (  select id from " + tmpTableName + "  where " + tmpTableName + ".billid=" + t + ".gguid )";
                            pushInfoAndLogIt(userid, msgType, "<font color=green>" + sql + "</font>", logFile);
                            FF.SafeExecute(con, sql);
                        }

                    }
                    String sql = "drop table " + tmpTableName;
                    pushInfoAndLogIt(userid, msgType, "删除临时表：" + tmpTableName + "<br><font color=green>" + sql + "</font>", logFile);
                    FF.SafeExecute(con, sql);
                    // The link opens the user's storage at the encrypted save folder, with the log
                    // file focused.
                    String fileUrl = "netdisk.jsp?path=" + MyDir.mine + Tools.EncryptString(savePath, MyDir.key) + "&focus=" + Tools.EncryptString("单据导入日志.kno", MyDir.key);
                    pushInfoAndLogIt(userid, msgType, "" +
                            "<br>数据导入完成，上面的日志信息已经记录在知识库中。文件名为：<br>" + MyDir.PathCutRoot(con, user, logFile) + "<br><br>" +
                            "<ul><li><img src='image/folderclosed.gif' align='absmiddle'>&nbsp;<a href='" + fileUrl + "' target='_blank'>打开知识库并浏览该日志文件</a></li></ul>  ", logFile);
                }

            }
        } catch (Exception e) {
            // Any failure is pushed and logged in red; statements already executed before it are
            // not undone here.
            pushInfoAndLogIt(userid, msgType, "<img src='image/avi_baba.gif'><font color=red>" + e.getMessage() + "</font>", logFile);
        } finally {
            dbf.ReleaseConnection(con);
            timer.cancel();
            request.getSession().setAttribute("guage", null);
            // "over" is sent on every path as the end marker, after the timer stops, so no percent
            // message follows it.
            pushInfoAndLogIt(userid, msgType, "over", logFile);
        }

    }

    /**
     * Every pushed line, including percent updates and HTML, also goes into the log file, so the
     * log mirrors what the user saw.
     */
    private static void pushInfoAndLogIt(int userid, String msgType, String info, String logFileName) {
        PushServer.sendMessage(userid, msgType, info);
        LoadFlowFormConfig.appendLog(logFileName, info, null, null);

    }


}
