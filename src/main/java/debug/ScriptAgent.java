/*
 * Exposes server-side helpers to scripts as RPC calls. Most public JSONObject methods read a
 * "method" name from the param object, run the matching branch, and reply with an object that
 * starts as success true and gains a "value" or "data" entry. An exception escaping a branch turns
 * the reply into success false plus the exception message. An unknown method name returns the
 * untouched success reply. The user list and role helpers build SQL by concatenation, quoting text
 * through escapeSql, and read rows through a DataStore_2 on a connection taken from the DBF pool
 * and released in finally.
 */
package debug;

import renrevia.EncryptUtil;
import renrevia.NoFactory;
import renrevia.RPCBase;
import renrevia.URLUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.Base64Coder;
import jun.xml.write.XmlW;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.CnToSpell;
import dalnerio.util.FF;

/**
 * The request field used by the user and util dispatchers is not declared here, so it comes from
 * RPCBase; the caller's identity is read from it rather than from the param object.
 */
public class ScriptAgent extends RPCBase
{
    public JSONObject httpPost(JSONObject param)
    {
        // Starting as success true means a caller only needs to check for false.
        JSONObject ret = new JSONObject("{success:true}");
        try
        {
            String url = param.getString("url", "");
            String config = param.getString("config", "");
            // The response text is parsed into a new object that replaces ret outright, so a reply
            // carries a success key only if the remote response has one. If parsing throws, ret is
            // still the initial object, which the catch then marks false.
            ret = new JSONObject(ExtendedFunction.httpPost(url, config));
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    public JSONObject mathFunction(JSONObject param)
    {
        JSONObject ret = new JSONObject("{success:true}");
        try
        {
            String method = param.getString("method", "");
            if (method.equals("random"))
            {
                // With n missing, one is passed, so {"method":"random"} alone still yields a
                // value.
                int n = param.getInt("n", 1);
                ret.put("value", FF.buildRandom(n));
                return ret;
            }
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    public JSONObject userFunction(JSONObject param)
    {
        JSONObject ret = new JSONObject("{success:true}");
        try
        {
            String method = param.getString("method", "");
            // The four current-user branches take the user id from the session request, while the
            // branches further down take userid from param, defaulting to -9999 when absent.
            if (method.equals("currentUserDepartmentId"))
            {
                User user = User.getUserFromRequest(request);
                int userid = user.getId();
                ret.put("value", currentUserDepartmentId(userid));
                return ret;
            }
            if (method.equals("currentUserDepartmentName"))
            {
                User user = User.getUserFromRequest(request);
                int userid = user.getId();
                ret.put("value", currentUserDepartmentName(userid));
                return ret;
            }
            if (method.equals("currentUserDepartmentCode"))
            {
                User user = User.getUserFromRequest(request);
                int userid = user.getId();
                ret.put("value", currentUserDepartmentCode(userid));
                return ret;
            }
            if (method.equals("currentUserDepartmentFullName"))
            {
                User user = User.getUserFromRequest(request);
                int userid = user.getId();
                ret.put("value", currentUserDepartmentFullName(userid));
                return ret;
            }
            if (method.equals("getUserRoles"))
            {
                int userid = param.getInt("userid", -9999);
                ret.put("value", getUserRoles(userid));
                return ret;
            }
            if (method.equals("roleName2RoleId"))
            {
                String name = param.getString("name", "");
                ret.put("value", roleName2RoleId(name));
                return ret;
            }
            if (method.equals("isRoleGrantedToUser"))
            {
                int userid = param.getInt("userid", -9999);
                String roleIdOrName = param.getString("roleIdOrName", "");
                // The argument may be a role id or a role name, so both it and the id resolved
                // from it as a name are tried. A name matches through the second comparison and an
                // id through the first. When the name lookup finds nothing, the second comparison
                // just fails to match.
                String roleId = roleName2RoleId(roleIdOrName);
                String t = FF.GetStringFromSQL("", " select id from app_user_role where userid=" + userid + " and ( roleid='" + escapeSql(roleIdOrName) + "'  or  roleid='" + escapeSql(roleId) + "' ) ");
                // Any non-empty lookup result counts as granted; the id itself is not returned.
                ret.put("value", !t.equals(""));
                return ret;

            }
            if (method.equals("isDepartmentMaster"))
            {
                int userid = param.getInt("userid", -9999);
                String departmentId = param.getString("departmentId", "");
                ret.put("value", isDepartmentMaster(userid, departmentId));
                return ret;
            }
            if(method.equals("getUserList"))
            {
                String ids = param.getString("ids","").trim();
                // A leading comma would leave the IN list starting empty, so "-1" is prefixed:
                // ",5,7" becomes "-1,5,7".
                if(ids.startsWith(","))
                    ids = "-1" + ids;
                // This branch and searchUser put "data" instead of "value" and do not return
                // early. They fall through to the final return, since no later branch shares their
                // names.
                ret.put("data",getUserList(request,ids));
            }
            if(method.equals("searchUser"))
            {
                String key = param.getString("key","").trim();
                ret.put("data",searchUser(request,key));
            }
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    /**
     * Builds one object per matching user with id, showname and the user_image returned by
     * MyselfInfo.getImg for that id. Any exception during the query or while reading rows is
     * swallowed, and the array built so far is returned, so a caller can get a partial or empty
     * list with no error signal.
     */
    public static JSONArray getUserList(HttpServletRequest request,String ids)
    {
        JSONArray ret = new JSONArray();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        // only digits, commas and minus signs may reach the IN list
        String safeIds = ids == null ? null : ids.replaceAll("[^0-9,\\-]", "");
        try
        {
            con = dbf.getConnection();
            // After filtering, ids such as "3,8" produce "in ( 3,8)". An empty string produces "in
            // ( )", whose failure lands in the silent catch below.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id,showname  from news_user  where id  in ( " + safeIds + ")");
            int n = ds.retrieve();
            for (int i = 0; i < n; i++)
            {
                int userid = ds.getInt(i,"id");
                ret.put(new JSONObject()
                        .put("id",userid)
                        .put("showname",ds.getString(i,"showname"))
                        .put("user_image", MyselfInfo.getImg(request, userid))
                );
            }
        } catch (Exception e)
        {
        } finally
        {
            // Runs on every path, so the pooled connection is handed back even when the query or
            // image lookup throws.
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Finds users whose name or showname contains the key, or whose first-char columns equal it,
     * restricted by the state, freezed and oa filters. Results are shaped like getUserList, and
     * errors are swallowed the same way.
     */
    public static JSONArray searchUser(HttpServletRequest request,String key)
    {
        JSONArray ret = new JSONArray();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        // The same escaped key is reused in all four comparisons. A key of "it's" becomes "it''s",
        // so the quote stays inside each literal.
        String safeKey = escapeSql(key);
        try
        {
            con = dbf.getConnection();
            // An empty key turns both LIKE patterns into '%%', which match every non-null name, so
            // an empty search returns the filtered users rather than none.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id,showname  from news_user  where  state=1 and freezed=0 and oa=1 and  ( name like '%" + safeKey + "%' or showname like '%" + safeKey + "%' or  name_firstchar = '" + safeKey + "'  or  showname_firstchar  = '" + safeKey + "' ) ");
            // Set before retrieve so the value applies to this fetch.
            ds.setOnceRetrieveCount(100);
            int n = ds.retrieve();
            for (int i = 0; i < n; i++)
            {
                int userid = ds.getInt(i,"id");
                ret.put(new JSONObject()
                        .put("id",userid)
                        .put("showname",ds.getString(i,"showname"))
                        .put("user_image", MyselfInfo.getImg(request, userid))
                );
            }
        } catch (Exception e)
        {
        } finally
        {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public static JSONArray getUserRoles(int userid)
    {
        JSONArray ret = new JSONArray();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            // userid is an int, so it is concatenated without quotes. The -9999 default from the
            // dispatcher reaches this query as is.
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select roleid from app_user_role where userid=" + userid + "");
            int n = ds.retrieve();
            for (int i = 0; i < n; i++)
            {
                // Each row contributes its roleid string, giving a flat array such as ["r1","r2"]
                // with no role names.
                ret.put(ds.getString(i,"roleid"));
            }
        } catch (Exception e)
        {
        } finally
        {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    // doubles single quotes so the value stays inside a SQL string literal
    private static String escapeSql(String s)
    {
        // Null passes through as null; otherwise "it's" becomes "it''s".
        return s == null ? null : s.replace("'", "''");
    }

    public static String roleName2RoleId(String name)
    {
        // Looks up the role whose name equals the argument exactly. The result goes into
        // isRoleGrantedToUser as the id to compare against.
        return FF.GetStringFromSQL("", "select id from app_role where name='" + escapeSql(name) + "'");
    }

    public static boolean isDepartmentMaster(int userId, String departmentId)
    {
        // The query returns the id of the user only when that user belongs to departmentId and is
        // flagged isgroupmaster=1. Comparing the result with userId turns the row's presence into
        // a boolean.
        if (FF.GetIntFromSQL("", " select id from app_user where  id=" + userId + " and  departmentid='" + escapeSql(departmentId) + "'  and   isgroupmaster=1 ") == userId)
        {
            return true;
        }
        return false;
    }

    public static String currentUserDepartmentId(int userid)
    {
        // Appending "" converts whatever User returns into the String the RPC reply carries.
        String t = User.getDepartmentIdOfSomeone(userid) + "";
        return t;
    }

    public static String currentUserDepartmentName(int userid)
    {
        return User.getDepartmentNameOfSomeone(userid);
    }

    public static String currentUserDepartmentCode(int userid)
    {
        return User.getDepartmentCodeOfSomeone(userid);
    }

    public static String currentUserDepartmentFullName(int userid)
    {
        return "尚未实现";
    }

    public JSONObject utilFunction(JSONObject param)
    {
        JSONObject ret = new JSONObject("{success:true}");
        try
        {
            String method = param.getString("method", "");
            if (method.equals("runTask"))
            {
                // Only taskCode and args come from the caller. The third argument is always empty
                // and the delay always zero.
                String taskCode = param.getString("taskCode", "");
                String args = param.getString("args", "");
                int delayMS = 0;
                try
                {
                    // The caller's session details are collected from the request and handed to
                    // the task, so the task runs on behalf of the current user.
                    HashMap currentUserInfo = LoadFlowFormConfig.buildUserInfo(request);
                    Object v = LoadFlowFormConfig.runTask(taskCode, args, "", currentUserInfo, delayMS);
                    ret.put("value", v);
                    return ret;
                } catch (Exception e2)
                {
                    ret.put("value", null);
                    ret.put("message", e2.getMessage());
                    return ret;
                }
            }
            if (method.equals("newGUID"))
            {
                ret.put("value", DataStoreFactory.newGUID());
                return ret;
            }
            if (method.equals("currentUnitProperty"))
            {
                // Unlike the other reads here, no default is supplied for propertyName.
                String name = param.getString("propertyName");
                String defaultValue = param.getString("defaultValue", "");
                // The unit id is fixed at 1, and an empty result falls back to the caller's
                // defaultValue.
                String t = DalnerioTask.$getUnitProperty(1, name);
                if (t.equals(""))
                    t = defaultValue;
                ret.put("value", t);
            }
            if (method.equals("getServiceHomeURL"))
            {
                String service = param.getString("service", "");
                ret.put("value", "尚未实现");
            }
            if (method.equals("getenv"))
            {
                String propName = param.getString("propName", "");
                ret.put("value", "尚未实现");
            }
            if (method.equals("runSQL"))
            {
                // With no dbpool given, the pool name "default" is used. The sql entry must be an
                // array, which is turned into a list and passed with the flag true.
                String dsn = param.getString("dbpool", "default");
                JSONArray ja = param.getJSONArray("sql");
                String s = FF.SafeExecute(dsn, ja.toArrayList(), true);
                ret.put("value", s);
            }
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    public JSONObject stringFunction(JSONObject param)
    {
        JSONObject ret = new JSONObject("{success:true}");
        try
        {
            String method = param.getString("method", "");
            if (method.equals("encrypt"))
            {
                String str = param.getString("str", "");
                String key = param.getString("key", "");
                // Key and text both default to empty when absent; the same pattern holds for every
                // encrypt/decrypt branch below.
                ret.put("value", FF.EncryptString(str, key));
                return ret;
            }
            if (method.equals("decrypt"))
            {
                String str = param.getString("str", "");
                String key = param.getString("key", "");
                ret.put("value", FF.DecryptString(str, key));
                return ret;
            }
            if (method.equals("DESencode"))
            {
                String str = param.getString("str", "");
                String key = param.getString("key", "");
                // The DES branches use EncryptUtil, while encrypt/decrypt above use a different
                // helper, so a value from one pair is not meant for the other pair.
                ret.put("value", EncryptUtil.DESencode(str, key));
                return ret;
            }
            if (method.equals("DESdecode"))
            {
                String str = param.getString("str", "");
                String key = param.getString("key", "");
                ret.put("value", EncryptUtil.DESdecode(str, key));
                return ret;
            }
            if (method.equals("stringZip"))
            {
                String str = param.getString("str", "");
                ret.put("value", StringZIP.zip(str));
                return ret;
            }
            if (method.equals("stringUnZip"))
            {
                String str = param.getString("str", "");
                ret.put("value", StringZIP.unzip(str));
                return ret;
            }
            if (method.equals("getFirstSpell"))
            {
                String str = param.getString("str", "");
                ret.put("value", CnToSpell.getFirstSpell(str));
                return ret;
            }
            if (method.equals("getFullSpell"))
            {
                String str = param.getString("str", "");
                ret.put("value", CnToSpell.getFullSpell(str));
                return ret;
            }
            if (method.equals("html2text"))
            {
                String html = param.getString("html", "");
                ret.put("value", FF.HTML2Text(html));
                return ret;
            }
            if (method.equals("stringInc"))
            {
                String str = param.getString("str", "");
                ret.put("value", FF.stringInc(str));
                return ret;
            }
            if (method.equals("base32Encode"))
            {
                // The base32/base64 branches read the input from "s", not "str" like the other
                // string branches.
                String s = param.getString("s", "");
                ret.put("value", Base32Coder.encode(s));
                return ret;
            }
            if (method.equals("base32Decode"))
            {
                String s = param.getString("s", "");
                ret.put("value", new String(Base32Coder.decode(s)));
                return ret;
            }
            if (method.equals("base64Encode"))
            {
                String s = param.getString("s", "");
                ret.put("value", Base64Coder.encode(s));
                return ret;
            }
            if (method.equals("base64Decode"))
            {
                String s = param.getString("s", "");
                ret.put("value", Base64Coder.decode(s));
                return ret;
            }
            if (method.equals("urlDecoder"))
            {
                String str = param.getString("str", "");
                // The URL codec branches default the charset to UTF-8, whereas the MD5 branch
                // below defaults it to an empty string.
                String charset = param.getString("charset", "UTF-8");
                ret.put("value", $urlDecoder(str, charset));
                return ret;
            }
            if (method.equals("urlEncoder"))
            {
                String str = param.getString("str", "");
                String charset = param.getString("charset", "UTF-8");
                ret.put("value", $urlEncoder(str, charset));
                return ret;
            }
            if (method.equals("safeURL"))
            {
                String url = param.getString("url", "");
                // Takes its input from "url" and passes no charset, unlike the urlEncoder branch.
                ret.put("value", URLUtil.URLEncoder(url));
                return ret;
            }
            if (method.equals("unescapeXml"))
            {
                String str = param.getString("str", "");
                str = XmlW.unescapeXml(str);
                ret.put("value", str);
                return ret;
            }
            if (method.equals("escapeXml"))
            {
                String str = param.getString("str", "");
                str = XmlW.escapeXml(str);
                ret.put("value", str);
                return ret;
            }
            if (method.equals("MD5"))
            {
                String str = param.getString("str", "");
                String charset = param.getString("charset", "");
                str = FF.MD5(str, charset);
                ret.put("value", str);
                return ret;
            }
            if (method.equals("xml2json"))
            {
                String str = param.getString("str", "");
                str = FF.xml2json(str);
                ret.put("value", str);
                return ret;
            }
            if (method.equals("json2xml"))
            {
                String str = param.getString("str", "");
                str = FF.json2xml(str);
                ret.put("value", str);
                return ret;
            }
            if (method.equals("newBillNo"))
            {
                String dsn = param.getString("dsn", "");
                String table = param.getString("tableName", "");
                String col = param.getString("col", "");
                String billDate = param.getString("billDate", "");
                String pattern = param.getString("pattern", "");
                String billDateCol = param.getString("billDateCol", "");
                String where = param.getString("where", "");
                // Arguments are passed as dsn, table, col, pattern, billDateCol, date, where,
                // which is not the order they were read. billDate arrives as a string and is
                // converted before the call.
                String str = NoFactory.newBillNo(dsn, table, col, pattern, billDateCol, FF.String2Date(billDate), where);
                ret.put("value", str);
                return ret;
            }
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    /**
     * Instance wrapper over the static decoder; stringFunction calls the static form directly.
     */
    public String urlDecoder(String str, String charset)
    {
        return $urlDecoder(str, charset);
    }

    /**
     * Uses the standard JDK decoder, which turns "+" into a space and "%xx" into the bytes of the
     * given charset.
     */
    public static String $urlDecoder(String str, String charset)
    {
        try
        {
            return URLDecoder.decode(str, charset);
        } catch (Exception e)
        {
            // On failure the exception message itself becomes the result, for example for an
            // unknown charset or a malformed "%" escape. A caller cannot tell it apart from
            // decoded text.
            return e.getMessage();
        }
    }

    /**
     * Instance wrapper over the static encoder below, matching urlDecoder above.
     */
    public String urlEncoder(String str, String charset)
    {
        return $urlEncoder(str, charset);
    }

    public static String $urlEncoder(String str, String charset)
    {
        try
        {
            // for UTF-8 a trailing "a" is encoded along and cut off again afterwards
            boolean isUTF8 = charset.equals("UTF-8");
            // The comparison is case sensitive, so "utf-8" skips the suffix step while still
            // encoding in the same charset.
            if (isUTF8)
                str = str + "a";
            String t = URLEncoder.encode(str, charset);
            if (isUTF8)
                t = t.substring(0, t.length() - 1);
            return t;
        } catch (Exception e)
        {
            // A null charset or an unsupported name lands here, and the message is returned in
            // place of encoded text.
            return e.getMessage();
        }
    }

    public JSONObject dateFunction(JSONObject param)
    {
        JSONObject ret = new JSONObject("{success:true}");
        // A fresh DateTool is made for each call, so no date state carries over between requests.
        DateTool dt = new DateTool();
        try
        {
            String method = param.getString("method", "");
            if (method.equals("newDate"))
            {
                // The same "yyyy.MM.dd HH:mm:ss.SSS" pattern is used for nextDate below, so both
                // replies can be parsed the same way.
                ret.put("value", dt.formatDate(new Date(), "yyyy.MM.dd HH:mm:ss.SSS"));
                return ret;
            }
            if (method.equals("formatDate"))
            {
                String date = param.getString("date", "");
                String format = param.getString("format", "");
                ret.put("value", dt.formatDate(date, format));
                return ret;
            }
            if (method.equals("hoursBetween"))
            {
                // Dates come in as strings and are parsed by toDate. The later date goes in "big"
                // and the earlier in "small", and that order is passed on to each *Between helper.
                Date big = dt.toDate(param.getString("big", ""));
                Date small = dt.toDate(param.getString("small", ""));
                ret.put("value", dt.hoursBetween(big, small));
                return ret;
            }
            if (method.equals("daysBetween"))
            {
                Date big = dt.toDate(param.getString("big", ""));
                Date small = dt.toDate(param.getString("small", ""));
                ret.put("value", dt.daysBetween(big, small));
                return ret;
            }
            if (method.equals("minutesBetween"))
            {
                Date big = dt.toDate(param.getString("big", ""));
                Date small = dt.toDate(param.getString("small", ""));
                ret.put("value", dt.minutesBetween(big, small));
                return ret;
            }
            if (method.equals("secondsBetween"))
            {
                Date big = dt.toDate(param.getString("big", ""));
                Date small = dt.toDate(param.getString("small", ""));
                ret.put("value", dt.secondsBetween(big, small));
                return ret;
            }
            if (method.equals("yyyymmdd2Date"))
            {
                String s = param.getString("str", "");
                ret.put("value", dt.yyyyMMdd2Date(s));
                return ret;
            }
            if (method.equals("getDayOfWeek"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getDayOfWeek(d));
                return ret;
            }
            if (method.equals("getDayOfMonth"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getDayOfMonth(d));
                return ret;
            }
            if (method.equals("getDayOfYear"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getDayOfYear(d));
                return ret;
            }
            if (method.equals("getHourOfDay"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getHourOfDay(d));
                return ret;
            }
            if (method.equals("getHour"))
            {
                // getHour is an alias: it calls getHourOfDay, so both method names give the same
                // value.
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getHourOfDay(d));
                return ret;
            }
            if (method.equals("getSecond"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getSecond(d));
                return ret;
            }
            if (method.equals("getMinute"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getMinute(d));
                return ret;
            }
            if (method.equals("getWeekOfMonth"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getWeekOfMonth(d));
                return ret;
            }
            if (method.equals("getWeekOfYear"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                ret.put("value", dt.getWeekOfYear(d));
                return ret;
            }
            if (method.equals("isAfterDate"))
            {
                Date d1 = dt.toDate(param.getString("d1", ""));
                Date d2 = dt.toDate(param.getString("d2", ""));
                ret.put("value", dt.isAfterDate(d1, d2));
                return ret;
            }
            if (method.equals("isBeforeDate"))
            {
                Date d1 = dt.toDate(param.getString("d1", ""));
                Date d2 = dt.toDate(param.getString("d2", ""));
                ret.put("value", dt.isBeforeDate(d1, d2));
                return ret;
            }
            if (method.equals("nextDate"))
            {
                Date d = dt.toDate(param.getString("d", ""));
                // With n and what absent, the shift is 0 days, so the reply is the parsed date
                // reformatted.
                int n = param.getInt("n", 0);
                String what = param.getString("what", "day");
                ret.put("value", dt.formatDate(dt.nextDate(d, n, what), "yyyy.MM.dd HH:mm:ss.SSS"));
                return ret;
            }
        } catch (Exception e)
        {
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }
        return ret;
    }

    public JSONObject importTableSafely(JSONObject param)
    {
        return null;
    }

    public JSONObject exportData(JSONObject param)
    {
        return null;
    }
}
