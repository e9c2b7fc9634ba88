/*
 * Downloads every message from one mail account's POP3 inbox and stores it in the database. The
 * account's server, user name and password come from its wise_mail_accounts row. run connects and
 * passes each message to parseMessage, which saves the sender, subject, body and a folder id as a
 * wise_mail_eml row. parseAttachment then walks the remaining MIME parts recursively and saves
 * each one as a compressed attachment row. A message that was stored without error is flagged
 * DELETED so the server drops it when the folder closes. The public progress fields are written by
 * the running thread so another caller can poll them while it works.
 */
package dalnerio.util;

import IM.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class ReceiveMail implements Runnable {
  // 数据
  User user;
  public int CurrentIndex; //当前正在处理第几封
  public int MailCount = 0; //全部接收邮件数
  //
  public int AccountsID; //要接收的邮箱
  //
  public String ComeFrom; //发送地址
  public String Subject; //主题

  public String Info; //当前动作信息
  public boolean Error; //发生错误
  public boolean Completed = false; // 是否完成

  /**
   * Example: with MailCount 4 and CurrentIndex 1 this gives (1+1)*100/4 = 50. Zero mails returns
   * 100, which also avoids dividing by zero.
   */
  public int GetCompletePercent() { //完成比例
      if (MailCount == 0) {
        return 100;
      }
      return (this.CurrentIndex+1) * 100 / this.MailCount;
  }

  // 构造函数
  public ReceiveMail(int accountsID, User currentUser) {
    this.AccountsID = accountsID;
    this.user = currentUser;
    this.MailCount = 0;
    this.CurrentIndex = 0;
    this.Error = false;
    this.Completed = false;
  }

  // 操作区
  public void run() { //接收邮件
    DBF dbf = DBF.getInstance();
    Connection con = null;
    Store store = null;
    Folder folder = null;
    try {
      con = dbf.getConnection();
      // 读取当前邮箱的POP服务器设置
      String sql = "select  " + " *  " + " from wise_mail_accounts " +
          " where id=" + String.valueOf(this.AccountsID);
      DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
      ds.retrieve();
      if (ds.getRowCount() == 0) {
        throw new Exception("请先配置POP3服务器参数以及邮件帐号和密码");
      }
      String popServer = ds.getString(0, "pop3");
      String popUser = ds.getString(0, "accounts");
      String popPassword = ds.getString(0, "pwd");
      //连接POP服务器
      Properties props = System.getProperties();
      Session session = Session.getDefaultInstance(props, null);
      store = session.getStore("pop3");
      store.connect(popServer, popUser, popPassword);
      folder = store.getDefaultFolder();
      if (folder == null) {
        throw new Exception("No default folder");
      }
      folder = folder.getFolder("INBOX"); // 主收件箱
      if (folder == null) {
        throw new Exception("No POP3 INBOX");
      }
      // 下载邮件清单
      folder.open(Folder.READ_ONLY);
      folder.close(true);
      // The folder must be writable so that DELETED flags can be set. Closing it with expunge true
      // in the finally block removes the flagged messages from the server.
      folder.open(Folder.READ_WRITE);
      Message[] msgs = folder.getMessages();
      // This is set before the loop, so GetCompletePercent has a divisor while messages are still
      // being processed.
      this.MailCount = msgs.length; // 邮件总数
      Flags flags = new Flags(); // 标志
      // 逐封处理
      boolean ok;
      for (this.CurrentIndex = 0; this.CurrentIndex < msgs.length;
           this.CurrentIndex++) {
        // parseMessage catches its own errors and returns false. A failed message is therefore
        // left on the server, and the loop goes on to the next one.
        ok = parseMessage(msgs[this.CurrentIndex], con);
        if (ok) {
          //删除
          folder.setFlags(this.CurrentIndex + 1, this.CurrentIndex + 1,
                          new Flags(Flags.Flag.DELETED), true);
        }
      }
      // After the loop the index equals msgs.length. Setting it back to the last index makes
      // GetCompletePercent report exactly 100; with no mail it becomes -1, but MailCount 0 already
      // yields 100.
      this.CurrentIndex = msgs.length - 1;
      // Completed stays false during this pause and only becomes true after the finally block has
      // run.
      Thread.sleep(1500);
    }
    catch (Exception ex) {
      // Errors are reported only through these fields, never rethrown. The finally block still
      // releases the connection and closes the folder and store after this return.
      this.Info = "错误为：" + ex.getMessage();
      this.Completed = true;
      this.Error = true;
      return;
    }
    finally {
      dbf.ReleaseConnection(con);
      try {
        if (folder != null) {
          folder.close(true);
        }
        if (store != null) {
          store.close();
        }
      }
      catch (Exception e) {}
    }
    this.Completed = true;
  }

  public boolean parseMessage(Message message, Connection con) throws Exception {
    //处理
    boolean ok = false;
    try {
      String name = "未知";
      // This is a local variable; the public ComeFrom field is not assigned anywhere in this
      // class.
      String ComeFrom = "未知";
      //发送人
      Address[] fromAddr = message.getFrom(); // 发件人数组
      if (fromAddr != null && fromAddr.length > 0) {
        // Only the first sender is used, and getPersonal may return null, so name can end up null
        // even when an address exists.
        name = ( (InternetAddress) fromAddr[0]).getPersonal();
        ComeFrom = ( (InternetAddress) fromAddr[0]).getAddress();
      }
      //保存到地址簿
      FF.AddToAddressBook(con, ComeFrom, this.user.getId());
      //标题
      String subject = MimeUtility.decodeText(message.getSubject());
      this.Subject = subject;
      Part messagePart = message;
      Object content = messagePart.getContent();
      // 返回消息正文。
      if (content instanceof Multipart) {
        // For a multipart message, only part 0 is considered as the body. The remaining parts are
        // handled as attachments further down.
        messagePart = ( (Multipart) content).getBodyPart(0);
      }
      String contentType = messagePart.getContentType();
      boolean isHTML = contentType.toLowerCase().startsWith("text/html");
      boolean isTEXT = contentType.toLowerCase().startsWith("text/plain");
      StringBuffer body = new StringBuffer(1024);
      // HTML lines are joined without separators, while plain-text lines get CRLF restored after
      // each line. A part that is neither type leaves the body empty.
      if (isHTML || isTEXT) { //保存HTML信体
        InputStream is = messagePart.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String thisLine;
        while ( (thisLine = reader.readLine()) != null) {
          body.append(thisLine);
          if (isTEXT) {
            body.append("\r\n");
          }
        }
        reader.close();
        is.close();
      }
      //保存本邮件
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from wise_mail_eml ");
      ds.setUpdateProperty("wise_mail_eml", "id", "*", "id");
      ds.insertRow(0);
      String MailID = DataStoreFactory.newGUID();
      ds.setValue(0, "id", MailID);
      ds.setValue(0, "accounts_id", this.AccountsID);
      // The folder id is 5 when the sender is marked as blocked in this user's address book,
      // otherwise 1.
      ds.setValue(0, "mailbox_id", AssembleMailBoxID(ComeFrom, message, con));
      ds.setValue(0, "wisemail", 0.0);
      ds.setValue(0, "hadread", 0.0);
      ds.setValue(0, "runtimes", 0.0);
      ds.setValue(0, "name", name);
      ds.setValue(0, "emltitle", this.Subject);
      Date d = new Date();
      ds.setValue(0, "emldatetime", d);
      ds.setValue(0, "emldate", FF.NoTimeDate(d));
      ds.setValue(0, "emlsize", message.getSize());
      ds.setValue(0, "emlbody", body.toString());
      ds.setValue(0, "emladdress", ComeFrom);
      ds.setValue(0, "emlcc", "");
      ds.setValue(0, "emlbcc", "");
      ds.setValue(0, "emlsource", "");
      ds.setValue(0, "ishtml", isHTML ? 1 : 0);
      ds.setValue(0, "user_id", this.user.getId());
      if (!ds.update(true)) {
        throw new Exception("邮件保存失败，原因是：" + ds.getError().getMessage());
      }
      //保存附件
      if (content instanceof Multipart) {
        // When part 0 was not text, it was not stored as the body, so the attachment scan starts
        // at 0 to keep it. Otherwise part 0 is skipped, because it is already saved in emlbody.
        if (!isHTML && !isTEXT) {
          parseAttachment(message, con, 0, MailID);
        }
        else {
          parseAttachment(message, con, 1, MailID);
        }
      }
      //更新本邮件附件数量
      FF.SafeExecute(con, "update wise_mail_eml set attachments_count =  ( select count(id) from wise_mail_attachment where mail_id='" +
                     MailID + "')  where id='" + MailID + "'");
      ok = true;
    }
    catch (Exception e) {
      this.Info = e.getMessage();
    }
    return ok;
  }

  int AssembleMailBoxID(String ComeFrom, Message message, Connection con) { //产生邮箱文件夹ID
    // 发件地址来自外部邮件，单引号需转义
    String email = ComeFrom == null ? null : ComeFrom.replace("'", "''");
    String sql = "select black from addressbook" + " where user_id=" +
        String.valueOf(this.user.getId()) +
        " and email='" + email + "' ";
    DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
    ds.retrieve();
    // No address-book entry, or more than one, falls back to folder 1.
    if (ds.getRowCount() != 1) {
      return 1;
    }
    if (ds.getInt(0,"black") == 1) {
      return 5;
    }
    return 1;
  }

  void parseAttachment(Part message, Connection con, int startIndex, String MailID) throws Exception {
    Part messagePart = message;
    Object content = messagePart.getContent();
    if (content instanceof Multipart) {
      int n = ( (Multipart) content).getCount();
      // Only the top-level call can skip part 0. Nested multiparts are always scanned from 0, and
      // each leaf part becomes its own attachment row.
      for (int i = startIndex; i < n; i++) {
        messagePart = ( (Multipart) content).getBodyPart(i);
        //递归
        parseAttachment(messagePart, con, 0, MailID);
      }
    }
    else {
      String contentType = messagePart.getContentType();
      InputStream is = messagePart.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bo);
      BufferedOutputStream bos = new BufferedOutputStream(gos);
      BufferedInputStream bis = new BufferedInputStream(is);
      // 0x8000 is a 32768-byte read buffer.
      int once = 0x8000;
      byte[] buffer = new byte[once];
      int actually = 0; // 实际大小
      while ( (actually = bis.read(buffer)) > 0) {
        bos.write(buffer, 0, actually);
      }
      bis.close();
      bos.flush();
      // Closing the buffered stream also closes the GZIP stream, which writes the gzip trailer. bo
      // is read after this point so that the stored bytes form a complete gzip stream.
      bos.close();
      //存入
      String body = new String(Base64Coder.encode(bo.toByteArray()));
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from wise_mail_attachment");
      ds.setUpdateProperty("wise_mail_attachment", "id", "*|~id", "id");
      ds.insertRow(0);
      ds.setValue(0, "mail_id", MailID);
      String fn = messagePart.getFileName();
      if (fn == null) {
        fn = "无名";
      }
      else {
        fn = MimeUtility.decodeText(fn);
      }
      ds.setValue(0, "name", fn);
      ds.setValue(0, "content", body);
      String ft = "";
      try {
        int p = fn.lastIndexOf(".");
        // The extension is whatever follows the last dot, as long as the dot is not the first
        // character. "a.tar.gz" gives "gz", while ".profile" and "readme" give "".
        if (p > 0) {
          ft = fn.substring(p + 1, fn.length());
        }
      }
      catch (Exception ex) {}
      ds.setValue(0, "filetype", ft); //文件类型
      ds.setValue(0, "contenttype", contentType);
      if (!ds.update(true)) {
        throw new Exception("附件保存失败，原因是：" + ds.getError().getMessage());
      }
    }
  }
}
