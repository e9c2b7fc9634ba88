/*
 * Serves question-bank operations as RPC methods over a per-library table. Each public method
 * reads its parameters from a JSONObject, looks up the library's code through EducCache to build
 * the table name "edulib_<code>", and reads or writes that table through DataStore_2. Every method
 * takes a DBF connection, releases it in a finally block, and returns a JSONObject whose success
 * and message fields carry the outcome instead of throwing. Candidate options and answers are
 * stored as JSON text inside the item row, so they are parsed, changed and written back whole.
 * Export zips selected rows into the user's folder, and import loads such a package into a
 * per-user staging table before merging it into the library table.
 */
package educ.library;

import educ.util.EducCache;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.DBInit;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.DirZip;
import dalnerio.util.FF;

/**
 * The request field inherited from ZRPC identifies the calling user in getList, editItem,
 * exportItems and importItems.
 */
public class Library extends ZRPC {

    // Upper bound for the number of items handled by one export or import
    public static int onceCount = 50000;

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String sqlEscape(String s) {
        // For example, O'Brien becomes O''Brien, so the quote no longer ends the literal; null
        // passes through unchanged.
        return s == null ? null : s.replace("'", "''");
    }

    // Tells whether a file lies below the given base folder
    private static boolean isUnder(String base, String file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links, so a name such as
        // "../other.zip" is compared by where it really points.
        String b = new File(base).getCanonicalPath();
        String c = new File(file).getCanonicalPath();
        // The trailing separator stops a sibling folder from passing: with base /a/b, the file
        // /a/bc/x.zip fails because it does not start with "/a/b/". The base folder itself also
        // fails.
        return c.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Returns one page of a library's items ordered by no, filtered by optional id, keywords,
     * itemtype and difficulty. count receives the DataStore's getDBRowCount and datas the
     * retrieved rows. A role-0 user may call it only for a library they created; users with any
     * other role may call it for any library.
     */
    public JSONObject getList(JSONObject p) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject ret = new JSONObject("{success:true , message:''}");
        User user = User.getUserFromRequest(this.request);

        try {
            con = dbf.getConnection();
            String libraryId = p.getString("libraryId");
            String keys = p.getString("keys");
            keys = FF.removeMoreSpace(keys);
            String it = p.getString("itemtype", "");
            String difficulty = p.getString("difficulty", "");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            // The library config's userid is treated as the creator and compared with the caller
            // below.
            int createrId = EducCache.getLibraryConfig(con, libraryId).getInt("userid");

            // Only role 0 is restricted: such a user passes when their id equals the creator id,
            // and a user with any other role passes.
            if (user.getRole() == 0 && user.getId() != createrId) {
                throw new Exception("抱歉，只有系统管理员和题库的创建人有操作的权限。");
            }

            String table = "edulib_" + code;

            String path = System_BaseInfo.AppRoot + "/config/db/table";
            // The table is prepared from the edulib_demo.sql script in config/db/table before it
            // is queried, the same way importItems prepares its tables.
            DBInit.InitTable(con, path, table, "edulib_demo.sql", null, null, false);
            // Defaults are 100 rows from offset 0; start goes to ignoreTopRow and limit to
            // setOnceRetrieveCount, so start=200, limit=100 asks for the rows after the first 200.
            int limit = p.has("limit") ? p.getInt("limit") : 100;
            int start = p.has("start") ? p.getInt("start") : 0;
            String id = p.has("id") ? p.getString("id") : "";

            DataStore_2 ds = DataStoreFactory
                    .newDataStore(con, "select  *  from " + table + "   order by  no  asc ");
            ds.ignoreTopRow(start);
            ds.setOnceRetrieveCount(limit);
            String where = "";
            // An empty id leaves the condition empty, so the later filters start from nothing and
            // are joined with "and".
            if (id.equals(""))
                where = "";
            else
                where = "id='" + sqlEscape(id) + "'";

            // The keyword clause ORs its terms internally, and the whole clause is then ANDed with
            // the id condition.
            if (keys.trim().length() > 0) {
                where = FF.appendWhere(where, buildKeysWhere(keys),
                        "and");
            }
            // itemtype and difficulty are compared for equality and escaped before they are
            // quoted.
            if (it.length() > 0) {
                where = FF.appendWhere(where, " itemtype='" + sqlEscape(it) + "' ",
                        "and");
            }
            if (difficulty.length() > 0) {
                where = FF.appendWhere(where, " difficulty= '" + sqlEscape(difficulty) + "' ", "and");
            }

            ds.retrieve(where);
            ret.put("count", ds.getDBRowCount());
            JSONArray array = FF.dataStore2JSONArray(ds);

            ret.put("datas", array);
        } catch (Exception e) {
            // On any failure only success is set to false; message stays the empty string from the
            // initial object.
            ret.put("success", false);
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Splits the keys on spaces and, for each word, ORs three LIKE tests on textbody, candidate
     * and knowledgepoint. For "cell atom" it yields six clauses joined by "or", starting with
     * textbody like '%cell%'. Blank input gives an empty string, which getList skips. The
     * candidate column is matched as stored JSON text.
     */
    public static String buildKeysWhere(String keys) {
        StringTokenizer stk = new StringTokenizer(keys, " ");
        ArrayList keyList = new ArrayList();

        while (stk.hasMoreElements()) {
            String t = stk.nextToken();
            t = t.trim();
            // Only the space character is a delimiter, so a token made of tabs is trimmed to empty
            // and skipped here rather than becoming a LIKE '%%' test that matches every row.
            if (t.equals("")) {
                continue;
            }
            keyList.add(t);
        }

        String where = "";
        for (int i = 0; i < keyList.size(); ++i) {
            // Each word is escaped before it is placed between the % wildcards.
            String key = sqlEscape((String) keyList.get(i));
            where = FF.appendWhere(where, " textbody  like '%" + key + "%' ", "or");
            where = FF.appendWhere(where, " candidate  like '%" + key + "%' ", "or");
            where = FF.appendWhere(where, " knowledgepoint  like '%" + key + "%' ", "or");
        }

        return where;
    }

    private void createLibTable(Connection con, String table) {
    }

    /**
     * Saves one item. An empty id inserts a new row, and any other id updates that row or fails
     * when it does not exist. A role-0 user must have been a teacher according to
     * NewsUtil.isTeacherEver. The returned data is the parameter object p, with the generated id,
     * createdate, no and derived textbody added.
     */
    public JSONObject editItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this.request);
        try {
            con = dbf.getConnection();
            if (user.getRole() == 0 && !NewsUtil.isTeacherEver(con, user.getId())) {
                throw new Exception("抱歉，您没有权限。");
            }
            String id = p.getString("id");
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from " + table);
            // Sets the table and the id column for write-back. The later update(true) can only
            // write the row because of this setting, and every method that saves rows here makes
            // the same call.
            ds.setUpdateProperty(table, "id", "*", "id");
            if (id.equals("")) {
                // A new row receives a GUID id, the current date, and a no one past the current
                // maximum. For example, when the highest no is 41 the new item gets 42.
                ds.insertRow(0);
                id = DataStoreFactory.newGUID();
                ds.setValue(0, "id", id);
                ds.setValue(0, "createdate", new Date());
                ds.setValue(0, "no", FF.GetIntFromSQL(con, "select max(no) from " + table) + 1);
                // The generated values are copied into p because p is returned as data, and the
                // caller needs the new id to edit the item later.
                p.put("id", id);
                p.put("createdate", ds.getValue(0, "createdate"));
                p.put("no", ds.getInt(0, "no"));
                ret.put("isNew", Boolean.valueOf(true));
            } else {
                // The existing row is fetched by id so that the setValue calls below change it
                // rather than inserting a new one.
                ds.retrieve(" id='" + sqlEscape(id) + "'");
                if (ds.getRowCount() == 0) {
                    throw new Exception("指定的题库不存在");
                }
                ret.put("isNew", Boolean.valueOf(false));
            }
            ds.setValue(0, "body", p.get("body"));
            // textbody holds the plain-text form of the HTML body and is one of the columns
            // searched by buildKeysWhere, so it is recomputed on every save.
            ds.setValue(0, "textbody", FF.HTML2Text(p.get("body").toString()).toString());
            p.put("textbody", ds.getString(0, "textbody"));
            ds.setValue(0, "lastmodifydate", new Date());
            ds.setValue(0, "libraryid", libraryId);
            ds.setValue(0, "itemtype", p.get("itemtype"));
            ds.setValue(0, "difficulty", p.get("difficulty"));
            ds.setValue(0, "knowledgepoint", p.get("knowledgepoint"));
            // A failed update is turned into an exception so that its error message reaches the
            // caller through the catch block.
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret.put("data", p);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Removes the single row whose id matches in the library's table. An id that matches no row
     * deletes nothing.
     */
    public JSONObject deleteItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String id = p.getString("id");
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            FF.SafeExecute(con, "delete from " + table + " where id='" + sqlEscape(id) + "'");
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Renumbers every item of the library from 1 upward, ordered by itemtype and then by
     * createdate. For example, two type-a items and one type-b item become 1 and 2 (the a items,
     * oldest first) and 3. Only id, no and createdate are selected, so update writes back just
     * those columns.
     */
    public JSONObject rebuildNo(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    new StringBuilder().append("select  id , no , createdate  from ").append(table)
                            .append(" order by itemtype,createdate").toString());
            ds.setUpdateProperty(table, "id", "*", "id");
            ds.retrieve();
            // no is assigned by position in the sorted result, which closes any gaps left by
            // deleted items.
            for (int i = 0; i < ds.getRowCount(); ++i) {
                ds.setValue(i, "no", i + 1);
            }
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Returns the candidate array stored in the item's candidate column. Text that does not parse
     * as JSON is treated as an empty list, and an object without a candidate key yields an empty
     * array. The outer try only guarantees the connection is released; the inner catch reports
     * failures.
     */
    public JSONObject getCandidate(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            try {
                con = dbf.getConnection();
                String id = p.getString("id");
                String libraryId = p.getString("libraryId");
                String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
                String table = "edulib_" + code;
                DataStore_2 ds = DataStoreFactory.newDataStore(con, "select candidate from " + table);
                ds.retrieve(" id='" + sqlEscape(id) + "'");
                if (ds.getRowCount() == 0) {
                    throw new Exception("指定的题目不存在");
                }
                String s = ds.getString(0, "candidate");
                JSONObject obj = null;
                try {
                    obj = new JSONObject(s);
                } catch (Exception e1) {
                    obj = new JSONObject("{ candidate: [ ] }");
                }
                if (obj.has("candidate"))
                    ret.put("candidate", obj.get("candidate"));
                else {
                    ret.put("candidate", new JSONArray());
                }
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
            }
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Adds or updates one option in the item's candidate list and returns its candidateId. An
     * empty candidateId gets a new GUID, so it is added as a new option whose no is the list
     * length plus one; for example, three options give the new one no 4. Existing options keep
     * their no.
     */
    public JSONObject editCandidateItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String id = p.getString("id");
            String candidateId = p.getString("candidateId");
            String content = p.getString("content");
            if (candidateId.equals("")) {
                candidateId = DataStoreFactory.newGUID();
            }
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , candidate from " + table);
            ds.setUpdateProperty(table, "id", "*", "id");
            ds.retrieve(" id='" + sqlEscape(id) + "'");
            if (ds.getRowCount() == 0) {
                throw new Exception("指定的题目不存在");
            }
            String s = ds.getString(0, "candidate");
            JSONObject obj = null;
            try {
                obj = new JSONObject(s);
            } catch (Exception e1) {
                // Unreadable or empty text becomes an empty list, and that list, with this option
                // added, is what gets written back.
                obj = new JSONObject("{ candidate: [ ] }");
            }
            if (!obj.has("candidate")) {
                obj.put("candidate", new JSONArray());
            }
            JSONArray ar = obj.getJSONArray("candidate");
            boolean exists = false;
            // The loop does not stop at the first match, so every option carrying this candidateId
            // gets the new content.
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject a = ar.getJSONObject(i);
                if (a.get("candidateId").equals(candidateId)) {
                    exists = true;
                    a.put("content", content);
                }
            }
            if (!exists) {
                JSONObject a = new JSONObject();
                a.put("candidateId", candidateId);
                a.put("no", ar.length() + 1);
                a.put("content", content);
                ar.put(a);
            }
            // The whole candidate object is serialized and stored again; the column always holds
            // an object with a candidate array.
            ds.setValue(0, "candidate", obj.toString());
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
            ret.put("candidateId", candidateId);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Swaps one option with its neighbour: dir "up" moves it one place toward the start and "down"
     * one place toward the end. Any other dir leaves the order unchanged but still renumbers and
     * saves. An empty candidateId becomes a new GUID that matches nothing, so the call fails with
     * the not-found message.
     */
    public JSONObject moveCandidateItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String id = p.getString("id");
            String candidateId = p.getString("candidateId");
            String dir = p.getString("dir");
            if (candidateId.equals("")) {
                candidateId = DataStoreFactory.newGUID();
            }
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , candidate from " + table);
            ds.setUpdateProperty(table, "id", "*", "id");
            ds.retrieve(" id='" + sqlEscape(id) + "'");
            if (ds.getRowCount() == 0) {
                throw new Exception("指定的题目不存在");
            }
            String s = ds.getString(0, "candidate");
            JSONObject obj = null;
            try {
                obj = new JSONObject(s);
            } catch (Exception e1) {
                obj = new JSONObject("{ candidate: [ ] }");
            }
            if (!obj.has("candidate")) {
                obj.put("candidate", new JSONArray());
            }
            JSONArray ar = obj.getJSONArray("candidate");
            int index = -1;
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject a = ar.getJSONObject(i);
                if (a.get("candidateId").equals(candidateId)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                throw new Exception("指定项已经不存在。");
            }
            if (dir.equals("up")) {
                // The first option cannot move up; for example, a request to move index 0 up is
                // refused before any change is made.
                if (index < 1) {
                    throw new Exception("已经是第一项了。");
                }
                JSONObject a1 = ar.getJSONObject(index - 1);
                JSONObject a2 = ar.getJSONObject(index);
                ar.put(index - 1, a2);
                ar.put(index, a1);
            }
            if (dir.equals("down")) {
                // The last option cannot move down; with four options, index 3 is refused.
                if (index == ar.length() - 1) {
                    throw new Exception("已经是最后一项了。");
                }
                JSONObject a1 = ar.getJSONObject(index + 1);
                JSONObject a2 = ar.getJSONObject(index);
                ar.put(index + 1, a2);
                ar.put(index, a1);
            }
            // After the swap, no is rewritten from each option's position, so moving the option at
            // index 2 up leaves it with no 2 and its former neighbour with no 3.
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject a = ar.getJSONObject(i);
                a.put("no", i + 1);
            }
            ds.setValue(0, "candidate", obj.toString());
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Looks up one option without changing anything. When none matches, it returns an unsaved
     * template with the requested or newly generated candidateId, empty content and no one past
     * the list length, which editCandidateItem can later store. On failure item is set to an empty
     * string.
     */
    public JSONObject getCandidateItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String id = p.getString("id");
            String candidateId = p.getString("candidateId");
            if (candidateId.equals("")) {
                candidateId = DataStoreFactory.newGUID();
            }
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , candidate from " + table);
            ds.retrieve(" id='" + sqlEscape(id) + "'");
            if (ds.getRowCount() == 0) {
                throw new Exception("指定的题目不存在");
            }
            String s = ds.getString(0, "candidate");
            JSONObject obj = null;
            try {
                obj = new JSONObject(s);
            } catch (Exception e1) {
                obj = new JSONObject("{ candidate: [ ] }");
            }
            if (!obj.has("candidate")) {
                obj.put("candidate", new JSONArray());
            }
            JSONArray ar = obj.getJSONArray("candidate");
            boolean exists = false;
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject a = ar.getJSONObject(i);
                if (a.get("candidateId").equals(candidateId)) {
                    exists = true;
                    ret.put("item", a);
                    break;
                }
            }
            if (!exists) {
                JSONObject a = new JSONObject();
                a.put("candidateId", candidateId);
                a.put("no", ar.length() + 1);
                a.put("content", "");
                ret.put("item", a);
            }
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            ret.put("item", "");
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Removes the first option whose candidateId matches and renumbers the rest from 1. For
     * example, deleting no 2 out of four options leaves options numbered 1 to 3. The row is
     * written back even when nothing matched, and unreadable candidate text is then stored as an
     * empty list.
     */
    public JSONObject deleteCandidateItem(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String id = p.getString("id");
            String candidateId = p.getString("candidateId");
            if (candidateId.equals("")) {
                candidateId = DataStoreFactory.newGUID();
            }
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , candidate from " + table);
            ds.setUpdateProperty(table, "id", "*", "id");
            ds.retrieve(" id='" + sqlEscape(id) + "'");
            if (ds.getRowCount() == 0) {
                throw new Exception("指定的题目不存在");
            }
            String s = ds.getString(0, "candidate");
            JSONObject obj = null;
            try {
                obj = new JSONObject(s);
            } catch (Exception e1) {
                obj = new JSONObject("{ candidate: [ ] }");
            }
            if (!obj.has("candidate")) {
                obj.put("candidate", new JSONArray());
            }
            JSONArray ar = obj.getJSONArray("candidate");
            boolean exists = false;
            for (int i = 0; i < ar.length(); ++i) {
                JSONObject a = ar.getJSONObject(i);
                if (a.get("candidateId").equals(candidateId)) {
                    exists = true;
                    ar.remove(i);
                    break;
                }
            }
            if (exists) {
                for (int i = 0; i < ar.length(); ++i) {
                    JSONObject a = ar.getJSONObject(i);
                    a.put("no", i + 1);
                }
            }
            ds.setValue(0, "candidate", obj.toString());
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Returns the value under the answer key of the JSON stored in the answer column. Text that
     * does not parse gives an empty string, and parsed JSON without that key gives an empty
     * object.
     */
    public JSONObject getAnswer(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            try {
                con = dbf.getConnection();
                String id = p.getString("id");
                String libraryId = p.getString("libraryId");
                String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
                String table = "edulib_" + code;
                DataStore_2 ds = DataStoreFactory.newDataStore(con, "select answer  from " + table);
                ds.retrieve(" id='" + sqlEscape(id) + "'");
                if (ds.getRowCount() == 0) {
                    throw new Exception("指定的题目不存在");
                }
                String s = ds.getString(0, "answer");
                JSONObject obj = null;
                try {
                    obj = new JSONObject(s);
                } catch (Exception e1) {
                    obj = new JSONObject("{ answer: '' }");
                }
                // Because setAnswer stores the passed object as a whole, the answer key read here
                // exists only if the caller wrapped the value, for example {answer:{...}} passed
                // as the answer parameter.
                if (obj.has("answer"))
                    ret.put("answer", obj.get("answer"));
                else
                    ret.put("answer", new JSONObject());
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
            }
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Stores the answer parameter, serialized as a JSON object, in the item's answer column,
     * replacing what was there. Only id and answer are selected, so no other column is written.
     */
    public JSONObject setAnswer(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            try {
                con = dbf.getConnection();
                String id = p.getString("id");
                String libraryId = p.getString("libraryId");
                String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
                String table = "edulib_" + code;
                DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id,answer  from " + table);
                ds.setUpdateProperty(table, "id", "*", "id");
                ds.retrieve(" id='" + sqlEscape(id) + "'");
                if (ds.getRowCount() == 0) {
                    throw new Exception("指定的题目不存在");
                }
                JSONObject answer = p.getJSONObject("answer");
                ds.setValue(0, "answer", answer.toString());
                if (!ds.update(true)) {
                    throw new Exception(ds.getError().getMessage());
                }
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
            }
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Exports either the whole library or the listed item ids into a zip file in the user's
     * question-import/export folder, and reports the file location in message. The export is
     * refused when nothing matches or when more than onceCount rows match.
     */
    public JSONObject exportItems(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this.request);

        try {
            con = dbf.getConnection();
            String libraryId = p.getString("libraryId");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String name = EducCache.getLibraryConfig(con, libraryId).getString("name", "");
            String table = "edulib_" + code;
            DataStore_2 ds = DataStoreFactory
                    .newDataStore(con, "select  *  from " + table);

            String where = "";
            // The ids become an SQL IN list; for example, ["a","b"] gives id in ('a','b'), with
            // each id escaped.
            if (!p.getBoolean("whole")) {
                JSONArray ar = p.getJSONArray("itemids");
                StringBuffer sb = new StringBuffer(1024);
                sb.append("(");
                int n = ar.length();
                for (int i = 0; i < n; ++i) {
                    sb.append("'").append(sqlEscape(ar.get(i).toString())).append("'");
                    if (i < n - 1) {
                        sb.append(",");
                    }
                }
                sb.append(")");
                where = "  id in " + sb.toString();
            }
            FF.log(where);
            // The count uses the same condition as the export so that the limits apply to exactly
            // the rows that will be written.
            int nc = FF.GetIntFromSQL(con,
                    "select count(*) from " + table + (where.equals("") ? "" : new StringBuilder().append(" where ").append(where).toString()));
            if (nc == 0) {
                throw new Exception("没有题目需要导出");
            }
            if (nc > onceCount) {
                throw new Exception("出于系统稳定的考虑，每次导出的题目数量不能超过" + onceCount + "道。");
            }

            String path = MyDir.GetUserRootPath(user.getId()) + File.separator + "题库导入导出";

            // A folder left by an earlier export of the same table is removed so that old files do
            // not end up in the new package.
            FF.DelTree(path + File.separator + table);

            String logFile = path + File.separator + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date()) + ".log";

            // Rows matching where are written into the folder named after the table under path;
            // the zip step below reads that folder.
            LoadFlowFormConfig.exportTable("", path, table, "id", where, true,
                    logFile);

            // The file name combines the library name, its code in brackets and a yyyyMMddHHmmss
            // timestamp, such as Physics[phy] followed by the timestamp and .zip.
            String zipFile = name + "[" + code + "]" + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date()) + ".zip";
            String zipFileName = path + File.separator + zipFile;
            FF.DeleteFile(zipFileName);
            // the entries without the folder name: importItems reads the files at the top of the package
            DirZip.zip(new java.io.FileOutputStream(dalnerio.Encoding.FileName4ReadWrite(zipFileName)), path + File.separator + table);
            // The unzipped export folder is only a staging area, so only the zip file remains
            // afterwards.
            FF.DelTree(path + File.separator + table);
            String tip = "导出的题目存放在您的 [ 知识库" + File.separator + "题库导入导出" + File.separator + zipFile + "]  文件中";
            ret.put("message", tip);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Imports a zip package, given by name without ".zip", from the user's import/export folder
     * into the library. Items whose id already exists replace the stored row, and the others are
     * added. The delete and insert run in one transaction, and the staging table is emptied in
     * finally whatever the outcome.
     */
    public JSONObject importItems(JSONObject p) {
        JSONObject ret = new JSONObject("{success:true , message:''}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(this.request);
        String tmpTable = "";
        try {
            con = dbf.getConnection();
            String libraryId = p.getString("libraryId");
            String packageName = p.getString("package");
            String code = EducCache.getLibraryConfig(con, libraryId).getString("code", "");
            String name = EducCache.getLibraryConfig(con, libraryId).getString("name", "");
            String table = "edulib_" + code;

            String path = System_BaseInfo.AppRoot + "/config/db/table";
            DBInit.InitTable(con, path, table, "edulib_demo.sql", null, null, false);

            // Items are first loaded into a per-user staging table, then merged into the library table
            tmpTable = new StringBuilder().append("edulib_").append(code).append("_tmp").append(user.getId()).toString();

            DBInit.InitTable(con, path, tmpTable, "edulib_demo.sql", null, null, false);
            // The staging table name includes the user id, so concurrent imports by different
            // users do not share rows. It is emptied first because the same user's earlier import
            // may have left rows.
            FF.SafeExecute(con, "delete from " + tmpTable);

            path = MyDir.GetUserRootPath(user.getId()) + File.separator + "题库导入导出";
            String toPath =
                    path + File.separator + tmpTable;
            // Files from an earlier unpack are removed so that only this package's files are
            // imported.
            FF.DelTree(toPath);

            String zipFileName = path + File.separator + packageName + ".zip";
            // A package name that resolves outside the folder, for example one containing "..", is
            // reported as a missing file and nothing is unpacked.
            if (!isUnder(path, zipFileName)) {
                throw new Exception("指定的文件不存在");
            }

            FF.MkDirs(toPath);
            DirZip.unzip(zipFileName, toPath);

            File f = new File(toPath);
            File[] fl = f.listFiles();
            // Only .xml files at the top of the unpacked folder are loaded, which matches how
            // exportItems zips the table folder's contents.
            for (int i = 0; i < fl.length; ++i) {
                String s1 = fl[i].getName();
                if (s1.endsWith(".xml")) {
                    String file = fl[i].getPath();
                    FF.log(new StringBuilder().append("导入题目：").append(file).toString());
                    LoadFlowFormConfig.importTableFromFile(con, file, tmpTable, "id", "", true,
                            null);
                }
            }

            // n1 counts library rows whose id also appears in staging, which are the ones that
            // will be replaced. n2 is the staged total minus n1. For example, 10 staged rows of
            // which 3 exist give n1=3 and n2=7.
            int n1 = FF.GetIntFromSQL(con,
                    new StringBuilder().append(" select count(*) from ").append(table).append(" where  exists  ( select id from ")
                            .append(tmpTable).append("  where  ").append(tmpTable).append(".id  = ").append(table).append(".id ) ")
                            .toString());
            FF.log(new StringBuilder().append("在原题库中有道").append(n1).append("题被更新").toString());
            int n2 = FF.GetIntFromSQL(con, "select count(*) from " + tmpTable) - n1;

            // The limit applies to all staged rows, so a package over onceCount is refused before
            // the library table is changed.
            if (n2 + n1 > onceCount) {
                throw new Exception(new StringBuilder().append("一次最多只能导入").append(onceCount).append("道题。").toString());
            }
            String sql = "";

            DataStore_2 ds1 = DataStoreFactory.newDataStore(con, "select * from " + table);
            DataStore_2 ds2 = DataStoreFactory.newDataStore(con, "select * from " + tmpTable);

            // Copy only the columns of whichever table has fewer of them
            DataStore_2 ds = ds1;
            if (ds1.getColumnCount() > ds2.getColumnCount()) {
                ds = ds2;
            }

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ds.getColumnCount(); ++i) {
                sb.append(ds.getColumnName(i));
                if (i < ds.getColumnCount() - 1) {
                    sb.append(",");
                }
            }
            String cols = sb.toString();
            // The same column list is used on both sides, so a column present in only one of the
            // tables is neither selected nor inserted.
            sql = new StringBuilder().append(" insert  into ").append(table).append("  (").append(cols).append(")  select  ")
                    .append(cols).append("  from ")
                    .append(tmpTable).toString();
            FF.log(sql);

            // Autocommit is turned off so that the delete of matching rows and the insert become
            // visible together at commit.
            dbf.setAutoCommit(con, false);
            // Rows with ids present in staging are deleted first so that the insert adds them
            // again in full instead of creating a second row with the same id.
            FF.SafeExecute(con, new StringBuilder().append(" delete  from ").append(table).append(" where  exists  ( select id from ")
                    .append(tmpTable).append("  where  ").append(tmpTable).append(".id  = ").append(table).append(".id ) ")
                    .toString());
            FF.SafeExecute(con, sql);
            dbf.commit(con);
            FF.DelTree(toPath);
            String tip = "";
            // The message mentions only the non-zero counts; when both are zero it stays empty.
            if (n1 > 0) {
                tip = new StringBuilder().append(tip).append("题库中有 ").append(n1).append(" 题被更新，").toString();
            }
            if (n2 > 0) {
                tip = new StringBuilder().append(tip).append("有 ").append(n2).append(" 题被成功导入。").toString();
            }
            ret.put("message", tip);
        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        } finally {
            // Staging rows are removed on success and on failure, so the next import by this user
            // starts from an empty staging table.
            FF.SafeExecute(con, "delete from " + tmpTable);
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
}
