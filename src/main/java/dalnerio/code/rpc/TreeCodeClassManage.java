/*
 * Remote-callable operations on a hierarchical code table: creating branch and leaf nodes,
 * changing a node's internal code or name, deleting single nodes or whole branches, cloning
 * branches, and cut/paste moves. Each row stores parentid, internalcode, a classcode made of the
 * parent's classcode plus "." plus internalcode, a parentpath of ancestor names joined by
 * backslashes, classlevel, isleaf and a hasleaf count, and the static helpers recompute these
 * columns recursively over a subtree when a node changes. Most entry points first pass
 * onCommission, then work on a pooled connection released in finally, and answer with an
 * "<ok>true</ok>…" or "<ok>false</ok><error>…</error>" fragment instead of throwing. Cut stores
 * selected ids in the user's property map and a later Paste moves each of them through setParent.
 * After a code or name change, a delayed task collects the affected subtree ids and reports them
 * through ScriptSocket.
 */
package dalnerio.code.rpc;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.ScriptSocket;
import dalnerio.User;
import dalnerio.WiseFilter;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.flow.applet.GlobalFunction;
import dalnerio.flow.applet.RBAC_Operation;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class TreeCodeClassManage extends RemoteScripting
{
  /**
   * Assigned only in setParent, from the current request; every other method reads the requesting
   * user into a local variable instead.
   */
  private User  user;

  /**
   * The body is empty, so any text passed here is dropped.
   */
  public void log(String s)
  {
  }

  /**
   * Finds this table's oa_code id, builds the treecode_frame.jsp URL carrying it, and asks
   * WiseFilter whether the user may perform operationid there; a refusal throws, and each caller
   * turns that exception's message into its error fragment.
   */
  public void onCommission(Connection con, String tablename, User user, int operationid) throws Exception
  {
    int configid = FF.GetIntFromSQL(con, "select id from oa_code where tablename='" + tablename + "'");
    String url = "treecode_frame.jsp?tableid=" + configid;
    if (!WiseFilter.urlOnCommision(user, url, operationid))
    { throw new Exception("抱歉，您无此权限。"); }
  }

  /**
   * Creates a branch node (bLeaf false) with a new GUID, and derives its shortcut from the name
   * with CnToSpell.getFirstSpell; any exception, including a refused permission, becomes an error
   * fragment.
   */
  public String NewSubItem(String tablename, String pid, String internal_classcode, String classname)
  {
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;

    String ret;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$newCode);
      // The client calls the top of the tree "root"; top-level rows are stored with an empty
      // parentid.
      if (pid.equals("root"))
        pid = "";
      String id = DataStoreFactory.newGUID();
      ret = NewSubItem(con, tablename, pid, id, internal_classcode, classname, CnToSpell.getFirstSpell(classname), false, "");
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Same flow as the public NewSubItem, except that bLeaf is true, so the row gets isleaf=1 and
   * the parent's hasleaf count is refreshed.
   */
  public String NewLeafItem(String tablename, String pid, String internal_classcode, String classname)
  {
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;

    String ret;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$newCode);
      if (pid.equals("root"))
        pid = "";
      String id = DataStoreFactory.newGUID();
      ret = NewSubItem(con, tablename, pid, id, internal_classcode, classname, CnToSpell.getFirstSpell(classname), true, "");
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Runs the query and reports whether it returned at least one row.
   */
  public static boolean exist(Connection con, String sql)
  {
    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();
    boolean ret = ds.getRowCount() > 0;
    ds = null;
    return ret;
  }

  /**
   * Inserts one node and derives its tree columns from the parent. For example, a parent with
   * classcode "01.02", classname "Tools" and parentpath "Root", given internal code "05", yields
   * classcode "01.02.05", parentpath "Root\Tools" and the parent's classlevel plus one. A
   * top-level node gets classcode equal to its internal code and level 1. Throws on an empty code
   * or name, a duplicate code under the same parent, an unresolvable parent, or a failed insert.
   */
  public static String NewSubItem(Connection con, String tablename, String pid, String id,
      String internal_classcode, String classname, String shortcut, boolean bLeaf, String summary) throws Exception
  {
    // Quotes and dots are removed from the code because the value is placed inside quoted SQL text
    // and "." separates levels in classcode; for example, " 0.5 " becomes "05".
    internal_classcode = internal_classcode.trim().replaceAll("'", "");
    internal_classcode = internal_classcode.replaceAll("\"", "");
    internal_classcode = internal_classcode.replaceAll("\\.", "");
    // The name loses its quotes but keeps any dots, since dots carry no meaning in parentpath.
    classname = classname.trim().replaceAll("'", "");
    classname = classname.replaceAll("\"", "");
    classname = classname.trim();

    if (internal_classcode.equals(""))
    { throw new Exception("级内编码不能为空"); }
    if (classname.equals(""))
    { throw new Exception("名称不能为空"); }
    // pid is matched against both parentid and parentcode because callers may identify the parent
    // either by id or by classcode, as the lookup below allows.
    if (exist(con, "select id from " + tablename + "  where  (parentid='" + pid
        + "' or parentcode='" + pid + "')   and internalcode='" + internal_classcode + "'"))
    {
      FF.log(internal_classcode + "该级内编码已经存在");
      throw new Exception("该级内编码已经存在。");
    }

    DataStore_2 ds = null;
    String parentcode;
    String parentpath;
    String classcode;
    int classlevel;
    if (pid.equals(""))
    {
      parentcode = "";
      parentpath = "";
      classcode = internal_classcode;
      classlevel = 1;
    } else
    {
      ds = DataStoreFactory.newDataStore(con,
          "select id, classcode,classname,parentpath,classlevel from " + tablename);
      // pid is tried first as an id and then as a classcode; when the classcode matches, pid is
      // replaced by that row's id, so the new row's parentid and the returned pid hold an id.
      ds.retrieve(" id='" + pid + "'");
      if (ds.getRowCount() != 1)
      {
        ds.retrieve(" classcode='" + pid + "'");
        if (ds.getRowCount() != 1)
        { throw new Exception("取上级信息失败。ParentID=" + pid); }
        pid = ds.getString(0, "id");
      }

      parentcode = ds.getString(0, "classcode");
      classcode = parentcode + "." + internal_classcode;
      parentpath = ds.getString(0, "parentpath");
      // A top-level parent has an empty parentpath, so the child's path is the parent's name alone
      // and has no leading backslash.
      if (parentpath.equals(""))
      {
        parentpath = ds.getString(0, "classname");
      } else
      {
        parentpath = parentpath + "\\" + ds.getString(0, "classname");
      }
      classlevel = ds.getInt(0, "classlevel") + 1;
    }

    // insert
    String sql = "select * from " + tablename;
    ds = DataStoreFactory.newDataStore(con, sql);
    ds.setUpdateProperty(tablename, "id", "*", "id");
    int row = ds.insertRow(0);

    ds.setValue(row, "parentid", pid);
    ds.setValue(row, "internalcode", internal_classcode);
    ds.setValue(row, "parentcode", parentcode);
    ds.setValue(row, "shortcut", shortcut);
    ds.setValue(row, "classcode", classcode);
    ds.setValue(row, "classname", classname);
    ds.setValue(row, "classlevel", classlevel);
    // New nodes start with no children counted; gguid is set equal to id, and detail tables refer
    // to a node through gguid, as DeleteTree and Clone show.
    ds.setValue(row, "haschild", 0.0);
    ds.setValue(row, "hasleaf", 0.0);
    ds.setValue(row, "parentpath", parentpath);
    ds.setValue(row, "isleaf", bLeaf ? 1 : 0);
    ds.setValue(row, "summary", summary);
    ds.setValue(row, "id", id);
    ds.setValue(row, "gguid", id);

    // A failed insert throws the store's error message, which the public callers return inside the
    // error fragment.
    if (!ds.update(true))
    { throw new Exception(ds.getError().getMessage()); }
    // Only a new leaf changes the parent's hasleaf, which is recounted as the number of rows with
    // isleaf=1 under pid; a parent with two leaf children ends up with 3.
    if (bLeaf)
      FF.SafeExecute(con, "update " + tablename + "  set  hasleaf= ( "
          + "select count(*) from " + tablename + " where isleaf=1 and parentid='" + pid + "' ) "
          + " where  id='" + pid + "'");

    // Reports the resolved parent id, which can differ from the argument when a classcode was
    // passed, together with the new row's id.
    String ret = "<ok>true</ok><pid>" + pid + "</pid><id>" + ds.getString(0, "id") + "</id>";
    return ret;
  }

  /**
   * Changes a node's internal code and the classcodes beneath it in one transaction; any failure
   * rolls it all back and returns an error fragment.
   */
  public String ReCode(String tablename, String id, String newInternalCode)
  {
    String ret = "";
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$editCode);
      dbf.setAutoCommit(con, false);
      // setInternalCode returns false only when the subtree refresh fails; throwing here forces
      // the rollback.
      if (!setInternalCode(con, tablename, id, newInternalCode, false))
      { throw new Exception("修改失败"); }
      dbf.commit(con);
      final String recordId = id;
      final String tableName = tablename;
      final JSONArray colNames = new JSONArray();
      colNames.put("classcode");
      // The change notice is scheduled only after commit, and about 100 ms later, because the task
      // opens its own connection and must read the committed codes; only the "classcode" column is
      // reported.
      DelayRun.delayRun(tablename + "_id", new TimerTask() {
        public void run()
        {
          triggerCodeChangedTask(tableName, recordId, colNames);
        }
      }, 100);
      ret = "<ok>true</ok><id>" + id + "</id>";
    } catch (Exception e)
    {
      dbf.rollback(con);
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Runs on the timer thread: it gathers the node and all its descendants, then sends {table,
   * cols, ids} to the "dalnerio_system_treecode_changed" script with no request. Exceptions are
   * caught and end in a rollback, so no caller ever sees them.
   */
  public static void triggerCodeChangedTask(String tablename, String id, JSONArray colNames)
  {
    JSONArray ja = new JSONArray();
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();
      getAllIds(con, tablename, id, ja);
      JSONObject js = new JSONObject();
      js.put("table", tablename);
      js.put("cols", colNames);
      js.put("ids", ja);
      ScriptSocket.getStringFromScriptSocket(null, "dalnerio_system_treecode_changed", js);
    } catch (Exception e)
    {
      dbf.rollback(con);
    } finally
    {
      dbf.ReleaseConnection(con);
    }
  }

  /**
   * Depth-first collection: the node's id is added before its children's, so for A with children B
   * and C, where B has child D, the list becomes A, B, D, C if the query returns B before C.
   */
  public static void getAllIds(Connection con, String table, String id, JSONArray ja)
  {
    ja.put(id);
    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id  from "
        + table + "  where parentid='" + id + "'");
    ds.retrieve();
    int rc = ds.getRowCount();
    // Child ids are copied out before recursing so that the store can be dropped and each nested
    // call runs its own query.
    ArrayList<String> ids = new ArrayList<String>();
    int i;
    for (i = 0; i < rc; i++)
    {
      ids.add(ds.getString(i, "id"));
    }
    ds = null;
    for (i = 0; i < ids.size(); i++)
    {
      getAllIds(con, table, ids.get(i), ja);
    }
  }

  /**
   * Returns an empty string when valid, otherwise a message naming the first pattern found.
   * indexOf matches literally, so " *" means a space followed by an asterisk: "a b" passes and "a
   * *" fails. Callers strip dots and quotes beforehand, so on those paths only " *" can still
   * match.
   */
  public String InternalCodeIsValid(String code)
  {
    String[] InvalidChar =
    { ".", " *", "'", "\"" };
    for (int i = 0; i < InvalidChar.length; i++)
    {
      if (code.indexOf(InvalidChar[i]) >= 0)
      { return "代码中不允许包含字符" + InvalidChar[i]; }
    }
    return "";
  }

  /**
   * Sets a node's internal code and rebuilds its classcode from the stored parentcode, then
   * renumbers the descendants of a branch. When the code is unchanged it returns true at once,
   * unless bForce is set; setParent sets bForce so that the subtree is rebuilt after a move even
   * though the code itself is the same.
   */
  public boolean setInternalCode(Connection con, String tablename, String id,
      String newInternalCode, boolean bForce) throws Exception
  {
    newInternalCode = newInternalCode.trim().replaceAll("'", "");
    newInternalCode = newInternalCode.replaceAll("\"", "");
    newInternalCode = newInternalCode.replaceAll("\\.", "");
    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from "
        + tablename + " where id='" + id + "'");
    ds.retrieve();
    if (ds.getRowCount() != 1)
    { throw new Exception("不能检索到该记录"); }
    if (ds.getString(0, "internalcode").equals(newInternalCode) && !bForce)
    {
      ds = null;
      return true;
    }
    // parentcode comes from the row itself; after setParent's update it already holds the new
    // parent's classcode.
    String parentCode = ds.getString(0, "parentcode");
    String err = InternalCodeIsValid(newInternalCode);
    boolean isLeaf = ds.getInt(0, "isleaf") == 1;
    if (!err.equals(""))
    { throw new Exception(err); }

    String pid = ds.getString(0, "parentid");
    // The sibling check excludes the row itself by id, so a forced re-save of an unchanged code
    // does not collide with that row.
    DataStore_2 tds = DataStoreFactory.newDataStore(con,
        "select count(id)  as c  from  " + tablename + "  where  id<>'" + id + "' and "
            + "parentid='" + pid + "'    and  internalcode='" + newInternalCode
            + "'");
    tds.retrieve();
    int existCount = tds.getInt(0, "c");
    tds = null;
    if (existCount > 0)
    { throw new Exception(newInternalCode + "级内编码已经存在"); }

    String classCode = "";
    // For example, parentcode "01.02" with new code "07" gives "01.02.07"; a top-level node gets
    // just "07".
    if (parentCode.equals(""))
    {
      classCode = newInternalCode;
    } else
    {
      classCode = parentCode + "." + newInternalCode;
    }
    ds.setUpdateProperty(tablename, "id", "*", "id");
    ds.setValue(0, "internalcode", newInternalCode);
    ds.setValue(0, "classcode", classCode);
    boolean b = ds.update(true);
    if (!b)
    { throw new Exception(ds.getError().getMessage()); }
    if (isLeaf)
      return true;
    else
      return RefreshSubTreeClassCode(con, tablename, id);
  }

  /**
   * Renumbers every descendant of ID. The direct children get classlevel set to ID's level plus
   * one, parentcode set to ID's classcode, and classcode set to that classcode plus "." plus their
   * own internalcode, using the concatenation expression from DBFunction.dbf_plus. For example, a
   * node "01.03" at level 2 gives a child with internalcode "04" the code "01.03.04" at level 3. A
   * missing row or a leaf ends the recursion with true.
   */
  public static boolean RefreshSubTreeClassCode(Connection con,
      String tablename, String ID)
  {
    String sql = "select classcode ,classlevel  , isleaf  from " + tablename + " where id='" + ID + "'";
    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();

    if (ds.getRowCount() != 1)
      return true;
    if (ds.getInt(0, "isleaf") == 1)
      return true;
    String parentcode = ds.getString(0, "classcode");
    int classlevel = ds.getInt(0, "classlevel") + 1;

    sql = "update " + tablename + " set  "
        + " classlevel=" + classlevel + " ,parentcode='" + parentcode + "' ,classcode="
        + DBFunction.dbf_plus(con, "'" + parentcode + ".'", " internalcode ")
        + " where parentid='" + ID + "'";
    // All direct children are updated in one statement before recursing, so each child's new
    // classcode is already stored when the next call reads it as the parent code.
    FF.SafeExecute(con, sql);

    ds.setSelect("select id  from " + tablename + "  where parentid='" + ID
        + "'");
    ds.retrieve();
    int rc = ds.getRowCount();
    for (int i = 0; i < rc; i++)
    {
      if (!RefreshSubTreeClassCode(con, tablename, ds.getString(i, "id")))
      {
        ds = null;
        return false;
      }
    }
    ds = null;
    return true;
  }

  /**
   * Mirrors ReCode, with setName in place of setInternalCode; it reports the "classname" column as
   * changed.
   */
  public String ReName(String tablename, String id, String newName)
  {
    String ret = "";
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$editCode);
      dbf.setAutoCommit(con, false);
      if (!setName(con, tablename, id, newName, false))
      { throw new Exception("修改失败"); }
      dbf.commit(con);
      final String recordId = id;
      final String tableName = tablename;
      final JSONArray colNames = new JSONArray();
      colNames.put("classname");
      DelayRun.delayRun(tablename + "_id", new TimerTask() {
        public void run()
        {
          triggerCodeChangedTask(tableName, recordId, colNames);
        }
      }, 100);
      ret = "<ok>true</ok><id>" + id + "</id>";
    } catch (Exception e)
    {
      dbf.rollback(con);
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Applies the same literal patterns as InternalCodeIsValid, with a message about names instead
   * of codes.
   */
  public String NameIsValid(String code)
  {
    String[] InvalidChar =
    { ".", " *", "'", "\"" };
    for (int i = 0; i < InvalidChar.length; i++)
    {
      if (code.indexOf(InvalidChar[i]) >= 0)
      { return "名称中不允许包含字符" + InvalidChar[i]; }
    }
    return "";
  }

  /**
   * Renames a node and, for a branch, rebuilds its descendants' parentpath and classlevel. Unlike
   * NewSubItem, dots are removed from the name here. bForce lets setParent force the subtree
   * rebuild even when the name is unchanged.
   */
  public boolean setName(Connection con, String tablename, String id,
      String newName, boolean bForce) throws Exception
  {
    newName = newName.trim().replaceAll("'", "");
    newName = newName.replaceAll("\"", "");
    newName = newName.replaceAll("\\.", "");
    DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from "
        + tablename + " where id='" + id + "'");
    ds.retrieve();
    if (ds.getRowCount() != 1)
    { throw new Exception("不能检索到该记录"); }
    if (ds.getString(0, "classname").equals(newName) && !bForce)
    {
      ds = null;
      return true;
    }
    ds.getString(0, "parentpath");
    String err = NameIsValid(newName);
    boolean isLeaf = ds.getInt(0, "isleaf") == 1;
    if (!err.equals(""))
    { throw new Exception(err); }

    String pid = ds.getString(0, "parentid");
    DataStore_2 tds = DataStoreFactory.newDataStore(con,
        "select count(id)  as c  from  " + tablename + "  where  id<> '" + id + "'  and  " + "parentid='"
            + pid + "'    and  classname='" + newName + "'");
    tds.retrieve();
    tds.getInt(0, "c");
    tds = null;
    // 允许相同名称

    ds.setUpdateProperty(tablename, "id", "*", "id");
    ds.setValue(0, "classname", newName);
    boolean b = ds.update(true);
    if (!b)
    { throw new Exception(ds.getError().getMessage()); }
    if (isLeaf)
      return true;
    else 
      return RefreshSubTreeClassName(con, tablename, id);
  }

  /**
   * Rebuilds the parentpath and classlevel of every descendant of ID. For example, a node with
   * path "Root" and name "Tools" gives its children the path "Root\Tools"; a top-level node passes
   * on just its own name. A missing row or a leaf ends the recursion with true.
   */
  public static boolean RefreshSubTreeClassName(Connection con, String tablename, String ID)
  {
    String sql = "select parentpath , classname  ,classlevel  , isleaf  from "
        + tablename + " where id='" + ID + "'";
    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();

    if (ds.getRowCount() != 1)
      return true;
    if (ds.getInt(0, "isleaf") == 1)
      return true;
    String parentpath = ds.getString(0, "parentpath");
    if (parentpath.equals(""))
    {
      parentpath = ds.getString(0, "classname");
    } else
    {
      parentpath = parentpath + "\\" + ds.getString(0, "classname");
    }
    int classlevel = ds.getInt(0, "classlevel") + 1;

    // Children are updated in one statement before recursing, so the next level reads each child's
    // refreshed path.
    sql = "update " + tablename + " set  " + " classlevel=" + classlevel
        + " ,parentpath='" + parentpath + "'    where parentid='" + ID + "'";
    FF.SafeExecute(con, sql);

    ds.setSelect("select id  from " + tablename + "  where parentid='" + ID
        + "'");
    ds.retrieve();
    int rc = ds.getRowCount();
    for (int i = 0; i < rc; i++)
    {
      if (!RefreshSubTreeClassName(con, tablename, ds.getString(i, "id")))
      {
        ds = null;
        return false;
      }
    }
    ds = null;
    return true;
  }

  /**
   * Deletes the semicolon-separated IDs after three checks: the delete permission, an empty reply
   * from the "dalnerio_system_treecode_deletecheck" script, and the absence of children for every
   * id. The deletes and the parents' hasleaf recounts then run as one batch in a single
   * transaction. Empty tokens, as in "a;;b;", are skipped.
   */
  public String Delete(String tablename, String IDs)
  {
    DBF dbf = DBF.getInstance();
    User user = User.getUserFromRequest(this);
    Connection con = null;
    Statement cmd = null;
    String ret;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$deleteCode);
      // This count store is re-run for each id with a parentid condition, so column 0 holds that
      // id's number of children.
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  count(*) from  " + tablename);
      cmd = con.createStatement();
      JSONObject js = new JSONObject();
      js.put("table", tablename);
      js.put("ids", IDs);
      String t1 = ScriptSocket.getStringFromScriptSocket(request(), "dalnerio_system_treecode_deletecheck", js);
      if (!t1.equals(""))
      { throw new Exception(t1); }

      // 有下级不允许删除
      StringTokenizer stk = new StringTokenizer(IDs, ";");
      while (stk.hasMoreTokens())
      {
        String t = stk.nextToken().trim();
        if (t.equals(""))
          continue;
        // Every id is checked before any delete is queued, so a single id with children rejects
        // the whole request and nothing is removed.
        ds.retrieve(" parentid='" + t + "'");
        {
          if (ds.getInt(0, 0) > 0)
          { throw new Exception("已经有下级代码，不允许删除"); }
        }
      }

      // 删除并且更新hasleaf
      stk = new StringTokenizer(IDs, ";");
      // In the second pass the same store reads each id's parentid; an id that no longer exists
      // aborts the request before the batch runs.
      ds.setSelect("select parentid from " + tablename);
      dbf.setAutoCommit(con, false);
      ArrayList pids = new ArrayList();
      while (stk.hasMoreTokens())
      {
        String t = stk.nextToken().trim();
        if (t.equals(""))
          continue;
        ds.retrieve("id='" + t + "'");
        if (ds.getRowCount() != 1)
        { throw new Exception("代码已经不存在"); }
        pids.add(ds.getString(0, "parentid"));
        cmd.addBatch(" delete from  " + tablename + " where id= '" + t + "'");
      }
      // The recounts are queued after all the deletes in the same batch, so the counts exclude the
      // removed rows; a parent listed more than once is just recounted with the same result.
      for (int i = 0; i < pids.size(); i++)
      {
        String pid = (String) pids.get(i);
        cmd.addBatch("update " + tablename + "  set  hasleaf= ( "
            + "select count(*) from " + tablename + " where isleaf=1 and parentid='" + pid + "' ) "
            + " where  id='" + pid + "'");
      }
      dbf.setAutoCommit(con, false);
      cmd.executeBatch();
      dbf.commit(con);
      cmd.close();
      ret = "<ok>true</ok>";
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
      dbf.rollback(con);
    } finally
    {
      if (cmd != null)
      {
        try
        {
          cmd.close();
        } catch (Exception f)
        {
        }
      }
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  // 彻底删除分支，包括明细
  public String DeleteTree(String tablename, String ID)
  {
    // Removes ID and every descendant, together with their rows in the detail tables of the form
    // template. Those tables are read from the template's db.xml; if the file is missing or cannot
    // be parsed, the detail list stays empty or partial and only tree rows are removed.
    DBF dbf = DBF.getInstance();
    User user = User.getUserFromRequest(this);
    Connection con = null;

    String ret;
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$deleteCode);
      // 获取关联表
      ArrayList<String> detailTables = new ArrayList<String>();
      // The template is located through oa_code.template_id for this table and the requesting
      // user's unit.
      String templateid = FF.GetStringFromSQL(con, "select template_id from oa_code where tablename='" + tablename
          + "'");
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
      byte db[] = FF.readBytesFromFile(path + "/db.xml");
      if (db != null)
      {
        try
        {
          KXML xml = KXML.newInstance(db);
          Document document = new Document();
          document.parse(xml);

          // Each datasource whose type is "table", or has no type (the default is "table"), adds
          // the name of its table element, unless it names the tree table itself (compared
          // case-insensitively).
          Element[] dsc = document.getRootElement().getElements("datasource");
          for (int ei = 0; ei < dsc.length; ei++)
          {
            Element e = dsc[ei];
            e.getAttributeValue("name", "");
            String type = e.getAttributeValue("type", "table");
            if (type.equalsIgnoreCase("table"))
            {
              Element tableE = e.getElement("table");
              String tablename_e = tableE.getAttributeValue("name", "");
              if (!tablename_e.equalsIgnoreCase(tablename))
              {
                detailTables.add(tablename_e);
              }
            }
          }

        } catch (Exception f)
        {
        }
      }

      ArrayList<String> sqls = new ArrayList<String>();
      // All statements are collected before any is run, so the recursive child lookups still see
      // the rows that are about to be deleted.
      buildDeleteTreeSQL(con, tablename, ID, sqls, detailTables);
      for (int i = 0; i < sqls.size(); i++)
      {
        FF.SafeExecute(con, sqls.get(i));
      }
      // hasleaf is recounted for every row of the table, using alias b for the inner copy, so any
      // parent that lost leaf children ends up with a correct count.
      FF.SafeExecute(con, " update " + tablename + "  set  hasleaf= ( "
          + "select count(*) from " + tablename + " b  where b.isleaf=1 and b.parentid= " + tablename + ".id ) ");
      ret = "<ok>true</ok>";
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
      dbf.rollback(con);
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Appends, in pre-order, the delete for ID, the deletes of its detail rows (gguid equal to ID),
   * and then the same for each child; nothing is executed here.
   */
  public void buildDeleteTreeSQL(Connection con, String tablename, String ID, ArrayList<String> sqls,
      ArrayList<String> detailTables)
  {
    sqls.add("delete from  " + tablename + " where  id='" + ID + "'");
    for (int i = 0; i < detailTables.size(); i++)
    {
      String detailTableName = detailTables.get(i);
      sqls.add("delete from  " + detailTableName + " where  gguid='" + ID + "'");
    }
    DataStore_2 dsSub = DataStoreFactory.newDataStore(con, "select  id  from  " + tablename + " where parentid='"
        + ID + "'");
    // retrieve's return value is used as the number of child rows fetched.
    int sn = dsSub.retrieve();
    ArrayList<String> subids = new ArrayList<String>();
    for (int i = 0; i < sn; i++)
    {
      subids.add(dsSub.getString(i, "id"));
    }
    dsSub = null;
    for (int i = 0; i < sn; i++)
    {
      buildDeleteTreeSQL(con, tablename, subids.get(i), sqls, detailTables);
    }
  }

  /**
   * Finds the detail tables in the same way as DeleteTree, then copies the branch under the same
   * parent with renaming turned on, because an empty ToPID makes the copy a sibling of the source.
   */
  public String Clone(String tablename, String ID)
  {
    DBF dbf = DBF.getInstance();
    User user = User.getUserFromRequest(this);
    Connection con = null;
    Statement cmd = null;
    String ret;
    try
    {
      con = dbf.getConnection();
      ArrayList<String> detailTables = new ArrayList<String>();
      String templateid = FF.GetStringFromSQL(con, "select template_id from oa_code where tablename='" + tablename
          + "'");
      String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
      byte db[] = FF.readBytesFromFile(path + "/db.xml");
      if (db != null)
      {
        try
        {
          KXML xml = KXML.newInstance(db);
          Document document = new Document();
          document.parse(xml);

          Element[] dsc = document.getRootElement().getElements("datasource");
          for (int ei = 0; ei < dsc.length; ei++)
          {
            Element e = dsc[ei];
            e.getAttributeValue("name", "");
            String type = e.getAttributeValue("type", "table");
            if (type.equalsIgnoreCase("table"))
            {
              Element tableE = e.getElement("table");
              String tablename_e = tableE.getAttributeValue("name", "");
              if (!tablename_e.equalsIgnoreCase(tablename))
              {
                detailTables.add(tablename_e);
              }
            }
          }

        } catch (Exception f)
        {
        }
      }

      Clone(con, tablename, ID, "", true, detailTables);
      ret = "<ok>true</ok>";
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Copies node ID under ToPID along with its other columns and detail rows, then copies its
   * children under the new node, and returns the new id. On any exception it logs it and returns
   * "". With bRename, the copy's internal code and shortcut are the largest existing values among
   * the target's children passed through GlobalFunction.$stringInc, and its name gets "-" plus the
   * current time formatted with "mmss", so it does not clash with the source it sits beside.
   */
  public String Clone(Connection con, String tablename, String ID, String ToPID, boolean bRename,
      ArrayList<String> detailTables)
  {
    try
    {
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  " + tablename + " where id='" + ID + "'");
      ds.retrieve();
      String internal_classcode = "";
      String source_internalcode = ds.getString(0, "internalcode");
      String source_shortcut = ds.getString(0, "shortcut");
      String parentid = ds.getString(0, "parentid");
      // An empty ToPID places the copy under the source's own parent; a top-level source therefore
      // yields a top-level copy.
      if (ToPID.equals(""))
      {
        ToPID = parentid;
      }
      internal_classcode = source_internalcode;
      String shortcut = source_shortcut;
      if (bRename)
      {
        internal_classcode = FF.GetStringFromSQL(con, "select max( internalcode) from  " + tablename
            + " where parentid='" + ToPID + "'");
        shortcut = FF.GetStringFromSQL(con, "select max( shortcut) from  " + tablename
            + " where parentid='" + ToPID + "'");
        internal_classcode = GlobalFunction.$stringInc(internal_classcode);
        shortcut = GlobalFunction.$stringInc(shortcut);
      }
      String classname = ds.getString(0, "classname");
      if (bRename)
      {
        classname = classname + "-" + FF.date2String(new Date(), "mmss");
      }

      // NewSubItem
      String newid = DataStoreFactory.newGUID();
      // The insert goes through NewSubItem, so the tree columns and the duplicate-code check
      // follow the same rules as a manual insert; the copy keeps the source's leaf or branch kind.
      NewSubItem(con, tablename, ToPID, newid, internal_classcode, classname, shortcut, ds.getInt(0, "isleaf") == 1, "");
      // 拷贝其它业务字段
      DataStore_2 ds2 = DataStoreFactory.newDataStore(con, "select  * from  " + tablename + " where id='" + newid + "'");
      ds2.retrieve();
      ds2.setUpdateProperty(tablename, "id", "*", "id");

      for (int i = 0; i < ds2.getColumnCount(); i++)
      {
        String col = ds2.getColumnName(i);
        // Columns already set by NewSubItem are skipped. Each name is wrapped in spaces before the
        // lookup, so "id" does not match inside "parentid". Columns not in the list, such as
        // hasleaf and summary, are copied from the source one at a time, each followed by an
        // update and resetUpdate.
        if ((" id gguid parentid parentpath parentcode internalcode "
            + " classcode classname classlevel haschild isleaf"
            + " shortcut wiseoalastmodifydate ").indexOf(" " + col + " ") < 0)
        {
          ds2.setValue(0, col, ds.getValue(0, col));
          ds2.update(true);
          ds2.resetUpdate();
        }
      }
      boolean b = ds2.update(true);
      if (!b)
      { throw new Exception(ds2.getError().getMessage()); }

      // 拷贝明细
      for (int i = 0; i < detailTables.size(); i++)
      {
        String detailTableName = detailTables.get(i);
        DataStore_2 dsmx1 = DataStoreFactory.newDataStore(con, "select  *  from  " + detailTableName);
        dsmx1.setUpdateProperty(detailTableName, "id", "*", "id");
        DataStore_2 dsmx2 = DataStoreFactory.newDataStore(con, "select  *  from  " + detailTableName);
        dsmx2.setUpdateProperty(detailTableName, "id", "*", "id");
        dsmx1.retrieve(" gguid='" + ID + "'");
        for (int row = 0; row < dsmx1.getRowCount(); row++)
        {
          // Each detail row is copied with a new GUID as its id and gguid pointing at the new
          // node; both stores select the same table, so dsmx1's column count also bounds dsmx2's
          // column indexes.
          int nr = dsmx2.insertRow(999);
          dsmx2.setValue(nr, "id", DataStoreFactory.newGUID());
          dsmx2.setValue(nr, "gguid", newid);
          for (int ci = 0; ci < dsmx1.getColumnCount(); ci++)
          {
            String col = dsmx2.getColumnName(ci);
            // The same space-wrapped match keeps the new id and gguid from being overwritten by
            // the source values.
            if (" id gguid  ".indexOf(" " + col + " ") < 0)
            {
              dsmx2.setValue(nr, col, dsmx1.getValue(row, col));
              dsmx2.update(true);
              dsmx2.resetUpdate();
            }
          }
        }
      }

      // 下级
      DataStore_2 dsSub = DataStoreFactory.newDataStore(con, "select  id  from  " + tablename + " where parentid='"
          + ID + "'");
      int sn = dsSub.retrieve();
      ArrayList<String> subids = new ArrayList<String>();
      for (int i = 0; i < sn; i++)
      {
        subids.add(dsSub.getString(i, "id"));
      }
      dsSub = null;
      for (int i = 0; i < sn; i++)
      {
        // Children are cloned with bRename false: they keep their source codes and names, which
        // cannot collide because the new parent starts with no children.
        Clone(con, tablename, subids.get(i), newid, false, detailTables);
      }
      return newid;
    } catch (Exception e)
    {
      FF.log(e);
      return "";
    }
  }

  /**
   * Only records the semicolon-separated ids in the user's property map, under a key for each
   * table, and touches no rows; a later Cut on the same table replaces the list.
   */
  public String Cut(String tablename, String IDs)
  {
    User user = User.getUserFromRequest(this);
    String ret;
    try
    {
      user.property.put("treecode_cut_" + tablename, IDs);
      ret = "<ok>true</ok>";
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    }
    return ret;
  }

  // paste
  public String Paste(String tablename, String ToPID)
  {
    // Moves each remembered id under ToPID through setParent. Each move commits on its own, so a
    // failure stops the loop but leaves the earlier moves in place. The stored list is cleared
    // only after every id has moved.
    User user = User.getUserFromRequest(this);
    String ret;
    try
    {
      String idlist = user.property.get("treecode_cut_" + tablename, "");
      if (idlist.equals(""))
      { throw new Exception("请先剪切，再粘贴。"); }
      StringTokenizer stk = new StringTokenizer(idlist, ";");
      while (stk.hasMoreTokens())
      {
        String t = stk.nextToken().trim();
        if (t.equals(""))
          continue;
        String er = setParent(tablename, t, ToPID);
        if (!er.equals(""))
        { throw new Exception(er); }
      }
      user.property.put("treecode_cut_" + tablename, "");
      ret = "<ok>true</ok>";
    } catch (Exception e)
    {
      ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
    }
    return ret;
  }

  // 设置上级节点
  public String setParent(String tablename, String ID, String PID)
  {
    // Moves node ID under PID and returns "" on success or an error message. "root" maps to an
    // empty id for both arguments. All updates, including the subtree refresh and the hasleaf
    // recounts, share one transaction that is rolled back on any error.
    String ret = "";
    DBF dbf = DBF.getInstance();
    Connection con = null;
    if (PID.equals("root"))
      PID = "";
    if (ID.equals("root"))
      ID = "";
    user = User.getUserFromRequest(this);
    try
    {
      con = dbf.getConnection();
      onCommission(con, tablename, user, RBAC_Operation.$editCode);
      if (ID.equals(""))
      { throw new Exception("无法为根节点设置上级节点"); }
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select parentid from " + tablename + "  where  id='"
          + ID + "'");
      ds.retrieve();
      // Moving a node to the parent it already has is reported as an error rather than treated as
      // a no-op.
      if (ds.getString(0, "parentid").equals(PID))
      { throw new Exception("已经是上级节点了"); }

      // 检查上级节点必须是分支
      ds.setSelect("select  *  from " + tablename + " where id='" + PID + "'");
      ds.retrieve();
      // A leaf cannot become a parent, so the target row must be a branch.
      if (ds.getInt(0, "isleaf") == 1)
      { throw new Exception("末级代码不能作为其它代码的上级代码"); }
      // 准备新的classcode, parentpath, classlevel
      String parentClassCode = ds.getString(0, "classcode");
      String parentClassName = ds.getString(0, "classname");
      String parentParentPath = ds.getString(0, "parentpath");
      int parentClassLevel = ds.getInt(0, "classlevel");

      ds.setSelect("select *  from " + tablename + " where id='" + ID + "'");
      ds.retrieve();
      String internalCode = ds.getString(0, "internalcode");
      String className = ds.getString(0, "classname");
      String classCode = ds.getString(0, "classcode");
      String oldPid = ds.getString(0, "parentid");
      int isLeaf = ds.getInt(0, "isleaf");
      ds.setSelect("select count(*) as c from " + tablename + " where  internalcode='"
          + internalCode + "' and parentid='" + PID + "'");
      ds.retrieve();
      // The destination must not already hold a child with the same internal code, the same rule
      // NewSubItem enforces.
      if (ds.getInt(0, 0) > 0)
      { throw new Exception("将要粘贴到的分类中已经存在级内编码为" + internalCode + "的代码，不允许粘贴"); }
      String newClassCode;
      String newParentPath;
      String newParentCode;
      int newClassLevel;
      if (PID.equals(""))
      {
        newClassCode = internalCode;
        newParentPath = "";
        newParentCode = "";
        newClassLevel = 1;
      } else
      {
        // Rejects moving a node beneath its own descendant: moving "01" under "01.02" fails
        // because "01.02" is longer than "01" and starts with it.
        if (parentClassCode.length() > classCode.length() && parentClassCode.substring(0, classCode.length()).equals(classCode))
        { throw new Exception("不允许设置节点成为其子节点的子节点"); }
        // For example, a target with classcode "02", name "Tools" and an empty path gives a moved
        // node with code "07" the classcode "02.07", parentpath "Tools", and the target's level
        // plus one.
        newClassCode = parentClassCode + "." + internalCode;
        newParentCode = parentClassCode;
        if (parentParentPath.equals(""))
        {
          newParentPath = parentClassName;
        } else
        {
          newParentPath = parentParentPath + "\\" + parentClassName;
        }
        newClassLevel = parentClassLevel + 1;
      }
      con.createStatement();
      dbf.setAutoCommit(con, false);
      String sql = "update  " + tablename + " set " + "parentid='" + PID + "'," + "parentcode='"
          + newParentCode + "' ," + "parentpath='" + newParentPath + "' ," + "classcode ='"
          + newClassCode + "'," + "classlevel=" + newClassLevel + "  " + "where id='" + ID + "'";
      // This updates only the moved row; its descendants are refreshed below.
      FF.SafeExecute(con, sql);
      // Refresh
      if (isLeaf == 0)
      {
        // Forced calls with the unchanged name and code rebuild the descendants: setName refreshes
        // their parentpath and level, and setInternalCode rewrites classcode from the new
        // parentcode. Leaves have no descendants, so they skip this step.
        if (!setName(con, tablename, ID, className, true))
        { throw new Exception("更新下级路径失败"); }
        if (!setInternalCode(con, tablename, ID, internalCode, true))
        { throw new Exception("更新下级代码的父代码失败"); }
      }
      // Both the old and the new parent lose or gain a child, so hasleaf is recounted for each of
      // them.
      FF.SafeExecute(con, "update " + tablename + "  set  hasleaf= ( "
          + "select count(*) from " + tablename + " where isleaf=1 and parentid='" + oldPid + "' ) "
          + " where  id='" + oldPid + "'");
      FF.SafeExecute(con, "update " + tablename + "  set  hasleaf= ( "
          + "select count(*) from " + tablename + " where isleaf=1 and parentid='" + PID + "' ) "
          + " where  id='" + PID + "'");
      dbf.commit(con);
    } catch (Exception e)
    {
      // The message is returned instead of thrown, and Paste turns any non-empty return into its
      // own failure.
      ret = e.getMessage();
      dbf.rollback(con);//事务回滚 
    } finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }
}
