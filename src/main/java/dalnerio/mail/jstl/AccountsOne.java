/*
 * Loads one mail account row for editing, chosen by the request's accounts_id (default 0) together
 * with the session user, and exposes it as a HashMap in accounts; if loading throws, accounts
 * stays null.
 */
package dalnerio.mail.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class AccountsOne
{
  //用于编辑邮箱
  
  User user;
  HttpServletRequest request;
  public String AccountsHTML;
  public HashMap accounts;

  public AccountsOne(HttpServletRequest req)
  {
    request = req;
    user = (User)req.getSession().getAttribute("user");
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try
    {
      con = dbf.getConnection();

      this.accounts = getAccount(con);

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
  
  
  private HashMap getAccount(Connection con)
  {
    DataStore_2 ds = DataStoreFactory
        .newDataStore(con,
                      "select *  from wise_mail_accounts");
    String aid = String.valueOf(FF.GetIntFromRequest(request,"accounts_id",0));
    ds.retrieve( "id=" + aid + " and userid=" + String.valueOf(user.getId()) );
   
    //如果新建
    if(ds.getRowCount()==0)
    {
      ds.insertRow(0);
    }
   
    ArrayList ret = ds.getData();

    return (HashMap)ret.get(0);
  }
}
