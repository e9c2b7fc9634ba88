/*
 * Serves remote calls from workflow administration pages, and each public method returns a small
 * fragment: `<ok>true</ok>` with optional extra elements on success, or
 * `<ok>false</ok><error>message</error>` when any exception is caught. One group of methods edits
 * database rows for workflows, executors and delegation requests, using a pooled connection from
 * DBF that is released in a finally block. The other group edits per-template configuration files
 * (db.xml, security.xml, security.json, query.xml, group.json, morecolumnshowinflowlist.json)
 * under the folder returned by LoadFlowFormConfig.getTemplatePath. Most db.xml edits parse the
 * file with kXML, change the element tree, back the folder up with backSomeOneFlowForm, delete the
 * old file, write the new text as UTF-8 and then call H5DB.rebuildH5DB. Static overloads take the
 * request, unit or connection explicitly, and the instance methods resolve the user and then
 * delegate to them.
 */
package dalnerio.flow.jsprpc;

import IM.client.ChatApplet;
import IM.client.FlowConst;
import IM.server.Server;

import sollevex.RPCParameter;

import renrevia.H5DB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ZDataParser;
import jun.xml.write.XmlWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.FlowManager;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jstl.FlowColumnRightUpgrade;
import dalnerio.flow.jstl.FlowConfigInfo;
import dalnerio.flow.jstl.FlowCount;
import dalnerio.flow.jstl.FlowDelegateEdit;
import dalnerio.flow.jstl.FlowTreeList;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * Extends RemoteScripting, which supplies request(), getSafeInt and the log and afterCall hooks
 * overridden below. Every public method catches its own exceptions and turns them into an error
 * fragment, so callers read success from the ok element rather than from a thrown exception.
 */
public class FlowManage extends RemoteScripting
{
    /**
     * Shared instance field that most instance methods overwrite from the current request at their
     * start. A method that reads it depends on having assigned it itself first. Several methods
     * declare a local `user` that shadows this field, and the static methods never touch it.
     */
    private User user;

    /**
     * Left empty, so any message passed to this hook is discarded.
     */
    public void log(String msg)
    {

    }

    /**
     * Drops the cached flow trees for the user, so trees built later reflect names, types and
     * ordering changed by the methods below.
     */
    public void afterCall(String funcname)
    {
    	FlowTreeList.clearAllFlowTreeCacheForUser();
    }

    /**
     * Trims surrounding whitespace before parsing, so " 12 " gives 12. Empty or non-numeric text
     * throws NumberFormatException, and a null argument throws NullPointerException. The public
     * methods catch both and report the exception message in their error element.
     */
    private static int toInt(String value)
    {
        return Integer.parseInt(value.trim());
    }

    /**
     * Binds each argument to its placeholder in order and runs the statement, returning the JDBC
     * count of affected rows. The statement is closed in the finally block even when binding or
     * execution throws, and the exception still reaches the caller.
     */
    private static int runUpdate(Connection con, String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        try
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameter indexes start at 1, so the argument at array position i fills
                // placeholder i+1.
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Collects the first column of every result row as an Integer, in the order the database
     * returns them. A query with no rows gives an empty list, and callers use the list size as an
     * existence or uniqueness test.
     */
    private static ArrayList queryInts(Connection con, String sql, Object... params) throws SQLException
    {
        ArrayList list = new ArrayList();
        PreparedStatement ps = con.prepareStatement(sql);
        try
        {
            for (int i = 0; i < params.length; i++)
            {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                list.add(new Integer(rs.getInt(1)));
            }
            // The result set is closed only when reading finishes normally; the statement is
            // closed in the finally block in every case.
            rs.close();
        }
        finally
        {
            ps.close();
        }
        return list;
    }

    /**
     * Resolves the caller from the request and delegates to the static overload with the user's id
     * and unit. The type id is converted with FF.String2Int, the create type is fixed to "create"
     * and the third-party config is left empty.
     */
    public String New(String typeid_, String name_)
    {
      user = User.getUserFromRequest(this);

      return New(user.getId(),
                 user.getUnit(),
                 FF.String2Int(typeid_),
                 name_,"create","");
    }

    /**
     * Creates a workflow row in oa_flow and links it to a new workbook template. The steps run in
     * this order: duplicate check, insert of the row with defaults, lookup of the new id by unit
     * and name, building of the template class path from the flow type hierarchy, creation of the
     * template, and a second update that stores the template link. Any step that fails stops the
     * sequence and produces the error fragment, and rows written by earlier steps stay as they
     * are.
     */
    public static String New(int userid_,int unit_,int typeid_,String name_,String createType,String thirdConfig)
    {
      String ret = "";
      DBF dbf = DBF.getInstance();
      Connection con = null;
      try
      {
         con = dbf.getConnection();
         // The name is trimmed before the duplicate check and the insert, so a padded name
         // compares equal to the stored one.
         name_ = name_.trim();

         // A workflow whose unit, name and third-party config all equal the new values is reported
         // as already existing, and nothing is inserted.
         if (queryInts(con,
             "select id from oa_flow where unit=? and name=? and thirdconfig=?",
             unit_, name_, thirdConfig).size() == 1)
         {
             throw new Exception("该工作流已经存在。");
         }

         DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow");
         ds.setUpdateProperty("oa_flow", "id", "*|~id", "id");

         // A single new row at position 0 receives the defaults: a large display order, public use
         // on, query access for all users off, assessment on, header shown and 30 needed days.
         // Creator and both timestamps come from the arguments and the current time.
         ds.insertRow(0);
         ds.setValue(0, "name", name_);     //名称
         ds.setValue(0, "typeid", typeid_);
         ds.setValue(0, "displayorder", 99999d);  //排序
         ds.setValue(0, "ispublic", 1d);  //是否公用工作流
         ds.setValue(0, "viewpublic", 0d);  //是否对全体用户开放工作流查询
         ds.setValue(0, "unit", unit_);
         ds.setValue(0, "needassess", 1d);
         ds.setValue(0, "showheader", 1d);
         ds.setValue(0, "needdays", 30d);
         ds.setValue(0, "creatorid", userid_);
         ds.setValue(0, "createdate", new Date());
         ds.setValue(0, "lastmodifydate", new Date());
         ds.setValue(0, "createtype", createType);  //是建立表单模板还是建立表单，或者是系统内置的第三方应用
         ds.setValue(0, "thirdconfig", thirdConfig);

         // update(true) reports failure by returning false, so the datastore's error message is
         // rethrown and ends up in the error element.
         if(!ds.update(true))
           throw new Exception(ds.getError().getMessage());

         //再次获得该 工作流
         ArrayList createdIds = queryInts(con,
             "select id from oa_flow where unit=? and name=?", unit_, name_);
         // The generated id is not read back from the insert, so the row is found again by unit
         // and name alone. Exactly one match is required, and any other count returns the "cannot
         // locate the new workflow" error after the row is already stored.
         if (createdIds.size() != 1)
         {
             throw new Exception("无法定位到刚才创建的工作流");
         }
         // Reloads the datastore with only the new row, so the setValue calls on row 0 further
         // down change the stored record.
         ds.retrieve("id=" + createdIds.get(0));
         if (ds.getRowCount() != 1)
         {
             throw new Exception("无法定位到刚才创建的工作流");
         }

        //为该工作流增加模板
        java.util.ArrayList path = new java.util.ArrayList();
        //建立所需要的文件夹
        DataStore_2 tds = DataStoreFactory.newDataStore(con,
                "select  id , name , pid from  oa_flowtype ");
        // Walks up the flow type tree, collecting type names from the leaf to the root, and stops
        // once a pid of 0 or less is read. For example, type 7 named B with pid 3, and type 3
        // named A with pid 0, give the path [B, A].
        int classid = typeid_;
        while (classid > 0)
        {
          tds.retrieve("id=" + classid);
          path.add(tds.getString(0, "name"));
          classid = tds.getInt(0, "pid");
        }
        // ImportZipFlow.buildTemplateTypePath receives the leaf-first name list and the unit and
        // returns the template class id. newWorkbookDefine then files a template named after the
        // flow in that class and returns its id.
        int templateClassid = ImportZipFlow.buildTemplateTypePath(con, path,unit_);
        //建立工作流模板的记录
        int workbookid = ImportZipFlow.newWorkbookDefine(con, name_,"",
                                                         templateClassid);

        // ttype 2 marks the template as coming from the workflow templates, per the existing
        // comment. The second update writes the template id and type onto the same row.
        ds.setValue(0, "ttype", 2d);    //类型：1-利用现成的外部模板；2-从工作流模板中来
        ds.setValue(0, "template_id", workbookid);    //模板id

        if(!ds.update(true))
          throw new Exception(ds.getError().getMessage());

        ret = "<ok>true</ok>";

      }
      catch (Exception e)
      {
          // The exception message is inserted into the error element without escaping.
          ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

      }finally{
        // The connection is released whether or not creation succeeded; con is still null when
        // getConnection itself threw.
        dbf.ReleaseConnection(con);
      }

      return ret;
    }


    /**
     * Validates the submitted fields, writes all of them onto one oa_flow row, and copies a
     * changed name into the oa_mywork rows of this flow. The reply echoes the id and name so the
     * page can update its tree entry.
     */
    public String Edit(String id,
                       String pid,
                       String name,
                       String no,
                       String needdays,
                       String autotitle
                       , String code,
                       String thirdconfig
                       ,
                       String summary,
                       String urlparameter,
                       String zf)
    {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;

        // An empty id becomes -1, so the flow lookup finds no row and the reply reports that the
        // flow was deleted. An empty pid becomes 0, placing the flow at the top level of the type
        // tree.
        if (id.equals("")) id = "-1";
        if (pid.equals("")) pid = "0";

        String ret;
        try
        {
            con = dbf.getConnection();
            user.getUnit();
            int flowId = toInt(id);

            // The code may be empty but may not contain a space. The name must be non-empty and
            // free of spaces. Each check throws its own message before the database is queried.
            if (code.indexOf(" ") >= 0)
            {
                throw new Exception("编码中不能有空格。");
            }

            if (name.equals(""))
            {
                throw new Exception("名称不能为空。");
            }
            if (name.indexOf(" ") >= 0)
            {
                throw new Exception("名称不能有空格。");
            }
            DataStore_2 ds = DataStoreFactory.newDataStore(con, 
                "select  *  from oa_flow    where id=" + flowId);
            // Names must be unique within the user's unit. The `id<>?` condition excludes this
            // flow itself, so saving an unchanged name passes.
            if (queryInts(con,
                "select  id  from oa_flow   where  unit=?" +
                " and   id<>?" +
                " and  name=?", user.getUnit(), flowId, name).size() > 0)
            {
                throw new Exception("名称已经存在.");
            }
            // An empty code skips the uniqueness check, so any number of flows in a unit may have
            // no code.
            if (!code.equals(""))
            {
                if (queryInts(con,
                    "select  id  from oa_flow   where  unit=?" +
                    " and   id<>?" +
                    " and  code=?", user.getUnit(), flowId, code).size() > 0)
                {
                    throw new Exception("编码已经存在.");
                }
            }
            // The row is loaded only after the uniqueness checks. Zero rows means the flow no
            // longer exists, and that check runs before any value is written.
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                throw new Exception("已经被删除了");
            }
            ds.setUpdateProperty("oa_flow", "id", "*", "id");
            ds.setValue(0, "name", name);
            ds.setValue(0, "code", code);
            // pid, no and needdays are stored as the strings received, after the empty pid has
            // already been replaced by "0".
            ds.setValue(0, "typeid", pid);
            ds.setValue(0, "displayorder", no);
            ds.setValue(0, "needdays", needdays);
            ds.setValue(0, "autotitle", autotitle);
            ds.setValue(0, "thirdconfig", thirdconfig);
            ds.setValue(0, "summary", summary);
            ds.setValue(0, "urlparameter", urlparameter);
            ds.setValue(0, "zf", zf);

            ds.setValue(0, "lastmodifydate", new Date());

            // The item status of the name column is read before update(true), and the oa_mywork
            // sync below runs only when it equals 1.
            boolean needupdate = ds.getPrimaryBuffer().getItemStatus(0, "name") == 1;

            if(!ds.update(true))
              throw new Exception(ds.getError().getMessage());

            // When the sync runs, every oa_mywork row of this flow gets the new name, so the
            // stored flowname keeps matching the flow's current name.
            if (needupdate)
            {
              //同步我的工作的flowname
              runUpdate(con,
                  " update oa_mywork set flowname=?   where flowid=?", name, flowId);
            }

            ret = "<ok>true</ok>" +
                  "<id>" + id + "</id>" +
                  "<name>" + name + "</name>" ;
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }
        finally{
          dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Sets ispublic on one flow. Both arguments must parse as integers, or toInt throws and the
     * reply carries the parse error. The statement does not check that the row exists, so an
     * unknown id still returns ok.
     */
    public String SetIsPublic(String id,String ispublic)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  ispublic = " +toInt(ispublic) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }
    

    /**
     * Same single-column pattern as SetIsPublic, applied to the nounover column of one flow.
     */
    public String SetNounover(String id,String v)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  nounover = " +toInt(v) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }
    
    /**
     * Loads the flow row through a datastore so a missing flow is reported as "no longer exists"
     * instead of silently updating nothing. The morecanview text is stored exactly as received.
     */
    public String setMoreCanView(String id,String morecanview)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow  " );
          ds.retrieve("id=" + toInt(id));
          ds.setUpdateProperty("oa_flow", "id", "*", "id");

          int rc = ds.getRowCount();
          if (rc == 0)
          {
            throw new Exception("该工作流已经不存在。");
          }
          ds.setValue(0, "morecanview", morecanview);

          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }
    
    /**
     * Stores the enabled flag and the script text together in one update, so both change or
     * neither does. A missing flow is reported before anything is written.
     */
    public String setMoreCanViewScript(String id,String morecanviewscriptenabled,String morecanviewscript)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow  " );
          ds.retrieve("id=" + toInt(id));
          ds.setUpdateProperty("oa_flow", "id", "*", "id");

          int rc = ds.getRowCount();
          if (rc == 0)
          {
            throw new Exception("该工作流已经不存在。");
          }
          ds.setValue(0, "morecanviewscriptenabled", morecanviewscriptenabled);
          ds.setValue(0, "morecanviewscript", morecanviewscript);

          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }
    
    
    /**
     * Same integer update pattern, setting showheader; a non-numeric value is rejected by toInt
     * before any SQL runs.
     */
    public String SetShowHeader(String id,String showHeader)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  showheader = " + toInt(showHeader) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }

    
    /**
     * Same integer update pattern, setting viewpublic, the column that New fills with 0.
     */
    public String SetViewPublic(String id,String ispublic)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  viewpublic = " +toInt(ispublic) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }
    
    /**
     * Same integer update pattern, setting newonmobileenable for one flow.
     */
    public String SetNewonmobileenable(String id,String v)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  newonmobileenable = " +toInt(v) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }

    /**
     * Same integer update pattern, setting needassess, which New fills with 1.
     */
    public String SetNeedAssess(String id,String needassess)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          FF.SafeExecute(con,
            "update oa_flow  set  needassess = " +toInt(needassess) +"  where  id=" +toInt(id));

