/*
 * Handles remote-scripting calls that manage a user's workflow "work" records. It creates and
 * edits drafts, deletes works, receives passed work, submits or returns works in batches, changes
 * required working days and toggles urgency. Each public instance method reads the current user
 * from the request into the shared user field and opens a connection from DBF. It works through
 * DataStore_2 queries and FF helpers, then answers with an XML-like fragment, either <ok>true</ok>
 * plus extra tags or <ok>false</ok><error>message</error>. The static Edit, $Delete and
 * getFlowUnit take the user and the connection as arguments, so they can run without this
 * handler's request. After a change, affected users are told to refresh their flow lists through
 * Server.SystemFeedbackAction.
 */
package dalnerio.flow.jsprpc;

import IM.client.ChatApplet;
import IM.server.Server;

import flow.ZDataParser;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.TimeMark;

import org.json.JSONArray;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import org.mozilla.javascript.Context;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.applet.RhinoTools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FE_PassToNext;
import dalnerio.flow.engine.FE_ReceivePass;
import dalnerio.flow.engine.FE_Untread;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * Each public instance method catches its own exceptions and turns them into an error fragment, so
 * a caller only has to inspect the returned text.
 */
public class MyFlowManage extends RemoteScripting {
    /**
     * Reassigned at the start of each instance method that needs it, from
     * User.getUserFromRequest(this); later steps of the same call, including the finally block of
     * ReceiveAndBlinkStep, read it.
     */
    private User user;

    // logging is suppressed for this handler
    @Override
    public void log(String msg) {
    }

    /**
     * Appends, without running them, the statements that remove a work and its dependent rows;
     * callers execute the list in order inside their own transaction. Attachments are matched by
     * the work's guid and every other table by the work id, and the first delete from oa_mywork is
     * restricted to the given userid.
     */
    public static void getDeleteWorkRecordSQL(ArrayList sqlList,int userid,String id,String workguid) {
        sqlList.add("delete from oa_mywork_attachment  where work_guid='"+workguid+"'");
        sqlList.add("delete from oa_mywork where userid="+String.valueOf(userid)+" and id="+id);
        sqlList.add("delete from oa_mywork_process  where  workid="+id);
        sqlList.add("delete from oa_mywork_pass  where  workid="+id);
        sqlList.add("delete from oa_mywork_postil  where  workid="+id);
        sqlList.add("delete from oa_mywork_withdraw  where  workid="+id);
        sqlList.add("delete from oa_mywork_delegateapply  where  workid="+id);
        sqlList.add("delete from oa_mywork_delegatehistory  where  workid="+id);
        sqlList.add("delete from oa_mywork_needdays  where  workid="+id);
        sqlList.add("delete from oa_mywork  where  id="+id);
    }


    /**
     * Deletes using the id and unit of the user bound to the current request; the static $Delete
     * does the actual work.
     */
    public String Delete(String id) {
        user = User.getUserFromRequest(this);
        return $Delete(id,user.getId(),user.getUnit());
    }

    /**
     * Deletes one work in stages: load it, ask the form script for permission, check the
     * bill-attachment rule, gather the statements, run them in one transaction, then notify users.
     * Any failure returns <ok>false</ok> with the exception message; success returns
     * <ok>true</ok>.
     */
    public static String $Delete(String id,int userid,int unit) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            // Only the user id, unit, name and show name come from the arguments; the remaining
            // constructor arguments are fixed values.
            User user = new User(userid, unit, User.UserID2Name(userid), User.UserID2ShowName(userid),0,"","",0,"",true);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select userid , guid ,flowid ,templateid from oa_mywork where id="+id);
            ds.retrieve();
            // Zero rows means the work was already removed, so the call fails with an error
            // message instead of deleting anything.
            if (ds.getRowCount() != 1) throw new Exception("已经不存在了。");
            String flowguid=ds.getString(0,"guid");
            int flowid=ds.getInt(0,"flowid");
            int templateid=ds.getInt(0,"templateid");
            int workid = FF.String2Int(id);
            TimeMark tm=new TimeMark(true);
            tm.stamp("开始初化脚本引擎　workid="+workid);
            FlowScriptEngineOnServer fse = null;
            // The form template's script.js is loaded so that its hook functions can run on the
            // server for this work.
            String path= LoadFlowFormConfig.getTemplatePath(unit, templateid+"", MyFile.FORM);
            String flowformScript=FF.ReadFile(path+"/script.js");

