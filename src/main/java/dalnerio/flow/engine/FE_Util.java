/*
 * Static helpers for the workflow engine, working on the oa_mywork (works), oa_mywork_process
 * (handling tasks) and oa_mywork_pass (links from one task to the next) tables through DataStore_2
 * and FF queries on a caller's Connection. Node-flag readers and working-day arithmetic over
 * oa_workcalendar feed the larger routines. CreateWorkProcessTask inserts a task, binds the passes
 * that led to it, applies delegation and pre-approved deferrals, then calls checkWorkState to
 * rewrite the work's status tip in oa_mywork, the flow's master table and, for finished work,
 * news_news. VerifyWorkCanOver marks a work finished once no task is pending and an end-node task
 * in state 3 exists, then notifies participants through AlarmAll and the SendAlarmInfoAndMail
 * overload chain. The workflow_* entry points take their own pooled connection, delegate to the
 * FE_* classes and report failure as a returned message, with the empty string meaning success.
 */
package dalnerio.flow.engine;

import EDU.auburn.VGJ.graph.Node;

import IM.client.ChatApplet;
import IM.client.FlowConst;
import IM.server.Server;
import IM.util.ZDataParser;

import flow.AppletFlow;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.im.IMFlow;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.FlowDeferManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

/**
 * <p>
 * Title:工作流引擎函数库
 * </p>
 * <p>
 * Description:FE_Util 工作流引擎函数库
 * </p>
 */
public class FE_Util {

    /**
     * 判断节点是否可以多人同时承办
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isCanMultiProcess(Connection con, String nodeguid) {
        // Reads the node's multiprocess column; only a value of exactly 1 yields true, any other
        // value such as 0 or 2 yields false. The guid is placed inside quotes in the SQL text, so
        // it must not itself contain a single quote.
        if (FF.GetIntFromSQL(con, "select multiprocess from oa_flow_node where guid='" + nodeguid + "'") == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断节点是否设置了多人同时承办，但只需要一个人受理
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isMultiProcessOne(Connection con, String nodeguid) {
        // Same test on the multiprocessone column: true only for 1.
        if (FF.GetIntFromSQL(con, "select multiprocessone from oa_flow_node where guid='" + nodeguid + "'") == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断节点是否可以同时支持不同执行人的多任务
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isCanMultiSession(Connection con, String nodeguid) {
        // Same test on the multisession column: true only for 1.
        if (FF.GetIntFromSQL(con, "select multisession from oa_flow_node where guid='" + nodeguid + "'") == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断节点是否可以退回
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isCanUntread(Connection con, String nodeguid) {
        // Inverted flag: the column stores a disable switch, so 0 means returning the work is
        // allowed and any non-zero value forbids it.
        if (FF.GetIntFromSQL(con, "select disableuntread from oa_flow_node where guid='" + nodeguid + "'") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断节点是否可以免办
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isCanFreeSubmit(Connection con, String nodeguid) {
        // Inverted like isCanUntread: disablefreesubmit of 0 allows the free submit, anything else
        // forbids it.
        if (FF.GetIntFromSQL(con, "select disablefreesubmit from oa_flow_node where guid='" + nodeguid + "'") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断节点是否可以接管
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static boolean isCanTakeOver(Connection con, String nodeguid) {
        // Plain flag again: takeover must be exactly 1.
        if (FF.GetIntFromSQL(con, "select takeover from oa_flow_node where guid='" + nodeguid + "'") == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 得到工作的主题
     *
     * @param con
     * @param id
     * @return
     */
    public static String getMyWorkSubject(Connection con, int id) {
        // Returns the subject only when the id matches exactly one oa_mywork row; otherwise the
        // fixed default text below comes back instead of an empty string, unlike getWorkSubject.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select subject from oa_mywork where id=" + String.valueOf(id));
        ds.retrieve();
        if (ds.getRowCount() == 1) {
            return ds.getString(0, "subject");
        }
        return "工作流处理";
    }

    /**
     * 得到工作的querymobile字段
     *
     * @param con
     * @param id
     * @return
     */
    public static String getMyWorkQueryMobile(Connection con, int id) {
        // Empty string when the work row is absent or not unique.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select querymobile  from oa_mywork where id=" + String.valueOf(id));
        ds.retrieve();
        if (ds.getRowCount() == 1) {
            return ds.getString(0, "querymobile");
        }
        return "";
    }

    /**
     * 从日期d起向后推n个工作日（跳过节假日），返回所得日期
     *
     * @param con        Connection
     * @param d          Date 起始日期，此处会去除时间值
     * @param n          int　需要花费的天数
     * @param unit       int 单位
     * @return Date 所得日期
     */
    public static Date getNextWorkDay(Connection con, Date d, int n, int unit) {

        if (d == null) {
            FF.log("getNextWorkDay 第二个参数为null");
        }
        // Works on whole days: the time part is stripped first, then d2 is the plain calendar date
        // n days later, before any holiday is considered.
        java.util.Date td = FF.NoTimeDate(d);
        java.util.Date d2 = FF.NextDay(td, n);
        // With n of 0 there is no window to check, so the stripped start date itself is returned.
        if (n == 0) {
            return d2;
        }
        // Counts calendar entries of this unit strictly after td and up to and including d2, i.e.
        // the days just jumped over; dates are compared as the strings FF.Get_yyyyMMdd_Date
        // produces.
        String sql = " select  count(id) "
                + "\tfrom oa_workcalendar "
                + "\twhere  unit=" + unit + "  and  holiday>'" + FF.Get_yyyyMMdd_Date(td)
                + "' and holiday<='" + FF.Get_yyyyMMdd_Date(d2) + "'";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        int holidaycount = ds.getInt(0, 0);
        ds = null;
        if (holidaycount == 0) {
            return d2;
        } else {
            // Each holiday in the window pushes the target one more day, and those extra days are
            // checked for holidays again by recursion. Example: from a Friday with n=2 the jump
            // lands on Sunday; if Saturday and Sunday are listed, holidaycount is 2 and the
            // recursion jumps from Sunday to Tuesday, finds no holiday on Monday or Tuesday, and
            // returns Tuesday.
            return getNextWorkDay(con, d2, holidaycount, unit);
        }
    }

    /**
     * 从日期d起向前推n个工作日（跳过节假日），返回所得日期
     *
     * @param con        Connection
     * @param d          Date 起始日期，此处会去除时间值
     * @param n          int 需要花费的天数
     * @param unit       int 单位
     * @return Date 所得日期
     */
    public static Date getPriorWorkDay(Connection con, Date d, int n, int unit) {

        if (d == null) {
            FF.log("getPriorWorkDay 第二个参数为null");
        }
        java.util.Date td = FF.NoTimeDate(d);
        // Mirror of getNextWorkDay: steps n days back, then counts holidays from d2 up to but not
        // including td.
        java.util.Date d2 = FF.NextDay(td, -n);
        if (n == 0) {
            return d2;
        }
        String sql = " select  count(id) "
                + "\tfrom oa_workcalendar "
                + "\twhere  unit=" + unit + "  and  holiday<'" + FF.Get_yyyyMMdd_Date(td)
                + "' and holiday>='" + FF.Get_yyyyMMdd_Date(d2) + "'";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        int holidaycount = ds.getInt(0, 0);
        ds = null;
        if (holidaycount == 0) {
            return d2;
        } else {
            // Holidays found push the result further back by recursion. Example: from a Monday
            // with n=1 the jump lands on Sunday; if Sunday is listed, the call recurses from
            // Sunday with n=1 to Saturday, and goes on while each newly covered day is a holiday,
            // ending e.g. on Friday.
            return getPriorWorkDay(con, d2, holidaycount, unit);
        }
    }

    /**
     * 求两个时间点之间有多少个节假日。
     *
     * @param con   Connection
     * @param small Date　时间早的部分.此处只取日期部分，
     * @param big   Date   时间晚的部分.此处只取日期部分，
     * @param unit  int
     * @return int
     */
    public static int getHolidayCountBetween(Connection con, Date small, Date big, int unit) {
        // The window is half open: a holiday on the small date is excluded and one on the big date
        // included, whereas getWorkDays counts both ends. Both dates are formatted before
        // comparing, so any time part is ignored.
        String sql = " select  count(id) "
                + "\tfrom oa_workcalendar "
                + "\twhere  unit=" + unit + "  and  holiday>'" + FF.Get_yyyyMMdd_Date(small)
                + "' and holiday<='" + FF.Get_yyyyMMdd_Date(big) + "'";
        DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
        ds.retrieve();
        int holidaycount = ds.getInt(0, 0);
        return holidaycount;
    }

    /**
     * 从第一个时间点开始，到第二个时间点为止，这中间一共有多少天。要去除节假日
     *
     * @param con
     * @param endDate ;
     * @param startDate
     * @param unit    int
     * @return int
     */
    public static int getWorkDays(Connection con, Date endDate, Date startDate, int unit) {
        // Convenience form without a cache; every call queries the calendar.
        return getWorkDays(con, endDate, startDate, unit, null);
    }

