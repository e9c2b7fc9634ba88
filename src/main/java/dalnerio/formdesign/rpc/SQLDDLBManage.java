/*
 * Manages drop-down list definitions stored as XML files, reached through remote scripting calls.
 * Save writes an SQL-backed list, SaveStatic writes a fixed list of value/label pairs, Delete
 * removes a list file, and getDDLBEditURL finds a list and builds the link to its edit page. Every
 * write or delete first passes checkDDLBFile, which confines the file to a known list directory.
 * Each call returns an XML fragment: an ok flag of true, or false plus the exception message as
 * the error.
 */
package dalnerio.formdesign.rpc;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.Escape;
import jun.xml.write.XmlWriter;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.formdesign.jstl.DDLBList;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * Calls reach this class through the RemoteScripting base; the user field is set only by Delete
 * and getDDLBEditURL, while both saves resolve the user into a local variable.
 */
public class SQLDDLBManage extends RemoteScripting {

    private User user;

    /**
     * Left empty, so any logging the base class routes through this method is dropped.
     */
    @Override
    public void log(String msg) {
    }



    /**
     * Instance entry point that passes the current request to the static overload.
     */
    public String Save(HashMap param) {
        return Save(this.request(), param);
    }



    /**
     * Checks run before anything is written: path and names, name characters, name clashes, then
     * SQL. A successful result is "<ok>true</ok><id>" with no closing tag or id, and callers take
     * it as it is.
     */
    public static String Save(HttpServletRequest request, HashMap param) {
        String oldName = getSafeString(param, "oldname");
        String newName = getSafeString(param, "name");
        String path = getSafeString(param, "path");
        String bz = getSafeString(param, "bz");
        String needcache = getSafeString(param, "needcache");
        String dsn = getSafeString(param, "dsn");
        String sql = getSafeString(param, "sql");
        String datacol = getSafeString(param, "datacol");
        String showcol = getSafeString(param, "showcol");
        String filterby = getSafeString(param, "filterby");

        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(request);
        Connection con = null;
        String ret = "";
        try {
            // Both names are checked, so a rename cannot delete an old file or write a new one
            // outside the allowed list directories.
            checkDDLBFile(request, user, path, oldName);
            checkDDLBFile(request, user, path, newName);
            // The directory is created before the name checks, so it can exist even when the save
            // later fails.
            FF.MkDirs(path);
            if (newName.equals("")) {
                throw new Exception("名称不能为空 ");
            }
            if (newName.indexOf(" ") >= 0) {
                throw new Exception("名称不能有空格 ");
            }
            if (newName.indexOf("*") >= 0) {
                throw new Exception("名称不能有* ");
            }
            if (newName.indexOf(":") >= 0) {
                throw new Exception("名称不能有: ");
            }
            if (newName.indexOf("/") >= 0) {
                throw new Exception("名称不能有/ ");
            }
            if (newName.indexOf("\\") >= 0) {
                throw new Exception("名称不能有\\ ");
            }
            // A name clash is checked in this order: system level, app level, unit level. The
            // first match stops the save with its own message.
            TreeMap ddlbNames = new TreeMap();
            String tpath = LoadFlowFormConfig.getDDLBsystemLevelPath(request);
            LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
            if (ddlbNames.containsKey(newName)) {
                throw new Exception("已经存在此名称的系统列表，请重新命名");
            }
            ddlbNames.clear();
            tpath = LoadFlowFormConfig.getDDLBappLevelPath(request);
            // check path =system app
            if (!tpath.equals(path)) {
                LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
                if (ddlbNames.containsKey(newName)) {
                    throw new Exception("已经存在此名称的公共列表，请重新命名");
                }
            }
            // The unit-level check runs only when the name changes, so saving a list under its own
            // name skips it.
            if (!oldName.equals(newName)) {
                ddlbNames.clear();
                tpath = LoadFlowFormConfig.getDDLBunitLevelPath(request, user.getUnit());
                LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
                if (ddlbNames.containsKey(newName)) {
                    throw new Exception("已经存在此名称的列表，请重新命名");
                }

            }
            if (sql.trim().equals("")) {
                throw new Exception("请定义SQL语句");
            }
            if (datacol.trim().equals("")) {
                throw new Exception("请定义数据字段");
            }
            if (showcol.trim().equals("")) {
                throw new Exception("请定义显示字段");
            }
            // check sql


            if (!dsn.equals("script")) {

                con = dbf.getConnection(dsn);
                if (con == null) {
                    throw new Exception("指定的数据源不合法");
                }
                DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
                // Zero columns is treated as an invalid statement. The data and show columns must
                // then be among the result columns, where col2Index returns a negative value for
                // an unknown name.
                if (ds.getColumnCount() == 0) {
                    throw new Exception("指定的SQL语句不合法");
                }
                if (ds.col2Index(datacol) < 0) {
                    throw new Exception("指定的数据字段不合法");
                }
                if (ds.col2Index(showcol) < 0) {
                    throw new Exception("指定的显示字段不合法");
                }
            }



            // The old file is deleted before the new one is written, which is what makes a rename
            // move the list; if the write then fails, the old file is already gone.
            FF.DeleteFile(path + "/" + oldName + ".xml");

            Writer w = null;
            String lineSeparator = "\n";
            w = new StringWriter();
            XmlWriter xml = new XmlWriter(w);
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            w.write(lineSeparator);
            // The document has a ddlb root holding the comment and cache flag, with one sql child
            // whose attributes name the columns and source and whose text is the raw SQL.
            xml
                    .S("ddlb")
                    .A("comment", bz)
                    .A("needcache", needcache)
                    .W(lineSeparator)
                    .S("sql")
                    .A("data", datacol)
                    .A("show", showcol)
                    .A("filterby", filterby)
                    .A("datasource", dsn)
                    .W(lineSeparator)
                    .W(sql)
                    .W(lineSeparator)
                    .E()
                    .W(lineSeparator)
                    .E()
                    .W(lineSeparator);
            w.close();
            FF.SaveToFile(path, newName + ".xml", w.toString());
            // The entry is dropped from the in-process cache, then the clear-cache service is
            // called with the Base32 name, so a cached copy is not served after the change.
            LoadFlowFormConfig.globalDDLBCache.remove(newName);
            FF.runService("service_clearDDLBCache.jsp?name="+Base32Coder.encode(newName.getBytes()));

            ret +=  "<ok>true</ok><id>";
        } catch (Exception e) {
            ret += "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            // Runs on both success and failure; con stays null when the data source is "script" or
            // validation fails before a connection is opened.
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Saves a fixed list from data in the form "value show;value show". For example "1 Yes;2 No"
     * stores data 1 with label Yes and data 2 with label No. The stored name is lower-cased.
     */
    public String SaveStatic(String path, String oldName, String newName, String bz, String data) {
        DBF.getInstance();
        User user = User.getUserFromRequest(this);
        String ret = "";
        try {
            checkDDLBFile(request(), user, path, oldName);
            checkDDLBFile(request(), user, path, newName);
            // The lower-cased name is checked as well, because that is the name the file is
            // finally written under.
            checkDDLBFile(request(), user, path, newName.toLowerCase());
            FF.MkDirs(path);
            if (newName.equals("")) {
                throw new Exception("名称不能为空 ");
            }
            if (newName.indexOf(" ") >= 0) {
                throw new Exception("名称不能有空格 ");
            }
            if (newName.indexOf("*") >= 0) {
                throw new Exception("名称不能有* ");
            }
            if (newName.indexOf(":") >= 0) {
                throw new Exception("名称不能有: ");
            }
            if (newName.indexOf("/") >= 0) {
                throw new Exception("名称不能有/ ");
            }
            if (newName.indexOf("\\") >= 0) {
                throw new Exception("名称不能有\\ ");
            }
            // Lower-casing comes after the character checks and before the clash lookups, so the
            // clash lookups use the lower-case name.
            newName = newName.toLowerCase();
            TreeMap ddlbNames = new TreeMap();
            String tpath = LoadFlowFormConfig.getDDLBsystemLevelPath(request());
            LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
            if (ddlbNames.containsKey(newName)) {
                throw new Exception("已经存在此名称的系统列表，请重新命名");
            }
            ddlbNames.clear();
            tpath = LoadFlowFormConfig.getDDLBappLevelPath(request());
            // check path =system app
            if (!tpath.equals(path)) {
                LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
                if (ddlbNames.containsKey(newName)) {
                    throw new Exception("已经存在此名称的公共列表，请重新命名");
                }
            }
            // Unlike Save, an empty oldName (a new list) skips the unit-level clash check.
            if (!oldName.equals(newName) && !oldName.equals("")) {
                ddlbNames.clear();
                tpath = LoadFlowFormConfig.getDDLBunitLevelPath(request(), user.getUnit());
                LoadFlowFormConfig.getDDLBs(tpath, ddlbNames);
                if (ddlbNames.containsKey(newName)) {
                    throw new Exception("已经存在此名称的列表，请重新命名");
                }
            }

            StringTokenizer stk = new StringTokenizer(data, ";");
            LinkedHashMap map = new LinkedHashMap();
            while (stk.hasMoreElements()) {
                // Blank segments are ignored. Text up to the first space is the value and the rest
                // is the label, so "a b c" gives value "a" and label "b c".
                String t = stk.nextToken().trim();
                if (t.equals("")) {
                    continue;
                }
                int p = t.indexOf(" ");
                // A segment with no space, such as "abc", is dropped without an error.
                if (p < 0) {
                    continue;
                }
                String value = t.substring(0, p).trim();
                String show = t.substring(p + 1).trim();

                if (value.equals("")) {
                    throw new Exception("数据值必须输入内容");
                }

                if (show.equals("")) {
                    throw new Exception("显示值必须输入内容");
                }

                // Values and labels must each be unique. The check compares them before
                // unescaping, and insertion order is kept, so items are written in input order.
                if (map.containsKey(value)) {
                    throw new Exception("数据值[ " + value + " ]重复了。");
                }
                if (map.containsValue(show)) {
                    throw new Exception("显示值[ " + show + " ]重复了。");
                }
                map.put(value, show);
            }
            FF.DeleteFile(path + "/" + oldName + ".xml");

            Writer w = null;
            String lineSeparator = "\n";
            w = new StringWriter();
            XmlWriter xml = new XmlWriter(w);
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            w.write(lineSeparator);
            xml.S("ddlb").A("comment", bz).W(lineSeparator);
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String value = (String) it.next();
                String show = (String) map.get(value);
                // Both value and label are unescaped only when written, so the XML holds the
                // decoded text.
                show = Escape.unescape(show);
                xml
                        .S("item")
                        .A("data", Escape.unescape(value))
                        .A("show", show)
                        .E()
                        .W(lineSeparator);

            }
            xml.E().W(lineSeparator);
            w.close();
            FF.log("列表： " + newName + "保存到目录： " + path);
            // The file path is joined with the platform separator here, while the old-file delete
            // above uses "/".
            FF.SaveToFile(path + File.separator + newName + ".xml", w.toString());

            LoadFlowFormConfig.globalDDLBCache.remove(newName);
            FF.runService("service_clearDDLBCache.jsp?name="+Base32Coder.encode(newName.getBytes()));

            ret +=  "<ok>true</ok><id>";
        } catch (Exception e) {
            ret += "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        return ret;
    }


    /**
     * Both arguments arrive Base32-encoded UTF-8. The path is also URL-decoded after Base32
     * decoding, and the result is checked before the file is deleted.
     */
    public String Delete(String path, String name) {
        String ret = "";
        DBF.getInstance();
        user = User.getUserFromRequest(this);
        try {

            path = new String(Base32Coder.decode(path), "UTF-8");
            name = new String(Base32Coder.decode(name), "UTF-8");

            path = URLDecoder.decode(path,"UTF-8");

            checkDDLBFile(request(), user, path, name);



            FF.DeleteFile(path + "/" + name + ".xml");
            ret +=  "<ok>true</ok>";
        } catch (Exception e) {
            ret += "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        return ret;
    }

    /**
     * Rejects a name that does not resolve directly inside path. For example "../x" canonicalises
     * outside the directory, so its parent differs and the name is refused. The canonical
     * directory must then equal one of the known list roots.
     */
    private static void checkDDLBFile(HttpServletRequest request, User user, String path, String name) throws Exception {
        File dir = new File(path).getCanonicalFile();
        File file = new File(path, name + ".xml").getCanonicalFile();
        if (!dir.equals(file.getParentFile())) {
            throw new Exception("名称不合法");
        }
        String flowFormRoot = LoadFlowFormConfig.getFlowFormRoot();
        // There are six allowed roots: the global directory, the flow-form common and unit
        // directories, and the system, app and unit paths from LoadFlowFormConfig. Null entries
        // are skipped, and if nothing matches the call fails.
        String[] dirs = {
                System_BaseInfo.AppRoot + "/globaleditstyle/ddlb",
                flowFormRoot + "/editstyle/ddlb",
                flowFormRoot + "/" + user.getUnit() + "/editstyle/ddlb",
                LoadFlowFormConfig.getDDLBsystemLevelPath(request),
                LoadFlowFormConfig.getDDLBappLevelPath(request),
                LoadFlowFormConfig.getDDLBunitLevelPath(request, user.getUnit()) };
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null && dir.equals(new File(dirs[i]).getCanonicalFile())) {
                return;
            }
        }
        throw new Exception("目录不合法");
    }

    /**
     * 获取编辑的URL ret中包含编辑文件的URL和其他信息
     *
     * @param name
     * @return url
     */
    public String getDDLBEditURL(String name) {
        String ret = "";
        DBF.getInstance();
        user = User.getUserFromRequest(this);
        // The user's unit selects the unit-level directory searched last.
        int unit = user.getUnit();
        try {
            String path = System_BaseInfo.AppRoot + "/globaleditstyle/ddlb";

            String fileName = "";
            fileName = path + "/" + name + ".xml";
            byte[] ui = FF.readBytesFromFile(fileName);
            String flowFormRoot = LoadFlowFormConfig.getFlowFormRoot();
            // An empty byte array counts as not found, so the lookup moves on to the next
            // directory: global first, then system-common, then unit-common.
            if (ui.length == 0) {
                // 全局（系统级公共）
                path = flowFormRoot + "/editstyle/ddlb";
                fileName = path + "/" + name + ".xml";
                ui = FF.readBytesFromFile(fileName);
            }
            if (ui.length == 0) {
                // 全局（本单位公共）
                path = flowFormRoot + "/" + unit + "/editstyle/ddlb";
                fileName = path + "/" + name + ".xml";
                ui = FF.readBytesFromFile(fileName);
            }
            if (ui.length == 0) {
                throw new Exception(name + "不存在 ");
            }
            // The list type picks the JSP page. Path and name are Base32-encoded UTF-8 so they
            // pass safely as URL parameters.
            String type = DDLBList.getDDLBType(path, name);
            String path_ = Base32Coder.encode(path.getBytes("UTF-8"));
            String name_ = Base32Coder.encode(name.getBytes("UTF-8"));
            String url = "workbook_config_ddlb_" + type + ".jsp?action=edit&path="+path_+"&name="+name_;
            ret +=  "<ok>true</ok><url>" + url + "</url>";
        } catch (Exception e) {
            ret += "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        return ret;
    }

}