          ret = "<ok>true</ok>";
        }
        catch (Exception e)
        {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }


    /**
     * 删除审批流
     * @param id String
     * @return String
     */
    public String Delete(String id)
    {
        // Refuses to delete while any oa_mywork row refers to the flow. Otherwise it removes the
        // flow row, then its nodes, then its edges, each as its own statement; an exception stops
        // the statements that have not run yet.
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();
          //检测本审批流下是否有实际的工作实例存在
          //如果存在，则不允许删除
          int flowId = toInt(id);
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select " +
                "   id from oa_mywork  where flowid=" + flowId);
          // Only existence matters here, so fetching is limited to one row.
          ds.setOnceRetrieveCount(1);
          ds.retrieve();
          if (ds.getRowCount() > 0)
          {
              throw new Exception("该工作流中已经存在实际执行的工作，请先删除些工作。");
          }

          con.createStatement();
          //当没有执行工作时，则删除
          FF.SafeExecute(con,
                    " delete  from oa_flow  where id=" + flowId);
          FF.SafeExecute(con,
                    " delete  from oa_flow_node  where flowid=" + flowId);
          FF.SafeExecute(con,
                    " delete  from oa_flow_edge  where flowid=" + flowId);
          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
          ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }


    /**
     * 设置工作流的参与执行部门、人员
     * @param data HashMap
     * @return String
     */
    public String SetDepartment(HashMap data)
    {
        // The map carries "id" plus entries keyed "depart_<groupid>" with "1" or another integer.
        // All executor rows of the flow are deleted first, and one row is inserted for each key
        // whose value is 1. For example {id:"12", depart_5:"1", depart_9:"0"} leaves only the pair
        // (12, 5).
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
          con = dbf.getConnection();
          con.createStatement();

          //清空
          String id = String.valueOf(getSafeInt(data, "id"));
          FF.SafeExecute(con, "delete from oa_flow_executor where  flowid=" +
                        id);

          Iterator it = data.keySet().iterator();

          DataStore_2 ds = DataStoreFactory.newDataStore(con,"select * from oa_flow_executor");
          ds.setUpdateProperty("oa_flow_executor", "id", "*|~id", "id");

          while (it.hasNext())
          {
            String k = (String) it.next();
            // Keys that do not contain "depart_" are skipped. The substring that follows drops the
            // first seven characters, which turns "depart_5" into group id "5".
            if (k.indexOf("depart_") < 0)
            {
              continue;
            }
            // A value that is not an integer throws here, after the delete above has already run.
            // Parsing also normalises values such as "01" to "1".
            String v = String.valueOf(new Integer((String) data.get(k)).intValue());
            k = k.substring(7, k.length());

            if (v.equals("1"))
            {
                int row = ds.insertRow(0);
                ds.setValue(row,"flowid",id);
                ds.setValue(row,"groupid",k);
            }
          }
          // All inserted rows are saved in one update call; with no "1" values the flow ends up
          // with no executor rows.
          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
          ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }finally{
          dbf.ReleaseConnection(con);
        }
        return ret;
    }



    /**
     * 设置某个知窗口的模板中的描述信息
     * @param id String 当前知一流id值
     * @param summary String  模板值
     * @return String
     */
    public String SetSummary(String id,String summary)
    {
        // Loads the flow row, fails with "no longer exists" if it is absent, and stores the
        // summary in the template column after passing it through FF.SafeHTMLSource with the
        // current request and true.
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow  " );
          ds.retrieve("id=" + toInt(id));
          ds.setUpdateProperty("oa_flow", "id", "*", "id");

          int rc = ds.getRowCount();
          if (rc == 0)
          {
            throw new Exception("该工作流已经不存在。");
          }
          summary = FF.SafeHTMLSource(this.request(),summary,true);
          ds.setValue(0, "template", summary );

          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }

    /**
     * Stores the template id and template type strings on the flow row as received; a missing flow
     * is reported before anything is written.
     */
    public String SetTemplate(String id,
                              String templateID,String templateType)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try
        {
          con = dbf.getConnection();

          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow  " );
          ds.retrieve("id=" + toInt(id));
          ds.setUpdateProperty("oa_flow", "id", "*", "id");

          int rc = ds.getRowCount();
          if (rc == 0)
          {
            throw new Exception("该工作流已经不存在。");
          }
          ds.setValue(0, "template_id", templateID );
          ds.setValue(0, "ttype", templateType);

          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }


    /**
     * Adds or removes one column right for a node of a flow. Only users with role 1 may call it.
     * The matching row is always deleted first and re-inserted only when state is "1", so
     * repeating a "1" call keeps exactly one row and any other state just clears it.
     */
    public String SetFlowColumnRight(String flowid,String nodeguid,String col,String state)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
            user = User.getUserFromRequest(this);

        try
        {
              con = dbf.getConnection();
              if (user.getRole() != 1)
              {
                  throw new Exception("报歉，你无此权限");
              }

              con.createStatement();
              int flowId = toInt(flowid);
              String sql = "delete from oa_flow_columnright where  flowid=?"
                              +" and nodeguid=?  and col=?";

              runUpdate(con,sql,flowId,nodeguid,col);
              if(state.equals("1"))
              {
                  sql = " insert into oa_flow_columnright" +
                        " ( flowid , nodeguid , col)" +
                        " values( ? , ? , ? ) ";
                  runUpdate(con,sql,flowId,nodeguid,col);
              }

              ret = "<ok>true</ok>";

        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() +
                  "</error>";
        }
        finally{
          dbf.ReleaseConnection(con);
        }

        return ret;

    }

    /**
     * Rebuilds security.xml from scratch out of five comma-separated lists, replacing the whole
     * file without a backup. Entries in the security, visible and check lists have the form
     * "nodeguid datasource column", autofill entries add a fourth value token, and sheetvisible
     * entries are "nodeguid sheetguid". For example "g1 orders amount,g2 orders qty" gives two
     * node elements under security.
     */
    public String SetFlowColumnRight2_old(String flowid,String templateid,String config,String viewconfig,String checkconfig,String autoFillConfig,String sheetVisibleConfig)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
            user = User.getUserFromRequest(this);

        try
        {
              con = dbf.getConnection();
              if (user.getRole() != 1)
              {
                  throw new Exception("报歉，你无此权限");
              }

              // The template's class must belong to the caller's unit; zero rows raises the
              // "cannot operate across units" error before any file is touched.
              DataStore_2 ds = DataStoreFactory.newDataStore(con,
              "select  unit  from oa_workbook_class where  unit  ="+user.getUnit()
              +"  and  id= ( select class_id from oa_workbook_template where id="+toInt(templateid)+")");
              ds.retrieve();
              if (ds.getRowCount() == 0)
              {
                  throw new Exception("报歉，你不能跨核算单位操作。");
              }

              StringTokenizer stk = new StringTokenizer(config,",");

              Writer w=null;
              String lineSeparator = "\n";


              w=new StringWriter();


              XmlWriter xml=new XmlWriter(w);

              // The XML declaration is written straight to the writer before any element, so it
              // appears first in the saved text.
              w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
              w.write(lineSeparator);
              xml.S("workbook");


              xml.S("security");
              w.write(lineSeparator);
              while(stk.hasMoreElements())
              {
                  // Entries are trimmed and blank ones skipped, so a trailing comma is harmless. A
                  // missing token makes nextToken throw and fails the whole call. The datasource
                  // token is passed through Escape.unescape, and tokens after the expected ones
                  // are ignored.
                  String t = stk.nextToken().trim();
                  if((t.equals("")))
                      continue;
                  StringTokenizer stk2 = new StringTokenizer(t," ");
                  String nodeguid = stk2.nextToken();
                  String dsname = Escape.unescape(stk2.nextToken());
                  String col = stk2.nextToken();
                  // Each entry becomes a node element carrying the guid, with a nested columns
                  // element that holds the datasource and the column names.
                  xml.S("node")
                     .A("guid",nodeguid)
                     .S("columns")
                     .A("datasource",dsname)
                     .A("names",col)
                     .E()
                     .E();
                  w.write(lineSeparator);
              }
              xml.E();

              xml.S("visible");
              stk = new StringTokenizer(viewconfig,",");
              w.write(lineSeparator);
              while(stk.hasMoreElements())
              {
                  String t = stk.nextToken().trim();
                  if((t.equals("")))
                      continue;
                  StringTokenizer stk2 = new StringTokenizer(t," ");
                  String nodeguid = stk2.nextToken();
                  String dsname = Escape.unescape(stk2.nextToken());
                  String col = stk2.nextToken();
                  xml.S("node")
                     .A("guid",nodeguid)
                     .S("columns")
                     .A("datasource",dsname)
                     .A("names",col)
                     .E()
                     .E();
                  w.write(lineSeparator);
              }
              xml.E();

              xml.S("check");
              stk = new StringTokenizer(checkconfig,",");
              w.write(lineSeparator);
              while(stk.hasMoreElements())
              {
                  String t = stk.nextToken().trim();
                  if((t.equals("")))
                      continue;
                  StringTokenizer stk2 = new StringTokenizer(t," ");
                  String nodeguid = stk2.nextToken();
                  String dsname = Escape.unescape(stk2.nextToken());
                  String col = stk2.nextToken();
                  xml.S("node")
                     .A("guid",nodeguid)
                     .S("columns")
                     .A("datasource",dsname)
                     .A("names",col)
                     .E()
                     .E();
                  w.write(lineSeparator);
              }
              xml.E();

              xml.S("autofill");
              stk = new StringTokenizer(autoFillConfig,",");
              w.write(lineSeparator);
              while(stk.hasMoreElements())
              {
                  String t = stk.nextToken().trim();
                  if((t.equals("")))
                      continue;
                  StringTokenizer stk2 = new StringTokenizer(t," ");
                  String nodeguid = stk2.nextToken();
                  String dsname = Escape.unescape(stk2.nextToken());
                  String col = stk2.nextToken();
                  // Autofill entries read one more token, the fill value, and write a column
                  // element with col and value instead of names.
                  String value = stk2.nextToken();
                  xml.S("node")
                     .A("guid",nodeguid)
                     .S("column")
                     .A("datasource",dsname)
                     .A("col",col)
                     .A("value",value)
                     .E()
                     .E();
                  w.write(lineSeparator);
              }
              xml.E();
              
              xml.S("sheetvisible");
              stk = new StringTokenizer(sheetVisibleConfig,",");
              w.write(lineSeparator);
              while(stk.hasMoreElements())
              {
                  String t = stk.nextToken().trim();
                  if((t.equals("")))
                      continue;
                  StringTokenizer stk2 = new StringTokenizer(t," ");
                  String nodeguid = stk2.nextToken();
                  String sheetguid = stk2.nextToken();
                  xml.S("node")
                     .A("guid",nodeguid)
                     .S("worksheet")
                     .A("sheetguid",sheetguid)
                     .E()
                     .E();
                  w.write(lineSeparator);
              }
              xml.E();
              
              
              
              xml.E();


              String s = w.toString();
              // The text goes to security.xml in the form folder of this template, with no backup
              // of the previous file.
              String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,"form");

              FF.SaveToFile(path + "/security.xml",s);

              ret = "<ok>true</ok>";

        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() +
                  "</error>";
        }
        finally{
          dbf.ReleaseConnection(con);
        }

        return ret;

    }


    /**
     * Replaces the rights of one node (innerNodeGuid) inside security.xml and keeps the entries of
     * every other node. The same pattern repeats for seven sections, security, visible, check,
     * autofill, sheetvisible, brickenabled and cellclickdisable: the section is created when
     * absent, every child whose guid equals innerNodeGuid is removed, and the new entries from the
     * matching list are appended. The folder is then backed up, the old file deleted and the new
     * text written.
     */
    public String SetFlowColumnRight2(String flowid, String templateid,
                                      String config, String viewconfig,
                                      String checkconfig,
                                      String autoFillConfig,
                                      String sheetVisibleConfig,
                                      String brickEnabledConfig,
                                      String cellClickEnabledConfig,
                                      String innerNodeGuid)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try
        {
            con = dbf.getConnection();
            if (user.getRole() != 1)
            {
                throw new Exception("报歉，你无此权限");
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  unit  from oa_workbook_class where  unit  =" +
                    user.getUnit()
                    +
                    "  and  id= ( select class_id from oa_workbook_template where id=" +
                    toInt(templateid) + ")");
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                throw new Exception("报歉，你不能跨核算单位操作。");
            }

            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid, "form");

            // A missing, empty or malformed file makes parsing throw. The catch then starts a new
            // document with a workbook root and sets newFile, so an XML declaration is written at
            // the end.
            byte[] s = FF.readBytesFromFile(path + "/security.xml");

            Document document = null;
            Element root = null;

            boolean newFile = false;
            document = new Document();
            try
            {
                org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(s);
                document.parse(xml);
                root = document.getRootElement();
            }
            catch (Exception e)
            {
                root = new Element();
                root.setName("workbook");
                document.addChild(4, root);
                newFile = true;
            }

            // Each section is created under the root when absent, so the removal and append steps
            // that follow always have a parent element.
            Element securityE = root.getElement("security");
            if (securityE == null)
            {
                securityE = new Element();
                securityE.setName("security");
                root.addChild(4, securityE);
            }

            Element[] nodeEs = securityE.getElements("node");

            int index = 0;

            // Removes every child whose guid equals innerNodeGuid. The index advances only when
            // the child at that index is kept, because removing shifts later children down one
            // place. For example [A(g1), B(g2), C(g1)] with innerNodeGuid g1 leaves [B].
            outer1:
            while (true)
            {
                if (index >= securityE.getChildCount())
                {
                    break outer1;
                }
                // Children that are not elements, such as whitespace text, are kept and stepped
                // over.
                Object obj = securityE.getChild(index);
                if(obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        securityE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            // Each non-empty entry adds its own node element with one columns child. Two entries
            // for the same node therefore produce two node elements, both tagged with
            // innerNodeGuid.
            StringTokenizer stk = new StringTokenizer(config, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                // The first token is read and discarded; the guid written is always innerNodeGuid,
                // whatever node the entry names.
                stk2.nextToken();
                String dsname = Escape.unescape(stk2.nextToken());
                String col = stk2.nextToken();

                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                securityE.addChild(4,e);

                Element ce = new Element();
                ce.setName("columns");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("datasource", dsname));
                ce.setAttribute(new Attribute("names", col));
            }


            Element visibleE = root.getElement("visible");
            if (visibleE == null)
            {
                visibleE = new Element();
                visibleE.setName("visible");
                root.addChild(4, visibleE);
            }
            nodeEs = visibleE.getElements("node");

            index = 0;
            outer2:
            while (true)
            {
                if (index >= visibleE.getChildCount())
                {
                    break outer2;
                }
                Object obj = visibleE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        visibleE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            stk = new StringTokenizer(viewconfig, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                stk2.nextToken();
                String dsname = Escape.unescape(stk2.nextToken());
                String col = stk2.nextToken();

                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                visibleE.addChild(4,e);

                Element ce = new Element();
                ce.setName("columns");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("datasource", dsname));
                ce.setAttribute(new Attribute("names", col));
            }

            Element checkE = root.getElement("check");
            if (checkE == null)
            {
                checkE = new Element();
                checkE.setName("check");
                root.addChild(4, checkE);
            }
            nodeEs = checkE.getElements("node");

            index = 0;
            outer3:
            while (true)
            {
                if (index >= checkE.getChildCount())
                {
                    break outer3;
                }
                Object obj = checkE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        checkE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            stk = new StringTokenizer(checkconfig, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                stk2.nextToken();
                String dsname = Escape.unescape(stk2.nextToken());
                String col = stk2.nextToken();

                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                checkE.addChild(4,e);

                Element ce = new Element();
                ce.setName("columns");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("datasource", dsname));
                ce.setAttribute(new Attribute("names", col));
            }

            Element autofillE = root.getElement("autofill");
            if (autofillE == null)
            {
                autofillE = new Element();
                autofillE.setName("autofill");
                root.addChild(4, autofillE);
            }
            nodeEs = autofillE.getElements("node");

            index = 0;
            outer4:
            while (true)
            {
                if (index >= autofillE.getChildCount())
                {
                    break outer4;
                }
                Object obj = autofillE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        autofillE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            stk = new StringTokenizer(autoFillConfig, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                stk2.nextToken();
                String dsname = Escape.unescape(stk2.nextToken());
                String col = stk2.nextToken();
                // Autofill entries need a fourth token, the value to fill, stored in the value
                // attribute of a column element.
                String value = stk2.nextToken();

                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                autofillE.addChild(4,e);

                Element ce = new Element();
                ce.setName("column");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("datasource", dsname));
                ce.setAttribute(new Attribute("col", col));
                ce.setAttribute(new Attribute("value", value));
            }

            Element sheetvisibleE = root.getElement("sheetvisible");
            if (sheetvisibleE == null)
            {
                sheetvisibleE = new Element();
                sheetvisibleE.setName("sheetvisible");
                root.addChild(4, sheetvisibleE);
            }
            nodeEs = sheetvisibleE.getElements("node");

            index = 0;
            outer5:
            while (true)
            {
                if (index >= sheetvisibleE.getChildCount())
                {
                    break outer5;
                }
                Object obj = sheetvisibleE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        sheetvisibleE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            stk = new StringTokenizer(sheetVisibleConfig, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                stk2.nextToken();
                // Sheet visibility entries carry only the sheet guid after the discarded first
                // token.
                String sheetguid = stk2.nextToken();
                
                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                sheetvisibleE.addChild(4,e);

                Element ce = new Element();
                ce.setName("worksheet");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("sheetguid", sheetguid));
            }
            
            
            
            Element brickEnabledE = root.getElement("brickenabled");
            if (brickEnabledE == null)
            {
                brickEnabledE = new Element();
                brickEnabledE.setName("brickenabled");
                root.addChild(4, brickEnabledE);
            }
            nodeEs = brickEnabledE.getElements("node");

            index = 0;
            outer6:
            while (true)
            {
                if (index >= brickEnabledE.getChildCount())
                {
                    break outer6;
                }
                Object obj = brickEnabledE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        brickEnabledE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            stk = new StringTokenizer(brickEnabledConfig, ",");
            while (stk.hasMoreElements())
            {
                String t = stk.nextToken().trim();
                if ( (t.equals("")))
                {
                    continue;
                }
                StringTokenizer stk2 = new StringTokenizer(t, " ");
                stk2.nextToken();
                // Brick entries carry a sheet guid and a brick name, written as attributes of a
                // brick element.
                String sheetguid = stk2.nextToken();
                String brickName = stk2.nextToken();
                
                Element e = new Element();
                e.setName("node");
                e.setAttribute(new Attribute("guid",innerNodeGuid));
                brickEnabledE.addChild(4,e);

                Element ce = new Element();
                ce.setName("brick");
                e.addChild(4,ce);
                ce.setAttribute(new Attribute("sheetguid", sheetguid));
                ce.setAttribute(new Attribute("name", brickName));
            }
            
            
            Element cellClickE = root.getElement("cellclickdisable");
            if (cellClickE == null)
            {
                cellClickE = new Element();
                cellClickE.setName("cellclickdisable");
                root.addChild(4, cellClickE);
            }
            nodeEs = cellClickE.getElements("node");

            index = 0;
            outer7:
            while (true)
            {
                if (index >= cellClickE.getChildCount())
                {
                    break outer7;
                }
                Object obj = cellClickE.getChild(index);
                if (obj instanceof Element)
                {
                    Element e = (Element) obj;
                    String guid = e.getAttributeValue("guid", "");
                    if (guid.equals(innerNodeGuid))
                    {
                        //有了，所以删除
                        cellClickE.removeChild(index);
                        continue;
                    }
                }
                index++;
            }

            // Unlike the other sections, cellclickdisable gets exactly one node element whose
            // content is the raw config string, added even when that string is empty.
            Element e = new Element();
            e.setName("node");
            e.setAttribute(new Attribute("guid",innerNodeGuid));
            e.addChild(128, cellClickEnabledConfig);
            cellClickE.addChild(4,e);
            
            
            
            StringWriter sw = new StringWriter();
            org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
            // The declaration is written only for a document created in the catch above; a parsed
            // document is written back as it was parsed.
            if (newFile)
            {
                xw.writeLegacy(32,
                               "xml version=\"1.0\" encoding=\"UTF-8\"");
            }
            document.write(xw);

            // The folder is backed up before the old file is deleted and the new one written, so
            // the previous security.xml survives in the backup if writing fails.
            LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
            FF.DeleteFile(path + "/" + "security.xml");
            FileOutputStream fos = new FileOutputStream(new File(path +
                "/security.xml"));
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
            ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }



    /**
     * JSON variant of the per-node rights update: security.json maps node guids to their
     * configuration. The entry for nodeGuid is removed and replaced with the entry of the same key
     * in the submitted config; the same role and unit checks as the XML variant run first.
     */
    public String SetFlowColumnRight2_new(String flowid,String templateid,String configString,String nodeGuid)
    {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try
        {
            con = dbf.getConnection();
            if (user.getRole() != 1)
            {
                throw new Exception("报歉，你无此权限");
            }

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select  unit  from oa_workbook_class where  unit  =" +
                    user.getUnit()
                    +
                    "  and  id= ( select class_id from oa_workbook_template where id=" +
                    toInt(templateid) + ")");
            ds.retrieve();
            if (ds.getRowCount() == 0)
            {
                throw new Exception("报歉，你不能跨核算单位操作。");
            }

            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid, "form");

            // A security.json that cannot be parsed as JSON makes the constructor throw, and the
            // reply carries that error.
            String fileName = path+ "/security.json";
            JSONObject security = new JSONObject(FF.ReadFile(fileName));
            JSONObject config = new JSONObject(configString);
            
            JSONObject nodeConfig = config.getJSONObject(nodeGuid);  //有可能为null
            
            // The old entry is always removed, so when the lookup yields null the node ends up
            // with no entry at all.
            security.remove(nodeGuid);
            if(nodeConfig!=null)
            {
                security.put(nodeGuid,nodeConfig);
            }
            FF.SaveToFile(fileName,security.toString());

            ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }




    /**
     * new Integer rejects a non-numeric flow id with NumberFormatException, which becomes the
     * error reply. The HTML from FlowDelegateEdit.GetNodeHTML is embedded unescaped.
     */
    public String GetNodeHTMLForFlow(String flowid)
    {
      String ret = "";
      DBF dbf = DBF.getInstance();
      Connection con = null;
      user = User.getUserFromRequest(this);

      try
      {
        con = dbf.getConnection();
        String html = FlowDelegateEdit.GetNodeHTML(con,new Integer(flowid),user);
        ret = "<ok>true</ok><html>" + html + "</html>";
      }
      catch (Exception e)
      {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
      }finally{
        dbf.ReleaseConnection(con);
      }

      return ret;
    }

    /**
     * Saves a delegation request, inserting a new one when no row has the given id. A new row gets
     * a fresh GUID, which is used after saving to find the row again and learn its generated id.
     * When anything changed, the request returns to the waiting state and the assessor is notified
     * by message and mail.
     */
    public String EditDelegate(HashMap param)
    {
        User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;
        try
        {
            con = dbf.getConnection();
            int id = getSafeInt(param, "id");

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_delegate ");
            ds.retrieve("id=" + id);

            String guid;
            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);
                guid = DataStoreFactory.newGUID();
                ds.setValue(0, "guid", guid);
            }
            else
            {
                guid = ds.getString(0, "guid");
            }
            ds.setUpdateProperty("oa_delegate", "id", "*|~id", "id");

            // Every parameter whose key names a column of oa_delegate is copied onto the row;
            // other keys are ignored.
            Iterator it = param.keySet().iterator();
            while (it.hasNext())
            {
                String col = (String) it.next();
                if (ds.col2Index(col) < 0)
                    continue;
                ds.setValue(0, col, param.get(col));
            }

            // startdate, enddate, starthour and endhour must all be present, or toString on the
            // missing value throws and the call fails. Single-digit hours are padded, so startdate
            // "D" with starthour "8" becomes "D 08:00:00".
            String startDate = param.get("startdate").toString();
            String endDate = param.get("enddate").toString();
            String startHour = param.get("starthour").toString();
            String endHour = param.get("endhour").toString();
            if (startHour.length() == 1)
                startHour = "0" + startHour;
            if (endHour.length() == 1)
                endHour = "0" + endHour;
            startDate += " " + startHour + ":00:00";
            endDate += " " + endHour + ":00:00";

            ds.setValue(0, "startdate", startDate);
            ds.setValue(0, "enddate", endDate);

            // Type 2 clears userid_to, which the existing comment calls ordinary leave. Type 1
            // requires a non-zero userid_to, and every type requires a non-zero userid_assess.
            int type_ = ds.getInt(0, "type_");
            if (type_ == 2) ds.setValue(0, "userid_to", null); //只是普通的请假
            if (type_ == 1)
            {
                if (ds.getInt(0, "userid_to") == 0) //没有填写具体人员
                {
                    throw new Exception("请设置委托给谁");
                }
            }
            if (ds.getInt(0, "userid_assess") == 0) //没有填写请示给谁
            {
                throw new Exception("请设置向谁申请");
            }

            boolean needSendMail = false;
            // Only when the datastore reports pending changes is the state reset to 0 and mail
            // scheduled, so resubmitting an unchanged request sends nothing.
            if (ds.isSaveNeeded())
            {
                ds.setValue(0, "state", 0d); //设置为等待批准
                needSendMail = true;
            }

            if(!ds.update(true))
              throw new Exception(ds.getError().getMessage());

            //读取刚刚保存下来的数据
            ds.retrieve("guid='" + guid + "'");
            // Reloads the row by its GUID so that both new and existing requests yield the
            // database id used in the link and in the reply.
            if (ds.getRowCount() != 1)
                throw new Exception("数据无法取出");

            id = ds.getInt(0, "id");
            String refdata = "oa_delegate.id="+id; //以便链接

            if (needSendMail)
            {
                String subject = user.getShowName() +
                          FF.Get_yyyyMMdd_Date(new Date()) +
                          "的工作委派申请等待您审核 ";
                // The mail body embeds flow_delegate.jsp in assess mode for this id, and refdata
                // ties the alert back to the oa_delegate row.
                String emlbody =
                    "<div><iframe width=90% frameborder=0 height=400 src='flow_delegate.jsp?action=assess&id=" +
                    id + "' ></iframe></div>";
                FE_Util.SendAlarmInfoAndMail(user.getId(),user.getName(),con,ds.getInt(0,"userid_assess"),subject,emlbody,refdata);
            }
            // ACTION_RefreshWorkFlow is sent to the assessor and to the requester on every
            // successful save, even when no mail went out.
            Server.SystemFeedbackAction(ds.getInt(0,"userid_assess")  , ds.getInt(0,"userid_from") ,  ChatApplet.ACTION_RefreshWorkFlow);
            ret = "<ok>true</ok>" +
                "<id>" + id + "</id>";
        }
        catch (Exception e)
        {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }finally{
          dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String DeleteDelegate(String id)
    {
		// The delete matches both the id and the caller as userid_from, so a request owned by
		// someone else is left alone and the reply is still ok.
		String ret = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		user = User.getUserFromRequest(this);
		try
		{
		  con = dbf.getConnection();
		  con.createStatement();
		  FF.SafeExecute(con," delete  from oa_delegate  where userid_from=" + user.getId() +
		   "  and  id=" + toInt(id)); //直接删除好了
		  ret = "<ok>true</ok>";
		}
		catch (Exception ex)
		{
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		}finally{
		  dbf.ReleaseConnection(con);
		}
		return ret;
    }

    public String AssessDelegate(String id,String state,String userid_to)
    {
        // Records the assessor's decision on a delegation request. Only the user stored as
        // userid_assess may decide. State "1" approves, and for type 2 requests it also sets
        // userid_to from the argument. A summary message is built, the row is saved, and the
        // applicant and the delegate are notified.
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try
        {
          con = dbf.getConnection();

          //更新
          DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_delegate  " );
          ds.retrieve("id=" + toInt(id));
          ds.setUpdateProperty("oa_delegate", "id", "*", "id");

          int rc = ds.getRowCount();
          int userid_apply = ds.getInt(0,"userid_from");

          if (rc == 0)
          {
            throw new Exception("该设置已经不存在。");
          }

          // userid_to is captured before any reassignment, so notifications and the refresh go to
          // the delegate stored before this call.
          int userid_to_ = ds.getInt(0, "userid_to");
          int userid_assess = ds.getInt(0, "userid_assess");
          if(userid_assess != user.getId())
          {
                throw new Exception("你没有审批本申请的权限。");
          }
          // The state string is stored exactly as given; only the exact text "1" after trimming
          // counts as approval, and every other value reads as rejection in the messages.
          ds.setValue(0, "state", state );
          if(state.trim().equals("1"))
          {
              if(ds.getInt(0,"type_") == 2)
              {
                  ds.setValue(0,"userid_to",userid_to);
              }
          }

          StringBuffer sb = new StringBuffer(1024);
          sb.append(User.UserID2FullName(userid_apply)+"申请在");
          sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(0, "startdate")));
          sb.append("到");
          sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(0, "enddate")));
          sb.append("这段时间内的");
          int flowid = ds.getInt(0,"flowid");
          // flowid -1 describes all work types. Otherwise the flow name is added, followed by the
          // node name unless nodeguid is "-1".
          if(flowid==-1)
          {
              sb.append("所有工作类型的所有处理");
          }
          else
          {
              sb.append(FlowUtil.getFlowName(con,flowid));
              String nodeguid = ds.getString(0,"nodeguid");
              if(!nodeguid.equals("-1"))
              {
                  sb.append("类型中的"+FlowUtil.GUID2NodeName(con,nodeguid));
              }
          }
          // userid_to is read again here, after the possible reassignment, so an approved type 2
          // request names the newly chosen delegate.
          sb.append("委托给"+User.UserID2FullName(ds.getInt(0,"userid_to"))+"处理。");
          sb.append("此申请被"+user.getShowName() + "在" +
                    FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()) );
          sb.append("<b><font color=red>"+(state.trim().equals("1") ? "批准" : "拒绝")+"</font></b>");

          if(!ds.update(true))
            throw new Exception(ds.getError().getMessage());

          //给申请人发邮件
          FE_Util.SendAlarmInfoAndMail(user.getId(),user.getName(),con,userid_apply,
            "工作委派申请已被<font color=red>"+(state.trim().equals("1") ? "批准" : "拒绝")+"</font>",
            sb.toString());
          // The delegate gets a separate mail unless the delegate is also the caller.
          if (user.getId() != userid_to_)
          {
              FE_Util.SendAlarmInfoAndMail(user.getId(), user.getName(), con, userid_to_
                  ,"工作委派申请已被<font color=red>"+(state.trim().equals("1") ? "批准" : "拒绝")+"</font>"
                  , sb.toString());

          }
          // The refresh action goes to the assessor, the delegate captured above and the
          // applicant.
          Server.SystemFeedbackAction(userid_assess, userid_to_ ,   userid_apply,  ChatApplet.ACTION_RefreshWorkFlow);

          ret = "<ok>true</ok>";
        }
        catch (Exception e)
        {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

        }finally{
          dbf.ReleaseConnection(con);
        }

      return ret;
    }


    /**
     * The argument is ignored; all counts come from a FlowCount built from the current request.
     */
    public String GetWorksCount(String nouse)
    {
        FlowCount FC = new FlowCount(request());
        return buildFCString(FC);
    }

    /**
     * Wraps each counter in its own lowercase tag. The last counter is appended through string
     * conversion instead of intValue().
     */
    private String buildFCString(FlowCount FC)
    {
        String ret = "<ok>true</ok>" +
                     "<count_mydraft>" +
                     FC.Count_MyDraft.intValue() + "</count_mydraft>" +
                     "<count_todo>" +
                     FC.Count_ToDo.intValue() + "</count_todo>" +
                     "<count_notarrive>" +
                     FC.Count_NotArrive.intValue() + "</count_notarrive>" +
                     "<count_postil>" +
                     FC.Count_Postil.intValue() + "</count_postil>" +
                     "<count_delegateapply>" +
                     FC.Count_DelegateApply.intValue() +
                     "</count_delegateapply>" +
                     "<count_mydelegateapply>" +
                     FC.Count_MyDelegateApply.intValue() +
                     "</count_mydelegateapply>" +
                     "<count_deferapply>" +
                     FC.Count_DeferApply.intValue() + "</count_deferapply>" +
                     "<count_mydeferapply>" +
                     FC.Count_MyDeferApply.intValue() + "</count_mydeferapply>" +
                     "<count_myflowing>" +
                     FC.Count_MyFlowing.intValue() +
                     "</count_myflowing>" +
                     "<count_myend>" +
                     FC.Count_MyEnd.intValue() + "</count_myend>" +
                     "<count_donedoing>" +
                     FC.Count_DoneDoing.intValue() +
                     "</count_donedoing>" +
                     "<count_doneend>" +
                     FC.Count_DoneEnd.intValue() + "</count_doneend>" +
                     "<count_topostil>" +
                     FC.Count_ToPostil.intValue() + "</count_topostil>" +
                     "<count_toreceive>" +
                     FC.Count_ToReceive.intValue() + "</count_toreceive>" +
                     "<count_untreadtome>" +
                     FC.Count_UntreadToMe.intValue() +
                     "</count_untreadtome>" +
                     "<count_iuntreaded>" +
                     FC.Count_IUntreaded.intValue() + "</count_iuntreaded>"
                     +
                     "<count_receivedsomebutcantdo>"+ FC.Count_ReceivedSomeButCantDo
                     +"</count_receivedsomebutcantdo>"
                     ;
       return ret;
    }

    /**
     * Builds per-action counts for one business table and bill type and returns them as a JSON
     * array inside countinfo. An empty bill type is passed as -999999; otherwise FF.String2Int
     * converts it. The array order and each show flag are fixed by the calls below.
     */
    public String GetBillWorksCount(String tableName,String billType)
    {
        User user = User.getUserFromRequest(this);
        FlowCount FC = new FlowCount(System_BaseInfo.getInstance(this.request()),
                                     user.getId(),true,tableName,billType.equals("") ? -999999 : FF.String2Int(billType));

           JSONArray ja = new JSONArray();
           ja.put(newFCInfo(FlowConst.Action_MyDraft, FC.Count_MyDraft, true));
           ja.put(newFCInfo(FlowConst.Action_ToReceive, FC.Count_ToReceive, true));
           ja.put(newFCInfo(FlowConst.Action_MyFlowing, FC.Count_MyFlowing, false));
           ja.put(newFCInfo(FlowConst.Action_MyEnd, FC.Count_MyEnd, false));
           ja.put(newFCInfo(FlowConst.Action_ToDo, FC.Count_ToDo, true));
           ja.put(newFCInfo(FlowConst.Action_ToDo_normal, FC.Count_ToDo_normal, false));
           ja.put(newFCInfo(FlowConst.Action_ToDo_onlyim, FC.Count_ToDo_onlyim, false));
           ja.put(newFCInfo(FlowConst.Action_ToDo_tf2006list, FC.Count_ToDo_tf2006list, false));
           ja.put(newFCInfo(FlowConst.Action_ICommitNotReceived, FC.Count_ICommitNotReceived, true));
           ja.put(newFCInfo(FlowConst.Action_NotArrive, FC.Count_NotArrive, false));
           ja.put(newFCInfo(FlowConst.Action_DoneDoing, FC.Count_DoneDoing, false));
           ja.put(newFCInfo(FlowConst.Action_DoneEnd, FC.Count_DoneEnd, false));
           ja.put(newFCInfo(FlowConst.Action_Postil, FC.Count_Postil, true));
           ja.put(newFCInfo(FlowConst.Action_ToPostil, FC.Count_ToPostil, false));
           ja.put(newFCInfo(FlowConst.Action_DelegateApply, FC.Count_DelegateApply, true));
           ja.put(newFCInfo(FlowConst.Action_MyDelegateApply, FC.Count_MyDelegateApply, true));
           ja.put(newFCInfo(FlowConst.Action_UntreadToMe,FC.Count_UntreadToMe,true));
           ja.put(newFCInfo(FlowConst.Action_IUntreaded,FC.Count_IUntreaded,true));
           ja.put(newFCInfo(FlowConst.Action_DeferApply, FC.Count_DeferApply, true));
           ja.put(newFCInfo(FlowConst.Action_MyDeferApply, FC.Count_MyDeferApply, true));

           String ret = "<ok>true</ok><countinfo>" + ja.toString() + "</countinfo>";

        return ret;
    }

    /**
     * Packs one action into {action, title, count, show}; the title comes from
     * FlowConst.Action2ShortTitle, and a null count would throw on intValue().
     */
    private JSONObject newFCInfo(String action,Integer count,boolean show)
    {
        JSONObject js = new JSONObject();
        js.put("action",action);
        js.put("title",FlowConst.Action2ShortTitle(action));
        js.put("count",count.intValue());
        js.put("show",show);

        return js;
    }