    /**
     * 求两个日期间去除节假日后的天数，可用cache缓存计算结果
     *
     * @param con
     * @param endDate :
     * @param startDate
     * @param unit      int
     * @param cache
     * @return int
     */
    public static int getWorkDays(Connection con, Date endDate, Date startDate, int unit, HashMap cache) {
        // Both ends are reduced to midnight so the result counts whole days only.
        java.util.Date d1 = FF.NoTimeDate(startDate);
        java.util.Date d2 = FF.NoTimeDate(endDate);

        String rq2 = FF.Get_yyyyMMdd_Date(d2);
        String rq1 = FF.Get_yyyyMMdd_Date(d1);

        String key = "";
        // The cache key joins the two formatted dates and the unit with no separator; a hit
        // returns the stored Integer without touching the database. The caller owns the map, so
        // calendar changes made after a result was cached are not seen through it.
        if (cache != null) {
            StringBuffer sb = new StringBuffer(200);
            sb.append(rq1).append(rq2).append(unit);
            key = sb.toString();
            if (cache.containsKey(key)) {
                return (Integer) cache.get(key);
            }
        }

        // Counts holidays of this unit on both end dates inclusive.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, " select count(*) from oa_workcalendar"
                + " where unit=" + unit + "  and holiday>='" + rq1 + "' and holiday<='" + rq2 + "'");
        ds.retrieve();
        int n = ds.getInt(0, 0);
        ds = null;
        int n1 = FF.DaysBetween(d2, d1);
        // Calendar days from FF.DaysBetween minus holidays, floored at 0 so a negative difference
        // is reported as 0. Example: 10 days containing 3 listed holidays yield 7.
        int ret = Math.max(0, n1 - n);

