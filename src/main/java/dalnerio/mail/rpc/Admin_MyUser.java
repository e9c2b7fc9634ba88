/*
 * RPC endpoints for the company directory: oa_myfriend rows place news_user users into oa_mygroup
 * groups, and oa_myassistant rows list each user's assistants. Adding members by login name goes
 * through the static AddFriend(Connection, String, String), which prunes dangling links, applies
 * the one-department rule and inserts the link. It also sets news_user.groupid for positive group
 * ids and clears the UserAndGroupCache of the group's unit. SetOrder and Delete clear the same
 * cache, located through groupId2Unit, after changing oa_myfriend. AddAssistant and
 * RemoveAssistant edit the logged-in user's assistant list, and every public String method replies
 * with <ok> XML fragments.
 */
package dalnerio.mail.rpc;

import java.sql.Connection;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.mail.jstl.MyUserGroupInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.util.FF;

/**
 * 企业通讯录，我的同事。oa_MyFriend,oa_mygroup
 */
public class Admin_MyUser extends RemoteScripting {

    /**
     * Empty override; log calls on this endpoint do nothing.
     */
    public void log(String msg) {
    }

   /**
    * 将一串指定的“我的同事”（姓名，非user_id ） 添加到系统
    * 中某个group下面
    * @param groupid String 指定的group
    * @param names String 一串“我的联系人”，用逗号分开，如：'人大','北师大',...
    * @return String
    */
    public String AddFriend(String groupid,String names){
        User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;
        if (groupid.equals("")){
            groupid = "0";
        }
        try{
            con = dbf.getConnection();
            StringTokenizer stk = new StringTokenizer(names,",");
            String t;
            while ( stk.hasMoreTokens()){
                 t = stk.nextToken().trim();
                 if (t.equals("")){
                     continue;
                 }
                 // The boolean result is ignored, so unknown names or existing links still give
                 // <ok>true</ok>; only thrown exceptions, such as the department conflict, turn
                 // the reply into an error.
                 AddFriend(con,groupid,t);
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
     * Reads oa_mygroup.unit for a group; callers use it to pick which UserAndGroupCache instance
     * to clear.
     */
    public static int groupId2Unit(Connection con,int groupid){
        return FF.GetIntFromSQL(con,"select unit from oa_mygroup  where id=" + groupid );
    }
    /**
     * Adds a user by news_user id by resolving the login name and delegating to the name-based
     * overload. Note the argument order (userid, groupid), and that any exception, including a
     * department conflict, is reduced to false.
     */
    public static boolean AddFriend(Connection con,int userid,int groupid){
        try{
            return AddFriend(con,""+ groupid, FF.GetStringFromSQL(con,"select name from news_user where id=" + userid));
        }catch(Exception e){
            return false;
        }
    }
    /**
     * Returns true only when a link was inserted; false for an unknown name or an existing link;
     * throws for a non-numeric group id or a second department.
     */
    public static boolean AddFriend(Connection con,String groupid,String name) throws Exception{
        groupid = String.valueOf(Long.parseLong(groupid.trim()));
        // Prunes links to deleted groups and to deleted users before checking for duplicates, so
        // stale rows cannot cause a false "already linked".
        FF.SafeExecute(con,"delete from oa_myfriend where not exists( select id from oa_mygroup where oa_mygroup.id=oa_myfriend.group_id)");
        FF.SafeExecute(con,"delete from oa_myfriend where not exists( select id from news_user  where news_user.id=oa_myfriend.user_id)");
         // Users are looked up by news_user.name, and the first row returned is used.
         DataStore_2 ds = DataStoreFactory.newDataStore(con,
             "select  id , showname  from  news_user  where  name='" + name.replace("'", "''") + "'");
         ds.retrieve();
         if ( ds.getRowCount() == 0){
             return false;
         }
         int user_id = ds.getInt(0,0);
         String showname = ds.getString(0,"showname");
         ds.setSelect("select * from oa_myfriend  where  group_id=" + String.valueOf(groupid) + "  and  user_id=" + String.valueOf(user_id));
         ds.retrieve();
         if ( ds.getRowCount()==1){
             return false;
         }
         int gid = FF.String2Int(groupid);
         // The department rule applies only to positive group ids: a user already linked to a
         // positive group whose oa_mygroup.userid is 0 cannot join another, e.g. a member of group
         // 5 with userid 0 is refused for group 8. Groups with a non-zero userid, the virtual
         // posts of the message, do not count.
         if ( gid > 0 ){
             ds.setSelect("select * from oa_myfriend  where  group_id>0   " +
                          "and exists (select id from oa_mygroup where id=group_id and userid=0)" +
                          "  and  user_id=" + String.valueOf(user_id));
             ds.retrieve();
             String gn =  MyUserGroupInfo.GetPath(ds.getInt(0,"group_id"),con);
             if ( ds.getRowCount()>0){
                     throw new Exception(showname + "已经隶属于名为 [" + gn  + "] 的实体部门，他/她只能隶属于一个实体部门。（但可以隶属于多个虚拟岗位） " );
             }
         }
         ds.setSelect("select * from oa_myfriend");
         ds.setUpdateProperty("oa_myfriend","id", "*|~id" , "id");
         ds.insertRow(0);
         // For a positive group the user's news_user.groupid is set to that group as part of
         // adding the link.
         if ( gid > 0 ){ //是否是实体部门成员
             ds.executeBatch("update news_user set groupid=" + gid + " where id=" + user_id);
         }
         ds.setValue(0, "group_id" , groupid );
         ds.setValue(0, "user_id" , user_id);
         ds.setValue(0, "displayorder" , 99.0);
         ds.update(true);
         // Clears the cached user data of the target group's unit so later reads see the new
         // member.
         UserAndGroupCache uc = UserAndGroupCache.getInstance(groupId2Unit(con,FF.String2Int(groupid)));
         uc.clearUserHelpCache();
         return true;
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
            con.createStatement();

            id = String.valueOf(Long.parseLong(id.trim()));
            FF.SafeExecute(con,  "update   oa_myfriend  set displayorder=" + Double.parseDouble(order.trim()) + "   where  id=" + id);
            // The link's group is read after the update to find which unit's cache to clear.
            UserAndGroupCache uc = UserAndGroupCache.getInstance(groupId2Unit(con,FF.GetIntFromSQL( con,"select group_id from oa_myfriend where id="+ id)));
            uc.clearUserHelpCache();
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
            con.createStatement();

            FF.SafeExecute(con
                ,  "delete from oa_myfriend   where user_id=" + Long.parseLong(userID.trim()) + "  and  group_id=" + Long.parseLong(groupID.trim()) );
            // The cache is located through the groupID parameter, so the unit of the group the
            // link was removed from is refreshed.
            UserAndGroupCache uc = UserAndGroupCache.getInstance(groupId2Unit(con,FF.String2Int(groupID)));
            uc.clearUserHelpCache();
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String AddAssistant(String userids){
        User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;
        try{
            con = dbf.getConnection();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
            "select * from oa_myassistant");
            ds.setUpdateProperty("oa_myassistant","id", "*|~id" , "id");
            // Loads only the current user's assistant rows, so the find below checks duplicates
            // against that user's list.
            ds.retrieve(" user_id=" + user.getId() );
            StringTokenizer stk = new StringTokenizer(userids,",");
            int row;
            String t;
            while (stk.hasMoreTokens()){
                t = stk.nextToken().trim();
                if ( t.equals("")){
                    continue;
                }
                // Normalises each id and throws on a non-numeric one; since update runs after the
                // loop, such an error saves none of the ids.
                t = String.valueOf(Long.parseLong(t));
                // Ids already present in the buffer are skipped rather than inserted twice.
                if ( ds.find( " assistant_id==" + t,0,ds.getRowCount())>=0){
                    continue;
                }
                row = ds.insertRow(0);
                ds.setValue(row, "assistant_id" , t);
                ds.setValue(row, "user_id" , user.getId());
            }
            // One update writes all rows added in the loop.
            if (!ds.update(true)){
               throw new Exception(ds.getError().getMessage());
            }
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
    public String RemoveAssistant(String ids){
        User user = User.getUserFromRequest(this);
        DBF dbf = DBF.getInstance();
        Connection con = null;
        String ret;
        try{
            StringBuilder idList = new StringBuilder();
            StringTokenizer stk = new StringTokenizer(ids,",");
            String t;
            while (stk.hasMoreTokens()){
                t = stk.nextToken().trim();
                if ( t.equals("")){
                    continue;
                }
                // Builds a list like ",3,7"; parsing happens before a connection is taken, so a
                // bad id fails without touching the database.
                idList.append(",").append(Long.parseLong(t));
            }
            con = dbf.getConnection();
            FF.SafeExecute(con,
            "  delete from oa_myassistant  where user_id= " + user.getId() +
            "  and   assistant_id in  ( 0" + idList + ")");
            ret = "<ok>true</ok>";
        }catch (Exception e){
            ret = "<ok>false</ok>" + "<error>" + e.getMessage() + "</error>";
        }finally{
            dbf.ReleaseConnection(con);
        }
        return ret;
    }
}
