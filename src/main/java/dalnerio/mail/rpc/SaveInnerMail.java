/*
 * Saves an internal mail row in oa_mail_send from a multipart POST, stores its uploaded
 * attachments, then either returns the user to the mail editor or starts a MailSend thread to send
 * the mail. doPost first gathers every form field into a map keyed by lower-cased field name,
 * writes the mail row, then walks the file parts a second time. Each file part is written to a
 * timestamped file under the upload path, passed to SaveFileToDB and then deleted. SaveFileToDB
 * gzips the file bytes, Base64-encodes them and inserts them into wise_mail_attachment under the
 * mail id. One connection is taken at the start, shared with SaveFileToDB and released in finally.
 */
package dalnerio.mail.rpc;

import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class SaveInnerMail extends RemoteScripting {
	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	public void log(String msg){
  	}
    /** Process the HTTP Post request */
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	request.setCharacterEncoding("UTF-8");

    	FF.setResponseContentType(response);
    	DBF dbf=DBF.getInstance();
    	User user=User.getUserFromRequest(request);
    	Connection con=null;
    	
        response.getWriter();
        String ID="",AccountsID="";
        String Action="";
		try {
	        con=dbf.getConnection();
           DiskFileUpload fu = new DiskFileUpload();
           // A request over 100 MB (104,857,600 bytes) makes parseRequest throw, and the outer
           // catch turns that into a redirect to SystemTip.jsp; parts above 4096 bytes are
           // buffered on disk rather than in memory.
           fu.setSizeMax(100 * 1024 * 1024 );
           fu.setSizeThreshold(4096);
           fu.setRepositoryPath("");
           List fileItems = fu.parseRequest(request);
           Iterator  iter = fileItems.iterator();
           HashMap colValue=new HashMap();
           String []errorType={".exe", ".com" ,".cgi",".asp","jsp"};
           while (iter.hasNext()) {
               FileItem item = (FileItem) iter.next();
               if (item.isFormField()){
            	   String name = item.getFieldName().toLowerCase();
            	   // getString decodes with ISO-8859-1 when a part names no charset, so turning
            	   // the text back into those bytes and decoding them as UTF-8 recovers the UTF-8
            	   // text the browser sent; a repeated field name keeps the last value.
            	   String value = new String(item.getString().getBytes("iso-8859-1"), "UTF-8");
            	   if(value==null) value="";
            	   colValue.put(name,value);
               }
           }
           // If the form has no id field, String.valueOf turns the null into the text "null" in
           // the filter below.
           ID=(String)colValue.get("id");
           DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  oa_mail_send" );
           // Quotes are doubled so the id stays one SQL literal, e.g. a'b becomes a''b.
           ds.retrieve("id='"+String.valueOf(ID).replace("'","''")+"'");
           // No stored row means a new mail: an empty row is inserted at index 0 so the setValue
           // calls below fill it and update inserts it.
           if(ds.getRowCount()==0){
        	   ds.insertRow(0);
           }
           Action=(String)colValue.get("dosomething");    
            ds.setUpdateProperty("oa_mail_send", "id", "*", "id");
            ds.setValue(0,"id",colValue.get("id")); 
            ds.setValue(0,"hadsend",colValue.get("hadsend")); 
            ds.setValue(0,"needreceipt",colValue.get("needreceipt")); 
            // The owner comes from the session user, not from the form.
            ds.setValue(0,"userid",user.getId()); 
            ds.setValue(0,"delaysend",colValue.get("delaysend")); 
            ds.setValue(0,"delaysendhour",colValue.get("delaysendhour")); 
            ds.setValue(0,"delaysendminute",colValue.get("delaysendminute")); 
            ds.setValue(0,"emltitle",colValue.get("emltitle")); 
            ds.setValue(0,"sendto",colValue.get("sendto")); 
            ds.setValue(0,"cc",colValue.get("cc")); 
            ds.setValue(0,"deleteflat",colValue.get("deleteflat")); 
            String emlbody=(String)colValue.get("emlbody");
            emlbody=FF.removeAbsoluteURLPath(request,emlbody);
            ds.setValue(0,"emlbody",emlbody);
			// If the write fails, the outer catch sends its message to SystemTip.jsp and no
			// attachment is stored.
			if(!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
			// Attachments are handled only after the mail row is written, in a second pass over
			// the same parsed items.
			iter = fileItems.iterator();
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                //if item is a file
                if (!item.isFormField()) {
                  String  name = item.getName();
                    long size = item.getSize();
                    
                    // File inputs left empty arrive with no name and zero size and are skipped.
                    if ((name == null || name.equals("")) && size == 0){
                        continue;
                    }
                    try{
                        // Only the part after the last separator of the server platform is kept,
                        // so a client path that uses another separator stays whole.
                        int p=name.lastIndexOf(java.io.File.separator);
                        if(p>=0){
                        	name=name.substring(p+1);
                        }
                        String newFileName=name;
                        // Only the extension survives: "report.final.pdf" gives ".pdf". A name
                        // with no dot, or whose only dot is the first character such as
                        // ".profile", gives "".
                        p=newFileName.lastIndexOf(".");
                        if(p>0){
                        newFileName=newFileName.substring(p,newFileName.length() );
                        }else{
                        	newFileName="";
                        }
                        // The temporary name is the current time to the millisecond plus the zone
                        // offset, followed by that extension.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSZ");
                        newFileName=sdf.format(new java.util.Date())+newFileName;
                    	
                    	String tempFile=ConfigPath.getUploadPath()+java.io.File.separator+newFileName;
                        java.io.File fh = new java.io.File(tempFile);
                        item.write(fh);
                    
                    	SaveFileToDB(tempFile,name,con,ID);
                    	// The temporary file is deleted only once SaveFileToDB has returned.
                    	fh.delete();
                    }
                    catch ( Exception e ) {
                    	// A failing attachment leads to a redirect, but the loop goes on with the
                    	// next item.
                    	response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode(e.getMessage(),"UTF-8"));
                    }
                }
            }
           // In this class AccountsID is never assigned, so the editor link always carries an
           // empty accounts value.
           if(Action.equals("save")){
        	   String mailboxid=(String)colValue.get("mailbox");
        	   String page=(String)colValue.get("page");
        	   // A missing or empty page becomes "0".
        	   if(page==null) page="0";
				if(page.equals("")) page="0";
        	   response.sendRedirect("../editemail.jsp?accounts="+AccountsID+"&id="+ID+"&mailbox="+mailboxid+"&page="+page);
        	   return;
           }
		 // Any action other than "save" redirects first and then starts MailSend, so the send runs
		 // after the response is issued.
		 response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode("服务器正在发送您的邮件，您现在可以做其它的工作。","UTF-8"));
		   String rt=FF.getAppRealPath(getServletContext(),"");
     	   MailSend ms=new MailSend(user,ID,rt);
     	   ms.start();
         }catch (Exception e) {
   		String s=e.getMessage();
            if(s==null) s="";
   		response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode(s,"UTF-8"));
        }finally{
     	   // Runs on every path, including the early return after the "save" redirect.
     	   dbf.ReleaseConnection(con);
        }

	
    }	
	/**
	 * Stores one file as a gzipped, Base64-encoded attachment row linked to mailID, with
	 * originName kept as the display name. It returns true on every path, including when reading
	 * or encoding throws, so a caller cannot tell whether the row was written.
	 */
	public boolean SaveFileToDB(String file,String originName,Connection con,String mailID) throws Exception{

		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  wise_mail_attachment" );
		ds.setUpdateProperty("wise_mail_attachment", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0,"mail_id",mailID); 
		ds.setValue(0,"name",originName);

		// filetype is the lower-cased text after the last dot, e.g. "Photo.JPG" gives "jpg"; with
		// no dot, filetype is left unset.
		int p=originName.lastIndexOf(".");
		if(p>=0){
			try{
			String t=originName.substring(p+1,originName.length()).toLowerCase();
			ds.setValue(0,"filetype",t);
			}catch(Exception  e){
				
			}
			
		}
		
		try {
			 ByteArrayOutputStream bo =new ByteArrayOutputStream();
			    // Bytes flow from the buffer, through gzip, into the in-memory array.
			    GZIPOutputStream gos = new GZIPOutputStream(bo);
        	BufferedOutputStream bos = new BufferedOutputStream(gos);
        	
        	
		   File f = new File(file);

		   //使用base64编码
		   BufferedInputStream bis =new BufferedInputStream(new FileInputStream(f)); 
           int once = 32 * 1024;
           byte[] buffer = new byte[once];
           int actually = 0;
           // The file is copied in chunks of up to 32 KB.
           while ((actually = bis.read(buffer)) > 0) { 
        	  bos.write(buffer,0,actually);
           }
	       bis.close();
           bos.flush();
           // Closing the chain also closes the gzip stream, which writes its trailer; the array
           // must only be read after this.
           bos.close();
		   String content=new String(Base64Coder.encode( bo.toByteArray()));
			ds.setValue(0,"content",content); 
				
		   // The result of update is not checked.
		   ds.update(true);

			
		} catch (Exception e) {
		   return true;
		} 
		
		return true;
	}

}
