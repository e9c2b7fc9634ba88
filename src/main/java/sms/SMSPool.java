/*
 * Sends SMS messages either at once or later. newSendTask checks the recipient number and the
 * sender's remaining SMS balance, then either queues a timed message through newDelaySendTask or
 * hands it to the provider named by System_BaseInfo.smsClass. Providers other than the default are
 * loaded by reflection through createSMSInstance. newSendTask2 is a separate path: it writes the
 * message straight into a gateway table over the jdbc/sms connection and records success or
 * failure with SMSSend.SMSLog.
 */
package sms;

import IM.server.ISMS;
import IM.smsprovider.SMSDefault;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ParserDate;

import org.apache.regexp.RE;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.home.UnitManage;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class SMSPool
{
    public SMSPool()
    {
    }

    /**
     * 新建一个发送短信任务
     */
    public static void newSendTask(Connection con, SMSMsg msg)
            throws Exception
    {
        // TO is trimmed first, so a number made only of spaces counts as empty and throws.
        String t = msg.TO.trim();

        if (t.equals(""))
        {
            throw new Exception("电话号码不允许为空");
        }

        try
        {
            // Any exception from the regular expression is swallowed below, so a pattern error
            // never stops the send. Only a failed match returns early, and it drops the message
            // without an error.
            RE r = new RE("([0-9]*)");

            if (!r.match(t))
            {
                return;
            }
            if (r.getParenStart(0) != 0 || r.getParenEnd(0) != t.length())
            {
            }
        }
        catch (Exception ee)
        {
        }

        // The balance check runs only for a positive sender id. -9999 means "not checked": it
        // stays when the connection is null, and sending continues. A balance that was read and is
        // zero or less throws.
        if (msg.senderId > 0)
        {
            int smscount = -9999;
            if (con != null)
                smscount = User.getSMSCount(msg.senderId, con);

            if (smscount != -9999)
                if (smscount <= 0)
                {
                    throw new Exception("用户ID=" + msg.senderId +
                                        "禁止发送短信， 需要短信充值了。");
                }
        }

        // A 10-character sendOnDate means a timed send. Hour and minute are left-padded to two
        // digits by prefixing "00" and keeping the last two characters, so hour 7 gives "007" and
        // then "07". Seconds are fixed at 01. A past time throws; a future one is queued and
        // nothing is sent now.
        if (msg.sendOnDate.length() == 10)
        {
            String h = "00" + msg.sendOnHour;
            String m = "00" + msg.sendOnMinute;
            h = h.substring(h.length() - 2);
            m = m.substring(m.length() - 2);
            Date sendOnDate = ParserDate.getDate(msg.sendOnDate + " " + h + ":" +
                                                 m + ":01");
            if (sendOnDate.before(new Date()))
            {
                throw new Exception("定时发送时间已过，请重新设置发送时间");
            }
            newDelaySendTask(con, msg, sendOnDate);
            return;
        }

        String smsClass = System_BaseInfo.smsClass;
        if (smsClass.equals(""))
            smsClass = "IM.smsprovider.SMSDefault";

        // The default provider is used through its singleton, while any other class name is
        // instantiated on each call. Only the non-default path writes the send log here, and only
        // when send returns true.
        if (smsClass.equals("IM.smsprovider.SMSDefault"))
        {
            SMSDefault.getInstance().send(msg);
        }
        else
        {
            ISMS provider = createSMSInstance(smsClass);
            if (provider.send(msg))
            {
                SMSSend.SMSLog(msg.senderId, msg.TO, msg.msg,
                               provider.getServiceName(), true);
            }
        }
    }

    /**
     * Appends one row to oa_sms_delaysend for later sending. A failed update throws with the data
     * store's error message.
     */
    public static void newDelaySendTask(Connection con, SMSMsg msg,
                                        Date sendOnDate) throws Exception
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_sms_delaysend");
        ds.setUpdateProperty("oa_sms_delaysend", "id", "*|~id", "id");
        ds.insertRow(0);

        // The send time is stored as two integers, the date as yyyyMMdd and the time as HHmm, so
        // 09:05 formats as "0905" before conversion.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
        int d = FF.String2Int(SDF.format(sendOnDate));
        SDF = new SimpleDateFormat("HHmm");
        int t = FF.String2Int(SDF.format(sendOnDate));

        ds.setValue(0, "sendid", msg.senderId);
        ds.setValue(0, "totel", msg.TO);
        ds.setValue(0, "sms", msg.msg);
        ds.setValue(0, "maxlen", msg.maxLen);
        ds.setValue(0, "signature", msg.smsSign);

        ds.setValue(0, "sendondate", d);
        ds.setValue(0, "sendontime", t);

        if (!ds.update(true))
        {
            throw new Exception(ds.getError().getMessage());
        }
    }

    /**
     * The class needs an accessible no-argument constructor and must implement ISMS, or the cast
     * throws ClassCastException.
     */
    public static ISMS createSMSInstance(String className) throws
            java.lang.ClassNotFoundException,
            java.lang.InstantiationException, java.lang.IllegalAccessException
    {
        Class clazz = Class.forName(className);
        ISMS provider = (ISMS) clazz.newInstance();

        return provider;
    }

    /**
     * 通过12366短信网关发送短信：
     * 将短信写入网关数据库的SM_data表，并记录发送日志
     */
    public static void newSendTask2(int senderID, int senderUnit, String tel,
                                    String msg)
    {
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {
            con = dbf.getConnection("jdbc/sms");
            if (con == null)
            {
                return;
            }

            DataStore_2
                    ds = DataStoreFactory.newDataStore(con,
                    "select * from SM_data");
            ds.setUpdateProperty("SM_data", "id", "*|~id", "id");
            ds.insertRow(0);

            ds.setValue(0, "phonelist", tel);
            ds.setValue(0, "smcontent", msg);

            // The gateway user id and tax code are read from properties of the sender's unit. The
            // company fields are fixed strings.
            String gh = UnitManage.getUnitProperty(senderUnit, "12366工号");
            ds.setValue(0, "userid", gh);
            String swbm = UnitManage.getUnitProperty(senderUnit, "税务编码");
            ds.setValue(0, "zgbm", swbm);
            ds.setValue(0, "companyid", "qf");
            ds.setValue(0, "companyname", "qf");

            if (!ds.update(true))
            {
                throw new Exception(ds.getError().getMessage());
            }

            SMSSend.SMSLog(senderID, tel, msg, "12366网关", true);
        }
        catch (Exception ee)
        {
            // A failed update also ends up here. The failure is logged with the reason appended in
            // red HTML, and nothing is rethrown to the caller.
            FF.log(ee.getMessage());
            SMSSend.SMSLog(senderID, tel,
                           "<font color=red>短信发送失败</font>" + msg +
                           "<br>原因是：" + ee.getMessage(), "12366网关", false);
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }
}
