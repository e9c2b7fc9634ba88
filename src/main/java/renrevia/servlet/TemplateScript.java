/*
 * Serves the script text of a form template, or of a task when side is "scriptcenter". For other
 * sides the template id is resolved from type, id and billtype, then the template directory, and
 * h5-script.js (client) or script.js is read. getVersion uses that same file's modification time
 * as Last-Modified, so the container can answer unchanged requests with 304. Task scripts and
 * missing files report -1, and their content is always sent.
 */
package renrevia.servlet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

@WebServlet(name = "templateScript", urlPatterns = "/templateScript")
public class TemplateScript extends HttpServlet {


    //所有表单模板的脚本，key为templateid,value为脚本内容
    public static ConcurrentHashMap<String, String> templateId2Script = new ConcurrentHashMap<String, String>();
    public static ConcurrentHashMap<String, Long> templateId2LastModified = new ConcurrentHashMap<String, Long>();

    public static volatile boolean module2TemplateIdIniting = false;

    //不需要进行代理的脚本函数的名称
    static public ArrayList<String> functionNeedNotProxy = new ArrayList<String>();


    static public long getVersion(HttpServletRequest req) {
        String type = FF.GetStringFromRequest(req, "type", "");
        String id = FF.GetStringFromRequest(req, "id", "");
        // Any side other than "client" and "scriptcenter", including unknown values, reads
        // script.js.
        String side = FF.GetStringFromRequest(req, "side", "client");  //side  client/server/scriptcenter  三者之一

        if (side.equals("scriptcenter")) {  //处理任务中心的脚本，不需要做缓存处理
            return -1L;
        }
        int billType = FF.GetIntFromRequest(req, "billtype", -999999);

        String templateid = TemplateSource.getTemplateId(req, type, id, billType);
        String path = LoadFlowFormConfig.getTemplatePath(req, 1, templateid);
        try {
            // For example, side=client checks <template dir>/h5-script.js, the same file doGet
            // reads, so the version matches the served content.
            File f = new File(path + (side.equals("client") ? ("/h5-script.js") : ("/script.js")));
            if (f.exists() == false) {
                return -1L;
            } else {
                // HttpServlet compares this millisecond time, rounded down to whole seconds, with
                // If-Modified-Since to decide whether to answer 304.
                return f.lastModified();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    protected long getLastModified(HttpServletRequest req) {
        return getVersion(req);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String type = FF.GetStringFromRequest(req, "type", "");
        String id = FF.GetStringFromRequest(req, "id", "");
        String side = FF.GetStringFromRequest(req, "side", "client");
        String script = "";
        if (side.equals("scriptcenter")) { //从任务表中提取脚本内容
            //id只能是数字，防止拼入sql时被注入
            if (id != null && id.matches("-?\\d+")) {
                script = FF.GetStringFromSQL("select taskscript from oa_task where id=" + id);
            }
        } else {
            int billType = FF.GetIntFromRequest(req, "billtype", -999999);
            String templateid = TemplateSource.getTemplateId(req, type, id, billType);
            String path = LoadFlowFormConfig.getTemplatePath(req, 1, templateid);
            script = FF.ReadFile(path + (side.equals("client") ? ("/h5-script.js") : ("/script.js")));
        }


        req.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset = UTF-8");
        resp.setCharacterEncoding("UTF-8");
        resp.getOutputStream().write(script.getBytes("UTF-8"));
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doGet(req, resp);
    }
}
