/*
 * Exposes three RPC calls to the IM client: login validation, sending an SMS, and passing a client
 * log line to the server log. Login and SendSMS each borrow one pooled connection and release it
 * in finally. All three report failure through Success and ErrorText instead of throwing.
 */
package IM.server;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.DBF;
import dalnerio.Login;
import dalnerio.User;
import dalnerio.util.FF;

public class WiseIMLogin extends RemoteCaller {

    /**
     * Login.Validate returns null for bad credentials; otherwise row 0 supplies id, name and show
     * name. unreadmsgcount counts oa_message rows sent to that id with hadread 0, the value
     * ServerAction stores for offline receivers.
     */
    public RPCParameter Login(RPCParameter param) {
        RPCParameter ret = new RPCParameter();

        HttpServletRequest request = (javax.servlet.http.HttpServletRequest) param.request();

        DBF dbf = DBF.getInstance();

        Connection con = null;
        try {
            con = dbf.getConnection();
            // A missing connection becomes an exception, so the catch below fills ErrorText.
            if (con == null) { throw new Exception("数据库无法连接"); }
            String name = param.get("name", "");
            String pwd = param.get("pwd", "");
            Server.getInstance().imLog("验证即时通用户登录:" + name);
            DataStore_2 ds = Login.Validate(name, pwd, request, con);

            if (ds != null) {
                ret.put("userid", ds.getInt(0, "id"));
                ret.put("username", ds.getString(0, "name"));
                ret.put("usershowname", ds.getString(0, "showname"));
                ret.put("unreadmsgcount", FF.GetIntFromSQL(con, "select count(*) from oa_message "
                        + " where receiver=" + ds.getInt(0, "id") + " and  hadread = 0 "));
                ret.Success = true;
            } else {
                ret.ErrorText = "用户名或密码不合法。";
                ret.Success = false;
            }
        } catch (Exception e) {
            ret.Success = false;
            FF.log(e.getMessage());
            ret.ErrorText = e.getMessage();
            // Returning here still runs the finally block that releases the connection.
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Queues one SMS to the given phone with text formed as sender, a colon and content. The unit
     * comes from userid, which defaults to 0 when absent.
     */
    public RPCParameter SendSMS(RPCParameter param) {
        RPCParameter ret = new RPCParameter();

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String phone = param.get("phone", "");
            String content = param.get("content", "");
            String sender = param.get("sender", "");
            int userid = param.get("userid", 0);
            int unit = User.UserID2UnitID(userid);
            SMSPool.newSendTask(con, new SMSMsg(userid, unit, phone, sender + ":" + content));

            ret.Success = true;
        } catch (Exception e) {
            ret.Success = false;
            ret.ErrorText = e.getMessage();
            return ret;
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public RPCParameter clientIMLog(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        try {
            int userid = param.get("userid", 0);
            String address = param.get("address", "");
            String info = param.get("info", "");
            // The fields go straight to Server.imLog; missing values default to 0 or to empty
            // strings.
            Server.getInstance().imLog(userid, address, info);
            ret.Success = true;
        } catch (Exception e) {
            ret.Success = false;
            ret.ErrorText = e.getMessage();
        }
        return ret;
    }

}
