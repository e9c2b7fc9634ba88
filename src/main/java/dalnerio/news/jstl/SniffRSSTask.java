/*
 * Polls RSS feeds and stores matching items as rows in news_news. The constructor splits the
 * keyword string into a lowercase list. run parses each feed URL into a list of items, then opens
 * one connection and walks every item. Items that pass the keyword filter and whose link is not
 * yet stored are added to one DataStore. That store is saved with a single update, and the
 * connection is released in finally.
 */
package dalnerio.news.jstl;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;

import org.gnu.stealthp.rsslib.RSSHandler;
import org.gnu.stealthp.rsslib.RSSItem;
import org.gnu.stealthp.rsslib.RSSParser;

import dalnerio.DBF;
import dalnerio.util.FF;

public class SniffRSSTask extends Thread {

    int SubjectID;
    String RSSURLs;
    String Keys;
    /**
     * Lowercased keyword tokens; when empty, beInterestedIn accepts every item.
     */
    ArrayList KeyList = new ArrayList();
    /**
     * Written unchanged to the unit column of each new row.
     */
    int Unit;

    public SniffRSSTask(int subjectid, String rssURLs, String keys, int unit) {
        SubjectID = subjectid;
        RSSURLs = rssURLs;
        Unit = unit;
        Keys = keys;

        //拆关键字
        StringTokenizer stk = new StringTokenizer(keys, " ");
        while (stk.hasMoreElements()) {
            String s = stk.nextToken().trim().toLowerCase();
            if (s.equals("")) continue;
            KeyList.add(s);
        }
    }

    /**
     * A feed that fails to parse is logged and the loop moves on, while any database error logs
     * and abandons the whole batch, since nothing is saved until the final update.
     */
    public void run() {

        //创建一个RSS处理程序类的新实例。
        RSSHandler hand = new RSSHandler();
        //获取指定URL并将它解析为RSS频道
        LinkedList list = new LinkedList();

        // Feed URLs are given one per line; blank lines are skipped.
        StringTokenizer stk = new StringTokenizer(RSSURLs, "\n");
        while (stk.hasMoreElements()) {
            String s = stk.nextToken().trim();
            if (s.equals("")) continue;

            try {
                URL u = new URL(s);
                RSSParser.parseXmlFile(u, hand, false);
            } catch (Exception e) {
                FF.log(e.getMessage());
            }
            hand.getRSSChannel();
            LinkedList lst = hand.getRSSChannel().getItems();
            list.add(lst);
        }

        Connection con = null;
        try {
            con = DBF.getInstance().getConnection();
            DataStore_2 dsTest = DataStoreFactory.newDataStore(con,
                    "select id from news_news");
            DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_news");

            ds.setUpdateProperty("news_news",
                    "id",
                    "*|~id",
                    "id");

            for (int j = 0; j < list.size(); j++) {
                LinkedList a = (LinkedList) list.get(j);
                for (int i = 0; i < a.size(); i++) {
                    RSSItem itm = (RSSItem) a.get(i);

                    if (!beInterestedIn(itm)) continue;

                    String link = itm.getLink().trim();
                    if (linkExists(con, link)) continue;
                    // linkExists only sees committed rows, so this search over the in-memory rows
                    // catches the same link appearing twice within this run.
                    if (ds.find(" rsslink==\"" + link + "\"", 0, 99999) >= 0)
                        continue;
                    
                    // The fields below are written to row 0, the position passed to insertRow.
                    int row = ds.insertRow(0);
                    
                    String guid = DataStoreFactory.newGUID();
                    ds.setValue(row, "guid", guid);
                    ds.setValue(row, "assessor_id", 0D);
                    ds.setValue(row, "user_id", 0D);

                    ds.setValue(0, "title", itm.getTitle());
                    ds.setValue(0, "origin", itm.getAuthor());
                    ds.setValue(0, "keyword", Keys);
                    ds.setValue(0, "revert_", 0D);
                    ds.setValue(0, "subject_id", SubjectID);
                    ds.setValue(0, "topic_id", 0D);
                    ds.setValue(0, "rsslink", link);
                    ds.setValue(0, "isrss", 1D);
                    Date publishDate =
                            ObjectTool.String2Date(itm.getPubDate());
                    // A missing or unparseable pubDate falls back to the current time.
                    if (publishDate == null) publishDate = new Date();
                    ds.setValue(0, "publish_date", publishDate);
                    // The description is reduced to plain text, and that same string fills both
                    // content and textcontent.
                    String s = FF.HTML2Text(itm.getDescription()).toString();
                    ds.setValue(0, "content", s);
                    ds.setValue(0, "textcontent", s);
                    
                    int readcount = ds.getInt(0,"readcount");
                    ds.setValue(0, "readcount", readcount +1);
                    ds.setValue(0, "ispicturenews", 0D);
                    ds.setValue(0, "firstpicture", "");
                    ds.setValue(0, "autotitle", 0D);

                    ds.setValue(0, "research", 0D);
                    ds.setValue(0, "announce", 0D);
                    ds.setValue(0, "unit", Unit);
                }
            }
            
            // All rows inserted above are written here in one call; on failure the store's error
            // message is wrapped and logged by the catch below.
            if (!ds.update(true)){
            	throw new Exception("在保存RSS新闻时失败："+ds.getError().getMessage());
            }

        } catch (Exception e) {
            FF.log(e.getMessage());
            return;
        }finally{
        	// Runs on every path, including the early return after an error, so the connection is
        	// always handed back.
        	DBF.getInstance().ReleaseConnection(con);
        }

    }


    boolean beInterestedIn(RSSItem item) {

        // With no keywords, every item is accepted.
        if (KeyList.size() == 0) return true;

        String title = item.getTitle().toLowerCase();
        String summary = item.getDescription().toLowerCase();

        for (int i = 0; i < KeyList.size(); i++) {
            String key = (String) KeyList.get(i);

            // Matching is a case-insensitive substring test, because both sides are lowercased.
            // For example, key "java" matches the title "JavaScript Tips", and any one key in
            // either the title or the description is enough.
            if (title.indexOf(key) >= 0) return true;
            if (summary.indexOf(key) >= 0) return true;
        }
        return false;
    }

    /**
     * Returns true when an RSS row with this exact link is already stored; the statement and
     * result set are closed in finally even if the query throws.
     */
    private boolean linkExists(Connection con, String link) throws SQLException {
        PreparedStatement ps = con.prepareStatement(
                "select id from news_news where isrss=1 and rsslink=?");
        try {
            ps.setString(1, link);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Reloads the store with only the RSS rows for this link and reports whether any came back.
     */
    boolean exists(DataStore_2 ds, String link) {
        // the link comes from an external feed, so quotes are escaped for the SQL literal
        ds.retrieve("  isrss=1 and rsslink='" + link.replace("'", "''") + "'");
        if (ds.getRowCount() > 0)
            return true;
        return false;
    }

}
