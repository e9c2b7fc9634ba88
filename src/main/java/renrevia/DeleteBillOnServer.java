/*
 * Deletes a bill on the server in a TimerTask, after backing up configured tables, and reports the
 * outcome to the user through PushServer. The constructor stores every input once. run then backs
 * up each configured table, executes the delete statements through ExecuteBatch, and branches on
 * the result. On failure it sets deleteflag back to 0 on the master row and pushes deleteOK false.
 * On success it may run the template's after-delete hook, then pushes deleteOK true.
 */
package renrevia;

import IM.server.PushServer;

import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBTool;
import dalnerio.util.FF;

class DeleteBillOnServer extends TimerTask {

    String templateid;
    String gguid;
    String masterDBPool;
    String masterTableName;
    /**
     * Passed unchanged as the "sql" entry of the ExecuteBatch parameter.
     */
    JSONObject deleteConfig;
    /**
     * Each entry gives dbpool (default "default"), table, where, bkdbpool and bktable for one
     * backup.
     */
    JSONArray backupConfig;
    boolean afterBillDeleteSuccessfulOnServer;
    HttpServletRequest request;
    JSONObject session;
    int userid;

    public DeleteBillOnServer(String templateid_, String gguid_, String masterDBPool_, String masterTableName_,
            JSONObject deleteConfig_, JSONArray backupConfig_, boolean afterBillDeleteSuccessfulOnServer_,
            HttpServletRequest req, int userid_, JSONObject session_) {
        this.templateid = templateid_;
        this.gguid = gguid_;
        this.masterDBPool = masterDBPool_;
        this.masterTableName = masterTableName_;
        this.deleteConfig = deleteConfig_;
        this.backupConfig = backupConfig_;
        this.afterBillDeleteSuccessfulOnServer = afterBillDeleteSuccessfulOnServer_;
        this.request = req;
        userid = userid_;
        this.session = session_;
    }

    @Override
    public void run() {
        // Backups run before the delete so rows are copied while they still exist; the backup
        // result is not checked, so the delete proceeds regardless.
        for (int i = 0; i < backupConfig.length(); i++) {
            JSONObject one = backupConfig.getJSONObject(i);
            String dbpool = one.getString("dbpool", "default");
            String table = one.getString("table", "");
            String where = one.getString("where", "");
            String bkdbpool = one.getString("bkdbpool", "");
            String bktable = one.getString("bktable", "");
            DBTool.backupTable(dbpool, table, where, bkdbpool, bktable, request);
        }

        // 删除

        JSONObject p = new JSONObject();
        p.put("sql", deleteConfig);

        JSONObject ret = ExecuteBatch.$execute(request, p);
        // A reply without a success key counts as success.
        if (!ret.getBoolean("success", true)) {
            // Sets deleteflag back to 0 on the master row whose id is gguid, then tells the user
            // on the channel "billDeleteResult" plus the table name.
            FF.SafeExecute(masterDBPool,
                    " update " + masterTableName + " set deleteflag=0  where id='" + gguid + "'");

            PushServer.sendMessage(
                    userid, "billDeleteResult" + masterTableName, new JSONObject().put("deleteOK", false)
                            .put("message", ret.getString("message", "")).put("table", masterTableName)
                            .put("gguid", gguid).toString());
            return;
        }

        // Exceptions from the hook are only logged; the user is still told deleteOK true.
        if (afterBillDeleteSuccessfulOnServer) {
            try {
                FF.runFunction(templateid, "functionWrap_afterBillDeleteSuccessfulOnServer",
                        new JSONArray().put(gguid).put(session.toString()), request, null, FF.EncryptString(gguid),
                        templateid);
            } catch (Exception e) {
                FF.log(e);
            }
        }

        PushServer.sendMessage(
                userid, "billDeleteResult" + masterTableName, new JSONObject().put("deleteOK", true)
                        .put("table", masterTableName)
                        .put("gguid", gguid).toString());
        return;
    }

}