public String createPGcolumn(String pre,String templateid)
{
    // Adds four dispatch columns to the master table of a form template, each name ending with the
    // given suffix. For example pre "2" gives hcfzrid2, hcfzrssoname2, hcrids2 and hcrshownames2.
    // Columns are added one at a time, so a failure stops the rest and leaves the ones already
    // added.
    User user = User.getUserFromRequest(this);
    String ret="";
    try
    {
        pre = pre.trim();

        String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,"form");
        byte[] db = FF.readBytesFromFile(path + "/db.xml");
        // An empty db.xml means no table has been designed yet, and the call stops with that
        // message.
        if (db.length == 0)
        {
            throw new Exception("该模板尚未进行过数据库设计，请先为模板增加一张表。");
        }
        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        Document document = new Document();
        document.parse(xml);
        Element[] dsc = document.getRootElement().getElements("datasource");
        String firstTable = "";
        String masterTableName = "";
        // Picks the master table from the table-type datasources. A table element marked master
        // wins, and the last one marked wins if several are. Otherwise the first single-row
        // datasource on the default connection is used.
        for (int di = 0; di < dsc.length; di++)
        {
            Element e = dsc[di];
            e.getAttributeValue("name","");
            String type = e.getAttributeValue("type","table");
            if(type.equalsIgnoreCase("table"))
            {
                boolean isMultiRow = e.getAttributeValue("rowcount","single").equals("multi");
                e.getAttributeValue("defaultrowcount",0);
                Element tableE = e.getElement("table");
                String cons = e.getAttributeValue("connection","default"); //数据库连接
                String tablename = tableE.getAttributeValue("name","");
                if(cons.equals("default"))
                {
                    // firstTable is set only once, so later single-row tables on the default
                    // connection never replace it.
                    if(firstTable.equals(""))
                        if(!isMultiRow)
                        {
                             firstTable = tablename;
                        }
                }
                boolean isMaster = tableE.getAttributeValue("master",false);
                if(isMaster)
                {
                    masterTableName = tablename;
                }
            }
        }
        if(masterTableName.equals(""))
            masterTableName = firstTable;

        xml = null;
        db = null;

        RPCParameter p  = null;

        String ttype = "form";

        // Column types and sizes: the id column is int, the sign-on name is varchar 50, and the id
        // and name lists are varchar 255. None has decimals.
        p = newColumn(ttype, templateid, masterTableName, "hcfzrid"+pre, "主要派工执行人的ID", "int", 0, 0);
        if(!p.Success)
          throw new Exception(p.ErrorText);

        p = newColumn(ttype, templateid, masterTableName, "hcfzrssoname"+pre, "主要派工执行人的单点登录名", "varchar", 50, 0);
        if(!p.Success)
          throw new Exception(p.ErrorText);

        p = newColumn(ttype, templateid, masterTableName, "hcrids"+pre, "派工协助执行人的ID列表", "varchar", 255, 0);
        if(!p.Success)
          throw new Exception(p.ErrorText);

        p = newColumn(ttype, templateid, masterTableName, "hcrshownames"+pre, "派工协助执行人的姓名列表", "varchar", 255, 0);
        if(!p.Success)
          throw new Exception(p.ErrorText);
        
        
        H5DB.rebuildH5DB(templateid);
        
        ret =  "<ok>true</ok>";
    }
    catch (Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }
    return ret;
}

