/*
 * RPC endpoints that sort the current user's address book contacts into groups. Each oa_myfriend2
 * row links an addressbook id, stored in its user_id column, to an oa_mygroup2 group and carries a
 * displayorder. The String AddFriend splits a comma-separated list of contact names and passes
 * each to the Connection overload. That overload prunes links to vanished groups, looks the name
 * up among the owner's contacts, and inserts a link unless one exists. SetOrder and Delete change
 * or remove single link rows and reply with the usual <ok> XML fragments.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 联系人分类。oa_myfriend2,oa_mygroup2
 */
public class Admin_MyLinkman extends RemoteScripting {

    /**
     * Empty override; log calls on this endpoint do nothing.
     */
    public void log(String msg) {
    }

   /**
    * 将一串指定的“我的联系人”（姓名，非user_id ） 添加到系统
    * 中某个group下面
    * @param groupid String 指定的group
    * @param names String 一串“我的联系人”，用逗号分开，如：'人大','北师大',...
    * @return String
    */
    public String AddFriend(String groupid,String names){
        User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;
        // A blank group id becomes "0" so the per-name parse does not fail.
        if (groupid.equals("")){
            groupid = "0";
        }
        try{
            con = dbf.getConnection();
            // StringTokenizer already drops empty tokens between adjacent commas; the trim and
            // check below also skip whitespace-only ones, e.g. "a, ,b" adds only "a" and "b".
            StringTokenizer stk = new StringTokenizer(names,",");
            String t;
            while ( stk.hasMoreTokens()){
                 t = stk.nextToken().trim();
                 if (t.equals("")){
                     continue;
                 }
                 // An exception for one name ends the loop and the whole call reports false; names
                 // after it are not processed.
                 AddFriend(con,groupid,t,user.getId());
            }
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    /**
     * Adds one contact, by name, to a group. Unknown names and existing links return silently, and
     * parse or database errors propagate to the caller.
     */
    public void AddFriend(Connection con,String groupid,String name,int ownerid) throws Exception{
        groupid = String.valueOf(Long.parseLong(groupid.trim()));
        // Runs on every call and across all owners, removing oa_myfriend2 rows whose group_id no
        // longer exists in oa_mygroup2.
        FF.SafeExecute(con,"delete from oa_myfriend2 where not exists( select id from oa_mygroup2  where oa_mygroup2.id=oa_myfriend2.group_id)");
         DataStore_2 ds = DataStoreFactory.newDataStore(con,
             "select  id ,  name  from  addressbook  where  user_id=" + ownerid + "  and  name='" + name.replace("'", "''") + "'");
         ds.retrieve();
         if ( ds.getRowCount() == 0){
             return;
         }
         // The addressbook id, the first selected column, is what oa_myfriend2 stores as user_id.
         int user_id = ds.getInt(0,0);
         ds.setSelect("select * from oa_myfriend2  where  group_id=" + String.valueOf(groupid) + "  and  user_id=" + String.valueOf(user_id));
         ds.retrieve();
         // An existing link for this group and contact means nothing is inserted.
         if ( ds.getRowCount()==1){
             return ;
         }
         FF.String2Int(groupid);
         ds.setSelect("select * from oa_myfriend2");
         ds.setUpdateProperty("oa_myfriend2","id", "*|~id" , "id");
         ds.insertRow(0);
         ds.setValue(0, "group_id" , groupid );
         ds.setValue(0, "user_id" , user_id);
         // New links start at displayorder 99.0 until SetOrder changes it.
         ds.setValue(0, "displayorder" , 99.0);
         ds.update(true);
    }

    /**
     * 重新设置次序
     * @param id String
     * @param order String
     * @return String
     */
    public String SetOrder(String id,String order){
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        try{
            con = dbf.getConnection();

            // The order is parsed as a double, so fractional values such as "2.5" are accepted; a
            // non-numeric order or id throws before the update runs.
            FF.SafeExecute(con
                ,   "update   oa_myfriend2  set displayorder=" + Double.parseDouble(order.trim()) + "   where  id=" + Long.parseLong(id.trim()));
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 删除属于联系人
     * @param groupID String
     * @param userID String
     */
    public  String  Delete( String  groupID,String userID ){
        DBF dbf = DBF.getInstance();
        User.getUserFromRequest(this);
        Connection con = null;
        String ret;
        if (userID.equals("")){
            userID = "-1";
        }
        if (groupID.equals("")){
            groupID = "-1";
        }
        try{
            con = dbf.getConnection();

            // Removes the link for one contact and group pair; blank ids were turned into -1 above
            // so parsing does not throw.
            FF.SafeExecute(con
                ,  "delete from oa_myfriend2   where user_id=" + Long.parseLong(userID.trim()) + "  and  group_id=" + Long.parseLong(groupID.trim()) );
             ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

}
