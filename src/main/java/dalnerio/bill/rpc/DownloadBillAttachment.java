/*
 * Streams one stored bill attachment to the browser, found by numeric id or by guid. When no row
 * matches, the request is redirected to the work-attachment servlet. The view-permission check can
 * be skipped by request. The bytes come either from a linked file on disk or from the row's
 * content column, which holds Base64-encoded gzip data. billRightPermit wraps the flow-form
 * permission call into a message string, and createDefaultAttachmentBody copies a template
 * document into a work item's attachment body.
 */
package dalnerio.bill.rpc;

import IM.server.Server;
import IM.util.Base64Coder;

import sollevex.RPCParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.flow.jsprpc.DownloadMyMailAttachment;
import dalnerio.flow.jsprpc.SaveAttachment;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/*
* 直接下载指定的单据附件，而不需要管理路径
 */
public class DownloadBillAttachment  extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {
        doPost(req,res);
    }

    protected void  doPost(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {
        User user = User.getUserFromRequest(req);
        String Action = FF.GetStringFromRequest(req, "action", "open");
        String aid = FF.GetStringFromRequest(req, "id", "");
        boolean free = FF.GetStringFromRequest(req, "free", "").equals("true");
        DBF dbf = DBF.getInstance();
        Connection con = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            con = dbf.getConnection();
            String content = "";
            String filename = "";
            String attachmentRealFile = "";
            boolean isLink = false;
            String billid="";


            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from oa_bill_attachment ");
            // Only a value that round-trips unchanged through the integer conversion, such as 42,
            // is looked up by id; anything else is matched as a guid, with single quotes doubled.
            if( aid.equals(String.valueOf(FF.String2Int(aid)))){
                ds.retrieve(" id=" + aid);
            }else{
                ds.retrieve("guid='" + aid.replace("'", "''") + "'");
            }
            billid = ds.getString(0, "bill_guid");
            // The redirect adds isredirect=1, so a request that already carries that flag and
            // still finds no row fails with an error instead of redirecting again.
            if (ds.getRowCount() == 0) {
                if ( FF.GetIntFromRequest(req,"isredirect",0)  ==  1 ){
                    throw new Exception("该附件已不存在");
                }
                // The free flag is forwarded under the name mobile.
                res.sendRedirect("dalnerio.flow.jsprpc.DownloadMyWorkAttachment?action=" + Action+"&id=" + aid + "&mobile=" + free+"&isredirect=1");
                return;
            }
            content = ds.getString(0, "content");
            String tablename = ds.getString(0, "tablename");
            String filename4display = URLEncoder.encode(ds.getString(0, "name"), "UTF-8");
            boolean islink = ds.getInt(0, "islink") ==  1;
            // Linked attachments live on disk at a path resolved from table, bill guid and the raw
            // (unencoded) name; other rows keep their bytes in content.
            if ( islink  ) {
                attachmentRealFile = BillEngine.getAttachmentRealFile(tablename ,billid ,ds.getString(0, "name"));
            }

            // Permission is checked only when free is not true and the user id is not 1; a
            // non-empty reply from billRightPermit becomes the error.
            if( !free ) {
                if ( user.getId() != 1 ){
                    String v = billRightPermit(con,"view" , billid,tablename ,user.getId());
                    if( !v.equals("")){
                        throw new Exception(v);
                    }
                }
            }else{
                FF.log("忽略权限校验");
            }

            FF.setResponseCharacterEncoding(req, res, "UTF-8");
            if (Action.equals("download")) {//下载
                res.setContentType("APPLICATION/OCTET-STREAM");
                res.setHeader("Content-Disposition", "attachment; filename=\"" + filename4display + "\"");
            } else {
                // URL encoding leaves dots untouched, so the extension survives: "Report.PDF"
                // gives "pdf", looked up in the shared type table. A name with no dot, or only a
                // leading dot, leaves the content type unset.
                int p = filename4display.lastIndexOf(".");
                if ( p > 0) {
                    String ext = filename4display.substring(p + 1).toLowerCase();
                    if (DownloadMyMailAttachment.ct.containsKey(ext)) {
                        res.setContentType(DownloadMyMailAttachment.ct.get(ext).toString().toUpperCase());
                    } else {
                        res.setContentType("APPLICATION/OCTET-STREAM");
                    }
                }
            }

            FF.log("附件所在："+ attachmentRealFile    );
            if (islink ){
                bis = new BufferedInputStream(new FileInputStream(new File(Encoding.FileName4ReadWrite(attachmentRealFile))));
            } else{
                // Stored content is gzip data in Base64, so it is decoded first and then inflated
                // while streaming.
                byte[] b = Base64Coder.decode(content.toCharArray());
                ByteArrayInputStream bi = new ByteArrayInputStream(b);
                GZIPInputStream gs = new GZIPInputStream(bi);
                bis = new BufferedInputStream(gs);
            }
            bos = new BufferedOutputStream(res.getOutputStream());
            int once = 1024 * 32;
            byte[] buffer = new byte[once];
            int actually = 0;
            // Copies in 32 KB chunks until read reports end of stream (-1).
            while ((actually = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, actually);
            }
            bis.close();
            bos.flush();
            bos.close();
            // Nulling the streams keeps the finally block from closing them a second time.
            bis = null;
            bos = null;
        } catch (Exception e) {
            // Failures are logged and sent to the user as a feedback message; the HTTP response
            // may then be left without a body.
            FF.log(e.getMessage());
            Server.SystemFeedbackMessage(user.getId(), null, "错误提示" + e.getMessage());
        } finally {
            // The connection is released on every path, and close errors are ignored so they
            // cannot mask the original outcome.
            dbf.ReleaseConnection(con);
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns "" when the user is permitted, a fixed refusal text when the check succeeds but
     * denies, and the call's own error text when the check itself fails.
     */
    public   String  billRightPermit(Connection con, String doWhat   ,String billID,String tableName ,int userid){
        RPCParameter p = new RPCParameter();
        p.put("dowhat", doWhat);
        String TemplateType = MyFile.FORM;
        p.put("tablename", tableName);
        p.put("id", billID);
        p.put("userid", userid);

        p = LoadFlowFormConfig.billRightPermit(con, p);
        boolean b = true;
        String tip = "";
        if (p.Success) {
             b = ((Boolean)p.get("permit")).booleanValue();
            if ( !b) {
                return "抱歉，您无权操作。";
            }else{
                return "";
            }
        }else{
            return p.ErrorText;
        }
    }



    /*创建默认的附件主文件
     */
    public void  createDefaultAttachmentBody(HttpServletRequest req,int unit, Connection con,int ThisWorkID) {
        //找到文件
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id , flowid, attachmentname   from  oa_mywork ");
        // Reads the work row to get its flow, then the flow's form template, whose doctemplate
        // folder may hold a master.doc.
        ds.retrieve("id=" + ThisWorkID);
        int flowid = ds.getInt(0, "flowid");
        String attachmentname = ds.getString(0, "attachmentname");
        int templateid = FlowUtil.getTemplateIDOfFlow(con, flowid);
        String path = LoadFlowFormConfig.getTemplatePath(unit, templateid + "", "form") + "/doctemplate" ;
        // The folder is created even when no master.doc is present, so later saves into it have
        // somewhere to go.
        FF.MkDirs(path);
        String file = path + "/master.doc";
        File f = new File(file);
        // Without a template-specific master.doc, the application's template/new.doc is used as
        // the default body.
        if (!f.exists()) {
            file = System_BaseInfo.AppRoot + File.separator + "template/new.doc" ;
        }
        //将默认的附件主文件保存为工作的附件主文件
        SaveAttachment.SaveFileToWorkAttachmentBody(file   ,con,ThisWorkID);
    }
}