public RPCParameter newColumn(String ttype, String templateid, String table,
                              String colname, String caption, String type, int size,
                              int dc)
{
      // Packs the column definition and delegates to LoadFlowFormConfig.newColumn with the current
      // request. The master flag is always false and the size and decimal count are passed as
      // integers.
      RPCParameter param = new RPCParameter();
      param.put("templateid", templateid);
      param.put("table", table);

      param.put("col", colname);
      param.put("caption", caption);
      param.put("type", type);
      param.put("ttype", ttype);
      param.put("size", size);
      param.put("decimalcount", dc);
      param.put("master", false);

      RPCParameter ret = LoadFlowFormConfig.newColumn(param, request());

      return ret;
}


public String newTable(String ttype,String templateid,String tablename,String comment,
                       String dsn,String tabletype,String defaultRowCount,String autoTrim)
{
     // Adds a table datasource to a template. The table name must be non-empty and must not
     // already exist in the database behind dsn, and the comment must be non-empty. The remaining
     // work is delegated to LoadFlowFormConfig.$newTable, whose failure text becomes the error.
     String ret = "";
     DBF dbf = DBF.getInstance();
     Connection con = null;
     user = User.getUserFromRequest(this);

     try
     {
       con = dbf.getConnection(dsn);
       tablename = tablename.trim();
       if (tablename.equals(""))
       {
             throw new Exception("请输入表名称，它是由字母，数字，下划线组成的");
       }
       if(FF.tableExists(con,tablename))
       {
             throw new Exception("" +tablename + "已经存在，请重新取一个名字");
       }

       comment = comment.trim();
       if (comment.equals(""))
       {
           throw new Exception("请输入表的含义");
       }

       RPCParameter param = new RPCParameter();
       param.put("templateid", templateid);
       param.put("type", ttype);
       param.put("table", tablename);
       param.put("master", false);
       // multirow is true only for the exact value "multi"; defaultrowcount is trimmed before it
       // is passed on.
       param.put("multirow", tabletype.equals("multi"));
       param.put("comment", comment);
       param.put("connection", dsn);
       param.put("autotrim", autoTrim);
       param.put("defaultrowcount", defaultRowCount.trim());

       RPCParameter result = LoadFlowFormConfig.$newTable(param,request());
       if(!result.Success)
         throw new Exception(result.ErrorText);
       ret = "<ok>true</ok>";
     }
     catch (Exception e)
     {
         ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";

     }finally{
       dbf.ReleaseConnection(con);
     }

     return ret;
}



public String editTable(String ttype,String templateid,String tablename,String parent,String comment,
                        String dsn,String tabletype,String defaultRowCount,String exportrowcountonce,
                        String orderby,String autoTrim)
{
  // Updates the settings of an existing table datasource in db.xml. The name is lower-cased and
  // trimmed before lookup, and the lookup then compares exactly with each datasource's name
  // attribute.
  String ret = "";
  DBF dbf = DBF.getInstance();
  Connection con = null;

  user = User.getUserFromRequest(this);
  try
  {
    con = dbf.getConnection(dsn);

    tablename = tablename.trim().toLowerCase();
    comment = comment.trim();
    if (comment.equals(""))
    {
      throw new Exception("请输入表的含义");
    }

    String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
    byte[] db = FF.readBytesFromFile(path + "/db.xml");

    Document document = new Document();
    Element root = null;
    boolean queryExistsInDB = false;
    boolean newdbfile = false;

    Element datasourceE = null;
    // Any parse failure, including a missing file, is reported as "the database configuration
    // seems to have been deleted".
    try
    {
      org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
      document.parse(xml);
      root = document.getRootElement();
      Element[] dsc = root.getElements("datasource");

      for (int di = 0; di < dsc.length; di++)
      {
          Element e = dsc[di];
          String dsname = e.getAttributeValue("name","");
          if(dsname.equals(tablename))
          {
            datasourceE = e;
            break;
          }
      }
    }
    catch (Exception e)
    {
      throw new Exception("数据库配置似乎被删除了");
    }

    if (datasourceE == null)
      throw new Exception("指定的数据源不存在。");

    datasourceE.setValue("comment", comment);
    datasourceE.setValue("connection", dsn);

    datasourceE.setValue("rowcount", tabletype);
    // Only multi-row tables keep a parent; any other row count clears it before it is written.
    if (!tabletype.equals("multi"))
      parent = ""; //单行，就不需要设置parent
    datasourceE.setValue("parent", parent);

    datasourceE.setValue("autotrim", autoTrim);

    datasourceE.setValue("defaultrowcount", defaultRowCount);
    datasourceE.setValue("exportrowcountonce", exportrowcountonce);


    // orderby belongs to the nested table element, while the other settings go on the datasource
    // element itself.
    Element tableE = datasourceE.getElement("table");
    tableE.setValue("orderby",orderby);


    StringWriter sw = new StringWriter();
    org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
    document.write(xw);
    LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
    FF.DeleteFile(path + "/" + "db.xml");
    FileOutputStream fos = new FileOutputStream(new File(path +
        "/db.xml"));
    fos.write(sw.toString().getBytes("UTF-8"));
    fos.flush(); //强迫立即全部写入
    fos.close(); //关闭文件，同时flush()自动执行

    H5DB.rebuildH5DB(templateid);
    ret = "<ok>true</ok>";
  }
  catch (Exception e)
  {
    ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

  }finally{
    dbf.ReleaseConnection(con);
  }

  return ret;

}




/**
 * Replaces the list columns of a datasource; the append flag is false here.
 */
public String setTableShowList(String ttype,String templateid,String tablename,String cols){
    return setTableShowList(this.request(),ttype,templateid,tablename,cols,false);
}
/**
 * Stores the space-separated column list shown for a datasource, then rebuilds the workflow list
 * configuration from it. Line breaks and carriage returns in cols are turned into spaces after
 * FF.removeMoreSpace runs.
 */
public static String setTableShowList(HttpServletRequest req,String ttype,String templateid,String tablename,String cols,boolean append)
{
     String ret = "";

     User user = User.getUserFromRequest(req);

  try
  {

    tablename = tablename.trim();
    cols = FF.removeMoreSpace(cols);
    cols=cols.replaceAll("\\n"," ");
    cols=cols.replaceAll("\\r"," ");

    String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
    byte[] db = FF.readBytesFromFile(path + "/db.xml");

    Document document = new Document();
    Element root = null;
    boolean queryExistsInDB = false;
    boolean newdbfile = false;

    Element datasourceE = null;
    try
    {
      org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
      document.parse(xml);
      root = document.getRootElement();
      Element[] dsc = root.getElements("datasource");

      for (int di = 0; di < dsc.length; di++)
      {
          Element e = dsc[di];
          String dsname = e.getAttributeValue("name","");
          if(dsname.equals(tablename))
          {
            datasourceE = e;
            break;
          }
      }
    }
    catch (Exception e)
    {
      throw new Exception("数据库配置似乎被删除了");
    }

    if (datasourceE == null)
      throw new Exception("指定的数据源不存在。");

      // When appending, the new columns are added after the existing list if that exact text is
      // not already present. For example an existing "a b" with cols "c" becomes "a b c".
      if(append)
      { //在原来的基础上来增列
          String t = datasourceE.getValue("listshow");
          if((" "+t+" ").indexOf(" "+cols.trim()+" ")<0)
          {
              cols = t + " " + cols;
          }
      }


    datasourceE.setValue("listshow",cols);

    // After db.xml is rewritten, morecolumnshowinflowlist.json is rebuilt from this datasource so
    // the workflow list shows the new columns.
    StringWriter sw = new StringWriter();
    org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
    document.write(xw);
    LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
    FF.DeleteFile(path + "/" + "db.xml");
    FileOutputStream fos = new FileOutputStream(new File(path +
        "/db.xml"));
    fos.write(sw.toString().getBytes("UTF-8"));
    fos.flush(); //强迫立即全部写入
    fos.close(); //关闭文件，同时flush()自动执行

    //在flowmanage里面重建 morecolumnshowinflowlist
    rebuildMoreColumnsShowInFlow(path, tablename, datasourceE);

    H5DB.rebuildH5DB(templateid);
    
    ret = "<ok>true</ok>";
  }
  catch (Exception e)
  {
    ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
  }



     return ret;
}


/**
 * Rewrites morecolumnshowinflowlist.json so the workflow list joins the given table and shows its
 * listed columns. The existing file is kept when it parses, except that columns and join are
 * replaced, and a default object is used when it does not. Each listed column takes its title and
 * width from the matching column element; an empty width becomes 60, and only widths above 5 are
 * included.
 */
public static void rebuildMoreColumnsShowInFlow(String path,String tablename,Element datasourceE)
{
//如果存在 morecolumnshowinflowlist.json则取出来，里面有 join 和 columns

    String moreConfigfileName = path+"/morecolumnshowinflowlist.json";
    
    String workflowlistConfigSource = FF.ReadFile(moreConfigfileName);
    
    String defaultConfigSource =  "{\"columns\":[],\"join\":\"\" , \"defaultColumnWidth\":[/*subject*/330,\t/*flowname*/90,/*tip*/250,/*rq*/55]}";

    JSONObject workflowlistConfig;
    try
    {
        workflowlistConfig = new JSONObject(workflowlistConfigSource); //如果不存在该文件，则会有异常
    }
    catch (Exception e)
    {
       workflowlistConfig = new JSONObject(defaultConfigSource);
    }
    
    // Restores the four default widths when the array is absent; the description text explains
    // their order.
    if(workflowlistConfig.getJSONArray("defaultColumnWidth",null)==null)
    {
        JSONArray ja = new JSONArray();
        ja.put(330);
        ja.put(90);
        ja.put(250);
        ja.put(55);
        workflowlistConfig .put("defaultColumnWidth",ja);
    }
    workflowlistConfig .put("description","defaultColumnWidth 中定义是分别是：主题，工作类型，当前状态，日期的显示宽度");

    Element tableE = datasourceE.getElement("table");
    Element[] es = tableE.getElements("column");


    // The columns array is replaced outright, so columns from an earlier listshow never survive a
    // rebuild.
    JSONArray cols_ja = new JSONArray();
    workflowlistConfig.put("columns",cols_ja);


    // The join links each oa_mywork row to the form row whose gguid equals oa_mywork.guid.
    workflowlistConfig.put("join"," left join  "+tablename+"  on (  oa_mywork.guid="+tablename + ".gguid) ");

    String cols = datasourceE.getValueDefault("listshow","");
    
    //把可以显示在列表中的数据读入进来
    //TODO 1 : 这里是有bug的，有可能在此处列名为： table1.colX  table2.colY
    String[] cs = cols.split("\\s");
    // Splitting on single whitespace characters can yield empty tokens, which are skipped. A
    // listed name with no matching column element keeps width 0 and is left out. For example
    // "amount note", where amount has an empty showwidth and note has "5", includes only amount at
    // width 60.
    for(int i=0;i<cs.length;i++)
    {
        String oneCol = cs[i].trim();
        if(oneCol.equals(""))
            continue;
        
        JSONObject col_js = new JSONObject();
        col_js.put("name",tablename+"."+oneCol);
        
        int cw = 0;
        for(int ei=0;ei<es.length;ei++)
        {
            Element ce =  es[ei];
            String colname = ce.getAttributeValue("name","");
            if(colname.equals(oneCol))
            {
                col_js.put("title",ce.getAttributeValue("label",""));
                String tw = ce.getAttributeValue("showwidth","");
                if(tw.equals(""))
                    tw = "60"; //如果什么都未填写，则默认为60
                cw = FF.String2Int(tw);
                col_js.put("width",cw);
                break;
            }
        }
        if(cw>5)
        {
            cols_ja.put(col_js);
        }
        
        
    }
    
    // The file is written with an indent of 4.
    FF.SaveToFile(moreConfigfileName , workflowlistConfig.toString(4));
    
    
}


