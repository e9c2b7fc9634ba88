/*
 * Loads one work item for a JSP edit or view page, or builds an unsaved draft row when the id
 * matches nothing, and exposes the results as public fields. The constructor first takes id,
 * action, flowid and templateid from the request, then reads the oa_mywork row. Next it settles
 * the template and flow settings and finds the current user's pending process row at the work's
 * state. That row may be pinned by the flownode parameter. Later steps override earlier ones: a
 * finished work clears the step, a new work gets a placeholder process guid, and isDraft is
 * derived last from the final step. The box and title templates are static and are filled once,
 * from the first request, for all instances.
 */
package dalnerio.flow.jstl;

import flow.ZDataParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.json.JSONArray;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_UI_Submit;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowEditjstl
{
    private static final SimpleDateFormat SDF = new SimpleDateFormat(
            "yyyy.MM.dd HH:mm");
    /**
     * Lazily filled HTML fragments shared by every instance; whichever request first builds an
     * instance supplies their content.
     */
    private static String box = null, titleBand = null;
    private static final String nodeBand = "<table border=0  cellpadding= 0  cellspacing=1   class= flownodebandmain><tr><td class=flownodeband2  ><table border=0  width='100%'><tr><td><img src='@icon'></td><td align='center' nowrap>@title</td><td width='90%'></td></tr></table></td></tr></table>";
    private static final String TipIMG = "<img src='image/icon4.gif' width='16' height='16' align='absmiddle'>";
    private HttpServletRequest request;
    private User u;
    private int UserID;
    /**
     * Filled from the work row's userid column.
     */
    private int ThisWorkOwner = 0; // 协办专用

    /**
     * 工作的字段集
     */
    public HashMap Info;

    /**
     * 工作ID
     */
    public int ID;

    /**
     * 工作类型ID
     */
    public int FlowID;

    /**
     * 模板
     */
    public int TemplateID;

    /**
     * 是否显示工具栏
     */
    public boolean ShowToolBar = false;

    /**
     * 动作,取值edit或view
     */
    public String action;

    /**
     * 更多动作
     */
    public String moreAction;

    /**
     * 是否存在格式文档
     */
    public boolean existsFormatDoc = false;

    /**
     * 是允许到一下多个步骤
     */
    public boolean multiSubmitPermit = false;

    /**
     * 当前步骤的process id列表
     */
    public JSONArray processIDS = new JSONArray();
    /**
     * FLOW配置信息
     */
    public HashMap FlowConfig;

    /**
     * 各类型审批记录的HTML
     */
    public String ProcessHTML, ProcessHistoryHTML, DispatchHistoryHTML,
            PaperHTML;

    /**
     * 当前工作的状态
     */
    public int WorkState;

    /**
     * 标题提示语,相当于  [新建] [等待 ... 所有部门],根据action_and_state获取
     */
    public String LastState = "";

    
    private static String HLINE = "<hr size=1 color='#DBDBAC'>";
    
    
    // --[标志系列]
    /**
     * 是不是草稿状态,是草稿状态需要修改FLOW字段
     */
    public boolean isDraft = true;

    /**
     * 是否自由工作流
     */
    public boolean isNoFlowWork = false;
    /**
     * Numeric mirror of isNoFlowWork: 1 when FlowID is -99, else 0.
     */
    public int NoFlow = 0;

    /**
     * 类型 单人,多人,0=多人,0以前只能有一个正常返回，1=单人，旧的涵义，只要有一个返回就即可2=所有人已阅,允许多人顺序
     */
    public int TType = 2;

    /**
     * 本工作所属FLOW的开始节点
     */
    public String ThisFlowStartNodeGuid = "";

    /**
     * 本工作所属FLOW的结束节点
     */
    public String ThisFlowEndNodeGuid = "";

    /**
     * 本工作所属FLOW的第一步骤,由于编辑需要新建页面,因此需要首先知道workid
     */
    public String ThisFlowFirstStepGUID = "";

    /**
     * 执行工作的WORKID
     */
    public int ThisWorkID = 0;

    /**
     * 本工作的额定工作日
     */
    public int ThisWorkRatedDays = 0;

    /**
     * 本工作的开始日期,需要计算SUMMARY
     */
    public java.util.Date ThisWorkStartRQ;

    /**
     * SCRIPT:用于禁用所有按钮
     */
    public String disableAllScriptHTML = "";

    /**
     * SCRIPT:用于选中部分按钮
     */
    public String disableRightScriptHTML = "";

    /**
     * SCRIPT:用于启用部分按钮(与disableAllScriptHTML相联系)
     */
    public String enableRightScriptHTML = "";

    public String ThisWorkGuid = "";

    /**
     * 当前要操作的节点
     */
    public String NowProcessNodeGuid = "";

    /**
     * 是否有程序处理 普通的 process列表
     */
    public String NowProcessNodePG = "";
    public boolean needPG = false;
    public String NowProcessNodeInnerGuid = "";

    /**
     * 当前要操作的邮件[Warn,如果是系统自动启动的就不能是OA_MAIL_XXXX]
     */
    public String NowProcessGuid = "";

    /**
     * 当前要操作的邮件,是否允许提交至下步骤
     */
    public String NowProcessPermitCommitScript = "";

    /**
     * 判断一下是否有权力　　　新建下一个
     */
    public boolean isNewFlow = false;
    public boolean canNewFlow = true;

    public ArrayList colList;

    /**
     * 是否有权限查看本工作
     */
    public boolean CanAccessThisWork = true;

    /**
     * 管理员是否允许释放本数据
     */
    public boolean canRunInDebugMode = false;

    /**
     * 是否查看公开
     * 
     */
    public boolean FlowIsViewPublic = false;

    public int needValidateEdgeCount = 0;
    public StringBuffer needValidateEdgeHTML = new StringBuffer(1024);

    /**
     * Modification-log rows whose refguid belongs to any process row of this work.
     */
    private DataStore_2 ModifyLogDS;
    
    public String GuessDoSomething ="view";

    public String AutoTitleDefine = "";
    
    public boolean commitToEnd = false;
    
    public ArrayList preComment = null;
    
    public int preCommentCount = 0;
    
    
    public boolean showHeader = true;
    
    public String GlobalScript = "";
    
    
    public String Script = "";
    public String IncludeScript = "";
    
    public boolean freeStepEnabled= false;

    public FlowEditjstl(HttpServletRequest req, HttpServletResponse res)
    {
        // Passing -1 makes the other constructor read the id from the request.
        this(req,res,-1);
    }
    public FlowEditjstl(HttpServletRequest req, HttpServletResponse res,int workid)
    {

        new TimeMark();
        request = req;
        u = User.getUserFromRequest(req);
        UserID = u.getId();
        // Only role 1 gets the debug flag.
        canRunInDebugMode = (u.getRole() == 1);

        // 防止sql攻击
        if (workid<0) {
         // A negative workid means the caller gave none, so the request's id is used, with workid
         // as the default. With no id parameter, ID becomes -1.
         ID = FF.GetIntFromRequest(req, "id", workid);
        } else {
         ID = workid;
        }
        
        action = FF.GetStringFromRequest(req, "action", "view");
        moreAction = FF.GetStringFromRequest(req, "moreaction", "");

        FlowID = FF.GetIntFromRequest(req, "flowid", -1);
        TemplateID = FF.GetIntFromRequest(req, "templateid", -1);

        if (FF.GetIntFromRequest(req, "toolbar", 0) == 1)
            ShowToolBar = true;

        // The null checks fill the static fragments once; later instances reuse them without
        // reading the files.
        if (box == null)
        {
            box = FF.GetTemplateFileHTML(request, "roundrectangle2.htm");
        }
        if (titleBand == null)
        {
            titleBand = FF.GetTemplateFileHTML(request,
                    "template/title.template");
        }

        // 需要有一个flowid，todefine
        // 需求:必须有一个模板，否则还不能新建一个文档，只有在保存时，才会建立。

        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try
        {
            con = dbf.getConnection();
            //获取Info,如果Info不存在,则直接用FlowID生成一个

            DataStore_2 ds = DataStoreFactory
                    .newDataStore(con, "Select *   from oa_mywork where id>0 and id="
                            + String.valueOf(ID));

            // The id>0 condition means a zero or negative ID never matches, so such requests
            // always take the new-work branch below.
            ds.retrieve();

            
            
            // 如果WorkID不存在,即看要不要新建一个

            if (ds.getRowCount() == 0)// 没找到
            {
                // With no templateid in the request, the flow's default template is used.
                if (TemplateID <= 0)
                TemplateID = FlowUtil.getTemplateIDOfFlow(con, FlowID);

                FlowConfig = FlowUtil.GetFlowTemplate(con, FlowID, TemplateID);

                // A new work is always opened for editing, whatever action was requested.
                isNewFlow = true;
                action = "edit";
                canNewFlow = FlowUtil.canNewSomeWork(con, u.getId(), FlowID);

                // 业务设置一下
                isDraft = true;

                // Builds an in-memory row, not saved here, with id -1, state 0, a fresh GUID and
                // the template's content. Code below then reads row 0 the same way for new and
                // existing work.
                ds.insertRow(0);
                ds.setValue(0, "id", -1.0);
                ds.setValue(0, "flowid", FlowID);
                ds.setValue(0, "templateid", TemplateID);
                ds.setValue(0, "level_", 0.0);
                ds.setValue(0, "rq", new java.util.Date());
                ds.setValue(0, "state", 0.0);
                ds.setValue(0, "guid", DataStoreFactory
                        .newGUID());
                ds.setValue(0, "content", (String) FlowConfig.get("content"));
                
                // A definition starting with "=" is a formula, so only a literal definition is
                // copied into subject.
                if (!AutoTitleDefine.startsWith("="))
                ds.setValue(0, "subject",AutoTitleDefine);// 默认的标题,是由公式组成的
                

            } else
            // 如果WorkID存在,只需要改变一下　FlowID与TemplateID
            {
                // 新建一个成功或不需要新建
                FlowID = ds.getInt(0,"flowid");
                // For an existing work, the stored flowid and templateid replace the request's
                // values.
                TemplateID = ds.getInt(0,"templateid");
                
                if (TemplateID <= 0)
                TemplateID = FlowUtil.getTemplateIDOfFlow(con, FlowID);
                
                isNewFlow = false;
                FlowConfig = FlowUtil.GetFlowTemplate(con, FlowID, TemplateID);
            }
            if (TemplateID<=0) TemplateID = FlowUtil.getTemplateIDOfFlow(con, FlowID);
            
            String template = "";
            // Reloads FlowConfig after both branches, so it always matches the TemplateID resolved
            // by the fallback above.
            FlowConfig = FlowUtil.GetFlowTemplate(con, FlowID, TemplateID);

    
            this.AutoTitleDefine = FlowUtil.GetFlowAutoTitleDefine(con, FlowID);
            
            // Escaped so the definition can be embedded in the page as a script string.
            this.AutoTitleDefine = Escape.escape(AutoTitleDefine);

            
            showHeader = FlowUtil.isFlowShowHeader(con, FlowID);

            // For a new work this is -1 from the built row, so the workid-keyed queries below find
            // no rows.
            ThisWorkID = ds.getInt(0,"id");
            LastState = ds.getString(0,"lasttip");

            ThisWorkRatedDays = ds.getInt(0,"rateddays");
            ThisWorkStartRQ = ds.getDate(0,"rq");

                // Loads the log entries of every process belonging to this work through a subquery
                // on oa_mywork_process.
                ModifyLogDS = DataStoreFactory.newDataStore(con,
                        "select * from oa_modifylog");

                ModifyLogDS.retrieve( "  refguid in ( select guid from oa_mywork_process where workid="
                                + ThisWorkID + " )");

            // Info is the first row as a map, so JSP code can read any work column by name.
            Info = (HashMap) ds.getSafeData().get(0);

            
            
            ThisFlowFirstStepGUID = FlowUtil.GetFlowFirstStepGUID(con, FlowID);
            FlowIsViewPublic = FlowUtil.GetFlowIsViewPublic(con, FlowID);

            // A new work starts at the flow's first step.
            if (isNewFlow)
                NowProcessNodeGuid = ThisFlowFirstStepGUID;

            // 0=单人
            // 1=多人,0以前只能有一个正常返回，1=多人多办，旧的涵义，只要有一个返回就即可
            // 2=所有人已阅,允许多人顺序
            TType = 2;

            // -99 is the FlowID that marks free-form work with no defined flow.
            isNoFlowWork = (FlowID == -99);
            NoFlow = isNoFlowWork ? 1 : 0;

            // 主办人工作时的状态，如果此状态与当前的processnodeguid，则提交后，此工作提交完成
            WorkState = ds.getInt(0,"state");
            ThisWorkOwner = ds.getInt(0,"userid");// 主办人

            ThisWorkGuid = ds.getString(0,"guid");

            // 当前GUID,决定表格是否可以编辑(新建时注意)

            StringBuffer sb = new StringBuffer(1024);


            // 取找相关联的一些信息，如ThisWorkGuid等等

            if (action.equals("view") || action.equals("step"))
            {
                // The start and end nodes and the access check are only computed for view and
                // step; for edit, CanAccessThisWork keeps its default of true.
                ThisFlowStartNodeGuid = FlowUtil.GetFlowStartGUID(con, ds
                        .getInt(0,"flowid"));
                ThisFlowEndNodeGuid = FlowUtil.GetFlowEndGUID(con, ds
                        .getInt(0,"flowid"));
                CanAccessThisWork = FlowUtil.RightVerify(req, con, UserID,
                        ThisWorkID, isNewFlow, u.getUnit()); // 是存在分支
            }

            
            if (moreAction.equals("todo")) {
                // 判断一下是否要自由切换步骤
              DataStore_2 dsFree = DataStoreFactory
                    .newDataStore(con, 
                            "select id from oa_mywork_process where  state=1 and  workid=" + this.ThisWorkID);
              dsFree.setOnceRetrieveCount(1);
              dsFree.retrieve();
            freeStepEnabled = (dsFree.getRowCount()>0);
     
            }


            // The user's own process rows at the work's current state; which rows are kept depends
            // on whether flownode is given.
            DataStore_2 dsProcess = DataStoreFactory
                    .newDataStore(con, 
                            "select * from oa_mywork_process where workid=" + this.ThisWorkID
                            + "  and state="+WorkState +"  and executorid=" + u.getId());
            
            // A flownode shorter than 36 characters is treated as a short guid or a node code. It
            // is looked up in this flow's nodes to get the full guid; a 36-character value is used
            // as the guid directly.
            String flowNode = FF.GetStringFromRequest(req, "flownode", "");
            if (flowNode.equals("")) {
                dsProcess.retrieve();
            } else  { // 必须受理此步骤
                // quotes are doubled so the value stays inside the SQL literal
                flowNode = flowNode.replace("'", "''");
                if (flowNode.length()<36) flowNode = FF.GetStringFromSQL(con,"select guid from oa_flow_node where flowid="+FlowID + " and (guid='"
                        + flowNode + "' or code='" + flowNode+ "')");
                FF.log("限定必须受理" + flowNode);
                dsProcess.retrieve(" nodeguid='"+flowNode+"'   ");
            }

            // 判断是否对此步骤有权限.
            if (dsProcess.getRowCount()>0) {
                // Only the first matching row becomes the current step, and its id is the only
                // entry in processIDS.
                NowProcessNodeGuid = dsProcess.getString(0,"nodeguid");
                NowProcessGuid = dsProcess.getString(0,"guid");
                
                NowProcessPermitCommitScript = FlowUtil.getNodePermitCommitScript(con, NowProcessNodeGuid);
                
                String sid = dsProcess.getString(0,"id");
                processIDS.put(sid);
            }

            // In edit mode with no step of the user's own, the first step is used so the form
            // stays editable.
            if (NowProcessNodeGuid.trim().equals("") && action.equals("edit")) {
                NowProcessNodeGuid = ThisFlowFirstStepGUID;
            }

            // A new deferral request must not act on any step, so the step is cleared before the
            // derived values are computed.
            if (moreAction.equals("newdeferapply")) {
                NowProcessNodeGuid = ""; // 一定要这样,否则可能存在没有权限去
            }
            
            
            // The inner guid and PG setting are looked up from the current step, which may be
            // empty at this point.
            NowProcessNodeInnerGuid = FlowUtil.NodeGuid2NodeInnerGuid(con,
                    NowProcessNodeGuid);
            NowProcessNodePG = FlowUtil.NodeGuid2NodePG(con,
                    NowProcessNodeGuid);
            
            // PG is stored escaped, so it is unescaped before parsing; a missing @need counts as
            // "no".
            ZDataParser zdp = new ZDataParser(Escape.unescape(NowProcessNodePG));
            needPG =  zdp.get("@need","no").equals("yes"); 
            
            
            // 如果此时没有
            if (NowProcessNodeGuid.equals("") && WorkState !=1) {
                // With no step of the user's own in an unfinished work, the first row of passes
                // sent to this user supplies only the inner guid. The step and process guids are
                // then cleared, so the page cannot submit onward.
                DataStore_2 tds = DataStoreFactory
                .newDataStore(con, FE_UI_Submit.AllPassToMeSQL(con,ThisWorkID, UserID,""));
                tds.retrieve();
                NowProcessNodeGuid = tds.getString(0,"nodeguid_to");
                NowProcessNodeInnerGuid = FlowUtil.NodeGuid2NodeInnerGuid(con,
                        NowProcessNodeGuid);
                NowProcessNodeGuid = "";
                NowProcessGuid = ""; // 让JS中可以验证用户不能进行送下一步
            } 
            
            // Evaluated against the step as it stands now, which may already be empty.
            multiSubmitPermit = FlowUtil.nodePermitPassToMultiNext(con,
                    NowProcessNodeGuid);

            // State 1 means the work is finished: the step, process guid and process ids are
            // cleared, so nothing can be submitted.
            if (WorkState == 1)
            { // 如果已经结束，则
                NowProcessNodeGuid = "";
                NowProcessGuid = "";
                 processIDS = new JSONArray();
            }

            // A new work has no process row, so a non-empty placeholder lets the page treat the
            // user as allowed to act.
            if (isNewFlow)
                NowProcessGuid = "---"; // 新建时，让以用户有一定的权限

            // 如果有一步引起，则需要提交.
            // 应该取出所有mywork_process中所有未处理完毕的ACTION列表，然后根据流程分析出每步是否可用或不可用,
            // 外可以在JSP
            // 如果没有进入动作,则不需要展现此,

            
            isDraft = NowProcessNodeGuid.equals(ThisFlowFirstStepGUID);
 
            
            
            // The global, template and include scripts are compressed with StringZIP before being
            // handed to the page.
            String appPath = FF.GetAppRootRealPath(request);
            GlobalScript = StringZIP.zip(LoadFlowFormConfig.getGlobalScript(appPath, u.getUnit()));
            Script =StringZIP.zip( LoadFlowFormConfig.getTemplateScript(request, u.getUnit(), TemplateID + "", MyFile.FORM));
            IncludeScript =StringZIP.zip( LoadFlowFormConfig.getTemplateIncludeScript(request, u.getUnit(),
                        TemplateID + "", MyFile.FORM));
            
            // existsFormatDoc is true when the template's doctemplate folder contains format.doc.
            String path = LoadFlowFormConfig.getTemplatePath(u.getUnit(), TemplateID+"", MyFile.FORM)+"/doctemplate/";
            
            existsFormatDoc = FF.fileExists(path+"format.doc");
            
        }
        catch (Exception e)
        {

            // On failure, the fields keep whatever values were assigned before the exception.
            e.printStackTrace();
        }
        finally
        {
            // Runs after success or failure, so the connection always goes back to the pool.
            dbf.ReleaseConnection(con);
        }
    }
}
