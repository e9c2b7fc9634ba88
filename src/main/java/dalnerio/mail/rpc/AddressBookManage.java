/*
 * RPC endpoints that edit the current user's address book. Each database method gets a pooled
 * connection from DBF, works through a DataStore_2 or FF.SafeExecute, and releases the connection
 * in finally, so a failure at any step still hands it back. Every method answers with an XML
 * fragment: <ok>true</ok> plus data, or <ok>false</ok> with the exception message in <error>. Edit
 * keeps name and email unique per user_id and stores FF.GetFirstPY(name) in firstchar, the same
 * key RebuildNameIndex recomputes for all of the user's rows.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.Escape;
import dalnerio.util.FF;

/**
 * 通讯录，“我的客户”管理。
 * 对外接口：修改、删除、标记为黑名单（拒绝收件）、取消标记，重建拼音索引，发送邮件。
 */
public class AddressBookManage extends RemoteScripting {

    /**
     * Empty override, so log calls made on this endpoint do nothing.
     */
    @Override
    public void log(String msg) {
    }

    /**
     * 新建或修改联系人。
     *
     * @param param 参数表，包含 id、name、email、tel、im、black、type_
     * @return 成功时返回含 id 和 name 的 xml，否则返回错误信息
     */
    public String Edit(HashMap param){
        String id = getSafeString(param,"id");
        String name = getSafeString(param,"name").trim();
        String email = getSafeString(param,"email").trim();
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        if (id.equals("")){
            id = "0"; //默认为0，即准备新建一个
        }
        try{
            con = dbf.getConnection();
            // Round-trips the id through Long.parseLong so the value concatenated into the SQL
            // below is a plain number, e.g. " 012 " becomes "12"; a non-numeric id throws here and
            // comes back as <ok>false</ok>.
            id = String.valueOf(Long.parseLong(id.trim()));
            if ( name.equals("")){
                throw new  Exception("名称不能为空。");
            }
            // Leading and trailing spaces were already trimmed when name was read, so this only
            // rejects inner spaces such as "Li Ming".
            if ( name.indexOf(" ")>=0){
                throw new  Exception("名称不能有空格。");
            }
            // The id<>current condition excludes the row being edited, so re-saving an unchanged
            // contact passes; for a new contact id is 0 and every row of the user is compared.
            // Single quotes are doubled to keep the name inside the SQL literal.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,""
                + "select  id  from addressbook "
                + " where id<>" + id + " and  name='" + name.replace("'", "''") + "' and  user_id= "
                + String.valueOf(user.getId()));
            ds.retrieve();
            if ( ds.getRowCount()>0){
                throw new Exception("该姓名已经存在.");
            }

            // The same datastore is reused with a new select; a blank email also counts as a
            // value, so a second contact with a blank email fails when another of the user's rows
            // already has one.
            ds.setSelect(""
                + "select  id  from addressbook "
                + " where id<>" + id + " and email='" + email.replace("'", "''") + "' and  user_id= "
                + String.valueOf(user.getId()));
            ds.retrieve();
            if ( ds.getRowCount()>0){
                throw new Exception("该邮件地址已经存在.");
            }

            ds.setSelect(""
            + "select  *  from  addressbook "
            + "   where id=" + id);
            ds.retrieve();
            // With no matching row (id 0 for a new contact) a blank row is inserted at index 0, so
            // every setValue below addresses row 0 in both cases.
            if (ds.getRowCount() == 0){
                //没找到，说明是new，一条新的内容被选中
                ds.insertRow(0);
            }

            ds.setUpdateProperty("addressbook","id", "*|~id" , "id");
            ds.setValue(0, "name", name);
            ds.setValue(0, "email", email);
            ds.setValue(0, "tel", getSafeString(param,"tel"));
            ds.setValue(0, "im", getSafeString(param,"im"));
            ds.setValue(0, "black", getSafeInt(param,"black"));
            ds.setValue(0, "user_id", user.getId());
            // The pinyin first-letter key is recomputed on every save, keeping it in step with a
            // renamed contact.
            ds.setValue(0, "firstchar", FF.GetFirstPY(name));

			ds.setValue(0, "type_", getSafeString(param,"type_"));

            // The datastore's own error message is rethrown so the catch block reports it to the
            // caller.
            if (!ds.update(true)){
                throw new Exception(ds.getError().getMessage());
            }

            if ( id.equals("0")){ //如果真的是新建了一条记录
                //取出id值。
                ds.setSelect("select id from addressbook where name='" + name.replace("'", "''") + "' and user_id="+user.getId());
                ds.retrieve();
                if ( ds.getRowCount() != 1){
                    throw new Exception("无法取得该联系人的信息。");
                }
                id = ds.getString(0,"id");
            }

            ret = "<ok>true</ok>" + "<id>" + id + "</id><name>" + name + "</name>";

        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Deletes one contact by id; a blank id becomes -1 so Long.parseLong has a number to parse
     * instead of throwing.
     */
    public String Delete(String id){
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        if (id.equals("")){
            id = "-1";
        }
        try{
            con = dbf.getConnection();

            // Long.parseLong runs while the SQL string is built, so a non-numeric id throws before
            // any statement executes.
            FF.SafeExecute(con
                ,  "delete from addressbook  "
                + "  where  id=" + Long.parseLong(id.trim()));

            ret = "<ok>true</ok>";

        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Writes the inverse of the black value passed in: "0" stores 1, anything else stores 0.
     */
    public String BlackMan(String id,String black){
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        if (id.equals("")){
            id = "-1";
        }
        // A blank value is first turned into "1", which then falls into the else branch and stores
        // 0.
        if (black.equals("")){
            black = "1";
        }
        if (black.equals("0")){
            black = "1";
        }else{
            black = "0";
        }
        try{
            con = dbf.getConnection();

            FF.SafeExecute(con
                ,  "update  addressbook  "
                + "  set black= " + black + "  where  id=" + Long.parseLong(id.trim()) );
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;

    }

    /**
     * 重新生成汉字的首字母索引
     * @return String
     */
    public String RebuildNameIndex(){
        String ret = "";
        DBF dbf = DBF.getInstance();
        User user = User.getUserFromRequest(this);
        Connection con = null;
        try {
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "Select  * from addressbook");
            ds.setUpdateProperty("addressbook","id", "*|~id" , "id");
            String name;
            // The user_id condition passed to retrieve limits the recomputation to the current
            // user's contacts.
            ds.retrieve(" user_id=" + String.valueOf(user.getId()));
            for (int i=0; i<ds.getRowCount(); i++){
                name = ds.getString(i, "name");
                // Each name is mapped through the same FF.GetFirstPY call Edit uses, so rebuilt
                // keys match the ones Edit writes.
                name = FF.GetFirstPY(name);
                ds.setValue(i, "firstchar", name);
            }
            ds.update(true);
            ret = "<ok>true</ok>";
        } catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }

        return ret;
    }

    /** 生成写邮件页面的地址。
     *
     * @param accounts String
     * @param towho String
     * @return String
     */
    public String SendTo(String accounts,String towho){
        String ret;
        try{
            // Only towho goes through Escape.escape; accounts is placed into the query string as
            // given.
            ret = "<ok>true</ok>" + "<url>../editemail.jsp?accounts="+ accounts + "&to="+ Escape.escape(towho) + "</url>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }
        return ret;
    }

}