/**
 * Resolves the unit from the user and delegates; exceptions from the static overload become the
 * error reply.
 */
public String newQuery(String ttype,String templateid,String queryName,String comment,
                       String dsn,String multi,String define,String autoRetrieve,String autoTrim,
                       String table,String pk)
{
    String ret = "";
    user = User.getUserFromRequest(this);

    int unit = user.getUnit();
    try
    {
        ret = newQuery(this.request(), unit, ttype, templateid, queryName, comment, dsn, multi,define,autoRetrieve,autoTrim,table,pk);
    }
    catch (Exception e)
    {
        ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    }
    return ret;
}

  public static String newQuery(HttpServletRequest request,int unit,String ttype,String templateid,String queryName,String comment,
                       String dsn,String multi,String define,String autoRetrieve,String autoTrim,
                       String table,String pk) throws Exception
  {
  // Adds a read-only SQL datasource to db.xml and derives its columns by running the query. The
  // name and comment must be non-empty, and the name may not already belong to any datasource.
  // Validation failures are thrown to the caller rather than turned into a reply here.
  String ret = "";
  queryName = queryName.trim();
  if (queryName.equals(""))
  {
	throw new Exception("请输入名称，它是由字母，数字，下划线组成的");
  }
  comment = comment.trim();
  if (comment.equals(""))
  {
      throw new Exception("请输入含义");
  }

  String path = LoadFlowFormConfig.getTemplatePath(unit,templateid,ttype);
  byte[] db = FF.readBytesFromFile(path + "/db.xml");
  Document document = new Document();
  Element root = null;
  boolean queryExistsInDB = false;

  boolean newdbfile = false;  //该db文件还未创建

  try
  {
	org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
	document.parse(xml);
	root = document.getRootElement();

	Element[] dsc = root.getElements("datasource");

	for (int di = 0; di < dsc.length; di++)
	{
	 Element e = dsc[di];
	 String dsname = e.getAttributeValue("name","");
	 if(dsname.equals(queryName))
	 {
	   queryExistsInDB = true;
	   break;
	 }
	}
  }
  catch (Exception e)
  {
	 // A missing or malformed db.xml starts a new document with a workbook root, and newdbfile
	 // makes the writer add an XML declaration.
	 root = new Element();
	 root.setName("workbook");
	 document.addChild(4, root);
	 newdbfile = true; //该db文件还未创建
	}

  if(queryExistsInDB)
  {
	throw new Exception("已经存在名为"+queryName+"的数据源，请重新命名");
  }

  Element datasourceE = new Element();
  datasourceE.setName("datasource");

  datasourceE.setValue("name", queryName);
  datasourceE.setValue("comment", comment);
  datasourceE.setValue("connection", dsn);

  datasourceE.setValue("type","sql");
  datasourceE.setValue("rowcount", multi);

  datasourceE.setValue("autotrim",autoTrim);
  datasourceE.setValue("table",table);
  datasourceE.setValue("primarykey",pk); //关键字

  // Only "1" enables automatic retrieval; any other value is stored as "false".
  datasourceE.setValue("autoretrieve",autoRetrieve.equals("1") ? "true" : "false");

  root.addChild(4, datasourceE);

  Element sqlE = new Element();
  sqlE.setName("sql");
  // The SQL text is added as the content of a sql element under the datasource.
  sqlE.addChild(128, define);

  datasourceE.addChild(4, sqlE);

  StringWriter sw = new StringWriter();
  org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
  if(newdbfile)
	xw.writeLegacy(32, "xml version=\"1.0\" encoding=\"UTF-8\"");
  document.write(xw);

  // The folder is backed up before the old db.xml is deleted and the new one written.
  LoadFlowFormConfig.backSomeOneFlowForm(path,unit,templateid);

  //删除原来的db.xml
  FF.DeleteFile(path + "/" + "db.xml");
  FileOutputStream fos = new FileOutputStream(new File(path +
	  "/db.xml"));
  fos.write(sw.toString().getBytes("UTF-8"));
  fos.flush(); //强迫立即全部写入
  fos.close(); //关闭文件，同时flush()自动执行

  // refreshQueryColumn runs the SQL and syncs the column elements. Its reply is parsed, and the
  // error value, empty on success, is returned as info, so a bad query still yields ok with a hint
  // while the datasource stays in db.xml.
  String t = refreshQueryColumn(request,unit, ttype, templateid, queryName);
  ZDataParser zdp = new ZDataParser(t);
  String info = zdp.get("error", "");

  ret = "<ok>true</ok><info>" + info + "</info>"; //可能会有提示

  H5DB.rebuildH5DB(templateid);
  return ret;
  }

public String editQuery(String ttype,String templateid,String queryName,String comment,
                       String dsn,String multi,String define,String autoRetrieve,
                       String summary,String autoTrim,String table,String pk)
{
    // Rewrites the settings and SQL of an existing query datasource, then re-derives its columns.
    // The summary is stored after Escape.escape, and a missing datasource is reported as not
    // existing.
    String ret = "";
    user = User.getUserFromRequest(this);

    try
    {
      queryName = queryName.trim();
      if (queryName.equals(""))
      {
          throw new Exception("请输入名称，它是由字母，数字，下划线组成的");
      }
      comment = comment.trim();
      if (comment.equals(""))
      {
          throw new Exception("请输入含义");
      }

      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;
      boolean queryExistsInDB = false;
      boolean newdbfile = false;

      Element datasourceE = null;
      try
      {
        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        document.parse(xml);
        root = document.getRootElement();
        Element[] dsc = root.getElements("datasource");

        for (int di = 0; di < dsc.length; di++)
        {
            Element e = dsc[di];
            String dsname = e.getAttributeValue("name","");
            if(dsname.equals(queryName))
            {
              datasourceE = e;
              break;
            }
        }
      }
      catch (Exception e)
      {
        throw new Exception("数据库配置似乎被删除了");
      }

      if (datasourceE == null)
              throw new Exception("指定的数据源不存在。");
      datasourceE.setValue("comment", comment);
      datasourceE.setValue("summary", Escape.escape(summary));
      datasourceE.setValue("connection", dsn);
      datasourceE.setValue("type","sql");
      datasourceE.setValue("rowcount", multi);
      datasourceE.setValue("autotrim",autoTrim);
      datasourceE.setValue("primarykey",pk); //关键字
      datasourceE.setValue("table",table);
      datasourceE.setValue("autoretrieve",autoRetrieve.equals("1") ? "true" : "false");

      // The first child of the sql element is removed and the new text added, so the element holds
      // only the new SQL when it had one child before.
      Element sqlE = datasourceE.getElement("sql");
      sqlE.removeChild(0);
      sqlE.addChild(128, define);

      StringWriter sw = new StringWriter();
      org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);


      document.write(xw);

      LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
      //删除原来的db.xml
      FF.DeleteFile(path + "/" + "db.xml");
      FileOutputStream fos = new FileOutputStream(new File(path +
          "/db.xml"));
      fos.write(sw.toString().getBytes("UTF-8"));
      fos.flush(); //强迫立即全部写入
      fos.close(); //关闭文件，同时flush()自动执行


      // The instance overload resolves the user again; its error text is passed back as info, as
      // in newQuery.
      String t = refreshQueryColumn( ttype, templateid, queryName);
      ZDataParser zdp = new ZDataParser(t);
      String info = zdp.get("error", "");

      H5DB.rebuildH5DB(templateid);
      ret = "<ok>true</ok>"+
            "<info>" + info + "</info>" //可能会有提示
            ;
    }
    catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";

    }

    return ret;
}


public String setWhere(String ttype,String templateid,String queryName,
                       String w1,
                       String w2,
                       String w3,
                       String w4,
                       String w5,
                       String w6,
                       String w7,
                       String w8,
                       String w9,
                       String w10,
                       String w11,
                       String w12,
                       String w13,
                       String w14,
                       String w15,
                       String w16,
                       String w17,
                       String w18,
                       String w19,
                       String w20,
                       String w21,
                       String w22,
                       String w23,
                       String w24,
                       String w25,
                       String w26,
                       String w27,
                       String w28,
                       String w29,
                       String w30,
                       String w31,
                       String w32,
                       String w33,
                       String w34,
                       String w35,
                       String w36,
                       String w37,
                       String w38,
                       String w39,
                       String w40)
{
      // Replaces the where conditions of a datasource with the non-blank values among forty fixed
      // slots, kept in slot order. For example w1 "x = 3", w2 " " and w3 "y > 1" give two where
      // elements. Every slot must be non-null, because each one is trimmed.
      String ret = "";
      user = User.getUserFromRequest(this);
      try
      {
          queryName = queryName.trim();

          String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
          byte[] db = FF.readBytesFromFile(path + "/db.xml");

          Document document = new Document();
          Element root = null;
          boolean queryExistsInDB = false;
          boolean newdbfile = false;

          Element datasourceE = null;
          try
          {
              org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
              document.parse(xml);
              root = document.getRootElement();
              Element[] dsc = root.getElements("datasource");

              for (int di = 0; di < dsc.length; di++)
              {
                  Element e = dsc[di];
                  String dsname = e.getAttributeValue("name", "");
                  if (dsname.equals(queryName))
                  {
                      datasourceE = e;
                      break;
                  }
              }
          }
          catch (Exception e)
          {
              throw new Exception("数据库配置似乎被删除了");
          }

          if (datasourceE == null)
              throw new Exception("指定的数据源不存在。");

          //<where>x = 3</where>
          Element whereE = datasourceE.getElement("whereDefine");
          // Existing children are removed from the last index down so the indexes still to be
          // visited stay valid; a datasource without a whereDefine element gets a new one.
          if (whereE != null)
          {
              int cn = whereE.getChildCount();
              for (int i = cn - 1; i >= 0; i--)
              {
                  whereE.removeChild(i);
              }
          }
          else
          {
              whereE = new Element();
              whereE.setName("whereDefine");
              datasourceE.addChild(4,whereE);
          }

          String[] w = new String[40];
          w[0] = w1;
          w[1] = w2;
          w[2] = w3;
          w[3] = w4;
          w[4] = w5;
          w[5] = w6;
          w[6] = w7;
          w[7] = w8;
          w[8] = w9;
          w[9] = w10;
          w[10] = w11;
          w[11] = w12;
          w[12] = w13;
          w[13] = w14;
          w[14] = w15;
          w[15] = w16;
          w[16] = w17;
          w[17] = w18;
          w[18] = w19;
          w[19] = w20;
          w[20] = w21;
          w[21] = w22;
          w[22] = w23;
          w[23] = w24;
          w[24] = w25;
          w[25] = w26;
          w[26] = w27;
          w[27] = w28;
          w[28] = w29;
          w[29] = w30;
          w[30] = w31;
          w[31] = w32;
          w[32] = w33;
          w[33] = w34;
          w[34] = w35;
          w[35] = w36;
          w[36] = w37;
          w[37] = w38;
          w[38] = w39;
          w[39] = w40;

          for (int i = 0; i < w.length; i++)
          {
              if (!w[i].trim().equals(""))
              {
                  Element we = new Element();
                  we.setName("where");
                  we.addChild(128, w[i]);
                  whereE.addChild(4, we);
              }
          }

          StringWriter sw = new StringWriter();
          org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);

          document.write(xw);

          LoadFlowFormConfig.backSomeOneFlowForm(path, user.getUnit(), templateid);
          FF.DeleteFile(path + "/" + "db.xml");
          FileOutputStream fos = new FileOutputStream(new File(path +
              "/db.xml"));
          fos.write(sw.toString().getBytes("UTF-8"));
          fos.flush(); //强迫立即全部写入
          fos.close(); //关闭文件，同时flush()自动执行

          // Columns are refreshed after the conditions change; its reply is not checked, so a
          // failing query still returns ok.
          refreshQueryColumn(ttype, templateid, queryName);
          H5DB.rebuildH5DB(templateid);
          ret = "<ok>true</ok>";

      }
      catch (Exception e)
      {
          ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
      }
      return ret;
}



public String setMasterTable(String ttype,String templateid,String tablename)
{
   // Opens a connection, delegates to the connection-taking overload with the user's unit, and
   // releases the connection in every case.
   String ret = "";
   user = User.getUserFromRequest(this);
   DBF dbf = DBF.getInstance();
   Connection con = null;
    try
    {
        con = dbf.getConnection();
        ret = setMasterTable(con,request(),user.getUnit(),ttype,templateid,
                             tablename);
    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }finally{
          dbf.ReleaseConnection(con);
    }

    return ret;
}

public static String setMasterTable(HttpServletRequest request,int unit,String ttype,String templateid,String tablename)
{
   // Static entry for callers without an instance; it opens and releases its own connection around
   // the same delegation.
   String ret = "";
   DBF dbf = DBF.getInstance();
   Connection con = null;
    try
    {
        con = dbf.getConnection();
        ret = setMasterTable(con,request,unit,ttype,templateid,tablename);
    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }finally{
          dbf.ReleaseConnection(con);
    }

    return ret;
}

public static String setMasterTable(Connection con,HttpServletRequest request,int unit,String ttype,String templateid,String tablename)
{
    // Resolves the template folder for the template type and hands over to the overload that works
    // on a folder path.
    String path = LoadFlowFormConfig.getTemplatePath(unit,templateid,ttype);
    return setMasterTable(con,path,unit,templateid,tablename);
}


public static String setMasterTable(Connection con,String path,int unit,String templateid,String tablename)
{
    // An empty table name returns ok without touching the database or db.xml.
    if(tablename.equals(""))
        return "<ok>true</ok>";

    String ret = "";
    try
    {
        // The template row's mastertablename is updated before db.xml is read, so this update
        // stays even when the file turns out to be empty.
        runUpdate(con,"update oa_workbook_template set mastertablename=? where id=?",tablename,toInt(templateid));

        byte[] db = FF.readBytesFromFile(path + "/db.xml");
        new ArrayList();
        new ArrayList();

        if (db == null || db.length == 0)
        {
          throw new Exception("尚未定义任何表");
        }

        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        Document document = new Document();
        document.parse(xml);
        Element[] dsc = document.getRootElement().getElements("datasource");
        // Every datasource's table element gets master "true" when its name matches and "false"
        // otherwise, so at most the matching table ends up marked.
        for (int di = 0; di < dsc.length; di++)
        {
              Element e = dsc[di];
              e.getAttributeValue("type","table");
              Element tableE = e.getElement("table");
              String name = tableE.getAttributeValue("name","");
              if(name.equals(tablename))
              {
                  tableE.setValue("master","true");

              }
              else
              {
                  tableE.setValue("master","false");
              }
        }
        StringWriter sw = new StringWriter();
        org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
        document.write(xw);
        String s = System_BaseInfo.GetFileRoot() + "/flowform_backup/flowform" +System_BaseInfo.GetFlowFormSubPath()+"/"+unit+"/"+templateid;
        LoadFlowFormConfig.backSomeOneFlowForm(path,unit,templateid);
        FF.DeleteFile(path + "/" + "db.xml");
        FileOutputStream fos = new FileOutputStream(new File(path +
            "/db.xml"));
        fos.write(sw.toString().getBytes("UTF-8"));
        fos.flush(); //强迫立即全部写入
        fos.close(); //关闭文件，同时flush()自动执行

        H5DB.rebuildH5DB(templateid);
        
        
        ret = "<ok>true</ok>";

    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }

    return ret;


}



public String dropDataSource(String ttype,String templateid,String tablename)
{
     // Opens a connection and delegates with backup enabled.
     String ret = "";
     DBF dbf = DBF.getInstance();
     Connection con = null;
     user = User.getUserFromRequest(this);
     String tip = "";
     try
     {
        con = dbf.getConnection();

        ret = dropDataSource(request(),con,user.getUnit(),ttype,templateid,tablename,true); //backup

     }
     catch(Exception e)
     {
       ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
     }finally{
           dbf.ReleaseConnection(con);
     }

return ret;
}

