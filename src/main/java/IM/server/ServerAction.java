/*
 * Queues chat records and SMS notices for the IM server, and writes the queued chat records to the
 * oa_message table. BackgroundProcess is the entry point. The save action turns a Message into a
 * HashMap of column values and adds it to the shared static logCache, while the SMS action sends
 * at once. run, fired by whatever Timer schedules this TimerTask, calls persistance, which drains
 * logCache and stores the valid records in one batch update on one pooled connection. Chat records
 * therefore reach the database only on a later timer run, not when BackgroundProcess returns.
 */
package IM.server;

import IM.client.Message;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class ServerAction extends TimerTask {
    public static final int Action_SaveMessage = 2;// 保存聊天记录
    public static final int Action_SMSMessage = 3;// 发送短信通知

    // 下面是后台线程缓存的消息数据
    private static ConcurrentLinkedQueue logCache = new ConcurrentLinkedQueue(); // 待存盘的聊天记录，线程安全

    /**
     * Each key is used as a regular expression, and every match is deleted from a chat body before
     * it is queued; values are not read here.
     */
    public static HashMap clientHomeURLMap = new HashMap();

    public void run() { // 执行一次存盘
        persistance();
    }

    /**
     * Polls records until logCache is empty, adding each as a new row at index 0 of one
     * DataStore_2 on oa_message, and writes them all with a single ds.update(true) after the loop.
     * The connection and data store are created only when the first savable record appears, so an
     * empty queue opens no connection. An exception is only logged, and the connection is released
     * in finally.
     */
    public static void persistance() {
        Connection con = null;
        DBF dbf = DBF.getInstance();

        try {
            DataStore_2 ds = null;
            while (true) // 逐条取出缓冲池中的聊天记录并持久化
            {
                HashMap h = (HashMap) logCache.poll();
                if (h == null)
                    break; // 队列取完为止

                Integer userid = (Integer) h.get("userid");
                if (userid.intValue() < 0)
                    continue; // 判断数据合法性
                if (con == null) {
                    con = dbf.getConnection();
                    // With no connection the method returns, and the record already polled is not
                    // saved.
                    if (con == null)
                        return;
                }

                String table = "oa_message";
                if (ds == null) {
                    ds = DataStoreFactory.newDataStore(con, "select * from " + table);
                    ds.setUpdateProperty(table, "id", "*", "id");
                    // 初始化sequence
                    Sequence.InitSequence(con, table + ".id", "select max(id) from " + table);
                }
                int row = ds.insertRow(0);
                // Each id comes from the oa_message.id sequence, which is set up before its first
                // use in this drain with the query for the table's highest id.
                ds.setValue(row, "id", Sequence.NextSequence(con, table + ".id"));
                ds.setValue(row, "sender", h.get("sender"));
                ds.setValue(row, "sendername", h.get("sendername"));
                ds.setValue(row, "receiver", h.get("receiver"));
                ds.setValue(row, "receivername", h.get("receivername"));
                ds.setValue(row, "msgtype", h.get("msgtype"));
                ds.setValue(row, "occurdate", h.get("occurdate"));
                ds.setValue(row, "occurtime", h.get("occurtime"));
                ds.setValue(row, "body", h.get("body"));
                ds.setValue(row, "textbody", h.get("textbody"));
                ds.setValue(row, "hadread", h.get("hadread"));

            }
            if (ds != null) {
                ds.update(true); // 持久化
                ds = null;

            }
        } catch (Exception e) {
            FF.log("保存对话记录时出错");
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    public static void BackgroundProcess(int action_, Object data_) {
        BackgroundProcess(action_, data_, null);
    }

    public static void BackgroundProcess(int action_, Object[] data_) {
        BackgroundProcess(action_, null, data_);
    }

    /**
     * For both actions args must hold the Message at index 0 and the receiver id at index 1, whose
     * toString must parse as an integer. The save action also needs a Boolean at index 2 telling
     * whether the receiver is online. The data parameter is not read.
     */
    public static void BackgroundProcess(int action, Object data, Object[] args) {
        switch (action) {

        // ////////////////////////////////////////////////////////
        case Action_SaveMessage: {
            HashMap h = new java.util.HashMap();
            Message m = (Message) args[0];

            Date d = new Date();
            Date pd = NoTimeDate(d);
            String msgBody = FF.SafeHTMLSource(null, m.msgBody, false);

            Iterator it = clientHomeURLMap.keySet().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                msgBody = msgBody.replaceAll(k, "");
            }

            // 处理消息内容 begin
            boolean online = ((Boolean) args[2]).booleanValue();
            msgBody = FF.ToGBKHTML(msgBody).toString();
            String textBody = FF.HTML2Text(msgBody).toString();
            // 处理消息内容 end
            h.put("userid", new Integer(m.msgSender));
            h.put("sender", new Integer(m.msgSender));
            h.put("sendername", User.UserID2FullName(new Integer(m.msgSender)));
            h.put("receiver", args[1].toString());
            h.put("receivername", User.UserID2FullName(new Integer(args[1].toString())));
            h.put("msgtype", "chat");
            h.put("occurdate", pd);
            h.put("occurtime", d);
            h.put("body", msgBody);
            h.put("textbody", textBody);
            // hadread is 1 for an online receiver and 0 otherwise; WiseIMLogin.Login counts the 0
            // rows as unread.
            h.put("hadread", online ? 1 : 0);
            logCache.add(h);

            break;
        }// Action_SaveMessage
        // ////////////////////////////////////////////////////////

        case Action_SMSMessage:
            Message tm = (Message) args[0];
            int userid_from = tm.msgSender;
            int userid_to = new Integer(args[1].toString()).intValue();
            boolean isSystemSimulate = tm.msgTag.containsKey("系统模拟");
            
            boolean isFlowSMS = tm.msgTag.containsKey("工作流提醒");
            
            
            // Only when the receiver may get SMS is the body turned into plain text with every
            // space removed, then sent as the sender's show name, 说: and the text; a send failure
            // is ignored.
            if (User.PermitReceiveSMS(userid_to, isSystemSimulate,isFlowSMS, User.UserID2UnitID(userid_to))) {

                // 处理消息内容 begin
                String t = FF.ToGBKHTML(tm.msgBody).toString();
                t = FF.HTML2Text(t).toString();
                t = t.replaceAll(" ", "");
                // 处理消息内容 end

                SMSMsg msg = new SMSMsg(userid_from, User.UserID2UnitID(userid_from), User
                        .getMobile(userid_to), User.UserID2ShowName(userid_from) + "说:"
                        + t);
                try {
                    SMSPool.newSendTask(null, msg);
                } catch (Exception e) {}
            }
            break;

        }// Switch
    }

    /**
     * Keeps year, month and day in the default time zone, so a Date at 14:35:20 becomes midnight
     * of the same day; it is stored as occurdate beside the full occurtime.
     */
    public static Date NoTimeDate(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        GregorianCalendar cal2 = new GregorianCalendar(year, month, day);
        return cal2.getTime();
    }

}
