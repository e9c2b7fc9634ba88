/*
 * Stores H5 form templates on disk. save writes the UI JSON and an optional right-checkpoint JSON
 * into the template's form folder, creates h5-script.js from script.js when it is absent, and then
 * rebuilds the H5DB data and the template config. saveScript writes script text either to the
 * script center by numeric id or into the same folder. Both report failures as success false with
 * the message.
 */
package renrevia;

import java.io.File;
import java.sql.Connection;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class SaveTemplate extends RPCBase{

    public JSONObject save(JSONObject param){
        JSONObject ret = new JSONObject("{success:true}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(request);
        try{
            con=dbf.getConnection();
            String templateid = param.getString("id","",true);

            // A missing template object makes the next line throw, and the catch turns that into a
            // failure response.
            JSONObject template = param.getJSONObject("template",null);

            String ui = template.getString("ui","");
            String rightcheckpoint = template.getString("rightcheckpoint","");

            checkTemplateId(templateid);
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
            FF.SaveToFile(path, "h5-ui.json", ui);
            if(!rightcheckpoint.equals("")){
                FF.SaveToFile(path, "h5-rightcheckpoint.json", rightcheckpoint);
            }

            // An existing h5-script.js is never overwritten here.
            if(!FF.fileExists(path + "/h5-script.js")){
                FF.fileCopy(path + "/script.js", path + "/h5-script.js", false);
            }

            // The rebuilds run only after all files are written.
            H5DB.rebuildH5DB(templateid);
            RenreVia.buildTemplateConfig(templateid);
        }catch(Exception e){
            ret.put("success",false);
            ret.put("message",e.getMessage());
        }finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public JSONObject saveScript(JSONObject param){
        JSONObject ret = new JSONObject("{success:true}");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(request);
        try{
            String templateid = param.getString("id","",true);
            String script = param.getString("script","");
            String side = param.getString("side","client");

            if(side.equals("scriptcenter")){
                // This branch uses the id as a number and builds no path from it, so it skips
                // checkTemplateId.
                LoadFlowFormConfig.$saveTaskScript(FF.String2Int(templateid),script);
            }else{
                checkTemplateId(templateid);
                String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid, "form");
                LoadFlowFormConfig.backSomeOneFlowForm(path, 1,templateid);
                // Side client writes h5-script.js; any other side except scriptcenter writes
                // script.js.
                FF.SaveToFile(path, side.equals("client")?"h5-script.js":"script.js", script);
            }
        }catch(Exception e){
            ret.put("success", false);
            ret.put("message", e.getMessage());
        }finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Rejects . and .., any slash or backslash, and any id whose File name differs from itself, so
     * the id can only be a single path element: 123 passes, a/b fails.
     */
    private static void checkTemplateId(String templateid) throws Exception {
        if(templateid.equals(".") || templateid.equals("..")
                || templateid.indexOf('/')>=0 || templateid.indexOf('\\')>=0
                || !new File(templateid).getName().equals(templateid)){
            throw new Exception("模板编号不合法："+templateid);
        }
    }

}
