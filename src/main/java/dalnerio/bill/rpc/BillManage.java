/*
 * Remote-call handlers that maintain bill definitions: the oa_bill rows, the per-bill-type
 * oa_bill_flow rows, bill owners, toolbar functions, and the workbook templates and XML files
 * stored on disk for each bill. Each public method reads the user from the current request and
 * borrows a connection from DBF. It works through DataStore_2 or FF.SafeExecute and returns either
 * "<ok>true</ok>" with optional extra elements or "<ok>false</ok><error>message</error>",
 * releasing the connection in finally. Several steps rely on earlier ones: CreateTable stores
 * oa_bill.template_id, and createFlowForBillType, createPrintFormatForBillType and the two
 * billtype.xml editors look that id up to find their template.
 */
package dalnerio.bill.rpc;

import sollevex.RPCParameter;

import flow.AppletFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.bill.jstl.BillConfigInfo;
import dalnerio.flow.sollevex.FlowManager;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

/**
 * Every public method catches any Exception and turns its message into the error element, so
 * callers always get an XML fragment back rather than a thrown exception.
 */
public class BillManage extends RemoteScripting {
    /**
     * The empty body drops every message passed to this instance's log method.
     */
    @Override
    public void log(String msg) {
    }

    /**
     * Shared by every call on this instance and overwritten by most methods at entry; AddOwner,
     * RemoveOwner and the two billtype.xml editors declare a local user instead and leave this
     * field untouched.
     */
    private User user;

    /**
     * Trims, then parses as a long, so " 12 " gives 12; empty or non-numeric text throws
     * NumberFormatException, which the calling method's catch reports as an error. Only a parsed
     * number is placed into the SQL text.
     */
    private static long toId(String value) {
        return Long.parseLong(value.trim());
    }

