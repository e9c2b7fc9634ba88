/*
 * Builds, for the user held in the session, the account list and a block of client-side tree
 * script lines: d.add(...) calls that place each active account under a myemail node, with
 * compose, receive, built-in and custom mailbox children. The constructor borrows one connection
 * from DBF, runs both loads and releases it in finally; if either load throws, the fields not yet
 * reached stay null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;

public class Accounts
{
  //主页面数据
  User user;
  HttpServletRequest request;
  public String AccountsHTML;
  public ArrayList accounts;
  
  public Accounts(HttpServletRequest req)
  {
    request = req;
    user = (User)req.getSession().getAttribute("user");
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();      

      this.accounts = getAccounts(con);
      this.AccountsHTML = this.GetAllAccountsHTML(con, user);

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
  
  public String GetAllAccountsHTML(Connection con, User user)
  {
    StringBuffer sb = new StringBuffer(1024);
    DataStore_2 ds = DataStoreFactory
        .newDataStore(con,
            "select id , name from wise_mail_accounts  where state=1");
    // Only accounts with state=1 are rendered; each row's id and name feed GetAccountsHTML, which
    // appends to one shared buffer.
    ds.retrieve("userid=" + String.valueOf(user.getId()) );
    for(int i=0;i<ds.getRowCount();i++)
    {
      GetAccountsHTML( con, ds.getInt(i, "id"), ds.getString(i,"name") ,sb);
    }
    return sb.toString();
  }


  public void GetAccountsHTML(Connection con,int aid,String aname,StringBuffer sb)
  {
    // Example: aid 7 gives node myaccounts_7, and built-in mailbox 3 becomes
    // myaccounts_7_mailbox_3, linking to maillist.jsp?accounts=7&mailbox=3 with icon
    // mailbox_3.gif.
    String t = "myaccounts_" + String.valueOf(aid);

    sb.append("d.add( '"+t+"' , 'myemail' ,'"+aname+"' ,'','', 'mainFrame' , 'image/accounts16.gif', 'image/accounts16.gif' );  \n");
    String[] s = new String[]{"收件箱","已执行邮件","发件箱","已发送邮件","垃圾邮件","废件箱"};

    sb.append("d.add( 'new_mail_"+t+"' , '"+t+"' ,  '写邮件' , 'editemail.jsp?page=0&accounts="+String.valueOf(aid)+"','','mainFrame', 'image/edit2.gif'  );\n");
    sb.append("d.add( 'receive_mail_"+t+"' , '"+t+"' ,  '收邮件' , 'receivemail.jsp?accounts="+String.valueOf(aid)+"','','mainFrame', 'image/s_mail2.gif'  );\n");

    //默认邮箱列表
    for(int i=1; i<=6; i++)
    {
      // Mailbox 2 is skipped, so nodes are made for 1, 3, 4, 5 and 6, each labelled by s[i-1].
      if (i ==2 )
      {
        continue;
      }
      sb.append("    d.add( '"+t+"_mailbox_"+String.valueOf(i)+"', '"+t+"' , '"+s[i-1]+"' , 'maillist.jsp?accounts="+
                String.valueOf(aid)+"&mailbox="+String.valueOf(i)+"','','mainFrame', 'image/mailbox_"+
                String.valueOf(i)+".gif'  );\n");

    }

    //自定义
    DataStore_2 ds = DataStoreFactory
                        .newDataStore(con,
                        "select id , name from wise_mail_mailbox where accountsid="+
                        String.valueOf(aid)+" order by displayorder");
    // Custom mailboxes follow in displayorder, keyed by their own id and sharing the mailbox_8.gif
    // icon.
    ds.retrieve();
    for(int i=0;i<ds.getRowCount();i++)
    {
      sb.append("    d.add( '"+t+"_mailbox_"+ds.getString(i,"id")+"', '"+t+"' , '"+
                ds.getString(i,"name")+"' , 'maillist.jsp?accounts="+String.valueOf(aid)+
                "&mailbox="+ds.getString(i,"id")+"','','mainFrame', 'image/mailbox_8.gif'  );\n");
    }
  }

  private ArrayList getAccounts(Connection con)
  {
    DataStore_2 ds = DataStoreFactory
        .newDataStore(con,
                      "select *  from wise_mail_accounts");
    // Unlike the script query, this loads every column and does not filter on state.
    ds.retrieve( "userid=" + String.valueOf(user.getId()) );
    ArrayList ret = ds.getData();

    return ret;
  }



}
