/*
 * Saves an external mail into wise_mail_eml from a multipart POST, stores its uploaded
 * attachments, recounts them, then either returns the user to the editor or starts a MailSend
 * thread to send the mail. doPost reads all form fields into a map keyed by lower-cased name and
 * loads or creates the mail row. It fills defaults only where the stored row lacks them, writes
 * the row, and then walks the file parts a second time. Each file part goes through a timestamped
 * temporary file into the static SaveFileToDB, which inserts a gzipped, Base64-encoded
 * wise_mail_attachment row. One connection serves every step and is released in finally.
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

public class SaveMail extends RemoteScripting {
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
            	   // ISO-8859-1 is the decoding getString uses when a part names no charset;
            	   // re-decoding the same bytes as UTF-8 recovers the text the browser sent.
            	   String value = new String(item.getString().getBytes("iso-8859-1"), "UTF-8");
            	   if(value==null) value="";
            	   colValue.put(name,value);
               }
           }
           // The mail key comes from the guid field; when it is absent, the filter below matches
           // the text "null".
           ID=(String)colValue.get("guid");
           DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  wise_mail_eml" );
           ds.retrieve("id='"+String.valueOf(ID).replace("'","''")+"'");
           if(ds.getRowCount()==0){
        	   ds.insertRow(0);
        	   // A new row gets a fresh GUID that replaces the submitted one, so the attachments
        	   // and the redirect use the new id.
        	   ID=DataStoreFactory.newGUID() ;
        	   ds.setValue(0,"id",ID);
           }
           Action=(String)colValue.get("dosomething");    
            ds.setUpdateProperty("wise_mail_eml", "id", "*", "id");
            // accounts_id is required and must parse as an integer; a missing field or non-numeric
            // text throws, and the outer catch redirects with that exception's message, or with
            // empty text when it has none.
            AccountsID=((String)colValue.get("accounts_id")).trim();
            ds.setValue(0,"accounts_id",new Integer(AccountsID).intValue());
            ds.setValue(0,"emltitle",colValue.get("emltitle")); 
            ds.setValue(0,"emlcc",colValue.get("emlcc")); 
            ds.setValue(0,"emlbcc",colValue.get("emlbcc")); 
            ds.setValue(0,"user_id",user.getId()); 
            ds.setValue(0,"emladdress",colValue.get("emladdress")); 
            ds.setValue(0,"ishtml",1.0); 
            String emlbody=(String)colValue.get("emlbody");
            emlbody=FF.removeAbsoluteURLPath(request,emlbody);
            ds.setValue(0,"emlbody",emlbody);
            ds.setValue(0,"emlcc",colValue.get("emlcc")); 
            // The mailbox is filled in only when the row has none, so re-saving a stored mail
            // keeps its mailbox.
            if(ds.getInt(0,"mailbox_id")==0  ){
            	ds.setValue(0,"mailbox_id",3.0); 
            }
            if(ds.getInt(0,"wisemail")==0   ){
            	ds.setValue(0,"wisemail",0.0); 
            }
            // The date is set once, on the first save; emldate holds the same moment with the time
            // part removed by FF.NoTimeDate.
            if(ds.getValue(0,"emldatetime")==null){
            	java.util.Date d=new java.util.Date();
            	ds.setValue(0,"emldatetime",d);
            	ds.setValue(0,"emldate",FF.NoTimeDate(d));
            }
			// A failed write stops the request before any attachment is stored.
			if(!ds.update(true)){
				throw new Exception(ds.getError().getMessage());
			}
			
			//start importing attachments
			

			iter = fileItems.iterator();
            // The second pass handles the file parts only after the mail row and its id exist.
            while (iter.hasNext()) {
                FileItem item = (FileItem) iter.next();
                //if item is a file
                if (!item.isFormField()) {
                  String  name = item.getName();
                    long size = item.getSize();
                    
                    if ((name == null || name.equals("")) && size == 0){
                        continue;
                    }
                    try{
                        int p1=name.lastIndexOf(java.io.File.separator);
                        if(p1>=0){
                        	name=name.substring(p1+1);
                        }
                        String newFileName=name;
                        int pp=newFileName.lastIndexOf(".");
                        // "a.tar.gz" keeps ".gz"; a name with no dot, or with only a leading dot,
                        // keeps nothing before the timestamp is prefixed.
                        if(pp>0){
                        	newFileName=newFileName.substring(pp,newFileName.length() );
                        }else{
                        	newFileName="";
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSSZ");
                        newFileName=sdf.format(new java.util.Date())+newFileName;
                    	String tempFile=ConfigPath.getUploadPath()+java.io.File.separator+newFileName;

                        java.io.File fh = new java.io.File(tempFile);
                        item.write(fh);

                        
                    	SaveFileToDB(tempFile,name,con,ID);
                    	fh.delete();
                    }
                    catch ( Exception e ) {
            			// A failing attachment leads to a redirect with a fixed message while the
            			// loop goes on with the remaining items.
            			response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode("附件上传失败","UTF-8"));
                    }
                }
            }
      String safeID=String.valueOf(ID).replace("'","''");
      // The count is taken from every stored attachment of this mail, so two saved earlier plus
      // one now gives 3.
      FF.SafeExecute(con,"update wise_mail_eml set attachments_count =  ( select count(id) from wise_mail_attachment where mail_id='"+safeID+"')  where id='"+safeID+"'");
           if(Action.equals("save")){
        	   String mailboxid=(String)colValue.get("mailbox");
        	   String page=(String)colValue.get("page");
        	   if(page==null) page="0";
				if(page.equals("")) page="0";
        	   // Unlike the internal-mail version, this link carries the accounts id read from the
        	   // form.
        	   response.sendRedirect("../editemail.jsp?accounts="+AccountsID+"&id="+ID+"&mailbox="+mailboxid+"&page="+page);
        	   return;
           }
		 // The user is redirected before MailSend starts, so sending continues in its own thread
		 // after the response.
		 response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode("服务器正在发送您的邮件，您现在可以做其它的工作。","UTF-8"));
     	   String rt=FF.getAppRealPath(getServletContext(),"");
     	   MailSend ms=new MailSend(user,ID,rt);
     	   ms.start();

         }catch (Exception e) {
     		String s=e.getMessage();
            if(s==null) s="";
     		// The message is logged before the redirect, with empty text when the exception has
     		// none.
     		FF.log(s);
     		response.sendRedirect("../SystemTip.jsp?info="+URLEncoder.encode(s,"UTF-8"));
         }finally{
      	   dbf.ReleaseConnection(con);
         }

    }	
	/**
	 * Stores one file as a gzipped, Base64-encoded attachment row under mailID, with filetype set
	 * to the lower-cased extension when the name has a dot. It is static, so no servlet instance
	 * is needed, and it returns true on every path, including when reading or encoding throws.
	 */
	public static boolean SaveFileToDB(String file,String originName,Connection con,String mailID) throws Exception{

		DataStore_2 ds=DataStoreFactory.newDataStore(con,"select * from  wise_mail_attachment" );
		ds.setUpdateProperty("wise_mail_attachment", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0,"mail_id",mailID); 
		ds.setValue(0,"name",originName);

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
			    GZIPOutputStream gos = new GZIPOutputStream(bo);
        	BufferedOutputStream bos = new BufferedOutputStream(gos);
        	
        	
		   File f = new File(file);

		   //使用base64编码
		   BufferedInputStream bis =new BufferedInputStream(new FileInputStream(f)); 
           int once = 32 * 1024;
           byte[] buffer = new byte[once];
           int actually = 0;
           // The copy reads up to 32 KB at a time until read returns no more bytes.
           while ((actually = bis.read(buffer)) > 0) { 
        	  bos.write(buffer,0,actually);
           }
	       bis.close();
           bos.flush();
           // Closing the buffered stream closes the gzip stream, which writes its trailer; bo is
           // read only after that.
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
