/*
 * Remote-callable methods that create, update and delete oa_ldxc rows keyed by guid, each
 * returning a result string that marks ok as true, or as false together with the exception
 * message. Save and Save2 follow one pattern: retrieve by guid, insert a row if none exists, copy
 * the arguments into it, stamp the calling user's id, commit, then send SMS notices built from the
 * saved values. Save takes participant ids directly, while Save2 takes participant names and
 * converts them to ids itself. Connections come from DBF and are released in each method's finally
 * block.
 */
package fycs;

import java.sql.Connection;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.ExtendedFunction;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.home.UnitManage;
import dalnerio.util.FF;

public class Ldxcrpc extends RemoteScripting {
    /**
     * Overridden with an empty body, so log calls on this object produce no output.
     */
    @Override
    public void log(String s) {
    }

    // doubles single quotes for use inside an SQL string literal
    private static String escapeSql(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    public String Save(String guid, String rq, String sjs, String sjf, String hq
            , String address
            , String nr
            , String thing
            , String ryid
            , String cjid
            , String upfiles
            , String sms ///员工
            , String sms2 ///领导
            , String wtr
    ) {
        String ret = "";
        User user = User.getUserFromRequest(this.request());

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_ldxc ");
            ds.setUpdateProperty("oa_ldxc", "id", "*|~id", "id");
            ds.retrieve("guid='" + escapeSql(guid) + "'");
            // When the guid is unknown, a new row is inserted at index 0, so row 0 is the target
            // whether the call creates a record or edits one.
            if (ds.getRowCount() == 0) ds.insertRow(0);
            ds.setValue(0, "guid", guid);
            ds.setValue(0, "rq", rq);
            ds.setValue(0, "sjs", sjs);
            ds.setValue(0, "sjf", sjf);
            ds.setValue(0, "hq", hq);
            ds.setValue(0, "address", address);
            ds.setValue(0, "nr", nr);
            ds.setValue(0, "thing", thing);
            ds.setValue(0, "ryid", ryid);
            ds.setValue(0, "cjid", cjid);
            ds.setValue(0, "upfiles", upfiles);
            ds.setValue(0, "sms", sms);
            ds.setValue(0, "sms2", sms2);
            ds.setValue(0, "wtr", wtr);
            ds.setValue(0, "userid", user.getId());
            // When update(true) returns false, the store's error is turned into an exception, so
            // the caller gets the false result and no SMS is sent.
            if (!ds.update(true))
                throw (new Exception(ds.getError().getMessage()));

            //发送短信
            String info1="[" +nr+"]需要您参加。会议日期:"+rq+",开始时间:"+sjs+":"+FF.right("00"+sjf,2)+",地点:"+address+",会期:"+hq+",具体内容详见办公平台。";
            // With sms "1", each non-blank id in the '|'-separated ryid gets info1. The minute is
            // padded, so sjf "5" reads as "05".
            if (sms.equals("1")) {
                String[] rys = ryid.split("\\|");
                for (int i = 0; i < rys.length; i++) {
                    String t = rys[i].trim();
                    if (!t.equals("")) LoadFlowFormConfig.sendSMS2(info1, FF.String2Int(t));
                }
            }

            String info2=wtr+"委托您参加一个有关["+nr+"]的会议需参加。日期:"+rq+",开始时间:"+sjs+":"+FF.right("00"+sjf,2)+",地点:"+address+",会期:"+hq+"。请准时参加,具体会议通知详见内网。";
            // The delegation notice needs sms2 "1", a non-empty cjid and a non-empty wtr. cjid is
            // resolved as a user name, and a result of 0 or less sends nothing.
            if (sms2.equals("1") && !cjid.equals("") && !wtr.equals("")) {
                int toID= User.UserName2ID(cjid);
                if(toID>0)LoadFlowFormConfig.sendSMS2(info2, toID);
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String Save2(String guid, String rq, String sjs, String sjf, String hq
            , String name
            , String dw
            , String address
            , String zcr
            , String nr
            , String thing
            , String thing2
            , String cjry
            , String upfiles
            , String upfiles2
            , String sms ///员工
    ) {
        String ret = "";
        User user = User.getUserFromRequest(this.request());

        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // admin2 is the space-padded list of names allowed to assign participants and trigger
            // participant SMS. Below, it is checked by whole-name match and also used as the
            // recipient list of the inner mail.
            String admin2 = " " + UnitManage.getUnitProperty(user.getUnit(), "领导行程发短信管理员") + " ";

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_ldxc ");
            ds.setUpdateProperty("oa_ldxc", "id", "*|~id", "id");
            ds.retrieve("guid='" + escapeSql(guid) + "'");
            if (ds.getRowCount() == 0) ds.insertRow(0);
            ds.setValue(0, "guid", guid);
            ds.setValue(0, "rq", rq);
            ds.setValue(0, "sjs", sjs);
            ds.setValue(0, "sjf", sjf);
            ds.setValue(0, "hq", hq);
            ds.setValue(0, "name", name);
            ds.setValue(0, "dw", dw);
            ds.setValue(0, "zcr", zcr);
            ds.setValue(0, "address", address);
            ds.setValue(0, "nr", nr);
            ds.setValue(0, "thing", thing);
            ds.setValue(0, "thing2", thing2);
            // cjry is stored only for a listed user; for anyone else the row keeps its previous
            // cjry, or has none on insert.
            if (admin2.indexOf(" " + user.getName() + " ") >= 0)
                ds.setValue(0, "cjry", cjry);


            String ryid = cjry;

            //update data from username to userid
            ryid = ryid.replaceAll("　", " ");
            StringTokenizer stk = new StringTokenizer(ryid, " ");
            int sendorder = 0;
            int iscc = 0;
            StringBuffer sb = new StringBuffer(100);
            while (stk.hasMoreElements()) {
                String tname = (String) stk.nextElement();
                tname = tname.trim();
                if (tname.equals("")) continue;
                int p = tname.indexOf("[");
                if (p >= 0) tname = tname.substring(0, p).trim();
                if (tname.equals("")) continue;
                // A negative UserName2ID result falls back to a show-name lookup in news_user.
                // Names that are still not found are logged and left out.
                int toid = User.UserName2ID(tname);
                if (toid < 0) {
                    toid = FF.GetIntFromSQL(con, "select id from news_user where showname='" + escapeSql(tname) + "'");
                    if (toid <= 0) {
                        FF.log(tname + "不存在");
                        continue;
                    }
                }
                // Each found id is prefixed with '|', so ids 12 and 34 give "|12|34", the same
                // format that Save receives and LdxcList splits.
                sb.append("|" + toid);

            }
            ryid = sb.toString();
            ds.setValue(0, "ryid", ryid);
            ds.setValue(0, "upfiles", upfiles);
            ds.setValue(0, "upfiles2", upfiles2);
            ds.setValue(0, "sms", sms);

            ds.setValue(0, "userid", user.getId());
            if (!ds.update(true))
                throw (new Exception(ds.getError().getMessage()));

            String info1 = "您有一个有关[" + name + "]的会议需参加。日期:" + rq + ",开始时间:" + sjs + ":" + FF.right("00" + sjf, 2) + ",地点:" + address + ",会期:" + hq + ",具体会议通知详见内网。";
            // Participant SMS needs both a listed caller and sms "1"; the caller then also gets a
            // completion notice.
            if (admin2.indexOf(" " + user.getName() + " ") >= 0 && sms.equals("1")) {
                String[] rys = ryid.split("\\|");
                for (int i = 0; i < rys.length; i++) {
                    String t = rys[i].trim();
                    if (!t.equals("")) LoadFlowFormConfig.sendSMS2(info1, FF.String2Int(t));
                }
                LoadFlowFormConfig.sendSMS2("【" + name + "】会议安排完成", user.getId());
            }
            // An empty cjry means no one is assigned yet, so the names in admin2 get an inner mail
            // linking to ldxc_edit.jsp for this guid, and each non-blank name also gets an SMS.
            if (cjry.equals("")) {
                //发送行程安排
                String info = "<a href='ldxc_edit.jsp?guid=" + guid + "' target='_blank'>" + name + "领导行程等待您的安排" + "</a>";
                ExtendedFunction.sendInnerMail(request(), user.getName(),
                        name + "领导行程等待您的安排",
                        admin2, "", info, "", "", false);

                // Splitting the padded admin2 on single whitespace yields empty pieces at both
                // ends, which the blank check skips.
                String t[] = admin2.split("\\s");
                for (int i = 0; i < t.length; i++) {
                    String un = t[i].trim();
                    if (un.equals("")) continue;
                    LoadFlowFormConfig.sendSMS2(name + "领导行程等待您的安排", User.UserName2ID(un));
                }
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Removes every oa_ldxc row with the given guid. The result is true even when no row matched,
     * unless an exception reaches the catch.
     */
    public String delete(String guid) {
        String ret = "";
        User.getUserFromRequest(this.request());
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            FF.SafeExecute(con, "delete from oa_ldxc where guid='" + escapeSql(guid) + "'");
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

}
