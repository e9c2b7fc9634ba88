/*
 * Serves paged report queries over exam results, exercise counts and online time, plus an HTML
 * drop-down of exams or courses, each answering a JSON request with a JSON reply. Every method
 * takes a fresh connection from DBF, checks that both date bounds rq1 and rq2 are present, screens
 * raw values with sqlSafe before splicing them into SQL text, builds a where string, and retrieves
 * one page through a DataStore_2. Replies start as success true with an empty message; any
 * exception flips success to false and carries its message back. The connection goes back to DBF
 * in a finally block on every path. The current user, read from the inherited request, limits
 * which rows are returned.
 */
package educ.exam;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

public class ExamResult extends ZRPC {

        /**
         * Dates may hold only digits, spaces and the characters : . / -, so a value such as a
         * quoted fragment fails the check.
         */
        private static final String DATE_PATTERN = "[0-9 :./-]*";
        /**
         * A single integer, optionally negative; a comma list does not match.
         */
        private static final String ID_PATTERN = "-?[0-9]+";
        /**
         * Digits, commas, whitespace and minus signs in any order, including the empty string, so
         * a list such as ",5,7" passes.
         */
        private static final String ID_LIST_PATTERN = "[0-9,\\s-]*";

        // 直接拼入 SQL 的参数只能包含给定模式中的字符
        private static String sqlSafe(String value, String pattern) throws Exception {
            // String.matches needs the whole value to match, not a part of it; on success the
            // value comes back unchanged, and on failure the thrown message reaches the client
            // through each caller's catch block.
            if (!value.matches(pattern)) {
                throw new Exception("参数格式不正确");
            }
            return value;
        }
    
