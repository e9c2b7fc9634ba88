/*
 * Answers the IM client's startup request over the RPC layer with what it needs: mail account,
 * friend and organisation trees, smiley file names, server and client addresses, SMS and logging
 * switches, file block sizes, flow types, favourites and shortcuts. getFriendsInfo borrows one
 * pooled connection, passes it to the helper queries and releases it in finally. GetUserXML builds
 * each user tree as XML by walking oa_mygroup recursively through GetGroupRootFriend and
 * GetAllMyFriend, and caches the unit-wide tree in UserAndGroupCache.
 */
package IM.server;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.io.XmlWriter;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;

import dalnerio.ConfigPath;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.jstl.FlowTreeList;
import dalnerio.mail.jstl.MyFavorite;
import dalnerio.mail.jstl.SystemFavorite;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.mail.jstl.UserHelp;
import dalnerio.util.FF;
import dalnerio.util.INIFile;

public class ServerTool extends RemoteCaller {
    /**
     * Holds the user id read by the latest getFriendsInfo call on this instance.
     */
    int UserID;

    // 初始化客户端
    public RPCParameter getFriendsInfo(RPCParameter param) {
        // Success is set true only when every step below completes; on an exception ErrorText
        // carries its message, and entries already put stay in ret.
        RPCParameter ret = new RPCParameter();
        HttpServletRequest request = (javax.servlet.http.HttpServletRequest) param.request();
        DBF dbf = DBF.getInstance();
        Connection con = null;

        try {
            UserID = param.get("userid", 0);

            con = dbf.getConnection();

            int unit = User.UserID2UnitID(UserID);
            // 用户帐号
            ret.put("accounts", String.valueOf(GetMyFirstAccounts(con, UserID)));
            // 用户好友
            ret.put("myfriend", GetUserXML(con, "myfriend", UserID, unit, 0, ""));
            // 机构用户
            int groupRoot = UserHelp.getGroupRootIdOfUser(con, UserID);
            // A non-zero groupRoot makes GetUserXML start from that group, and groupLimitWhere is
            // applied as an extra filter on the users of each group.
            String groupLimitWhere = UserHelp.getGroupLimitWhere(con, UserID);
            ret.put("groupRoot", groupRoot);
            ret.put("systemuser", GetUserXML(con, CS_SYSTEMUSER, 0, unit, groupRoot, groupLimitWhere));
            // 表情
            ret.put("smiley", GetSmileyHTML(request));
            // 服务器及客户端的IP
            ret.put("serveripaddress", InetAddress.getLocalHost().getHostAddress());
            ret.put("clientipaddress", request.getRemoteAddr());
            // 短信开关
            request.setAttribute("unit", new Integer(unit));
            ret.put("wiseimsms", System_BaseInfo.getInstance(unit, request).GlobalConfig.get("wiseimsms"));
            // 是否需要记录日志
            ret.put("wiseimlog", Server.getInstance().isImLogged());

            // Upload/Download
            String iniFile = ConfigPath.getWiseINIFileName();
            // Both block sizes are read as strings from the IM section of the INI file and
            // returned unparsed; a missing key falls back to the given default.
            INIFile ini = new INIFile(iniFile);

            // Internet下传输文件的块大小，默认为16KB
            String FileBlockSizeOnInternet = ini.getStringProperty("IM", "FileBlockSizeOnInternet", "16384");
            ret.put("FileBlockSizeOnInternet", FileBlockSizeOnInternet);

            // Intranet下传输文件的块大小，默认为768KB
            String FileBlockSizeOnIntranet = ini.getStringProperty("IM", "FileBlockSizeOnIntranet", "786432");
            ret.put("FileBlockSizeOnIntranet", FileBlockSizeOnIntranet);

            // 流程类型
            ArrayList flist = new ArrayList();
            // FlowTreeList fills flist through its constructor, and the new object is not kept.
            new FlowTreeList(UserID, flist);
            ret.put("flowtype", flist);
            // 收藏夹
            SystemFavorite sf = new SystemFavorite();
            ArrayList sflist = new ArrayList();
            // System favourites and then the user's own favourites go into the same list, so both
            // are returned under the favorite key.
            sf.init(request, UserID, sflist);
            MyFavorite mf = new MyFavorite();
            mf.init(UserID, sflist);
            ret.put("favorite", sflist);

            // 快捷方式
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from oa_shortcut "
                    + "  where user_id=" + UserID + " order by displayorder asc ");

            ds.retrieve();
            LinkedHashMap shortcut = new LinkedHashMap();
            // Backslashes in url and param become slashes and all double and single quotes are
            // removed. A non-empty param turns the value into two quoted parts, e.g. url
            // C:\app\run.exe with param -m gives "C:/app/run.exe"  "-m" plus a trailing space. The
            // LinkedHashMap keeps the displayorder sorting; a repeated name replaces the earlier
            // value but keeps its position.
            for (int i = 0; i < ds.getRowCount(); i++) {
                String url = ds.getString(i, "url");
                url = url.replaceAll("\\\\", "/");
                url = url.replaceAll("\"", "");
                url = url.replaceAll("'", "");

                String p = ds.getString(i, "param");
                p = p.replaceAll("\\\\", "/");
                p = p.replaceAll("\"", "");
                p = p.replaceAll("'", "");

                if (p.length() > 0) {
                    url = "\"" + url + "\"  " + "\"" + p + "\" ";
                }
                shortcut.put(ds.getString(i, "name"), url);
            }
            ret.put("shortcutlist", shortcut);

            ret.Success = true;
        } catch (Exception e) {
            ret.Success = false;
            ret.ErrorText = e.getMessage();
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 获取用户的第一个邮件帐号ID，没有则返回-1
     */
    private int GetMyFirstAccounts(Connection con, int ownerID) {
        // The query has no ordering, so the id comes from whichever row the store returns first;
        // -1 means the user has no mail account.
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from wise_mail_accounts where userid="
                + String.valueOf(ownerID));
        ds.retrieve();
        if (ds.getRowCount() > 0) return ds.getInt(0, "id");
        return -1;
    }

