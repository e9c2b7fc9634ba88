package dalnerio.news.jstl;

import educ.util.EducUtil;

import flow.ZDataParser;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.TaskTime;
import dalnerio.User;
import dalnerio.box.jstl.BoxOneInfo;
import dalnerio.box.rpc.BoxManage;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.rpc.Admin_Subject;
import dalnerio.util.FF;
import dalnerio.workday.jstl.WorkDay;

public class NewsUtil {
    public static String builditemImg(int itemImg, int row) {
        if (itemImg == 0) {
            // The returned text closes the src quote itself and opens a style attribute, so the
            // caller must wrap it in single quotes. Item 0 yields a hidden blank image.
            return "image/blank.gif'  style='display:none;";
        } else if (itemImg == 169) {
            // Numbered from the zero-based row, so row 0 gives "image/order/1.gif".
            return "image/order/" + (row + 1) + ".gif";
        } else {
            return "image/item/" + itemImg + ".gif";
        }
    }
    public static String mergeCSS(String a_style, String moreCss) {
        // Expects a_style to end with a closing quote, which is dropped unconditionally. For
        // example, "style='color:red'" with moreCss "font-weight:bold" becomes
        // "style='color:red;font-weight:bold;'". An empty a_style throws.
        a_style = a_style.substring(0, a_style.length() - 1);
        a_style = a_style + ";" + moreCss + ";'";
        return a_style;
    }

    public static String BuildSubjectIDList(Connection con, int subjectid) {
        StringBuffer sb = new StringBuffer(1024);
        BuildSubjectIDList(con, subjectid, sb);
        return sb.toString();
    }

    public static void BuildSubjectIDList(Connection con, int subjectid,
                                          StringBuffer sb) {
        // The subject comes first, then descendants depth-first, separated by commas. Subject 3
        // with children 5 and 7 gives "3,5,...,7,...".
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(subjectid);
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select id from news_subject where pid=" + subjectid);
        ds.retrieve();
        for (int i = 0; i < ds.getRowCount(); i++) {
            BuildSubjectIDList(con, ds.getInt(i, "id"), sb);
        }
    }

    public static String GetBox(HttpServletRequest req, Connection con, int boxid, boolean isConfig, int unit) {
        if (con == null) {
            FF.log("GetBox 中 con为null");
            return "";
        }        
        // -1 marks the body placeholder and returns "@body" without any lookup.
        if (boxid == -1) {
            return "@body";
        }
        // Cached HTML wins; only an empty string falls through to the database.
        String ret = BoxOneInfo.getBoxHTML(boxid, unit);
        if (!ret.equals("")) {
            return ret;
        }
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select * from oa_box where id=" + boxid);
        ds.retrieve();
        // Any row count other than one hands the store to MakeDefaultBox before row 0 is used to
        // build the HTML.
        if (ds.getRowCount() != 1) {
            BoxManage.MakeDefaultBox(ds, unit);
        }
        return BoxOneInfo.BuildBoxHTML(req, con, ds, 0, isConfig, unit);
    }

    public static String GetBox(HttpServletRequest req, Connection con, String boxid, boolean isConfig, int unit) {
        int box_id = FF.String2Int(boxid);
        return GetBox(req, con, box_id, isConfig, unit);
    }

    public static String SubjectID2Name(Connection con, int id) {
        DataStore_2 ds = DataStoreFactory.newDataStore(con,
                "select name  from news_subject where id=" + id);
        ds.retrieve();
        if (ds.getRowCount() == 1) {
            return ds.getString(0, "name");
        } else {
            return "不存在的栏目";
        }
    }

