/*
 * Builds one page of a user's workflow task list for a JSP page, chosen by an action such as
 * drafts, to-do, to-receive or finished work, and exposes the results as public fields. Init reads
 * the request parameters and loads per-template extra-column settings from a JSON file. It then
 * assembles a SELECT list and hands it to GetSQL for the FROM/WHERE part of that action.
 * BuildWhere, the node/group limits and buildCondition add filters, and getOrderBy supplies the
 * ordering. The page of rows is fetched, or, for an Excel export, only the encoded SQL is kept.
 * Title, toolbar flags and paging values are filled from the same action.
 */
package dalnerio.flow.jstl;

import IM.client.FlowConst;
import IM.util.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowDraftjstl
{

    /**
     * Resets every output field and then runs Init with no action override, so the action comes
     * from the request's "action" parameter or defaults to Action_MyDraft; CountPerPage must be 50
     * here because Init uses it as the fallback for "countperpage".
     */
    public FlowDraftjstl(HttpServletRequest req)
    {
        PageNo = 1;
        PageCount = 1;
        CountPerPage = 50;
        su = 0;
        dataScript = "";
        toExcelSQL = "";
        limitNodeGuid = "";
        limitNodeName = "";
        limitFlowId = 0;
        limitFromGroupID = 0;
        templateid = 0;
        needPG = false;
        condition = "";
        ToolEdit = false;
        ToolView = false;
        ToolDelete = false;
        ToolCommit = false;
        ToolQuicken = false;
        ToolBlindCommit = false;
        ToolBlindRollback = false;
        ToolPostil = false;
        ToolRelayReceive = false;
        ToolReceive = false;
        ToolReceiveOne = false;
        ToolRelayReceiveAll = false;
        ToolReceiveAll = false;
        ToolDelegateApply = false;
        ToolQueryMobile = false;
        ToolDeferApply = false;
        grid_css = "";
        grid_columnCount = 0;
        grid_columnWidth = "";
        grid_title = "";
        grid_moreColumn = "";
        grid_join = "";
        Init(req, null);
    }

    /**
     * Same reset as the one-argument constructor, but a non-null action_ replaces whatever
     * "action" the request carries.
     */
    public FlowDraftjstl(HttpServletRequest req, String action_)
    {
        PageNo = 1;
        PageCount = 1;
        CountPerPage = 50;
        su = 0;
        dataScript = "";
        toExcelSQL = "";
        limitNodeGuid = "";
        limitNodeName = "";
        limitFlowId = 0;
        limitFromGroupID = 0;
        templateid = 0;
        needPG = false;
        condition = "";
        ToolEdit = false;
        ToolView = false;
        ToolDelete = false;
        ToolCommit = false;
        ToolQuicken = false;
        ToolBlindCommit = false;
        ToolBlindRollback = false;
        ToolPostil = false;
        ToolRelayReceive = false;
        ToolReceive = false;
        ToolReceiveOne = false;
        ToolRelayReceiveAll = false;
        ToolReceiveAll = false;
        ToolDelegateApply = false;
        ToolQueryMobile = false;
        ToolDeferApply = false;
        grid_css = "";
        grid_columnCount = 0;
        grid_columnWidth = "";
        grid_title = "";
        grid_moreColumn = "";
        grid_join = "";
        Init(req, action_);
    }

    /**
     * Does all of the work in one pass over one pooled connection, which the finally block
     * releases on every path, including the early Excel return; any exception is only logged, so
     * fields set before the failure keep their values and later ones keep the constructor
     * defaults.
     */
    public void Init(HttpServletRequest req, String action_)
    {
        request = req;
        user = User.getUserFromRequest(req);
        key = FF.GetStringFromRequest(req, "key", "");
        toExcel = FF.GetIntFromRequest(req, "toexcel", 0);
        // -1 marks "not supplied" so that the next check can substitute the logged-in user's id;
        // su is the user whose lists are queried.
        su = FF.GetIntFromRequest(req, "su", -1);
        limitNodeGuid = FF.GetStringFromRequest(req, "nodeguid", "");
        limitFlowId = FF.GetIntFromRequest(req, "flowid", 0);
        limitFromGroupID = FF.GetIntFromRequest(req, "fromgroupid", 0);
        templateid = FF.GetIntFromRequest(req, "templateid", 0);
        condition = FF.GetStringFromRequest(req, "condition", "");
        CountPerPage = FF.GetIntFromRequest(req, "countperpage", CountPerPage);
        if(su == -1)
            su = user.getId();
        String imWhere = Escape.unescape(FF.GetStringFromRequest(req, "imwhere", ""));
        if(imWhere.length() > 0)
            imWhere = (new StringBuilder(" and ")).append(imWhere).toString();
        action = FF.GetStringFromRequest(req, "action", FlowConst.Action_MyDraft);
        if(action_ != null)
            action = action_;
        PageNo = FF.GetIntFromRequest(req, "page", 1);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try
        {
            con = dbf.getConnection();
            Title = Action2Title(action, con);
            limitNodeName = FlowUtil.GUID2NodeName(con, limitNodeGuid);
            // With no explicit template, the template is looked up from the flow id; with flowid
            // also absent it is looked up for flow 0.
            if(templateid == 0)
                templateid = FlowUtil.getTemplateIDOfFlow(con, limitFlowId);
            // The per-template file morecolumnshowinflowlist.json supplies extra grid columns; an
            // empty read or a parse failure falls back to the inline default, which has no extra
            // columns, no join and four default widths.
            String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), (new StringBuilder()).append(templateid).toString(), MyFile.FORM);
            String workflowlistConfigSource = FF.ReadFile((new StringBuilder(String.valueOf(path))).append("/morecolumnshowinflowlist.json").toString());
            String defaultConfigSource = "{\"columns\":[],\"join\":\"\" , \"defaultColumnWidth\":[330,90,250,55]}";
            if(workflowlistConfigSource.equals(""))
                workflowlistConfigSource = defaultConfigSource;
            JSONObject workflowlistConfig;
            JSONArray ja;
            try
            {
                workflowlistConfig = new JSONObject(workflowlistConfigSource);
            }
            catch(Exception e)
            {
                workflowlistConfig = new JSONObject(defaultConfigSource);
            }
            // grid_css is cleared, but the other grid_* strings start from the constructor's empty
            // values and are built up by the loop below.
            grid_css = "";
            ja = null;
            try
            {
                ja = workflowlistConfig.getJSONArray("columns");
            }
            catch(Exception e)
            {
                ja = new JSONArray();
            }
            // The configured column count is saved before the loop because the default columns are
            // numbered after it in the CSS class names.
            grid_columnCount = ja.length();
            // Each configured column adds its width, a CSS rule, a quoted title and its SQL column
            // name, each followed by a trailing comma; e.g. widths "120px" and "80px" give
            // grid_columnWidth "120px,80px," and rules .active-column-0 and .active-column-1.
            for(int ji = 0; ji < ja.length(); ji++)
            {
                JSONObject jCol = ja.getJSONObject(ji);
                grid_columnWidth = (new StringBuilder(String.valueOf(grid_columnWidth))).append(jCol.getString("width", "")).append(",").toString();
                grid_css = (new StringBuilder(String.valueOf(grid_css))).append(".active-column-").append(ji).append(" {width:  ").append(jCol.getString("width", "")).append(";}\r\n").toString();
                grid_title = (new StringBuilder(String.valueOf(grid_title))).append("\"").append(jCol.getString("title", "")).append("\",").toString();
                grid_moreColumn = (new StringBuilder(String.valueOf(grid_moreColumn))).append(jCol.getString("name", "")).append(",").toString();
            }

            // The join text is padded with spaces on both sides because GetSQL splices it straight
            // after "FROM oa_mywork".
            grid_join = (new StringBuilder(" ")).append(workflowlistConfig.getString("join", "")).append(" ").toString();
            try
            {
                ja = workflowlistConfig.getJSONArray("defaultColumnWidth");
            }
            catch(Exception e)
            {
                ja = new JSONArray("{[330,90,250,55]}");
            }
            // the default columns follow the configured extra columns
            for(int ji = 0; ji < ja.length(); ji++)
            {
                grid_css = (new StringBuilder(String.valueOf(grid_css))).append(".active-column-").append(grid_columnCount + ji).append(" {width:  ").append(ja.getInt(ji)).append("px;}\r\n").toString();
                grid_columnWidth = (new StringBuilder(String.valueOf(grid_columnWidth))).append(ja.getInt(ji)).append(",").toString();
            }

            // The configured extra columns come first, each already ending in a comma, so the
            // fixed oa_mywork columns follow them; c_rq is an empty placeholder filled later from
            // rq.
            String DISTINCT = "distinct";
            // rq is the last process date, or the creation date when that is null, and both the
            // MM-dd display column and the ordering use it.
            String sql0 = (new StringBuilder("SELECT   ")).append(DISTINCT).append(" ").append(grid_moreColumn).append("  oa_mywork.subject, ").append("oa_mywork.flowname ,  ").append("  oa_mywork.lasttip ,   ").append(" ''  as c_rq ,   ").append(" oa_mywork.id  ,   ").append(DBFunction.dbf_isnull(con)).append("( oa_mywork.lastprocessdate, oa_mywork.rq) as rq,").append(" oa_mywork.flowid, ").append("oa_mywork.userid , ").append("oa_mywork.state , ").append("oa_mywork.querymobile ,").append("oa_mywork.level_ , ").append("oa_mywork.quickenreason  ").toString();
            // Actions that join a detail table also select that row's id (passid, processid or
            // deferid), so the page can act on the specific pass, process step or deferral rather
            // than on the work item.
            if(action.equals(FlowConst.Action_ToReceive))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,  oa_mywork_pass.id  as passid  ").toString();
            if(action.equals(FlowConst.Action_IUntreaded))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,  oa_mywork_pass.id as  passid   ").toString();
            if(action.equals(FlowConst.Action_ToDo))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,   oa_mywork_process.id  as processid ,   oa_mywork_process.thirddata  as process_thirddata  ").toString();
            if(action.equals(FlowConst.Action_MyDraft))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,   oa_mywork_process.id  as  processid  ").toString();
            if(action.equals(FlowConst.Action_DeferApply))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,  oa_mywork_defer.id as  deferid   ").toString();
            if(action.equals(FlowConst.Action_MyDeferApply))
                sql0 = (new StringBuilder(String.valueOf(sql0))).append(" ,  oa_mywork_defer.id  as deferid   ").toString();
            System_BaseInfo gInfo = System_BaseInfo.getInstance(req);
            // GetSQL returns the select list with the FROM and WHERE for this action, so every
            // filter added afterwards is appended with a leading "and".
            String sql = GetSQL(gInfo, con, action, sql0, su, imWhere, grid_join);
            // noFlow is false here, so the keyword search also matches the flow name.
            String where = BuildWhere(con, key, action, false);
            String moreWhere = "";
            // A node limit applies only to the to-do list, whose query joins oa_mywork_process;
            // the node's parameter string also decides needPG, which stays false for every other
            // case.
            if(action.equals(FlowConst.Action_ToDo) && !limitNodeGuid.equals(""))
            {
                String t = FlowUtil.NodeGuid2NodePG(con, limitNodeGuid);
                ZDataParser zdp = new ZDataParser(Escape.unescape(t));
                needPG = zdp.get("@need", "no").equals("yes");
                // The node guid is put inside a quoted SQL literal, so single quotes in it are
                // doubled first.
                moreWhere = (new StringBuilder("  oa_mywork_process.nodeguid='")).append(limitNodeGuid.replace("'", "''")).append("'").toString();
            } else
            {
                moreWhere = "";
            }
            // Keeps only work where a pass from a member of the given group led to this process
            // step, matched on both the work id and the target process guid.
            if(limitFromGroupID > 0)
                moreWhere = FF.appendWhere(moreWhere, (new StringBuilder(" exists (select oa_mywork_pass.id  from oa_mywork_pass , news_user    where oa_mywork_pass.userid_from = news_user.id and   news_user.groupid= ")).append(limitFromGroupID).append(" and ").append(" oa_mywork_pass.workid= oa_mywork_process.workid and").append(" oa_mywork_pass.process_guid_to = oa_mywork_process.guid  ) ").toString(), "and");
            where = FF.appendWhere(where, moreWhere, "and");
            // For an advanced condition, the flow is looked up from the limited node's guid rather
            // than from the flowid parameter, and the work items are restricted to rows of that
            // template's master table whose gguid matches oa_mywork.guid.
            if(!condition.equals(""))
            {
                int flowid = FF.GetIntFromSQL(con, (new StringBuilder("select flowid from oa_flow_node where guid='")).append(limitNodeGuid.replace("'", "''")).append("'").toString());
                int template_id = FlowUtil.getTemplateIDOfFlow(con, flowid);
                String tableName = FlowUtil.getTemplateMasteTable(req, (new StringBuilder()).append(template_id).toString(), "form", user.getUnit());
                // The data store over the master table is only used so that buildCondition can
                // turn column/operator/value triples into SQL for that table.
                DataStore_2 tds = DataStoreFactory.newDataStore(con, (new StringBuilder("select * from ")).append(tableName).toString());
                String conditionWhere = buildCondition(tds, condition);
                where = FF.appendWhere(where, (new StringBuilder(" oa_mywork.guid in ( select gguid from ")).append(tableName).append(" where ").append(conditionWhere).append(") ").toString(), "and");
                FF.log(where);
            }
            // All filters are wrapped in one pair of parentheses so that any "or" inside them
            // cannot escape past the action's own WHERE conditions.
            if(where.length() > 0)
                sql = (new StringBuilder(String.valueOf(sql))).append(" and  (").append(where).append(")").toString();
            sql = (new StringBuilder(String.valueOf(sql))).append(getOrderBy(action, con)).toString();
            // For an Excel export nothing is queried: the final SQL and the column names, titles
            // and widths are Base32-encoded for the export request and the method returns, leaving
            // the paging and data fields at their defaults.
            if(toExcel == 1)
            {
                toExcelSQL = Base32Coder.encode(sql.getBytes());
                grid_moreColumn = Base32Coder.encode(grid_moreColumn.getBytes());
                grid_title = Base32Coder.encode(grid_title.getBytes());
                grid_columnWidth = Base32Coder.encode(grid_columnWidth.getBytes());
                return;
            }
            FF.log(sql);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            // Skips the rows of earlier pages and retrieves at most one page; e.g. page 3 with 50
            // per page skips 100 rows.
            int pc = CountPerPage;
            ds.ignoreTopRow((PageNo - 1) * pc);
            ds.setOnceRetrieveCount(pc);
            ds.retrieve();
            // Ceiling division of the total row count: 120 rows at 50 per page gives (119)/50+1 =
            // 3 pages, and 0 rows gives (-1)/50+1 = 1, so PageCount is at least 1 whenever the row
            // count is zero or more.
            PageCount = (ds.getDBRowCount() - 1) / pc + 1;
            // A page number past the end is clamped to the last page and fetched again; e.g. page
            // 5 of 3 refetches after skipping 100 rows.
            if(PageNo > PageCount)
            {
                PageNo = PageCount;
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.retrieve();
            }
            // Fills the c_rq placeholder on each fetched row with rq formatted as month and day.
            for(int i = 0; i < ds.getRowCount(); i++)
            {
                Object v = ds.getValue(i, "rq");
                String s = FF.Get_MMdd_FormatedDate(v);
                ds.setValue(i, "c_rq", s);
            }

            RowCount = ds.getRowCount();
            dbRowCount = ds.getDBRowCount();
            // The same fetched page is exposed both as a script string and as the raw row list in
            // info.
            dataScript = FF.BuildDataScript(ds);
            info = ds.getData();
            String func = "  gotopage ";
            NavigateHTML = FF.BuildPageNavigateHTML2(PageNo, pc, PageCount, func);
            // The toolbar is built last, after su is final, because the receive tools compare su
            // with the logged-in user.
            ToolbarHTML = BuildToolbarHTML(con, action);
        }
        catch(Exception e)
        {
            FF.log(e.getMessage());
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }

    /**
     * The condition is an escaped parameter string holding "rowcount" and, for each row i, the
     * keys r{i}c0 to r{i}c3 (column, operator, value, logic); each row's SQL is built by the data
     * store. The logic of row i is used to join row i+1, and the first row uses "and". For
     * example, with two rows where row 0 has logic "or", the result joins row 0 and row 1 with
     * "or", and the last row's logic is never read.
     */
    public static String buildCondition(DataStore_2 ds, String condition)
    {
        String where = "";
        condition = Escape.unescape(condition);
        ZDataParser zdp = new ZDataParser(condition);
        int count = zdp.get("rowcount", 0);
        String priorLogic = "and";
        for(int i = 0; i < count; i++)
        {
            String col = zdp.get((new StringBuilder("r")).append(i).append("c0").toString(), "");
            String op = zdp.get((new StringBuilder("r")).append(i).append("c1").toString(), "");
            String value = zdp.get((new StringBuilder("r")).append(i).append("c2").toString(), "");
            String logic = zdp.get((new StringBuilder("r")).append(i).append("c3").toString(), "");
            String w = ds.assembleRetrieve(col, op, value);
            where = FF.appendWhere(where, w, priorLogic);
            priorLogic = logic;
        }

        return where;
    }

    /**
     * Most lists sort by the level_ column first and then by newest activity; the finished-by-me,
     * done-and-ended and postil lists sort only by newest activity, using the same
     * lastprocessdate-or-rq expression as the rq column.
     */
    public String getOrderBy(String action, Connection con)
    {
        String ret1 = (new StringBuilder("   order by oa_mywork.level_ desc , ")).append(DBFunction.dbf_isnull(con)).append("(oa_mywork.lastprocessdate, oa_mywork.rq) desc").toString();
        String ret2 = (new StringBuilder("   order by ")).append(DBFunction.dbf_isnull(con)).append("(oa_mywork.lastprocessdate, oa_mywork.rq) desc").toString();
        if(action.equals(FlowConst.Action_MyEnd))
            return ret2;
        if(action.equals(FlowConst.Action_DoneEnd))
            return ret2;
        if(action.equals(FlowConst.Action_Postil))
            return ret2;
        else
            return ret1;
    }

    /**
     * The keyword has quotes doubled and is trimmed, then used in LIKE '%key%' matches on
     * searchkeys, subject and content, plus flowname when noFlow is false; an empty keyword gives
     * an empty string, so no filter is added.
     */
    public String BuildWhere(Connection con, String key, String action, boolean noFlow)
    {
        key = key.trim().replace("'", "''");
        String ret = "";
        String t = "";
        try
        {
            // A keyword that is a plain integer also matches the work id: "42" passes, while "042"
            // fails because Integer prints it as "42", and non-numbers or an empty key throw and
            // are ignored.
            if((new Integer(key)).toString().equals(key))
                t = (new StringBuilder("  oa_mywork.id=")).append(key).append(" or  ").toString();
        }
        catch(Exception e) { }
        if(key.length() > 0)
            if(noFlow)
                ret = FF.appendWhere(ret, (new StringBuilder(" (  ")).append(t).append("oa_mywork.searchkeys like '%").append(key).append("%' or oa_mywork.subject like '%").append(key).append("%'  or oa_mywork.content  like '%").append(key).append("%'    )  ").toString(), "and");
            else
                ret = FF.appendWhere(ret, (new StringBuilder(" (  ")).append(t).append(" oa_mywork.searchkeys  like '%").append(key).append("%'  or   oa_mywork.subject  like '%").append(key).append("%'  or oa_mywork.content  like '%").append(key).append("%'  or   oa_mywork.flowname  like '%").append(key).append("%'   )  ").toString(), "and");
        return ret;
    }

    /**
     * Toolbar content is chosen per action, and what the shown AddTool methods record is the Tool*
     * boolean fields read by the page. Draft lists get edit, delete, commit, blind commit and
     * defer. The to-do family, done-doing and participate get commit, blind commit, quicken, blind
     * rollback and defer. Every action except ToReceive also gets view. Several groups can apply
     * to one action, as with DoneDoing, and setting a flag twice is harmless.
     */
    public String BuildToolbarHTML(Connection con, String action)
    {
        StringBuffer sb = new StringBuffer(1024);
        if(action.equals(FlowConst.Action_MyDraft))
        {
            AddToolEdit(sb);
            AddToolDelete(sb);
            AddToolCommit(sb);
            AddToolBlindCommit(sb);
            AddToolDeferApply(sb);
        }
        if(action.equals(FlowConst.Action_ToDo) || action.equals(FlowConst.Action_ToDo_normal) || action.equals(FlowConst.Action_ToDo_onlyim) || action.equals(FlowConst.Action_ToDo_tf2006list) || action.equals(FlowConst.Action_DoneDoing) || action.equals(FlowConst.Action_participate))
        {
            AddToolCommit(sb);
            AddToolBlindCommit(sb);
            AddToolQuicken(sb);
            AddToolBlindRollback(sb);
            AddToolDeferApply(sb);
        }
        if(action.equals(FlowConst.Action_MyFlowing))
            AddToolCommit(sb);
        if(action.equals(FlowConst.Action_Postil))
            AddToolPostil(sb);
        if(action.equals(FlowConst.Action_ToReceive))
        {
            AddToolReceive(sb);
            AddToolReceiveAll(sb);
        }
        if(action.equals(FlowConst.Action_DelegateApply))
            AddToolDelegateApply(sb);
        if(action.equals(FlowConst.Action_MyFlowing) || action.equals(FlowConst.Action_DoneDoing))
        {
            AddToolQuicken(sb);
            AddToolDeferApply(sb);
        }
        if(action.equals(FlowConst.Action_MyFlowing) || action.equals(FlowConst.Action_MyEnd))
            AddToolQueryMobile(sb);
        if(!action.equals(FlowConst.Action_ToReceive))
            AddToolView(sb);
        return sb.toString();
    }

    public void AddToolEdit(StringBuffer sb)
    {
        ToolEdit = true;
    }

    public void AddToolDeferApply(StringBuffer sb)
    {
        ToolDeferApply = true;
    }

    public void AddToolView(StringBuffer sb)
    {
        ToolView = true;
    }

    public void AddToolDelete(StringBuffer sb)
    {
        ToolDelete = true;
    }

    public void AddToolCommit(StringBuffer sb)
    {
        ToolCommit = true;
    }

    public void AddToolQuicken(StringBuffer sb)
    {
        ToolQuicken = true;
    }

    public void AddToolBlindCommit(StringBuffer sb)
    {
        ToolBlindCommit = true;
    }

    public void AddToolBlindRollback(StringBuffer sb)
    {
        ToolBlindRollback = true;
    }

    public void AddToolPostil(StringBuffer sb)
    {
        ToolPostil = true;
    }

    /**
     * When the list being viewed belongs to another user (su differs from the logged-in id), only
     * the relay-receive tool is enabled; for the user's own list both the receive and receive-one
     * tools are enabled.
     */
    public void AddToolReceive(StringBuffer sb)
    {
        if(user.getId() != su)
        {
            ToolRelayReceive = true;
        } else
        {
            ToolReceive = true;
            ToolReceiveOne = true;
        }
    }

    /**
     * Same rule as AddToolReceive: the relay variant when viewing another user's list, otherwise
     * the plain receive-all tool.
     */
    public void AddToolReceiveAll(StringBuffer sb)
    {
        if(user.getId() != su)
            ToolRelayReceiveAll = true;
        else
            ToolReceiveAll = true;
    }

    public void AddToolDelegateApply(StringBuffer sb)
    {
        ToolDelegateApply = true;
    }

    public void AddToolQueryMobile(StringBuffer sb)
    {
        ToolQueryMobile = true;
    }

    /**
     * For the to-receive list the title embeds a select box of users whose lists can be viewed:
     * members of groups with owner userid 0 that the current user belongs to, plus users for whom
     * the current user is listed as assistant. Every other action takes its title from FlowConst.
     */
    public String Action2Title(String action, Connection con)
    {
        if(action.equals(FlowConst.Action_ToReceive))
        {
            String sql = (new StringBuilder("select distinct  b.id , b.name ,b.showname  from oa_myfriend  a , news_user b  where a.user_id=b.id and a.group_id in   (\tselect group_id   from  oa_myfriend a \t, oa_mygroup b  where ( a.group_id=b.id and b.userid=0) and a.user_id=  ")).append(user.getId()).append(")").append("  union ").append(" select distinct   b.id , b.name ,b.showname from oa_myassistant a , news_user b  where  a.user_id= b.id and a.assistant_id= ").append(user.getId()).toString();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            String tagName = "workmatelist";
            StringBuffer sb = new StringBuffer(1024);
            sb.append((new StringBuilder("<span  class='selectspan' ><select class='flatselect'     id='")).append(tagName).append("'   name='").append(tagName).append("'    style='font-size:12px' >").toString());
            for(int i = 0; i < ds.getRowCount(); i++)
            {
                String name = ds.getString(i, "name");
                String showname = (new StringBuilder(String.valueOf(ds.getString(i, "showname")))).append("[").append(ds.getString(i, "name")).append("]").toString();
                int id = ds.getInt(i, "id");
                // The entry for the logged-in user is shown with a fixed label instead of the name
                // from the database.
                if(id == user.getId())
                    showname = "\u6211\u81EA\u5DF1";
                sb.append((new StringBuilder("<option value='")).append(id).append("'  value2='").append(name).append("'   >").append(showname).append("</option>").toString());
            }

            sb.append("</select></span>");
            String s = sb.toString();
            StringBuffer tsb = new StringBuffer(1024);
            // If su is not already an option, an option for su with its full name is added, so the
            // box can show the list currently being viewed; an option with value -1 is always
            // added after it.
            if(s.indexOf((new StringBuilder("value='")).append(su).append("'").toString()) < 0)
                tsb.append("<option value= '").append(su).append("'  >").append(User.UserID2FullName(su)).append("</option>");
            tsb.append("<option value='").append(-1).append("'  >").append("\u9009\u62E9\u5176\u4ED6\u4EBA").append("</option>");
            tsb.append("</select>");
            // The closing tag is replaced by the extra options followed by a new closing tag,
            // which puts those options at the end of the same select.
            s = s.replaceAll("</select>", tsb.toString());
            return (new StringBuilder("\u7B49\u5F85")).append(s).append("\u7B7E\u6536\u7684\u5DE5\u4F5C").toString();
        } else
        {
            return FlowConst.Action2Title(action);
        }
    }

    /**
     * Public form for callers without extra columns: passes an empty imWhere and an empty join.
     */
    public static String GetSQL(System_BaseInfo gInfo, Connection con, String action, String sourceSQL, int userid)
    {
        return GetSQL(gInfo, con, action, sourceSQL, userid, "", "");
    }

    private static String GetSQL(System_BaseInfo gInfo, Connection con, String action, String sourceSQL, int userid, String imWhere, String join)
    {
        String sql = sourceSQL;
        if(action.equals(FlowConst.Action_MyDraft))
        {
            // With the global flag infirststepcandeletework set to 1, drafts are open process
            // steps on nodes of type_ 1; otherwise they are open steps marked isfirst=1. Both
            // forms require the user to be the work's owner and the step's executor.
            if(FF.getIntFromMap(gInfo.GlobalConfig, "infirststepcandeletework", 0) == 1)
                sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork ").append(join).append(" , oa_mywork_process , oa_flow_node  ").append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0  and ").append("  oa_mywork. userid=").append(userid).append("  and    oa_mywork_process.workid= oa_mywork.id  and   ").append(" oa_mywork_process.state=0  ").append("  and oa_flow_node.guid= oa_mywork_process.nodeguid and oa_flow_node.type_=1 ").append("  and oa_mywork_process.executorid =").append(userid).toString();
            else
                sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork ").append(join).append(" , oa_mywork_process  ").append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0  and ").append("  oa_mywork. userid=").append(userid).append("  and    oa_mywork_process.workid= oa_mywork.id  and   ").append(" oa_mywork_process.state=0  and ( oa_mywork_process.isfirst=1 ) and oa_mywork_process.executorid =").append(userid).toString();
        }
        if(action.equals(FlowConst.Action_MyFlowing))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("  WHERE    oa_mywork.noflow=0  and oa_mywork.state=0  and   ").append("  oa_mywork. userid=").append(userid).toString();
        if(action.equals(FlowConst.Action_MyEnd))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork    ").append(join).append("  WHERE    oa_mywork.noflow=0  and  ( oa_mywork.state=1 or oa_mywork.state=-1 ) and   ").append("  oa_mywork. userid=").append(userid).toString();
        if(action.equals(FlowConst.Action_ToDo) || action.equals(FlowConst.Action_ToDo_normal) || action.equals(FlowConst.Action_ToDo_onlyim) || action.equals(FlowConst.Action_ToDo_tf2006list))
            sql = (new StringBuilder(String.valueOf(sql))).append("   FROM oa_mywork  ").append(join).append(", oa_mywork_process  ").append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0    ").append("  and (  oa_mywork_process.workid=oa_mywork.id and ").append("    ( oa_mywork_process.state=0  )    and  oa_mywork_process.executorid=").append(userid).append(" )  ").append(imWhere).toString();
        if(action.equals(FlowConst.Action_ToReceive))
            sql = (new StringBuilder(String.valueOf(sql))).append("    FROM oa_mywork  ").append(join).append(", oa_mywork_pass  ").append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0    ").append(" and    oa_mywork_pass.workid=oa_mywork.id and ").append("    oa_mywork_pass.state=0    and  oa_mywork_pass.userid_to =").append(userid).toString();
        if(action.equals(FlowConst.Action_ICommitNotReceived))
            sql = (new StringBuilder(String.valueOf(sql))).append(" FROM oa_mywork  ").append(join).append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0      ").append(" and  exists ( select oa_mywork_pass.id from oa_mywork_pass where oa_mywork_pass.workid=oa_mywork.id and ").append("    oa_mywork_pass.state=0    and  oa_mywork_pass.userid_from =").append(userid).append(")").toString();
        // Not-yet-arrived work is open work on a flow where a node lists the user as executor
        // (matched as the id surrounded by spaces), or lists -1 while the user owns the work, with
        // no process step yet for that node and user.
        if(action.equals(FlowConst.Action_NotArrive))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("  WHERE    oa_mywork.noflow=0  and oa_mywork.state=0    and ").append("   (    (exists ( select  id  from oa_flow_node where oa_flow_node.flowid=oa_mywork.flowid and ").append("    oa_flow_node.executorid like '% ").append(userid).append(" %'  and not exists  ").append("    (  select id   from oa_mywork_process where workid=oa_mywork.id and ").append("    oa_mywork_process.nodeguid = oa_flow_node.guid and ").append("    oa_mywork_process.executorid=").append(userid).append(" ))   )    ").append("  or  (\t exists ( select  id  from oa_flow_node where oa_flow_node.flowid=oa_mywork.flowid ").append(" and ").append("    oa_flow_node.executorid like '% -1 %'  and  oa_mywork.userid=").append(userid).append(" and  not exists  ").append("    (  select id   from oa_mywork_process where workid=oa_mywork.id and ").append("    oa_mywork_process.nodeguid = oa_flow_node.guid and ").append("    oa_mywork_process.executorid=").append(userid).append(" )) )) ").toString();
        // Finds passes to the user that were received (state 1) but have no target process guid,
        // treating null and the empty string the same through the '-null-' substitute.
        if(action.equals(FlowConst.Action_ReceivedSomeButCantDo))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("  WHERE    oa_mywork.noflow=0  and oa_mywork.state=0    and ").append(" exists (  select id from oa_mywork_pass where oa_mywork_pass.state=1 and ").append("            oa_mywork_pass.workid=oa_mywork.id and  ").append("             (  ").append(DBFunction.dbf_isnull(con)).append("( process_guid_to,'-null-')=''  or ").append(DBFunction.dbf_isnull(con)).append("( process_guid_to,'-null-')='-null-'    ").append("              )  and  ").append("  oa_mywork_pass.userid_to=").append(userid).append(")").toString();
        if(action.equals(FlowConst.Action_DoneDoing))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("   join  oa_mywork_process  on (   oa_mywork_process.workid=oa_mywork.id and ").append("      oa_mywork_process.state=1  and oa_mywork_process.isfirst=0  and  (oa_mywork_process.executorid=").append(userid).append("  or  oa_mywork_process.owner_id=").append(userid).append(" )  )  ").append("  WHERE    oa_mywork.noflow=0  and oa_mywork.state=0   ").toString();
        if(action.equals(FlowConst.Action_DoneEnd))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork  ").append(join).append("  join  oa_mywork_process on (  ").append(" oa_mywork_process.workid=oa_mywork.id and ").append("       oa_mywork_process.state=1  and oa_mywork_process.isfirst=0  and  (oa_mywork_process.executorid=").append(userid).append("  or  oa_mywork_process.owner_id=").append(userid).append(" ))  ").append("  WHERE   oa_mywork.noflow=0  and   ( oa_mywork.state=1 or oa_mywork.state=-1)     ").toString();
        if(action.equals(FlowConst.Action_participate))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork  ").append(join).append("  where exists ( select id from  oa_mywork_process  where  ").append(" oa_mywork_process.workid=oa_mywork.id and ").append("  (oa_mywork_process.executorid=").append(userid).append("  or  oa_mywork_process.owner_id=").append(userid).append(" ))  ").toString();
        if(action.equals(FlowConst.Action_Postil))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("  join  oa_mywork_postil  on  ( oa_mywork_postil.workid=oa_mywork.id and ").append("    oa_mywork_postil.state=0  and  oa_mywork_postil.executorid=").append(userid).append(" )  ").append("  WHERE   oa_mywork.noflow=0  ").toString();
        if(action.equals(FlowConst.Action_ToPostil))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork  ").append(join).append("  join   oa_mywork_postil   on  ( oa_mywork_postil.workid=oa_mywork.id and ").append("    oa_mywork_postil.state=1  and  oa_mywork_postil.executorid=").append(userid).append(" )  ").append("  WHERE   oa_mywork.noflow=0  ").toString();
        if(action.equals(FlowConst.Action_DelegateApply))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork  ").append(join).append(" join  oa_mywork_delegateapply    on (oa_mywork_delegateapply.workid=oa_mywork.id and ").append("    oa_mywork_delegateapply.state=0  and  oa_mywork_delegateapply.userid_assess=").append(userid).append(" )  ").append("  WHERE   oa_mywork.noflow=0   ").toString();
        if(action.equals(FlowConst.Action_MyDelegateApply))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork   ").append(join).append("  join  oa_mywork_delegateapply   on  ( oa_mywork_delegateapply.workid=oa_mywork.id and ").append("    oa_mywork_delegateapply.state=0  and  oa_mywork_delegateapply.userid_from=").append(userid).append(" )  ").append("  WHERE   oa_mywork.noflow=0    ").toString();
        if(action.equals(FlowConst.Action_UntreadToMe))
            sql = (new StringBuilder(String.valueOf(sql))).append("   FROM oa_mywork ").append(join).append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0    ").append("  and    exists ( select oa_mywork_pass.id from oa_mywork_pass where ").append("  oa_mywork_pass.workid=oa_mywork.id  and   oa_mywork_pass.state=-2    and  oa_mywork_pass.userid_from=").append(userid).append(")").toString();
        if(action.equals(FlowConst.Action_IUntreaded))
            sql = (new StringBuilder(String.valueOf(sql))).append("   FROM oa_mywork   ").append(join).append(" , oa_mywork_pass  ").append("  WHERE   oa_mywork.noflow=0  and  oa_mywork.state=0     ").append("  and    oa_mywork_pass.workid=oa_mywork.id and ").append("   oa_mywork_pass.state=-2      and  oa_mywork_pass.userid_to=").append(userid).toString();
        if(action.equals(FlowConst.Action_DeferApply))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork ").append(join).append(", oa_mywork_defer    ").append("  WHERE   oa_mywork.noflow=0   and  oa_mywork_defer.workid=oa_mywork.id and ").append("    oa_mywork_defer.state=0  and  oa_mywork_defer.userid_to=").append(userid).toString();
        if(action.equals(FlowConst.Action_MyDeferApply))
            sql = (new StringBuilder(String.valueOf(sql))).append("  FROM oa_mywork  ").append(join).append(", oa_mywork_defer    ").append("  WHERE   oa_mywork.noflow=0   and  oa_mywork_defer.workid=oa_mywork.id and ").append("    oa_mywork_defer.state=0  and  oa_mywork_defer.userid_from=").append(userid).toString();
        return sql;
    }

    /**
     * Logged-in user from the request; its id is the fallback for su and the basis for
     * receive-tool and title decisions.
     */
    private User user;
    private HttpServletRequest request;
    public int PageNo;
    public int PageCount;
    public int CountPerPage;
    /**
     * Id of the user whose lists are queried; from the "su" parameter or, when absent, the
     * logged-in user's id.
     */
    public int su;
    public String dataScript;
    public int RowCount;
    public int dbRowCount;
    public String NavigateHTML;
    public String ToolbarHTML;
    public String key;
    public String Title;
    public String action;
    /**
     * Rows of the current page as returned by the data store; set only when the query runs.
     */
    public ArrayList info;
    public int toExcel;
    /**
     * Base32-encoded final SQL, set only when toExcel is 1.
     */
    public String toExcelSQL;
    public String limitNodeGuid;
    public String limitNodeName;
    public int limitFlowId;
    public int limitFromGroupID;
    public int templateid;
    public boolean needPG;
    public String condition;
    /**
     * Tool flags are false after construction and set to true by the AddTool methods for the
     * current action.
     */
    public boolean ToolEdit;
    public boolean ToolView;
    public boolean ToolDelete;
    public boolean ToolCommit;
    public boolean ToolQuicken;
    public boolean ToolBlindCommit;
    public boolean ToolBlindRollback;
    public boolean ToolPostil;
    public boolean ToolRelayReceive;
    public boolean ToolReceive;
    public boolean ToolReceiveOne;
    public boolean ToolRelayReceiveAll;
    public boolean ToolReceiveAll;
    public boolean ToolDelegateApply;
    public boolean ToolQueryMobile;
    public boolean ToolDeferApply;
    /**
     * Grid settings built from the template's extra-column file; the column names, titles and
     * widths are comma-terminated lists, and for an Excel export they are replaced by their Base32
     * encodings.
     */
    public String grid_css;
    public int grid_columnCount;
    public String grid_columnWidth;
    public String grid_title;
    public String grid_moreColumn;
    public String grid_join;
}