    /**
     * 取某用户的所有<好友>或对某个组织结构根的<用户>情况，以XML字符串形式生成，以供客户端解析
     */
    public static String GetUserXML(Connection con, String rootname, int ownerID, int unit, int groupRoot,
            String groupLimitWhere) {
        // 先检查是否存在Cache
        UserAndGroupCache UC = UserAndGroupCache.getInstance(unit);
        // The cache serves only the unit-wide tree (ownerID 0 and groupRoot 0), and an empty
        // cached string counts as no cache.
        if (ownerID == 0 && groupRoot == 0) {
            String t = UC.getUserAndGroupTreeForWiseIMCache(unit);
            if (t.length() > 0) return t;
        }

        try {
            // 生成xml结构
            Element tree = new Element();
            tree.setName(rootname);

            // Otherwise GetAllMyFriend starts from groups whose pid is 0, and groupLimitWhere is
            // not applied on that path.
            if (groupRoot != 0) GetGroupRootFriend(con, tree, groupRoot, ownerID, unit, groupLimitWhere);
            else
                GetAllMyFriend(con, tree, groupRoot, ownerID, unit, "");

            Document doc = new Document();
            doc.addChild(4, tree);

            StringWriter sw = new StringWriter();

            XmlWriter xw = new XmlWriter(sw);
            doc.write(xw);

            String t = sw.toString();
            // 建立Cache
            if (ownerID == 0 && groupRoot == 0) UC.setUserAndGroupTreeForWiseIMCache(unit, t);

            return t;
        } catch (Exception e) {
            // Any failure yields an empty string, which getFriendsInfo returns to the client as
            // is.
            return "";
        }
    }

