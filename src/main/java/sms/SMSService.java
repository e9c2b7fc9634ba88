/*
 * Handles one incoming SMS command by running a configured script. run normalizes the text into
 * #-separated tokens and looks up the service whose code starts it. It splits off the code and
 * parameters, then checks the parameter count and types; for non-public services it also checks
 * that the sender's mobile belongs to an owner. It then loads the unit's global script and the
 * service's task script into a new Rhino scope with InitScriptEngine, and calls the script's main
 * function through RunScript. Failures are logged and end the task, and the connection is handed
 * back in a finally block.
 */
package sms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SecurityController;
import org.mozilla.javascript.tools.shell.JavaPolicySecurity;

import dalnerio.DBF;
import dalnerio.DalnerioTask;
import dalnerio.flow.applet.DateTool;
import dalnerio.flow.applet.DateToolI;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class SMSService extends DalnerioTask {
    public DateToolI DT = new DateTool();
    /**
     * Raw SMS text. run rewrites it in place into the normalized #-separated form.
     */
    String CMD;
    /**
     * Sender's mobile number, used for the ownership check and passed to the script.
     */
    String Tel;
    String smsName;
    /**
     * Scope built by InitScriptEngine and read by RunScript, so InitScriptEngine must run first.
     */
    public Scriptable scope = null;
    /**
     * Installed as Rhino's global SecurityController the first time a scope is built.
     */
    public JavaPolicySecurity scriptSecurity = new JavaPolicySecurity();
    String appRoot;
    /**
     * Passed to the script's main as its third argument.
     */
    String selfTelNo;

    public SMSService(String approot) {
        this.appRoot = approot;
    }

    public SMSService(String cmd, String tel, String selfNo, String approot) {
        this(approot);
        selfTelNo = selfNo;
        CMD = cmd;
        Tel = tel;
        appRoot = approot;
    }

    @Override
    public DateToolI getDateTool() {
        return DT;
    }

    @Override
    public Date newDate() {
        return new Date();
    }

    @Override
    public void run() {
        // Without a DBF instance or a connection, the task ends silently.
        DBF dbf = DBF.getInstance();
        if (dbf == null) return;
        Connection con = null;
        try {
            con = dbf.getConnection();
            if (con == null) return;
            // The order matters: 到 first becomes a space, then spaces and both comma forms become
            // #. For example, A到B,C turns into A#B#C. Single quotes are dropped.
            CMD = FF.replaceAll(CMD, "到", " ");
            CMD = FF.replaceAll(CMD, " ", "#");
            CMD = FF.replaceAll(CMD, ",", "#");
            CMD = FF.replaceAll(CMD, "，", "#");
            CMD = FF.replaceAll(CMD, "'", "");
            System.out.println(CMD);
            String guessCode = "";
            // Looks for a service whose code, followed by the '%' wildcard built by
            // DBFunction.dbf_plus, forms a LIKE pattern matching the command. Only the first row
            // returned is used.
            PreparedStatement gps = con.prepareStatement(
                "select code from   oa_sms_service where  ?  like   "
                    + DBFunction.dbf_plus(con, "code", "'%'")

            );
            try {
                gps.setString(1, CMD);
                ResultSet grs = gps.executeQuery();
                try {
                    if (grs.next()) {
                        String g = grs.getString(1);
                        if (g != null) guessCode = g;
                    }
                } finally {
                    grs.close();
                }
            } finally {
                gps.close();
            }
            // Inserts # after the matched code, so a code written directly before its first
            // parameter still splits. For example, code CX and command CX12#5 give CX#12#5.
            if (guessCode.length() > 0) CMD = CMD.substring(0, guessCode.length()) + "#"
                    + CMD.substring(guessCode.length()); // 对于结构将代码与接下来的参数分开

            // The first non-empty token becomes code, and the remaining tokens, in order, become
            // the parameters.
            StringTokenizer stk = new StringTokenizer(CMD, "#");

            String code = "";
            ArrayList params = new ArrayList();
            while (stk.hasMoreElements()) {
                String t = stk.nextToken().trim();
                if (t.equals("")) continue;
                if (code.equals("")) {
                    code = t;
                    continue;
                }
                params.add(t);
            }

            int pc;
            int id;
            int ispublic;
            int unit;
            String paramType;
            String name;
            String taskScript;
            // Exact lookup by code. If no row is found, the task aborts with a logged message that
            // includes the command.
            PreparedStatement sps = con.prepareStatement(
                "select id,  name, unit,  taskscript  , ispublic  , paramcount , paramtype from oa_sms_service where  code=?");
            try {
                sps.setString(1, code);
                ResultSet srs = sps.executeQuery();
                try {
                    if (!srs.next()) {
                        throw new Exception("没有wiseoa短信服务与当前短信内容匹配:" + CMD);
                    }
                    id = srs.getInt("id");
                    name = srs.getString("name");
                    unit = srs.getInt("unit");
                    taskScript = srs.getString("taskscript");
                    if (taskScript == null) taskScript = "";
                    ispublic = srs.getInt("ispublic");
                    pc = srs.getInt("paramcount");
                    paramType = srs.getString("paramtype");
                    if (paramType == null) paramType = "";
                } finally {
                    srs.close();
                }
            } finally {
                sps.close();
            }
            // paramcount must equal the number of parameters supplied.
            if (params.size() != pc) throw new Exception("应该是" + pc + "个参数");

            // 参数类型支持
            ArrayList pt = new ArrayList();
            // paramtype lists one space-separated letter per parameter, and the number of letters
            // must match too.
            stk = new StringTokenizer(paramType, " ");
            while (stk.hasMoreElements()) {
                String t = stk.nextToken().trim();
                if (t.equals("")) continue;
                pt.add(t);
            }
            if (pt.size() != params.size()) {
                throw new Exception("参数类型设置有问题，个数不对");
            }
            // Letters other than i, n and d leave the parameter as a String.
            for (int i = 0; i < pt.size(); i++) {
                String t = (String) pt.get(i);
                String v = params.get(i).toString();
                if (t.equals("i")) {
                    // Checks for an integer by round trip: the text must equal the string form of
                    // FF.String2Int's result. For example, if 012 converts to 12, it is rejected.
                    // A passing parameter is replaced by an Integer.
                    if (!String.valueOf(FF.String2Int(v)).equals(v)) {
                        throw new Exception("第" + (i + 1) + "个参数类型不对，应该是整数");
                    }
                    params.set(i, new Integer(FF.String2Int(v)));

                }
                if (t.equals("n")) {
                    // Decimals are checked by removing the dots and applying the same round trip
                    // (3.5 is checked as 35). They are then converted to a Double by
                    // ObjectTool.ChangeType.
                    String v2 = v.replace(".", "");
                    if (!String.valueOf(FF.String2Int(v2)).equals(v2)) {
                        throw new Exception("第" + (i + 1) + "个参数类型不对，应该是小数");
                    }

                    Object obj = ObjectTool.ChangeType(v, "java.lang.Double");
                    params.set(i, obj);

                }
                if (t.equals("d")) {
                    // Dates are converted by ObjectTool.ChangeType, and a null result rejects the
                    // parameter.
                    Object d = ObjectTool.ChangeType(v, "java.util.Date");
                    if (d == null) {
                        throw new Exception("第" + (i + 1) + "个参数类型不对，应该是类似2006.01.30格式的日期(月份必须是两位)");
                    }
                    params.set(i, d);
                }
            }

            // A non-public service needs a news_user row whose mobile equals the sender's number
            // and which is listed as an owner of this service id.
            if (ispublic == 0) {
                PreparedStatement tps = con.prepareStatement(
                    "select  a.id from news_user  a , oa_sms_service_owner b where a.mobile=?"
                        + " and a.id=b.user_id and b.task_id=?");
                try {
                    tps.setString(1, String.valueOf(Tel));
                    tps.setInt(2, id);
                    ResultSet trs = tps.executeQuery();
                    try {
                        if (!trs.next()) {
                            throw new Exception("无权权限");
                        }
                    } finally {
                        trs.close();
                    }
                } finally {
                    tps.close();
                }
            }

            // 以上检查权限、以及部份参数
            // 开始执行脚本
            smsName = name;
            // Global script for the service's unit, evaluated before the task script.
            String gs = LoadFlowFormConfig.getGlobalScript(appRoot, unit);

            InitScriptEngine(gs, taskScript);
            RunScript(code, Tel, selfTelNo, params);
        } catch (Exception e) {
            FF.log(e.getMessage());
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Builds a new standard scope and exposes this object as flow and System.out as out. It then
     * evaluates the global script, then the task script, so the task script can use the global
     * script's definitions. The Context entered here is exited in finally; only scope outlives the
     * call.
     */
    public void InitScriptEngine(String globalScript, String script) {
        try {
            Context cx = Context.enter();
            scope = cx.initStandardObjects();
            // initGlobal is called only while no global controller exists, so later tasks reuse
            // the first one installed.
            if (!org.mozilla.javascript.SecurityController.hasGlobal()) {
                org.mozilla.javascript.SecurityController.initGlobal(scriptSecurity);
            }
            org.mozilla.javascript.Context.javaToJS(this, scope);
            ScriptableObject.putProperty(scope, "flow", this);

            Object wrappedOut = org.mozilla.javascript.Context.javaToJS(System.out, scope);
            ScriptableObject.putProperty(scope, "out", wrappedOut);
            this.SafeAddScript(cx, scope, globalScript);
            this.SafeAddScript(cx, scope, script);
        } catch (Exception e) {
            FF.log("短信服务：" + smsName + "初始化脚本错误" + e.getMessage());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Blank scripts are skipped. An evaluation error is logged with the script text and not
     * rethrown, so a failing global script does not stop the task script from loading.
     */
    @Override
    public void SafeAddScript(Context cx, Scriptable scope, String script) {

        if (script.trim().equals("")) return;
        try {

            cx.evaluateString(scope, script, "", 1, null);
        } catch (Exception e) {
            FF.log("短信服务：" + smsName + "在加载脚本时出错，" + e.getMessage() + "\n脚本是：" + script);
        }

    }

    /**
     * Enters a Context and calls the script function main with the code, the sender's number, the
     * own number and the parameter list, using scope as both scope and this. It returns null when
     * main is not a function or the call throws, and such errors are printed and logged.
     */
    public Object RunScript(String code, String tel, String selfTelNo, ArrayList params) {
        String funcName = "main";
        try {
            Context cx = Context.enter();
            final Object fObj = scope.get(funcName, scope);
            if (!(fObj instanceof Function)) return null;
            Function f = (Function) fObj;
            Object result = f.call(cx, scope, scope, new Object[] { code, tel, selfTelNo, params });
            return result;
        } catch (Exception e) {
            System.out.print("短信服务：" + smsName + "脚本有错：");
            FF.log(e.getMessage());
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }
}
