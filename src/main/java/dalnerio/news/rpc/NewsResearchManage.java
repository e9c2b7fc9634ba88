/*
 * Exposes remote calls that create, rename, flag, delete and reorder the research items attached
 * to one news record, stored as rows of news_research keyed by news_id. Each public call takes a
 * connection from the DBF pool, stores the requesting user in the shared user field, and runs
 * RightVerify on the news id before touching any row. Results go back as a small XML-like string,
 * either <ok>true</ok> or <ok>false</ok> followed by an <error> holding the exception message. The
 * connection is released in every finally block.
 */
package dalnerio.news.rpc;

import java.sql.Connection;
import java.util.HashMap;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.news.jstl.NewsUtil;
import dalnerio.util.FF;

public class NewsResearchManage extends RemoteScripting {

    /**
     * The empty override means any message passed to log is discarded.
     */
    @Override
    public void log(String msg) {
    }

    /**
     * Loads the news row by id and reads its subject_id, then asks NewsUtil.canEditNews whether
     * this user may edit it. When the answer is no, the "error" entry that call put in moreReturn
     * becomes the exception message, so the caller's catch block reports it in the error envelope.
     */
    public void RightVerify(Connection con, String newsid, User user)
            throws Exception {
        //校验权限
        DataStore_2 newsDs = DataStoreFactory.newDataStore(con,
                " select  *   from news_news where id=" + idOf(newsid));
        newsDs.retrieve();

        int subjectid = newsDs.getInt(0, "subject_id");
        HashMap moreReturn=new HashMap();
        if (!NewsUtil.canEditNews(request(), con, subjectid, user.getId(),
                newsDs,moreReturn)){
        	throw new Exception( (String)moreReturn.get("error"));        
        }
    }

    /**
     * 新建项目
     */
    public String New(String newsid, String name) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        // The field is overwritten on every call, and RightVerify receives it as an argument, so
        // it must be set before the permission check.
        user = User.getUserFromRequest(this);
        try {
            con = dbf.getConnection();
            //校验权限
            RightVerify(con, newsid, user);

            // Trimming before both the duplicate check and the insert makes " a " and "a" the same
            // name.
            name = name.trim();
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from news_research where name='" + name.replace("'", "''")
                    + "'  and news_id=" + idOf(newsid));

            ds.retrieve();
            // Only a result of exactly one row counts as a duplicate.
            if (ds.getRowCount() == 1) {
                throw new Exception("该项目已经存在。");
            }

            // The same data store is reused: it is switched to the full table and given its update
            // target so that the inserted row is written by update.
            ds.setSelect("select * from news_research");
            ds.setUpdateProperty("news_research", "id", "*|~id", "id");
            ds.insertRow(0);//插入
            ds.setValue(0, "name", name);
            // With 99999 as its order, a new item sorts after the existing ones until ResetOrder
            // renumbers the list.
            ds.setValue(0, "displayorder", 99999);
            ds.setValue(0, "news_id", newsid);
            ds.setValue(0, "score", 0);

            // update returns false instead of throwing, so its error message is rethrown here to
            // reach the error envelope.
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";

        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            // This runs on success and on failure; con is still null if getConnection itself
            // threw.
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 重命名
     */
    public String Rename(String newsid, String id, String name) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;

        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            //校验权限
            RightVerify(con, newsid, user);

