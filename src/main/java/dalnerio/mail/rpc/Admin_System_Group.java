/*
 * Serves remote admin calls that create, edit, delete and list the department and post tree in
 * oa_mygroup, and that maintain group leaders in oa_group_master. Each request method takes a
 * connection from DBF, validates input, writes through DataStore_2 or plain SQL, releases the
 * connection in finally and replies with an XML-like fragment: <ok>true</ok> plus data, or
 * <ok>false</ok><error>message</error>. Groups with ids above zero are treated as departments and
 * ids below zero as virtual departments or posts, and newGroup picks the sign by which sequence it
 * draws from. Changes to unit, group code or full name are pushed down the pid links to every
 * descendant, and the HTML option tree is built by the same recursion. A static map of all group
 * rows keyed by id is built on first use and rebuilt shortly after every remote call.
 */
package dalnerio.mail.rpc;

import excel.core.impl.DelayRun;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimerTask;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.applet.CnToSpell;
import dalnerio.home.UserPolicy;
import dalnerio.mail.jstl.MyUserGroupInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.mail.jstl.UserHelp;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class Admin_System_Group extends RemoteScripting {
    /**
     * Null until the first getGroupCache or rebuildGroupCache call. A rebuild replaces the whole
     * map in one assignment rather than editing it, so a reader never sees a half-filled map.
     */
    private static HashMap<Integer, HashMap> groupCache = null;

    /**
     * Builds the cache on first use only. If that build fails, groupCache stays null and null is
     * returned.
     */
    public static HashMap<Integer, HashMap> getGroupCache() {
        if (groupCache == null) {
            rebuildGroupCache();
        }
        return groupCache;
    }

    /**
     * Reads every oa_mygroup row and keys each row map by its id column, parsed with
     * FF.String2Int. Any exception is swallowed, and the previous map stays in place. The
     * connection is released in finally in every case.
     */
    public static void rebuildGroupCache() {
        DBF dbf = DBF.getInstance();
        String ret;
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_mygroup ");
            ds.retrieve();
            ArrayList data = ds.getData();
            HashMap<Integer, HashMap> map = new HashMap<Integer, HashMap>();
            for (int i = 0; i < data.size(); i++) {
                int id = FF.String2Int(((HashMap) data.get(i)).get("id").toString());
                map.put(id, (HashMap) data.get(i));
            }
            // Assigned only after the loop has finished, so a failure partway through never
            // publishes a partial map.
            groupCache = map;
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * The empty body means log calls on this handler produce no output.
     */
    @Override
    public void log(String msg) {
    }

    /**
     * Binds each parameter by position with setObject, using 1-based indexes, so (5, "A01",
     * "Sales") fills the first three ? marks in that order. The count comes from stepping through
     * the result set, not from SQL COUNT. The nested finally blocks close the result set and then
     * the statement, even when the query throws.
     */
    private static int countRows(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            try {
                int n = 0;
                while (rs.next()) {
                    n++;
                }
                return n;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Splits on commas with limit -1, so empty trailing parts are kept. Each part is trimmed and
     * parsed as an int, and a comma is written before every part after the first. For example, "
     * 12, 5" becomes "12,5" and ",12,5" becomes ",12,5". Only parsed integers end up in the
     * result, and a non-numeric part throws NumberFormatException, which callers turn into an
     * error reply.
     */
    private static String toIntList(String ids) {
        String[] parts = ids.split(",", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String p = parts[i].trim();
            if (!p.equals("")) {
                sb.append(Integer.parseInt(p));
            }
        }
        return sb.toString();
    }

    /**
     * 在指定的部门或者虚拟部门（岗位）下新增一个部门或者岗位
     *
     * @param pid  上级部门
     * @param name 岗位名称
     * @return <ok></ok><id></id>
     */
    public String AddSubGroup(String pid, String name, String type) {
        // The acting user decides the unit fallback and whether UserPolicy limits apply.
        User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret = null;
        // An empty parent id means the new group sits at the top level, stored as pid 0.
        if (pid.equals("")) pid = "0";

        try {
            con = dbf.getConnection();
            //将部门mygroup下pid不在oa_mygroup中的清除
            FF.SafeExecute(con, " delete from oa_mygroup where  pid<>0 and pid not in ( select id from oa_mygroup) ");
            //得到单位ID
            int unit = getUnitIDOfGroup(con, new Integer(pid), user);
            //得到群组编码
            String groupCode = getGroupCodeOfGroup(con, new Integer(pid), user);
            // When the parent has no group code, or no parent row exists, the unit id becomes the
            // code. For example, unit 7 gives groupCode "7".
            if (groupCode.equals("")) {
                groupCode = String.valueOf(unit);
            }
            // Unit managers skip the policy. Other users need canManageGroup for type "1" and
            // canManageVirtualGroup for type "-1". Any other type value passes this check.
            // UserPolicy.init() runs before the flags are read.
            if (!user.canManageUnit()) {
                UserPolicy.init();
                if (!UserPolicy.canManageGroup && type.equals("1"))
                    throw new Exception("用户管理策略中不允许各核算单位进行部门管理");
                if (!UserPolicy.canManageVirtualGroup && type.equals("-1"))
                    throw new Exception("用户管理策略中不允许各核算单位进行虚拟部门管理");
            }
            // Names with a dot are rejected here, while newGroup itself would replace the dot.
            if (name.indexOf(".") >= 0) {
                throw new Exception("名称中不允许有.");
            }
            // For type "1", a duplicate is a department with the same unit, group code and name.
            // For any other type, it is a sibling with the same parent and name. Only a count of
            // exactly one matching row rejects the insert.
            if (type.equals("1")) {
                if (countRows(con, "select * from oa_mygroup  where  unit=? and  groupcode=? and  userid=0  and   name=?",
                        unit, groupCode, name) == 1) {
                    throw new Exception("已经存在单位代码为" + groupCode + "该部门。你可以做如下操作：\r\n1修改上级部门的单位代码\r\n 2增加另外名称的部门");
                }
            } else {
                if (countRows(con, "select * from oa_mygroup  where  pid=?  and   name=?",
                        new Integer(pid), name) == 1) {
                    throw new Exception("已经存在相同的岗位");
                }
            }
            // The code is the first-letter spelling of the name. realGroup is true only for type
            // "1". newGroup repeats its own duplicate checks, comparing departments by code rather
            // than by name.
            ret = newGroup(con, unit, pid, name, CnToSpell.getFirstSpell(name), groupCode, type.equals("1"));
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Inserts one oa_mygroup row under pid on the caller's connection, which it does not release.
     * It applies no UserPolicy check and never throws. It replies <ok>true</ok><id>n</id>, or
     * <ok>false</ok><id>0</id> with the error message.
     */
    public static String newGroup(Connection con, int unit, String pid, String name,
                                  String code, String groupCode, boolean realGroup) {
        if (pid.equals("")) pid = "0";
        String ret;
        try {
            //将部门mygroup下pid不在oa_mygroup中的清除
            FF.SafeExecute(con, " delete from oa_mygroup where  pid<>0 and pid not in ( select id from oa_mygroup) ");
            int pidValue = Integer.parseInt(pid);
            DataStore_2 ds = null;
            if (groupCode.equals("")) {
                groupCode = String.valueOf(unit);
            }
            if (name.indexOf(".") >= 0) {
                // The regex [.] matches a literal dot, and each dot becomes the full-width full
                // stop U+FF0E, so the name no longer contains '.'.
                name = FF.replaceAll(name, "[.]", "\uff0e");
                FF.log("部门名称中不允许有[.]所以替换成中文的[．]");
            }
            if (realGroup) {
                // Departments must be unique by unit, group code and code. Posts must be unique by
                // parent and name. As in AddSubGroup, a rejection needs exactly one matching row.
                if (countRows(con, "select * from oa_mygroup  where  unit=? and  groupcode=? and  userid=0  and   code=?",
                        unit, groupCode, code) == 1) {
                    throw new Exception("已经存在单位代码为" + groupCode + "该部门(部门+名称重复了)。你可以做如下操作：\r\n1修改上级部门的单位代码\r\n 2增加另外名称的部门");
                }
            } else {
                if (countRows(con, "select * from oa_mygroup  where  pid=?  and   name=?",
                        pidValue, name) == 1) {
                    throw new Exception("已经存在相同的岗位");
                }
            }
            ds = DataStoreFactory.newDataStore(con, "select  max(no ) from  oa_mygroup  where  userid=0  and  pid ="
                    + pidValue);
            ds.retrieve();
            // The new display order is 10 above the largest sibling order among group rows under
            // the same parent. For example, siblings at 10 and 20 give 30.
            int showorder = ds.getInt(0, 0) + 10;
            // Reuses the same datastore with a whole-table select and the id column as key,
            // without retrieving, so the inserted row 0 becomes an INSERT on update.
            ds.setSelect("select * from oa_mygroup");
            ds.setUpdateProperty("oa_mygroup", "id", "*", "id");
            ds.insertRow(0);
            int id;
            String kk = "oa_mygroup.id";
            // Both branches share the sequence key oa_mygroup.id. Departments take NextSequence
            // after InitSequence is seeded from max(id). Posts take NextNegativeSequence after
            // InitNegativeSequence is seeded from min(id).
            if (realGroup) {
                Sequence.InitNegativeSequence(con, kk, "0");
                Sequence.InitSequence(con, kk, "select max(id) from oa_mygroup");
                id = Sequence.NextSequence(con, kk);
            } else {
                Sequence.InitNegativeSequence(con, kk, "select min(id) from oa_mygroup");
                Sequence.InitNegativeSequence(con, kk, "0");
                id = Sequence.NextNegativeSequence(con, kk);
            }
            // A positive id, meaning a department, may not sit under a negative parent. This check
            // runs after a sequence value has already been drawn.
            if (id > 0 && new Integer(pid) < 0) {
                throw new Exception("不允许将部门挂在虚拟部门下");
            }
            ds.setValue(0, "id", id);
            ds.setValue(0, "pid", pid);
            // userid 0 marks a group row. The department queries in this class filter on userid=0.
            ds.setValue(0, "userid", 0.0);
            ds.setValue(0, "name", name);
            ds.setValue(0, "no", showorder);
            ds.setValue(0, "unit", unit);
            ds.setValue(0, "groupcode", groupCode);
            ds.setValue(0, "code", code);
            // The full name is the parent's path from MyUserGroupInfo.GetPath joined to the name
            // with "/".
            ds.setValue(0, "fullname", FF.stringAdd(MyUserGroupInfo.GetPath(FF.String2Int(pid), con), name, "/"));
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            // Clears the unit's UserAndGroupCache so the new group shows up in later lookups.
            UserAndGroupCache.getInstance(unit).clearAllCache();
            ret = "<ok>true</ok><id>" + ds.getString(0, "id")
                    + "</id>";
        } catch (Exception e) {
            FF.log(e.getMessage());
            ret = "<ok>false</ok><id>0</id><error>" + e.getMessage()
                    + "</error>";
        }
        return ret;
    }

    /**
     * Returns the unit of group id, or the user's own unit when no row matches. For example, pid 0
     * usually has no row, so a top-level group inherits the user's unit.
     */
    public static int getUnitIDOfGroup(Connection con, int id, User user) {
        String sql = "select  unit   from oa_mygroup   where    id=" + id;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            return ds.getInt(0, "unit");
        }
        return user.getUnit();
    }

    /**
     * Returns an empty string when no row matches. AddSubGroup and newGroup then fall back to the
     * unit id.
     */
    public static String getGroupCodeOfGroup(Connection con, int id, User user) {
        String sql = "select  groupcode   from oa_mygroup   where    id=" + id;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            return ds.getString(0, "groupcode");
        }
        return "";
    }

    /**
     * Validates and saves one group's fields. It then pushes changed unit or group code to all
     * descendants, rebuilds descendant full names when the name or parent changed, and clears the
     * unit cache.
     */
    public String Edit(String id, String pid, String name, String no, String unit, String groupCode,
                       String code, String bz, String shortname) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        // Trimming happens before the duplicate checks, so padded input cannot slip past them as a
        // different code.
        groupCode = groupCode.trim();
        code = code.trim();
        if (pid.equals("")) pid = "0";
        // This parse is outside the try block, so a non-numeric id throws NumberFormatException to
        // the caller instead of producing an error reply.
        int id_ = new Integer(id).intValue();
        try {
            con = dbf.getConnection();
            // Same rule as newGroup: a department (positive id) may not move under a negative
            // parent.
            if (new Integer(id) > 0 && new Integer(pid) < 0) {
                throw new Exception("不允许将部门挂在虚拟部门下");
            }
            if (name.equals("")) {
                throw new Exception("名称不能为空。");
            }
            if (name.indexOf(" ") >= 0) {
                throw new Exception("名称不允许有空格。");
            }
            if (name.indexOf(".") >= 0) {
                throw new Exception("名称中不允许有.");
            }
            DataStore_2 ds = null;
            int pidValue = new Integer(pid).intValue();
            // The duplicate checks use the acting user's unit, not the unit argument, and exclude
            // the row itself through id<>?. Departments compare within unit and group code, posts
            // compare within the same parent, and any match rejects.
            if (id_ > 0) {
                if (countRows(con, "select  id  from oa_mygroup   where  unit=? and  groupcode=? and  userid=0   and  id<>? and  name=?",
                        user.getUnit(), groupCode, id_, name) > 0) {
                    throw new Exception("部门已经存在。请注意：单位代码相同的部门，名称不允许重复");
                }
            } else {
                if (countRows(con, "select  id  from oa_mygroup   where  unit=?  and  pid=?   and  id<>? and  name=?",
                        user.getUnit(), pidValue, id_, name) > 0) {
                    throw new Exception("岗位已经存在。请注意：同一个部门下的岗位不允许重复");
                }
            }
            // Code uniqueness is checked only when a code is given, so any number of groups may
            // have an empty code.
            if (!code.equals("")) {
                if (id_ > 0) {
                    if (countRows(con, "select  id  from oa_mygroup   where  unit=? and  groupcode=? and  userid=0   and  id<>? and  code=?",
                            user.getUnit(), groupCode, id_, code) > 0) {
                        throw new Exception("部门代码已经存在。请注意：单位代码相同的部门，代码不允许重复");
                    }
                } else {
                    if (countRows(con, "select  id  from oa_mygroup   where  unit=?  and  pid=?   and  id<>? and  code=?",
                            user.getUnit(), pidValue, id_, code) > 0) {
                        throw new Exception("岗位代码已经存在。请注意：同一个部门下的岗位代码不允许重复");
                    }
                }
            }

            // Reloads the stored row. It may have been deleted since the client loaded it.
            ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mygroup   where id=" + id_);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                throw new Exception("已经被删除了");
            }
            int groupid = ds.getInt(0, "id");
            ds.getString(0, "groupcode");
            ds.setUpdateProperty("oa_mygroup", "id", "*", "id");
            String tip = "";
            boolean canEdit = false;
            boolean needRebuildSubGroupFullName = false;
            // Users who are not unit managers may edit a department only with canManageGroup, and
            // a virtual department only with canManageVirtualGroup. Otherwise no column is set,
            // the reply still says ok, and the tip explains why.
            if (!user.canManageUnit()) {
                UserPolicy.init();
                canEdit = (UserPolicy.canManageGroup && groupid > 0)
                        || (UserPolicy.canManageVirtualGroup && groupid < 0);
            } else {
                canEdit = true;
            }
            if (canEdit) {
                ds.setValue(0, "name", name);
                ds.setValue(0, "fullname", FF.stringAdd(MyUserGroupInfo.GetPath(FF.String2Int(pid), con), name, "/"));
                ds.setValue(0, "no", no);
                ds.setValue(0, "pid", pid);
                ds.setValue(0, "unit", unit);
                ds.setValue(0, "no", no);
                ds.setValue(0, "code", code);
                ds.setValue(0, "groupcode", groupCode);
                // Checked before anything is written, so an invalid code aborts with no database
                // change.
                if (!groupCode.equals("")) {
                    if (!FF.isValidLetter(groupCode)) {
                        throw new Exception("单位代码必须是由数字，字母，下划线组成的字符串");
                    }
                }
                ds.setValue(0, "bz", bz);
                ds.setValue(0, "shortname", shortname);
            } else {
                tip = "由于部门和用户管理策略的限制，相关信息并不允许修改";
            }
            Statement cmd = null;
            // item status 1: the column was modified
            if (ds.getPrimaryBuffer().getItemStatus(0, "unit") == 1) {
                // One Statement is created lazily and shared by the unit and group-code
                // propagation, so all queued updates run in a single batch.
                if (cmd == null) {
                    cmd = con.createStatement();
                }
                // Queues unit updates for this group and every descendant. Nothing is written
                // until executeBatch runs.
                SetSubGroupTreeUnit(con, cmd, new Integer(id), new Integer(unit));
            }
            if (ds.getPrimaryBuffer().getItemStatus(0, "groupcode") == 1) {
                if (cmd == null) {
                    cmd = con.createStatement();
                }
                SetSubGroupTreeGroupCode(con, cmd, new Integer(id), groupCode);
            }
            // Descendant full names embed this group's path, so a new name or parent means they
            // must all be rebuilt.
            if (ds.getPrimaryBuffer().getItemStatus(0, "name") == 1
                    || ds.getPrimaryBuffer().getItemStatus(0, "pid") == 1) {
                needRebuildSubGroupFullName = true;
            }
            // Changes to name, parent or order affect how the cached tree is shown, so the cache
            // is cleared only for those columns.
            boolean UserAndGroupCacheNeedClear = false;
            if (ds.getPrimaryBuffer().getItemStatus(0, "name") == 1
                    || ds.getPrimaryBuffer().getItemStatus(0, "pid") == 1
                    || ds.getPrimaryBuffer().getItemStatus(0, "no") == 1) {
                UserAndGroupCacheNeedClear = true;
            }
            if (cmd != null) {
                // The subtree batch runs before the row's own update.
                cmd.executeBatch();
            }
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            if (needRebuildSubGroupFullName) {
                // Runs after the row is saved so GetPath reads the new name and parent when
                // descendant paths are rebuilt.
                SetSubGroupTreeFullName(con, groupid);
            }
            if (UserAndGroupCacheNeedClear) {
                // The cache cleared is the one for the unit argument, parsed with FF.String2Int,
                // which may differ from the group's previous unit.
                UserAndGroupCache.getInstance(FF.String2Int(unit)).clearAllCache();
            }
            ret = "<ok>true</ok><id>" + id + "</id><name>" + name
                    + "</name><tip>" + tip + "</tip>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Keeps one master leader row (ismaster=1) per group. It loads the existing row, inserts one
     * if none exists, then overwrites row 0 with the new user. If several master rows existed,
     * only the first one changes.
     */
    public String setGroupMasterLeader(String groupid, String userid) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            DataStore_2 dsLD = DataStoreFactory.newDataStore(con, "select * from oa_group_master");
            dsLD.setUpdateProperty("oa_group_master", "id", "*|~id", "id");
            // groupid is parsed as an int, so a non-numeric id becomes an error reply before
            // anything is written.
            dsLD.retrieve(" group_id=" + Integer.parseInt(groupid.trim()) + "  and ismaster=1");
            if (dsLD.getRowCount() == 0) {
                dsLD.insertRow(0);
            }
            dsLD.setValue(0, "group_id", groupid);
            dsLD.setValue(0, "user_id", userid);
            dsLD.setValue(0, "ismaster", 1.0);
            if (!dsLD.update(true)) {
                throw new Exception(dsLD.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String addGroupOtherLeader(String groupid, String userids) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            // The appended comma and the skip of blank tokens keep only real ids. For example, "3,
            // 5,,7" yields 3, 5 and 7.
            StringTokenizer stk = new StringTokenizer(userids + ",", ",");
            ArrayList ids = new ArrayList();
            while (stk.hasMoreTokens()) {
                String t = stk.nextToken().trim();
                if (t.equals("")) {
                    continue;
                }
                ids.add(t);
            }
            DataStore_2 dsLD = DataStoreFactory.newDataStore(con, "select * from oa_group_master");
            dsLD.setUpdateProperty("oa_group_master", "id", "*|~id", "id");
            // Loads both master (1) and other (0) leader rows, so a user who is already master or
            // already another leader is not added again.
            dsLD.retrieve(" group_id=" + Integer.parseInt(groupid.trim()) + "  and ( ismaster=1 or  ismaster=0) ");

            for (int i = 0; i < ids.size(); i++) {
                String userid = (String) ids.get(i);
                // find searches rows 0 to 9999 for a matching user. A non-numeric id throws before
                // update, so nothing from the batch is saved.
                int fr = dsLD.find(" user_id==" + Integer.parseInt(userid), 0, 9999);
                if (fr < 0) {
                    // Each new leader row is inserted at the top with ismaster 0, and all rows are
                    // saved together by the single update below.
                    int row = dsLD.insertRow(0);
                    dsLD.setValue(row, "group_id", groupid);
                    dsLD.setValue(row, "user_id", userid);
                    dsLD.setValue(row, "ismaster", 0.0);
                }
            }
            if (!dsLD.update(true)) {
                throw new Exception(dsLD.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String removeGroupOtherLeader(String groupid, String userid) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            // Deletes only the ismaster=0 row for this pair. Deleting a pair that does not exist
            // still replies ok.
            FF.SafeExecute(con, " delete from  oa_group_master  where  group_id="
                    + Integer.parseInt(groupid.trim()) + "  and    ismaster=0  and user_id= " + Integer.parseInt(userid.trim()));

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Parent leaders are ismaster=2 rows. Duplicates are checked only against existing ismaster=2
     * rows, so a user may also be master or another leader of the same group.
     */
    public String addGroupParentLeader(String groupid, String userids) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            StringTokenizer stk = new StringTokenizer(userids + ",", ",");
            ArrayList ids = new ArrayList();
            while (stk.hasMoreTokens()) {
                String t = stk.nextToken().trim();
                if (t.equals("")) {
                    continue;
                }
                ids.add(t);
            }
            DataStore_2 dsLD = DataStoreFactory.newDataStore(con, "select * from oa_group_master");
            dsLD.setUpdateProperty("oa_group_master", "id", "*|~id", "id");
            dsLD.retrieve(" group_id=" + Integer.parseInt(groupid.trim()) + "  and   ismaster=2   ");
            for (int i = 0; i < ids.size(); i++) {
                String userid = (String) ids.get(i);
                int fr = dsLD.find(" user_id==" + Integer.parseInt(userid), 0, 9999);
                if (fr < 0) {
                    int row = dsLD.insertRow(0);
                    dsLD.setValue(row, "group_id", groupid);
                    dsLD.setValue(row, "user_id", userid);
                    dsLD.setValue(row, "ismaster", 2.0);
                }
            }
            if (!dsLD.update(true)) {
                throw new Exception(dsLD.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String removeGroupParentLeader(String groupid, String userid) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            // Removes only the ismaster=2 row for this group and user.
            FF.SafeExecute(con, " delete from  oa_group_master  where  group_id="
                    + Integer.parseInt(groupid.trim()) + "  and    ismaster=2  and user_id= " + Integer.parseInt(userid.trim()));

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String removeGroupMasterLeader(String groupid, String userid) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            // Removes only the ismaster=1 row for this pair and returns ok whether or not a row
            // matched.
            FF.SafeExecute(con, " delete from  oa_group_master  where  group_id="
                    + Integer.parseInt(groupid.trim()) + "  and    ismaster=1  and user_id= " + Integer.parseInt(userid.trim()));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Queues an update for groupID, then recurses depth-first into each child found by pid, so the
     * whole subtree gets the same unit. Only the child lookups hit the database now, and the
     * writes wait for the caller's executeBatch. Any exception is swallowed, which stops only that
     * branch.
     */
    public static void SetSubGroupTreeUnit(Connection con, Statement cmd, int groupID,
                                           int unit) {
        try {
            String sql = " update  oa_mygroup  set  unit=" + unit
                    + "  where    id=" + groupID;
            cmd.addBatch(sql);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_mygroup where   pid="
                    + groupID);
            ds.retrieve();
            for (int i = 0; i < ds.getRowCount(); i++) {
                int id = ds.getInt(i, "id");
                SetSubGroupTreeUnit(con, cmd, id, unit);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works the same way as SetSubGroupTreeUnit, but sets groupcode, written as a quoted string
     * literal, on the group and every descendant.
     */
    public static void SetSubGroupTreeGroupCode(Connection con, Statement cmd, int groupID,
                                                String groupCode) {
        try {
            String sql = " update  oa_mygroup  set  groupcode='" + groupCode
                    + "'  where   id=" + groupID;
            cmd.addBatch(sql);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_mygroup where   pid="
                    + groupID);
            ds.retrieve();
            for (int i = 0; i < ds.getRowCount(); i++) {
                int id = ds.getInt(i, "id");
                SetSubGroupTreeGroupCode(con, cmd, id, groupCode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets each direct child's full name to this group's path plus the child's name, saves them,
     * then recurses into each child. Saving before recursing means the next level builds its path
     * from updated rows. A failed save throws to the caller.
     */
    public static void SetSubGroupTreeFullName(Connection con, int groupID) throws Exception {
        String path = MyUserGroupInfo.GetPath(groupID, con);
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id , name , fullname from oa_mygroup where   pid="
                + groupID);
        ds.setUpdateProperty("oa_mygroup", "id", "*", "id");
        ds.retrieve();
        // Child ids are collected during the first loop so the recursion can run after the update.
        ArrayList idlist = new ArrayList();
        for (int i = 0; i < ds.getRowCount(); i++) {
            String id = ds.getString(i, "id");
            idlist.add(id);
            String name = ds.getString(i, "name");
            String fullname = FF.stringAdd(path, name, "/");
            ds.setValue(i, "fullname", fullname);
        }
        if (!ds.update(true)) {
            throw new Exception(ds.getError().getMessage());
        }
        for (int i = 0; i < idlist.size(); i++) {
            SetSubGroupTreeFullName(con, FF.String2Int(idlist.get(i).toString()));
        }
    }

    /**
     * Overwrites the code of every department (userid=0) in the user's unit with the first-letter
     * spelling of its name, in one update. The argument is not read, and no uniqueness check runs
     * here.
     */
    public String AutoCode(String nouse) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory
                    .newDataStore(con,
                            "select  *    from oa_mygroup  where userid=0 and unit=" + user.getUnit());
            ds.setUpdateProperty("oa_mygroup", "id", "*", "id");
            ds.retrieve();
            for (int i = 0; i < ds.getRowCount(); i++) {
                String name = ds.getString(i, "name");
                ds.setValue(i, "code", CnToSpell.getFirstSpell(name));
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

    public String Delete(String id) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        // An empty id becomes -1, which then fails the existence check unless such a group row
        // exists.
        if (id.equals("")) id = "-1";
        String ret;
        try {
            con = dbf.getConnection();
            int idValue = Integer.parseInt(id.trim());
            // oa_myfriend rows whose group_id points at this group block the delete.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  count(id)    from oa_myfriend   where group_id="
                    + idValue);
            ds.retrieve();
            if (ds.getInt(0, 0) > 0) {
                throw new Exception("该部门下已经存在用户，不允许删除.");
            }
            // Reuses the datastore to confirm that exactly one row exists and to read its unit for
            // the cache clear.
            ds.setSelect("select id  , unit  from oa_mygroup where id=" + idValue);
            ds.retrieve();
            if (ds.getRowCount() != 1) {
                throw new Exception("部门已经不存在");
            }
            int groupid = ds.getInt(0, "id");
            int unit = ds.getInt(0, "unit");
            // Uses the same sign-based policy rule as Edit: positive ids need canManageGroup,
            // negative ids need canManageVirtualGroup.
            if (!user.canManageUnit()) {
                UserPolicy.init();
                if (!UserPolicy.canManageGroup && groupid > 0)
                    throw new Exception("用户管理策略中不允许各核算单位进行部门管理");
                if (!UserPolicy.canManageVirtualGroup && groupid < 0)
                    throw new Exception("用户管理策略中不允许各核算单位进行虚拟部门管理");
            }
            Statement cmd = con.createStatement();
            // Deletes only this row; child groups are left in place. AddSubGroup and newGroup
            // later remove any row whose pid no longer exists.
            FF.SafeExecute(con, "delete from oa_mygroup   where id=" + idValue);
            UserAndGroupCache.getInstance(unit).clearAllCache();
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 返回IDLIst的部门下面的用户信息。用Checkbox方式显示
     */
    public String GetGroupUserListHTML(String groupids) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            StringBuffer sb = new StringBuffer(1024);
            DataStore_2 ds;
            // The IN list starts with 0 and the cleaned ids are appended directly, so groupids
            // must begin with a comma. For example, ",12,5" gives "in ( 0,12,5 )". Grouping
            // collapses users who belong to several groups, ordered by their smallest position
            // number.
            ds = DataStoreFactory
                    .newDataStore(con,
                            " select     news_user.id , news_user.showname , news_user.name  from oa_group_user , news_user where   oa_group_user.userid= news_user.id and  oa_group_user.groupid  in ( 0"
                                    + toIntList(groupids)
                                    + " ) group by  news_user.id , news_user.showname , news_user.name   order by min(oa_group_user.no ) asc");
            ds.retrieve();
            ArrayList list = new ArrayList();
            for (int i = 0; i < ds.getRowCount(); i++) {
                int id = ds.getInt(i, "id");
                // The list blocks a repeated id from producing a second checkbox, each labelled
                // showname[name].
                if (!list.contains(new Integer(id))) {
                    list.add(new Integer(id));
                    String name = ds.getString(i, "showname") + "[" + ds.getString(i, "name")
                            + "]";
                    sb.append("<div style='float:left;width:160px;'>"
                            + "<table border=0 cellspadding=0 cellspacing=0><tr><td nowrap><input type='checkbox'   value="
                            + id + "  id=userinfo></td><td nowrap>" + name + "</td></tr></table></div>");
                }
            }
            list.clear();
            // The HTML is escaped as one block so its markup does not break the enclosing reply
            // tags.
            ret = "<ok>true</ok><html>" + Escape.escape(sb.toString()) + "</html>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Shortcut that passes no extra filter.
     */
    public static String BuildGroupTreeHTML(int exceptID, Connection con, User user, int groupRoot) {
        return BuildGroupTreeHTML(exceptID, con, user, groupRoot, "");
    }

    /**
     * Root 0 gets a fixed top-level option with value 0. Any other root gets an option labelled
     * with its own name from the database. In both cases the root's subtree follows.
     */
    public static String BuildGroupTreeHTML(int exceptID, Connection con, User user, int groupRoot, String moreWhere) {
        if (groupRoot == 0) {
            return "<option value=\"0\">顶级部门</option>\n"
                    + BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con, user, moreWhere);
        } else {
            return "<option value=\"" + groupRoot + "\">" + FF.GetStringFromSQL(con, "select name from oa_mygroup where id=" + groupRoot) + "</option>\n"
                    + BuildGroupTreetHTML(groupRoot, 0, "&nbsp;", exceptID, con, user, moreWhere);
        }
    }

    /**
     * Emits one option per child of pid with no above 0, sorted by no, then recurses into it.
     * Excluding exceptID also drops that group's whole subtree. Users who are not unit managers
     * only see rows of their own unit, appended to moreWhere with "and".
     */
    private static String BuildGroupTreetHTML(int pid, int level,
                                              String preLine, int exceptID, Connection con, User user, String moreWhere) {
        DataStore_2 ds = DataStoreFactory
                .newDataStore(con, "select   id, name  from oa_mygroup  where  userid=0 and  id<>"
                        + String.valueOf(exceptID) + "   and pid="
                        + String.valueOf(pid) + " and no>0 order by no  asc");
        if (user.canManageUnit()) {
            ds.retrieve(moreWhere);
        } else {
            ds.retrieve(FF.appendWhere(moreWhere, "unit=" + user.getUnit(), "and"));
        }
        StringBuffer html = new StringBuffer(1024);
        int n = ds.getRowCount();
        for (int i = 0; i < n; i++) {
            int id = ds.getInt(i, "id");
            String line = "├&nbsp;";
            String subLine = "│&nbsp;";
            // The last child gets └, and its descendants get blank spacers instead of │. For
            // example, children A and B under the root render as preLine+├ A and preLine+└ B, and
            // A's children are prefixed with preLine+│.
            if (i == n - 1) {
                line = "└&nbsp;";
                subLine = "&nbsp;&nbsp;";
            }
            html.append("<option value=\"" + String.valueOf(id)
                    + "\">" + preLine + line + ds.getString(i, "name")
                    + "</option>\n");
            html.append(BuildGroupTreetHTML(id, level + 1, preLine + subLine,
                    exceptID, con, user, moreWhere));
        }
        return html.toString();
    }

    public String loadGroupTreeHTML(String exceptID) {
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try {
            con = dbf.getConnection();
            // The tree starts at the user's root group from UserHelp, and exceptID is parsed with
            // FF.String2Int.
            int groupRoot = UserHelp.getGroupRootIdOfUser(con, user.getId());
            String s = BuildGroupTreeHTML(FF.String2Int(exceptID), con, user, groupRoot);
            ret = "<ok>true</ok><html>" + Escape.escape(s) + "</html>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    @Override
    public void afterCall(String funcname) {
        super.afterCall(funcname);
        // Runs after every remote call, including read-only ones. It schedules a rebuild of the
        // static group cache through DelayRun under the name "rebuildGroupCache" with a delay of
        // 100, so the cache follows any changes the call made.
        DelayRun.delayRun("rebuildGroupCache", new TimerTask() {
            @Override
            public void run() {
                rebuildGroupCache();
            }
        }, 100);
    }
}
