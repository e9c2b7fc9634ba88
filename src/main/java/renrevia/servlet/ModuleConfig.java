/*
 * Builds the configuration JSON for a report or bill from the database and serves it as a script
 * that assigns it to window.$moduleConfig. For bills it adds the flow row for the requested bill
 * type, the flow definition, the bill number prefix, the print template id and the list of that
 * template's worksheets. Any exception ends the build and returns whatever was filled in so far.
 * The connection is always released in finally. getVersion returns -1, so responses are never
 * validated with Last-Modified.
 */
package renrevia.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.util.FF;

@WebServlet(name = "moduleConfig", urlPatterns = "/moduleConfig")
public class ModuleConfig extends HttpServlet {

    protected long getLastModified(HttpServletRequest req) {
        return getVersion(req);
    }

    /**
     * Returns an empty object when id is not an integer or type is neither "report" nor "bill".
     */
    public static JSONObject getMobuleConfig(HttpServletRequest req, String type, String id, int billType) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONObject config = new JSONObject();
        User user = User.getUserFromRequest(req);
        try {
            con = dbf.getConnection();
            //id只能是数字，防止拼入sql时被注入
            if (id == null || !id.matches("-?\\d+")) {
                return config;
            }
            DataStore_2 ds = null;
            if (type.equals("report")) {
                ds = DataStoreFactory.newDataStore(con, "select * from oa_report where id=" + id);
            } else if (type.equals("bill")) {
                ds = DataStoreFactory.newDataStore(con, "select * from oa_bill where id=" + id);
            } else {
                return config;
            }
            ds.retrieve();
            if (ds.getRowCount() > 0) {
                // Only the first row is used; with no row the config stays empty, but the bill
                // steps below still run.
                config = ds.getJSON(0, true);
            }

            //单据特殊处理一 单据类型和单据编码的前缀
            if (type.equals("bill")) {
                DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con, "select * from  oa_bill_flow where billid=" + id);
                // -999999 is the default doGet uses when no billtype parameter is sent, so both
                // branches filter for that bill type, and without a parameter the default-type row
                // is selected.
                if (billType != -999999) {
                    ds_billTypeInfo.retrieve(" billtype=" + billType);
                } else {
                    ds_billTypeInfo.retrieve(" billtype=-999999");
                }
                config.put("billFlowConfig", ds_billTypeInfo.getJSON(0, true));
                int flowid = ds_billTypeInfo.getInt(0, "flowid"); //流程id
                String billNoPrefix = ds_billTypeInfo.getString(0, "billnoprefix"); //单据编码前缀
                int printFormatTemplateId = ds_billTypeInfo.getInt(0, "printformat_template_id"); //单据打印模板id
                // 0 means no template is bound to this bill type, so the default type's (-999999)
                // template id is used.
                if (printFormatTemplateId == 0) { //没绑定具体模板，取默认单据类型的打印模板
                    printFormatTemplateId = FF.GetIntFromSQL(con, "select printformat_template_id from  oa_bill_flow where billid=" + id + " and  billtype=" + -999999);
                }
                DataStore_2 flowds = DataStoreFactory.newDataStore(con, "select * from  oa_flow where   id=" + flowid);
                flowds.retrieve();
                config.put("flowConfig", flowds.getJSON(0, true));
                config.put("flowid", flowid);
                config.put("billNoPrefix", billNoPrefix);
                config.put("printFormatTemplateId", printFormatTemplateId);  //单据打印模板id


                //打印模板的表格sheet配置
                JSONArray printformatconfig = new JSONArray();

                // The template directory depends on the current user's unit as well as the
                // template id.
                String path = FF.getFlowDefineDir(req, user.getUnit(), printFormatTemplateId);

                ArrayList<HashMap> list = BillUtil.getWorkSheetList(path);
                for (int i = 0; i < list.size(); i++) {
                    HashMap map = list.get(i);
                    JSONObject one = new JSONObject();
                    one.put("name", map.get("name"));
                    one.put("id", map.get("guid"));
                    one.put("templateid", printFormatTemplateId);
                    printformatconfig.put(one);
                }
                // Stored as a JSON string rather than a nested array, e.g.
                // "[{\"name\":\"Sheet1\",\"id\":\"…\",\"templateid\":5}]", so the client must
                // parse it again.
                config.put("printformatconfig", printformatconfig.toString());
            }


        } catch (Exception e) {

        } finally {
            dbf.ReleaseConnection(con);
        }

        return config;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String type = FF.GetStringFromRequest(req, "type", "");
        String id = FF.GetStringFromRequest(req, "id", "");
        int billType = FF.GetIntFromRequest(req, "billtype", -999999);
        // Produces text such as " window.$moduleConfig = {\"id\":3};", which the page runs as a
        // script.
        String ret = " window.$moduleConfig = " + getMobuleConfig(req, type, id, billType).toString() + ";";

        req.setCharacterEncoding("UTF-8");
        resp.setContentType("text/html;charset = UTF-8");
        resp.setCharacterEncoding("UTF-8");
        resp.getOutputStream().write(ret.getBytes("UTF-8"));
    }


    static public long getVersion(HttpServletRequest req) {
        String type = FF.GetStringFromRequest(req, "type", "");
        String id = FF.GetStringFromRequest(req, "id", "");

        // A negative value makes HttpServlet always call doGet and send no Last-Modified header.
        return -1;

    }
}
