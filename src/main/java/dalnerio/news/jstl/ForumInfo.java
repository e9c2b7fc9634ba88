/*
 * Collects the data a forum post view page shows: the forum and class names, a subject drop-down,
 * the post row with formatted dates and author details, one page of comments with edit and delete
 * flags, page navigation, and optional research HTML. The constructor reads newsid, forumid and
 * page from the request and runs every query on one connection. If the forum is not found in the
 * user's unit or is disabled, forumID becomes 0 and it returns early. Any exception prints a stack
 * trace and leaves the later fields at their defaults.
 */
package dalnerio.news.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class ForumInfo  extends NewsView
{

    private User user;
    private HttpServletRequest request;

    /**
     * This value is static, so it is shared by all instances; it is the number of comments shown
     * on each page.
     */
    public static int CountPerPage = 10;
    public int PageNo = 1;

    public int RowCount;
    public String NavigateHTML = "";

    public HashMap Info;
    public int ID;
    public int forumID;
    public String forumName = "";

    public int forumClassID;
    public String forumClassName;

    public String subjectHTML;
    public String topicHTML;
    public String otherInfoHTML;
    public String authorName;
    public String subjectPath;
    public boolean SubjectIsAutoAssess = false;

    public String researchHTML = "";

    public ArrayList Comments;
    public boolean isAdmin = false;
    public boolean isMine = false;

    public int latestSubjectId = 0;

    public boolean isRSS = false;
    public String rssLink = "";


    /**
     * This is the index of the first comment on the current page; for example, page 3 with 10 per
     * page gives 20.
     */
    public int rowOffSet = 0;

    public boolean canView = true;
    public String resizeImageScript = "";


    public ForumInfo(HttpServletRequest request)
    {
        this(request, false);
    }


    /**
     * When needEscape is true, the content value in Info is passed through Escape.escape.
     */
    public ForumInfo(HttpServletRequest request, boolean needEscape)
    {
        this.request = request;
        this.user = User.getUserFromRequest(request);
        this.ID = FF.GetIntFromRequest(request, "newsid", 0);
        this.forumID = FF.GetIntFromRequest(request, "forumid", 0);
        // A missing page parameter gives -1, which later selects the last comment page.
        this.PageNo = FF.GetIntFromRequest(request, "page", -1);


        DBF dbf = DBF.getInstance();
        java.sql.Connection con = null;
        try
        {
            con = dbf.getConnection();
            // The forum must belong to the user's unit and have no greater than 0, so a disabled
            // forum yields zero rows.
            String sql = "select   b.name , b.summary , a.subject_id , a.pid " +
                    " from oa_forum  a ,  news_subject b  " +
                    " where    a.subject_id=b.id and a.unit=" + user.getUnit() + "  and   a.id=" + this.forumID + "  and a.no>0   " ;
            DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
            ds.retrieve();
            if(ds.getRowCount()==0)
            {
                this.forumID = 0;
                return;
            }
            this.forumName = ds.getString(0, "name");
            int subject = ds.getInt(0, "subject_id");
            int pid = ds.getInt(0, "pid");

            // The same data store is reused for the parent class row; if that row is missing,
            // getString(0) throws and the catch block ends the constructor.
            ds.setSelect("select * from oa_forum where id=" + pid);
            ds.retrieve();            
            this.forumClassID = pid;
            this.forumClassName= ds.getString(0, "name");            

            this.subjectHTML = BuildSubjectHTML(con, subject, user.getUnit());

            //查看文档信息
            sql = "select  news_news.*  , ''  as s_publish_date , ''  as s_lastmodifydate " +
                ", ''  as s_identify  , '' as s_author  , '' as  s_role   " +
                "from news_news  where  id=" + String.valueOf(ID) +
                 "  and unit= " + user.getUnit();


            ds.setSelect(sql);
            String rightWhere = "";


            // rightWhere is empty, so the query runs as written.
            ds.retrieve(rightWhere);
            this.resizeImageScript = buildResizeUploadImageResizeScript(con,  subject, this.ID );

            HashMap moreRet = new HashMap();
            // NewsUtil.canViewNews decides visibility, and chartHTML is built only when the post
            // may be viewed.
            this.canView = NewsUtil.canViewNews(con, subject, user.getId(), ds, moreRet);
            if (this.canView == true)
            {
                String content = ds.getString(0, "content");
                this.chartHTML = buildChartHTML(content, this.ID, subject, 0, 0,
                                                false, true, true, false, true);

            }




            // Columns whose uniform data type is 4 return "" instead of null.
            for (int i = 0; i < ds.getColumnCount(); i++)
            {
                if (ds.getColumnProperty(i).getUniformDataType() == 4)
                {
                    ds.getColumnProperty(i).setValueInsteadOfNull("");
                }
            }


            // When no news row exists, a blank row with default display settings and a persistdate
            // one day ahead is inserted in memory, and readcount is not touched.
            if (ds.getRowCount() == 0)
            {
                ds.insertRow(0);

                ds.setValue(0, "autotitle", 1.);
                ds.setValue(0, "revert_", 1.);
                ds.setValue(0, "subject_id", subject);

                ds.setValue(0, "autopop", 0.);
                ds.setValue(0, "automove", 0.);
                ds.setValue(0, "popwidth", 300.);
                ds.setValue(0, "popheight", 300.);
                ds.setValue(0, "popleft", 300.);
                ds.setValue(0, "popwidth", 200.);

                ds.setValue(0, "persistdate", FF.NextDay(new java.util.Date(), 1));
            }
            else
            {
                // An existing post gets its readcount raised by one each time this view is built.
                FF.SafeExecute(con, "update news_news set  readcount=readcount+1 where id=" + 
                               String.valueOf(ID));
            }
            isRSS = ds.getInt(0, "isrss") == 1 ;
            rssLink = ds.getString(0, "rsslink") ;
            
            String s1 = FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(0, "publish_date"));
            String s2 = FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(0, "lastmodifydate"));
            // When both stamps format to the same minute, the modified label is left blank;
            // otherwise it is prefixed with the last-modified text.
            if (s2.equals(s1))
            {
                s2 = "";
            }
            else
            {
                s2 = "最后一次修改于：" + s2;
            }
            ds.setValue(0, "s_publish_date",s1);
            ds.setValue(0, "s_lastmodifydate", s2);
            int news_userid = ds.getInt(0, "user_id");
            int news_subjectid = ds.getInt(0, "subject_id");
            // The author's avatar, display name and role are filled in; the role becomes the
            // moderator label when the author administers the post's subject.
            ds.setValue(0, "s_identify", MyselfInfo.getImg(request, news_userid));
            ds.setValue(0, "s_author", User.UserID2ShowName(news_userid));
            ds.setValue(0, "s_role", "注册用户");
            if (NewsUtil.IsAdminOfSubject(con, news_userid, news_subjectid))
            {
                ds.setValue(0, "s_role", "版主");
            }


            // Info is taken after the derived columns are set, so the page sees the formatted
            // dates and author fields.
            Info = (HashMap) ds.getSafeData().get(0);
            if (needEscape)
            {
                String content = Escape.escape((String) this.Info.get("content"));
                this.Info.put("content", content);
            }


            User.UserID2ShowName(ds.getInt(0, "user_id")) ;
            int userid = user.getId();
            // isAdmin and isMine describe the viewer, not the author, and isAdmin later decides
            // whether comments can be deleted.
            this.isAdmin = NewsUtil.IsAdminOfSubject(con, userid, ds.getInt(0, "subject_id"));  
            this.isMine = userid == ds.getInt(0, "user_id"); 

            
            
            //查看评论信息
            DataStore_2 dsComment = DataStoreFactory.newDataStore(con, "select  0  as canedit  , " +
                    " 0  as candel , " +
                    " news_critique.*  " +
                    " , ''  as s_identify  , '' as s_author  , ''  as s_role ," +
                    "  ''    as showrq   ,  ''  as modifyrq    " +
                    "from  news_critique   where    news_id=" +
                    String.valueOf(ID) + " order by news_critique.rq asc");
            dsComment.retrieve();
            
            //分页信息
            this.Comments = dsComment.getData();
            int pc = this.CountPerPage;
            // For example, 25 comments at 10 per page give 24/10+1 = 3 pages. With 0 comments,
            // Java integer division gives -1/10 = 0, so there is still 1 page.
            int PageCount = (dsComment.getDBRowCount() - 1) / pc + 1;
            if (this.PageNo == -1)
            {
                this.PageNo = PageCount;
            }

            rowOffSet = (this.PageNo - 1) * pc;
            // Skipping the earlier rows and capping the fetch at pc makes the second retrieve
            // return only the current page's window.
            dsComment.ignoreTopRow((this.PageNo - 1) * pc);
            dsComment.setOnceRetrieveCount(pc);
            dsComment.retrieve();
            // A page past the end is clamped to the last page and fetched again; for example, page
            // 5 of 3 becomes page 3 with 20 rows skipped.
            if (this.PageNo > PageCount)
            {
                this.PageNo = PageCount;
                dsComment.ignoreTopRow((this.PageNo - 1) * pc);
                dsComment.retrieve();
            }



            for (int i = 0; i < dsComment.getRowCount(); i++)
            {
                int comment_userid = dsComment.getInt(i, "user_id");


                boolean isMine = comment_userid == userid;
                dsComment.setValue(i, "s_identify", MyselfInfo.getImg(request, comment_userid));
                dsComment.setValue(i, "s_author", User.UserID2ShowName(comment_userid));
                dsComment.setValue(i, "s_role", "注册用户");
                if (NewsUtil.IsAdminOfSubject(con, comment_userid, news_subjectid))
                {
                    dsComment.setValue(i, "s_role", "版主");
                }

                // Only the comment's author may edit it, while the author or a subject admin
                // viewing the page may delete it.
                if (isMine)
                {
                    dsComment.setValue(i, "canedit", 1.);
                }
                if (isMine || this.isAdmin)
                {
                    dsComment.setValue(i, "candel", 1.);
                }


                // Comment dates use the same same-minute rule as the post.
                s1 = FF.Get_yyyyMMdd_HHmm_FormatedDate(dsComment.getValue(i, "rq"));
                s2 = FF.Get_yyyyMMdd_HHmm_FormatedDate(dsComment.getValue(i, "lastmodifydate"));
                if (s2.equals(s1))
                {
                    s2 = "";
                }
                else
                {
                    s2 = "最后一次修改于：" + s2;
                }
                dsComment.setValue(i, "showrq",s1);
                dsComment.setValue(i, "modifyrq", s2);



            }

            // RowCount counts only the comments on this page, not all comments.
            this.RowCount = dsComment.getRowCount();
            this.Comments = dsComment.getData();
            //生成页导航
            String url = "forumview.jsp?forumid=" + this.forumID + "&newsid="+this.ID;
            this.NavigateHTML = FF.BuildPageNavigateHTML(this.PageNo, pc, PageCount,
                url);            
            // When the research flag is 1, research HTML is built, and the post's locked flag is
            // passed along.
            if(ds.getInt(0, "research")==1)
            {
                this.researchHTML = GetResearchHTML(con, this.ID , ds.getInt(0, "subject_id") , user.getId() ,
                   ds.getInt(0, "locked")==1, true,false,false,false,true,"",null);  
            }



        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        finally
        {
            dbf.ReleaseConnection(con);
        }
    }


    /**
     * Produces <option> lines for the unit's forum classes, each followed by its forums, starting
     * from the top level with a single-space prefix.
     */
    public static String BuildSubjectHTML(Connection con, int selectedSubject, int unit)
    {
        return BuildForumClassHTML(con, 0, 0, "&nbsp;", selectedSubject, unit);

    }

    /**
     * Lists the unit's enabled top-level classes in no order, each as an option with an empty
     * value, followed by its forums. The last class gets └ and a blank indent for its children,
     * while the others get ├ and │. For example, classes A and B, with forums x and y under A,
     * give the lines ├A, │├x, │└y and └B.
     */
    private static String BuildForumClassHTML(Connection con, int pid, int level, String preLine,
                                         int selectedSubject, int unit)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * " +
            "from oa_forum   where  unit=" + unit + "  and   pid=0  and no>0   order by no");
        ds.retrieve();
        StringBuffer html = new StringBuffer(1024);
        int n = ds.getRowCount();
        for (int i = 0; i < n; i++)
        {
            int id = ds.getInt(i, "id" );
            String line = "├&nbsp;";
            String subLine = "│&nbsp;";
            if (i == n - 1)
            {
                line = "└&nbsp;";
                subLine = "&nbsp;&nbsp;";
            }
            String selected = "";

            html.append("<option  " + selected + " value=\"\">" + preLine + line +
                        FixLengthString(ds.getString(i, "name"), 18) +
                        "</option>\n");
            html.append(BuildSubjectHTML(con, id, level + 1, preLine + subLine, selectedSubject,
                                         unit));

        }
        return html.toString();
    }





    /**
     * Lists the enabled forums under pid joined to news_subject; each option's value is the
     * forum's subject_id and its label is the subject name padded to 18 characters.
     */
    private static String BuildSubjectHTML(Connection con, int pid, int level, String preLine,
                                         int selectedSubject, int unit)
    {
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   b.name" +
            " ,   a.id  , a.subject_id " +
            " from oa_forum  a ,  news_subject b  " +
            " where    a.subject_id=b.id and a.unit=" + unit + "  and   a.pid=" + pid +
            "  and a.no>0   order by a.no");
        ds.retrieve();
        StringBuffer html = new StringBuffer(1024);
        int n = ds.getRowCount();
        for (int i = 0; i < n; i++)
        {
            int id = ds.getInt(i, "id" );
            String line = "├&nbsp;";
            String subLine = "│&nbsp;";
            if (i == n - 1)
            {
                line = "└&nbsp;";
                subLine = "&nbsp;&nbsp;";
            }
            String selected = id==selectedSubject ? " selected " : "";

            html.append("<option  " + selected + " value=\"" +
                        ds.getInt(i, "subject_id") + "\">" + preLine + line +
                        FixLengthString(ds.getString(i, "name"), 18) +
                        "</option>\n");

        }
        return html.toString();
    }

    /**
     * Pads s with FF.HTMLSpace(n - s.length()); for example, a 5-character name with n 18 requests
     * 13 spaces.
     */
    public static String FixLengthString(String s, int n)
    {
        String ret = s;
        ret += FF.HTMLSpace(n - s.length());

        return ret;
    }


}