        if (cache != null) {
            cache.put(key, new Integer(ret));
        }
        return ret;
    }

    /**
     * 为确定工作所有者提供函数
     *
     * @param con
     * @param workid
     * @return
     */
    public static int getWorkOwner(Connection con, int workid) {
        // Returns the userid of the work row, or 0 when no single row matches.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  userid from oa_mywork where id=" + workid);
        ds.retrieve();
        int ret = 0;
        if (ds.getRowCount() == 1) {
            ret = ds.getInt(0, "userid");
        }
        ds = null;
        return ret;
    }

    /**
     * 获取工作主题的函数
     *
     * @param con DB
     * @param workid int
     * @return String
     */
    public static String getWorkSubject(Connection con, int workid) {
        // Same lookup as getMyWorkSubject but falls back to an empty string.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  subject  from oa_mywork where id=" + workid);
        ds.retrieve();
        String ret = "";
        if (ds.getRowCount() == 1) {
            ret = ds.getString(0, "subject");
        }
        ds = null;
        return ret;
    }

    /**
     * 获取某步骤的基本配置
     *
     * @param con
     * @param nodeguid
     * @return
     */
    public static DataStore_2 getFlowNodeConfig(Connection con, String nodeguid) {
        // All columns of the node row are loaded; when the guid matches nothing an empty row is
        // inserted, so callers that read row 0, such as clearHistoryAutoFillDate, still find a
        // row.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_flow_node where guid='" + nodeguid + "'");
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            ds.insertRow(0);
        }
        return ds;
    }

    /**
     * 用于系统给用户发送消息及消息提示短信
     */
    public static void SendAlarmInfoAndMail(int senderID, String senderName, Connection con, int userid,
            String title, String subject) {
        // Shortest form: no reference data and no inner mail, outside mail or SMS; it resolves
        // through the overload that adds an empty tip.
        SendAlarmInfoAndMail(senderID, senderName, con, userid, title, subject, "", false, false, false);
    }

    /**
     * 若参数中不带有是否要发送物理邮件，则默认不发送物理邮件
     *
     * @param senderID
     * @param senderName
     * @param con
     * @param userid
     * @param title
     * @param subject
     * @param refdata
     */
    public static void SendAlarmInfoAndMail(int senderID, String senderName, Connection con, int userid,
            String title, String subject, String refdata) {
        // Passes an empty tip before refdata and leaves all three delivery flags off.
        SendAlarmInfoAndMail(senderID, senderName, con, userid, title, subject, "",
                refdata, false, false, false);
    }

    /**
     * Adds an empty tip and forwards the delivery flags unchanged.
     */
    public static void SendAlarmInfoAndMail(int senderID, String senderName, Connection con, int userid,
            String title, String subject, String refdata, boolean sendInnerMail, boolean sendOutMail,
            boolean sendSMS) {
        SendAlarmInfoAndMail(senderID, senderName, con, userid, title, subject, "",
                refdata, sendInnerMail, sendOutMail, sendSMS);
    }

    /**
     * Last overload keyed only by user id: it resolves the recipient's name and mobile through
     * User, appends the tip to the subject and hands off to the overload that takes them
     * explicitly.
     */
    public static void SendAlarmInfoAndMail(int senderID, String senderName, Connection con, int userid,
            String title, String subject, String tip, String refdata, boolean sendInnerMail, boolean sendOutMail,
            boolean sendSMS) {
        String whom = "";
        whom = User.UserID2Name(userid);
        String mobile = User.getMobile(userid);

        SendAlarmInfoAndMail(con, senderID, senderName, userid, whom, mobile, title, subject + tip, refdata, sendInnerMail, sendOutMail, sendSMS);
    }

    /**
     * 用于系统向用户发送消息
     *
     * @param con
     * @param ToUserid
     * @param username
     * @param mobile
     * @param title
     * @param subject
     * @param refdata
     */
    public static void SendAlarmInfoAndMail(Connection con, int senderID, String senderName, int ToUserid, String username,
            String mobile, String title, String subject, String refdata) {
        // Explicit-recipient form with all extra deliveries off.
        SendAlarmInfoAndMail(con, senderID, senderName, ToUserid, username, mobile, title, subject,
                refdata, false, false, false);
    }

    /**
     * 用于系统向用户发送消息
     *
     * @param con
     * @param senderID
     * @param senderName
     * @param ToUserid
     * @param username
     * @param mobile
     * @param title
     * @param subject
     * @param refdata
     * @param sendInnerMail
     * @param sendOutMail
     * @param sendSMS
     */
    public static void SendAlarmInfoAndMail(Connection con, int senderID, String senderName, int ToUserid, String username,
            String mobile, String title, String subject, String refdata, boolean sendInnerMail, boolean sendOutMail,
            boolean sendSMS) {
        // Every message from this chain reaches Server.SystemFeedbackMessage with the flow-message
        // flag set to true; the three booleans choose the extra channels.
        boolean isFlowSMS = true;
        Server.SystemFeedbackMessage(senderID, senderName, ToUserid, title, subject, isFlowSMS, refdata,
                sendInnerMail, sendOutMail, sendSMS);
    }

    /**
     *
     * 测试工作是否在时限内完成
     *
     * @param needdays
     * @param dodays
     * @return int 1 按时完成，2 超时完成，3 提前完成
     */
    public static int WorkOnTimeTest(int needdays, int dodays) {
        //判断工作是否按时完成
        int ontime = 0;
        //按时完成
        if (needdays - dodays >= 0 && needdays - dodays < 1) {
            // Case one, on time: the margin needdays - dodays is exactly 0 since both are ints.
            // Example: needdays 5, dodays 5 gives 1.
            ontime = 1;
        } //超过时间完成
        else if (dodays > needdays) {
            // Case two, late: more days used than allowed, e.g. needdays 5, dodays 6 gives 2.
            ontime = 2;
        } //提前完成
        else if (needdays - dodays >= 1 && needdays > 1) {
            // Case three, early, needs at least one day to spare and a rated span above one day:
            // needdays 5, dodays 3 gives 3.
            ontime = 3;
        } else {
            // Remaining case is a task of one day or less finished ahead, e.g. needdays 1, dodays
            // 0, which is reported as on time (1) rather than early.
            ontime = 1;
        }
        return ontime;
    }

    /**
     * Notifies every participant; -9999 is passed as the excluded user id, so only a participant
     * with that exact id would be skipped.
     */
    public static void AlarmAll(Connection con, int workid, String info) {
        AlarmAll(con, workid, info, -9999);
    }

    /**
     * 向所有该工作参与者发出消息提示
     *
     * @param con
     * @param workid
     * @param info   提示信息
     * @param exceptUserId
     */
    public static void AlarmAll(Connection con, int workid, String info, int exceptUserId) {
        // Recipients are the distinct userid values of the oa_mywork rows with this id.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select distinct userid  from oa_mywork where id=" +
                workid);
        ds.retrieve();
        int flowid = FF.GetIntFromSQL(con, "select flowid from oa_mywork where id=" + workid);

        // Delivery flags come from row 0 of the flow's node whose type_ is -1: sendsmsneeded
        // drives inner mail, sendoutmail outside mail and sendsms text messages.
        DataStore_2 nodeConfig = DataStoreFactory.newDataStore(con, "select * from oa_flow_node where type_=-1 and flowid=  " + flowid);
        nodeConfig.retrieve();
        boolean sendInnerMail = (nodeConfig.getInt(0, "sendsmsneeded") == 1);
        boolean sendOutMail = (nodeConfig.getInt(0, "sendoutmail") == 1);
        boolean sendSMS = nodeConfig.getInt(0, "sendsms") == 1;

        // Whether the flow runs on mobile decides the extra link message at the end of each loop
        // pass.
        boolean dd = FlowUtil.GetFlowIsRunInMobile(con, flowid);

        String subject = "";
        // The subject is looked up only when there is at least one recipient.
        if (ds.getRowCount() > 0) {
            subject = getMyWorkSubject(con, workid);
        }
        HashMap userMap = new HashMap();
        for (int i = 0; i < ds.getRowCount(); i++) {
            int userid = ds.getInt(i, 0);
            // userMap records ids already handled, so each user gets one message even if ids
            // repeat.
            if (userid == exceptUserId || userMap.containsKey(new Integer(userid))) {
                continue;
            }
            userMap.put(new Integer(userid), "");

            // Sender is user 1 under that user's name; the body links to flow_step.jsp in view
            // mode for this work, followed by the caller's info text.
            SendAlarmInfoAndMail(1, User.UserID2Name(1), con, userid, subject + "受理完成",
                    "<a  target='_blank' href='flow_step.jsp?id=" + workid + "&toolbar=0&action=view'>" +
                    subject + "</a><br>" + info, "", sendInnerMail, sendOutMail, sendSMS);
            // Tells the recipient's client to refresh its workflow list.
            Server.SystemFeedbackAction(userid, ChatApplet.ACTION_RefreshWorkFlow);
            //钉钉
            if (dd) {
                // The mobile link opens the task detail for this work and flow under
                // Server.getDDHomeURL, with the recipient's id in the query string.
                DalnerioTask.$dd_sendLink(userid, "工作提醒", subject + "受理完成",
                        Server.getDDHomeURL() + "/index.html?userid=" + userid + "#/taskDetail?workid=" + workid + "&flowid=" + flowid);
            }
        }
    }

    /**
     * 为一次结束工作判断是否所有步骤都结束了
     *
     * @param request
     * @param con
     * @param workid
     * @param flowid
     * @param unit
     * @param msgAndSMS
     * @return
     */
    public static boolean VerifyWorkCanOver(HttpServletRequest request, Connection con, int workid, int flowid, int unit, boolean msgAndSMS) {
        // First gate: any task of this work still in state 0 means the work cannot close.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_mywork_process where state=0 and workid=" + workid);
        ds.retrieve();
        if (ds.getRowCount() > 0) {
            return false;
        }

        ds.setSelect("select id from oa_mywork_postil  where  state=0 and workid=" + workid);
        ds.retrieve();

        //flowid不为-99时检查结束步骤是否已生成
        if (flowid != -99) {
            // Unless flowid is -99, a task in state 3 must exist; CreateWorkProcessTask gives
            // state 3 to the task it creates for the flow's end node, so this waits until the work
            // has reached that node.
            ds.setSelect("select id from oa_mywork_process  where  state=3 and workid=" + workid);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                return false;
            }
        }

        DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select * from oa_mywork where  id=" + workid);
        dsWork.retrieve();
        // A missing or duplicated work row is only logged; the method still goes on to notify and
        // returns true.
        if (dsWork.getRowCount() != 1) {
            FF.log("在标记工作结束时，取数发生错误，oa_mywork.id=" + workid + " 的数据无法取出来");
        } else {
            //设置结束的状态
            dsWork.setUpdateProperty("oa_mywork", "id", "*|~id", "id");
            // Marks the work finished (state 1) and stamps the closing time.
            dsWork.setValue(0, "state", 1.0);
            Date processdate = new Date();
            dsWork.setValue(0, "processdate", processdate);
            //求出实际运行天数

            int realdays = FE_Util.getWorkDays(con, processdate, dsWork.getDate(0, "rq"), unit);
            dsWork.setValue(0, "realdays", realdays);
            //求出应维持天数
            DataStore_2 dsDays = DataStoreFactory.newDataStore(con, "select   sum(" + DBFunction.dbf_isnull(con) + "(rateddays,0)) , sum( "
                    + DBFunction.dbf_isnull(con) + "(needdays,0))  , sum( "
                    + DBFunction.dbf_isnull(con) + "(realdays,0))    from oa_mywork_process  where workid=" + workid);
            dsDays.retrieve();
            int workRatedDays = dsDays.getInt(0, 0);
            int workNeedDays = dsDays.getInt(0, 1);
            int workRealDays = dsDays.getInt(0, 0);
            dsWork.setValue(0, "rateddays", workRatedDays);
            dsWork.setValue(0, "needdays", workNeedDays);

            // The verdict compares the summed needdays with the work's own realdays, so e.g. 10
            // needed and 12 real days store 2.
            int ontime = FE_Util.WorkOnTimeTest(workNeedDays, realdays);

            dsWork.setValue(0, "ontime", ontime);
            dsWork.update(true);

        }

        // Participants are told only when the caller asks for messages.
        if (msgAndSMS) {
            AlarmAll(con, workid, "已经处理完成");
        }
        return true;
    }

    /**
     * 获取工作受理情况统计图保存的文件名
     *
     * @param workid
     * @return
     */
    public static String getWorkProcessImageFile(int workid) {
        // Images are spread into sub-folders of 3000 works each: workid 7500 gives folder 2, i.e.
        // .../workflowprocessstatus/2/7500.png. The folder is created on demand.
        int n = workid / 3000;
        String path = ConfigPath.getUploadPath() + "/workflowprocessstatus/" + n + "/";
        FF.MkDirs(path);
        return path + workid + ".png";
    }

    /**
     * 获取工作受理情况统计图的URL
     *
     * @param workid
     * @return
     */
    public static String getWorkProcessImageURL(int workid) {
        // Must stay in step with getWorkProcessImageFile: same folder number and file name, but as
        // a path under upload/ relative to the web root.
        int n = workid / 3000;
        String path = "upload/workflowprocessstatus/" + n + "/";
        // A fresh GUID in the nouse parameter makes every returned URL different, so a browser
        // fetches the current image instead of a cached one.
        return path + workid + ".png?nouse=" + DataStoreFactory.newGUID();
    }

    /**
     * 根据工作的受理情况，生成相关的可视化图片
     *
     * @param con
     * @param workid
     */
    public static void createWorkFlowProcessStatusImage(Connection con, int workid) {
        // All failures are caught and logged; no exception reaches the caller, and the image file
        // is then simply not written.
        try {
            FF.log("开始生成图片");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  nodeguid ,state from oa_mywork_process where workid=" + workid);
            int flowid = FF.GetIntFromSQL(con, "select flowid from oa_mywork where id=" + workid);
            ds.retrieve();

            // The flow diagram is rebuilt by an AppletFlow initialised with the server's home URL
            // and the flow id; its graph is then recoloured in place.
            AppletFlow applet = new AppletFlow();

            String homeURL = Server.getHomeURLOnServer();
            FF.log(" homeURL =" + homeURL);
            applet.init(homeURL, flowid);

            // Walks every node of the loaded graph by firstNode and nextNode until null.
            for (Node tmpnode = applet.mainFrame.graph_.firstNode(); tmpnode != null;
                    tmpnode = applet.mainFrame.graph_.nextNode(tmpnode)) {

                String guid = tmpnode.getGuid();
                // Finds the task row for this node among rows 0 to 999; nodes without a task keep
                // their default colour, and with several tasks only the first found counts.
                int fr = ds.find("  nodeguid==\"" + guid + "\"", 0, 999);
                if (fr >= 0) {
                    int state = ds.getInt(fr, "state");
                    // State 0 paints the node yellow and state 1 green; other states leave the
                    // colour unchanged.
                    if (state == 0) {
                        tmpnode.setBackgroundColor(Color.yellow);
                    }
                    if (state == 1 ) {
                        tmpnode.setBackgroundColor(Color.green);
                    }
                }
            }
            // The canvas is exported to image bytes, which are written to the path from
            // getWorkProcessImageFile so getWorkProcessImageURL points at the result.
            byte[] b = applet.mainFrame.graphCanvas_.ExportToImage();

            FileOutputStream fos = new FileOutputStream(new File(FE_Util.getWorkProcessImageFile(workid)));
            fos.write(b);
            fos.close();

        } catch (Exception err) {
            err.printStackTrace();
            FF.log("生成工作受理情况图示时异常:"+err.getMessage());
        }
    }

    /**
     * 检查工作的完成情况，并将检查情况汇报回去
     *
     * @param con
     * @param workid
     * @param userid action结束的操作者
     */
    public static void checkWorkState(Connection con, int workid, int userid) {
        //先删除保存的旧图片
        FF.DeleteFile(FE_Util.getWorkProcessImageFile(workid));
        // Everything after the deletion runs in one try; any exception is logged and the method
        // returns without rethrowing.
        try {
            StringBuffer sb = new StringBuffer(1024);
            // The work row is loaded and set to update oa_mywork by id, since lasttip,
            // lastprocessdate and processdate are written back below.
            DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select id, guid, lasttip,lastprocessdate,state ,processdate ,flowid, templateid from oa_mywork where id=" + workid);
            dsWork.retrieve();
            dsWork.setUpdateProperty("oa_mywork", "id", "*", "id");
            int state = dsWork.getInt(0, "state");

            // Finished work: the tip is the closing date followed by the end node's name.
            if (state == 1) {
                String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, dsWork.getInt(0, "flowid"));
                sb.append("于").append(FF.Get_yyyyMMdd_Date(dsWork.getValue(0, "processdate"))).append(
                        FlowUtil.GUID2NodeName(con, ThisFlowEndNodeGuid));
            }

            // Terminated work: names the executor and node when exactly one task carries state -1,
            // otherwise a generic text.
            if (state == -1) {
                DataStore_2 ds = DataStoreFactory.newDataStore(con, " select  executorid, nodeguid "
                        + " from oa_mywork_process where workid=" + workid + "  and state=-1  ");
                ds.retrieve();
                if (ds.getRowCount() == 1) {
                    sb.append(User.UserID2ShowName(ds.getInt(0, "executorid"))).append("在受理[").append(
                            FlowUtil.GUID2NodeName(con, ds.getString(0, "nodeguid"))).append("]时将工作终止。");
                } else {
                    sb.append("已被终止执行。");
                }
            }

            // Running work has its processdate cleared, undoing any earlier closing stamp.
            if (state == 0) {
                dsWork.setValue(0, "processdate", null);
                //待处理和待签收的
                DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, guid,executorid, nodeguid " +
                        "  from oa_mywork_process where workid=" + workid + "  and  state<>1  order by  " +
                        " commitdate asc ");

                ds.retrieve();
                // Each task not in state 1, oldest commit first, adds who sent it (from the pass
                // whose process_guid_to is this task, left out when that id is 0), then its
                // executor and node name.
                for (int i = 0; i < ds.getRowCount(); i++) {
                    String process_guid = ds.getString(i, "guid");
                    int userid_from = FF.GetIntFromSQL(con, "select userid_from from oa_mywork_pass where " +
                            "process_guid_to='" + process_guid +
                            "'   ");

                    if (userid_from != 0) {
                        sb.append(User.UserID2ShowName(userid_from)).append("递给");
                    }
                    sb.append(User.UserID2ShowName(ds.getInt(i, "executorid"))).append("受理[").append(
                            FlowUtil.GUID2NodeName(con, ds.getString(i, "nodeguid"))).append("]。");
                }
                //检查递交的情况
                ds.setSelect("select  userid_from , userid_to , state    from oa_mywork_pass where workid=" +
                        workid + "  and  state<>1  order by  " +
                        " commitdate asc ");
                // Then passes not yet signed: state 0 reports a submission not yet delivered,
                // state -2 a return not yet signed for; other states add nothing.
                ds.retrieve();

                for (int i = 0; i < ds.getRowCount(); i++) {
                    int state_pass = ds.getInt(i, "state");
                    if (state_pass == 0) {
                        sb.append(User.UserID2ShowName(ds.getInt(i, "userid_from"))).append("已提交，尚未送达").append(
                                User.UserID2ShowName(ds.getInt(i, "userid_to")));
                    }
                    if (state_pass == -2) {
                        sb.append(User.UserID2ShowName(ds.getInt(i, "userid_to"))).append("将工作退回，尚未送达").append(
                                User.UserID2ShowName(ds.getInt(i, "userid_from"))).append("签收。");
                    }
                }
            }
            // An empty summary becomes a single space so lasttip is never stored empty.
            if (sb.length() == 0) {
                sb.append(" ");
            }
            String tip = sb.toString();

            // The tip and check time are written even when state matched none of the cases above;
            // a failed update is only logged.
            dsWork.setValue(0, "lasttip", tip);
            dsWork.setValue(0, "lastprocessdate", new Date()); //设置检查的时间
            if (dsWork.update(true) == false) {
                FF.log("在检查工作状态时发生意外：" + dsWork.getError().getMessage());
            }

            //从oa_mywork中取得flowid
            int flowid = dsWork.getInt(0, "flowid");
            // The flow's master table receives the same tip, matched by its gguid column against
            // the work's guid.
            String tableName = FlowUtil.getMasterTableofFlow(con, flowid);

            //将提示的信息填入到工作流的主表中去
            DataStore_2 tds = DataStoreFactory.newDataStore(con, "select id , workstate, workid,worklasttip from " + tableName);
            // If the column list with workstate and workid cannot be loaded (no columns), a
            // shorter query with only id and worklasttip is tried; with no columns at all the
            // master-table step is skipped.
            if (tds.getColumnCount() == 0) {
                tds = DataStoreFactory.newDataStore(con, "select id , worklasttip from " + tableName);
            }
            tds.setUpdateProperty(tableName, "id", "*", "id");
            if (tds.getColumnCount() > 0) {
                tds.retrieve(" gguid='" + dsWork.getString(0, "guid") + "'");

                tds.setValue(0, "worklasttip", tip);
                tds.setValue(0, "workstate", state);
                // workid is filled in only when the master row does not have one yet.
                if (tds.getInt(0, "workid") == 0) {
                    tds.setValue(0, "workid", workid);
                }
                if (tds.update(true) == false) {
                    FF.log("在将工作状态回填到主表" + tableName + "时发生意外：" + tds.getError().getMessage());
                }
            }

            //当工作完成时，还需将提示的信息填入新闻表中去
            if (state == 1) {
                tableName = "news_news";
                if (tds.getColumnCount() == 0) {
                    tds = DataStoreFactory.newDataStore(con, "select id , state , subject_id,workid,workstate, worklasttip,assessor_id,assessor_date from " + tableName);
                }
                tds.setUpdateProperty(tableName, "id", "*", "id");
                if (tds.getColumnCount() > 0) {
                    tds.retrieve(" workid=" + workid);

                    tds.setValue(0, "worklasttip", tip);
                    tds.setValue(0, "workstate", state);
                    tds.setValue(0, "assessor_id", userid);
                    tds.setValue(0, "assessor_date", new Date());
                    tds.setValue(0, "state", 0.0);
                    if (tds.update(true) == false) {
                        FF.log("在将工作状态回填到新闻表中发生意外：" + tds.getError().getMessage());
                    } else {
                        // After a successful write, the news list caches of the row's subject and
                        // its parents are cleared, and so are those of every subject with
                        // integrate_third 1 whose integrate_sql mentions news_news.
                        int currentSubject = tds.getInt(0, "subject_id");
                        SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, currentSubject, "");

                        //检查合作的栏目
                        String tsql = " select id from news_subject where integrate_third =1 and integrate_sql like '% news_news%' ";
                        DataStore_2 ds2 = DataStoreFactory.newDataStore(con, tsql);
                        int n2 = ds2.retrieve();
                        for (int i = 0; i < n2; i++) {
                            currentSubject = ds2.getInt(i, "id");
                            SubjectInfoCache.clearNewsListCacheOfSubjectAndItsParents(con, currentSubject, "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            FF.log("在设置状态提示时发生意外：");
            FF.log(e.getMessage());
        }
    }

    /**
     * 创建一个受理情况
     *
     * @param con
     * @param workid
     * @param flowid
     * @param executorid
     * @param owner_id
     * @param nodeguid_to
     * @return int 生成的工作受理的id号
     */
    public static int CreateWorkProcessTask(Connection con, int workid, int flowid,
            int executorid, int owner_id, String nodeguid_to) {

        // Matches passes of this work that target this node and user and are not yet bound to a
        // task: the isnull mapping turns NULL into '-null-', so both NULL and empty
        // process_guid_to are accepted.
        String passWhere = "( " + DBFunction.dbf_isnull(con) + "(process_guid_to,'-null-')=''  or " + DBFunction.dbf_isnull(con) +
                "(process_guid_to,'-null-')='-null-'  )  and " + " nodeguid_to='" + nodeguid_to + "'  and userid_to=" +
                executorid + "  and workid=" + workid;

        DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, "select  * from oa_mywork_process ");
        dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");

        // The new task starts pending (state 0), not first, ontime 0, with its own GUID, which
        // later steps use to find it again.
        dsProcess.insertRow(0);
        String processGUID = DataStoreFactory.newGUID();
        dsProcess.setValue(0, "guid", processGUID);
        dsProcess.setValue(0, "workid", workid);
        dsProcess.setValue(0, "flowid", flowid);
        dsProcess.setValue(0, "nodeguid", nodeguid_to);
        dsProcess.setValue(0, "executorid", executorid);
        dsProcess.setValue(0, "executorid_origin", executorid);
        dsProcess.setValue(0, "owner_id", owner_id);
        Date commitDate = new Date();
        dsProcess.setValue(0, "commitdate", commitDate);
        dsProcess.setValue(0, "isfirst", 0.0);
        dsProcess.setValue(0, "state", 0.0);
        // Rated days come from the node configuration unless matching passes carry a positive
        // needdays, whose maximum then replaces it for both needdays and rateddays: node 3 with
        // passes 5 and 2 gives 5; node 6 with pass 2 gives 2.
        int rateddays = FlowUtil.NodeNeedDays(con, nodeguid_to, workid);

        int needDaysInPass = FF.GetIntFromSQL(con, "select max( needdays) from oa_mywork_pass  where  " + passWhere);
        if (needDaysInPass > 0) {
            rateddays = needDaysInPass;
        }

        dsProcess.setValue(0, "needdays", rateddays);
        dsProcess.setValue(0, "rateddays", rateddays);
        dsProcess.setValue(0, "ontime", 0.0);
        dsProcess.setValue(0, "needdayslog", "");
        dsProcess.setValue(0, "processinim", 0.0);//设置是否为即时通讯中的任务的标记

        //求流程的特征guid
        String FirstStepNodeGuid = FlowUtil.GetFlowFirstStepGUID(con, flowid);
        String EndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);
        // A task for the end node is created already closed, with processdate now and state 3,
        // which VerifyWorkCanOver requires before ending the work.
        if (nodeguid_to.equals(EndNodeGuid)) {
            dsProcess.setValue(0, "processdate", new Date());
            dsProcess.setValue(0, "state", 3.0);
        }
        if (dsProcess.update(true) == false) {
            FF.log("函数中CreateWorkProcessTask 生成处理任务 更新失败：" +
                    dsProcess.getError().getMessage());
        }
        // Reloaded by its GUID so the database-assigned id can be read further down.
        dsProcess.retrieve(" guid='" + processGUID + "'");
        if (dsProcess.getRowCount() != 1) {
            FF.log("生成的处理任务无法取得 ");
        }

        //找到相应的递送，并标记递送
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *   from oa_mywork_pass where " +
                passWhere);
        ds.retrieve();
        ds.setUpdateProperty("oa_mywork_pass", "id", "*|~id", "id");
        // Every matched pass is bound to the new task; unsigned ones are marked signed (state 1)
        // with an explanatory comment, and a missing receivedate is set to now.
        for (int i = 0; i < ds.getRowCount(); i++) {
            ds.setValue(i, "process_guid_to", processGUID);
            if (ds.getInt(i, "state") != 1) {
                ds.setValue(i, "state", 1.0);
                ds.setValue(i, "comment_", "由于后续步骤的受理前提条件满足，本递交已经没有签收的必要，所以本递交被系统自动设置成已签收状态。");
            }
            if (ds.getValue(i, "receivedate") == null) {
                ds.setValue(i, "receivedate", new Date());
            }
        }
        if (ds.update(true) == false) {
            FF.log("函数中CreateWorkProcessTask  更新标记失败：" +
                    ds.getError().getMessage());
        }

        //找到相应的递送，如果它的thirddata有值，那么就在新的处理任务的
        //thirddata中生成相应的值
        String process_guid_from = ds.getString(0, "process_guid_from");
        // Third-party data is carried forward from the task that sent the first matched pass.
        String thirdData = FF.GetStringFromSQL(con, "select thirddata from " +
                "oa_mywork_process where guid='" + process_guid_from + "'");
        if (!thirdData.equals("")) {
            try {
                JSONObject json = new JSONObject(thirdData);
                String slh = json.getString("slh", "");
                int spjlh = json.getInt("spjlh", 0);
                // The copy keeps slh and nodeid and raises spjlh by 2, e.g. spjlh 3 becomes 5; a
                // parse error is logged and skips the copy.
                spjlh += 2;
                int nodeid = json.getInt("nodeid", 0);
                thirdData = "{slh:\"" + slh + "\",spjlh:" + spjlh + ",nodeid:" + nodeid + "}";

                dsProcess.setValue(0, "thirddata", thirdData);
                if (dsProcess.update(true) == false) {
                    FF.log("函数中CreateWorkProcessTask 生成处理任务 更新  thirdData 失败：" +
                            dsProcess.getError().getMessage());
                }

            } catch (Exception e) {
                FF.log("函数中CreateWorkProcessTask  失败：" +
                        e.getMessage());
            }
        }
        // Read from the reloaded row; used for delegation, deferral and as the return value.
        int processID = dsProcess.getInt(0, "id");
        //非开始和结束步骤时，检查是否需要自动委托
        if (!nodeguid_to.equals(EndNodeGuid)) {
            // Automatic delegation applies only to middle steps, neither the first step nor the
            // end node, and may change the task's executor.
            if (!nodeguid_to.equals(FirstStepNodeGuid)) {
                FE_Delegate.AutoDelegateTest(con, flowid, processID, nodeguid_to, executorid);
            }
        }
        if (!nodeguid_to.equals(EndNodeGuid)) {
            // Reloading after delegation means deferral rules are matched against the executor who
            // now holds the task, not the one passed in.
            dsProcess.retrieve(" id=" + processID);
            int realExecutorID = dsProcess.getInt(0, "executorid");

            //再最后执行事先延期的函数
            SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String str_commitDate = SDF.format(commitDate);
            DataStore_2 dsDeferApply = DataStoreFactory.newDataStore(con, "select  *  from oa_defer ");
            // Selects deferrals in state 1 from that executor whose start and end window covers
            // the commit time and whose flowid is -1, or this flow with nodeguid '-1', or this
            // flow with exactly this node.
            String where = " (  state=1 and  userid_from=" + realExecutorID +
                    ") " + " and  ( startdate<='" + str_commitDate +
                    "' and enddate>='" + str_commitDate + "' ) " +
                    " and  (  ( flowid=-1) or (  flowid=" + flowid + " and nodeguid='-1' ) or  (  flowid=" + flowid + " and nodeguid='" + nodeguid_to + "' ) )";

            dsDeferApply.retrieve(where);

            StringBuffer tip = new StringBuffer(1024);
            try {
                // Each matching row is applied through FlowDeferManage.defer against the new task,
                // and the returned texts are joined with blank lines.
                for (int i = 0; i < dsDeferApply.getRowCount(); i++) {
                    int deferID = dsDeferApply.getInt(i, "id");
                    java.util.Date start = dsDeferApply.getDate(i, "startdate");
                    java.util.Date end = dsDeferApply.getDate(i, "enddate");
                    String why = dsDeferApply.getString(i, "reason");
                    int deferDays = dsDeferApply.getInt(i, "deferdays");

                    int flowID = dsDeferApply.getInt(i, "flowid");
                    String nodeguid = dsDeferApply.getString(i, "nodeguid");

                    int useridAssess = dsDeferApply.getInt(i, "userid_assess");

                    tip.append(FlowDeferManage.defer(con, deferID, start, end, flowID, nodeguid, why, deferDays,
                            realExecutorID, useridAssess, processID)).append("<br><br>");
                }

                // If any deferral applied, the executor receives the collected text as the message
                // title, sent as user 0 named admin.
                if (tip.length() > 0) {
                    SendAlarmInfoAndMail(0, "admin", con, realExecutorID, tip.toString(), "");
                }
            } catch (Exception e) {
                FF.log("在生成受理记录中做事前延期处理时发生意外：" +
                        e.getMessage());
            }
        }

        // The work's status tip is refreshed last, after delegation and deferral, so it lists the
        // executors now holding the tasks.
        checkWorkState(con, workid, executorid);
        return processID;
    }

    /**
     * 工作流转发
     *
     * @param request
     * @param processid 转此件的id
     * @param toNodeGuid 转发去向步骤guid
     * @param toUserid
     * @param comment
     * @param unconditionally
     * @param forceReceive true:强制在已签收的状态。false:手动签收
     * @param days
     * @return
     */
    public static String workflow_passto(HttpServletRequest request, int processid, String toNodeGuid, int toUserid,
            String comment, boolean unconditionally, boolean forceReceive, int days) {

        // Each workflow_* entry point takes its own pooled connection and releases it in finally,
        // returning the empty string on success and an error message otherwise.
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select guid, executorid , group_id , state  from oa_mywork_process where id="
                    + processid);
            ds.retrieve();

            if (ds.getRowCount() == 0) {
                throw new Exception("workflow_passto 无法找到id=" + processid + "的记录");
            }
            String processGuid = ds.getString(0, "guid");
            // 如果非强制转发，则判断是否已经转过给该步骤
            int c1 = countPassToNode(con, toNodeGuid, processGuid);
            // A repeated pass from this task to the same node is refused unless unconditionally is
            // true; countPassToNode counts the existing passes.
            if (c1 > 0 && !unconditionally) {
                throw new Exception("oa_mywork_process.id=" + processid + "的记录已经提交到步骤" + toNodeGuid + "了，不允许再次提交给他");
            }

            boolean msgAndSMS = true;
            // The passing user is the task's executor, not a caller-supplied user, and the unit is
            // derived from that executor.
            int userid = ds.getInt(0, "executorid");
            int currentGroupId = ds.getInt(0, "group_id");
            int unit = User.UserID2UnitID(userid);
            String where = "id=" + processid;

            // One target in the form node,user;days, e.g. node N1, user 12 and 3 days give
            // "N1,12;3".
            String toNodeGuidList = toNodeGuid + "," + toUserid + ";" + days;
            String ret = FE_PassToNext.PassToSomeNext(request, con, userid, currentGroupId, where, toNodeGuidList, unit, msgAndSMS, comment, forceReceive);
            // PassToSomeNext answers with a string that ZDataParser reads; an ok value of "false"
            // turns its error text into the returned message.
            ZDataParser zdp = new ZDataParser(ret);
            if (zdp.get("ok", "").equals("false")) {
                throw new Exception(zdp.get("error", ""));
            }
            return "";

        } catch (Exception e) {
            // Any failure, including the checks above, comes back as the exception message.
            return e.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * 批量转发
     *
     * @param request
     * @param processid 转此件的id
     * @param toNodeGuid 转发去向步骤guid
     * @param toUserid
     * @param comment
     * @param unconditionally
     * @param forceReceive
     * @param days
     * @return
     */
    public static String workflow_passtoMore(HttpServletRequest request, int processid, String toNodeGuid, String toUserid,
            String comment, boolean unconditionally, boolean forceReceive, int days, String handdraw) {

        // 生成转发清单
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select guid, executorid , group_id , state  from oa_mywork_process where id="
                    + processid);
            ds.retrieve();

            if (ds.getRowCount() == 0) {
                throw new Exception("workflow_passto 无法找到id=" + processid + "的记录");
            }
            String processGuid = ds.getString(0, "guid");
            // 如果非强制转发，则判断是否已经转过给该步骤
            int c1 = countPassToNode(con, toNodeGuid, processGuid);
            if (c1 > 0 && !unconditionally) {
                throw new Exception("oa_mywork_process.id=" + processid + "的记录已经提交到步骤" + toNodeGuid + "了，不允许再次提交给他");
            }
            boolean msgAndSMS = true;
            int userid = ds.getInt(0, "executorid");
            int currentGroupId = ds.getInt(0, "group_id");
            int unit = User.UserID2UnitID(userid);
            String toNodeGuidList = "";

            String where = "id=" + processid;

            // toUserid is a comma-separated id list; blanks are skipped and each id becomes its
            // own target with the same node and days, each prefixed by a space: users "12, 15"
            // give " N1,12;3 N1,15;3".
            StringTokenizer st = new StringTokenizer(toUserid, ",");
            while (st.hasMoreTokens()) {
                String tuserid = st.nextToken();
                tuserid = tuserid.trim();
                if (tuserid.equals("")) {
                    continue;
                }
                toNodeGuidList += " " + toNodeGuid + "," + tuserid + ";" + days;
            }

            // Uses the longer PassToSomeNext form with the extra true flag and the handdraw value.
            String ret = FE_PassToNext.PassToSomeNext(request, con, userid, currentGroupId, where, toNodeGuidList, unit, msgAndSMS, comment, forceReceive, true, handdraw);
            ZDataParser zdp = new ZDataParser(ret);
            if (zdp.get("ok", "").equals("false")) {
                throw new Exception(zdp.get("error", ""));
            }
            return "";
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Variant taking a caller-built target list in the node,user;days format; it forwards the list
     * as is and does not run the repeat-pass check of the other two forms.
     */
    public static String workflow_passtoMore(HttpServletRequest request, int processid, String toNodeGuidList,
            String comment, boolean unconditionally, boolean forceReceive, int days, String handdraw) {

        // 生成转发清单
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select guid, executorid , group_id , state  from oa_mywork_process where id="
                    + processid);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                throw new Exception("workflow_passto 无法找到id=" + processid + "的记录");
            }
            String processGuid = ds.getString(0, "guid");

            boolean msgAndSMS = true;
            int userid = ds.getInt(0, "executorid");
            int currentGroupId = ds.getInt(0, "group_id");
            int unit = User.UserID2UnitID(userid);

            String where = "id=" + processid;
            String ret = FE_PassToNext.PassToSomeNext(request, con, userid, currentGroupId, where, toNodeGuidList, unit, msgAndSMS, comment, forceReceive, true, handdraw);
            ZDataParser zdp = new ZDataParser(ret);
            if (zdp.get("ok", "").equals("false")) {
                throw new Exception(zdp.get("error", ""));
            }
            return "";
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Counts oa_mywork_pass rows from the given task to the given node with bound parameters;
     * result set and statement are closed in finally blocks, and an empty result counts as 0.
     */
    private static int countPassToNode(Connection con, String toNodeGuid, String processGuid) throws SQLException {
        PreparedStatement ps = con.prepareStatement("select count(*) from oa_mywork_pass  where nodeguid_to= ? and  process_guid_from =?");
        try {
            ps.setString(1, toNodeGuid);
            ps.setString(2, processGuid);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     *清除后续递交信息
     * @param con
     * @param processGuidFrom
     * @param toNodeGuid
     */
    private static void clearNextProcessInfo(Connection con, String processGuidFrom, String toNodeGuid) {
        // Deletes the chain that grew out of a task: for each pass from processGuidFrom it first
        // clears everything downstream of the receiving task, then deletes that task and the pass
        // itself, so the deepest entries go first.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id ,  process_guid_to  from oa_mywork_pass where   process_guid_from ='" + processGuidFrom + "'");
        // A null toNodeGuid adds no filter; the recursive call passes null, so deeper levels
        // follow every branch.
        ds.retrieve(toNodeGuid == null ? "" : (" nodeguid_to= '" + toNodeGuid + "'"));
        for (int i = 0; i < ds.getRowCount(); i++) {
            String processGuid = ds.getString(i, "process_guid_to");
            clearNextProcessInfo(con, processGuid, null);
            FF.SafeExecute(con, " delete from oa_mywork_process where guid='" + processGuid + "'");
            FF.SafeExecute(con, "delete from oa_mywork_pass where id=" + ds.getString(i, "id"));
        }
    }

    /**
     * 工作流签收
     *
     * @param request 
     * @param passid
     * @return
     */
    public static String workflow_receivePass(HttpServletRequest request, int passid) {
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_pass   where   id=" + passid);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                throw new Exception("workflow_receivePass 无法找到id=" + passid + "的记录");
            }

            // The pass is signed for on behalf of its recipient userid_to, using that user's unit.
            int userid = ds.getInt(0, "userid_to");
            int unit = User.UserID2UnitID(userid);
            String ret = FE_ReceivePass.ReceivePass("" + passid, con, userid, unit);
            ZDataParser zdp = new ZDataParser(ret);
            if (zdp.get("ok", "").equals("false")) {
                throw new Exception(zdp.get("error", ""));
            }
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return "";
    }

    /**
     * 退回工作流到某步骤
     *
     * @param passid
     * @param reason
     * @param unconditionally
     * @return
     */
    public static String workflow_untread(int passid, String reason, boolean unconditionally) {
        // Returns the work to the step of the given pass through FE_Untread.Untread with no
        // request or connection; its outcome is not examined, so the result is the empty string.
        FE_Untread.Untread(null, null, "" + passid, reason, "");
        return "";
    }

    /**
     * 撤销对方签收的递送
     *
     * @param processid
     * @return
     */
    public static String workflow_cancelProcess(int processid) {
        // Sets the task's state to -1 through FE_SetState; an ok of "false" in the reply returns
        // its error text, otherwise the empty string.
        String ret = FE_SetState.SetState("" + processid, "-1");
        ZDataParser zdp = new ZDataParser(ret);
        if (zdp.get("ok", "").equals("false")) {
            return zdp.get("error", "");
        }
        return "";
    }

    //流程的动作与动作名
    public static JSONArray FlowActionAndTitle() {
        // One {action, title} object per entry of FlowConst.Actions, in list order, with the short
        // title from FlowConst.Action2ShortTitle.
        JSONArray ret = new JSONArray();
        for (int i = 0; i < FlowConst.Actions.size(); i++) {
            JSONObject js = new JSONObject();
            js.put("action", FlowConst.Actions.get(i));
            js.put("title", FlowConst.Action2ShortTitle((String) FlowConst.Actions.get(i)));
            ret.put(js);
        }
        return ret;
    }

    //清除后续未处理步骤中设置了自动填写公式的列的值
    public static void clearHistoryAutoFillDate(Connection con, int workid, int flowid, String processNodeGuid) {
        // Runs only when the node's clearautofill setting is non-zero; an unknown node yields the
        // empty row from getFlowNodeConfig.
        DataStore_2 dsConfig = getFlowNodeConfig(con, processNodeGuid);
        if (dsConfig.getInt(0, "clearautofill") == 0) {
            return;
        }
        // Unit and guid of the work select the template path and the master-table row.
        DataStore_2 tds = DataStoreFactory.newDataStore(con, "select unit , guid from oa_mywork where id=" + workid);
        tds.retrieve();
        int unit = tds.getInt(0, "unit");
        String gguid = tds.getString(0, "guid");
        int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);

        String masterTableName = FlowUtil.getMasterTableofFlow(con, flowid);
        // The billtype of the work's master-table row takes part in resource names; 0 is replaced
        // by -999999 before use.
        int billType = FF.GetIntFromSQL(con, "select billtype from " + masterTableName + " where gguid='" + gguid + "'");
        if (billType == 0) {
            billType = -999999;
        }

        //先找出本节点和后续未处理的节点guid列表
        ArrayList<String> list = new ArrayList();
        // Starts with every node of the flow; nodes already reached are removed below.
        tds = DataStoreFactory.newDataStore(con, "select guid from oa_flow_node where  flowid=" + flowid);
        int n = tds.retrieve();
        for (int i = 0; i < n; i++) {
            list.add(tds.getString(i, "guid"));
        }

        // First commit time per node for this work, earliest first, gives the order in which nodes
        // were reached.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  nodeguid, min(commitdate) commitdate  " +
                " from oa_mywork_process   where commitdate is not null  and workid="+workid+"  group by nodeguid"
                + "\t\torder by commitdate asc ");

        n = ds.retrieve();
        int i;
        // Rows 0 to start, the current node and all reached before it, are dropped from the list.
        // Example: order A,B,C,D with current C removes A,B,C and keeps D plus never-reached
        // nodes. If the current node has no task, find gives a negative index and nothing is
        // removed.
        int start = ds.find(" nodeguid==\"" + processNodeGuid + "\"", 0, n);
        //已经处理过的步骤需要去除
        for (i = 0; i <= start; i++) {
            String nodeguid = ds.getString(i, "nodeguid");
            if (list.contains(nodeguid)) {
                list.remove(nodeguid);
            }
        }

        // Role and resource cache of the work's unit, used to look up formulas per column and
        // node.
        RBAC_cache rbac = RBAC_cache.getInstance(con, unit);

        String path = LoadFlowFormConfig.getTemplatePath(unit, "" + templateid, MyFile.FORM);

        // The template's db.xml describes the form's data sources; a missing or empty file ends
        // the method.
        byte[] db = FF.readBytesFromFile(path + "/db.xml", "UTF-8");
        if (db == null) {
            return;
        }
        if (db.length == 0) {
            return;
        }

        try {
            // Any parse or SQL failure in this block is swallowed without logging.
            KXML xml = KXML.newInstance(db);
            Document document = new Document();
            document.parse(xml);

            Element[] dsc = document.getRootElement().getElements("datasource");
            for (int di = 0; di < dsc.length; di++) {
                Element e = (Element) dsc[di];
                String name = e.getAttributeValue("name", "");
                String type = e.getAttributeValue("type", "table");
                // Only datasource elements of type table, the default, are handled; each supplies
                // a table name and its column elements.
                if (type.equalsIgnoreCase("table")) {
                    String rowCount = e.getAttributeValue("rowcount", "single");
                    boolean multiRow = rowCount.equals("multi");

                    Element tableE = e.getElement("table");
                    String connectionName = e.getAttributeValue("connection", "default");
                    String tablename = tableE.getAttributeValue("name", "");
                    Element es[] = tableE.getElements("column");
                    ArrayList<String> needClearColumns = new ArrayList();
                    for (int ei = 0; ei < es.length; ei++) {
                        Element ce = es[ei];
                        String colName = ce.getAttributeValue("name", "").toLowerCase().trim();

                        String title = ce.getAttributeValue("label", colName).toLowerCase().trim();
                        // A column is flagged for each remaining node that has a column-formula
                        // resource for it, found through RBAC_cache by a name built from template,
                        // bill type, flow, table, column and node.
                        for (String action : list) {
                            String resName = RBAC_cache.buildTemplateResourceName(templateid, billType, flowid,
                                    RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA,
                                    tablename, colName, action);

                            int resID = rbac.rbacResourceName2Id(con, resName);
                            // getRoleResourceConfig with role 0 gives the formula text; an empty
                            // string means no formula.
                            String formula = rbac.getRoleResourceConfig(0, resID);
                            if (formula.equals("")) {
                                continue;
                            } else {
                                needClearColumns.add(colName);
                            }
                        }

                    }
                    if (needClearColumns.size() == 0) {
                        continue;
                    }

                    // One UPDATE per table sets every flagged column to null for this work's row:
                    // columns a and b give "update t set  a=null , b=null  where gguid='…'".
                    StringBuffer sql = new StringBuffer("update " + tablename + " set  ");
                    for (i = 0; i < needClearColumns.size(); i++) {
                        String col = needClearColumns.get(i);

                        sql.append(" " + col + "=null ");
                        if (i < needClearColumns.size() - 1) {
                            sql.append(",");
                        }
                    }
                    sql.append(" where  gguid='" + gguid + "'");
                    FF.SafeExecute(con, sql.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 求某步骤的候选执行人列表
     */
    public static ArrayList theStepExecutorList(User user, Connection con, int workid, int priorStepUserId, int priorStepUserGroup, String nodeGuid,
            boolean forceScriptRunOnServer) throws Exception {

        ArrayList ret = new ArrayList();

        DataStore_2 ds = DataStoreFactory.newDataStore();
        ds.setConnection(con);
        ds.setSelect("select  id , state, flowid  ,userid , guid,subject   from oa_mywork where id=" + workid);
        ds.retrieve();

        // An unknown work id raises an exception rather than returning an empty list.
        if (ds.getRowCount() == 0) {
            throw new Exception("该工作id=" + workid + "不存在");
        }

        int flowid = ds.getInt(0, "flowid");
        String FirstStepNodeGuid = FlowUtil.GetFlowFirstStepGUID(con, flowid);
        int ThisWorkOwner = ds.getInt(0, "userid");
        String ThisWorkGuid = ds.getString(0, "guid");
        String StartNodeGuid = FlowUtil.GetFlowStartGUID(con, flowid);
        String ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, flowid);
        // For the end node the list holds only -1 and no users are looked up.
        if (nodeGuid.equals(ThisFlowEndNodeGuid)) {
            ret.add(Integer.valueOf(-1));
            return ret;
        }
        //求本步骤的相关配置及执行者

        String sql = "select    executorid ,  groupid ,  executoridscript,  "
                + "type_   ,   sameasguid ,  sameasexecutor,  sameasworkmate, sameasmasterleader,  sameasotherleader ,sameasparentleader,  "
                + "relativeguid,  relativegroup,  relativegrouplimitbm ,"
                + "  relativegrouplimitdw,   "
                + "  scriptrunonserver  nodescriptrunonserver "
                + "  from   oa_flow_node   where    guid  ='" + nodeGuid + "'  ";

        FF.log(sql);

        DataStore_2 dsNode = DataStoreFactory.newDataStore(con, sql);

        dsNode.retrieve();
        if (dsNode.getRowCount() == 0) {
            throw new Exception("无法检索出guid=" + nodeGuid + "的步骤的设置");
        }
        int currentGroupId = priorStepUserGroup;
        int ThisWorkID = workid;
        int unit = User.UserID2UnitID(priorStepUserId);
        String nextGuid = nodeGuid;
        String executoridScript = dsNode.getString(0, "executoridscript");
        // A non-empty executor script adds ids computed at run time; if the node wants it run on
        // the client (0) while the caller requires server execution, the method fails with an
        // explanatory exception.
        int nodescriptrunonserver = dsNode.getInt(0, "nodescriptrunonserver");
        String scriptUserList = "";
        if (!executoridScript.trim().equals("")) {
            if (nodescriptrunonserver == 0 && forceScriptRunOnServer) {
                throw new Exception("由于候选执行人需要使用脚本进行确定，并且被设置成在客户端运行，因此无法进行快速递交操作。");
            }
            IMFlow imf = new IMFlow();
            FlowScriptEngineOnServer fse = imf.getFSE(user, workid, ThisWorkGuid, executoridScript);
            // The script's getExecutor function runs on the server engine built for this user and
            // work; its comma-separated answer becomes space-separated ids appended after the
            // fixed executorid list.
            Object ret2 = fse.RunScript("getExecutor", new Object[0], 300);
            scriptUserList = (String) fse.toString(ret2);
            scriptUserList = FF.replaceAll(scriptUserList, ",", " ");
        }
        String executorid = dsNode.getString(0, "executorid") + "  " + scriptUserList;

        String groupid = dsNode.getString(0, "groupid");

        String sameasguid = dsNode.getString(0, "sameasguid");
        boolean sameasexecutor = dsNode.getInt(0, "sameasexecutor") == 1;
        boolean sameasworkmate = dsNode.getInt(0, "sameasworkmate") == 1;
        boolean sameasmasterleader = dsNode.getInt(0, "sameasmasterleader") == 1;
        boolean sameasotherleader = dsNode.getInt(0, "sameasotherleader") == 1;

        boolean sameasparentleader = dsNode.getInt(0, "sameasparentleader") == 1;
        boolean sameasparentmasterleader = dsNode.getInt(0, "sameasparentmasterleader") == 1;
        boolean sameasparentotherleader = dsNode.getInt(0, "sameasparentotherleader") == 1;

        boolean sameasdirectmasterleader = dsNode.getInt(0, "sameasdirectmasterleader") == 1;
        boolean sameasdirectotherleader = dsNode.getInt(0, "sameasdirectotherleader") == 1;

        String relativeGuid = dsNode.getString(0, "relativeguid");
        String relativeGroups = dsNode.getString(0, "relativegroup");
        boolean limitBM = dsNode.getInt(0, "relativegrouplimitbm") == 1;
        boolean limitDW = dsNode.getInt(0, "relativegrouplimitdw") == 1;

        StringTokenizer stk = new StringTokenizer(executorid, " ");
        int id = -1;
        int n = 0;

        //记录所有找到的userid
        ArrayList toList = new ArrayList();

        // Rule-based candidates are collected first, in this fixed order, each FlowUtil helper
        // adding into toList relative to the prior step's user unit and group.
        if (sameasexecutor) {
            FlowUtil.addSameAsExecutorToList(con, ThisWorkID, sameasguid, toList);
        }
        if (sameasworkmate) {
            FlowUtil.addSameAsWorkmateToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasmasterleader) {
            FlowUtil.addSameAsMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }

        if (sameasotherleader) {
            FlowUtil.addSameAsOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }
        //上级部门负责人
        if (sameasparentleader) {
            FlowUtil.addSameAsParentLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasparentmasterleader) {
            FlowUtil.addSameAsParentMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasparentotherleader) {
            FlowUtil.addSameAsParentOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }

        //直属上级人员
        if (sameasdirectmasterleader) {
            FlowUtil.addSameAsDirectMasterLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasdirectotherleader) {
            FlowUtil.addSameAsDirectOtherLeaderToList(con, unit, currentGroupId, ThisWorkID, sameasguid, toList);
        }

        // Relative-group members are added only when both a reference node and a group list are
        // set.
        if (!relativeGuid.equals("") && !relativeGroups.equals("")) {
            FlowUtil.addRelativeGroupUserToList(con, unit, ThisWorkID, relativeGuid, relativeGroups, limitBM, limitDW, toList);
        }

        //逐个添加人员
        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();
            if (t.equals("")) {
                continue;
            }
            try {
                // A non-numeric token becomes -1, and -1 is replaced by the work owner, -2 by the
                // calling user. Example: "12 -1 x" with owner 7 yields 12 then 7; the second 7 is
                // dropped as a duplicate.
                id = Integer.valueOf(t);
            } catch (Exception e) {
                id = -1;
            }

            if (id == -1) {
                id = ThisWorkOwner;
            }

            if (id == -2) {
                id = user.getId();
            }
            if (!toList.contains(new Integer(id))) {
                toList.add(new Integer(id));
            }
        }

        stk = new StringTokenizer(groupid, " ");
        DataStore_2 dsGroupUser = null;
        // The oa_myfriend query is built once and re-filtered per group id; group tokens must be
        // integers, as Integer.valueOf is not guarded here.
        if (stk.hasMoreElements()) {
            dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend ");
        }

        //逐个小组添加人员
        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();
            if (t.equals("")) {
                continue;
            }
            id = Integer.valueOf(t);
            dsGroupUser.retrieve(" group_id = " + id);
            for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
                id = dsGroupUser.getInt(k, "user_id");
                //辅助宏,可以指定执行人为自己
                if (id == -2) {
                    // A member id of -2 in a group is replaced by the calling user as well.
                    id = user.getId();
                }
                if (!toList.contains(new Integer(id))) {
                    toList.add(new Integer(id));
                }
            }
        }
        // Result order: rule-based users, then explicit ids, then group members, with no
        // duplicates and no filtering of inactive users.
        return toList;
    }

    /**
     * 求出下一步骤的候选执行人列表
     */
    public static ArrayList<Integer> getUserList(Connection con, String nextGuid, String executorid, int sameaslastcount,
            String groupid, String sameasguid, boolean sameasexecutor, boolean sameasworkmate, boolean sameasmasterleader,
            boolean sameasotherleader, boolean sameasparentleader, boolean sameasparentmasterleader, boolean sameasparentotherleader,
            boolean sameasdirectmasterleader, boolean sameasdirectotherleader, String relativeGuid, String relativeGroups, boolean limitBM,
            boolean limitDW, String dowhat, String comment, int needdays, String ThisFlowEndNodeGuid, User user, int ThisWorkID,
            int ThisWorkOwner) {
        String s = nextGuid;
        int id = -1;

        ArrayList<Integer> toList = new ArrayList();
        // The acting user's current group and unit anchor every relative rule below, unlike
        // theStepExecutorList, which uses the prior step's user.
        int currentGroupId = user.getCurrentGroupId(con);

        //加入与上次相同的执行人
        if (sameaslastcount > 0) {
            // A positive sameaslastcount first adds users through FlowUtil.addSameAsLastToList
            // using that count, this user and the target node.
            FlowUtil.addSameAsLastToList(con, sameaslastcount, user.getId(), nextGuid, toList);
        }

        //如果选中了和指定步骤相同的执行人，则加入到检索中
        if (sameasexecutor) {
            FlowUtil.addSameAsExecutorToList(con, ThisWorkID, sameasguid, toList);
        }
        if (sameasworkmate) {
            FlowUtil.addSameAsWorkmateToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasmasterleader) {
            FlowUtil.addSameAsMasterLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }

        if (sameasotherleader) {
            FlowUtil.addSameAsOtherLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }

        //上级部门负责人
        if (sameasparentleader) {
            FlowUtil.addSameAsParentLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasparentmasterleader) {
            FlowUtil.addSameAsParentMasterLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasparentotherleader) {
            FlowUtil.addSameAsParentOtherLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }

        //直属上级人员
        if (sameasdirectmasterleader) {
            FlowUtil.addSameAsDirectMasterLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }
        if (sameasdirectotherleader) {
            FlowUtil.addSameAsDirectOtherLeaderToList(con, user.getUnit(), currentGroupId, ThisWorkID, sameasguid, toList);
        }
        
        if (!relativeGuid.equals("") && !relativeGroups.equals("")) {
            FlowUtil.addRelativeGroupUserToList(con, user.getUnit(), ThisWorkID, relativeGuid, relativeGroups, limitBM, limitDW, toList);
        }


        StringTokenizer stk = new StringTokenizer(executorid, " ");


        //逐个添加人员
        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();
            if (t.equals("")) {
                continue;
            }
            try {
                id = Integer.valueOf(t);
            } catch (Exception e) {
                id = -1;
            }

            // Non-numeric or -1 tokens map to the work owner; unlike theStepExecutorList, -2 is
            // kept as is.
            if (id == -1) {
                id = ThisWorkOwner;
            }
            if (!toList.contains(new Integer(id))) {
                toList.add(new Integer(id));
            }
        }

        stk = new StringTokenizer(groupid, " ");
        DataStore_2 dsGroupUser = null;
        if (stk.hasMoreElements()) {
            // Group members are read only when active in news_user: freezed 0, oa 1 and state 1.
            dsGroupUser = DataStoreFactory.newDataStore(con, "select user_id from oa_myfriend  where exists (select news_user.id  from news_user where news_user.id=oa_myfriend.user_id and news_user.freezed=0 and oa=1 and news_user.state=1) ");
        }

        //逐个小组添加人员
        while (stk.hasMoreTokens()) {
            String t = stk.nextToken().trim();
            if (t.equals("")) {
                continue;
            }
            id = Integer.valueOf(t);
            dsGroupUser.retrieve(" group_id = " + id);
            for (int k = 0; k < dsGroupUser.getRowCount(); k++) {
                id = dsGroupUser.getInt(k, "user_id");
                if (!toList.contains(new Integer(id))) {
                    toList.add(new Integer(id));
                }
            }
        }

        // For any step other than the end node, each positive id whose user info shows state 0,
        // freezed 1 or oa 0 is removed; non-positive ids stay.
        if (!nextGuid.equals(ThisFlowEndNodeGuid)) {
            //确认被检测到的人员是允许显示在列表中的
            for (int i = toList.size() - 1; i >= 0; i--) {
                // The loop runs backwards, so removing by index does not skip the entry that
                // shifts into the freed position.
                id = toList.get(i);
                if (id > 0 && (User.getUserInfo(id, "state").equals("0") || User.getUserInfo(id, "freezed").equals("1") || User.getUserInfo(id, "oa").equals("0"))) {
                    toList.remove(i);
                }
            }
            return toList;
        }
        return toList;
    }
}