public static String dropDataSource(HttpServletRequest req,Connection con,int unit,String ttype,String templateid,String tablename,boolean needBackup)
{
     // Removes one datasource from db.xml and, for table datasources on the default connection,
     // drops the database table only when it is empty. The reply carries an escaped tip describing
     // what was done.
     String ret = "";
     DBF dbf = DBF.getInstance();
     String tip = "";
     try
     {
         String path = LoadFlowFormConfig.getTemplatePath(unit,templateid,ttype);
         byte[] db = FF.readBytesFromFile(path + "/db.xml");

         Document document = new Document();
         Element root = null;

         boolean tableExistsInDB = false;
         try
         {
                   org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
                   document.parse(xml);
                   root = document.getRootElement();
                   Element[] dsc = root.getElements("datasource");
                   int fr = -1;
                   String type = "";
                   boolean isMasterTable = false;
                   String connection = "";
                   // type, master and connection are overwritten for every datasource up to the
                   // match, so after the break they describe the matched one.
                   for (int i = 0; i < dsc.length; i++)
                   {
                       Element e = dsc[i];
                       String dsname = e.getAttributeValue("name", "");
                       type = e.getAttributeValue("type","table");
                       isMasterTable = e.getAttributeValue("master",false);
                       connection = e.getAttributeValue("connection","default");
                       if(dsname.equals(tablename))
                       {
                           fr = i;
                           break;
                       }
                   }
                   if(fr<0)
                   {
                       throw new Exception("没有找到数据源"+tablename);
                   }
                   // The master datasource may be removed only when it is the only datasource
                   // left.
                   if(isMasterTable && dsc.length>1)
                   {
                       throw new Exception("在删除主表前，必须先把辅表全部删除");
                   }
                   root.removeChild(fr);

                   StringWriter sw = new StringWriter();
                   org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
                   document.write(xw);

                   // Only callers that ask for a backup get one before db.xml is replaced.
                   if(needBackup)
                        LoadFlowFormConfig.backSomeOneFlowForm(path,unit,templateid);
                   FF.DeleteFile(path + "/" + "db.xml");
                   FileOutputStream fos = new FileOutputStream(new File(path +
                                 "/db.xml"));
                             fos.write(sw.toString().getBytes("UTF-8"));
                             fos.flush(); //强迫立即全部写入
                             fos.close(); //关闭文件，同时flush()自动执行
                             if(type.equals("table"))
                             {   //如果是数据源是表，则还要看看是否需要删除表
                                if(connection.equals("default"))
                                {
                                        // The database check uses a fresh default connection, and
                                        // the finally block releases whichever connection con
                                        // holds at the end.
                                        con = dbf.getConnection();
                                        if(FF.tableExists(con, tablename))
                                        {
                                            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select count(*) from "+tablename);
                                            ds.retrieve();
                                            // The count(*) result decides: zero rows drops the
                                            // table, and any data keeps it and says so in the tip.
                                            if(ds.getInt(0,0)==0)
                                            {
                                                FF.SafeExecute(con,"drop table "+tablename);
                                                tip = "成功地在本模板中删除数据源"+tablename+"，并且成功地在数据库中删除了表"+tablename;
                                            }
                                            else
                                            {
                                                tip = "成功地在本模板中删除数据源"+tablename+"，但由于该表已经存在数据，所以并没有在数据库中删除该表";
                                            }
                                        }
                                }
                                else
                                {
                                    tip = "成功地在本模板中删除数据源"+tablename+"，但由于该表并不是本系统内的表，所以并没有在数据库中删除该表";
                                }
                             }
                             else
                             {
                                 tip = "成功地在本模板中删除数据源"+tablename+"， 由于该数据源是基于查询结果的只读数据源，所以不会有任何数据库对象被删除。";
                             }
         }
         catch(Exception e)
         {
             //删除出错
         }
         // Exceptions inside the inner block are caught there, so this point is still reached and
         // the reply is ok with whatever tip had been set.
         H5DB.rebuildH5DB(templateid);
         ret = "<ok>true</ok><tip>"+Escape.escape(tip)+"</tip>";
     }
     catch(Exception e)
     {
         ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
     }finally{
           dbf.ReleaseConnection(con);
     }

return ret;
}





public String newColumn(String ttype, String templateid, String table, String col,
                      String caption, String type, String size,
                      String decimalCount)
{
        // String-argument variant for the page: size and decimal count are passed as received and
        // the master flag is not set.
        RPCParameter p  = new RPCParameter();

        p.put("templateid", templateid);
        p.put("table",table);
        p.put("col", col);

        p.put("caption", caption);
        p.put("type", type);
        p.put("ttype",ttype);
        p.put("size", size);
        p.put("decimalcount", decimalCount);

        RPCParameter ret = LoadFlowFormConfig.newColumn(p,this.request());
        if(ret.Success)
          return "<ok>true</ok>";
        return "<ok>false</ok><error>"+ret.ErrorText+"</error>";
}

public String newComputer(String ttype,String templateid,String table,String col,
                      String caption,String define,String fillback)
{
       // Packs a computed column definition (expression and fillback) and delegates to
       // LoadFlowFormConfig.newComputer.
       RPCParameter p  = new RPCParameter();

       p.put("ttype",ttype);
       p.put("templateid", templateid);
       p.put("table",table);

       p.put("col", col);
       p.put("caption", caption);
       p.put("define", define);
       p.put("fillback", fillback);

       RPCParameter ret = LoadFlowFormConfig.newComputer(p,this.request());

       if (ret.Success)
           return "<ok>true</ok>";
       return "<ok>false</ok><error>" + ret.ErrorText + "</error>";
}


public String refreshQueryColumn(String ttype,String templateid,String table)
{
    // Resolves the user's unit and delegates to the static overload.
    user = User.getUserFromRequest(this);
    return refreshQueryColumn(this.request(),user.getUnit(), ttype, templateid, table);
}


