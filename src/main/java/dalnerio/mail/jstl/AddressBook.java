/*
 * Prepares the address-book page and a text export for the current user. The constructor picks one
 * of several queries from the firstchar parameter, loads the user's own and public contacts into a
 * script string and row count, builds an A to Z link bar, then reuses the same data store to load
 * the user's mail accounts, all on one connection released in finally. export writes the same
 * contacts' name, tel, email and im to a temporary text file, streams it as an attachment and
 * deletes it.
 */
package dalnerio.mail.jstl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AddressBook
{
  private User user;
  private HttpServletRequest request;

  public ArrayList msgInfo;
  public String dataScript = ""; //数据的js脚本
  public int RowCount; //数据的行数
  public String IndexHTML; //首字母索引
  public ArrayList accounts;

  public AddressBook(HttpServletRequest req)
  {
    request = req;
    user = User.getUserFromRequest(req);

    // Lowercasing lets the uppercase letters in the IndexHTML links match lowercase values; an
    // empty value falls back to frequence ordering.
    String s = FF.GetStringFromRequest(req, "firstchar", "").toLowerCase(); //首字母筛选
    if(s==null)
    {
      s = "";
    }
    if (s.equals(""))
    {
      s = "frequence";
    }
    //转义单引号，防止SQL注入
    s = s.replace("'", "''");

    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      //数据
      con = dbf.getConnection();      
      // Default for a single letter: contacts whose email starts with it or whose firstchar equals
      // it, e.g. C becomes like 'c%' or firstchar='c'. The keywords below replace this query; each
      // query returns the user id as currentUserId.
      String sql = "select  a.black , a.name ,a.email , a.tel, a.im ,a.type_,b.showname,a.id ,a.user_id , "+
                   user.getId()+" as currentUserId"+
                   " from addressbook a left join news_user b on (a.user_id=b.id)  where   a.email  like  '" +
                   s + "%'  or  a.firstchar='" + s + "'  order by a.name";
      if (s.equals("all"))
      {
        sql = "select  a.black , a.name ,a.email , a.tel, a.im ,a.type_, b.showname,a.id,a.user_id , "+
              user.getId()+" as currentUserId "+"   from addressbook   a left join news_user b on (a.user_id=b.id)  order by a.name";
      }
      // other keeps contacts whose firstchar is none of a to z.
      if (s.equals("other"))
      {
        sql = "select  a.black, a.name ,a.email , a.tel, a.im ,a.type_,b.showname,a.id ,a.user_id  , " 
              +user.getId()+" as currentUserId "
              +" from addressbook   a left join news_user b on (a.user_id=b.id)   " 
              +" where   a.firstchar not in ( 'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z')  order by a.name";
      }

      // recent and frequence list every contact, ordered by that column descending, then by name.
      if ( s.equals("recent"))
      {
        sql = " select a.black , a.name ,a.email , a.tel, a.im ,a.type_,b.showname,a.id ,a.user_id , "
             +user.getId()+" as currentUserId"
             +"  from addressbook   a left join news_user b on (a.user_id=b.id)   order by a.recent desc ,  a.name asc";
      }

      if (s.equals("frequence"))
      {
        sql = "select   a.black , a.name ,a.email , a.tel, a.im ,a.type_,b.showname,a.id ,a.user_id , "
              +user.getId()+" as currentUserId"
              +"  from addressbook   a left join news_user b on (a.user_id=b.id)   order by a.frequence desc ,  a.name asc";
      }
            
      DataStore_2 ds = DataStoreFactory.newDataStore(con, sql );
      // Limits rows to the user's own contacts plus those typed 公共.
      ds.retrieve("a.user_id=" + String.valueOf(user.getId()) + " or  a.type_='公共' ");
      RowCount = ds.getRowCount();
      dataScript = FF.BuildDataScript(ds);

      //首字母搜索
      char c ;
      StringBuffer html = new StringBuffer(1024);
      for(int i=0;i<26;i++)
      {
        c = (char)('A'+i);
        html.append("<a href='addressbook.jsp?firstchar=");
        html.append(c);
        html.append("'>");
        html.append(c);
        html.append("</a>&nbsp;");
      }
      IndexHTML = html.toString();

      //帐号列表的数据
      ds.setSelect("select * from wise_mail_accounts where userid= "+String.valueOf(user.getId()));
      ds.retrieve();
      accounts = ds.getData();
    }
    catch(Exception e)
    {
      return;
    }
    finally
    {
      dbf.ReleaseConnection(con);
    }
  }

  public static void export(HttpServletRequest req,HttpServletResponse res)
  {
    User user = User.getUserFromRequest(req);    
    
    DBF dbf = DBF.getInstance();
    Connection con = null;
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    try
    {
      con = dbf.getConnection();
      FF.setResponseCharacterEncoding(req,res,"UTF-8");
      

      String mimeType = "APPLICATION/OCTET-STREAM";
      res.setContentType(mimeType);
      // Headers are set before getOutputStream and the first write; the Chinese filename is
      // URL-encoded for the header.
      String filename = URLEncoder.encode("我的联系人.txt","UTF-8");
      res.setHeader("Content-Disposition","attachment; filename=\"" + filename + "\"");
      
      //先在目录下创建txt文件
      String path = FF.GetAppRootRealPath(req)+"/upload/temp/"+ user.getId()+"/";
      FF.MkDirs(path);
      // A per-user folder and a GUID file name keep concurrent exports apart.
      String file = path + DataStoreFactory.newGUID()+".txt";
      
      DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  name , tel , email , im  from addressbook ");
      ds.retrieve("user_id="+String.valueOf(user.getId()) + " or  type_='公共' ");
      ds.saveAsTxt(file);
      
      //输出流
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      bos = new BufferedOutputStream(res.getOutputStream());
      int once = 32768;
      byte[] buffer = new byte[once];
      int actually = 0;
      // Copies in 32 KB chunks until read reports end of file; closing bis also closes fis.
      while(true)
      {
        actually = bis.read(buffer);
        if(actually>0)
          bos.write(buffer,0,actually);
        else
          break;
      }

      bis.close();
      bos.flush();
      bos.close();

      // Nulling the streams keeps finally from closing them a second time.
      bis = null;
      bos = null;      
      
      FF.DeleteFile(file);
    }
    catch(Exception e)
    {
      return;
    }
    finally
    {
      dbf.ReleaseConnection(con);
      try
      {
        if( bis != null )
          bis.close();
        if( bos != null )
        {
          bos.flush();
          bos.close();
        }
      }
      catch(Exception e)
      {
                 
      }          
    }
  }
}
