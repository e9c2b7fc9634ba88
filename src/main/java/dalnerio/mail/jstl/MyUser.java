/*
 * For the group whose id comes from the request's "id" parameter (default 0), this loads whether
 * the current user may manage that group, the group's slash path, and its member rows. The member
 * rows come from joining oa_myfriend with news_user and are ordered by display order. Everything
 * is fetched once, in the constructor, on a single pooled connection that the finally block
 * releases. If any step throws, the constructor returns early: fields set before the failure keep
 * their values and later ones stay at their initial values.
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

public class MyUser
{
    private User user;
    private HttpServletRequest request;
    public int groupID;
    public HashMap groupInfo;
    public ArrayList userInfo;
    public String groupPath;
    public String userListTextFile;
    public String dataScript = "";
    public int RowCount;
    public boolean canEdit = false;

    public MyUser(HttpServletRequest req)
    {

        request = req;
        user = User.getUserFromRequest(req);

        groupID = FF.GetIntFromRequest(req, "id", 0);

        DBF dbf = DBF.getInstance();
        Connection con = null;

        try
        {

            con = dbf.getConnection();

            User user = User.getUserFromRequest(request);

            // Edit permission is decided first, for the user taken again from the same request.
            canEdit = System_GroupInfo.canManageSomeOneGroup(con, user, groupID);

            // The path comes from MyUserGroupInfo.GetPath, so id 0 gives "/" and an id with no row
            // gives an empty string.
            groupPath = MyUserGroupInfo.GetPath(groupID, con);


            //得到用户信息
            StringBuilder s = new StringBuilder("select ").append(
                    " name , news_user.showname ,oa_myfriend.displayorder, oa_myfriend.user_id , oa_myfriend.id ,news_user.mobile, " +
                    " news_user.tel_office , news_user.tel_inner , news_user.tel_virtual, news_user.tel_home" +
                    " from  oa_myfriend, news_user where ").append(
                    " oa_myfriend.user_id=  news_user.id ").append(
                    " and group_id= ").append(groupID).append(
                    " order by oa_myfriend.displayorder");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, s.toString());
            FF.log(ds.getSelect());
            ds.retrieve();

            // userInfo, RowCount and dataScript all come from the same retrieved store, so they
            // describe the same rows in the same order.
            userInfo = ds.getData();
            RowCount = ds.getRowCount();
            dataScript = FF.BuildDataScript(ds);

        } catch (Exception e)
        {
            return;
        } finally
        {
            dbf.ReleaseConnection(con);
        }

    }
}
