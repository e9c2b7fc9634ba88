/*
 * Manages rows of the oa_resource table as remote calls: top-level categories with pid 0 scoped to
 * the user's unit, and items whose pid points to a category. Category edits also save a drop-down
 * definition through SQLDDLBManage that lists the category's children. getFlowMasterTable reads a
 * flow's form template and returns HTML option lists of its master-table columns for use in the
 * category settings. Each call borrows a DBF connection, reports the outcome as <ok>true</ok> or
 * <ok>false</ok><error>…</error>, and releases the connection in finally.
 */
package dalnerio.news.rpc;

import IM.server.Server;

import sollevex.RPCParameter;

import java.sql.Connection;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.formdesign.rpc.SQLDDLBManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class ResourceManage extends RemoteScripting {

    /**
     * The empty override means any message passed to log is discarded.
     */
    @Override
    public void log(String msg) {
    }

    /**
     * Creates a top-level category for the caller's unit, rejecting a trimmed name that already
     * exists at pid 0 in that unit.
     */
    public String New(String name) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;

        user = User.getUserFromRequest(this);

        try {

            con = dbf.getConnection();

            name = name.trim();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from oa_resource  where  unit=" + user.getUnit() + " and  pid=0 and name='"
                    + name.replace("'", "''") + "'");
            ds.retrieve();
            if (ds.getRowCount() == 1) {
                throw new Exception("该公共资源分类已经存在。");
            }

            // The duplicate-check store is switched to the full table with its update target so
            // that the inserted row is written by update.
            ds.setSelect("select * from oa_resource");
            ds.setUpdateProperty("oa_resource", "id", "*|~id", "id");
            ds.insertRow(0);//插入
            ds.setValue(0, "name", name);
            ds.setValue(0, "pid", 0);
            // no is set to 99999 on creation.
            ds.setValue(0, "no", 99999);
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
     * Edit uses a local user rather than the field, and the name is not trimmed.
     */
    public String Edit(String id, String name, String no, String flowid, String mastertable, String col1, String col2, String col3) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        try {
            con = dbf.getConnection();

            if (name.equals("")) {
                throw new Exception("名称不能为空。");
            }

            // Any space, including a leading or trailing one, rejects the name.
            if (name.indexOf(" ") >= 0) {
                throw new Exception("名称不能有空格。");
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from oa_resource"
                    + "  where  unit=" + user.getUnit() + " and  pid=0 and  id<>" + idOf(id) + "  and name='" + name.replace("'", "''") + "'");
            ds.retrieve();

            if (ds.getRowCount() > 0) {
                throw new Exception("名称已经存在.");
            }

            ds.setSelect("select * from oa_resource");
            ds.retrieve("id=" + idOf(id));

            ds.setUpdateProperty("oa_resource", "id", "*|~id", "id");
            if (ds.getRowCount() == 0) {
                throw new Exception("已经被删除了");
            }

            ds.setValue(0, "name", name);
            ds.setValue(0, "no", no);
            ds.setValue(0, "flowid", flowid);
            ds.setValue(0, "mastertable", mastertable);
            ds.setValue(0, "col1", col1);
            ds.setValue(0, "col2", col2);
            ds.setValue(0, "col3", col3);

            // Describes a drop-down whose SQL lists the children of this category, with id as the
            // stored value and name as the shown text. Its name and oldname are both derived from
            // the new category name.
            HashMap sqlDDLBMap = new HashMap();
            String path = LoadFlowFormConfig.getDDLBunitLevelPath(request(), user.getUnit());
            sqlDDLBMap.put("oldname", name + "资源ID对应到名称");
            sqlDDLBMap.put("name", name + "资源ID对应到名称");
            sqlDDLBMap.put("path", path);

            sqlDDLBMap.put("bz", "公共资源:" + name);
            sqlDDLBMap.put("dsn", "default");
            sqlDDLBMap.put("sql", "select id , name from oa_resource where pid=" + idOf(id));
            sqlDDLBMap.put("datacol", "id");
            sqlDDLBMap.put("showcol", "name");
            sqlDDLBMap.put("filterby", "");

            // The drop-down is saved before the row update, so a failure in update happens after
            // this save has already run.
            SQLDDLBManage.Save(this.request(), sqlDDLBMap);

            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            // On success the response echoes the id and the new name.
            return "<ok>true</ok><id>" + id + "</id><name>" + name + "</name>";

        } catch (Exception e) {
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * 删除
     */
    public String Delete(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            // Only users whose role is 1 may delete.
            if (user.getRole() != 1) {
                throw new Exception("你无权操作");
            }

            // A category that still has child rows is refused, so items must be removed first.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from oa_resource where pid="+idOf(id));           

            ds.retrieve();
            if (ds.getRowCount() > 0) {
                throw new Exception("请先删除该分类下的资源.");
            }

            FF.SafeExecute(con,
                    "  delete  from oa_resource  where id=" + idOf(id));

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 编辑资源项，不存在时新建
     */
    public String EditItem(String id, String name, String bz, String no, String pid) {

        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;

        try {

            con = dbf.getConnection();

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  *  from oa_resource");            
            // A null, blank or non-numeric id (matched against an optional minus followed by
            // digits) is looked up as 0. When no row has that id, the store stays empty and a new
            // row is inserted below, so "12" edits row 12 while "" creates an item.
            String idText = id == null ? "" : id.trim();
            ds.retrieve("id=" + (idText.matches("-?\\d+") ? idText : "0"));           
           

            ds.setUpdateProperty("oa_resource", "id", "*|~id", "id");
            if (ds.getRowCount() == 0) {
                ds.insertRow(0);//插入
            }
            ds.setValue(0, "name", name);
            ds.setValue(0, "summary", bz);
            ds.setValue(0, "no", no);
            ds.setValue(0, "pid", pid);
            // The unit is always overwritten with the caller's unit, for new and existing rows
            // alike.
            ds.setValue(0, "unit", user.getUnit());

            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            return ("<ok>true</ok>");
            
        } catch (Exception e) {
            return ("<ok>false</ok><error>" + e.getMessage() + "</error>");
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * 删除
     */
    public String DeleteItem(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            // As with Delete, only role 1 may remove an item, and the row is deleted by id with no
            // child check.
            if (user.getRole() != 1) {
                throw new Exception("你无权操作");
            }

            FF.SafeExecute(con,
                    "  delete  from oa_resource  where id=" + idOf(id));

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 取流程表单主表的文本列和数字列选项
     */
    public String getFlowMasterTable(String flowid_) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;

        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();
            int unit = user.getUnit();
            int flowid = FF.String2Int(flowid_);
            // The flow id is resolved to its form template id, and then to that template's master
            // table name; an empty name stops the call.
            int templateId = FlowUtil.getTemplateIDOfFlow(con, flowid);
            String masteTable = dalnerio.flow.engine.ui.FlowUtil.getTemplateMasteTable(request(), "" + templateId, "form", unit);
            if (masteTable.equals("")) {
                throw new Exception("无法确定指定工作流程表单模板的主表");
            }

            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), "" + templateId, MyFile.FORM);
            // The template's db.xml is parsed by analyseDB, which places a DataStore under the
            // master table name in p; this store supplies the column metadata used below.
            byte[] db = FF.readBytesFromFile(path + "/db.xml");
            String HomeURL = Server.getHomeURL();
            RPCParameter p = new RPCParameter();
            LoadFlowFormConfig.analyseDB(db, p, "new", "", HomeURL, masteTable, null, "", 0, 0, "", null);
            DataStore_2 ds = (DataStore_2) p.get(masteTable);
            //所有文本列表
            StringBuffer sb = new StringBuffer(1024);
            for (int i = 0;
                    i < ds.getColumnCount();
                    i++) {
                // Only columns with object type 0 are listed, and this first list takes those
                // whose uniform data type is 4.
                if (ds.getColumnProperty(i).getObjType() == 0) {
                    if (ds.getColumnProperty(i).getUniformDataType() == 4) {
                        String v = ds.getColumnName(i);
                        String t = ds.getColumnProperty(v).getColumnLabel();
                        if (!t.equals(v)) {
                            // When a column's label differs from its name the option shows both,
                            // for example column amount labelled Total shows as amount[Total].
                            t = v + "[" + t + "]";
                        }
                        sb.append(
                                "<option   value='"
                                + v
                                + "'>"
                                + t
                                + "</option>");
                    }
                }
            }

            //所有数字列表
            StringBuffer sb2 = new StringBuffer(1024);
            for (int i = 0;
                    i < ds.getColumnCount();
                    i++) {
                if (ds.getColumnProperty(i).getObjType() == 0) {
                    String v = ds.getColumnName(i);
                   // Logs every object-type-0 column name with its type code.
                   FF.log(v + "  " + ds.getColumnProperty(i).getUniformDataType());
                    // The second list takes uniform data types 1 and 2, and always leaves out
                    // inner_xh.
                    if (ds.getColumnProperty(i).getUniformDataType() == 1||ds.getColumnProperty(i).getUniformDataType() == 2) {
                        String t = ds.getColumnProperty(v).getColumnLabel();
                        if (!t.equals(v)) {
                            t = v + "[" + t + "]";
                        }
                        if(!v.equals("inner_xh")){
                        sb2.append(
                                "<option   value='"
                                + v
                                + "'>"
                                + t
                                + "</option>");
                        }
                    }
                }
            }


            // Each option list is passed through Escape.escape before being placed in cols or
            // cols2, so the option tags are not inserted as raw markup into the response.
            ret = "<ok>true</ok><table>" + masteTable + "</table>"
                    +"<cols>"+ Escape.escape(sb.toString())+"</cols>"
                    +"<cols2>"+ Escape.escape(sb2.toString())+"</cols2>";

        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Parses a trimmed id to long, so a null or non-numeric id throws and ends in the error
     * envelope instead of reaching the SQL text.
     */
    private static long idOf(String value) {
        return Long.parseLong(value.trim());
    }
    /**
     * Set at the start of New, Delete, DeleteItem and getFlowMasterTable; Edit and EditItem use a
     * local variable instead.
     */
    private User user;
}