    /**
     * Builds a comma-prefixed list of parsed ids for an SQL IN clause: "3, 7,,9" gives ",3,7,9",
     * and empty input gives "". Blank tokens are skipped, but any non-numeric token makes toId
     * throw, so the whole call fails.
     */
    private static String toIdList(String values) {
        StringBuilder sb = new StringBuilder();
        StringTokenizer stk = new StringTokenizer(values, ",");
        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();
            // The check on length drops tokens that were only spaces, such as the middle one in
            // "3, ,9".
            if (t.length() > 0)
                sb.append(',').append(toId(t));
        }
        return sb.toString();
    }

    /**
     * Adds a new bill definition row under the given type. It first rejects a name already
     * present, then inserts the row with the caller's unit and a high display order.
     */
    public String New(String typeid, String name) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            name = name.trim();
            // Trimming comes before the lookup so that the check and the stored value use the same
            // text, and single quotes are doubled so the name stays inside the SQL string literal.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_bill where name='" + name.replace("'", "''") + "'");
            ds.retrieve();
            // Only a count of exactly one existing row stops the insert.
            if (ds.getRowCount() == 1)
                throw new Exception("该单据已经存在。");

            // The same DataStore is pointed at the whole table for the insert. The row is inserted
            // at index 0 without retrieving any rows, so index 0 is the new row.
            ds.setSelect("select * from oa_bill");
            ds.setUpdateProperty("oa_bill", "id", "*|~id", "id");
            ds.insertRow(0);
            ds.setValue(0, "name", name);
            ds.setValue(0, "typeid", typeid);
            // newFunction starts its rows with the same 99999 display order.
            ds.setValue(0, "displayorder", 99999.0);
            ds.setValue(0, "unit", user.getUnit());
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Validates the edited name and table name, updates the matching oa_bill row from the request
     * map, then brings the named table up to the expected columns and index. The checks run in
     * order: the table name must be lowercase, the name must be non-empty and contain no spaces,
     * and the table name must pass FF.isValidName. The first check that fails is the one reported.
     */
    public String Edit(HashMap param) {
        String ret;
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            int id = getSafeInt(param, "id");
            String name = getSafeString(param, "name");
            String tablename = getSafeString(param, "tablename");
            // Comparing with its lowercase form rejects any uppercase letter: "bill_a" passes,
            // "Bill_A" fails.
            if (!tablename.toLowerCase().equals(tablename))
                throw new Exception("表的名称必须是小写。");
            if (name.equals(""))
                throw new Exception("名称不能为空。");
            if (name.indexOf(" ") >= 0)
                throw new Exception("名称不能有空格。");
            if (!FF.isValidName(tablename))
                throw new Exception("表名称必须是由字母开头，并由字母，数字或下划线组成的字符串");

            // Excludes the row being edited, so saving a bill under its own unchanged name is
            // allowed.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select " +
                                                           " id " +
                                                           " from oa_bill " +
                                                           "  where " +
                                                           "    id<>" + id + " and " +
                                                           " name='" + name.replace("'", "''") + "'");
            ds.retrieve();
            if (ds.getRowCount() > 0)
                throw new Exception("名称已经存在.");
            // The DataStore is reused: the select is switched to the edited row itself, and an
            // empty result means the row no longer exists.
            ds.setSelect("select " +
                         " * " +
                         " from oa_bill   " +
                         " where id=" + id + "");
            ds.retrieve();
            if (ds.getRowCount() == 0)
                throw new Exception("已经被删除了");

            ds.setUpdateProperty("oa_bill", "id", "*", "id");
            // Every map key that is a column of oa_bill is copied onto row 0, including id, name
            // and tablename. Keys that are not columns are skipped because col2Index returns a
            // negative value for them.
            Iterator it = param.keySet().iterator();
            while (it.hasNext()) {
                String col = (String) it.next();
                if (ds.col2Index(col) < 0)
                    continue;  //不是该表的字段
                ds.setValue(0, col, param.get(col));
            }

            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            // Runs after the row update succeeds, using the table name from the request, so a
            // renamed table also gets the columns and index the bill code needs.
            checkTableIndexAndUpgrade(con, tablename);  //重新检测一下表的索引

            // On success the reply echoes the id and name back inside extra elements.
            ret = "<ok>true</ok>" +
                  "<id>" + id + "</id>" +
                  "<name>" + name + "</name>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Each statement goes through FF.SafeExecute with false as the last argument, and the method
     * has no throws clause and returns nothing. Index work comes first: the old ui_<table>_no
     * index is dropped, and null billtype and billno values are filled in. That way the unique
     * index on (billtype, billno) can be built. For the table "purchase" it drops
     * purchase.ui_purchase_no and creates ui_purchase_btno.
     */
    public static void checkTableIndexAndUpgrade(Connection con, String tablename) {  //检测表的索引和字段，防止数据库修改后缺少索引或字段
        // Filling null billtype with -999999 and null billno with the row id before creating the
        // index keeps rows with null values from sharing one key pair.
        FF.SafeExecute(con, "drop  index  " + tablename + ".ui_" + tablename + "_no ", false);
        FF.SafeExecute(con, "update  " + tablename + "  set billtype=" + -999999 + " where   billtype is null  ", false);
        FF.SafeExecute(con, "update  " + tablename + "  set billno= id  where   billno is null  ", false);
        FF.SafeExecute(con, "create unique index ui_" + tablename + "_btno  on " + tablename + " ( billtype,billno)", false);


        // The DataStore is never retrieved; it is used only to read column metadata from "select
        // *", where a null column property means the column is absent.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from " + tablename);
        // needexport is filled in as 1 on existing rows and obsolete_ as 0; the workflow and
        // verification columns added below stay null.
        if (ds.getColumnProperty("needexport") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add needexport int null", false);
            FF.SafeExecute(con, "update  " + tablename + "   set  needexport =1 where  needexport is  null", false);
        }
        // Each column is checked on its own, so a table missing only some columns gets only those
        // columns added.
        if (ds.getColumnProperty("obsolete_") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add obsolete_ int null", false);
            FF.SafeExecute(con, "update  " + tablename + "   set  obsolete_ =0 where  obsolete_ is  null", false);
        }
        // These added columns are left null for existing rows.
        if (ds.getColumnProperty("workid") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add workid int null", false);
        }
        if (ds.getColumnProperty("worklevel") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add worklevel int null", false);
        }
        if (ds.getColumnProperty("verifyuserid") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add verifyuserid int null", false);
        }
        if (ds.getColumnProperty("verifydate") == null) {
            FF.SafeExecute(con, "alter table " + tablename + " add verifydate datetime null", false);
            FF.SafeExecute(con, "alter table " + tablename + " add verifydate date null", false);
        }
    }

    /**
     * Removes a bill definition and its owner rows, and only callers with role 1 may do so.
     */
    public String Delete(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        user = User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            // The role check runs after a connection is taken; the finally block still releases it
            // when the check throws.
            if (user.getRole() != 1)
                throw new Exception("你无权操作");
            con.createStatement();
            long billId = toId(id);
            // The id is parsed once and used in both deletes. The bill row goes first and its
            // owner rows second, each through its own FF.SafeExecute call.
            FF.SafeExecute(con, " delete  from oa_bill  where id=" + billId);
            FF.SafeExecute(con, " delete  from oa_bill_owner  where bill_id=" + billId);
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Sets the double-click action on the oa_bill_flow row for one bill and bill-type pair. Both
     * ids are parsed before the query is built, and an empty result is reported as an error. Only
     * row 0 is changed.
     */
    public String setDblClickActionForBillType(String billID, String billType, String action) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        user = User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            // In this method and the next two, the row is chosen by the billid and billtype pair
            // rather than by the row's own id.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_bill_flow where billid=" + toId(billID) + " and billtype=" + toId(billType));
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() == 0)
                throw new Exception("已经被删除了");
            ds.setValue(0, "dblclickaction", action);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Stores a column list on the oa_bill_flow row for one bill and bill-type pair; it follows the
     * same lookup and update steps as setDblClickActionForBillType.
     */
    public String setColumnListForBillType(String billID, String billType, String list) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        user = User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_bill_flow where billid=" + toId(billID) + " and billtype=" + toId(billType));
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() == 0)
                throw new Exception("已经被删除了");
            ds.setValue(0, "columnlist", list);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Stores the iframe URL and height, both as given, on the oa_bill_flow row for one bill and
     * bill-type pair.
     */
    public String setIframeUrlForBillType(String billID, String billType, String url, String height) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        user = User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_bill_flow where billid=" + toId(billID) + " and billtype=" + toId(billType));
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() == 0)
                throw new Exception("已经被删除了");
            // Both values are set before the single update call, so they are saved together or not
            // at all.
            ds.setValue(0, "iframeurl", url);
            ds.setValue(0, "iframeheight", height);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Saves the list filter text and its script form onto one oa_bill row found by id, and reports
     * an error when that row no longer exists.
     */
    public String saveWhereDefine(String id, String billlistwhere, String billlistwherescript) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        user = User.getUserFromRequest(request());
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill  where id=" + toId(id));
            ds.setUpdateProperty("oa_bill", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() == 0)
                throw new Exception("已经被删除了");
            ds.setValue(0, "billlistwhere", billlistwhere);
            ds.setValue(0, "billlistwherescript", billlistwherescript);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Adds each user in a comma-separated list as an owner of one bill, skipping blank entries and
     * users that already have an owner row. Only role 1 may do this.
     */
    public String AddOwner(String billID, String userids) {
        String ret;
        User user = User.getUserFromRequest(request());
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("您无权操作");
            // The owner rows for this bill are loaded first so that the find below can detect
            // users who are already owners.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_bill_owner");
            ds.setUpdateProperty("oa_bill_owner", "id", "*|~id", "id");
            ds.retrieve(" bill_id=" + toId(billID));

            StringTokenizer stk = new StringTokenizer(userids, ",");
            while (stk.hasMoreTokens()) {
                String t = stk.nextToken().trim();
                if (t.equals(""))
                    continue;
                // A search expression is built from the parsed user id and run over every row,
                // including rows inserted earlier in this loop. toId throws on a non-numeric
                // entry, and that aborts the whole call before anything is saved.
                if (ds.find(" user_id==" + toId(t), 0, ds.getRowCount()) >= 0)
                    continue;  //已经是该单据的所有者
                // Each new row goes in at index 0 and its index is taken from insertRow. All
                // inserts are saved by the single update after the loop.
                int row = ds.insertRow(0);
                ds.setValue(row, "bill_id", billID);
                ds.setValue(row, "user_id", t);
            }
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Deletes owner rows by the owner table's own id values, not by user id, and limits the delete
     * to the given bill. Only role 1 may do this.
     */
    public String RemoveOwner(String billID, String ids) {
        String ret;
        User user = User.getUserFromRequest(request());
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("您无权操作");
            // The literal 0 before the list keeps the IN clause non-empty: ids "12,15" give "id in
            // ( 0,12,15)", and empty ids give "id in ( 0)".
            FF.SafeExecute(con, "  delete from oa_bill_owner  where bill_id= " + toId(billID) + "  and   id in  ( 0" + toIdList(ids) + ")");
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Does not issue any CREATE TABLE. It builds a template category path from the bill's type
     * ancestry, creates a workbook template there and stores its id in oa_bill.template_id. It
     * then writes db.xml into the template folder from template/bill.xml.
     */
    public String CreateTable(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill   " +
                " where     id=" + toId(id) + "");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据设置已经不存在.");

            ds.setUpdateProperty("oa_bill", "id", "*", "id");
            // typeid is the starting point for the walk up the oa_billtype parent chain below.
            int classid = ds.getInt(0, "typeid");
            String name = ds.getString(0, "name");

            // The table name is checked here because it is written into db.xml.
            String tablename = ds.getString(0, "tablename").trim();
            if (!FF.isValidName(tablename))
                throw new Exception("表名称必须是由字母开头，并由字母，数字或下划线组成的字符串");

            // Holds type names from the bill's own type upward to the top-level type.
            ArrayList path = new ArrayList();
            DataStore_2 tds = DataStoreFactory.newDataStore(con, "select  id , name , pid from  oa_billtype ");
            // Each pass reads one type row and moves to its parent, stopping once pid is not
            // positive. Suppose type 7 is named "Purchase" with pid 3, and type 3 is named
            // "Finance" with pid 0. The path is then ["Purchase", "Finance"], leaf first.
            while (classid > 0) {
                tds.retrieve("id=" + classid);
                path.add(tds.getString(0, "name"));
                classid = tds.getInt(0, "pid");
            }
            // The returned category id is where the new workbook is filed.
            int templateClassid = ImportZipFlow.buildTemplateTypePath(con, path, user.getUnit());//建立 模板 类别路径 目录

            // The workbook takes the bill's name; its id is linked to the bill row just after.
            int workbookid = ImportZipFlow.newWorkbookDefine(con, name, "", templateClassid);//建立 模板
            // The link is saved before any file work, so a later failure in the file steps still
            // leaves template_id set.
            ds.setValue(0, "template_id", workbookid);//建立模板关联
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            //------------------------------------------------创建数据库连接配置文件db.xml,并进行修改---------------------------------------------//
            String templatePath = LoadFlowFormConfig.getTemplatePath(user.getUnit(), "" + workbookid, "form"); //取得模板保存路径
            // The folder has to exist before db.xml can be saved into it.
            FF.MkDirs(templatePath);//以便下一步创建表格配置文件db.xml
            // The shared bill.xml template under the application root is the source that every
            // bill's db.xml is built from.
            String dbxml = FF.ReadFile(FF.GetAppRootRealPath(request()) + "/template/bill.xml");
            // The placeholder @1 becomes the table name and @2 becomes the bill name, both taken
            // from the oa_bill row.
            dbxml = dbxml.replaceAll("@1", tablename);
            dbxml = dbxml.replaceAll("@2", name);
            FF.SaveToFile(templatePath, "db.xml", dbxml);
            //------------------------------------------------END------------------------------------------------//

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Links a flow to one oa_bill_flow row and, for bill types other than -999999, makes sure the
     * flow's URL parameters carry billtype. The reply holds ok true plus a note in the error
     * element, and that note is empty when nothing was appended.
     */
    public String attachFlowForBillType(String id, String flowid) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        user.getUnit();
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill_flow   " +
                " where     id=" + toId(id) + "");
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据类型已经不存在.");
            // The flow id is stored as given; it is parsed only later, when oa_flow is queried.
            ds.setValue(0, "flowid", flowid);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            // billtype is read from the row just saved; -999999 is the value
            // checkTableIndexAndUpgrade gives rows whose billtype was null.
            int billType = ds.getInt(0, "billtype");

            //给流程的URL参数加上单据类型
            String tip = "";
            if (billType != -999999) { //非主类型
                // The same DataStore is switched to the oa_flow row, and the update target is
                // switched with it.
                ds.setSelect("select * from oa_flow where id=" + toId(flowid));
                ds.setUpdateProperty("oa_flow", "id", "*", "id");
                ds.retrieve();
                String urlparameter = ds.getString(0, "urlparameter");
                // The trailing "&" lets the check match the last parameter exactly, and it also
                // keeps billtype=5 from matching inside billtype=50.
                urlparameter = urlparameter + "&";
                // Three cases for billtype 5: "a=1" becomes "a=1&billtype=5"; "" becomes
                // "&billtype=5" and then "billtype=5"; "billtype=5" becomes "billtype=5&", is
                // already present, and is left unchanged.
                if (urlparameter.indexOf("billtype=" + billType + "&") < 0) {
                    urlparameter = urlparameter + "billtype=" + billType;
                    // This strip only matters when the original parameters were empty.
                    if (urlparameter.startsWith("&"))
                        urlparameter = urlparameter.substring(1);
                    ds.setValue(0, "urlparameter", urlparameter);
                    if (!ds.update(true)) {
                        throw new Exception(ds.getError().getMessage());
                    }
                    tip = "关联的流程中的URL参数已经自动加上: billtype=" + billType + "，请再检查一下";
                }
            }

            // On success the note travels in the error element next to ok true.
            ret = "<ok>true</ok>" +
                  "<error>" + tip + "</error>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Builds a new flow for one oa_bill_flow row: a flow category path from the bill's type path,
     * a flow definition linked to the bill's template, and a default flow layout from a file. The
     * new flow id is then stored on the row. Only role 1 may do this.
     */
    public String createFlowForBillType(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        int unit = user.getUnit();
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill_flow   " +
                " where     id=" + toId(id) + "");
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据类型已经不存在.");
            int billType = ds.getInt(0, "billtype");
            int billid = ds.getInt(0, "billid");
            // For the bill type -999999 the bill's own name is used instead of the row's type
            // name.
            String billtypename = ds.getString(0, "billtypename"); //自动建立流程用的名称
            // The same -999999 check decides the flow code suffix further down.
            if (billType == -999999)
                billtypename = FF.GetStringFromSQL(con, "select name from oa_bill where id=" + billid);

            // ， 自动建立流程分类路径
            String paths = BillConfigInfo.GetPath(FF.GetIntFromSQL(con, "select typeid from oa_bill where id=" + billid), con);
            // Splitting "/Finance/Purchase/" gives "", "Finance", "Purchase", ""; the loop keeps
            // only the non-empty segments.
            String[] path = paths.split("/", 9999);
            ArrayList pathList = new ArrayList();
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("")) {
                    pathList.add(path[i]);
                }
            }
            // The flow category path comes out root first, unlike the leaf-first path that
            // CreateTable builds.
            int classid = ImportZipFlow.buildFlowPath(con, pathList, unit); //建立流程类别路径目录

            // This is the template_id that CreateTable stores; it is read straight from oa_bill,
            // so a bill without one passes whatever value is stored there.
            int workbookid = FF.GetIntFromSQL(con, "select template_id from oa_bill where id=" + billid); //找到设置中关联的模板

            //更新流程的参数，创建新流程
            HashMap map = new HashMap();
            map.put(AppletFlow.CS_FlowName, billtypename); //流程名称
            // The flow code is the bill's table name plus the bill type, so "purchase" with type 2
            // gives "purchase2". For type -999999 it is just "purchase".
            map.put(AppletFlow.CS_FlowCode, FF.GetStringFromSQL(con, "select tablename from oa_bill where id=" + billid) + (billType == -999999 ? "" : billType + "")); //流程标识
            map.put(AppletFlow.CS_FlowShowHeader, "0"); //是否显示表头
            map.put(AppletFlow.CS_FlowIsPublic, "1"); //共享
            map.put(AppletFlow.CS_FlowCreateType, "create"); //空流程
            map.put(AppletFlow.CS_FlowThirdConfig, ""); //第三方数据接口
            map.put(AppletFlow.CS_FlowNeedAssess, "1"); //办结需要评估
            map.put(AppletFlow.CS_FlowViewPublic, "1");
            map.put(AppletFlow.CS_FlowTType, "2");
            map.put(AppletFlow.CS_FlowTemplate, "单据的流程");
            map.put(AppletFlow.CS_FlowSummary, ""); //摘要模板
            map.put(AppletFlow.CS_FlowDisplayorder, "-999"); //排列顺序
            map.put(AppletFlow.CS_FlowNeedDays, "30");
            // Builds a title expression, so a type named Order gives ="Order"+billno.
            map.put(AppletFlow.CS_FlowAutoTitle, "=\"" + billtypename + "\"" + "+billno");
            RPCParameter retValue = new RPCParameter();
            // The same billtype=N form is what attachFlowForBillType checks for in a linked flow's
            // parameters.
            String urlparameter = "billtype=" + billType;
            // The flow is created here. If a later step throws, the flow remains and oa_bill_flow
            // keeps its previous flowid.
            int flowid = ImportZipFlow.newFlowDefine(user.getId(), retValue, con, map, unit, classid, workbookid, urlparameter);

            RPCParameter p = new RPCParameter();
            p.put("id", flowid);
            String define = FF.GetTemplateFileHTML(System_BaseInfo.AppRoot,
                "template/bill/defaultFlow.txt");
            // Replaces the markers numbered 01 to 20 with a fresh GUID each: i=0 gives "01", i=9
            // gives "10" and i=19 gives "20". Markers beyond 20 are left as they are.
            for (int i = 0; i < 20; i++) {
                String guid = DataStoreFactory.newGUID();
                define = FF.replaceAll(define, "标识" + (i + 1 < 10 ? "0" : "") + (i + 1), guid); //替换流程文件中的标识为实际的guid
            }
            p.put("define", define);
            p.put("unit", unit);
            // The definition is applied to the new flow, and a failure result is turned into an
            // exception carrying its ErrorText.
            p = FlowManager.setFlowDefine(p, con, request());
            if (!p.Success) {
                throw new Exception(p.ErrorText);
            }

            //更新关联的流程
            ds.setValue(0, "flowid", flowid);
            // The flow id is stored on the bill-type row only after the definition has been
            // applied.
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * toCol names an oa_bill_flow column holding a print template id. If it is 0, a template is
     * created under the bill's type path plus a print folder and linked there. Next, if that
     * template has no db.xml, one is derived from the bill's main template db.xml.
     */
    public String createPrintFormatForBillType(String id, String toCol) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        int unit = user.getUnit();
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill_flow   " +
                " where     id=" + toId(id) + "");
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据类型已经不存在.");
            ds.getInt(0, "billtype");
            String billtypename = ds.getString(0, "billtypename"); //自动建立模板用的名称
            int billid = ds.getInt(0, "billid");

            // toCol is used as a column name, and it selects which template link this call fills.
            int workbookid = ds.getInt(0, toCol); //找到设置中关联的模板
            // A nonzero value skips creation and goes straight to the db.xml check.
            if (workbookid == 0) { //如果关联的打印格式不存在，则新增这个打印格式
                // ， 自动建立模板分类路径
                String paths = BillConfigInfo.GetPath(FF.GetIntFromSQL(con, "select typeid from oa_bill where id=" + billid), con);
                String[] path = paths.split("/", 9999);
                ArrayList pathList = new ArrayList();
                for (int i = 0; i < path.length; i++) {
                    if (!path[i].equals("")) {
                        pathList.add(path[i]);
                    }
                }
                // The extra last segment files print templates in their own folder under the
                // bill's type path.
                pathList.add("打印格式");
                int templateClassid = ImportZipFlow.buildTemplateTypePath(con, pathList, unit); //建立 模板 类别路径 目录
                workbookid = ImportZipFlow.newWorkbookDefine(con, billtypename, "", templateClassid); //建立 模板

                //更新关联的模板
                ds.setValue(0, toCol, workbookid);
                if (!ds.update(true)) {
                    throw new Exception(ds.getError().getMessage());
                }
            }

            //取得模板的db.xml文件
            String ttpath = LoadFlowFormConfig.getTemplatePath(request(), user.getUnit(), "" + workbookid); //取得模板保存路径
            // The folder is created whether or not the template was new, so the existence check
            // and the write below have a folder to work in.
            FF.MkDirs(ttpath);
            // An existing db.xml is never overwritten, so calling this again on a type that
            // already has a print template changes nothing on disk.
            if (!FF.fileExists(ttpath + "/db.xml")) { //如果不存在
                // The source is the main template linked in oa_bill, which CreateTable fills with
                // db.xml from bill.xml.
                int template_id = FF.GetIntFromSQL(con, "select template_id from oa_bill where id=" + billid);
                byte[] db = FF.readBytesFromFile(LoadFlowFormConfig.getTemplatePath(request(), user.getUnit(), "" + template_id) + "/db.xml");

                // The new document gets a single workbook root that the datasources are added
                // under.
                Document newDocument = new Document();
                Element newRoot = null;
                newRoot = new Element();
                newRoot.setName("workbook");
                newDocument.addChild(4, newRoot);

                KXML xml = KXML.newInstance(db);
                Document document = new Document();
                document.parse(xml);
                Element je = document.getRootElement();
                // Only datasources whose type is "table" are converted; other types are skipped. A
                // missing type attribute counts as table.
                Element[] dsc = je.getElements("datasource");
                String firstTable = "";
                String masterTableName = "";

                // Reads the comment, connection and rowcount attributes, with defaults "",
                // "default" and "single", and carries them over to the new datasource.
                for (int di = 0; di < dsc.length; di++) {
                    Element e = dsc[di];
                    e.getAttributeValue("name", "");
                    String type = e.getAttributeValue("type", "table");
                    String comment = e.getAttributeValue("comment", "");
                    String cons = e.getAttributeValue("connection", "default");
                    String multi = e.getAttributeValue("rowcount", "single");
                    // Each table datasource becomes an sql datasource named after its table, with
                    // autoretrieve set to false.
                    if (type.equalsIgnoreCase("table")) {
                        e.getAttributeValue("defaultrowcount", 0);

                        Element tableE = e.getElement("table");
                        String tablename = tableE.getAttributeValue("name", "");
                        tableE.getAttributeValue("master", false);

                        // Name, comment, connection and row count carry over, while the type is
                        // always set to sql.
                        Element datasourceE = new Element();
                        datasourceE.setName("datasource");
                        datasourceE.setValue("name", tablename);
                        datasourceE.setValue("comment", comment);
                        datasourceE.setValue("connection", cons);
                        datasourceE.setValue("type", "sql");
                        datasourceE.setValue("rowcount", multi);
                        datasourceE.setValue("autoretrieve", "false");
                        newRoot.addChild(4, datasourceE);

                        Element sqlE = new Element();
                        sqlE.setName("sql");
                        // Multi-row tables are read in inner_xh order, so "detail" with rowcount
                        // "multi" gives " select * from detail order by inner_xh asc ".
                        sqlE.addChild(128, " select * from " + tablename + (multi.equals("single") ? "" : " order by inner_xh asc "));
                        datasourceE.addChild(4, sqlE);

                        // The where clause filters rows on gguid equal to the result of
                        // currentGUID().
                        Element whereDefine = new Element();
                        whereDefine.setName("whereDefine");
                        Element where = new Element();
                        where.setName("where");
                        where.addChild(128, " \" gguid='\" +currentGUID()+\"'\" ");//用 currentGUID()控制单据数据只显示存盘过的，防止WEB服务器缓存导致看到不存盘的单据数据
                        whereDefine.addChild(4, where);

                        datasourceE.addChild(4, whereDefine);

                        // Columns are copied with only name and label. Both are lowercased and
                        // trimmed, and a missing label falls back to the column name.
                        Element[] es = tableE.getElements("column");
                        for (int ei = 0; ei < es.length; ei++) {
                            Element ce = es[ei];
                            // A column with no name attribute is copied with an empty name.
                            String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
                            String collabel = ce.getAttributeValue("label", colname).toLowerCase().trim();

                            Element newColumn = new Element();
                            newColumn.setName("column");
                            newColumn.setValue("name", colname);
                            newColumn.setValue("label", collabel);

                            datasourceE.addChild(4, newColumn);
                        }
                    }

                }
                // The XML declaration is written first, then the document, and the result is saved
                // as UTF-8 bytes.
                StringWriter sw = new StringWriter();
                XmlWriter xw = new XmlWriter(sw);
                xw.writeLegacy(32, "xml version=\"1.0\" encoding=\"UTF-8\"");
                newDocument.write(xw);

                // The close call only runs when the write succeeds.
                FileOutputStream fos = new FileOutputStream(new File(ttpath + "/db.xml"));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.flush();
                fos.close();
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Clears the flow link on one oa_bill_flow row by setting flowid to 0. The flow itself is not
     * deleted. Only role 1 may do this.
     */
    public String removeFlowForBillType(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        user.getUnit();
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill_flow   " +
                " where     id=" + toId(id) + "");
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据类型已经不存在.");
            // A flowid of 0 is the same value createPrintFormatForBillType treats as "no template"
            // in its own column.
            ds.setValue(0, "flowid", 0.0);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Stores the bill number prefix, as given, on one oa_bill_flow row found by id. Only role 1
     * may do this.
     */
    public String setBillNoPrefixForBillType(String id, String billNoPrefix) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        user = User.getUserFromRequest(request());
        user.getUnit();
        try {
            con = dbf.getConnection();
            if (user.getRole() != 1)
                throw new Exception("你无权操作");

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  *  from oa_bill_flow   " +
                " where     id=" + toId(id) + "");
            ds.setUpdateProperty("oa_bill_flow", "id", "*", "id");
            ds.retrieve();
            if (ds.getRowCount() != 1)
                throw new Exception("单据类型已经不存在.");
            ds.setValue(0, "billnoprefix", billNoPrefix);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Adds one toolbar function row for a bill and bill type. The ids, title and function name are
     * stored as given, without parsing.
     */
    public String newFunction(String billid, String billtype, String title, String funcname) {
        String ret;
        User.getUserFromRequest(request());
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_bill_func");
            // The row is inserted into a DataStore that was never retrieved, so row 0 is the new
            // row.
            ds.insertRow(0);
            ds.setUpdateProperty("oa_bill_func", "id", "*|~id", "id");
            // After resetFunctionOrder renumbers a list to 0..n-1, a row added with 99999 sorts
            // last, as long as the list has fewer than 99999 rows.
            ds.setValue(0, "displayorder", 99999.0);
            ds.setValue(0, "billid", billid);
            ds.setValue(0, "billtype", billtype);
            ds.setValue(0, "title", title);
            ds.setValue(0, "funcname", funcname);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Deletes one function row by its parsed id.
     */
    public String deleteFunction(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            FF.SafeExecute(con, " delete  from oa_bill_func  where id=" + toId(id));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Moves one function within its bill and bill-type list. Every row is first renumbered 0..n-1
     * in the current display order, and then the target row and its neighbours are renumbered.
     * Accepted moves are up, down, top and bottom; any other value saves only the renumbering.
     */
    public String resetFunctionOrder(String id,
                                     String move, String billid, String billtype) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            // The ORDER BY keeps the current display order, so row index i is the row's position
            // in the list.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_bill_func " +
                "    order by displayorder");
            // Only the rows for this bill and type are loaded, so the renumbering never touches
            // other lists.
            ds.retrieve("  billid= " + toId(billid) + "  and  billtype=" + toId(billtype));
            ds.setUpdateProperty("oa_bill_func", "id", "*", "id");

            // Renumbering first removes gaps and duplicates, so that each row's index equals its
            // order value before the move.
            for (int i = 0; i < ds.getRowCount(); i++) {
                ds.setValue(i, "displayorder", i);
            }

            int rc = ds.getRowCount();
            // fr is the target's index in this list; 999999 is only an upper bound for the search.
            int fr = ds.find(" id==" + toId(id), 0, 999999);
            if (fr < 0)
                throw new Exception("该项目已经不存在。");
            // With rows A, B, C and D and target C (fr=2), up swaps B and C, giving A0 C1 B2 D3.
            // Up on the first row does nothing.
            if (move.equals("up")) { //上移动
                if (fr > 0) {
                    ds.setValue(fr - 1, "displayorder", fr);
                    ds.setValue(fr, "displayorder", fr - 1);
                }
            }
            if (move.equals("down")) { //下移动
                if (fr + 1 < rc) {
                    ds.setValue(fr + 1, "displayorder", fr);
                    ds.setValue(fr, "displayorder", fr + 1);
                }
            }
            // For target C, top gives C0 A1 B2 D3. The rows before it shift down by one, and the
            // rows after it keep their numbers.
            if (move.equals("top")) { //置顶
                ds.setValue(fr, "displayorder", 0.0);
                for (int i = 0; i < fr; i++)
                    ds.setValue(i, "displayorder", i + 1);
            }
            // For target B (fr=1, rc=4), bottom gives A0 C1 D2 B3.
            if (move.equals("bottom")) { //置底
                ds.setValue(fr, "displayorder", rc - 1);
                for (int i = fr + 1; i < rc; i++)
                    ds.setValue(i, "displayorder", i - 1);
            }
            // The renumbering and the move are saved in one update.
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            // The menu bar cache is cleared only after a successful save.
            NewsUtil.clearMenuBarCache(); //清除MENUBAR的高速缓冲中的列表
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /**
     * Records, per bill type, which sheet GUIDs are hidden. The value goes in the unvisiblesheet
     * attribute of that type's element in billtype.xml, in the folder of the bill's main template.
     */
    public String setSheetVisibleForBillType(String billID, String billType, String guids) {
        String ret;
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        User user = User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            // The template id from oa_bill decides which template's billtype.xml is edited.
            int templateid = FF.GetIntFromSQL(con,
                "select  template_id   from oa_bill    where  id=" + toId(billID));
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid + "", MyFile.FORM);
            String fileName = path + "/billtype.xml";  //模板的单据信息配置文件
            // Reading the file sits outside the inner try, so an exception here is reported as an
            // error. Only parsing falls back to a new document.
            byte[] bs = FF.readBytesFromFile(fileName);

            Document document = new Document();
            Element root = null;
            boolean needWriteHead = false;
            // If parsing throws, a new document with a "bill" root and ver 1.0 is started.
            // needWriteHead then makes sure that new document is written with an XML declaration.
            try {
                KXML xml = KXML.newInstance(bs);
                document.parse(xml);
                root = document.getRootElement();
            } catch (Exception e) {
                // The new root is added to the empty document so that it is written out below.
                root = new Element();
                root.setName("bill");
                root.setValue("ver", "1.0");
                document.addChild(4, root);
                needWriteHead = true;
            }

            // Only the first billtype element whose value equals the given type is used.
            Element[] acs = root.getElements("billtype");
            Element thisAc = null;
            for (int ai = 0; ai < acs.length; ai++) {
                Element ac = acs[ai];
                String value = ac.getAttributeValue("value", "");
                if (value.equals(billType)) {
                    thisAc = ac;
                    break;
                }
            }
            // A type with no element yet gets a new one appended to the root.
            if (thisAc == null) {
                thisAc = new Element();
                thisAc.setName("billtype");
                root.addChild(4, thisAc);
            }

            // Setting value again is what labels a newly created element; on a matched element it
            // is unchanged.
            thisAc.setValue("value", billType);
            thisAc.setValue("unvisiblesheet", guids);

            StringWriter sw = new StringWriter();
            XmlWriter xw = new XmlWriter(sw);
            // A parsed document is written without adding a new declaration line.
            if (needWriteHead) {
                xw.writeLegacy(32, "xml version=\"1.0\" encoding=\"UTF-8\"");
            }
            document.write(xw);

            // The old file is removed before the new file is written.
            FF.DeleteFile(fileName);  //删除原来的
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Stores the toolbar configuration for one bill type in the same billtype.xml. It uses the
     * same read, fallback, find-or-create and rewrite steps as setSheetVisibleForBillType, so
     * changes to the file layout must be made in both methods.
     */
    public String setToolbarButtonPropertyForBillType(String billID, String billType, String config) {
        String ret;
        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        User user = User.getUserFromRequest(request());
        try {
            con = dbf.getConnection();
            int templateid = FF.GetIntFromSQL(con,
                "select  template_id   from oa_bill    where  id=" + toId(billID));
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid + "", MyFile.FORM);
            String fileName = path + "/billtype.xml";  //模板的单据信息配置文件
            byte[] bs = FF.readBytesFromFile(fileName);

            Document document = new Document();
            Element root = null;
            boolean needWriteHead = false;
            try {
                KXML xml = KXML.newInstance(bs);
                document.parse(xml);
                root = document.getRootElement();
            } catch (Exception e) {
                root = new Element();
                root.setName("bill");
                root.setValue("ver", "1.0");
                document.addChild(4, root);
                needWriteHead = true;
            }

            Element[] acs = root.getElements("billtype");
            Element thisAc = null;
            for (int ai = 0; ai < acs.length; ai++) {
                Element ac = acs[ai];
                String value = ac.getAttributeValue("value", "");
                if (value.equals(billType)) {
                    thisAc = ac;
                    break;
                }
            }
            if (thisAc == null) {
                thisAc = new Element();
                thisAc.setName("billtype");
                root.addChild(4, thisAc);
            }

            // The value attribute is what later lookups match on to find this type's element.
            thisAc.setValue("value", billType);
            // Only toolbarConfig is set; an unvisiblesheet attribute already on the element is
            // kept.
            thisAc.setValue("toolbarConfig", config);

            StringWriter sw = new StringWriter();
            XmlWriter xw = new XmlWriter(sw);
            if (needWriteHead) {
                xw.writeLegacy(32, "xml version=\"1.0\" encoding=\"UTF-8\"");
            }
            document.write(xw);

            FF.DeleteFile(fileName);  //删除原来的
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

}
/**
 * ajax应用的规则：给前台返回一个XML串 <ok>false</ok><id>ddd</id>
 * <error>ffff</error>
 */
