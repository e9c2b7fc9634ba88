/*
 * Sends one stored outgoing mail on its own thread. run finds the sending account through the mail
 * row's accounts_id, loads the mail row, fills a SendMail with server, credentials, headers and
 * body, and adds each stored attachment as a file. Attachments are unpacked from Base64-encoded
 * gzip text into temporary directories under RootPath. AddAttachment records every directory and
 * file path in lists owned by run, whose finally block deletes them after releasing the
 * connection. A send failure or any exception becomes an alarm for the user; success moves the row
 * to mailbox 4, stamps the send time and notifies the user.
 */
package dalnerio.mail.rpc;

import IM.server.Server;
import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;
import dalnerio.util.SendMail;

public class MailSend  extends Thread
{

		/**
		 * Set once by the constructor and read by run; RootPath is the parent of the
		 * per-attachment temporary directories.
		 */
		String MailID;
		User user;
		String RootPath;
		
	    public MailSend(User user_,String id,String rootPath)
	    {
	    	user=user_;
	    	MailID=id;
	    	RootPath=rootPath;
	    }

		public void run()
		{
			DBF dbf=DBF.getInstance();
			Connection con=null;
			// Stays empty until the recipient and subject are known, so an exception thrown before
			// that produces an alarm with only the failure text.
			String info="";
			ArrayList tempDirList=new ArrayList(); //存放临时目录
			ArrayList tempFileList=new ArrayList(); //存放临时文件
			try
			{
			   con=dbf.getConnection();
				DataStore_2 dsCfg=DataStoreFactory.newDataStore(con," select * from wise_mail_accounts where id= ( select accounts_id from  wise_mail_eml where id='"+MailID+"' )");
				dsCfg.retrieve();
				// Exactly one account row is required; zero or several rows abort before any mail
				// work and end in the catch alarm.
				if (dsCfg.getRowCount()!=1) throw new Exception("无法找到服务器配置");
				
				DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  *  from  wise_mail_eml where id='" + MailID+ "' ");
			   
				ds.retrieve();
				ds.setUpdateProperty("wise_mail_eml", "id", "*", "id");
				if (ds.getRowCount()!=1) throw new Exception("无法找到指定的邮件。");
				
				SendMail themail = new SendMail(dsCfg.getString(0,"smtp"));
				themail.setNamePass(dsCfg.getString(0,"accounts"),dsCfg.getString(0,"pwd")); 
				themail.setNeedAuth(true); //要求认证
				String subject=ds.getString(0,"emltitle");
				//mime编码
				subject=new String(Base64Coder.encode(subject.getBytes("GB2312")));
				subject="=?GB2312?B?"+subject+"?=";
				
				themail.setSubject(subject );
				themail.setBody(ds.getString(0, "emlbody"));
				themail.setTo(ds.getString(0, "emladdress"));
				themail.setFrom(dsCfg.getString(0,"email"));
				themail.setCopyTo(ds.getString(0, "emlcc")); 
				themail.setBCC(ds.getString(0, "emlbcc"));

				// The recipient is added to the user's address book before sending, so it is
				// recorded even if sending later fails.
				FF.AddToAddressBook(con, ds.getString(0, "emladdress"), user.getId());
				
				AddAttachments(themail,con,MailID,tempDirList,tempFileList);					
				
				info= "发向"+ds.getString(0, "emladdress")+ "主题为["+ds.getString(0, "emltitle")+"]的邮件";
				
				// A false result from sendout is handled here, while an exception from it goes to
				// the catch; both end in an alarm.
				if(!themail.sendout()) //发送
				{
				  FF.AddAlarm(con, null, user.getId(), info+"发送失败。", 0, 1, 0);
				}
				else
				{
					//设置为已发送
					ds.setValue(0, "mailbox_id", 4D);
					//设置为发送日期
					java.util.Date d=new java.util.Date();
					ds.setValue(0, "emldatetime", d);
					ds.setValue(0, "emldate", FF.NoTimeDate(d));
					// Only this success branch writes the row back; after a failure the mail keeps
					// its mailbox and date.
					ds.update(true);
					Server.SystemFeedbackMessage(user.getId(),null,info +"发送完成。" );
				}
			}
			catch(Exception e)
			{
				FF.AddAlarm(con, null, user.getId(), info+"发送失败。错误是："+e.getMessage(), 0, 1, 0);
			}
			finally
			{
			     dbf.ReleaseConnection(con);
			     // Files are deleted before the directories that hold them.
			     for(int i=0;i<tempFileList.size();i++)
			     {
			     	FF.DeleteFile((String)tempFileList.get(i));
			     }
	             for(int i=0;i<tempDirList.size();i++)
			     {
	             	FF.DelTree((String)tempDirList.get(i));
			     }
			     
			}	
			
		}
		
		
		/**
		 * Loads only the attachment ids for the mail and passes each to AddAttachment. A failing
		 * attachment is logged there and skipped, so the mail can still go out without it.
		 */
		private void AddAttachments(SendMail mail,Connection con,String mailid,ArrayList tempDirList,ArrayList tempFileList)
		{
			//查出此邮件的附件
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select id from wise_mail_attachment where mail_id='"+mailid+"'");
			ds.retrieve();
			for(int i=0;i<ds.getRowCount();i++)
			{
				AddAttachment(mail,con,ds.getInt(i,"id"),tempDirList,tempFileList);
			}
		}
		
		
		
		private void AddAttachment(SendMail mail,Connection con,int aid,ArrayList tempDirList,ArrayList tempFileList)
		{
			try
			{
                 DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  * from wise_mail_attachment where id="+String.valueOf(aid));
                 ds.retrieve();
                 
                 // A row that has disappeared since the id query is skipped silently.
                 if(ds.getRowCount()==0) return;
                 //建立临时路径                           
                 String tempDir=RootPath+"/"+DataStoreFactory.newGUID() ; 
                 FF.MkDirs(tempDir);
                 tempDirList.add(tempDir);
	             String filename=tempDir+"/"+ds.getString(0, "name");
                 // The path is recorded before the file is written, so run's cleanup also covers a
                 // partially written file.
                 tempFileList.add(filename);
                 
	             String content=ds.getString(0,"content");
		         // Stored content is Base64 text of gzip-compressed bytes; it is decoded here,
		         // then decompressed while being copied to disk.
		         byte b[]=Base64Coder.decode(content.toCharArray());
					ByteArrayInputStream bi=new ByteArrayInputStream(b);
					GZIPInputStream gs=new GZIPInputStream(bi);
					BufferedInputStream bis= new BufferedInputStream(gs);
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(new File(filename)));
					int once=32768  ;
					byte[] buffer = new byte[once];
				    int actually=0;
					while (true) {
						 actually = bis.read(buffer);
						// read returns -1 at end of stream, which ends the copy; each chunk is at
						// most 32768 bytes.
						if (actually <= 0)break;
						else  bos.write(buffer, 0, actually);
					}
					 bis.close();
					 bos.flush();
					 bos.close();	
					  
					 // The file is attached only after the output has been flushed and closed.
					 mail.addFileAffix(filename);
					 
			}catch(Exception e)
			{
                FF.log(e.getMessage());
			}
		}
}
