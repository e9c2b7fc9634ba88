/*
 * Streams an inner-mail attachment to the browser. The attachment row is found by id, and access
 * is allowed only if the user sent or received the mail that the row's mail_guid names. Headers
 * are set from the original row's name. The refid chain is then followed to the row that holds the
 * data, which is read either from a file on disk or from a Base64 GZIP column and copied out in 32
 * KB chunks. The ct extension table is also read by DownloadMyWorkAttachment. Every error, a
 * denied permission included, ends the response silently.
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
import java.util.HashMap;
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
import dalnerio.flow.engine.FlowEngine;
import dalnerio.util.FF;

public class DownloadMyMailAttachment extends HttpServlet {

	/**
	 * Maps a lowercase file extension to its MIME type; filled once by the static block and used
	 * by both download servlets for inline display.
	 */
	public static HashMap ct=new HashMap();
	static {
		ct.put("doc", "application/msword");
		ct.put("xls", "application/vnd.ms-excel");
		ct.put("rar", "application/zip");
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		doPost(req,res);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
	
		User user = User.getUserFromRequest(req);
		
		String Action = FF.GetStringFromRequest(req,"action","open");
		// A missing id becomes 0.
		int aid = FF.GetIntFromRequest(req,"id",0);
		
		DBF dbf = DBF.getInstance();
		Connection con = null;

		
		
	        BufferedInputStream bis = null;
		  BufferedOutputStream bos = null;
		
		String attachmentRealFile = "";
		try
		{	
			con = dbf.getConnection();
			DataStore_2  ds = DataStoreFactory.newDataStore(con,"select  * from oa_innermail_attachment ");
			ds.retrieve("id=" + aid);
			if (ds.getRowCount() == 0)
			{
				throw(new Exception("该附件已不存在"));
			}
			int mailID = FF.GetIntFromSQL(con,"select id from oa_mail_send  where guid='" + ds.getString(0,"mail_guid") + "'");
	
			
			{
				// The user must appear either as the sender in oa_mail_send or as a recipient in
				// oa_mail_receive; the request fails only when both counts are zero.
				if (FF.GetIntFromSQL(con,"select count(id )    from oa_mail_send  where userid=" + user.getId() + " and   id= " + mailID) == 0
					&&  FF.GetIntFromSQL(con," select  count(id) from  oa_mail_receive where 	 userid=" + user.getId()   +  " and   mailid= " + mailID) == 0 )
				{
					
					throw(new Exception("抱歉，您没有权限。"));
				}
			}
	  
			   
			FF.setResponseCharacterEncoding(req, res, "UTF-8");	

			
			if (Action.equals("download"))
			{
				res.setContentType("APPLICATION/OCTET-STREAM");
				String filename = ds.getString(0,"name");
				// URLEncoder turns spaces into '+', so whitespace is swapped for a placeholder
				// word before encoding and restored afterwards. For example, "my report.doc" goes
				// out as "my report.doc" rather than "my+report.doc".
				filename = FF.replaceAll(filename,"\\s","wisesoftspace");
				filename = URLEncoder.encode(filename, "UTF-8");
				filename = FF.replaceAll(filename,"wisesoftspace"," ");
				res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			}
			else
			{
				// The extension is taken after the last '.' of the lowercased, encoded name;
				// "Plan.XLS" gives "xls" and so the upper-cased Excel type. When the name has no
				// dot or starts with one, no content type is set.
				String filename = URLEncoder.encode(ds.getString(0,"name"), "UTF-8").toLowerCase();
				int p = filename.lastIndexOf(".");
				if (p > 0)
				{
					String extName = filename.substring(p+1);
	
					if (ct.containsKey(extName) )
					{
						res.setContentType(ct.get(extName).toString().toUpperCase());
					}
					else
					{
						res.setContentType("APPLICATION/OCTET-STREAM");
					}
				}
			}
			
		// follow the reference chain to the attachment that holds the data
		int refid = ds.getInt(0,"refid");
		// Each retrieve replaces the rows in ds, so the loop stops on the first row whose refid is
		// 0 or less. The islink, mail_id, name and content values read below come from that last
		// row, while the headers above used the first row's name.
		while (refid > 0)
			{
				ds.retrieve( "id=" + refid);
				refid = ds.getInt(0,"refid");
			}
			
			
			// When islink is 1, the bytes live in a file located from the final row's mail id and
			// name; otherwise the content column is used.
			boolean isLink = ds.getInt(0,"islink") == 1;
			if (isLink)
			{
				
				attachmentRealFile =	FlowEngine.getInnerMailAttachmentRealFile(ds.getInt(0,"mail_id"),ds.getString(0,"name"));
			}			
		 if (isLink)
		 	 bis  = new BufferedInputStream(new FileInputStream(new File(Encoding.FileName4ReadWrite(attachmentRealFile)))); 
		 else
		 {
			String content = ds.getString(0,"content");
			// The stored content is Base64 text of GZIP-compressed bytes, so it is decoded and
			// then unzipped while streaming.
			byte b[] = Base64Coder.decode(content.toCharArray());
			ByteArrayInputStream bi = new ByteArrayInputStream(b);
			GZIPInputStream gs = new GZIPInputStream(bi);
			bis  = new BufferedInputStream(gs);		 	
		}
		 	
		 	
		 bos = new BufferedOutputStream(res.getOutputStream());
	  int once = 1024 * 32;  //buffer
	  byte[] buffer = new byte[once];
	  int actually = 0;
	  
	  
	  // read returns -1 at end of stream, which ends the loop.
	  while ((actually = bis.read(buffer)) > 0) 
	   {
	      bos.write(buffer, 0, actually);
	   }

	   bis.close();

	 
	  bos.flush();
	  bos.close();
	  // Nulling the streams keeps the finally block from closing them a second time.
	  bis = null;
	  bos = null;

			
			return;

		}
		catch(Exception ex)
		{
			// No error is written to the client; any bytes already sent stay in the response.
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
			// Close failures are ignored so that cleanup never throws.
			try { if (bis!=null) bis.close(); if (bos!=null) {bos.flush(); bos.close();}  } catch (Exception ex) {}
		}
		
	
	}
	
	

}