        /**
         * 查询个人成绩清单
         */
        public JSONObject queryMyScore(JSONObject p) {
            DBF dbf = DBF.getInstance();
            Connection con = null;
            // Every reply starts as a success; only the catch block below switches it to failure.
            JSONObject ret = new JSONObject("{success:true , message:''}");

            User user = User.getUserFromRequest(this.request);
            try {
                con = dbf.getConnection();
                String ppp = p.toString();
                // A missing page number means page 1.
                int PageNo = p.getInt("page", 1);
                String rq1 = p.getString("rq1", "").trim();
                String rq2 = p.getString("rq2", "").trim();
                String examid = p.getString("examid", "").trim();
                // A client can send the text null for "no exam chosen"; it is treated the same as
                // an empty value.
                if (examid.equals("null")) {
                    examid = "";
                }
                boolean simulate = p.getBoolean("simulate", false);

                
                // Both bounds are required; the exception is caught below and returned as the
                // reply message.
                if (rq1.equals("")){
                    throw new Exception("必须选择查询起始日期");
                }
                if (rq2.equals("")) {
                    throw new Exception("必须选择查询终止日期");
                }
                rq1 = sqlSafe(rq1, DATE_PATTERN);
                DateTool dt = new DateTool();
                // The end date is moved one day forward and then compared with a strict less-than
                // below, so every time on the chosen last day still counts: a range ending on day
                // D matches rows before the start of D+1.
                rq2=FF.Get_yyyyMMdd_Date(dt.nextDate(FF.String2Date(rq2), 1));

                DataStore_2 ds = DataStoreFactory.newDataStore(con,
                        "select  *  from  edu_exam_result");
                
                // The rows are limited to the current user and to simulated or real attempts
                // according to the simulate flag.
                String where = " issimulate = " + (simulate ? "1" : "0") + 
                        "  and  userid=" + user.getId() +
                        "  and  firstlogindate>='"+rq1+"'" +
                        "  and  firstlogindate<'" + rq2+"' ";
                
                if (examid .length()>0 && !examid.equals("null") ){
                    // Only the check matters here: the return value is dropped, but a non-matching
                    // examid throws before it is spliced into SQL.
                    sqlSafe(examid, ID_PATTERN);
                    // For simulated exams examid is matched as a course id, reached through the
                    // exam set's paper policy; otherwise it is matched directly against the
                    // result's exam id.
                    if ( simulate ){//理论考试小结
                        where= FF.appendWhere(where, " exists " +
                                "( select  edu_exam_set.paperpolicyid  from edu_exam_set , edu_paperpolicy " +
                                " where  edu_exam_set.paperpolicyid =edu_paperpolicy.id and  edu_exam_set.id = edu_exam_result.examid " +
                                "and edu_paperpolicy.courseid=" + examid + ") ", "and");
                    }else{  //实操考试小结
                        where= FF.appendWhere(where, "  edu_exam_result.examid=" + examid , "and");
                    }
                }

                // Page size is fixed at ten rows here, while the other list queries take it from
                // the request.
                int pc = 10;
                // The rows of earlier pages are skipped and only one page is fetched: page 3 skips
                // 20 rows and reads 10.
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.setOnceRetrieveCount(pc);
                ds.retrieve(where);

                // Integer division gives the page count, and an empty result still counts as one
                // page: 25 rows give 24/10+1 = 3, and 0 rows give -1/10+1 = 1 because Java
                // truncates toward zero.
                int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
                // A page past the end is pulled back to the last page and the data is fetched
                // again, so a stale page 5 after the data shrinks to 3 pages shows page 3 rather
                // than nothing.
                if (PageNo > PageCount) {
                    PageNo = PageCount;
                    ds.ignoreTopRow((PageNo - 1) * pc);
                    ds.retrieve(where);
                }
                ret.put("list", FF.dataStore2JSONArray(ds));

                String url = "search";
                ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));
                return ret;
            } catch (Exception e) {
                // Any failure, including a failed format check or a missing date, ends here and is
                // reported through success false and the exception message.
                ret.put("success", false);
                ret.put("message", e.getMessage());
                return ret;
            } finally {
                dbf.ReleaseConnection(con);
            }
        }
    
         /**
         * 获取考试目录下拉框
         */
        public JSONObject getExamNameList(JSONObject p) {
            DBF dbf = DBF.getInstance();
            Connection con = null;
            JSONObject ret = new JSONObject("{success:true , message:''}");
            User user = User.getUserFromRequest(this.request);

            try {
                con = dbf.getConnection();
                String ppp=p.toString();
                String rq1 = p.getString("rq1", "").trim();
                String rq2 = p.getString("rq2", "").trim();
                // Unless onlycurrentuser is true, the exam list is built from every user's
                // results, not only the caller's.
                boolean onlyCurrentUser= p.getBoolean("onlycurrentuser" , false);
                boolean simulate= p.getBoolean("simulate" , false);
                
                if (rq1.equals("")){
                    throw new Exception("必须选择查询起始日期");
                }
                if (rq2.equals("")) {
                    throw new Exception("必须选择查询终止日期");
                }
                // Here both bounds are screened, because the end date is spliced in as text with a
                // time suffix rather than shifted by a day.
                rq1 = sqlSafe(rq1, DATE_PATTERN);
                rq2 = sqlSafe(rq2, DATE_PATTERN);
                
                // The inner query collects the ids of exams that have results in the date range;
                // the outer query then returns those exam sets.
                String sql= "select  id , name ,paperpolicyid from edu_exam_set where id  in ( select   examid   from  edu_exam_result "+
                        "    ";
                sql += "  where issimulate = " + (simulate ? "1" : "0") + "  and " +
                        ((onlyCurrentUser==true)?" userid="+ user.getId() + "  and " : "") +
                        " firstlogindate>='"+rq1+"'" +
                        "  and  firstlogindate<='"+rq2 +" 23:59:59' ";

                sql +=" ) ";
                // In simulate mode the exam-set query is wrapped so that the list holds course
                // subjects instead, reached through the paper policies of the matching exam sets;
                // these rows have no paperpolicyid column.
                if (simulate){//查询理论课程
                    sql=" select id , name from news_subject where id in ( select courseid   from edu_paperpolicy " +
                            "where  exists ( select a.id from ( "+ sql +
                            ") a where a.paperpolicyid = edu_paperpolicy.id )) ";
                }
                DataStore_2 ds = DataStoreFactory.newDataStore(con,sql);
                ds.retrieve();
                
                StringBuffer sb=  new StringBuffer(1024);
                sb.append("<select  id=examid name=examid class='px12'>");   
                // The first option has an empty value, which the result queries read as "no exam
                // filter".
                sb.append("<option value=\"\">不限定</option>"); 
                // Each row becomes one option whose value is the row id and whose label is the row
                // name.
                for (int i=0 ; i<ds.getRowCount() ;i++){
                     sb.append("<option value=\""+ ds.getString(i,"id") +"\">"+ ds.getString(i,"name") +"</option>");   
                }
                sb.append("</select>"); 
                ret.put("html", sb.toString());


                return ret;
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
                return ret;
            } finally {
                dbf.ReleaseConnection(con);
            }
        }
    
        /**
         * 查询成绩记录
         */
        public JSONObject queryScore(JSONObject p) {
            DBF dbf = DBF.getInstance();
            Connection con = null;
            JSONObject ret = new JSONObject("{success:true , message:''}");

            User user = User.getUserFromRequest(this.request);
            try {
                con = dbf.getConnection();
                String ppp = p.toString();
                int PageNo = p.getInt("page", 1);
                String rq1 = p.getString("rq1", "").trim();
                String rq2 = p.getString("rq2", "").trim();
                String examid = p.getString("examid", "").trim();
                boolean simulate = p.getBoolean("simulate", false);
                
                
                if (rq1.equals("")){
                    throw new Exception("必须选择查询起始日期");
                }
                if (rq2.equals("")) {
                    throw new Exception("必须选择查询终止日期");
                }
                rq1 = sqlSafe(rq1, DATE_PATTERN);
                DateTool dt = new DateTool();
                rq2=FF.Get_yyyyMMdd_Date(dt.nextDate(FF.String2Date(rq2), 1));
                
                int currentUserId = user.getId();
                // Each result row is joined to its user's display name and group name, and rows
                // are ordered by group, exam and user name.
                DataStore_2 ds = DataStoreFactory.newDataStore(con,
                        "select  a.* , b.showname as usershowname  , b.groupname " +
                        " from  edu_exam_result  a   , " +
                        " ( select b.id , b.showname , z.name as groupname from news_user b left join oa_mygroup z on (  z.id= b.groupid  )) b   " +
                        " where  ( a.userid=b.id)   order by  b.groupname  asc , a.examid asc ,  b.showname  asc ");
              
                // Rows with no first-login date are kept whatever the range; the parentheses hold
                // the null test and the two range bounds together so the OR does not escape the
                // issimulate test.
                String where = " a.issimulate= " + (simulate ? "1" : "0") +
                        " and (   a.firstlogindate is null  or  a.firstlogindate>='"+rq1+"'" +
                        "  and  a.firstlogindate<'" + rq2+"' ) ";
             
                // Same exam or course filter as in queryMyScore, but on the alias a.
                if (examid .length()>0 && !examid.equals("null")){
                    sqlSafe(examid, ID_PATTERN);
                    if ( simulate ){//理论考试小结
                      where= FF.appendWhere(where,  " exists ( select  edu_exam_set.paperpolicyid  from edu_exam_set , edu_paperpolicy " +
                       " where  edu_exam_set.paperpolicyid =edu_paperpolicy.id and  edu_exam_set.id = a.examid " +
                       "and edu_paperpolicy.courseid=" + examid + ") ", "and");
                    }else{  //实操考试小结
                      where= FF.appendWhere(where, "  a.examid=" + examid , "and");
                    }
                }

                //1. 按勾选的用户 userids 过滤
                String userids= p.getString("userids","").trim();
                // The scope filter built below keeps the caller's own rows plus rows of users in
                // groups the caller manages, either through oa_group_master_map rows with typeid
                // -1 or through oa_group_master rows; when bmids is given, both group lookups are
                // narrowed to those groups.
                String bmidwhere="";
                // An explicit user list takes priority, and bmids is then not read at all; the
                // list is appended right after -1, so ",5,7" becomes in (-1,5,7).
                if (userids.length()>0){
                    sqlSafe(userids, ID_LIST_PATTERN);
                    where= FF.appendWhere(where, " a.userid in (-1"+ userids+")", "and");
                }else{ //2. 按部门过滤
                    String bmids= p.getString("bmids","").trim();
                    if (bmids.length()>0){
                        sqlSafe(bmids, ID_LIST_PATTERN);
                        // The department list is appended right after 0 in the same way: ",3,4"
                        // becomes in (0,3,4).
                        bmidwhere= "group_id in (0"+bmids+")  ";
                    }
                }
                //按本人管理范围过滤
                String bmwhere=" a.userid="+user.getId()+
                        " or exists ( "+
                        "  select  c.id  from oa_group_user c "+
                        "  where c.userid=a.userid  and "+
                        "  (  exists ( "+
                        "   select  group_id   from oa_group_master_map d  where  "+
                        (bmidwhere.equals("") ? "" : "d."+bmidwhere+" and " ) +
                        "\t\td.typeid=-1 "+
                        "    and  d.user_id="+ user.getId()+" and d.group_id =c.groupid )  or "+
                        "   exists ( "+
                        "  select  group_id   from oa_group_master  e  where  "+
                        (bmidwhere.equals("") ? "" : "e."+bmidwhere+" and " ) +
                        "e.user_id = "+ user.getId() +" and e.group_id=c.groupid) )) ";

                where= FF.appendWhere(where, bmwhere, "and");
                FF.log(ds.getSelect()+"  条件是： " +where) ;

                // The page size comes from the request, with a default of 40; paging and clamping
                // then follow the same steps as queryMyScore.
                int pc = p.getInt("pc",40);
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.setOnceRetrieveCount(pc);
                ds.retrieve(where);
                
                int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
                if (PageNo > PageCount) {
                    PageNo = PageCount;
                    ds.ignoreTopRow((PageNo - 1) * pc);
                    ds.retrieve(where);
                }
                ret.put("list", FF.dataStore2JSONArray(ds));

                String url = "search";
                ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                ret.put("success", false);
                ret.put("message", e.getMessage());
                return ret;
            } finally {
                dbf.ReleaseConnection(con);
            }
        }
        /**
         * 查询练习记录
         */
        public JSONObject queryExercixeCount(JSONObject p) {
            DBF dbf = DBF.getInstance();
            Connection con = null;
            JSONObject ret = new JSONObject("{success:true , message:''}");

            User user = User.getUserFromRequest(this.request);
            try {
                con = dbf.getConnection();
                String ppp = p.toString();
                int PageNo = p.getInt("page", 1);
                String rq1 = p.getString("rq1", "").trim();
                String rq2 = p.getString("rq2", "").trim();
               
                
                
                if (rq1.equals("")){
                    throw new Exception("必须选择查询起始日期");
                }
                if (rq2.equals("")) {
                    throw new Exception("必须选择查询终止日期");
                }
                rq1 = sqlSafe(rq1, DATE_PATTERN);
                rq2 = sqlSafe(rq2, DATE_PATTERN);
              
               
                int currentUserId = user.getId();
                // Exercise item counts are summed per user, with the user's display name and group
                // name, ordered by group and then name.
                DataStore_2 ds = DataStoreFactory.newDataStore(con,
                        "select   a.userid , sum( a.itemcount) as cc , b.showname as usershowname  , z.name as groupname " +
                        " from  edu_exercise_config  a   ," +
                        " news_user b left join oa_mygroup z on (  z.id= b.groupid  )  " +
                        " where  ( a.userid=b.id)   group by a.userid ,b.showname , z.name  "+
                        "  order by z.name asc ,    b.showname  asc ");
              
                // The range runs from the start value to the end of the last day, using 23:59:59
                // and less-or-equal instead of shifting the date.
                String where = "    a.firstdate>='"+rq1+"'" +
                        "  and  a.firstdate<='"+ rq2 +" 23:59:59' ";
             

                //1. 按勾选的用户 userids 过滤
                String userids= p.getString("userids","").trim();
                String bmidwhere="";
                // The user list and department list work as in queryScore: explicit users win, and
                // the lists are appended after -1 or 0.
                if (userids.length()>0){
                    sqlSafe(userids, ID_LIST_PATTERN);
                    where= FF.appendWhere(where, " a.userid in (-1"+ userids+")", "and");
                }else{ //2. 按部门过滤
                    String bmids= p.getString("bmids","").trim();
                    if (bmids.length()>0){
                        sqlSafe(bmids, ID_LIST_PATTERN);
                        bmidwhere= "group_id in (0"+bmids+")  ";
                    }
                }
                //按本人管理范围过滤
                String bmwhere=" a.userid="+user.getId()+
                        " or  exists ( "+
                        "  select  c.id  from oa_group_user c "+
                        "  where c.userid=a.userid  and "+
                        "  (  exists ( "+
                        "   select  group_id   from oa_group_master_map d  where  "+
                        (bmidwhere.equals("") ? "" : "d."+bmidwhere+" and " ) +
                        "\t\td.typeid=-1 "+
                        "    and  d.user_id="+ user.getId()+" and d.group_id =c.groupid )  or "+
                        "   exists ( "+
                        "  select  group_id   from oa_group_master  e  where  "+
                        (bmidwhere.equals("") ? "" : "e."+bmidwhere+" and " ) +
                        "e.user_id = "+ user.getId() +" and e.group_id=c.groupid) )) ";

                where= FF.appendWhere(where, bmwhere, "and");
                FF.log(ds.getSelect()+"  条件是： " +where) ;

                // Default page size is 100; the page count and the clamping to the last page
                // follow the same arithmetic as in the other queries.
                int pc = p.getInt("pc",100);
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.setOnceRetrieveCount(pc);
                ds.retrieve(where);
                
                int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
                if (PageNo > PageCount) {
                    PageNo = PageCount;
                    ds.ignoreTopRow((PageNo - 1) * pc);
                    ds.retrieve(where);
                }
                ret.put("list", FF.dataStore2JSONArray(ds));

                String url = "search";
                ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));
                return ret;
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
                return ret;
            } finally {
                dbf.ReleaseConnection(con);
            }
        }
        /**
         * 获取用户在线时长列表
         */
        public JSONObject queryOnlineTime(JSONObject p) {
            DBF dbf = DBF.getInstance();
            Connection con = null;
            JSONObject ret = new JSONObject("{success:true , message:''}");

            User user = User.getUserFromRequest(this.request);
            try {
                con = dbf.getConnection();
                String ppp = p.toString();
                int PageNo = p.getInt("page", 1);
                String rq1 = p.getString("rq1", "").trim();
                String rq2 = p.getString("rq2", "").trim();
               
                
                
                if (rq1.equals("")){
                    throw new Exception("必须选择查询起始日期");
                }
                if (rq2.equals("")) {
                    throw new Exception("必须选择查询终止日期");
                }
                rq1 = sqlSafe(rq1, DATE_PATTERN);
                rq2 = sqlSafe(rq2, DATE_PATTERN);
              
               
                int currentUserId = user.getId();
                // Online minutes are summed per user from oa_onlinetime, with display name and
                // group name, ordered by group and then name.
                DataStore_2 ds = DataStoreFactory.newDataStore(con,
                        "select   a.userid , sum( a.minutes) as cc , b.showname as usershowname  , z.name as groupname " +
                        " from  oa_onlinetime  a   , " +
                        " news_user b  left join oa_mygroup z on (  z.id= b.groupid  )  " +
                        " where  ( a.userid=b.id)   group by a.userid ,b.showname , z.name  "+
                        "  order by z.name asc ,    b.showname  asc ");
              
                // A record counts only if it starts on or after the start value and ends by the
                // end of the last chosen day, so a session that crosses either bound is left out.
                String where = "    a.starttime>='"+rq1+"'" +
                        "  and  a.endtime<='"+ rq2 +" 23:59:59' ";
             

                //1. 按勾选的用户 userids 过滤
                String userids= p.getString("userids","").trim();
                String bmidwhere="";
                if (userids.length()>0){
                    sqlSafe(userids, ID_LIST_PATTERN);
                    where= FF.appendWhere(where, " a.userid in (-1"+ userids+")", "and");
                }else{ //2. 按部门过滤
                    String bmids= p.getString("bmids","").trim();
                    if (bmids.length()>0){
                        sqlSafe(bmids, ID_LIST_PATTERN);
                        // Department ids are appended after 0, as in queryScore, and narrow the
                        // managed-group checks in the scope filter below.
                        bmidwhere= "group_id in (0"+bmids+")  ";
                    }
                }
                //按本人管理范围过滤
                String bmwhere=" a.userid="+user.getId()+
                        " or exists ( "+
                        "  select  c.id  from oa_group_user c "+
                        "  where c.userid=a.userid  and "+
                        "  (  exists ( "+
                        "   select  group_id   from oa_group_master_map d  where  "+
                        (bmidwhere.equals("") ? "" : "d."+bmidwhere+" and " ) +
                        "\t\td.typeid=-1 "+
                        "    and  d.user_id="+ user.getId()+" and d.group_id =c.groupid )  or "+
                        "   exists ( "+
                        "  select  group_id   from oa_group_master  e  where  "+
                        (bmidwhere.equals("") ? "" : "e."+bmidwhere+" and " ) +
                        "e.user_id = "+ user.getId() +" and e.group_id=c.groupid) )) ";

                where= FF.appendWhere(where, bmwhere, "and");
                FF.log(ds.getSelect()+"  其中 条件是： " +where) ;

                // Page size defaults to 100; a page past the end is clamped to the last one and
                // fetched again.
                int pc = p.getInt("pc",100);
                ds.ignoreTopRow((PageNo - 1) * pc);
                ds.setOnceRetrieveCount(pc);
                ds.retrieve(where);
                
                int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
                if (PageNo > PageCount) {
                    PageNo = PageCount;
                    ds.ignoreTopRow((PageNo - 1) * pc);
                    ds.retrieve(where);
                }
                ret.put("list", FF.dataStore2JSONArray(ds));

                String url = "search";
                ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));
                return ret;
            } catch (Exception e) {
                ret.put("success", false);
                ret.put("message", e.getMessage());
                return ret;
            } finally {
                dbf.ReleaseConnection(con);
            }
        }

}
