/*
 * Handles batch deferral requests for workflow steps. Remote calls create or edit a request row in
 * oa_defer, count or list the pending process steps it would cover, delete it, and let the
 * assessing user approve or withdraw it. Approval runs defer, which selects steps through
 * buildQueryWhere, adds the request's days to each step's and its parent work's needdays,
 * recomputes ontime, extends needdayslog and links each step to the request with an
 * oa_mywork_defer row. Any other state runs undefer, which finds steps through those links,
 * subtracts the days and deletes the links. Each public call returns an XML-like string with an ok
 * element and either results or the exception message.
 */
package dalnerio.flow.jsprpc;

import IM.client.ChatApplet;
import IM.server.Server;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.engine.FE_DeferApplyPermit;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * 工作延期批量处理访问类
 */
public class FlowDeferManage extends RemoteScripting {
    /**
     * Set from the request by Delete, Assess and QueryDetail. undefer reads it for the name
     * written into needdayslog, so on this instance one of those must have run before undefer is
     * called; Assess does this itself.
     */
    private User user;

    /**
     * Has an empty body: calls to it have no effect.
     */
    public void log(String s) {
    }

    /**
     * Loads the request by id and rebuilds the filter that defer uses for a first approval. It
     * returns how many process rows match right now as <count>, which is how many steps approval
     * would touch at this moment. An id with no row gives ok false and the revoked message.
     */
    public String QueryCount(String id) {
        String ret = "";
        User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_defer  ");
            ds.retrieve("id=" + FF.String2Int(id));
            ds.setUpdateProperty("oa_defer", "id", "*", "id");
            int rc = ds.getRowCount();
            if (rc == 0) {
                throw new Exception("该申请已经被撤销了。");
            }
            int userid_apply = ds.getInt(0, "userid_from");
            int flowid = ds.getInt(0, "flowid");
            String nodeguid = ds.getString(0, "nodeguid");
            Date start = ds.getDate(0, "startdate");
            Date end = ds.getDate(0, "enddate");
            String sql = "select  count(*)  from oa_mywork_process  ";
            String where = buildQueryWhere(userid_apply, start, end, flowid, nodeguid);
            DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, sql);
            dsProcess.retrieve(where);
            // count(*) yields a single row, and column 0 holds the number.
            int n = dsProcess.getInt(0, 0);
            ret = "<ok>true</ok><id>" + id + "</id>";
            ret += "<count>" + n + "</count>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Creates or updates one oa_defer row from the form values in param. No row for id means a new
     * row with a fresh guid. Every param key that names a column is copied, then startdate and
     * enddate are rebuilt from date plus hour, the row is validated, saved and read back. The
     * assessor and the applicant are then told to refresh.
     */
    public String Edit(HashMap param) {
        User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            int id = getSafeInt(param, "id");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_defer ");
            ds.retrieve("id=" + id);
            String guid;
            if (ds.getRowCount() == 0) {
                ds.insertRow(0);
                guid = DataStoreFactory.newGUID();
                ds.setValue(0, "guid", guid);
            } else {
                guid = ds.getString(0, "guid");
            }
            ds.setUpdateProperty("oa_defer", "id", "*|~id", "id");
            Iterator it = param.keySet().iterator();
            while (it.hasNext()) {
                String col = (String) it.next();
                // Keys that are not columns, such as starthour and endhour, are skipped here and
                // only used below.
                if (ds.col2Index(col) < 0) continue;
                ds.setValue(0, col, param.get(col));
            }
            // All four keys must be present; a missing one throws inside the try, and the reply is
            // ok false with that exception's message.
            String startDate = param.get("startdate").toString();
            String endDate = param.get("enddate").toString();
            String startHour = param.get("starthour").toString();
            String endHour = param.get("endhour").toString();
            // Pads a one-digit hour, so starthour "9" becomes "09" and startdate ends in "
            // 09:00:00"; the start and end hours are always whole.
            if (startHour.length() == 1) {
                startHour = "0" + startHour;
            }
            if (endHour.length() == 1) {
                endHour = "0" + endHour;
            }
            startDate = startDate + " " + startHour + ":00:00";
            endDate = endDate + " " + endHour + ":00:00";
            ds.setValue(0, "startdate", startDate);
            ds.setValue(0, "enddate", endDate);
            // The checks run on the merged row, so an edit that omits flowid or userid_assess
            // still passes when the stored row already has them.
            if (ds.getInt(0, "flowid") == 0) {
                throw new Exception("请设置流程类型");
            }
            if (ds.getInt(0, "userid_assess") == 0) {
                throw new Exception("请设置向谁申请");
            }
            // Any change resets state to 0 (not yet assessed), so an edited request needs
            // assessing again.
            if (ds.isSaveNeeded()) {
                ds.setValue(0, "state", 0.0);
            }
            if (ds.update(true) == false) {
                throw new Exception(ds.getError().getMessage());
            }
            // A new row gets no id from this code, so the row is found again by the guid set
            // before saving; that is how the reply obtains the id.
            ds.retrieve("guid='" + quoteLiteral(guid) + "'");
            if (ds.getRowCount() != 1) {
                throw new Exception("数据无法取出");
            }
            // Argument order is assessor, then applicant, with the workflow refresh action.
            Server.SystemFeedbackAction(ds.getInt(0, "userid_assess"), ds.getInt(0, "userid_from"), ChatApplet.ACTION_RefreshWorkFlow);
            String ret = "<ok>true</ok>" + "<id>" + ds.getString(0, "id") + "</id>";
            return ret;
        } catch (Exception e) {
            return "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * Deletes the request only when the current user is its applicant. No matching row deletes
     * nothing, yet the reply is still ok true.
     */
    public String Delete(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            con.createStatement();
            FF.SafeExecute(con, " delete  from oa_defer  where userid_from=" + user.getId() + "  and  id=" + FF.String2Int(id));
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 审核批准，状态 0未审核 1赞成 -1 未赞成
     */
    public String Assess(String id_, String state_) {
        // Only the user stored in userid_assess may assess. The new state is set on the row, a
        // message for the applicant is built, and the row is saved. defer or undefer then runs on
        // the same connection, and a single commit covers all of it. Any exception rolls the
        // connection back and returns ok false.
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int state = FF.String2Int(state_);
        int id = FF.String2Int(id_);
        try {
            con = dbf.getConnection(1000);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_defer  ");
            ds.retrieve("id=" + id);
            ds.setUpdateProperty("oa_defer", "id", "*", "id");
            int rc = ds.getRowCount();
            int userid_apply = ds.getInt(0, "userid_from");
            if (rc == 0) {
                throw new Exception("该申请已经被撤销了。");
            }
            int userid_assess = ds.getInt(0, "userid_assess");
            if (userid_assess != user.getId()) {
                throw new Exception("你没有审批本申请的权限。");
            }

            int oldState = ds.getInt(0, "state");
            ds.setValue(0, "state", state);
            Date start = ds.getDate(0, "startdate");
            Date end = ds.getDate(0, "enddate");
            StringBuffer sb = new StringBuffer(1024);
            sb.append(User.UserID2FullName(userid_apply) + "申请在").append(FF.Get_yyyyMMdd_HHmm_FormatedDate(start)).append("到").append(FF.Get_yyyyMMdd_HHmm_FormatedDate(end)).append("这段时间内的");
            int flowid = ds.getInt(0, "flowid");
            String nodeguid = ds.getString(0, "nodeguid");
            // flowid -1 and nodeguid "-1" stand for all flow types and all nodes; buildQueryWhere
            // treats them the same way when filtering.
            if (flowid == -1) {
                sb.append("所有工作类型的所有处理");
            } else {
                sb.append(FlowUtil.getFlowName(con, flowid));
                if (!nodeguid.equals("-1")) {
                    sb.append("类型中的" + FlowUtil.GUID2NodeName(con, nodeguid));
                }
            }
            // Only four transitions get a word. Any other, such as 0 to 0 or 1 to 1, leaves t
            // empty, so the bold part of the message is blank.
            String t = "";
            if (oldState == 0 && state == 1) {
                t = "批准";
            }
            if (oldState == 0 && state == -1) {
                t = "拒绝";
            }
            if (oldState == 1 && state == -1) {
                t = "取消批准";
            }
            if (oldState == -1 && state == 1) {
                t = "重新批准";
            }
            sb.append("，延期" + ds.getInt(0, "deferdays") + "天处理。");
            sb.append("此申请被" + user.getShowName() + "在" + FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()));
            sb.append("<b><font color=red>" + t + "</font></b>");
            // Autocommit is turned off before the first write, so the request's new state and the
            // batch changes commit or roll back together.
            dbf.setAutoCommit(con, false);
            if (ds.update(true) == false) {
                throw new Exception(ds.getError().getMessage());
            }
            String moreTip = "";
            String why = ds.getString(0, "reason");
            int deferDays = ds.getInt(0, "deferdays");
            // State 1 defers every step that matches the request's filter (onlyProcessID 0). Any
            // other state undoes through the request's links. Rejecting a request that was never
            // approved finds no links and returns "".
            if (state == 1) {
                moreTip = defer(con, id, start, end, flowid, nodeguid, why, deferDays, userid_apply, userid_assess, 0);
            } else {
                moreTip = undefer(con, id, start, end, flowid, nodeguid, why, deferDays, userid_apply, userid_assess);
            }
            dbf.commit(con);
            // Notifications are sent only after commit; the second message carries the per-work
            // tips and is sent only when there is at least one.
            FE_Util.SendAlarmInfoAndMail(user.getId(), user.getName(), con, userid_apply, sb.toString(), "");
            if (moreTip.length() > 0) {
                FE_Util.SendAlarmInfoAndMail(user.getId(), user.getName(), con, userid_apply, moreTip, "");
            }
            Server.SystemFeedbackAction(userid_assess, userid_apply, ChatApplet.ACTION_RefreshWorkFlow);
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            dbf.rollback(con);
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Adds deferDays to pending steps and their works, records one link per step, and returns the
     * HTML tips joined together. A non-zero onlyProcessID targets that single process row; 0 uses
     * buildQueryWhere. Writes are buffered in three stores and saved at the end. The caller owns
     * the transaction.
     */
    public static String defer(Connection con, int deferID, Date start, Date end, int flowID, String nodeGuid, String why, int deferDays, int userIdApply, int useridAssess, int onlyProcessID) throws Exception {
        StringBuffer ret = new StringBuffer(1024);
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String sql = "select  id , guid, workid , flowid , nodeguid, executorid , commitdate , state ,rateddays , needdays,ontime ,realdays ,needdayslog  from oa_mywork_process  ";
        String where = " oa_mywork_process.id=" + onlyProcessID;
        if (onlyProcessID == 0) {
            where = buildQueryWhere(userIdApply, start, end, flowID, nodeGuid);
        }
        DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, sql);
        dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
        dsProcess.retrieve(where);
        // No matching step means nothing is written and the tips are empty.
        int n = dsProcess.getRowCount();
        if (n == 0) {
            return "";
        }
        DataStore_2 dsDefer = DataStoreFactory.newDataStore(con, "select * from oa_mywork_defer");
        dsDefer.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");

        DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select  id , state , subject ,  rateddays , needdays,ontime ,realdays  from oa_mywork ");
        dsWork.setUpdateProperty("oa_mywork", "id", "*|~id", "id");

        // All node names are loaded once, so buildTip can look them up by guid.
        DataStore_2 dsNode = DataStoreFactory.newDataStore(con, "select guid , name from oa_flow_node");
        dsNode.retrieve();

        // The leading -1 keeps the list valid even before ids are added: workids 5 and 7 give " id
        // in (-1,5,7)". A repeated workid simply appears twice.
        StringBuffer w = new StringBuffer();
        w.append(" id in (-1");
        for (int i = 0; i < n; i++) {
            int workid = dsProcess.getInt(i, "workid");
            w.append("," + workid);
        }
        w.append(")");
        dsWork.retrieve(w.toString());
        for (int i = 0; i < n; i++) {
            Thread.yield();
            int workid = dsProcess.getInt(i, "workid");
            int flowid = dsProcess.getInt(i, "flowid");
            String processguid = dsProcess.getString(i, "guid");
            String nodeguid = dsProcess.getString(i, "nodeguid");
            //创建延期记录
            createDeferRecord(con, dsDefer, deferID, flowid, workid, processguid, userIdApply, useridAssess, why, deferDays);


            //对process数据的修改
            int needdays = dsProcess.getInt(i, "needdays");
            // Example: needdays 3 and deferDays 2 give 5, and the log gains "…将工作日由3改为5".
            int oldNeedDays = needdays;
            int state = dsProcess.getInt(i, "state");
            needdays += deferDays;
            dsProcess.setValue(i, "needdays", needdays);

            ret.append(buildTip(workid, nodeguid, dsWork, dsNode, deferDays, deferID));

            //修改process的是否按时done
            int dodays = dsProcess.getInt(i, "realdays");
            // ontime is recomputed by FE_Util.WorkOnTimeTest from the new needdays and the days
            // actually spent.
            dsProcess.setValue(i, "ontime", FE_Util.WorkOnTimeTest(needdays, dodays));

            //记录延期log
            StringBuffer sb = new StringBuffer(dsProcess.getString(i, "needdayslog"));
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date())).append(User.UserID2FullName(userIdApply)).append("将工作日由");
            sb.append(oldNeedDays).append("改为").append(needdays);
            dsProcess.setValue(i, "needdayslog", sb.toString());

            //对主表工作的修改
            int fr = dsWork.find("  state==" + 1 + " &&  id==" + workid, 0, 99999);
            // Only work rows with state 1 are adjusted. Each matching step of the same work adds
            // deferDays again, so two steps of one work with deferDays 2 raise the work's needdays
            // by 4.
            if (fr >= 0) {
                int workNeedDays = dsWork.getInt(fr, "needdays");
                workNeedDays += deferDays;
                dsWork.setValue(fr, "needdays", workNeedDays);

                int workRealDays = dsWork.getInt(fr, "realdays");
                int workOntime = FE_Util.WorkOnTimeTest(workNeedDays, workRealDays);
                dsWork.setValue(fr, "ontime", workOntime);
            }
        }
        // Saved in the order process, links, works. The first failure throws with a labelled
        // message and leaves the rollback to the caller.
        if (dsProcess.update(true) == false) {
            throw new Exception("保存受理信息时发生意外：" + dsProcess.getError().getMessage());
        }
        if (dsDefer.update(true) == false) {
            throw new Exception("保存延期记录信息时发生意外：" + dsDefer.getError().getMessage());
        }
        if (dsWork.update(true) == false) {
            throw new Exception("保存工作主记录状态时发生意外：" + dsWork.getError().getMessage());
        }
        return ret.toString();
    }

