/*
 * Remote-scripting endpoints that create, edit and delete SMS services, manage the users who own a
 * service task, queue outgoing messages and adjust per-user smscount values. Each endpoint takes
 * the user from the request and borrows a DBF connection. It signals failure by throwing an
 * Exception whose message goes into the reply, and it releases the connection in finally. Replies
 * are XML-like fragments: <ok>true</ok>, sometimes with extra fields, or
 * <ok>false</ok><error>message</error>. Delete, AddOwner and RemoveOwner refuse any user whose
 * role is not 1.
 */
package dalnerio.sms.rpc;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import sms.SMSMsg;
import sms.SMSPool;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.DalnerioTaskManage;
import dalnerio.util.FF;

public class SMSManage extends RemoteScripting {
  /**
   * Set by New and Delete; the other methods use a local user instead.
   */
  private User user;

  @Override
  public void log(String s) {

  }

  /**
   * Rejects a name that already exists after trimming, then inserts the service under typeid with
   * fixed defaults and the caller's unit.
   */
  public String New(String typeid, String name) {
    String ret = "";
    DBF dbf = DBF.getInstance();
    Connection con = null;
    user = User.getUserFromRequest(this);

    try {
      con = dbf.getConnection();
      name = name.trim();

      DataStore_2 ds = DataStoreFactory.newDataStore(con,
          "select id from oa_sms_service where name='" + name.replace("'", "''") + "'");
      ds.retrieve();
      if (ds.getRowCount() == 1) {
        throw new Exception("该服务已经存在。");
      }
      ds.setSelect("select * from oa_sms_service");
      ds.setUpdateProperty("oa_sms_service", "id", "*|~id", "id");
      ds.insertRow(0);
      ds.setValue(0, "name", name);
      ds.setValue(0, "typeid", typeid);
      // 99999 places the new service after the existing ones in listings sorted by displayorder
      // ascending, unless those use larger values.
      ds.setValue(0, "displayorder", 99999.0);
      ds.setValue(0, "ispublic", 0.0);
      ds.setValue(0, "unit", user.getUnit());

      if (! (ds.update(true)))
        throw new Exception(ds.getError().getMessage());
      ret = "<ok>true</ok>";
    }
    catch (Exception ex) {
      ret = "<ok>false</ok>" + "<error>" + ex.getMessage() + "</error>";
    }
    finally {
      dbf.ReleaseConnection(con);
    }
    return ret;

  }