            String workGuid = FF.GetStringFromSQL(con, "select guid from oa_mywork where id=" + workid);
            fse = new FlowScriptEngineOnServer(user, workid, workGuid,flowformScript);
            String funcName="flowDeletePermit";
            tm.stamp("　脚本引擎初始化成功，准备执行　"+funcName);
            Object[] p1 = new Object[]{new Integer(workid)};
            // A null or empty result from flowDeletePermit allows deletion; any other text becomes
            // the error message sent back to the client.
            Object v= fse.RunScript(funcName, p1,300);
            tm.stamp("执行flowDeletePermit");
            if(v==null) v="";
            if(!v.toString().equals("")){
                throw new Exception(v.toString());
            }
            // When the unit's global config workcannotdeleteforbill is 0 (also its default) and
            // the flow appears in oa_bill_flow, deletion is refused here and has to be done from
            // the bill side.
            if(FF.getIntFromMap(System_BaseInfo.getInstance(unit).GlobalConfig,"workcannotdeleteforbill",0)==0&&FF.GetIntFromSQL(con,"select id from oa_bill_flow where flowid="+flowid)>0) throw new Exception("单据挂接的流程，不允许在此删除。请进入相应的单据模块再做删除。");
            // Everyone involved (owner, process executors, pass recipients and postil executors)
            // is collected before the delete runs, because those rows no longer exist afterwards
            // and the notification loop at the end reads this result.
            DataStore_2 tds=DataStoreFactory.newDataStore(con,    "select distinct userid  from oa_mywork where id="+id+" union "+
                    " select  distinct executorid   from oa_mywork_process where workid="+id+"  union "+
                    "select distinct  userid_to  from oa_mywork_pass where workid="+id+"  union  "+
                     "select  distinct executorid  from oa_mywork_postil  where workid= "+id
            );
             tds.retrieve();
            con.createStatement();
            ArrayList sqlList=new ArrayList();
            // flowguid is the work's own guid column, so it also serves as the attachment key and
            // the gguid of the form data rows.
            getDeleteWorkRecordSQL(sqlList,user.getId(),id,flowguid);

