/*
 * RPC endpoints for the logged-in user's mail accounts in wise_mail_accounts, answering with the
 * same <ok>/<error> XML fragments as the other rpc classes. Edit creates or updates one account,
 * keeps names unique per userid, and draws ids for new rows from the wise_mail_accounts.id
 * sequence. Delete refuses while any wise_mail_eml row still points at the account; otherwise it
 * removes the account row and then its wise_mail_mailbox rows.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class Admin_Accounts  extends RemoteScripting {

    /**
     * Empty override; log calls on this endpoint do nothing.
     */
    public void log(String msg){
    }

    /**
     * 新建或修改帐户。
     * @return 成功时返回含 id 和 name 的 xml，否则返回错误信息
     */

    public String Edit(String id,String name,String no,String email,String accounts,String pwd,
                       String smtp,String pop3,String state){
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        int ID;
        if (id.equals("")){
            id = "-1"; //默认为-1，即准备新建一个
        }
        try{
            con = dbf.getConnection();
            // This check runs after the connection is taken, so a missing login still passes
            // through finally and releases it.
            if (user==null){
                throw new Exception("请先登录");
            }
            // Normalises the id to a plain number, e.g. " 07" becomes "7"; a non-numeric id throws
            // and is returned as an error.
            id = String.valueOf(Long.parseLong(id.trim()));
            if ( name.equals("")){
                 throw new  Exception("名称不能为空。");
            }
            if ( name.indexOf(" ")>=0){
                 throw new  Exception("名称不能有空格。");
            }

            // The name is unique per userid; excluding the current id lets an unchanged account be
            // re-saved, while a new account (id -1) is compared with all of the user's rows.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,""
                +"select  id  from wise_mail_accounts  "
                +" where  userid= " + String.valueOf(user.getId()) + "  and  id<>" + id + " and  name='" + name.replace("'", "''") + "'" );
            ds.retrieve();
            if ( ds.getRowCount()>0){
                throw new Exception("名称已经存在.");
            }

            ds.setSelect(""
            +"select  *  from  wise_mail_accounts    where id=" + id);
            ds.retrieve();
            // No row for this id means a new account: a blank row is added at index 0 and given an
            // id taken from the sequence.
            if (ds.getRowCount() == 0){
                //没找到，说明是new，一条新的内容被选中
                ds.insertRow(0);
                // The sequence is initialised with the max(id) query before NextSequence draws the
                // value stored in the new row's id column.
                Sequence.InitSequence(con,"wise_mail_accounts.id","select max(id) from wise_mail_accounts");
                ID = Sequence.NextSequence(con,"wise_mail_accounts.id");
                ds.setValue(0, "id", ID);
            }

            ds.setUpdateProperty("wise_mail_accounts","id", "*" , "id");
            ds.setValue(0, "name", name);
            ds.setValue(0, "no", no);
            ds.setValue(0, "email", email);
            ds.setValue(0, "no", no);
            ds.setValue(0, "accounts", accounts);
            ds.setValue(0, "userid", user.getId());
            ds.setValue(0, "smtp", smtp);
            ds.setValue(0, "pop3", pop3);
            ds.setValue(0, "pwd", pwd);
            ds.setValue(0, "state", state);

            // A failed write is rethrown with the datastore's error so the reply carries it.
            if (!ds.update(true)){
                throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>" + "<id>" + id + "</id><name>" + name + "</name>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    public String Delete(String id){
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        if (id.equals("")){
            id = "-1";
        }
        try{
            // The login check comes before the connection is taken, so on failure con is still
            // null in finally.
            if (user==null){
                throw new Exception("请先登录");
            }
            con = dbf.getConnection();
            id = String.valueOf(Long.parseLong(id.trim()));
            // count(id) returns one row, read by position with getInt(0,0); any mail filed under
            // the account blocks the delete.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select  count(id)    from wise_mail_eml   where accounts_id=" + id );
            ds.retrieve();
            if (ds.getInt(0,0) > 0){
                throw new Exception("该帐户下已经存在邮件，不允许删除.");
            }

            // Two separate statements: the account row goes first, then the mailbox rows keyed by
            // accountsid.
            FF.SafeExecute(con
                ,  "delete from wise_mail_accounts where id=" + id );
            FF.SafeExecute(con
                ,  "delete from wise_mail_mailbox  where accountsid=" + id );
            ret = "<ok>true</ok>";

        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

}
