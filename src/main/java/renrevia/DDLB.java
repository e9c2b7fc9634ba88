/*
 * Serves drop-down list (DDLB) definitions to a remote caller as JSON. It can return the names of
 * all lists, the value and text pairs of one list, or an editor URL for one list's definition
 * file. Each public method reads a JSONObject parameter and uses the inherited request to resolve
 * paths. On any exception it returns success false with the exception message instead of throwing.
 * Definitions are searched at system, application and unit level, and isInDirectory checks that a
 * built file path stays inside its directory before it is read.
 */
package renrevia;

import sollevex.RPCParameter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import jun.db.util.Base32Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.formdesign.jstl.DDLBList;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.ChineseComparator;
import dalnerio.util.FF;

public class DDLB extends RPCBase {

    public DDLB() {
    }

    /**
     * Gathers list names from the system, application and unit level paths into one TreeMap, then
     * returns its keys in ChineseComparator order.
     */
    public JSONObject getAllDDLBNameList(JSONObject param) {

        JSONObject ret = new JSONObject("{success:true}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        JSONArray ja = new JSONArray();
        ret.put("ddlbs", ja);
        try {

            // The unit-level lookup below uses unit 1 rather than the caller's unit.
            int unit = 1;

            TreeMap ddlbNames = new TreeMap(new ChineseComparator());

            String path = LoadFlowFormConfig.getDDLBsystemLevelPath(request);
            LoadFlowFormConfig.getDDLBs(path, ddlbNames);

            path = LoadFlowFormConfig.getDDLBappLevelPath(request);
            LoadFlowFormConfig.getDDLBs(path, ddlbNames);

            path = LoadFlowFormConfig.getDDLBunitLevelPath(request, unit);
            LoadFlowFormConfig.getDDLBs(path, ddlbNames);

            Iterator it = ddlbNames.keySet().iterator();

            while (it.hasNext()) {
                String s = (String) it.next();
                ja.put(s);
            }

            // "selfvalue" is appended after the sorted names, so on success the array always has
            // at least this one entry.
            ja.put("selfvalue");

            return ret;

        } catch (Exception e) {
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * For "selfvalue" the caller passes bind{dsn, table, col}.
     * 
     * @param param
     * @return
     */
    public JSONObject getDDLBList(JSONObject param) {

        // The reply holds parallel arrays under dropDownData: index i of dataValue is the stored
        // value and index i of showText is its display text.
        JSONObject ret = new JSONObject("{success:true}");
        JSONObject js = new JSONObject();
        ret.put("dropDownData", js);
        JSONArray dataValue = new JSONArray();
        JSONArray showText = new JSONArray();
        js.put("showText", showText);
        js.put("dataValue", dataValue);
        js.put("inited", true);
        try {

            // A missing name or filter becomes "", which matches no special case here and is
            // passed on as the edit style.
            String name = param.getString("name", "", false);
            String filter = param.getString("filter", "", false);
            LoadFlowFormConfig lc = new LoadFlowFormConfig();
            RPCParameter p = new RPCParameter();
            p.put("editstyle", name);
            p.put("filter", filter);

            // selfvalue

            if (name.equals("selfvalue")) {

                // With no bind object, dsn, table and col are all sent as "".
                JSONObject bind = param.getJSONObject("bind", new JSONObject());
                String dsn = bind.getString("dsn", "");
                String table = bind.getString("table", "");
                String col = bind.getString("col", "");
                p.put("dsn", dsn);
                p.put("table", table);
                p.put("col", col);
            }
            // Request and response are attached only after every field is set, just before
            // getDDLBMap reads them.
            p.putRequestAndRequest(request, response);
            RPCParameter r = lc.getDDLBMap(p);

            // If the lookup fails, success stays true and both arrays stay empty.
            if (r.Success) {
                // The LinkedHashMap keeps insertion order, so keys and values stay paired by
                // position as they are copied into the two arrays.
                LinkedHashMap map = (LinkedHashMap) r.get("map");
                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    String k = (String) it.next();
                    String v = (String) map.get(k);

                    dataValue.put(k);
                    showText.put(v);
                }
            }

            ret.put("minLenInput", 0);
            // type defaults to "" when the lookup result has none.
            ret.put("type", r.get("type", ""));
            return ret;

        } catch (Exception e) {
            FF.log(e);
            ret.put("success", false);
            ret.put("message", e.getMessage());
            return ret;
        }
    }

    /**
     * Looks for name.xml in three directories in turn and stops at the first non-empty read: the
     * global edit style directory under AppRoot, then the flow form root, then the caller's unit
     * folder under it.
     */
    public JSONObject getDDLBEditURL(JSONObject param) {

        JSONObject ret = new JSONObject("{success:true}");

        String name = param.getString("name", "");
        // The user's unit selects the third, unit-level directory.
        User user = User.getUserFromRequest(request);
        int unit = user.getUnit();
        try {

            String path = System_BaseInfo.AppRoot + "/globaleditstyle/ddlb";

            String fileName = "";
            fileName = path + "/" + name + ".xml";
            // A name that resolves outside the directory, such as one containing "../", is not
            // read and counts as not found, so the search moves to the next level.
            byte[] ui = isInDirectory(path, fileName) ? FF.readBytesFromFile(fileName) : new byte[0];

            String flowFormRoot = LoadFlowFormConfig.getFlowFormRoot();

            if (ui.length == 0) {
                path = flowFormRoot + "/editstyle/ddlb";
                fileName = path + "/" + name + ".xml";
                ui = isInDirectory(path, fileName) ? FF.readBytesFromFile(fileName) : new byte[0];
            }

            if (ui.length == 0) {
                path = flowFormRoot + "/" + unit + "/editstyle/ddlb";
                fileName = path + "/" + name + ".xml";
                ui = isInDirectory(path, fileName) ? FF.readBytesFromFile(fileName) : new byte[0];
            }

            // An empty file is treated the same as a missing one.
            if (ui.length == 0) {
                throw new Exception(name + "\u4e0d\u5b58\u5728 ");
            }

            // path still names the directory where the file was found, so the type is read from
            // that level.
            String type = DDLBList.getDDLBType(path, name);

            // Path and name are Base32-encoded so they travel as plain URL query values.
            String path_ = Base32Coder.encode(path.getBytes("UTF-8"));
            String name_ = Base32Coder.encode(name.getBytes("UTF-8"));

            // For a type t this gives "workbook_config_ddlb_t.jsp?action=edit&path=...&name=...".
            String url = "workbook_config_ddlb_" + type + ".jsp?action=edit&path=" + path_ + "&name=" + name_;
            ret.put("url", url);
        } catch (Exception e) {
            FF.log(e);
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }

        return ret;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
     * a sibling directory from matching: "/a/ddlb2/x.xml" does not start with "/a/ddlb/", so it is
     * rejected.
     */
    private static boolean isInDirectory(String dir, String fileName) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String file = new File(fileName).getCanonicalPath();
        return file.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