    /**
     * Adds one element per oa_mygroup row with the given id, fills it with the group's direct
     * members, then calls GetAllMyFriend for its subgroups. Elements are named group_<id> and
     * user_<user_id>. Direct members here are not filtered on news_user.state, whereas
     * GetAllMyFriend keeps only state=1.
     */
    private static void GetGroupRootFriend(Connection con, Element item, int groupID, int OwnerID, int unit,
            String groupLimitWhere) {
        DataStore_2 dsGroup = DataStoreFactory.newDataStore(con, "select  *  from oa_mygroup " + "where unit="
                + unit + "  and   userid=" + String.valueOf(OwnerID) + " and  id=" + String.valueOf(groupID)
                + " order by no asc ");

        // For owner 0 the retrieve adds the filter id>=0.
        if (OwnerID == 0) dsGroup.retrieve("id>=0");
        else
            dsGroup.retrieve();

        for (int i = 0; i < dsGroup.getRowCount(); i++) {
            // 根组名
            int GroupID = dsGroup.getInt(i, "id");

            Element eg = new Element();
            item.addChild(4, eg);
            eg.setName("group_" + String.valueOf(GroupID));
            eg.setValue("nodetype", "group");
            eg.setValue("id", String.valueOf(GroupID));
            eg.setValue("name", dsGroup.getString(i, "name"));

            // 直接用户
            DataStore_2 dsUser = DataStoreFactory.newDataStore(con, "select  name , showname ,user_id , "
                    + "news_user.email  , news_user.mobile  from oa_myfriend, news_user  "
                    + "where   ( not (news_user.name is null)    )  and   "
                    + "oa_myfriend.user_id= news_user.id and   group_id=" + String.valueOf(GroupID)
                    + " order by oa_myfriend.displayorder asc ");
            dsUser.retrieve(groupLimitWhere); // 取限制条件

            for (int k = 0; k < dsUser.getRowCount(); k++) {
                Element ec = new Element();
                eg.addChild(4, ec);
                ec.setName("user_" + dsUser.getString(k, "user_id"));
                ec.setValue("nodetype", "user");
                ec.setValue("id", dsUser.getString(k, "user_id"));
                ec.setValue("showname", dsUser.getString(k, "showname"));
                ec.setValue("mobile", dsUser.getString(k, "mobile"));
                ec.setValue("name", dsUser.getString(k, "name"));
                ec.setValue("email", dsUser.getString(k, "email"));
            }

            // 下级组
            GetAllMyFriend(con, eg, GroupID, OwnerID, unit, groupLimitWhere);
        }
    }

    /**
     * Depth-first walk: for each group whose pid is pGroupID it adds a group element, then that
     * group's direct members with state=1, then calls itself with the group's id as the new
     * parent, so a group with no children ends its branch.
     */
    private static void GetAllMyFriend(Connection con, Element item, int pGroupID, int OwnerID, int unit,
            String groupLimitWhere) {
        DataStore_2 dsGroup = DataStoreFactory.newDataStore(con, "select  *  from oa_mygroup " + "where unit="
                + unit + "  and   userid=" + String.valueOf(OwnerID) + " and pid="
                + String.valueOf(pGroupID) + " order by no asc ");

        if (OwnerID == 0) dsGroup.retrieve();
        else
            dsGroup.retrieve();

        for (int i = 0; i < dsGroup.getRowCount(); i++) {
            // 组名
            int GroupID = dsGroup.getInt(i, "id");

            Element eg = new Element();
            item.addChild(4, eg);
            eg.setName("group_" + String.valueOf(GroupID));
            eg.setValue("nodetype", "group");
            eg.setValue("id", String.valueOf(GroupID));
            eg.setValue("name", dsGroup.getString(i, "name"));

            // 直接用户
            DataStore_2 dsUser = DataStoreFactory.newDataStore(con, "select  name , showname ,user_id , "
                    + "news_user.email  , news_user.mobile  from oa_myfriend, news_user  "
                    + "where   ( not (news_user.name is null)    )  and   "
                    + "oa_myfriend.user_id= news_user.id  and news_user.state=1 and   group_id="
                    + String.valueOf(GroupID) + " order by oa_myfriend.displayorder asc ");
            dsUser.retrieve(groupLimitWhere); // 取限制条件

            for (int k = 0; k < dsUser.getRowCount(); k++) {
                Element ec = new Element();
                eg.addChild(4, ec);
                ec.setName("user_" + dsUser.getString(k, "user_id"));
                ec.setValue("nodetype", "user");
                ec.setValue("id", dsUser.getString(k, "user_id"));
                ec.setValue("showname", dsUser.getString(k, "showname"));
                ec.setValue("mobile", dsUser.getString(k, "mobile"));
                ec.setValue("name", dsUser.getString(k, "name"));
                ec.setValue("email", dsUser.getString(k, "email"));
            }

            // 下级组
            GetAllMyFriend(con, eg, GroupID, OwnerID, unit, groupLimitWhere);
        }
    }

    /**
     * Returns the file names in image/smiley under the application root, in the order File.list
     * gives them, or null when that path is not a listable directory or listing throws.
     */
    public String[] GetSmileyHTML(HttpServletRequest req) {
        StringBuffer c = new StringBuffer(1024);
        String p = FF.GetAppRootRealPath(req) + "/image/smiley";
        try {
            File dir = new File(p);

            String[] fs = dir.list();
            return fs;
        } catch (Exception e) {
            return null;
        }
    }

    public static final String CS_SYSTEMUSER = "systemuser";
}
