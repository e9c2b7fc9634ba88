/*
 * Servlet that serves one JavaScript bundle made by joining every .js file in the application's
 * global script directory, followed by patch.js. The bundle is built on first request and cached
 * in static fields together with its build time. getLastModified returns that time so the
 * container can answer conditional requests. resetScript clears both fields, and the next request
 * rebuilds the bundle.
 */
package renrevia.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

@WebServlet(name = "globalScript", urlPatterns = "/globalScript")
public class GlobalScript extends HttpServlet {
    public static volatile String script = null;

    /**
     * -1 means no bundle is built; HttpServlet treats a negative value as unknown and always calls
     * doGet.
     */
    public static volatile long lastModified = -1;

    public synchronized static void resetScript() {
        script = null;
        lastModified = -1;
    }

    protected long getLastModified(HttpServletRequest req) {
        return getVersion(req);
    }

    synchronized static public void initGlobalScript() {
        // Checked again under the class lock, because doGet tests script without the lock and two
        // requests can both arrive here.
        if (script != null) return;
        StringBuffer sb = new StringBuffer();

        String rootPath = System_BaseInfo.AppRoot + "/renreVia/globalscript";

        File agsp = new File(rootPath);
        if (agsp.exists() && agsp.isDirectory()) {
            // Files are joined in the order File.list returns them, which is not guaranteed to be
            // sorted.
            String[] fs = agsp.list();
            for (int fsi = 0; fsi < fs.length; fsi++) {
                String fn = fs[fsi];
                if (!fn.endsWith(".js")) continue;
                String s = FF.ReadFile(rootPath + "/" + fn);
                // A comment line with each file's name is placed before its content to mark where
                // it starts in the bundle.
                sb.append("\n//" + fn + "\n\n");
                sb.append(s + "\n");
            }
        }


        String patch = FF.ReadFile(System_BaseInfo.AppRoot + "/renreVia/js/spreadsheet/base/patch.js");
        sb.append("\n//patch.js\n\n");
        sb.append(patch + "\n");

        script = sb.toString();
        // Set after script, so a non-negative version always belongs to a built bundle.
        lastModified = new Date().getTime();

        FF.log("重新构建应用级全局脚本完成");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (script == null) initGlobalScript();
        req.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset = UTF-8");
        resp.setCharacterEncoding("UTF-8");
        resp.getOutputStream().write(script.getBytes("UTF-8"));
    }


    static public long getVersion(HttpServletRequest req) {
        return lastModified;
    }
}