    /**
     * Matches steps that are not the first step of a work (isfirst=0), still at state 0, executed
     * by the applicant, and committed within start and end inclusive; both bounds use the pattern
     * "yyyy.MM.dd HH:mm:ss". A flowID of 0 or below means any flow, and nodeGuid "-1" or "" means
     * any node. QueryCount, defer and QueryDetail type "0" all use it, so they agree on the same
     * set of steps.
     */
    public static String buildQueryWhere(int userIdApply, Date start, Date end, int flowID, String nodeGuid) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String where = " oa_mywork_process.isfirst=0 and  oa_mywork_process.state=0 and oa_mywork_process.executorid=" + userIdApply;
        where = FF.appendWhere(where, " oa_mywork_process.commitdate>='" + SDF.format(start) + "' and oa_mywork_process.commitdate<='" + SDF.format(end) + "' ", "and");
        if (flowID > 0) {
            where = FF.appendWhere(where, " oa_mywork_process.flowid=" + flowID, "and");
        }
        if (!nodeGuid.equals("-1") && !nodeGuid.equals("")) {
            where = FF.appendWhere(where, " oa_mywork_process.nodeguid='" + quoteLiteral(nodeGuid) + "'", "and");
        }
        return where;
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal, so a'b becomes a''b; null gives
     * "".
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("'", "''");
    }

    /**
     * Builds one applicant-facing HTML paragraph. It links the work's subject when the work row
     * was loaded, adds the node name when the guid is known, then links the request and states the
     * days gained.
     */
    private static String buildTip(int workid, String nodeguid, DataStore_2 dsWork, DataStore_2 dsNode, int deferDays, int deferID) {
        StringBuffer sb = new StringBuffer();
        int fr = dsWork.find("id==" + workid, 0, 99999);
        if (fr >= 0) {
            sb.append("对于工作[ <a  target='_blank' href='flow_step.jsp?id=" + workid + "&toolbar=0&action=view'>" + dsWork.getString(fr, "subject") + "</a>]，");
        }
        fr = dsNode.find(" guid==\"" + nodeguid + "\"", 0, 99999);
        if (fr >= 0) {
            sb.append("您参与了：<font color=green>").append(dsNode.getString(fr, "name")).append("</font>，");
        }
        sb.append("由于您做了<a href='flow_defer_edit.jsp?id=" + deferID + "&action=view'   target='_blank' title='点击这里查看该延期申请'>批量延期申请</a>，所以您获得了").append(deferDays).append("个工作日的延期");
        sb.append("<br><br>");
        return sb.toString();
    }

    /**
     * Same layout as buildTip, but it says the approval was withdrawn and the days were deducted.
     */
    private String buildUndeferTip(int workid, String nodeguid, DataStore_2 dsWork, DataStore_2 dsNode, int deferDays, int deferID) {
        StringBuffer sb = new StringBuffer();
        int fr = dsWork.find("id==" + workid, 0, 99999);
        if (fr >= 0) {
            sb.append("对于工作[ <a  target='_blank' href='flow_step.jsp?id=" + workid + "&toolbar=0&action=view'>" + dsWork.getString(fr, "subject") + "</a>]，");
        }
        fr = dsNode.find(" guid==\"" + nodeguid + "\"", 0, 99999);
        if (fr >= 0) {
            sb.append("您参与了：<font color=green>").append(dsNode.getString(fr, "name")).append("</font>，");
        }
        sb.append("由于您做的<a href='flow_defer_edit.jsp?id=" + deferID + "&action=view'   target='_blank' title='点击这里查看该延期申请'>批量延期申请</a>在被批准后又被取消了批准，所以您获得的").append(deferDays).append("个工作日的延期被扣除。");
        sb.append("<br><br>");
        return sb.toString();
    }

    /**
     * Buffers one link row at the top of ds with state 1.0 and both dates set to now. applyid ties
     * it to the oa_defer id, which undefer and QueryDetail type "1" rely on. Nothing is saved
     * until defer updates ds. defer ignores the summary string it returns.
     */
    private static String createDeferRecord(Connection con, DataStore_2 ds, int applyID, int flowid, int workid, String processguid, int useridApply, int useridAssess, String why, int deferdays) {
        int row = ds.insertRow(0);
        ds.setValue(row, "flowid", flowid);
        ds.setValue(row, "workid", workid);
        ds.setValue(row, "process_guid", processguid);
        ds.setValue(row, "applydate", new Date());
        ds.setValue(row, "assessdate", new Date());
        ds.setValue(row, "userid_from", useridApply);
        ds.setValue(row, "userid_to", useridAssess);
        ds.setValue(row, "reason", why);
        ds.setValue(row, "state", 1.0);
        ds.setValue(row, "applyid", applyID);
        ds.setValue(row, "deferdays", deferdays);
        String ret = FE_DeferApplyPermit.createDeferSummary(ds, row, con);
        return ret;
    }

    /**
     * Reverses an earlier defer. Steps are found through this request's link rows rather than the
     * date filter, so steps whose state changed since approval are still reverted. It needs the
     * user field to be set.
     */
    public String undefer(Connection con, int deferID, Date start, Date end, int flowID, String nodeGuid, String why, int deferDays, int userIdApply, int useridAssess) throws Exception {
        StringBuffer ret = new StringBuffer(1024);
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String sql = "select  id , guid, workid , flowid , nodeguid, executorid , commitdate , state ,rateddays , needdays,ontime ,realdays ,needdayslog  from oa_mywork_process  ";
        String where = "  guid in ( select process_guid from oa_mywork_defer where applyid=" + deferID + ")";
        DataStore_2 dsProcess = DataStoreFactory.newDataStore(con, sql);
        dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
        dsProcess.retrieve(where);
        int n = dsProcess.getRowCount();
        if (n == 0) {
            return "";
        }
        DataStore_2 dsDefer = DataStoreFactory.newDataStore(con, "select * from oa_mywork_defer");
        dsDefer.setUpdateProperty("oa_mywork_defer", "id", "*|~id", "id");
        // Loads every link of this request; each link is deleted below whether or not its step
        // still exists.
        dsDefer.retrieve("applyid=" + deferID);

        DataStore_2 dsNode = DataStoreFactory.newDataStore(con, "select guid , name from oa_flow_node");
        dsNode.retrieve();

        DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select  id , state , subject ,  rateddays ,  needdays,ontime ,realdays  from oa_mywork ");
        dsWork.setUpdateProperty("oa_mywork", "id", "*|~id", "id");

        StringBuffer w = new StringBuffer();
        w.append(" id in (-1");
        for (int i = 0; i < n; i++) {
            int workid = dsProcess.getInt(i, "workid");
            w.append("," + workid);
        }
        w.append(")");
        dsWork.retrieve(w.toString());

        // Walks backwards because deleteRow removes row i, and going from the end keeps the
        // indexes of the rows not yet visited unchanged.
        for (int i = dsDefer.getRowCount() - 1; i >= 0; i--)
        {
            Thread.yield();
            String processguid = dsDefer.getString(i, "process_guid");
            dsDefer.deleteRow(i);
            int fr = dsProcess.find(" guid==\"" + processguid + "\"", 0, 99999);
            if (fr >= 0) {
                int workid = dsProcess.getInt(fr, "workid");
                String nodeguid = dsProcess.getString(fr, "nodeguid");

                //对对应的工作项数据修改
                int needdays = dsProcess.getInt(fr, "needdays");
                int oldNeedDays = needdays;
                int state = dsProcess.getInt(fr, "state");
                // Example: needdays 5 and deferDays 2 give 3.
                needdays -= deferDays;
                dsProcess.setValue(fr, "needdays", needdays);

                ret.append(buildUndeferTip(workid, nodeguid, dsWork, dsNode, deferDays, deferID));

                //修改process的是否按时done
                int dodays = dsProcess.getInt(fr, "realdays");
                dsProcess.setValue(fr, "ontime", FE_Util.WorkOnTimeTest(needdays, dodays));

                //记录延期log
                StringBuffer sb = new StringBuffer(dsProcess.getString(fr, "needdayslog"));
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                // Here the log names the current user, the assessor; defer names the applicant.
                sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date())).append(user.getShowName()).append("将工作日由");
                sb.append(oldNeedDays).append("改为").append(needdays);
                dsProcess.setValue(fr, "needdayslog", sb.toString());

                //对主表工作的修改
                fr = dsWork.find("  state==" + 1 + " &&  id==" + workid, 0, 99999);
                // As in defer, only works with state 1 change, and each linked step of the same
                // work subtracts deferDays again.
                if (fr >= 0) {
                    int workNeedDays = dsWork.getInt(fr, "needdays");
                    workNeedDays -= deferDays;
                    dsWork.setValue(fr, "needdays", workNeedDays);

                    int workRealDays = dsWork.getInt(fr, "realdays");
                    int workOntime = FE_Util.WorkOnTimeTest(workNeedDays, workRealDays);
                    dsWork.setValue(fr, "ontime", workOntime);
                }
            }
        }
        if (dsProcess.update(true) == false) {
            throw new Exception("保存受理信息时发生意外：" + dsProcess.getError().getMessage());
        }
        if (dsDefer.update(true) == false) {
            throw new Exception("保存延期记录信息时发生意外：" + dsDefer.getError().getMessage());
        }
        if (dsWork.update(true) == false) {
            throw new Exception("保存工作主记录状态时发生意外：" + dsWork.getError().getMessage());
        }
        return ret.toString();
    }

    /**
     * Lists work subjects with node names as escaped HTML. Type "0" lists the steps approval would
     * cover now. Type "1" lists the steps already linked to this request. The reply shows "暂无"
     * when there are none, or a count line followed by one link per step.
     */
    public String QueryDetail(String applyID, String type) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_defer  ");
            ds.retrieve("id=" + FF.String2Int(applyID));
            if (ds.getRowCount() == 0) {
                throw new Exception("该申请不存在了。");
            }
            int userIdApply = ds.getInt(0, "userid_from");
            int flowID = ds.getInt(0, "flowid");
            String nodeGuid = ds.getString(0, "nodeguid");
            Date start = ds.getDate(0, "startdate");
            Date end = ds.getDate(0, "enddate");
            String where = "";
            if (type.equals("0")) {
                where = buildQueryWhere(userIdApply, start, end, flowID, nodeGuid);
            }
            if (type.equals("1")) {
                where = " oa_mywork_process.guid in ( select process_guid from oa_mywork_defer where applyid=" + FF.String2Int(applyID) + ")";
            }
            DataStore_2 dsWork = DataStoreFactory.newDataStore(con, "select  a.id , a.subject  ,c.name  from oa_mywork a , oa_mywork_process     ,  oa_flow_node  c   where  a.id=oa_mywork_process.workid  and oa_mywork_process.nodeguid=c.guid   ");
            dsWork.retrieve(where);

            StringBuffer html = new StringBuffer();
            int n = dsWork.getRowCount();
            if (n == 0) {
                html.append("暂无");
            } else {
                html.append("共 " + n + " 项<br>");
            }
            for (int i = 0; i < n; i++) {
                html.append("<img src='image/bullet.gif' align='absmiddle'>");
                html.append("<a target='_blank'  href='flow_step.jsp?id=" + dsWork.getInt(i, "id") + "&toolbar=0&action=view'>");
                html.append(dsWork.getString(i, "subject"));
                html.append("中的：");
                html.append(dsWork.getString(i, "name"));
                html.append("</a><br>");
            }
            // The return inside try still runs the finally block, so the connection is released on
            // success too.
            ret = "<ok>true</ok><id>" + applyID + "</id><html>" + Escape.escape(html.toString()) + "</html>";
            return ret;
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
}