            name = name.trim();
            // Excluding the item's own id lets a rename to the same name pass the duplicate check.
            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select id from news_research where   id<> " + idOf(id)
                    + "  and name='" + name.replace("'", "''") + "'  and  news_id=" + idOf(newsid));

            ds.retrieve();
            if (ds.getRowCount() == 1) {
                throw new Exception("该名称的项目已经存在。");
            }

            ds.setSelect("select * from news_research");
            ds.setUpdateProperty("news_research", "id", "*|~id", "id");
            // Reloads only the target row, so row 0 is the item being renamed and a missing id
            // gives zero rows.
            ds.retrieve("id =" + idOf(id));
            if (ds.getRowCount() != 1) {
                throw new Exception("该项目已经不存在。");
            }

            ds.setValue(0, "name", name);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";

        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    public String needReason(String newsid, String id, String needReason) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;

        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            //校验权限
            RightVerify(con, newsid, user);

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from news_research");
            ds.setUpdateProperty("news_research", "id", "*|~id", "id");
            ds.retrieve("id =" + idOf(id));
            if (ds.getRowCount() != 1) {
                throw new Exception("该项目已经不存在。");
            }

            // The flag is stored exactly as the caller sent it.
            ds.setValue(0, "needreason", needReason);
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";

        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 删除
     */
    public String Delete(String newsid, String id) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            //校验权限
            RightVerify(con, newsid, user);

            // The row is removed by its id alone, after the permission check on the news id.
            FF.SafeExecute(con,
                    " delete  from news_research  where id=" + idOf(id));

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * 内容排序
     */
    public String ResetOrder(String newsid, String id, String move) {
        String ret = "";
        DBF dbf = DBF.getInstance();
        Connection con = null;
        user = User.getUserFromRequest(this);

        try {
            con = dbf.getConnection();

            //校验权限
            RightVerify(con, newsid, user);

            DataStore_2 ds = DataStoreFactory.newDataStore(con,
                    "select * from news_research  where news_id= " + idOf(newsid)
                    + "   order by displayorder");
            // Rows come back sorted by the stored displayorder, so each row's index is its current
            // position.
            ds.retrieve();
            ds.setUpdateProperty("news_research", "id", "*", "id");

            for (int i = 0; i < ds.getRowCount(); i++) {
                // Renumbering to 0..n-1 first compacts gaps such as 99999, and this renumbering is
                // saved even when move matches none of the cases below.
                ds.setValue(i, "displayorder", i);//初始化排序
            }
            int rc = ds.getRowCount();

            // fr is the row index of the item, and a negative value means it is not in this news
            // item's list.
            int fr = ds.find(" id==" + idOf(id), 0, 999999);
            if (fr < 0) {
                throw new Exception("该名称的项目已经不存在。");
            }

            // up swaps positions with the previous row, for example fr=2 gives row 1 order 2 and
            // row 2 order 1; nothing moves at fr=0.
            if (move.equals("up") && fr > 0) {
                ds.setValue(fr - 1, "displayorder", fr);
                ds.setValue(fr, "displayorder", fr - 1);

            }
            // down swaps positions with the next row, and nothing moves on the last row.
            if (move.equals("down") && fr + 1 < rc) {
                ds.setValue(fr + 1, "displayorder", fr);
                ds.setValue(fr, "displayorder", fr + 1);
            }
            // top gives the item 0 and shifts every earlier row down by one, for example fr=2
            // gives rows 0 and 1 orders 1 and 2.
            if (move.equals("top")) {
                ds.setValue(fr, "displayorder", 0);
                for (int i = 0; i < fr; i++) {
                    ds.setValue(i, "displayorder", i + 1);
                }
            }
            // bottom gives the item rc-1 and shifts every later row up by one, for example fr=1
            // and rc=4 gives row 1 order 3 and rows 2 and 3 orders 1 and 2.
            if (move.equals("bottom")) {
                ds.setValue(fr, "displayorder", rc - 1);
                for (int i = fr + 1; i < rc; i++) {
                    ds.setValue(i, "displayorder", i - 1);
                }
            }
            if (!ds.update(true)) {
                throw new Exception(ds.getError().getMessage());
            }

            ret = "<ok>true</ok>";
        } catch (Exception e) {
            ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
        } finally {
            dbf.ReleaseConnection(con);
        }
        return ret;
    }

    /**
     * Trimming and parsing to long before any id is concatenated into SQL means a non-numeric or
     * null id throws, and that exception is reported through the caller's error envelope.
     */
    private static long idOf(String value) {
        return Long.parseLong(value.trim());
    }
    /**
     * Per-call user, shared by every method of the instance and reassigned at the start of each
     * call.
     */
    private User user;
}