  /**
   * Validates name and code, copies every param entry whose key is a column onto the stored row,
   * then rebuilds paramtype. The reply echoes the id and name.
   */
  public String Edit(HashMap param) {
    DBF dbf = DBF.getInstance();
    User user = User.getUserFromRequest(this);
    Connection con = null;
    String ret;

    try {
      con = dbf.getConnection();
      int id = this.getSafeInt(param, "id");
      String name = this.getSafeString(param, "name");

      String code = this.getSafeString(param, "code");

      if (name.equals(""))
        throw new Exception("名称不能为空。");
      if (name.indexOf(" ") >= 0)
        throw new Exception("名称不能有空格。");
      DataStore_2 ds = DataStoreFactory.newDataStore(con,
      "select  id  from oa_sms_service   where     id<>" + id +
      " and  name='" + name.replace("'", "''") + "'");
      ds.retrieve();
      if (ds.getRowCount() > 0)
        throw new Exception("名称已经存在.");
      // The code must also be unique among the other services; the same DataStore is reused with a
      // new select.
      ds.setSelect("select  id  from oa_sms_service   where     id<>" + id +
                   " and  code='" + code.replace("'", "''") + "' ");
      ds.retrieve();
      if (ds.getRowCount() > 0)
        throw new Exception("服务代码必须唯一.");

      ds.setSelect("select  *  from oa_sms_service    where id=" + id);
      ds.retrieve();

      if (ds.getRowCount() == 0)
        throw new Exception("已经被删除了");
      ds.setUpdateProperty("oa_sms_service", "id", "*", "id");

      Set keys = param.keySet();
      Iterator it = keys.iterator();
      while (it.hasNext()) {
        String col = (String) it.next();
        // Keys with no matching column in the selected row are skipped.
        if (ds.col2Index(col) < 0)
          continue;
        ds.setValue(0, col, param.get(col));
      }
      int pn = this.getSafeInt(param, "paramcount");
      String p = "";
      String s;
      // Joins param_1 to param_N with spaces. For example, paramcount 2 with a and b builds " a
      // b", which is trimmed to "a b"; paramcount 0 gives an empty string.
      for (int i = 1; i <= pn; i++) {
        s = this.getSafeString(param, "param_" + i);
        p += " " + s;
      }
      // Set after the copy loop, so it overrides any paramtype key in param.
      ds.setValue( 0 , "paramtype" , p.trim()  );
      if ( !ds.update(true) )  throw new Exception(ds.getError().getMessage() );
      ret = "<ok>true</ok><id>" + id + "</id><name>" + name + "</name>";

    }

    catch (Exception ex) {
      ret = "<ok>false</ok>" + "<error>" + ex.getMessage() + "</error>";
    }
    finally {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Deletes the service row and its owner rows by task_id, then stops the task with the same id.
   */
  public String Delete(String id) {
    String ret = "";
    DBF dbf = DBF.getInstance();
    Connection con = null;

    user = User.getUserFromRequest(this);
    try {
      con = dbf.getConnection();
      if ( !(user.getRole() == 1   ) )   throw new Exception("你无权操作");

      con.createStatement ();
      // Parsing first means a non-numeric id throws before any delete and is reported as ok false.
      int serviceId = Integer.parseInt(id.trim());
      FF.SafeExecute(  con ,  " delete  from oa_sms_service  where id="+ serviceId );
      FF.SafeExecute(  con ,  " delete  from oa_sms_service_owner  where task_id="+ serviceId );
      DalnerioTaskManage.stopTask(FF.String2Int( id) );
      ret = "<ok>true</ok>";
    }
    catch (Exception ex) {
      ret = "<ok>false</ok>" + "<error>" + ex.getMessage() + "</error>";
    }
    finally {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Adds owners for a task. It loads the task's existing owner rows, inserts one row for each
   * listed user id not already among them, and saves everything with a single update.
   */
  public String AddOwner(String taskID, String userids) {
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;
    String ret;
    int row;

    try
    {
      con = dbf.getConnection();
      if ( !(user.getRole()== 1    ) ) throw new Exception("您无权操作");
      DataStore_2 ds = DataStoreFactory.newDataStore(con,
          "select * from oa_sms_service_owner");
      ds.setUpdateProperty("oa_sms_service_owner", "id", "*|~id", "id");
      ds.retrieve(" task_id=" + Integer.parseInt(taskID.trim()));

      StringTokenizer stk = new StringTokenizer(userids, ",");
      while (stk.hasMoreTokens()) {
        // Blank tokens are skipped; for example, "3, ,5" yields a " " token that trims to empty.
        String t = stk.nextToken().trim();
        if (t.equals(""))
          continue;
        if ( ds.find(" user_id==" + t, 0, ds.getRowCount()) >= 0)
          continue;
        row = ds.insertRow(0);
        ds.setValue(row, "task_id", taskID);
        ds.setValue(row, "user_id", t);
      }
      if (!ds.update(true))throw new Exception(ds.getError().getMessage());

      ret = "<ok>true</ok>";
    }
    catch (Exception ex)
    {
       ret = "<ok>false</ok>" + "<error>" + ex.getMessage() + "</error>";
    }
    finally
    {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Deletes owner rows by their own id, limited to the given task.
   */
  public String RemoveOwner(String taskID, String ids) {
    User user = User.getUserFromRequest(this);
    DBF dbf = DBF.getInstance();
    Connection con = null;
    String ret;

    try {
      con = dbf.getConnection();
        if ( !(user.getRole()== 1   ) ) throw new Exception("您无权操作");
      // The leading 0 keeps the IN list valid: ids "3,5" give ( 0,3,5), and empty ids give ( 0).
      FF.SafeExecute(con,
                     "  delete from oa_sms_service_owner  where task_id= " +
                     Integer.parseInt(taskID.trim()) + "  and   id in  ( 0" + toIdList(ids) + ")");

      ret = "<ok>true</ok>";
    }
    catch (Exception ex) {
      ret = "<ok>false</ok>" + "<error>" + ex.getMessage() + "</error>";
    }
    finally {
      dbf.ReleaseConnection(con);
    }
    return ret;
  }

  /**
   * Returns each numeric token prefixed by a comma, such as ,3,5 for "3, 5". A non-numeric token
   * throws NumberFormatException.
   */
  private static String toIdList(String ids) {
    StringBuffer list = new StringBuffer();
    StringTokenizer stk = new StringTokenizer(ids, ",");
    while (stk.hasMoreTokens()) {
      String t = stk.nextToken().trim();
      if (t.equals(""))
        continue;
      list.append(",").append(Integer.parseInt(t));
    }
    return list.toString();
  }


   /**
    * Queues one message for each number from three sources: the whitespace- or newline-separated
    * numbers in tels, news_user.mobile for each user id, and addressbook.tel for each contact id.
    * Every message carries the same text, length, sign and send date, hour and minute. An empty
    * total is reported as an error.
    */
   public String SendGroupSMS( String msg ,String tels  ,String userids  ,String linkmanids ,String smslen    ,String smssign   ,String sendondate , String sendonhour ,String sendonminute) {

       User user = User.getUserFromRequest(this);
       DBF dbf = DBF.getInstance();
       Connection con = null;
       String ret;

       try
       {
           //取得连接

           con = dbf.getConnection();
           int unit=user.getUnit() ;
           int userid = user.getId();
           int count=0;

           //从direct number处得到号码列表

           tels=tels.replaceAll( "\r" , " "  );
           tels=tels.replaceAll( "\n" , " "  );
           java.util.StringTokenizer stk=new java.util.StringTokenizer( tels ,  " ")  ;
           while ( stk.hasMoreElements())
           {
               String t=stk.nextToken().trim();
               if ( t.trim().equals(""))  continue;
               SMSPool.newSendTask (con  , new SMSMsg( userid  , unit ,  t , msg  ,FF.String2Int( smslen) , smssign  , sendondate ,sendonhour  , sendonminute   ) );

               count++;
           }
           // 从用户处得到号码
           DataStore_2 ds= DataStoreFactory.newDataStore( con , "select mobile from news_user ");
           stk=new java.util.StringTokenizer( userids ,  ",")  ;
           while ( stk.hasMoreElements())
           {
               String t=stk.nextToken().trim();
               if ( t.trim().equals(""))continue;
               // Ids with no matching user are skipped and not counted.
               ds.retrieve("id="+ Integer.parseInt(t));
               if ( ds.getRowCount()== 0 ) continue;
               SMSPool.newSendTask (con  , new SMSMsg( userid  , unit , ds.getString (0 , "mobile") , msg  ,FF.String2Int( smslen) , smssign  , sendondate , sendonhour , sendonminute   ) );
               count ++ ;
           }
            // 从联系人信息中得到号码
           ds.setSelect("select  tel  from addressbook");
           stk=new java.util.StringTokenizer(  linkmanids ,  ",")  ;
           while ( stk.hasMoreElements())
           {
               String t=stk.nextToken().trim();
               if ( t.trim().equals(""))  continue;
               ds.retrieve( "id="+ Integer.parseInt(t));
               if ( ds.getRowCount()== 0 ) continue;
               SMSPool.newSendTask(con  , new SMSMsg( userid , unit ,  ds.getString (0 , "tel") , msg ,FF.String2Int(smslen) , smssign   ,sendondate ,sendonhour , sendonminute  ) );
               count ++ ;
           }

           // Checked after all three loops, so any single source is enough.
           if ( count==0)  throw new Exception("请至少输入一个电话号码，或选择一个联系人");

           ret = "<ok>true</ok>";
       }
       catch ( Exception ex)
       {
           ret= "<ok>false</ok>"+ "<error>"+ ex.getMessage() + "</error>";
       }
       finally
       {
           dbf.ReleaseConnection(con);
       }
       return ret;
   }

   /**
    * Saves the change to the log row before queuing a new message to its stored receiver with its
    * stored content, sent as the current user. A missing row fails before anything changes.
    */
   public String reSendSMS( String id)
   {
       User user= User.getUserFromRequest(this);
       DBF dbf= DBF.getInstance ();
       Connection con= null;
       String ret;
       try
       {
           con=dbf.getConnection();
           DataStore_2 ds= DataStoreFactory.newDataStore( con , "select * from oa_sms  where id=" + Integer.parseInt(id.trim()));
           ds.setUpdateProperty("oa_sms" , "id" , "*" ,"id");
           ds.retrieve();
           if ( ds.getRowCount()!= 1) throw new Exception("该短信发送日志已经不存在");

           ds.setValue(0 , "success" ,  2.0 );   //将  success 设置为2
           if ( !ds.update (true)  ) throw new Exception( ds.getError().getMessage() );

           SMSPool.newSendTask(con  , new SMSMsg( user.getId(), user.getUnit() ,   ds.getString (0 , "receiver") , ds.getString (0 , "content"))  );
           ret = "<ok>true</ok>";
       }
       catch ( Exception ex )
       {
           ret= "<ok>false</ok>"+ "<error>"+ ex.getMessage() + "</error>";
       }
       finally { dbf.ReleaseConnection(con); }
       return ret;
   }

   /**
    * For each listed user id, adjusts news_user.smscount by count. It also logs one row in
    * oa_sms_increment_log with the user id, the current date and count as given.
    */
   public String CZ( String count , String userids)
   {
       User user=User.getUserFromRequest(this);
       DBF dbf= DBF.getInstance();
       Connection con= null;
       String ret;

       try
       {
           con= dbf.getConnection ();
           DataStore_2  ds=DataStoreFactory.newDataStore ( con , "select * from oa_sms_increment_log");
           ds.setUpdateProperty(  "oa_sms_increment_log" , "id" , "*|~id" , "id" );
           // Parsed once before the loop, so a non-numeric count fails before any user is changed.
           int amount = Integer.parseInt(count.trim());
           java.util.StringTokenizer stk=new java.util.StringTokenizer( userids ,  ","  );
           while( stk.hasMoreElements())
           {
               String t=stk.nextToken().trim();
               if ( t.trim().equals(""))  continue;
               int uid = Integer.parseInt(t);
               String sql="";
               // The exact text -9999 assigns that value instead of adding it.
               if ( count.equals("-9999"))
                   sql= "update news_user set smscount="+ amount +"   where  id="+uid;
               else
                   sql= "update news_user set smscount= smscount + "+ amount +"   where  id="+uid;
               // Runs before the change so that addition starts from zero: a null smscount with
               // count 50 becomes 0 and then 50.
               FF.SafeExecute(con , "update news_user set smscount=0  where (smscount<0  or smscount is null ) and   id="+uid);
               FF.SafeExecute( con , sql);
               // 流水帐
               int row=ds.insertRow( 0);
               ds.setValue( row , "userid" ,t );
               ds.setValue( row , "rq" ,  new Date()  );
               ds.setValue( row , "amount" ,count );
               ds.update( true) ;
           }
           ret= "<ok>true</ok>";
       }
       catch( Exception  ex)
       {
          // Rollback is requested before the error reply is built.
          dbf.rollback ( con );
           ret= "<ok>false</ok>"+ "<error>"+ex.getMessage() + "</error>";
       }
       finally    { dbf.ReleaseConnection( con);  }
       return ret;
   }

}