    public static boolean canWriteNewsInSubject(Connection con, int subjectid, int userid) {
        // User 1 bypasses every subject check, even a disabled subject.
        if (userid == 1) {
            return true;
        }
        String groupCode = null;
        Integer departmentID = null;
        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_subject where id=" + subjectid);
        ds.retrieve();
        if (ds.getRowCount() == 0) {
            FF.log("栏目不存在");
            return false;
        }
        if (ds.getInt(0, "disabled") == 1) {
            FF.log("栏目已经禁用");
            return false;
        }
        // Once the subject exists and is enabled, this flag lets anyone write.
        if (1 == ds.getInt(0, "new_executorunlimit")) {
            return true;
        }
        String new_executorid = ds.getString(0, "new_executorid");
        // Each parsed row holds a kind in column 0 and a value in column 1. Rows are tested in
        // order and the first match grants access.
        ZDataParser zdp = new ZDataParser(new_executorid);
        int count = zdp.get("rowcount", 0);
        for (int i = 0; i < count; i++) {
            String type = zdp.get("r_" + i + "c_0", "");
            String value = zdp.get("r_" + i + "c_1", "");
            if (type.equals("人员")) {
                if (value.equals(String.valueOf(userid))) {
                    return true;
                }
            }
            if (type.equals("绝对部门")) {
                if (0 < FF.GetIntFromSQL(con,
                        "select count(*) from  oa_myfriend where user_id=" + userid + " and group_id = " + value)) {
                    return true;
                }
            }
            if (type.equals("相对部门")) {
                // Department and group code are looked up once, and only if a relative-department
                // row occurs.
                if (departmentID == null) {
                    departmentID = new Integer(User.getDepartmentIdOfSomeone(con, userid));
                }
                if (groupCode == null) {
                    groupCode = User.groupCodeOfSomeone(con, userid);
                }
                int did = FlowUtil.getRelativeGroup(con, groupCode, FF.String2Int(value));
                if (did == departmentID.intValue()) {
                    return true;
                }
            }
        }
        String category = ds.getString(0, "category");
        int courseid;
        // A course subject checks teachers of itself. Descendant categories that start with the
        // course category climb from the parent to find the course.
        if (category.equals(Admin_Subject.CS_CATEGORY_COURSE)) {
            if (isCourseTeacher(con, subjectid, userid)) {
                return true;
            }
        } else if (category.startsWith(Admin_Subject.CS_CATEGORY_COURSE)) {
            int pid = ds.getInt(0, "pid");
            int f = getCourseId(con, pid);
            courseid = f;
            if (isCourseTeacher(con, courseid, userid)) {
                return true;
            }
            // Only this sub-category also lets enrolled students write.
            if (category.equals(Admin_Subject.CS_CATEGORY_COURSE_XXJL)) {
                if (isCourseStudent(con, courseid, userid)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Walks up the pid chain until a course-category row is found. Returns 0 for id 0 or when the
     * root is reached. The table is loaded once and filtered per step.
     */
    public static int getCourseId(Connection con ,  int id ){
            if(id == 0)return 0;
            DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id , pid , category from news_subject ");
            while (true) {// 向上查找，直到课程节点或 pid 为 0
                ds.retrieve("id=" + id);
                if (ds.getString(0, "category").equals(Admin_Subject. CS_CATEGORY_COURSE)) {
                    return id;
                }
                int pid = ds.getInt(0, "pid");
                if(pid==0)return 0;
                id = pid;
            }
    }
    
    public static boolean isCourseTeacher(Connection con, int subjectid, int userid) {
        return isCourseTeacher(con, subjectid, userid, true);
    }

    /**
     * Subject 0, meaning no course was found, is always false. withDateLimit false skips the date
     * window.
     */
    public static boolean isCourseTeacher(Connection con, int subjectid, int userid, boolean withDateLimit) {
        if (subjectid == 0) {
            return false;
        }

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select startdate , enddate ,  student_alluser ,"
                + "student_config  , student_excludeuser    from   edu_teachingplan_set   where  disabled=0  and courseid=" + subjectid);
        ds.retrieve();
        // Without an enabled teaching plan nobody counts as teacher, whatever edu_course_teacher
        // holds.
        if (ds.getRowCount() == 0) {
            return false;
        }
        Date startdate = ds.getDate(0, "startdate");
        Date enddate = ds.getDate(0, "enddate");
        // A null startdate or enddate makes Date.before or Date.after throw while the date limit
        // is on, and the catch turns that into false.
        try {
            if (withDateLimit) {
                Date now = new Date();
                if (now.before(startdate)) {
                    FF.log("课程在" + FF.Get_yyyyMMdd_Date(startdate) + "才允许访问");
                    return false;
                }
                if (now.after(enddate)) {
                    FF.log("课程在" + FF.Get_yyyyMMdd_Date(enddate) + "后禁止访问");
                    return false;
                }
            }
            if (0 < FF.GetIntFromSQL(con,
                    "  select count(id) from edu_course_teacher where  courseid=" + subjectid + " and userid=" + userid)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            FF.log(e.getMessage());
            return false;
        }
    }
    
    /**
     * Counts any course at any time, with no plan or date check.
     */
    public static boolean isTeacherEver(Connection con , int userid){
        
        if (0 < FF.GetIntFromSQL(con,
                    "  select count(id) from edu_course_teacher where  userid=" + userid)) {
                return true;
            }
            return false;
    }

    public static boolean isCourseStudent(Connection con, int subjectid, int userid) {
        return isCourseStudent(con, subjectid, userid, true);
    }

    public static boolean isCourseStudent(Connection con, int subjectid, int userid, boolean withDateLimit) {
        if (subjectid == 0) {
            return false;
        }

        DataStore_2 ds = DataStoreFactory.newDataStore(con, "select startdate , enddate ,  student_alluser ,"
                + "student_config  , student_excludeuser    from   edu_teachingplan_set   where  disabled=0  and courseid=" + subjectid);
        ds.retrieve();
        Date startdate = ds.getDate(0, "startdate");
        Date enddate = ds.getDate(0, "enddate");
        if (withDateLimit) {
            if (startdate == null && withDateLimit) {
                return false;
            }
            if (enddate == null && withDateLimit) {
                return false;
            }
            Date now = new Date();
            if (now.before(startdate)) {
                FF.log("课程在" + FF.Get_yyyyMMdd_Date(startdate) + "才允许访问");
                return false;
            }
            if (now.after(enddate)) {
                FF.log("课程在" + FF.Get_yyyyMMdd_Date(enddate) + "后禁止访问");
                return false;
            }
        }
        Integer departmentID = null;
        ArrayList allGroupList = null;
        // Exclusion is checked before student_alluser, so excluded users are denied even when the
        // course is open to all.
        String student_excludeuser = ds.getString(0, "student_excludeuser");
        if (EducUtil.isIncludeUserIds(student_excludeuser, con, userid)) {
            FF.log("userid=" + userid + "的人员禁止访问该课程");
            return false;
        }
        if (ds.getInt(0, "student_alluser") == 1) {
            return true;
        }
        String student_config = ds.getString(0, "student_config");
        if (EducUtil.isIncludeUserIds(student_config, con, userid)) {
            return true;
        }

        return false;
    }
    
    /**
     * 某个人是否是另一个人的老师，提供课程任何阶段的id都可以测试
     */
    public static boolean someOneIsTeacherOfOtherOnCourse(Connection con, int courseid , int someone ,int otherone){
        // Any stage id is normalised to its course. A result of 0 makes both checks below false.
        courseid = getCourseId(con,courseid);
        boolean b = isCourseTeacher(con, courseid, someone);
        if(!b){
            return false;
        }
        b = isCourseStudent(con, courseid, otherone);
        if(!b){
            return false;
        }
        return true;
    }

    public static boolean canEditNews(HttpServletRequest req, Connection con, int subjectid, int userid, DataStore_2 newsDs, HashMap moreReturn) {
        // The generic message stays in the map even when true is returned, so callers must check
        // the return value rather than the map.
        moreReturn.put("error","抱歉，您无权修改");
        System_BaseInfo gInfo = System_BaseInfo.getInstance(req);
        HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
        // integrate_third = 1 blocks everyone, user 1 included.
        if (FF.getIntFromMap(subjectConfig, "integrate_third", 0) == 1) {
            moreReturn.put("error","抱歉，此内容不允许修改");
            return false;
        }
        int newsState = newsDs.getInt(0, "state");
        int newsid = newsDs.getInt(0, "id");
        int authorid = (newsDs.getInt(0, "user_id"));
        if (newsState == 0) {
            if (newsDs.getInt(0, "isautopublished") == 1) {//自动发布的新闻
                if (userid == authorid) {
                    return true;
                } else if (userid != 1 && !User.SomeoneIsMasterOfOtherOne(con, userid, authorid)) {
                    if (IsAdminOfSubject(con, userid, subjectid)) {
                        return true;
                    }
                    return false;

                } else {
                    return true;
                }
            } else {// 需要审核的新闻
                if (IsAdminOfSubject(con, userid, subjectid)) {
                    return true;
                }
                if (newsDs.getInt(0, "assessor_id") == userid) {
                    return true;
                }
                // The author may edit reviewed, published news only when the global
                // newseditneedrecheck is 1.
                boolean newseditneedrecheck = FF.getIntFromMap(gInfo.GlobalConfig, "newseditneedrecheck", 0) == 1;// 需要重新审核
                if (newsDs.getInt(0, "user_id") == userid && newseditneedrecheck) {
                    return true;
                }
            }
            moreReturn.put("error","已经发布，不允许修改");
            return false;
        } else if (newsState == 1) {
            if (userid == authorid) {
                return true;
            }
            if (isActorOfSomeNews(con, newsid, userid)) {
                return true;
            }
        } else {
            if (isActorOfSomeNews(con, newsid, userid)) {
                return true;
            }
        }
        return false;
    }

    public static String subjectTimeSwitchTest(Connection con, HashMap subjectConfig) {
        if (FF.getIntFromMap(subjectConfig, "timeswitch", 0) == 1) {
            ArrayList TT = new ArrayList();
            // Three windows, sh/sm to eh/em for k = 1..3. Missing keys default to 0.
            for (int k = 1; k <= 3; k++) {
                TT.add(new TaskTime(FF.getIntFromMap(subjectConfig, "sh" + k, 0),
                        FF.getIntFromMap(subjectConfig, "sm" + k, 0),
                        FF.getIntFromMap(subjectConfig, "eh" + k, 0),
                        FF.getIntFromMap(subjectConfig, "em" + k, 0)));
            }
            Date d = new Date();
            boolean b = false;
            for (int fi = 0; fi < TT.size(); fi++) {
                TaskTime tt = (TaskTime) TT.get(fi);
                if (tt.In(d)) {
                    b = true;
                    break;
                }
            }
            // Outside every window the subject stays open only when holidayunlimit is 1 and today
            // is a rest day.
            if (!b) {
                if (FF.getIntFromMap(subjectConfig, "holidayunlimit", 0) == 1) {
                    if (!WorkDay.IsRestDay(con, FF.Get_yyyyMMdd_Date(d))) {
                        return "当前时段中，栏目处于关闭状态";
                    } else {
                        return "";
                    }
                } else {
                    return "当前时段中，栏目处于关闭状态";
                }
            }
        }
        return "";
    }

    /**
     * 新闻查看权限
     */
    public static boolean canViewNews(Connection con, int subjectid, int userid, DataStore_2 newsDs, HashMap moreReturn) {
        // A null map is replaced locally, so the caller never sees the error text.
        if (moreReturn == null) {
            moreReturn = new HashMap();
        }
        moreReturn.put("error","");
        int newsState;
        int newsid;
        int authorid;
        if (newsDs != null) {
            newsState = newsDs.getInt(0, "state");
            newsid = newsDs.getInt(0, "id");
            authorid = (newsDs.getInt(0, "user_id"));
        } else {
            // A null newsDs is treated as unsaved news. newsid 0 takes the regular branch, and
            // authorid 0 skips every author-based rule.
            newsState = 1;
            newsid = 0;
            authorid = 0;
        }

        // The authorid > 0 test keeps user 0 from matching an absent author.
        if (userid == authorid && authorid > 0) {//作者可以查看
            return true;
        }

        String groupCode = null;
        Integer departmentID = null;

        HashMap subjectConfig = SubjectInfoCache.getSubjectConfig(con, subjectid);
        if (subjectConfig == null) {
            moreReturn.put("error","栏目不存在");
            return false;
        }

        
        // Saved, unpublished news skips the disabled, time-switch, course and audience checks.
        // Only actors and subject admins pass.
        if (newsid > 0 && newsState != 0) {//未发布的新闻只允许参与者和栏目管理员查看
            if( ( ! isActorOfSomeNews(con, newsid, userid) ) && (! IsAdminOfSubject(con, userid, subjectid) ) ){
                moreReturn.put("error","新闻尚未发布，不允许查看");
                return false;
            }
            return true;
        } else {//已发布|未保存走常规权限
                
            if (1 == FF.getIntFromMap(subjectConfig, "disabled", 0)) {
                moreReturn.put("error","栏目已经禁用");
                return false;
            }
            String tst = NewsUtil.subjectTimeSwitchTest(con, subjectConfig);
            if (!tst.equals("")) {
                moreReturn.put("error",tst);
                return false;
            }

            String category = FF.getStringFromMap(subjectConfig, "category", "");
            int courseid = getCourseId(con, subjectid);

            // Non-course subjects give course id 0, so both course checks return false.
            if (isCourseTeacher(con, courseid, userid)) {
                return true;
            }
            if (isCourseStudent(con, courseid, userid)) {
                return true;
            }

            // Checked before the login rule, so anonymous viewing wins when both flags are set.
            if (FF.getIntFromMap(subjectConfig, "viewbyunloginer", 0) == 1) {
                return true;
            }
            if (FF.getIntFromMap(subjectConfig, "viewbyloginer", 0) == 1) {
                // A negative userid means not logged in.
                if (userid < 0) {
                    moreReturn.put("error","请先登录");
                    return false;
                } else {
                    return true;
                }
            }

            // 与作者的关系可见=========================
            if (authorid > 0) {
                if (FF.getIntFromMap(subjectConfig, "viewbyworkmate", 0) == 1) {
                    if (User.SomeoneIsWorkmateOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbysamedw", 0) == 1) {
                    if (groupCode == null) {
                        groupCode = User.groupCodeOfSomeone(con, userid);
                    }
                    if (groupCode.equals(User.groupCodeOfSomeone(con, authorid))) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbydirectleader", 0) == 1) {
                    if (User.SomeoneIsDirectMasterOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
                if (FF.getIntFromMap(subjectConfig, "viewbyallleader", 0) == 1) {
                    if (User.SomeoneIsMasterOfOtherOne(con, userid, authorid)) {
                        return true;
                    }
                }
            }

            // 栏目配置可见
            String executorid = FF.getStringFromMap(subjectConfig, "view_executorid", "");
            ArrayList vList = new ArrayList();
            // Final fallback: the view_executorid config is expanded into a list compared against
            // the boxed userid.
            getUserListByConfig(con, executorid, "", vList);
            return vList.contains(new Integer(userid));
        }
    }
    
}