public static String refreshQueryColumn(HttpServletRequest request,int unit,String ttype,String templateid,String table)
{
 // Syncs the column elements of a SQL datasource with the columns its query returns. Elements for
 // columns the query no longer yields are removed, and result columns without an element are
 // appended through LoadFlowFormConfig.newQueryColE. The connection is the one named by the
 // datasource's connection attribute.
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
    try
    {
      String path = LoadFlowFormConfig.getTemplatePath(unit,templateid,ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;

      Element datasourceE = null;
      try
      {
        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        document.parse(xml);
        root = document.getRootElement();
        Element[] dsc = root.getElements("datasource");

        for (int di = 0; di < dsc.length; di++)
        {
            Element e = dsc[di];
            String dsname = e.getAttributeValue("name", "");
            if (dsname.equals(table))
            {
                datasourceE = e;
                break;
            }
        }
      }
      catch(Exception e)
      {
          throw new Exception("数据库配置似乎被删除了");
      }

      if(datasourceE==null)
          throw new Exception("指定的数据源不存在。");

      Element sqlE = datasourceE.getElement("sql");

      String connection = datasourceE.getAttributeValue("connection", "");
      con = dbf.getConnection(connection);
      if(con == null)
        throw new Exception("指定的数据库无法连接");

      String sql = sqlE.getText();
      sql = FF.removeInvalidCharOfSQL(sql);

      DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
      // A query that yields no columns is treated as invalid, and the datastore's error message is
      // appended to the error.
      if(ds.getColumnCount()==0)
            throw new Exception("指定的查询语句不合法"+ ds.getError().getMessage());

      Element[] es = datasourceE.getElements("column");
      java.util.ArrayList collist = new java.util.ArrayList();
      // Stale names are collected first and removed in a second pass, so removal does not disturb
      // the iteration over the element array.
      for (int di = 0; di < es.length; di++)
      {
          Element ce = es[di];
          String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
          int col = ds.col2Index(colname);
          if (col < 0)
              collist.add(colname);
      }

      for (int i = 0; i < collist.size(); i++)
      {
          String col = (String) collist.get(i);
          // For each stale name only the first column child with that exact name is removed.
          for (int k = 0; k < datasourceE.getChildCount(); k++)
          {
              Object o = datasourceE.getChild(k);
              if (o instanceof Element)
              {
                  Element ec = (Element) o;
                  if (!ec.getName().equals("column"))
                      continue;
                  if (ec.getAttributeValue("name", "").equals(col))
                  {
                      datasourceE.removeChild(k);
                      break;
                  }
              }
          }
      }

      // The element list is read again after removals, and each result column is compared by exact
      // name before a new element is appended.
      es = datasourceE.getElements("column");

      for(int i=0;i<ds.getColumnCount();i++)
      {
           String col = ds.getColumnName(i);
           boolean exists = false;
           for(int k=0;k<es.length;k++)
           {
               if(es[k].getAttributeValue("name","").equals(col))
               {
                    exists = true;
                    break;
               }
           }
           if(!exists)
           {
             Element e = LoadFlowFormConfig.newQueryColE(col,col); //默认只读
             datasourceE.addChild(4, e);
           }
      }



      StringWriter sw = new StringWriter();
      org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
      document.write(xw);

      LoadFlowFormConfig.backSomeOneFlowForm(path,unit,templateid);
      FF.DeleteFile(path + "/" + "db.xml");
      FileOutputStream fos = new FileOutputStream(new File(path +
              "/db.xml"));
      fos.write(sw.toString().getBytes("UTF-8"));
      fos.flush(); //强迫立即全部写入
      fos.close(); //关闭文件，同时flush()自动执行

      H5DB.rebuildH5DB(templateid);
      ret = "<ok>true</ok>";
    }
    catch(Exception e)
    {
          ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }finally{
      dbf.ReleaseConnection(con);
    }
    return ret;
}


public String getPureSQL(String ttype,String templateid,String table)
{
 // Returns the datasource's SQL after FF.removeInvalidCharOfSQL and parseInnerParameter(sql,
 // true), without writing any file. The SQL is embedded unescaped in the sql element.
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
 user = User.getUserFromRequest(this);

 try
 {
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;

      Element datasourceE = null;
      try
      {
        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        document.parse(xml);
        root = document.getRootElement();
        Element[] dsc = root.getElements("datasource");

        for (int di = 0; di < dsc.length; di++)
        {
            Element e = dsc[di];
            String dsname = e.getAttributeValue("name", "");
            if (dsname.equals(table))
            {
                datasourceE = e;
                break;
            }
        }
      }
      catch(Exception e)
      {
          throw new Exception("数据库配置似乎被删除了");
      }

      if(datasourceE==null)
          throw new Exception("指定的数据源不存在。");

      Element sqlE = datasourceE.getElement("sql");

      String connection = datasourceE.getAttributeValue("connection", "");
      con = dbf.getConnection(connection);
      if(con == null)
        throw new Exception("指定的数据库无法连接");

      String sql = sqlE.getText();
      sql = FF.removeInvalidCharOfSQL(sql);

      DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
      sql = ds.parseInnerParameter(sql,true);


      ret = "<ok>true</ok><sql>" + sql + "</sql>";



 }
 catch(Exception e)
 {
      ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
 }finally{
  dbf.ReleaseConnection(con);
 }
return ret;



}

public String refreshTableColumn(String ttype,String templateid,String table)
{
    // Delegates with the current request.
    return refreshTableColumn(this.request(),ttype,templateid,table);
}

public static String refreshTableColumn(HttpServletRequest request,String ttype,String templateid,String table)
{
 // Adds column elements for database columns that the table element does not list yet, taking type
 // name, precision and scale from the column metadata. Existing elements are never removed or
 // changed. A table that returns no columns is reported as not existing yet.
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
 User user = User.getUserFromRequest(request);

 try
 {
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;

      Element datasourceE = null;
      try
      {
        org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
        document.parse(xml);
        root = document.getRootElement();
        Element[] dsc = root.getElements("datasource");

        for (int di = 0; di < dsc.length; di++)
        {
            Element e = dsc[di];
            String dsname = e.getAttributeValue("name", "");
            if (dsname.equals(table))
            {
                datasourceE = e;
                break;
            }
        }
      }
      catch(Exception e)
      {
          throw new Exception("数据库配置似乎被删除了");
      }

      if(datasourceE==null)
          throw new Exception("指定的数据源不存在。");

      Element tableE = datasourceE.getElement("table");

      String connection = datasourceE.getAttributeValue("connection", "");
      con = dbf.getConnection(connection);
      if(con == null)
        throw new Exception("指定的数据库无法连接");

      String tablename = tableE.getAttributeValue("name","");
      DataStore_2 ds = DataStoreFactory.newDataStore(con,
          "select * from " + tablename);
      if(ds.getColumnCount()==0)
          throw new Exception("指定的表尚不存在");

      Element[] es = tableE.getElements("column");

      for(int i=0;i<ds.getColumnCount();i++)
      {
           String col = ds.getColumnName(i);
           boolean exists = false;
           for(int k=0;k<es.length;k++)
           {
               if(es[k].getAttributeValue("name","").equals(col))
               {
                    exists = true;
                    break;
               }
           }
           if(!exists)
           {
             ColumnProperty CP =  ds.getColumnProperty(i);

             Element e = LoadFlowFormConfig.newColE(col, col, CP.getDataTypeName(),CP.getPrecision(),CP.getScale());
             tableE.addChild(4, e);
           }
      }
      StringWriter sw = new StringWriter();
      org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
      document.write(xw);
      String s = System_BaseInfo.GetFileRoot() + "/flowform_backup/flowform" +System_BaseInfo.GetFlowFormSubPath()+"/"+user.getUnit()+"/"+templateid;
      LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
      FF.DeleteFile(path + "/" + "db.xml");
      FileOutputStream fos = new FileOutputStream(new File(path +
                    "/db.xml"));
      fos.write(sw.toString().getBytes("UTF-8"));
      fos.flush(); //强迫立即全部写入
      fos.close(); //关闭文件，同时flush()自动执行

      H5DB.rebuildH5DB(templateid);
      ret = "<ok>true</ok>";
 }
 catch(Exception e)
 {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
 }finally{
      dbf.ReleaseConnection(con);
 }
return ret;
}


public String editColumn(String ttype,String templateid,String tablename,String col,
                             String label,String description,String defaultvalue,
                             String showwidth,String search,String modifylog,
                             String checknull, String usedAsGroupCol,
                         String usedAsAggregateCol
                         ,String synchro)
{
    // Delegates with the current request.
    return editColumn(this.request(),ttype,templateid,tablename,col,label,description,defaultvalue,showwidth,search,modifylog,checknull,usedAsGroupCol,usedAsAggregateCol,synchro);
}


public static String editColumn(HttpServletRequest request,String ttype,String templateid,String tablename,String col,
                             String label,String description,String defaultvalue,
                             String showwidth,String search,String modifylog,
                             String checknull, String usedAsGroupCol,
                         String usedAsAggregateCol
                         ,String synchro)
{
 // Updates the display and behaviour settings of one column of a datasource. For SQL datasources
 // the columns are direct children of the datasource element; for tables they sit under its table
 // element. The column name is matched case-insensitively.
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
     User user = User.getUserFromRequest(request);


 String tip = "";
 try
 {
  String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
  byte[] db = FF.readBytesFromFile(path + "/db.xml");

  Document document = new Document();
  Element root = null;

  boolean tableExistsInDB = false;
  org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
  document.parse(xml);
  root = document.getRootElement();
  Element[] dsc = root.getElements("datasource");
  int fr = -1;
  String type = "";
  Element masterDataSourceE = null;
  Element pe = null;
  for (int i = 0; i < dsc.length; i++)
  {
      Element e = dsc[i];
      String dsname = e.getAttributeValue("name", "");
      if (!dsname.equals(tablename))
          continue;
      type = e.getAttributeValue("type","table");
      if(type.equals("sql"))
      {
          pe = e; //拿到了
      }
      else
      {
          pe = e.getElement("table");
          // A datasource whose table element is marked master is remembered so the workflow list
          // configuration can be rebuilt after saving.
          if (pe.getValue("master").equalsIgnoreCase("true"))
          {
              masterDataSourceE = e; //找到了
          }
      }
      break;
  }
  if(pe==null)
  {
      throw new Exception("没有找到数据源"+tablename);
  }

  int en = pe.getChildCount();
  Element ce = null;
  for(int i=0;i< en;i++)
  {
      Object c = pe.getChild(i);
      if(c instanceof Element)
      {
          Element tce = (Element)c;
          String colname = tce.getAttributeValue("name", "").toLowerCase().trim();
          if (colname.equalsIgnoreCase(col))
          {
              ce = tce;
              break;
          }
      }
  }
  if(ce==null)
  {
      throw new Exception("指定的字段不存在");
  }

  ce.setValue("label",label);
  ce.setValue("description",description);

  // Default value, synchro, width, search, modify log and null check apply only to table
  // datasources. Their flags become "true" only for "1". The group and aggregate settings apply to
  // both kinds.
  if(type.equals("table"))
  {
      defaultvalue = defaultvalue.trim();
      ce.setValue("defaultvalue",defaultvalue);
      ce.setValue("synchro",synchro);
      ce.setValue("showwidth",showwidth);

      ce.setValue("search",search.equals("1") ? "true" : "false");
      ce.setValue("modifylog",modifylog.equals("1") ? "true" : "false");
      ce.setValue("checknull",checknull.equals("1") ? "true" : "false");
  }
  ce.setValue("usedAsGroupCol",usedAsGroupCol);
  ce.setValue("usedAsAggregateCol",usedAsAggregateCol);


  StringWriter sw = new StringWriter();
  org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
  document.write(xw);
  LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
  FF.DeleteFile(path + "/" + "db.xml");
  FileOutputStream fos = new FileOutputStream(new File(path +"/db.xml"));
  fos.write(sw.toString().getBytes("UTF-8"));
  fos.flush();
  fos.close();

  //在flowmanage里面重建 morecolumnshowinflowlist
  if(masterDataSourceE!=null)
  {
      // Label and width changes on the master table feed the workflow list, so
      // morecolumnshowinflowlist.json is rebuilt from it.
      rebuildMoreColumnsShowInFlow(path, tablename, masterDataSourceE);
  }

  H5DB.rebuildH5DB(templateid);

  ret = "<ok>true</ok>";
 }
 catch(Exception e)
 {
     ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
 }finally{
    dbf.ReleaseConnection(con);
 }
return ret;

}



public static String editMoreColumn(HttpServletRequest request,String ttype,String templateid,String config)
{
    // Batch form of editColumn. Each JSON entry names a table and column, and its key is
    // lower-cased as "table-col", so a later entry with the same key replaces an earlier one. For
    // example {"tablename":"Orders","col":"Amount","label":"Sum"} gets key "orders-amount". The
    // JSON is parsed before the try block, so malformed config throws out of the method instead of
    // producing an error reply.
    JSONArray ja = new JSONArray(config);
    HashMap<String,JSONObject> configMap = new HashMap<String,JSONObject>();
    for (int i=0;i<ja.length();i++)
    {
        JSONObject jo = ja.getJSONObject(i);
        String tablename = jo.getString("tablename","").toLowerCase();
        String col = jo.getString("col","").toLowerCase();
        String key = tablename + "-" + col;
        configMap.put(key,jo);
    }
    
    
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
     User user = User.getUserFromRequest(request);


 String tip = "";
 try
 {
  String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
  byte[] db = FF.readBytesFromFile(path + "/db.xml");

  Document document = new Document();
  Element root = null;

  boolean tableExistsInDB = false;
  org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
  document.parse(xml);
  root = document.getRootElement();
  Element[] dsc = root.getElements("datasource");
  int fr = -1;
  String type = "";
  Element masterDataSourceE = null;
  Element pe = null;
  // Every datasource is visited, and every child element of its column container is checked
  // against the map.
  for (int pi = 0; pi < dsc.length; pi++)
  {
      Element e = dsc[pi];
      String dsname = e.getAttributeValue("name", "").toLowerCase();
      type = e.getAttributeValue("type","table");
      if(type.equals("sql"))
      {
          pe = e; //拿到了
      }
      else
      {
          pe = e.getElement("table");
          if (pe.getValue("master").equalsIgnoreCase("true"))
          {
              masterDataSourceE = e; //找到了
          }
      }
      
      
      int en = pe.getChildCount();
      Element ce = null;
      for(int i=0;i< en;i++)
      {
          Object c = pe.getChild(i);
          if(c instanceof Element)
          {
              ce = (Element)c;
              String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
              String key = dsname + "-"+colname;

              if(configMap.containsKey(key))
              {
                  JSONObject jo = configMap.get(key);
                  jo.getString("tablename","");
                  jo.getString("col","");
                  String label = jo.getString("label",null);
                  String description = jo.getString("description",null);
                  String defaultvalue = jo.getString("defaultvalue",null);
                  String showwidth = jo.getString("showwidth",null);
                  String search = jo.getString("search",null);
                  String modifylog = jo.getString("modifylog",null);
                  String checknull = jo.getString("checknull",null);
                  String usedAsGroupCol = jo.getString("usedAsGroupCol",null);
                  String usedAsAggregateCol = jo.getString("usedAsAggregateCol",null);
                  String synchro = jo.getString("synchro",null);

                  // Only fields present in the entry are written; a field left out keeps its
                  // current value.
                  if(label!=null)
                      ce.setValue("label",label);
                  
                  if(description!=null)
                      ce.setValue("description",description);

                  
                  if(type.equals("table"))
                  {
                      if(defaultvalue!=null)
                          ce.setValue("defaultvalue",defaultvalue.trim());
                      
                      if(synchro!=null)
                          ce.setValue("synchro",synchro);
                      
                      if(showwidth!=null)
                          ce.setValue("showwidth",showwidth);

                      if(search!=null)
                          ce.setValue("search",search.equals("1") ? "true" : "false");
                      
                      if(modifylog!=null)
                          ce.setValue("modifylog",modifylog.equals("1") ? "true" : "false");
                      
                      if(checknull!=null)
                          ce.setValue("checknull",checknull.equals("1") ? "true" : "false");
                  }
                  
                  if(usedAsGroupCol!=null)
                      ce.setValue("usedAsGroupCol",usedAsGroupCol);
                  
                  if(usedAsAggregateCol!=null)
                      ce.setValue("usedAsAggregateCol",usedAsAggregateCol);
                  
              } 
           }
      }
      
      // Once a master table has been seen, this runs for that datasource and for every later one,
      // each time with the current datasource's name.
      if(masterDataSourceE!=null)
      {
          rebuildMoreColumnsShowInFlow(path, dsname, masterDataSourceE);
      }
      
  }
 

  StringWriter sw = new StringWriter();
  org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
  document.write(xw);
  LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
  FF.DeleteFile(path + "/" + "db.xml");
  FileOutputStream fos = new FileOutputStream(new File(path +"/db.xml"));
  fos.write(sw.toString().getBytes("UTF-8"));
  fos.flush();
  fos.close();

  H5DB.rebuildH5DB(templateid);

  ret = "<ok>true</ok>";
 }
 catch(Exception e)
 {
     ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
 }finally{
    dbf.ReleaseConnection(con);
 }
return ret;

}


public String saveGroupDefine(String ttype,String templateid,
        String dsn,String name,String define)
{

    // Adds or replaces one group definition in group.json, which maps a datasource name to an
    // array of definitions. A definition without an id gets a new GUID and must not share its name
    // with an existing entry. One with an id replaces the entry with that id, which then moves to
    // the end of the array.
    String ret = "";
    user = User.getUserFromRequest(this);

    try
    {
        String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
        String fileName = path+"/group.json";

        // The file's content must parse as a JSON object, or the call fails with the parse error.
        JSONObject js = new JSONObject(FF.ReadFile(fileName));
        JSONArray ja = js.getJSONArray(dsn,null);
        if(ja==null)
        {
            ja = new JSONArray();
            js.put(dsn,ja);
        }
        
        JSONObject def = new JSONObject(define);
        String id = def.getString("id","");
        boolean isNew = false;
        if(id.equals(""))
        {
            isNew = true;
            id = DataStoreFactory.newGUID();
            def.put("id",id);
        }

        if(isNew)
        {
            for(int i=0;i<ja.length();i++)
            {
                JSONObject one = ja.getJSONObject(i);
                if(one.getString("name").equals(name))
                    throw new Exception("名称已经存在 。");
            }
        }
        else
        {
            for(int i=0;i<ja.length();i++)
            {
                JSONObject one = ja.getJSONObject(i);
                if(one.getString("id").equals(id))
                {
                    ja.remove(i);
                    break;
                }
            }
        }
        
        ja.put(def);
        FF.SaveToFile(fileName,js.toString(4));

        // The reply tells the page whether the entry was new and gives its id, so the page can
        // later update the same entry.
        ret = "<ok>true</ok><isnew>"+isNew+"</isnew><id>"+id+"</id><name>"+name+"</name>";

    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }

    return ret;


}

public String deleteGroupDefine(String ttype,String templateid,String dsn,String id)
{
    // Removes the first definition with the given id. An unknown id leaves the array as it was,
    // but the file is still written and the reply is ok.
    String ret = "";
    user = User.getUserFromRequest(this);

    try
    {
        String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
        String fileName = path+"/group.json";

        JSONObject js = new JSONObject(FF.ReadFile(fileName));
        JSONArray ja = js.getJSONArray(dsn,null);
        if(ja==null)
        {
            ja = new JSONArray();
            js.put(dsn,ja);
        }
        for(int i=0;i<ja.length();i++)
        {
            JSONObject one = ja.getJSONObject(i);
            if(one.getString("id").equals(id))
            {
                ja.remove(i);
                break;
            }
        }
        
        FF.SaveToFile(fileName,js.toString(4));

        ret = "<ok>true</ok>";
    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }

    return ret;
    
    
}



public String dropColumn(String ttype,String templateid,String tablename,String column)
{
     // Removes one column from a datasource configuration and, for table datasources on the
     // default connection, from the database as well. An empty table is dropped entirely, and the
     // tip says it will be recreated when the template is next opened. A table with data goes
     // through dropcolumn.
     String ret = "";
     DBF dbf = DBF.getInstance();
     Connection con = null;
     user = User.getUserFromRequest(this);

     String tip = "";
     try
     {
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;

      boolean tableExistsInDB = false;
      org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
      document.parse(xml);
      root = document.getRootElement();
      Element[] dsc = root.getElements("datasource");
      int fr = -1;
      String type = "";
      boolean isMasterTable = false;
      boolean isColumn = false;
      String connection = "";
      Element pe = null;
      for (int i = 0; i < dsc.length; i++)
      {
          Element e = dsc[i];
          String dsname = e.getAttributeValue("name", "");
          type = e.getAttributeValue("type","table");
          isMasterTable = e.getAttributeValue("master",false);
          connection = e.getAttributeValue("connection","default");
          if(!dsname.equals(tablename))
              continue;
          if(type.equals("sql"))
          {
              pe = e;
          }
          else
          {
              pe = e.getElement("table");
          }
          fr = i;
          break;
      }

      if(fr<0)
      {
          throw new Exception("没有找到数据源"+tablename);
      }
      // id, gguid, inner_xh and inner_c_xh are refused by name, and any column element marked
      // reserved is refused during the search below.
      if(column.equals("id") || column.equals("gguid") || column.equals("inner_xh") || column.equals("inner_c_xh"))
      {
          throw new Exception("系统保留字段不允许删除");
      }


      int en = pe.getChildCount();
      for(int i=0;i< en;i++)
      {
          Object c = pe.getChild(i);
          if(c instanceof Element)
          {
              Element ce = (Element)c;
              String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
              if(colname.equalsIgnoreCase(column))
              {
                  if(ce.getAttributeValue("reserved",false))
                  {
                      throw new Exception("系统保留字段不允许删除");
                  }

                  // Only elements named "column" count as real columns; other children, such as
                  // computed columns, touch configuration only.
                  isColumn = ce.getName().equals("column");
                  pe.removeChild(i);
                  break;
              }
          }
      }

      StringWriter sw = new StringWriter();
      org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
      document.write(xw);
      LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
      FF.DeleteFile(path + "/" + "db.xml");
      FileOutputStream fos = new FileOutputStream(new File(path +"/db.xml"));
      fos.write(sw.toString().getBytes("UTF-8"));
      fos.flush();
      fos.close();

       if(type.equals("table"))
       {
          if(connection.equals("default"))
          {
              con = dbf.getConnection();
              if(FF.tableExists(con, tablename))
              {
                      if(isColumn)
                      {
                          DataStore_2 ds = DataStoreFactory.newDataStore(con,"select count(*) from "+tablename);
                          ds.retrieve();
                          if(ds.getInt(0,0)==0)
                          {
                              FF.SafeExecute(con,"drop table "+tablename);
                              tip = "成功地在本模板中删除数据源"+tablename+"中的名为"+column+"的字段配置，并且在再次打开模板时，重新在数据库中创建表"+tablename;
                          }
                          else
                          {
                              String tip2 = dropcolumn(con,tablename,column);
                              if(tip2.equals(""))
                              {
                                  tip = "成功地在本模板中删除数据源"+tablename+"中的名为"+column+"的字段配置，并在数据库中成功删除字段。";
                              }
                              else
                              {
                                  tip = "虽然在本模板中删除了数据源"+tablename+"中的名为"+column+"的字段配置，但无法在数据库中删除字段。原因是："+tip2;
                              }
                          }
                      }
                      else
                      {
                          tip = "成功地在本模板中删除数据源"+tablename+"中的名为"+column+"的计算列配置";
                      }
              }
          }
          else
          {
              tip = "成功地在本模板中删除数据源"+tablename+"中的名为"+column+"的字段配置 ，但由于该表并不是本系统内的表，所以并没有在数据库中做任何操作";
          }
       }
       else
       {
           tip = "成功地在本模板中删除数据源"+tablename+"中的名为"+column+"的配置， 由于该数据源是基于查询结果的只读数据源，所以不会有任何数据库对象被删除。";
       }


      H5DB.rebuildH5DB(templateid);

      ret = "<ok>true</ok><tip>"+Escape.escape(tip)+"</tip>";



     }
     catch(Exception e)
     {
         ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
     }finally{
   dbf.ReleaseConnection(con);
     }

return ret;
}


public static String dropcolumn(Connection con,String table,String column)
{
  try
  {
      // Chooses the statement by JDBC driver name and returns an empty string on success or a
      // message otherwise. The SQL Server driver name must match exactly, HypersonicSQL and jTDS
      // are reported as unsupported, and any other name gives "unsupported driver" with the name.
      Statement cmd = con.createStatement();
      String drv = con.getMetaData().getDriverName();
      if(drv.equals("SQLServer"))
      {
          FF.SafeExecute(con," alter table  "+table +"  drop column "+column);
          return "";
      }
      if(drv.equals("HypersonicSQL"))
      {
        return "暂时不支持";
      }
      if(drv.startsWith("jTDS"))
      {
        return "暂时不支持";
      }
      if(drv.startsWith("jConnect"))
      {
             // The database name is the URL text after the first "/" and before any "?". For
             // example ".../dbx?charset=cp936" gives "dbx".
             String url = con.getMetaData().getURL();
             int p = url.indexOf("/");
             if(p<0)
                throw new Exception("不是合法的URL写法，正确的应该是jdbc:sybase:Tds:dbhost.example:5000/dalnerio_tx?charset=cp936");
             url = url.substring(p+1);
             p = url.indexOf("?");
             if(p>0)
             {
                url = url.substring(0,p);
             }
             String dbname = url;
            cmd = con.createStatement();
            // The select into option is switched on from master for that database, and the
            // connection then switches back to it before the column is dropped.
            FF.SafeExecute(con,"use master");
            FF.SafeExecute(con,"sp_dboption "+dbname+",'select into',true  " );

            FF.SafeExecute(con,"use  "+dbname);
            FF.SafeExecute(con," alter table  "+table +"  drop   "+column);
            return "";
        }
        return "不支持的数据库驱动"+drv;

  }
  catch(Exception e)
  {
      // A failure without a message falls back to a fixed "delete failed" text.
      String ret = e.getMessage();
      if(ret==null)
          ret = "删除失败";
      return ret;
  }

}


public String editComputer(String ttype,String templateid,String tablename,String col,String newName,
                             String label,String expression,String fillback,String usedAsGroupCol,String usedAsAggregateCol)
{
    // Delegates with the current request.
    return editComputer(this.request(),ttype,templateid,tablename,col,newName,label,expression,fillback,usedAsGroupCol,usedAsAggregateCol);
}


public static String editComputer(HttpServletRequest request,String ttype,String templateid,String tablename,String col,String newName,
                             String label,String expression,String fillback,String usedAsGroupCol,String usedAsAggregateCol)
{
 // Renames and redefines one computed column. When the new name differs from the old one, no child
 // of the datasource may already use it, compared case-insensitively. The old name is matched
 // case-insensitively too.
 String ret = "";
 DBF dbf = DBF.getInstance();
 Connection con = null;
 User user = User.getUserFromRequest(request);

 String tip = "";
 try
 {
  String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
  byte[] db = FF.readBytesFromFile(path + "/db.xml");

  Document document = new Document();
  Element root = null;

  boolean tableExistsInDB = false;
  org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
  document.parse(xml);
  root = document.getRootElement();
  Element[] dsc = root.getElements("datasource");
  int fr = -1;
  String type = "";
  Element pe = null;
  for (int i = 0; i < dsc.length; i++)
  {
      Element e = dsc[i];
      String dsname = e.getAttributeValue("name", "");
      if(!dsname.equals(tablename))
          continue;
      type = e.getAttributeValue("type","table");
      if(type.equals("sql"))
      {
          pe = e;
      }
      else
      {
          pe = e.getElement("table");
      }
      break;
  }
  if(pe==null)
  {
      throw new Exception("没有找到数据源"+tablename);
  }

  int en = pe.getChildCount();
  if(!col.equals(newName))  //若不同，则检测新名字是否存在
  {
      for(int i=0;i< en;i++)
      {
          Object c = pe.getChild(i);
          if(c instanceof Element)
          {
              Element tce = (Element)c;
              String colname = tce.getAttributeValue("name", "").toLowerCase().trim();
              if (colname.equalsIgnoreCase(newName))
              {
                  throw new Exception("名称"+newName+"已经存在");
              }
          }
      }
  }

  Element ce = null;
  for(int i=0;i< en;i++)
  {
      Object c = pe.getChild(i);
      if(c instanceof Element)
      {
          Element tce = (Element)c;
          String colname = tce.getAttributeValue("name", "").toLowerCase().trim();
          if (colname.equalsIgnoreCase(col))
          {
              ce = tce;
              break;
          }
      }
  }
  if(ce==null)
  {
      throw new Exception("指定的计算列不存在");
  }

  ce.setValue("label",label);
  ce.setValue("name",newName);
  ce.setValue("expression",expression);
  ce.setValue("fillback",fillback);

  ce.setValue("usedAsGroupCol",usedAsGroupCol);
  ce.setValue("usedAsAggregateCol",usedAsAggregateCol);

  StringWriter sw = new StringWriter();
  org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
  document.write(xw);
  LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
  FF.DeleteFile(path + "/" + "db.xml");
  FileOutputStream fos = new FileOutputStream(new File(path +
                "/db.xml"));
  fos.write(sw.toString().getBytes("UTF-8"));
  fos.flush(); //强迫立即全部写入
  fos.close(); //关闭文件，同时flush()自动执行

  H5DB.rebuildH5DB(templateid);

  ret = "<ok>true</ok>";



 }
 catch(Exception e)
 {
     ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
 }finally{
    dbf.ReleaseConnection(con);
 }

return ret;
}



public String dropComputer(String ttype,String templateid,String tablename,String column)
{
     // Removes one computed column from the configuration only; no database object is changed.
     // inner_c_xh and elements marked reserved are refused.
     String ret = "";
     DBF dbf = DBF.getInstance();
     Connection con = null;
     user = User.getUserFromRequest(this);

     String tip = "";
     try
     {
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, ttype);
      byte[] db = FF.readBytesFromFile(path + "/db.xml");

      Document document = new Document();
      Element root = null;

      boolean tableExistsInDB = false;
      org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
      document.parse(xml);
      root = document.getRootElement();
      Element[] dsc = root.getElements("datasource");
      int fr = -1;
      String type = "";
      Element pe = null;
      for (int i = 0; i < dsc.length; i++)
      {
          Element e = dsc[i];
          String dsname = e.getAttributeValue("name", "");
          type = e.getAttributeValue("type","table");
          if(!dsname.equals(tablename))
              continue;
          if(type.equals("sql"))
          {
              pe = e;
          }
          else
          {
              pe = e.getElement("table");
          }
          fr = i;
          break;
      }

      if(fr<0)
      {
          throw new Exception("没有找到数据源"+tablename);
      }

      if(column.equals("inner_c_xh"))
      {
          throw new Exception("系统保留计算列不允许删除");
      }

      // Any child with the matching name is removed, whatever its element name.
      int en = pe.getChildCount();

      for(int i=0;i< en;i++)
      {
          Object c = pe.getChild(i);
          if(c instanceof Element)
          {
              Element ce = (Element)c;
              String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
              if(colname.equalsIgnoreCase(column))
              {
                  if(ce.getAttributeValue("reserved",false))
                  {
                      throw new Exception("系统保留计算列不允许删除");
                  }

                  pe.removeChild(i);
                  break;
              }
          }
      }

      StringWriter sw = new StringWriter();
      org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
      document.write(xw);
      LoadFlowFormConfig.backSomeOneFlowForm(path,user.getUnit(),templateid);
      FF.DeleteFile(path + "/" + "db.xml");
      FileOutputStream fos = new FileOutputStream(new File(path +"/db.xml"));
      fos.write(sw.toString().getBytes("UTF-8"));
      fos.flush();
      fos.close();

      H5DB.rebuildH5DB(templateid);

      ret = "<ok>true</ok>";
     }
     catch(Exception e)
     {
         ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
     }finally{
      dbf.ReleaseConnection(con);
     }

return ret;
}



