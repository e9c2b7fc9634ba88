/*
 * Entry point for server-side RPC over POST. The body is read as UTF-8 JSON holding classname,
 * methodname and parameter. The named class is instantiated by reflection, initialised as an
 * RPCBase with the request, response and servlet context, and its public one-JSONObject method is
 * invoked. Methods are cached by "class.method" name, so reflection lookup happens once per
 * method. The reply is either a raw string the method supplies or the whole result JSON, always
 * stamped with a call time.
 */
package renrevia.servlet;

import renrevia.RPCBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.util.TimeMark;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

/**
 * 描述：服务端RPC调用的入口
 */

@WebServlet(name = "RPCRouter", urlPatterns = "/RPCRouter")
public class RPCRouter extends HttpServlet {

    private static String HomeURL = "";
    private static String virtualHostName = "";
    private static String hostIPAddress = "";

    /**
     * A concurrent map lets parallel requests fill the cache; two threads storing the same key
     * store the same Method, so the race is harmless.
     */
    private static ConcurrentHashMap<String, Method> classMethodMap = new ConcurrentHashMap<String, Method>();
    /**
     * Only the presence of a key is checked; the Boolean value is never read.
     */
    private static ConcurrentHashMap<String, Boolean> methodNeedLog = new ConcurrentHashMap<String, Boolean>();

    private static final String flatReturn = "jun_only_return_flat_string";

    private static int socketTimeout = 60000;//超时时间为1分钟
    private static int connectTimeout = 60000;
    private static int connectionRequestTimeout = 60000;
    private static int maxConnTotal = 200;
    private static int maxConnPerRoute = 100;

    private final String CONTENT_TYPE = "text/html;charset=UTF-8";


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {

        String paramString = getStringFromServletInputStream(request.getInputStream());
        JSONObject ret = dispatch(paramString, request, response, 300);

        String retValue = "";
        try {
            response.setContentType("text/html;charset=UTF-8");
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Expires", "0");
            if (ret instanceof JSONObject) {
                // A non-empty string under RPCBase.flatReturn is sent raw instead of the JSON,
                // letting a method return plain text.
                retValue = ret.getString(RPCBase.flatReturn, "");
            }
            if (retValue.equals("")) {
                retValue = ret.toString();
            }

        } catch (Exception ee) {
            // RPC never returns null, so ret can be reused here to report the error as JSON.
            ret.put("success", false);
            ret.put("message", ee.getMessage());
            retValue = ret.toString();
        }
        response.getWriter().print(retValue);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        response.setContentType(CONTENT_TYPE);
        response.getWriter().write("仅能以Post方式调用");
    }

    /**
     * 解析Post请求的参数，进行路由，调用Java，也就是Controller
     */
    private static JSONObject dispatch(String paramString, HttpServletRequest req, HttpServletResponse res, int timeoutSecond) throws ServletException, IOException {
        JSONObject p;//整个请求参数
        //端调用方法时，传递参数可能是字符产，JSON,或一个JSON数组，这里统一转化成一个json object
        JSONObject param = null;

        JSONObject ret = null;

        p = new JSONObject(paramString);
        String className = p.getString("classname", "").trim();
        String methodName = p.getString("methodname", "").trim();
        // A missing parameter becomes an empty object, so the target method never receives null.
        param = p.getJSONObject("parameter", null);
        if (param == null) {
            param = new JSONObject();
        }
        return RPC(req, res, className, methodName, param);
    }

    private static JSONObject RPC(HttpServletRequest req, HttpServletResponse res, String className, String methodName, JSONObject param) {
        TimeMark tm = new TimeMark(true);
        JSONObject ret = null;
        Object rpc = null;
        try {
            // Needs a public no-argument constructor; a class that is not an RPCBase fails the
            // cast, and the error is returned as a failure JSON by the catch below.
            rpc = Class.forName(className).newInstance();
            ((RPCBase) rpc).init(req, res, req.getSession().getServletContext());

            tm.stamp("RPCRouter  forName 创建类实例 " + className);

            String methodFullName = className + "." + methodName;
            Method m = classMethodMap.get(methodFullName);

            tm.stamp("RPCRouter  get Method  " + methodFullName);
            if (m == null) {
                Class c = rpc.getClass();
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly JSONObject.
                m = c.getMethod(methodName, new Class[]{JSONObject.class});
                classMethodMap.put(methodFullName, m);
            }

            //调用方法执行
            ret = (JSONObject) m.invoke(rpc, new Object[]{param});

            tm.stamp("RPCRouter  执行调用完成  ");
            // A null result counts as success with an empty message.
            if (ret == null) {
                ret = new JSONObject();
                ret.put("success", true);
                ret.put("message", "");
            }
            //记录rpc日志：如果配置了需要记录某些类或具体方法的日志，就对相应的类或方法执行记录操作

            if (methodNeedLog.containsKey(methodFullName)) {
                RpcCallLog(req, className, methodName, param, "");
            }
            tm.stamp("RPCRouter  记录日志 ，全部完成 ");

        } catch (Exception e) {
            FF.log(e.getMessage());
            ret = new JSONObject();
            ret.put("success", false);
            ret.put("message", e.getMessage());
            // The finally block still runs after this return, so failure replies also get the
            // timestamp.
            return ret;
        } finally {
            // Every reply gets the server time in epoch milliseconds under rpcCallTimestamp.
            ret.put("rpcCallTimestamp", System.currentTimeMillis());
        }
        return ret;
    }

    public static String getStringFromServletInputStream(ServletInputStream sis) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader reader = null;
        char[] buff = new char[1024];
        int length = 0;
        try {
            // Decoding as UTF-8 in 1024-char chunks keeps multi-byte characters intact across
            // reads; on a read error the text read so far is returned.
            reader = new InputStreamReader(sis, "UTF-8");//ServletInputStream 得到读取信息是2进制如果直接显示是乱码，加入格式后可以得到正确的字符
            while ((length = reader.read(buff)) != -1) {
                String s = new String(buff, 0, length);
                sb.append(s);
            }
        } catch (Exception e) {

        } finally {
            try {
                // reader is null if the reader constructor threw; the resulting exception is
                // caught, and an empty string is returned.
                reader.close();
            } catch (Exception ex) {

            }
        }
        return sb.toString();
    }


    /***
     * 记录日志
     */
    static void RpcCallLog(HttpServletRequest request, String classname, String funcname, JSONObject param, Object sessionID) throws Exception {
        String ps = param.toString();
        // Long parameters are cut to their first 100 characters plus "...", so a 250-character
        // JSON logs as 103 characters.
        if (ps.length() > 100) {
            ps = ps.substring(0, 100) + "...";
        }
        // Log format is address/class.method/parameters/user name.
        FF.log("RPC:" + request.getRemoteAddr() + "/" + classname + "." + funcname + "/" + ps + "/" + User.getUserFromRequest(request).getName());
    }


}
