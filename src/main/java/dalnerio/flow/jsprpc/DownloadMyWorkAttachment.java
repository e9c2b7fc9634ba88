/*
 * Streams either a workflow work's body document or one of its attachments. Body mode applies when
 * workid is positive and id converts to 0: the body is read from oa_mywork and, if it is empty,
 * first created from a template document. Otherwise the attachment is found by numeric id,
 * following one redirect_id, or by GUID. An attachment that is not found is handed once to the
 * bill attachment servlet. For attachments the form's attachmentDownloadPermit script can veto the
 * download, and in both modes a rights check follows unless the user has id 1 or the request is
 * mobile. Headers and streaming then match DownloadMyMailAttachment, and every error redirects to
 * SystemTip.jsp with its message.
 */
package dalnerio.flow.jsprpc;

import IM.util.Base64Coder;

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
import jun.db.util.TimeMark;

import org.mozilla.javascript.Context;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.flow.applet.RhinoTools;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class DownloadMyWorkAttachment extends HttpServlet {
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		doPost(req,res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		User user = User.getUserFromRequest(req);
		// The raw query string is passed unchanged to the permit script as its second argument.
		String queryString = req.getQueryString();
		
		String Action = FF.GetStringFromRequest(req,"action","open");
		String aid = FF.GetStringFromRequest(req,"id","");
		String mobile = FF.GetStringFromRequest(req,"mobile","");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
			con = dbf.getConnection();
			String content = "";
			String filename = "";
			String attachmentRealFile ="";
			boolean isLink = false;
			
			//work body mode
			int ThisWorkID =FF.GetIntFromRequest(req, "workid", 0);
			// Body mode needs a positive workid and an id that FF.String2Int turns into 0.
			if(ThisWorkID >0 && FF.String2Int(aid)==0)
			{
				content = FF.GetStringFromSQL(con, "select attachmentbody from oa_mywork where id="+ThisWorkID);
				if(content.length() ==0)
				{
					// The body is created and stored first, then read again so the same streaming
					// path serves it.
					createDefaultAttachmentBody(req, user.getUnit(),con,ThisWorkID);
					content = FF.GetStringFromSQL(con, "select attachmentbody from oa_mywork where id="+ThisWorkID);
				}
				// This fixed name has no '.', so inline mode sets no content type for the body.
				// Body mode also skips the permit script and goes straight to the rights check.
				filename="工作正文";
			}
			else//normal download attachment mode 
			{			
			
			DataStore_2  ds = DataStoreFactory.newDataStore(con,"select  * from oa_mywork_attachment ");
			// An id counts as numeric only if it survives a round trip through int: "42" matches,
			// while "042" or a GUID is looked up in the guid column, with single quotes doubled.
			if (aid.equals(String.valueOf(FF.String2Int(aid))))
			{
				ds.retrieve(" id=" + aid);
				int rid = ds.getInt(0,"redirect_id");
				// Only one level of redirect is followed; the target row's own redirect_id is not
				// checked.
				if(rid >0) ds.retrieve(" id=" + rid);
			}
			else{
				ds.retrieve("guid='" + aid.replace("'", "''") +"'");
			}
			
			if (ds.getRowCount() == 0)
			{
				// The isredirect flag, set on the forwarded URL, stops a missing attachment from
				// bouncing between this servlet and the bill servlet.
				if(FF.GetIntFromRequest(req,"isredirect", 0)==1)
				{
					throw(new Exception("该附件已不存在"));
				}
				else
				{
					//try bill_module
					res.sendRedirect("dalnerio.bill.rpc.DownloadBillAttachment?action=" + Action + "&id="+aid+"&free="+mobile+"&isredirect=1");
					return;
				}
			}
				content = ds.getString(0,"content");
				// The work id is taken again from the attachment's work_guid, replacing the one
				// from the request.
				ThisWorkID = FF.GetIntFromSQL(con, "select id from oa_mywork where guid='"+ds.getString(0,"work_guid")+  "'");
				// The name is URL-encoded once and used unchanged in both Content-Disposition
				// forms; only the extension taken from it is lowercased.
				filename = URLEncoder.encode(ds.getString(0,"name"), "UTF-8");
				isLink = ds.getInt(0,"islink") == 1;
				if (isLink)
				{
					attachmentRealFile =	FlowEngine.getAttachmentRealFile(ThisWorkID,ds.getString(0,"name"));
				}
	
		   // 附件下载权限控制
     		int flowid = FF.GetIntFromSQL(con, "select flowid from " +
            " oa_mywork where id=" + ThisWorkID);    
    		FlowScriptEngineOnServer fse = null;
    			           
			int templateID = FlowUtil.getTemplateIDOfFlow(con, flowid);
			FlowUtil.getMasterTableofFlow(con, flowid);
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateID + "",
					MyFile.FORM);
			// The permit script is the form template's script.js, run in a server-side engine
			// bound to this user and work.
			String flowformScript = FF.ReadFile(new StringBuilder(String.valueOf(path)).append("/script.js").toString());
			
			String workGuid = ds.getString(0, "work_guid");
			fse = new FlowScriptEngineOnServer(user,
				ThisWorkID, workGuid, flowformScript);
							
    		TimeMark tm = new TimeMark(true);
			tm.stamp("　脚本引擎初始化成功，准备执行attachmentDownloadPermit　");
                      
            String funcName = "attachmentDownloadPermit";
            Object[] p = new Object[] { aid,  queryString };
            tm.stamp("执行attachmentDownloadPermit");
            // The function receives the requested id exactly as sent, numeric or GUID, and the
            // query string.
            Object fret = fse.RunScript(funcName, p, 300);
            if (fret != null) {

                try {
                    // A non-null result is converted to Java and then to a string; if conversion
                    // fails, the exception message takes its place. A null result becomes "", so
                    // it permits the download.
                    Context cx = Context.enter();
                    fret = RhinoTools.jsToJava(fret, cx);
                    fret = (String) fret.toString();

                } catch (Exception e) {
                    FF.log("attachmentDownloadPermit脚本异常:");
                    FF.log(e.getMessage());
                    fret = e.getMessage();
                } finally {
                    Context.exit();
                }
            } else {
                fret = "";
            }
			// Only the exact string "false" blocks the download; any other result allows it.
			if (((String)fret).equals("false") ) throw(new Exception("禁止下载"));
			}
			// User id 1 and requests with mobile=true skip the rights check; everyone else needs
			// RightVerify to pass for the work.
			if(user.getId()!=1 && !mobile.equals("true") && !FlowUtil.RightVerify(req,con,user.getId(), ThisWorkID,false,user.getUnit() ))
				throw(new Exception("抱歉，您没有权限。"));
				   
			FF.setResponseCharacterEncoding(req, res, "UTF-8");
	

			
			if (Action.equals("download"))
			{
				res.setContentType("APPLICATION/OCTET-STREAM");
				res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			}
			else
			{
				String extName ="";
				// Inline mode looks up the lowercased extension in DownloadMyMailAttachment.ct,
				// and unknown extensions get octet-stream. When the name has no dot, no type is
				// set, but the inline disposition is still sent.
				int p = filename.lastIndexOf(".");
				if (p > 0)
				{
					extName=filename.substring(p+1).toLowerCase();
					
						if (DownloadMyMailAttachment.ct.containsKey(extName) )
						{
							res.setContentType(DownloadMyMailAttachment.ct.get(extName).toString().toUpperCase());
						}
						else
						{
							res.setContentType("APPLICATION/OCTET-STREAM");
						}
				}
				res.setHeader("Content-Disposition", "inline; filename=\"" + filename + "\"");
			}
			if (isLink)
			 	 bis  = new BufferedInputStream(new FileInputStream(new File(Encoding.FileName4ReadWrite(attachmentRealFile)))); 
			else
			{
				byte b[] = Base64Coder.decode(content.toCharArray());
				ByteArrayInputStream bi = new ByteArrayInputStream(b);
				GZIPInputStream gs = new GZIPInputStream(bi);
				bis  = new BufferedInputStream(gs);		 	
			}
	
			bos = new BufferedOutputStream(res.getOutputStream());
			int once = 1024 * 32;  //buffer
			byte[] buffer = new byte[once];
			int actually = 0;
			while ((actually = bis.read(buffer)) > 0) 
			{
				bos.write(buffer, 0, actually);
			}
	
			   bis.close();
			  
			bos.flush();
			bos.close();
			bis = null;
			bos = null;
		} catch (Exception e) {
			// The exception message is URL-encoded into the tip page's info parameter.
			res.sendRedirect("../SystemTip.jsp?info="+ URLEncoder.encode(e.getMessage(), "UTF-8"));
			return;
		} finally {
			dbf.ReleaseConnection(con);
			try { if (bis !=null) bis.close(); 
				if (bos !=null) {bos.flush(); bos.close();}
			} catch (Exception ex) {}
		}
	}
	/**
	 * Creates the work body from the flow template's doctemplate/master.doc. If that file does not
	 * exist, the application's template/new.doc is used, and the chosen file is saved into the
	 * work's body column.
	 */
	public void createDefaultAttachmentBody(HttpServletRequest req, int unit,Connection con, int ThisWorkID)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id , flowid, attachmentname   from  oa_mywork ");
		ds.retrieve("id=" + ThisWorkID);
		int flowid = ds.getInt(0, "flowid");
		ds.getString(0, "attachmentname");
		
        int templateid = FlowUtil.getTemplateIDOfFlow(con,flowid);
		String path = LoadFlowFormConfig.getTemplatePath(unit,  
				templateid+"", "form") + "/doctemplate";
		// The doctemplate directory is created even when master.doc is then found missing and the
		// fallback file is used.
		FF.MkDirs(path);
		
		path += "/master.doc";
		File f = new File(path);
		if(!f.exists()) path = System_BaseInfo.AppRoot + File.separator + "template/new.doc";
		// put this file to workbody
		SaveAttachment.SaveFileToWorkAttachmentBody(path, con, ThisWorkID);
		return;
	}
}