public String setSmartQuery(String ttype,String templateid,String smartQuery,String tip)
{
   // Stores the smart query text and its tip in query.xml, creating the file with a workbook root
   // when it is missing or malformed. Only the first existing child of smartquery is removed
   // before the new text is added. No backup is taken.
   String ret = "";
   DBF dbf = DBF.getInstance();
   Connection con = null;
   user = User.getUserFromRequest(this);
   try
   {
        String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,ttype);
        byte[] db = FF.readBytesFromFile(path+"/query.xml");

        Document document = new Document();
        Element root = null;
        boolean newfile = false;


        Element smart = null;
        try
        {
          org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
          document.parse(xml);
          root = document.getRootElement();
          smart = root.getElement("smartquery");
        }
        catch(Exception e)
        {
              root = new Element();
              root.setName("workbook");
              document.addChild(4, root);
              newfile = true;
          }

          if(smart==null)
          {
              smart = new Element();
              smart.setName("smartquery");
              root.addChild(4, smart);
          }

          smart.setValue("tip", tip);
          if (smart.getChildCount() > 0)
          {
              smart.removeChild(0);
          }

          smart.addChild(128, smartQuery);

          StringWriter sw = new StringWriter();
          org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
          if (newfile)
            xw.writeLegacy(32, "xml version=\"1.0\" encoding=\"UTF-8\"");
          document.write(xw);

          //删除原来的qurey.xml
          FF.DeleteFile(path+"/"+"query.xml");
          FileOutputStream fos = new FileOutputStream(new File(path+
              "/query.xml"));
          fos.write(sw.toString().getBytes("UTF-8"));
          fos.flush(); //强迫立即全部写入
          fos.close(); //关闭文件，同时flush()自动执行

          ret = "<ok>true</ok>";

        }
        catch (Exception e)
        {
          ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);

        }


        return ret;
      }
public String getTypeIdHTML(String nouse)
{
  // Builds the workflow type tree HTML and escapes it with Escape.escape so it can sit inside the
  // html element.
  String ret = "";
  DBF dbf = DBF.getInstance();
  Connection con = null;
  user = User.getUserFromRequest(this);
  try
  {
    con = dbf.getConnection();

    String html = FlowConfigInfo.BuildGroupTreeHTML(con);
    html = Escape.escape(html);

    ret = "<ok>true</ok><html>" + html + "</html>";

  }
  catch (Exception e)
  {
    ret = "<ok>false</ok><error>"+e.getMessage() +"</error>";
  }finally{
   dbf.ReleaseConnection(con);
  }

  return ret;
}




    public String AddExecutor(String flowid, String names)
    {
        // Adds executor rows for a comma-separated list of user ids. Blank entries are skipped, as
        // are users already stored for this flow in the database. An empty flow id becomes "0",
        // and all new rows are saved in one update.
        User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;

        if (flowid.equals("")) flowid = "0";

        String ret;
        try
        {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from oa_flow_executor2");
            ds.setUpdateProperty("oa_flow_executor2", "id", "*|~id", "id");
            java.util.StringTokenizer stk = new java.util.StringTokenizer(names,
                    ",");
            while (stk.hasMoreTokens())
            {
                String t = stk.nextToken().trim();
                if (t.equals("")) continue;
                if (FF.GetIntFromSQL(con,
                                     "select count(*) from oa_flow_executor2 where flowid= " +
                                     toInt(flowid) + " and userid=" + toInt(t)) > 0)
                {
                    continue;
                }

                // Rows are inserted at position 9999, which places them at the end of the buffer.
                int row = ds.insertRow(9999);
                ds.setValue(row,"flowid",flowid);
                ds.setValue(row,"userid",t);
            }
            
            if(!ds.update(true))
              throw new Exception(ds.getError().getMessage());
            
            ret = "<ok>true</ok>";
        }
        catch (Exception ex)
        {
            ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
        }
        finally
        {
           dbf.ReleaseConnection(con);
        }
        return ret;

    }


    public String DeleteExecutor(String flowID, String userID)
    {
        // Empty ids become -1 so that toInt succeeds and the delete matches no rows.
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(this);
        Connection con = null;

        if (userID.equals("")) userID = "-1";
        if (flowID.equals("")) flowID = "-1";

        String ret;
        try
        {
            con = dbf.getConnection();
            con.createStatement();
            FF.SafeExecute(con,
                    "delete from oa_flow_executor2   where userid=" + toInt(userID) +
                    "  and  flowid=" + toInt(flowID));
            ret = "<ok>true</ok>";
        }
        catch (Exception e)
        {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }finally{
          dbf.ReleaseConnection(con);
        }
        return ret;
    }


    /**
     * 清除工作流中已经无用的权限设置
     * @return String
     * @param templateid String
     */
    public String clearFlowNouseRight(String templateid)
    {
        // Removes node entries from security.xml whose node no longer belongs to any flow using
        // this template. The template folder is backed up first. A missing file returns ok at
        // once, and a file that cannot be parsed returns ok unchanged.
        String ret = "<ok>true</ok>";

        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;

        try
        {
            con = dbf.getConnection();

            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
            
            LoadFlowFormConfig.backSomeOneFlowForm(path, user.getUnit(),templateid);
            
            if(!FF.fileExists(path + "/security.xml"))
            {
                //不存在，则直接返回
                ret = "<ok>true</ok>";
                return ret;
            }
            
            byte[] s = FF.readBytesFromFile(path + "/security.xml");

            Document document = null;
            Element root = null;

            boolean newFile = false;
            document = new Document();
            
            try
            {
                org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(s);
                document.parse(xml);
                root = document.getRootElement();
            }
            catch (Exception e)
            {
                return ret;
            }
            
            ArrayList nodeList = new ArrayList();
            // Collects the guid of every node of every flow whose template_id is this template.
            String sql = " select a.guid from  oa_flow_node a,  oa_flow b  where a.flowid=b.id and b.template_id="+toInt(templateid);
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
            ds.retrieve();
            for(int i=0;i<ds.getRowCount();i++)
            {
                nodeList.add(ds.getString(i,"guid"));
            }

        int n = root.getChildCount();
        //--------------------------------

         for(int i=0;i<n;i++)
         {
             // Each root child is treated as a section. Only node guids exactly 36 characters long
             // are checked against the list, and entries with other guid values are always kept.
             Element securityE = (Element)root.getChild(i);
             if(securityE!=null)
             {
             
              securityE.getElements("node");
        
              int index = 0;
              outer1:
              while (true)
              {
                  if (index >= securityE.getChildCount())
                  {
                      break outer1;
                  }
                  Object obj = securityE.getChild(index);
                  if(obj instanceof Element)
                  {
                      Element e = (Element) obj;
                      String guid = e.getAttributeValue("guid", "");
                      if (guid.length() != 36)
                      {
                          index++;
                          continue;
                      }
                      if (!nodeList.contains(guid))
                      {
                          //删除
                          FF.log("去掉了："+guid+"的权限设置");
                          securityE.removeChild(index);
                          continue;
                      }
                  }
                  index++;
              }

         }}
         //--------------------------------
        StringWriter sw = new StringWriter();
        org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);
      
        document.write(xw);
        FF.DeleteFile(path + "/" + "security.xml");
        FileOutputStream fos = new FileOutputStream(new File(path +
            "/security.xml"));

        fos.write(sw.toString().getBytes("UTF-8"));
        fos.flush();
        fos.close();
        ret = "<ok>true</ok>";
        }
        catch (Exception e)
        {
          ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }finally
        {
            dbf.ReleaseConnection(con);
        }
        
      return ret;
    }
    
    
    /**
     * 克隆工作流权限
     * @return String
     * @param flowid String
     * @param templateid String
     * @param cloneFromNode String
     * @param cloneWhat_ String   克隆什么？ 是：columns ， visible , group , autofill ,sheetvisible ,brickenabled,cellclickdisable 
     * @param cloneTo_ String     克隆给那些工作流节点 guid 数组
     */
    public String cloneFlowRight(String flowid,String templateid,String cloneFromNode,String cloneWhat_,String cloneTo_)
    {
        // Copies the rights of one node to other nodes within security.xml. The file is parsed
        // twice: document stays an untouched source and document2 becomes the result. For example
        // cloneWhat ["visible"] with cloneTo ["g2","g3"] first clears the visible entries of g2
        // and g3, then copies from the source node twice.
        String ret = "<ok>true</ok>";
        
        DBF.getInstance();
        User user = User.getUserFromRequest(this);
        
        try
        {
            //首先，为了安全，先备份一次
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
            // The template folder is backed up before anything is changed.
            LoadFlowFormConfig.backSomeOneFlowForm(path, user.getUnit(),templateid);
            byte[] bs = FF.readBytesFromFile(path + "/security.xml");
            
            Document document;
            Document document2;
            KXML xml = null;
            KXML xml2 = null;

            java.io.StringWriter sw;
            org.kxml.io.XmlWriter xw;            
             
            Element root2 = null;
            
            xml = KXML.newInstance(bs);
            document = new Document();
            document.parse(xml);            
            
            xml2 = KXML.newInstance(bs);
            document2 = new Document();
            document2.parse(xml2);            
            
            
            JSONArray cloneWhat = new JSONArray(cloneWhat_);
            JSONArray cloneTo = new JSONArray(cloneTo_);
            
            root2 = document2.getRootElement();
            //---- 找出就，在新文档中删除指定的节点的权限 -------------------
            
            int n = root2.getChildCount();
            // Only sections whose element name appears in cloneWhat are cleared, and within them
            // only nodes listed in cloneTo.
            for(int i=0;i<n;i++)
            {
                Element securityE = (Element)root2.getChild(i);
                if(securityE!=null)
                {
                    String what = securityE.getName(); //columns|visible|group|autofill|sheetvisible
                    if(!cloneWhat.getArrayList().contains(what))
                        continue;
                    securityE.getElements("node");

                    int index = 0;
                    outer1:
                    while (true)
                    {
                        if (index >= securityE.getChildCount())
                        {
                            break outer1;
                        }
                        Object obj = securityE.getChild(index);
                        if(obj instanceof Element)
                        {
                            Element e = (Element) obj;
                            String guid = e.getAttributeValue("guid", "");
                            if (cloneTo.getArrayList().contains(guid))
                            { //需要被克隆
                                //删除
                                securityE.removeChild(index);
                                continue;
                            }
                        }
                        index++;
                    }
            }}
            //--------------------------------------------------         
               
            
            //--- 从老文档中拿到权限，覆盖到新的文档,如果老文档 没有，则无需克隆 ----------------
            for(int i=0;i<cloneWhat.length();i++)
            {
                // FlowManager.copySecurity runs once for each (section, target node) pair, reading
                // from the source document and writing into document2.
                String cloneWhatRight = cloneWhat.getString(i);
                for(int j=0;j<cloneTo.length();j++)
                {
                    String cloneToGuid = cloneTo.getString(j);
                    FlowManager.copySecurity(cloneWhatRight,cloneFromNode,cloneToGuid,document,document2);
                }
            }

            //写出去 ----------------------------------------
            sw = new StringWriter();
            // Only the modified document is serialized; it replaces security.xml after the old
            // file is deleted.
            xw = new org.kxml.io.XmlWriter(sw);            
            document2.write(xw);
            
            FF.DeleteFile(path + "/" + "security.xml");
            FileOutputStream fos = new FileOutputStream(new File(path + "/security.xml"));
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
            ret = "<ok>true</ok>";
        }
        catch (Exception e)
        {
          ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }

        return ret;
    }
    
    
    
    
    
    
    
    
    
public String rightUpgrade(String flowid,String templateid)
{
    // Runs FlowColumnRightUpgrade for the template, then moves security.xml aside: it is copied to
    // security_<yyyyMMddHHmmss>.bak and the original deleted. The call then blocks for ten seconds
    // before replying.
    String ret = "<ok>true</ok>";
    DBF dbf = DBF.getInstance();
    User user = User.getUserFromRequest(this);
    Connection con = null;
    try
    {
        con = dbf.getConnection();
        
        FlowColumnRightUpgrade rcru = new FlowColumnRightUpgrade();
        rcru.upgrade(this.request(),user.getUnit(),FF.String2Int(templateid));
        
        String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),templateid,"form");
        String t = FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date());
        FF.fileCopy(path + "/security.xml",path + "/security_"+t+".bak",true);
        FF.DeleteFile(path + "/" + "security.xml");
        
        Thread.sleep(10000); //升级以后，休息10秒钟
        
        ret = "<ok>true</ok>";
    }
    catch(Exception e)
    {
        ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }finally
    {
        dbf.ReleaseConnection(con);
    }
    return ret;
}

public String scriptEditSave(String file,String value)
{
      // file is "unit/templateid/name"; for example "3/45/check.js" saves check.js into the form
      // folder of template 45 in unit 3, after a backup of that folder. With fewer than three
      // parts the array access throws and the reply carries the error.
      String ret = "<ok>true</ok>";
      DBF dbf = DBF.getInstance();
      User.getUserFromRequest(this);
      Connection con = null;
      try
      {
            con = dbf.getConnection();
            String[] t = file.split("/");
            int unit = FF.String2Int(t[0]);
            String templateid = t[1];
            String path = LoadFlowFormConfig.getTemplatePath(unit,templateid ,"form");
            LoadFlowFormConfig.backSomeOneFlowForm(path, unit, templateid);
            
            FF.SaveToFile(path, t[2], value);
            
            ret = "<ok>true</ok>";
    }
    catch(Exception e)
    {
          ret = "<ok>false</ok><error>"+e.getMessage()+"</error>";
    }finally
    {
        dbf.ReleaseConnection(con);
    }
    return ret;
}

    
}
