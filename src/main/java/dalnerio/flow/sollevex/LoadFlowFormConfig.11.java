package dalnerio.flow.sollevex;

import IM.client.ChatApplet;
import IM.server.Server;
import IM.util.Escape;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import flow.ZDataParser;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import sms.SMSMsg;
import sms.SMSPool;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.FE_PassToNext;
import dalnerio.flow.engine.FE_Util;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.MyFlowManage;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller {

    /**
     * 取得指定部门的名称。
     * 传入：groupid，部门id。
     * 传出：name，部门名称。
     */
    public RPCParameter getRelativeGroupName(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            con = dbf.getConnection();
            String s = param.get("groupid", "");
            int groupid = FF.String2Int(s);
            String h = getRelativeFullName(con, groupid);
            ret.put("name", h);

            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public static String getRelativeFullName(Connection con, int bmid) {
        if (bmid == 0) {
            return "";
        }
        DataStore_2 ds = DataStoreFactory.
                         newDataStore(con,
                                      "select  id, pid , name  from oa_mygroup  where id=" +
                                      bmid);
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            return "";
        }
        String name = ds.getString(0, "name");
        int pid = ds.getInt(0, "pid");
        if (bmid > 0) {
            return name;
        } else {
            return getRelativeFullName(con, pid) + "/" + name;
        }
    }

    public static int getIdOfSubDepartment(Connection con, int bmid,
                                           String subName) {
        if (bmid < 0) {
            return 0;
        }
        // 转义单引号，避免拼接SQL时被注入
        String safeName = subName == null ? null : subName.replace("'", "''");
        DataStore_2 ds = DataStoreFactory.
                         newDataStore(con,
                                      "select  id   from oa_mygroup  where pid=" +
                                      bmid + " and  ( name='" + safeName +
                                      "' or code='" + safeName + "'  ) ");
        ds.retrieve();
        if (ds.getRowCount() == 1) {
            return ds.getInt(0, "id");
        }
        return -1;
    }

    /**
     * 导入流程时，检测所有使用而导入的表是否已经存在。
     * 传入： tables，一个字符串数组。里面包含要检测的表名称。
     */
    public RPCParameter testTableExistsOnImportFlow(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try {
            String[] tables = (String[])param.get("tables");
            con = dbf.getConnection();
            for(int i=0;i<tables.length;i++){
                if(FF.tableExists(con,tables[i])){
                    throw new Exception(tables[i] + "表已经存在");
                }
            }
            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 导入流程包。
     * 传入：map，目录到二进制的映射。
     */
    public RPCParameter ImportZipFlow(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)param.request();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        User user = User.getUserFromRequest(request);
        try {
            HashMap map = (HashMap)param.get("map");
            con = dbf.getConnection();
            ImportZipFlow.Import(request, map, ret, con, user.getUnit());
            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


    public RPCParameter sendSMS2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        int userid = param.get("userid",-1);
        sendSMS2(info,userid);
        ret.Success = true;
        return ret;
    }

    /**
     * 给指定的内部人员编号对应的人或者直接电话号码发送短信。
     * 传入：info，消息内容；whom 内部人员编号或者电话号码。
     */
    public RPCParameter sendSMS3(RPCParameter param){
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        String whom = param.get("whom","");
        sendSMS3(info,whom);
        ret.Success = true;
        return ret;

    }

    /**
     * 给一个指定的人员发送短信，同时指定这个人的短信服务中心号码。
     * 传入：info，消息内容；whom 内部人员编号或者电话号码。  tel 即将使用到的短信服务中心号码。
     */
    public RPCParameter sendSMS4(RPCParameter param){
        RPCParameter ret = new RPCParameter();
        String info = param.get("info","");
        String whom = param.get("whom","");
        String tel = param.get("tel","");
        sendSMS4(info,whom,tel);
        ret.Success = true;

        return ret;
    }



    public RPCParameter alert2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String msg = param.get("msg","");
        int userid = param.get("userid",-1);
        alert2(msg,userid);
        ret.Success = true;
        return ret;
    }

    public RPCParameter navigate2(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String url = param.get("url","");
        int userid = param.get("userid",-1);
        navigate2(url,userid);
        ret.Success = true;
        return ret;
    }

    public RPCParameter navigate3(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        String url = param.get("url","");
        int userid = param.get("userid",-1);
        navigate3(url,userid);
        ret.Success = true;
        return ret;
    }

    public static void sendSMS2(String info,int userid) {
        DBF dbf = DBF.getInstance();
        if (dbf == null) {
            return;
        }
        Connection con = null;
        try {
            con = dbf.getConnection();
            if (con == null) {
                return;
            }
            SMSMsg msg = new SMSMsg(0, User.UserID2UnitID(userid),
                                    User.getMobile(userid), info);
            SMSPool.newSendTask(con, msg);
        } catch (Exception ex) {

        } finally {
            dbf.ReleaseConnection(con);
        }
    }

    public static void sendSMS3(String info,String whom) {
        FF.log("发送给：" + whom + "：短信：" + info);
        SMSMsg msg = new SMSMsg(0, 1,
                                whom, info);
        try {
            SMSPool.newSendTask(null, msg);
        } catch (Exception ex1) {
            FF.log(ex1.getMessage());
        }
    }
    public static void sendSMS4(String info,String whom,String tel) {
            SMSMsg msg = new SMSMsg(0, 1,
                                    whom, info);
            msg.serviceTel = tel;
            try {
                SMSPool.newSendTask(null, msg);
            } catch (Exception ex1) {
                FF.log(ex1.getMessage());
            }
        }


    public static void alert2(String msg,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     msg);
        Server.SystemFeedbackAction(userid,
                                    "<action>message</action><info>" +
                                    Escape.escape(msg) +
                                    "</info>");
    }

    public static void navigate2(String url,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     "@wisesoft@im@openurl@" + url);

    }

    public static void navigate3(String oaurl,int userid) {
        Server.SystemFeedbackMessage(userid, null,
                                     "@wisesoft@im@openoaurl@" + oaurl);

    }


    /**
     * 快速触发处理流程的方法。
     * 传入的参数，processid。
     */
    public RPCParameter sendQuickProcessWorkAction(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        int processid = param.get("processid",0);
        int userid = param.get("userid",-1);
        sendQuickProcessWorkAction(processid,userid);
        ret.Success = true;
        return ret;

    }

    public static void sendQuickProcessWorkAction(int processid,int toUserid){
        Server.SystemFeedbackAction(toUserid,ChatApplet.ACTION_QuickProcessWork + "_" + processid);
    }

    /**
     * 快速触发接收流程的方法。
     */
    public RPCParameter sendQuickReceiveWorkAction(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        int userid = param.get("userid",-1);
        sendQuickReceiveWorkAction(userid);
        ret.Success = true;
        return ret;
    }

    public static void sendQuickReceiveWorkAction(int userid){
        Server.SystemFeedbackAction(userid,ChatApplet.ACTION_QuickReceiveWork);
    }

    /**
     * 流程传送
     * 传入：
     * processid oa_mywork_process.id
     * tonodeguid 目标节点的GUID
     * touserid 目标人员ID
     * comment 传送意见
     * unconditionally 是否使用无条件方式传递
     * forceReceive    是否使用强制接收方式处理流程
     * days  该节点工作的截点时间。
     */
    public RPCParameter workflow_passto(RPCParameter p) {
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)p.request();

        int processid = p.get("processid",0);
        String toNodeGuid = p.get("tonodeguid","");
        int toUserid = p.get("touserid",0);
        String comment = p.get("comment","");
        boolean unconditionally = p.get("unconditionally", false);
        boolean forceReceive = p.get("forceReceive", false);
        int days = p.get("days",0);

        ret.ErrorText =
                FE_Util.workflow_passto(request,processid,toNodeGuid,toUserid,comment,unconditionally,forceReceive,days);
        ret.Success = ret.ErrorText.equals("");
        return ret;
    }
    public RPCParameter workflow_passtoMore(RPCParameter p){
        RPCParameter ret = new RPCParameter();
            HttpServletRequest request = (HttpServletRequest)p.request();

            int processid = p.get("processid",0);
            String toNodeGuid = p.get("tonodeguid","");
            String toUserid = p.get("touserid", "");
            String comment = p.get("comment","");
            boolean unconditionally = p.get("unconditionally", false);
            boolean forceReceive = p.get("forceReceive", false);
            int days = p.get("days",0);

        ret.ErrorText =
                FE_Util.workflow_passtoMore(request,processid,toNodeGuid,toUserid,comment,unconditionally,forceReceive,days,"");
            ret.Success = ret.ErrorText.equals("");
        return ret;
    }

    public RPCParameter workflow_untread(RPCParameter p){
        RPCParameter ret = new RPCParameter();
            int passid = p.get("passid",0);
            String reason = p.get("reason","");
            boolean unconditionally = p.get("unconditionally", false);
        ret.ErrorText =
            FE_Util.workflow_untread(passid,reason,unconditionally);
            ret.Success = ret.ErrorText.equals("");
        return ret;
    }
    public RPCParameter workflow_receivePass(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        int passId = p.get("passId",0);
        ret.ErrorText =
            FE_Util.workflow_receivePass((HttpServletRequest)p.request(),passId);
            ret.Success = ret.ErrorText.equals("");
        return ret;

    }
    public RPCParameter workflow_cancelProcess(RPCParameter p){
        RPCParameter ret = new RPCParameter();
        int processid = p.get("processid",0);
        ret.ErrorText =
            FE_Util.workflow_cancelProcess(processid);
            ret.Success = ret.ErrorText.equals("");
        return ret;

    }
    /**
     * 表单设计器中模板的粘贴功能，在后台处理。
     */
    public RPCParameter remotePaste(RPCParameter param) {
        RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        HttpServletRequest request = (HttpServletRequest) param.request();
        User user = User.getUserFromRequest(request);

        try {
            con = dbf.getConnection();
            String templateid = param.get("templateid", "");
            String ttype = param.get("ttype", "form");
            String path = getTemplatePath(user.getUnit(), templateid, ttype);

            String copyTemplateID = param.get("copyTemplateID", "");
            String copyTemplateType = param.get("copyTemplateType", "form");
            Rectangle copyRange = (Rectangle) param.get(
                    "copyRange");
            int copySheetIndex = param.get("copySheetIndex", 0);
            ArrayList copyDsnList = (ArrayList) param.get("copyDsnList");
            boolean copyDB = false;
            if (copyDB && copyDsnList.size() > 0) {

                boolean newdbfile = false;
                byte[] db = FF.readBytesFromFile(path + "/db.xml");
                Document document = new Document();
                Element root = null;
                try {
                    KXML xml = KXML.newInstance(db);
                    document.parse(xml);
                    root = document.getRootElement();
                } catch (Exception ex) {
                    root = new Element();
                    root.setName("workbook");
                    document.addChild(4, root);
                    newdbfile = true;
                }

                String copypath = getTemplatePath(user.getUnit(), copyTemplateID,
                        copyTemplateType);
                byte[] copydb = FF.readBytesFromFile(copypath + "/db.xml");
                Document copydocument = new Document();
                Element copyRoot = null;
                try {
                    KXML xml = KXML.newInstance(copydb);
                    copydocument.parse(xml);
                    copyRoot = copydocument.getRootElement();
                } catch (Exception ex) {
                    copyRoot = new Element();
                    copyRoot.setName("workbook");
                    copydocument.addChild(4, copyRoot);
                }

                Element[] copyDsc = copyRoot.getElements("datasource");

                for (int ci = 0; ci < copyDsc.length; ci++) {
                    Element copyE = copyDsc[ci];
                    String dsname = copyE.getAttributeValue("name", "");
                    String eType = copyE.getAttributeValue("type", "table");

                    if (copyDsnList.contains(dsname)) {
                        Element[] dsc = root.getElements("datasource");
                        Element target = null;
                        for (int di = 0; di < dsc.length; di++) {
                            Element e = dsc[di];
                            if (e.getAttributeValue("name", "").equals(dsname)) {
                                target = e;
                                break;
                            }
                        }
                        if (target == null) {
                            if (dsc.length > 0) {
                                copyE.setValue("master", "false");
                            }
                            root.addChild(4, copyE);
                        } else {
                            Element tableE = null;
                            Element copyTableE = null;
                            if (eType.equalsIgnoreCase("table")) {
                                tableE = target.getElement("table");
                                copyTableE = copyE.getElement("table");
                            } else {
                                tableE = target;
                                copyTableE = copyE;
                            }

                            Element[] copyCE = copyTableE.getElements("column");
                            Element[] tableCE = tableE.getElements("column");

                            for (int si = 0; si < copyTableE.getChildCount();
                                                         si++) {
                                Object v = copyTableE.getChild(si);
                                if (!(v instanceof Element)) {
                                    continue;
                                }

                                Element copyce = (Element) v;
                                String colname = copyce
                                        .getAttributeValue("name", "")
                                        .
                                        toLowerCase().trim();

                                boolean exists = false;

                                for (int k = 0; k < tableE.getChildCount();
                                                k++) {
                                    v = tableE.getChild(k);
                                    if (!(v instanceof Element)) {
                                        continue;
                                    }
                                    Element ce = (Element) v;
                                    if (ce.getAttributeValue("name", "")
                                                    .toLowerCase().
                                                    trim().equals(colname)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    tableE.addChild(4, copyce);
                                }
                            }

                        }
                    }
                }

                StringWriter sw = new StringWriter();
                XmlWriter xw = new XmlWriter(sw);
                if (newdbfile) {
                    xw.writeLegacy(32,
                                   "xml version=\"1.0\" encoding=\"UTF-8\"");
                }
                document.write(xw);
                backSomeOneFlowForm(path, user.getUnit(), templateid);
                FF.DeleteFile(path + "/db.xml");
                FileOutputStream fos = new FileOutputStream(new
                        File(path + "/db.xml"));
                fos.write(sw.toString().getBytes("UTF-8"));
                fos.flush();
                fos.close();
            }

            param.put("templateid",templateid);
            param.put("action","new");
            param.put("guid","");
            ret = LoadConfig(param);

            param.put("templateid",copyTemplateID);
            param.put("action","new");
            param.put("guid","");
            ret.put("copyconfig", LoadConfig(param));

            ret.Success = true;
        } catch (Exception ex) {
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    /**
     * 在工作启动后针对第一个提交按钮进行提交，并且不需要补充Paper或Content等信息。
     * 这个函数不解析执行相关的内容。 具体的执行调用工作流引擎的来完成。
     */
    public RPCParameter commitFirstStep(RPCParameter param){
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (HttpServletRequest)param.request();
        String workGuid = param.get("workGuid","");
        int userid = param.get("toWhom",0);
        int groupId = param.get("groupid",0);
        ret = commitFirstStep(request,workGuid,userid,groupId);
        return ret;
    }

    public static RPCParameter commitFirstStep(HttpServletRequest request, String workGuid, int toWhom, int groupId){
         RPCParameter ret = new RPCParameter();
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try{
            con = dbf.getConnection();
            // 找到该workid的起草，然后找下一节点。
            String safeGuid = workGuid == null ? null : workGuid.replace("'", "''");
            DataStore_2 ds = DataStoreFactory.
                             newDataStore(con,"select id , flowid from oa_mywork where guid='" +
                safeGuid + "'");
            ds.retrieve();
            if (ds.getRowCount() != 1) {
                throw new Exception("指定的工作不存在");
            }
            int workID = ds.getInt(0,"id");
            int flowID = ds.getInt(0,"flowid");
            DataStore_2 dsProcess = DataStoreFactory.newDataStore(con,
                    "select  * from oa_mywork_process ");
            dsProcess.setUpdateProperty("oa_mywork_process", "id",
                                    "*|~id", "id");

            dsProcess.retrieve("isfirst=1  and  workid="+workID);
            if (dsProcess.getRowCount() != 1) {
                throw new Exception("无法定位到该工作的起草处理记录");
            }
            String firstprocessguid = dsProcess.getString(0, "guid");
            int executorid = dsProcess.getInt(0, "executorid");
            String firstStepGuid = FlowUtil.GetFlowFirstStepGUID(con, flowID);

            String sql =
                "select   a.to_guid ,  name , b.executorid , b.groupid , b.executoridscript,b.type_ "+
                "  , a.script  from oa_flow_edge a , oa_flow_node b  where   a.to_guid = b.guid and  "+
                "a.flowid="+
            String.valueOf(flowID) +" and a.from_guid='" + firstStepGuid + "'  order by groupno asc "; // 必须使用第一个
            DataStore_2 dsNode = DataStoreFactory.
                    newDataStore(con, sql);
            dsNode.retrieve();
            if (dsNode.getRowCount() < 1) {
                throw new Exception("ID为" + flowID + "工作流程的第一步提交无法确定。");
            }
            String nextGuid = dsNode.getString(0,"to_guid");
            String passRet = FE_PassToNext.PassToSomeNext(request, con,
                    executorid, groupId, "guid='" + firstprocessguid + "'",
                    nextGuid + "," + toWhom, MyFlowManage.getFlowUnit(null, con,
                    String.valueOf(flowID)),true,"");
            ZDataParser zdp = new ZDataParser(passRet);
            if(  !zdp.get("ok","true").equalsIgnoreCase("true") ){
                throw new Exception("提交时发生错误，原因是：" + zdp.get("error",""));
            }
            ret.Success = true;
        }catch(Exception ex){
            ret.Success = false;
            ret.ErrorText = ex.getMessage();
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }


}