             path= LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateid+"", "form");
            int TType=FlowUtil.GetFlowTType(con,flowid);
            boolean isSharedData=false;
            // The work counts as shared when another oa_mywork row has the same guid; form data is
            // then kept because that other work still refers to it.
            isSharedData=FF.GetIntFromSQL(con,"select id from oa_mywork where guid='"+flowguid+"' and id<>"+id)>0;

            // Form data tables are cleared only when GetFlowTType returns 2 and the data is not
            // shared. Each datasource of type table in the template's db.xml adds one delete by
            // gguid; a missing file or a parse error leaves the list unchanged.
            if(TType==2&&!isSharedData){
                byte[] db = FF.readBytesFromFile(path + "/db.xml");
                if (db != null) {

                    try {
                        KXML xml = KXML.newInstance(db);
                        Document document = new Document();
                        document.parse(xml);
                        Element[] dsc = document.getRootElement().getElements("datasource");
                        for (int di = 0; di < dsc.length; di++) {
                            Element e = dsc[di];
                            e.getAttributeValue("name", "");
                            String type = e.getAttributeValue("type", "table");
                            if (type.equalsIgnoreCase("table")) {
                                Element tableE = e.getElement("table");
                                String tablename = tableE.getAttributeValue("name", "");
                                sqlList.add("delete from " + tablename + "  where  gguid='" + flowguid + "'");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            Object[] p= new Object[]{flowguid};
            // The afterDeleteWork hook receives the work guid and may return extra SQL, which is
            // run in the same transaction as the built-in deletes.
            Object sret=fse.RunScript("afterDeleteWork",p,300);
            String moreSQLS="";
            if(sret!=null){
             try{
                 // The Rhino value is converted to a Java string inside its own Context enter/exit
                 // pair, and the finally block always exits that context. If conversion fails,
                 // moreSQLS becomes empty.
                 Context cx=Context.enter();
                  sret= RhinoTools.jsToJava(sret,cx);
                  moreSQLS = (String) ObjectTool.ChangeType(sret, "java.lang.String");
             }catch(Exception e){
             moreSQLS="";
             }
             finally{
               Context.exit();
             }
            }
            // The script's text is read as a JSON array of statements. Each entry is trimmed, and
            // blank entries are skipped, so ["delete from t1 ...", " "] adds just one statement.
            JSONArray ja=new JSONArray(moreSQLS);
            if(ja.length()==0) ja.put(moreSQLS);
            for(int i=0;i<ja.length();i++){
                String sql=ja.getString(i);
                sql=sql.trim();
                if(!sql.equals(""))sqlList.add(sql);
            }

            // Every collected statement runs with auto-commit off and is committed together. Users
            // are notified only after the commit succeeds.
            dbf.setAutoCommit(con, false);
            for(int i=0;i<sqlList.size();i++){
                String sql=(String) sqlList.get(i);
                FF.SafeExecute(con,sql);
            }
            dbf.commit(con);
            for (int i = 0; i < tds.getRowCount(); i++) {
                int tuserid = tds.getInt(i,0);
                Server.SystemFeedbackAction(tuserid, ChatApplet.ACTION_RefreshWorkFlow);
            }
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            try {
         con.rollback();
     } catch (Exception e2) {
     }
     ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Lets only the uploader delete an attachment of a work. When the id is unknown in
     * oa_mywork_attachment but exists in oa_bill_attachment, the error tells the client to open
     * the bill instead.
     */
    public String DeleteAttachment(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  uploaduserid   from oa_mywork_attachment  where id="+id);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
           if(!FF.GetStringFromSQL(con,"select id from oa_bill_attachment where id="+id).equals(""))  throw new Exception("请以单据方式打开再执行此操作");
         throw new Exception("该附件已经不存在。");

     }
            if (ds.getInt(0, "uploaduserid") != user.getId()) {
                throw new Exception("不是您上传的附件不允许删除。");
            }
            // The uploader id is repeated in the delete condition, so the statement cannot affect
            // rows owned by another user even though ownership was checked above.
            FF.SafeExecute(con, "delete from oa_mywork_attachment   where uploaduserid=" + user.getId() +
                    " and id=" + id);
            ret = "<ok>true</ok><deleteFileCount>1</deleteFileCount>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Saves a work for the request user through the static Edit on a connection this method owns
     * and releases. data, thirdData and firstStepThirdData are passed as empty strings, and
     * pworkid is passed as 0.
     */
    public String Edit(String id, String flowid, String templateid, String content, String subject, String noflow, String querymobile, String guid,
                       String level, String rq
    ) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        String retID = "";
        try {
            con = dbf.getConnection();
            ret = Edit(request(), con,user.getId(), id,  flowid,   templateid,   content,   subject,   noflow,   querymobile,   guid,
                    level,   rq,"","","",0);
            // A blank id or -1 marks a new work, which triggers a refresh notification for the
            // user here in addition to any sent by the static Edit.
            if ( id.trim().equals("") || id.trim().equals("-1")) {
                Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
            }
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    /**
     * Resolves the unit that owns a flow. If the flow row is not found exactly once, the unit of
     * the request's user is used, and without a request the server's default unit is used.
     */
    public static int getFlowUnit(HttpServletRequest request,Connection con, String flowid){
      DataStore_2 ds=DataStoreFactory.newDataStore(con,"select unit from oa_flow where id="+flowid);
        ds.retrieve();
        if(ds.getRowCount()==1) return ds.getInt(0,"unit");
        if(request!=null){
            User user = User.getUserFromRequest(request);
            return  user.getUnit();
        }
        return Server.getDefaultUnit();
    }
    /**
     * Creates or updates a work identified by guid, replaces its first-step process row and, when
     * the template has a master table, saves the form data. Everything happens in one transaction.
     * The connection belongs to the caller and is not released here, and the reply carries the
     * work id and the new first process guid.
     */
    public static String Edit(HttpServletRequest request,Connection con, int userid, String id, String flowid, String templateid, String content, String subject, String noflow, String querymobile, String guid,
                              String level, String rq,String data,String thirdData,String firstStepThirdData,int pworkid) throws Exception {
        String ret = "";
        DBF dbf = DBF.getInstance();
        String retID = "";
        try {

            DataStore_2 tds = DataStoreFactory.newDataStore(con, "select  id, unit  , name from oa_flow");
            // The argument is looked up as a numeric id only when its text survives a round trip
            // through String2Int unchanged. Otherwise, or when that lookup does not find exactly
            // one row, it is matched against oa_flow.code and flowid is replaced by the id found.
            if (String.valueOf(FF.String2Int(flowid)).equals(flowid)) {
                tds.retrieve("  id=" + flowid);
            }
            if (tds.getRowCount() != 1) {
                tds.retrieve(" code='" + flowid + "'");
                flowid=tds.getString(0,"id");
            }
            if (tds.getRowCount() != 1) {
                throw new Exception("指定的流程ID或代码" + flowid + "不合法");
            }
            String flowName=tds.getString(0,"name");
            // The same DataStore is reused to confirm that the operator exists in news_user before
            // unit checks are done.
            tds.setSelect("select unit  from news_user where id=" + userid);
            tds.retrieve();
            if (tds.getRowCount() != 1) {
                throw new Exception("指定的操作员ID = " + userid + "不合法");
            }
            int userUnit = User.UserID2UnitID(userid);
            int TemplateID = FF.String2Int(templateid);
            // A missing or non-positive templateid falls back to the flow's own template. A
            // missing template is fatal only when form data was supplied.
            if (TemplateID <= 0) {
                TemplateID = FlowUtil.getTemplateIDOfFlow(con, FF.String2Int(flowid));
            }

           if (TemplateID <= 0  && data.trim().length() > 0) {
                throw new Exception("指定的模板不合法");
            }

            int unit = getFlowUnit(request,con, flowid);

            // The work must belong to the same unit as both the operator and the flow, for example
            // an operator in unit 3 cannot start a flow owned by unit 5.
            if (unit != userUnit) {
                throw new Exception("操作员所在核算单位与流程所属核算单位不一至");
            }

            dbf.setAutoCommit(con, false);
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mywork  ");

            // The caller's guid decides between insert and update. With no existing row, every
            // initial column is set. With an existing row, the stored id and flowid replace the
            // arguments, so an edit cannot move a work to another flow.
            ds.retrieve("guid='" + guid + "'");
            int rc = ds.getRowCount();
            ds.setUpdateProperty("oa_mywork", "id", "*|~id", "id");
            content = FF.SafeHTMLSource(request,content, true);

            boolean isNew = false;
            if (rc == 0) {
                isNew = true;
                ds.insertRow(0);

                ds.setValue(0, "userid", userid);
                ds.setValue(0, "flowid", flowid);
                ds.setValue(0, "flowname", flowName);
                ds.setValue(0, "templateid", TemplateID);
                ds.setValue(0, "guid", guid);
                ds.setValue(0, "state", 0d);
                ds.setValue(0, "noflow", noflow);
                ds.setValue(0, "querymobile", querymobile);
                ds.setValue(0, "ontime",0d);
                ds.setValue(0, "laststatisticsdateint",0d);
                ds.setValue(0, "lasttip", User.UserID2ShowName(userid)+"正在起草");
                ds.setValue(0, "unit", unit);
                ds.setValue(0, "thirddata", thirdData);
                ds.setValue(0, "pworkid", pworkid);
            }
            else{
               retID=ds.getInt(0, "id")+"";
               flowid=ds.getString(0,"flowid");

            }
            // Both the rated and the needed days of the work are reset from the flow's default on
            // every save, including edits.
            int rateddays=FlowUtil.GetFlowNeeddays(con,new Integer(flowid));
            ds.setValue(0,"rateddays",rateddays);
            ds.setValue(0,"needdays",rateddays);
            ds.setValue(0, "content", content);
            ds.setValue(0, "subject", subject.trim());
            ds.setValue(0, "level_", level);
            ds.setValue(0, "rq", rq);
            if(!ds.update(true))
                throw new Exception(ds.getError().getMessage());
            // A new row's id is not known until the insert is done, so the work is read again by
            // guid to obtain it for the process row and the reply.
            if (retID.equals("")) {
                ds.retrieve("guid='" + guid + "'");
                if (ds.getRowCount() == 0) throw new Exception("保存后无法检索出来");
                retID = ds.getString(0, "id");
            }
            String firstStepGuid = FlowUtil.GetFlowFirstStepGUID(con, new Integer(flowid).intValue());

            DataStore_2 dsProcess=DataStoreFactory.newDataStore(con,"select  * from oa_mywork_process ");
            dsProcess.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
            // The first-step rows found for the id argument are deleted before a fresh first-step
            // row is added for retID.
            dsProcess.retrieve("isfirst=1  and  workid="+id);
            for(int i=0;i<dsProcess.getRowCount();i++){
              dsProcess.deleteRow(0);
            }
            dsProcess.insertRow(999);

            // This guid is returned in the reply as firstprocessguid so the client can address the
            // draft step directly.
            String firstGUID = DataStoreFactory.newGUID();
            dsProcess.setValue(0,"guid",firstGUID);
            dsProcess.setValue(0,"workid",retID);
            dsProcess.setValue(0,"flowid",flowid);
            dsProcess.setValue(0,"nodeguid",firstStepGuid);
            dsProcess.setValue(0,"executorid",userid);
            dsProcess.setValue(0,"executorid_origin",userid);
            dsProcess.setValue(0,"owner_id",userid);
            dsProcess.setValue(0,"isfirst",1d);
            dsProcess.setValue(0,"state",0d);
            dsProcess.setValue(0,"commitdate",rq);
            // The draft step gets the needed and rated days of the flow's first node, starts as
            // received and state 0, and records rq as its commit date.
            int nodeNeedDays=FlowUtil.NodeNeedDays(con,firstStepGuid);
            dsProcess.setValue(0,"needdays",nodeNeedDays);
            dsProcess.setValue(0,"rateddays",nodeNeedDays);
            dsProcess.setValue(0,"ontime",0d);
            dsProcess.setValue(0,"needdayslog","");
            dsProcess.setValue(0,"received",1d);
            dsProcess.setValue(0,"processinim",0d);
            dsProcess.setValue(0,"thirddata",firstStepThirdData);
            if(!dsProcess.update(true)){
                throw new Exception(dsProcess.getError().getMessage());
            }

            // The master table comes from the form template. An empty name means the flow has no
            // form data table, and the whole block is skipped.
            String masteTable=FlowUtil.getTemplateMasteTable(request, TemplateID + "", "form",unit);
            if (!masteTable.equals("")) {
                ArrayList cols=FF.getColumnList(data);
                DataStore_2 dsMaster = DataStoreFactory.newDataStore(con, "select * from " + masteTable);
                dsMaster.setUpdateProperty(masteTable, "id", "*", "id");
                // The master row uses the work guid as both its id and gguid; $Delete later
                // removes form data by that gguid.
                dsMaster.retrieve("id='" + guid + "'");
                if(dsMaster.getRowCount()==0){
                  dsMaster.insertRow(0);
                  dsMaster.setValue(0, "id", guid);
                  dsMaster.setValue(0, "gguid", guid);
                }
                if (dsMaster.columnExists("workid")) {
                    dsMaster.setValue(0, "workid", retID);
                }
                ZDataParser zdp = new ZDataParser(data);
                // Each column listed by getColumnList(data) gets its value from the same data
                // through ZDataParser, defaulting to an empty string.
                for(int ci=0;ci<cols.size();ci++){
                    String col=(String)cols.get(ci);
                    String value=zdp.get(col,"");
                    dsMaster.setValue(0, col, value);
                }
                // Bill columns that exist but are still null get defaults: billtype -999999,
                // billno the work guid, billdate rq and userid the operator. Values already
                // present are kept.
                if (dsMaster.columnExists("billtype")&& dsMaster.getValue(0, "billtype")==null) {
                    dsMaster.setValue(0, "billtype",-999999d);
                }
                if (dsMaster.columnExists("billno")&& dsMaster.getValue(0, "billno")==null) {
                    dsMaster.setValue(0, "billno",guid);
                }
                if (dsMaster.columnExists("billdate")&& dsMaster.getValue(0, "billdate")==null) {
                    dsMaster.setValue(0, "billdate",rq);
                }
                if (dsMaster.columnExists("userid")&& dsMaster.getValue(0, "userid")==null) {
                    dsMaster.setValue(0, "userid",userid);
                }
                if(!dsMaster.update(true))
                    throw new Exception(dsMaster.getError().getMessage());
            }
            dbf.commit(con);


            ret = "<ok>true</ok><id>" + retID + "</id><firstprocessguid>"+firstGUID+"</firstprocessguid>";
            if (isNew) {
                Server.SystemFeedbackAction(userid, ChatApplet.ACTION_RefreshWorkFlow);
            }
        } catch (Exception e) {
            // Any failure rolls back the whole save, including the work row, the process row and
            // the form data, and is logged before the error reply is built.
            dbf.rollback(con);
            FF.log(e.getMessage());
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        }
        return ret;
    }

    /**
     * Changes the working days of one process step. Only a direct superior of the step's executor
     * may do this, as decided by User.SomeoneIsMasterOfOtherOne.
     */
    public String ChangeNeeddays(String id,String days){
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *   from oa_mywork_process  where id="+id);
            ds.retrieve();
            if (ds.getRowCount() == 0) {
                throw new Exception("该处理记录已经不存在。");
            }
            int executorid=ds.getInt(0,"executorid");
            if(!User.SomeoneIsMasterOfOtherOne(con,user.getId(),executorid)){
             throw new Exception("只允许部门领导给直属下属设置工作日。");
            }
            int needdays=0;
            // The days must parse as an integer greater than 0 and differ from the current value;
            // "2.5", "0" or an unchanged 3 each stop the change with an error.
            try{
               needdays=new Integer(days);
            }catch(Exception e){
                throw  new Exception("指定的工作日不是合法的数字，请输入一个整数");
            }
            if(needdays<=0){
                throw  new Exception("工作天数必须大于0，最少为1个工作日。");
            }
            ds.setUpdateProperty("oa_mywork_process", "id", "*|~id", "id");
            int oldneeddays=ds.getInt(0,"needdays");
            if(oldneeddays==needdays){
                throw  new Exception("本来就是"+needdays+"个工作日。");
            }
            ds.setValue(0,"needdays",needdays);
            int dodays=ds.getInt(0,"realdays");
            // On-time status is recomputed from the new needed days and the days already spent
            // (realdays), so shortening the limit can change the status right away.
            ds.setValue(0,"ontime",FE_Util.WorkOnTimeTest(needdays,dodays));
            // The change is appended to needdayslog, separated by <br> from earlier entries, as a
            // timestamp, the editor's show name, the old value and the new value, for example 3
            // and then 5.
            StringBuffer sb=new StringBuffer(ds.getString(0,"needdayslog"));
            if(sb.length()>0) sb.append("<br>");
            sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()));
            sb.append(user.getShowName()).append("将工作日由");
            sb.append(oldneeddays).append("改为").append(needdays);
             ds.setValue(0,"needdayslog",sb.toString());
             if(!ds.update(true))
                 throw new Exception(ds.getError().getMessage());
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;

    }


    /**
     * Sets a per-work override of a node's working days, stored in oa_mywork_needdays under the
     * work id and node guid, before that node is reached.
     */
    public String ChangeNeeddays(String workid,String guid,String days){
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *   from oa_mywork_needdays  where workid="+workid+" and  nodeguid='"+guid+"'");
            ds.retrieve();
            // A missing override row is seeded with the node's default days, so the comparison
            // with the requested value below works on the first change. The row is saved only by
            // the update at the end.
            if(ds.getRowCount()==0){
                ds.insertRow(0);
                ds.setValue(0,"workid",workid);
                ds.setValue(0,"nodeguid",guid);
                ds.setValue(0,"needdays",FlowUtil.NodeNeedDays(con,guid));
            }

            DataStore_2 dsNode = DataStoreFactory.newDataStore(con, "select executorid  from oa_flow_node where guid='"+guid+"'");
            dsNode.retrieve();
            if (dsNode.getRowCount() == 0) {
                throw new Exception("在ChangeNeeddays中取步骤执行人时，数据不存在。");
            }
            // The node's executor list is separated by spaces. Blank and -1 entries are skipped,
            // and the change is allowed once any listed executor is a direct subordinate of the
            // current user, for example "12 -1 15" checks 12 and then 15.
            StringTokenizer stk=new StringTokenizer(dsNode.getString(0,"executorid")," ");
            boolean canModify=false;
            while(stk.hasMoreTokens()){
              String t=stk.nextToken().trim();
              if(t.equals("")||t.equals("-1")) continue;
              int executorid=new Integer(t);
             if(User.SomeoneIsMasterOfOtherOne(con,user.getId(),executorid)) {
              canModify=true;
              break;
             }
         }
            if(!canModify) throw new Exception("只允许部门领导给直属下属设置工作日。");
            int needdays=0;
            try{
                needdays=new Integer(days);
            }catch(Exception e){
                throw  new Exception("指定的工作日不是合法的数字，请输入一个整数");
            }
            if(needdays<=0){
                throw  new Exception("工作天数必须大于0，最少为1个工作日。");
            }
            ds.setUpdateProperty("oa_mywork_needdays", "id", "*|~id", "id");
            int oldneeddays=ds.getInt(0,"needdays");
            if(oldneeddays==needdays){
                throw  new Exception("本来就是"+needdays+"个工作日。");
            }
            ds.setValue(0,"needdays",needdays);
            StringBuffer sb=new StringBuffer(ds.getString(0,"needdayslog"));
            if(sb.length()>0) sb.append("<br>");
            sb.append(FF.Get_yyyyMMdd_HHmm_FormatedDate(new Date()));
            // This log entry uses the user's name, whereas the single-process variant logs the
            // show name.
            sb.append(user.getName()).append("将工作日由");
            sb.append(oldneeddays).append("改为").append(needdays);
             ds.setValue(0,"needdayslog",sb.toString());
             if(!ds.update(true))
                 throw new Exception(ds.getError().getMessage());
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;

    }


    /**
     * Marks one pass addressed to the current user as removed. The userid_to condition restricts
     * the lookup to the user's own passes, so any other id fails as not found.
     */
    public String RelayOK(String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_mywork_pass   where  userid_to=" + user.getId() +
                    " and  id =" + id);
            ds.retrieve();
            ds.setUpdateProperty("oa_mywork_pass", "id", "*", "id");
            if (ds.getRowCount() != 1) {
                throw new Exception("不存在指定的签收");
            }

            ds.setValue(0, "removed", 1d);

            if(!ds.update(true))
                throw new Exception(ds.getError().getMessage());

            ret = "<ok>true</ok>";

        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Receives one pending pass (state 0) addressed to the current user and identified by guid.
     * The receive runs in a transaction, and then both the receiver and the sender are notified.
     */
    public String quickReceiveOne(String guid) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int userid = user.getId();
        int unit = user.getUnit();

        try {
            con = dbf.getConnection();

            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , userid_from   from oa_mywork_pass   where  state=0   and  userid_to=" + userid + " and   guid ='" + guid + "'");
            ds.retrieve();
            if (ds.getRowCount() != 1) {
                throw new Exception("工作已经签收，或不存在");
             }
            String id = ds.getString(0, "id");
            dbf.setAutoCommit(con, false);
            // The reply is whatever ReceivePass returns, passed through unchanged.
            ret = FE_ReceivePass.ReceivePass(id, con, userid, unit);
            dbf.commit(con);
            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
       int userid_from=ds.getInt(0,"userid_from");
       Server.SystemFeedbackAction(userid_from, ChatApplet.ACTION_RefreshWorkFlow);

        } catch (Exception e) {
            dbf.rollback(con);
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


    /**
     * Receives every pending pass in the list. ids must begin with a comma because it is appended
     * after a literal 0, so ",5,7" becomes "in (0,5,7)".
     */
    public String Receive(String ids) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int userid = user.getId();
        int unit = user.getUnit();

        try {
            con = dbf.getConnection();
            if (ids.equals("")) throw new Exception("没有工作需要接收");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id   from oa_mywork_pass   where  state=0   and   id   in  (0" + ids + ")");
            ds.retrieve();
            // Each pass is committed separately. A failure rolls back only the pass in progress,
            // and earlier passes stay received. The reply holds only the last ReceivePass result.
            for (int i = 0; i < ds.getRowCount(); i++) {
                String id = ds.getString(i, "id");
                dbf.setAutoCommit(con, false);
                ret = FE_ReceivePass.ReceivePass(id, con, userid, unit);
                dbf.commit(con);
            }
            // Senders are looked up over all the listed ids, whatever their state, and each is
            // notified once through the distinct query.
            ds.setSelect("select distinct  userid_from   from oa_mywork_pass   where   id   in  (0" + ids + ")");
            ds.retrieve();
            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);

            for (int i = 0; i < ds.getRowCount(); i++) {
                int userid_from = ds.getInt(i,"userid_from");
                Server.SystemFeedbackAction(userid_from, ChatApplet.ACTION_RefreshWorkFlow);
            }


        } catch (Exception e) {
            dbf.rollback(con);
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Receives the listed passes and immediately submits the resulting process steps in one batch
     * through BlindStepWork.
     */
    public String ReceiveAndBlinkStep(String ids) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int userid = user.getId();
        int unit = user.getUnit();

        try {
            con = dbf.getConnection();
            if (ids.equals("")) throw new Exception("没有工作需要接收");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id   from oa_mywork_pass   where  state=0   and   id   in  (0" + ids + ")");
            ds.retrieve();
            String processIDS="";
            for (int i = 0; i < ds.getRowCount(); i++) {
                String id = ds.getString(i, "id");
                 dbf.setAutoCommit(con, false);
                String t = FE_ReceivePass.ReceivePass(id, con, userid, unit);
                 // The processid tag in each ReceivePass reply is collected into a comma-prefixed
                 // list such as ",12,15", the same format BlindStepWork expects. A missing or
                 // non-positive id is skipped.
                 ZDataParser zdp=new ZDataParser(t);
                int processID=zdp.get("processid",0);
                if(processID>0) processIDS=processIDS+","+String.valueOf(processID);
                 dbf.commit(con);
            }

            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
            // When no receive produced a process step, nothing can be submitted yet, and the error
            // explains that more submissions may be needed first.
            if(processIDS.equals("")) {
                 ret = "<ok>false</ok><error>工作在签收后，可能还需要等待更多的递交后才能继续递交。</error>";
                return ret;
            }
            // BlindStepWork opens and releases its own connection and resolves the user again from
            // the request.
            ret=this.BlindStepWork(processIDS,"");
        } catch (Exception e) {
            dbf.rollback(con);
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);

        }
        return ret;
    }


    /**
     * Stores the querymobile value of one work by id, failing when the row no longer exists.
     */
    public String SetQueryMobile(String id, String mobile) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        String retID = "";
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_mywork  ");
            ds.retrieve("id=" + id);
            int rc = ds.getRowCount();
            ds.setUpdateProperty("oa_mywork", "id", "*|~id", "id");

            if (rc == 0) {
                throw new Exception("数据已经不存在。");
            }
            ds.setValue(0, "querymobile", mobile);
            if(!ds.update(true))
                throw new Exception(ds.getError().getMessage());
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


    /**
     * Submits several process steps to their next steps at once. On PassWhomException the reply
     * asks the client to choose recipients and returns the same ids so the call can be repeated.
     */
    public String BlindStepWork(String ids, String comment) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int userid = user.getId();
        int unit = user.getUnit();
        DataStore_2 ds = null;
        try {
            con = dbf.getConnection();
            int currentGroupId = user.getCurrentGroupId(con);
            if (ids.equals("")) throw new Exception("没有工作需要递交");
            // Only steps still in state 0 are loaded; ids uses the comma-prefixed form appended
            // after 0.
            ds = DataStoreFactory.newDataStore(con, "select  id  ,nodeguid  from oa_mywork_process   where  state=0   and   id   in  (0" + ids + ")");
            ds.retrieve();
            // All selected steps must be at the same flow node; steps at nodes A, A and B are
            // rejected because a batch moves them through one shared next-node decision.
            String nodeguid = ds.getString(0, "nodeguid");
            for (int i = 1; i < ds.getRowCount(); i++) {
                if (!ds.getString(i, "nodeguid").equals(nodeguid)) {
                    throw new Exception("选中的工作下一步处理不相同，不允许批量递交。");
                }
            }
            // A node whose disablebenchsubmit is 1 refuses batch submission.
            if(FF.GetIntFromSQL(con,"select disablebenchsubmit from oa_flow_node where guid='"+nodeguid+"'")==1){
                throw new Exception("当前处理被设置成禁止批量递交，所以不允许执行批量递交。");
            }
            // Any unapproved delegation request (state 0) made by this user for one of the
            // selected pending steps blocks the batch; only whether such a row exists matters.
            DataStore_2 dsDelegateApply = DataStoreFactory.newDataStore(con, "select  id  from oa_mywork_delegateapply where  state=0  and  userid_from ="+userid+
              "  and   exists (  select  oa_mywork_process.guid  from oa_mywork_process   where  oa_mywork_process.guid =  oa_mywork_delegateapply.process_guid and oa_mywork_process.state=0   and  oa_mywork_process.id   in  (0" + ids + "))  ");
            dsDelegateApply.setOnceRetrieveCount(1);
            dsDelegateApply.retrieve();
            if(dsDelegateApply.getRowCount()>0)
                throw new Exception("在您选定的工作中，有些工作您做了委托申请，且这些申请尚未批复，您不能快速递交他们。您可以继续等待直至这些申请被批复，或放弃这些委托申请后，再做递交。");

            for (int i = 0; i < ds.getRowCount(); i++) {
                int id = ds.getInt(i, "id");
                // Each step is handed to BlinkPassToSomeNext on this same connection with the
                // user's current group and the shared comment.
                FE_PassToNext.BlinkPassToSomeNext(request(),id, con, userid, currentGroupId, unit, comment);

            }
            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
            // The recipients to notify are found from the passes created from the selected steps,
            // through process_guid_from.
            ds.setSelect(" select  distinct  userid_to  from oa_mywork_pass  where process_guid_from  in ( select guid   from oa_mywork_process   where    id   in  (0" + ids + "))");
            ds.retrieve();
            for (int i = 0; i < ds.getRowCount(); i++) {
                int userid_to = ds.getInt(i, "userid_to");
                Server.SystemFeedbackAction(userid_to, ChatApplet.ACTION_RefreshWorkFlow);
            }
            ret = "<ok>true</ok>";
        } catch (PassWhomException e2) {
             // The exception text is Base32-encoded so that it can travel inside the fragment
             // without breaking its tags.
             ret="<ok>needselectpasstowhom</ok><ids>"+ids+"</ids><error>"+  Base32Coder.encode(e2.getMessage().getBytes())+"</error>";
           return ret;

        }
        catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Returns several process steps to whoever passed them in, using the given reason.
     */
    public String BlindRollbackWork(String ids, String reason) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        int userid = user.getId();
        HttpServletRequest  req=request();
        HttpServletResponse res=response();
        user.getUnit();
        DataStore_2 ds = null;
        try {
            con = dbf.getConnection();
            user.getCurrentGroupId(con);
            if (ids.equals("")) throw new Exception("没有工作需要退回");


            DataStore_2 dsDelegateApply = DataStoreFactory.newDataStore(con, "select  id  from oa_mywork_delegateapply where  state=0  and  userid_from ="+userid+
              "  and   exists (  select  oa_mywork_process.guid  from oa_mywork_process   where  oa_mywork_process.guid =  oa_mywork_delegateapply.process_guid and oa_mywork_process.state=0   and  oa_mywork_process.id   in  (0" + ids + "))  ");
            dsDelegateApply.setOnceRetrieveCount(1);
            dsDelegateApply.retrieve();
            if(dsDelegateApply.getRowCount()>0)
                throw new Exception("在您选定的工作中，有些工作您做了委托申请，且这些申请尚未批复。您可以取消这些委托申请后，再做退回。");


            ArrayList<Integer> userlist=new ArrayList();
            // Only passes leading into non-first steps are returned; when none exist, the selected
            // works are all still drafts and the call fails.
            DataStore_2 tds = DataStoreFactory.newDataStore(con, " select  id,   userid_from  from oa_mywork_pass  where process_guid_to  in ( select guid   from oa_mywork_process   where  isfirst=0 and     id   in  (0" + ids + "))");
              int n=tds.retrieve();
              if(n==0){
                  throw new Exception("已经是起草状态了，不能再退回。");
              }
            // Each pass is undone through FE_Untread.Untread, and a reply whose ok tag is false
            // (or missing) stops the loop with its error text. Steps undone before the failure are
            // not rolled back here.
            for(int i=0;i<n;i++){
                 int userid_from=tds.getInt(i,"userid_from");
                 // Senders are collected without duplicates so that each one is notified once
                 // after all returns.
                 if(!userlist.contains(userid_from))
                 userlist.add(userid_from);
                 String passid=tds.getString(i,"id");
                 String t=FE_Untread.Untread(req,res,passid,reason,"");
                 ZDataParser zdp=new ZDataParser(t);
                 if(zdp.get("ok","false").equals("false")){
                     throw new Exception(zdp.get("error",""));
                 }
            }

            Server.SystemFeedbackAction(user.getId(), ChatApplet.ACTION_RefreshWorkFlow);
            for (int i = 0; i <userlist.size(); i++) {
                int userid_from = userlist.get(i);
                Server.SystemFeedbackAction(userid_from, ChatApplet.ACTION_RefreshWorkFlow);
            }
            ret = "<ok>true</ok>";
        } catch (PassWhomException e2) {
             ret="<ok>needselectpasstowhom</ok><ids>"+ids+"</ids><error>"+  Base32Coder.encode(e2.getMessage().getBytes())+"</error>";
           return ret;

        }
        catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }



    /**
     * Runs a caller-supplied statement prefix after adding a condition that keeps it to rows whose
     * gguid belongs to the works of the listed process steps. For example, "update t set x=1" with
     * ids ",4" affects only rows of the work that owns process 4.
     */
    public String BlindPaiGong(String sql,String ids) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            sql=sql+" where  gguid in ( select  guid from oa_mywork where id in ( select distinct workid from  oa_mywork_process   where    id   in  (0" + ids + "))) ";
            FF.log(sql);
            FF.SafeExecute(con,sql);
            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Toggles urgency on the listed works and stores the same reason on each.
     */
    public String Quicken(String ids,String reason) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);
        user.getId();
        try {
            con = dbf.getConnection();

            if (ids.equals("")) throw new Exception("没有工作需要加急");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , level_  ,quickenreason from oa_mywork    where     id   in  (0" + ids + ")");
            ds.retrieve();
            ds.setUpdateProperty("oa_mywork", "id", "*", "id");
            for (int i = 0; i < ds.getRowCount(); i++) {
                // level_ 0 becomes 1 and any other value becomes 0, so 1 and 2 both become 0. All
                // rows are saved by a single update.
                int level = ds.getInt(i, "level_");
                if (level == 0) {
                    level = 1;
                }
                else level=0;
                ds.setValue(i,"level_",level);
                ds.setValue(i,"quickenreason",reason);
            }
            if(!ds.update(true))
                throw new Exception(ds.getError().getMessage());

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


}
