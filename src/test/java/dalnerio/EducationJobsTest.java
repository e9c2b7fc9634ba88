/*
 * Runs the education module through its zrpc entry points against a started AppServer, using the
 * login, user, sql and one helpers of IntegrFixtures. Setup runs once: a teaching group of one
 * teacher and two students, a course, and a four-item library. Each test then drives one job from
 * start to result. The exam test goes from paper policy to exam set, paper generation, two
 * students' answers, evaluation by the set teacher, and score queries. The other tests cover
 * library export and import, exercises, a teaching plan and a simulated exam, all sharing the
 * course and library ids held in the static fields.
 */
package dalnerio;

import static dalnerio.IntegrFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Education: courses, libraries and their items, paper policies, exams (set, paper, answers,
 * evaluation, results), simulated exams, exercises, teaching plans.
 */
public class EducationJobsTest {

	/**
	 * Admin session made in start, used by every test for its set-up calls.
	 */
	static AppServer.Client admin;
	/**
	 * Id of the test course, read back by name, since newCourse's reply is only checked for the
	 * word true.
	 */
	static int course;
	/**
	 * Id of the library built in start; the exam, export, exercise and simulated-exam tests all
	 * draw on it.
	 */
	static String lib;

	@BeforeClass
	public static void start() throws Exception {
		AppServer.start();
		admin = login("admin", "admin");
		// Group 9200 is inserted directly; user puts the three accounts into it, and the teaching
		// plan later names this group id as its students.
		sql("insert into oa_mygroup(id,pid,name,fullname,groupcode,unit) values(9200,0,'教学组','教学组','9200',1)");
		user(9201, "edzhang", "张老师", "pw1", "", 9200);
		user(9202, "edli", "李同学", "pw2", "", 9200);
		user(9203, "edwang", "王同学", "pw3", "", 9200);
		assertTrue(admin.zrpc("educ.course.Course", "newCourse", "{name:'测试课程9200',summary:'s'}").contains("true"));
		course = Integer.parseInt(one("select id from news_subject where name='测试课程9200'"));
		lib = library("数学9200", "m9200");
	}

	/** A library with two single-choice items, one true/false and one multiple-choice (c1 and c3 right). */
	static String library(String name, String code) throws Exception {
		// editLibrary with an empty id creates the library and answers its id in the top-level id
		// field.
		JSONObject r = new JSONObject(admin.zrpc("educ.library.Librarylist", "editLibrary",
				"{id:'',name:'" + name + "',code:'" + code + "',ver:'1',pid:'',provider:'',copyright:'',summary:''}"));
		String id = r.getString("id");
		admin.zrpc("educ.library.Library", "getList", "{libraryId:'" + id + "',keys:''}");
		// Each pair holds an item type and its right answer as a JSON literal: two single-choice
		// items with c2, one true/false item with true, and one multiple-choice item with c1 and
		// c3.
		String[][] items = { { "DX", "'c2'" }, { "DX", "'c2'" }, { "PD", "true" }, { "FX", "['c1','c3']" } };
		for (String[] it : items) {
			// editItem answers the new item under data, and its id is the key for the candidates
			// and the answer set next.
			String item = new JSONObject(admin.zrpc("educ.library.Library", "editItem", "{id:'',libraryId:'" + id
					+ "',body:'<p>题</p>',itemtype:'" + it[0] + "',difficulty:1,knowledgepoint:'加法'}")).getJSONObject("data")
					.getString("id");
			// Every item gets the same three candidates, c1 to c3, whatever its type, including
			// the true/false one.
			for (String c : new String[] { "c1", "c2", "c3" })
				admin.zrpc("educ.library.Library", "editCandidateItem",
						"{id:'" + item + "',libraryId:'" + id + "',candidateId:'" + c + "',content:'" + c + "'}");
			admin.zrpc("educ.library.Library", "setAnswer", "{id:'" + item + "',libraryId:'" + id + "',answer:{answer:" + it[1] + "}}");
		}
		return id;
	}

	/**
	 * Policy type config: one true/false item worth 10, two single-choice items worth 20 together,
	 * and one multiple-choice item worth 10. That makes four items and 40 points, matching
	 * realtotalscore below. The other types are left empty, and orderconfig puts single-choice
	 * first, true/false second and multiple-choice third.
	 */
	static final String TYPES = "{pd:{pdn1:1,pds1:10,pdn:1,pds:10},dx:{dxn1:2,dxs1:20,dxn:2,dxs:20},fx:{fxn1:1,fxs1:10,fxn:1,fxs:10},"
			+ "tk:{},js:{},gc:{},mc:{},jd:{},ls:{},al:{},orderconfig:{dx:1,pd:2,fx:3}}";

	/**
	 * Builds the selector text that exam and plan configs take: a row count, then for each row the
	 * kind in column 0 and the id in column 1. For example, people(9202, 9203) gives rowcount 2
	 * with rows r_0 and r_1.
	 */
	static String people(int... ids) {
		String s = "<rowcount>" + ids.length + "</rowcount>";
		for (int i = 0; i < ids.length; i++)
			s += "<r_" + i + "c_0>人员</r_" + i + "c_0><r_" + i + "c_1>" + ids[i] + "</r_" + i + "c_1>";
		return s;
	}

	/** The student's answer sheet: dx, pd and fx answers for the items of the paper given. */
	static String answers(int exam, JSONObject paper, String dx, boolean pd, String fx) {
		// One entry per paper item, keyed by item id, each stored as a JSON string rather than a
		// nested object.
		JSONObject sheet = new JSONObject();
		JSONArray items = paper.getJSONArray("itemConfig");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			String t = it.getString("itemtype");
			// Single-choice gets the quoted candidate, and true/false gets the boolean literal.
			// Every other type gets fx as given, so fx must already be a JSON array literal such
			// as "['c1']".
			String a = t.equals("DX") ? "'" + dx + "'" : t.equals("PD") ? "" + pd : fx;
			JSONObject one = new JSONObject("{answer:{answer:" + a + "}}");
			one.put("libraryid", it.getString("libraryid"));
			one.put("itemid", it.getString("itemid"));
			one.put("itemtype", t);
			// The paper's standard answer and item score are copied into the sheet beside the
			// student's answer; itemscore falls back to 0 when the paper item lacks it.
			one.put("standardanswer", new JSONObject().put("answer", it.get("answer")));
			one.put("score", it.getDouble("itemscore", 0));
			sheet.put(it.getString("itemid"), one.toString());
		}
		JSONObject p = new JSONObject();
		p.put("id", exam);
		// The whole sheet travels as one string in the answer field, with the exam id beside it.
		p.put("answer", sheet.toString());
		return p.toString();
	}

	@Test
	public void examFromPolicyToEvaluatedResults() throws Exception {
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		String tomorrow = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 86400000L));
		// A policy whose total of 40 lies below its pass line of 60 is refused with the
		// total-below-pass message.
		String bad = admin.zrpc("educ.paper.PaperPolicy", "editItem", "{id:0,guid:'pp9201',name:'坏策略',pid:0,summary:'',"
				+ "totalscore:40,passscore:60,courseid:" + course + ",showorder:10}");
		assertTrue(bad, bad.contains("总分不能小于合格分数线"));
		// This policy totals 100 with a real total of 40 and a pass line of 60. Results are later
		// scaled from 40 to 100 before the pass line applies.
		JSONObject pp = new JSONObject(admin.zrpc("educ.paper.PaperPolicy", "editItem", "{id:0,guid:'pp9202',name:'期末',pid:0,"
				+ "summary:'',totalscore:100,realtotalscore:40,passscore:60,courseid:" + course + ",showorder:10,librarylist:['" + lib
				+ "'],typeconfig:" + TYPES + "}"));
		String exam = "{guid:'ex9201',name:'期末考试9201',pid:0,summary:'',showorder:10,startdate_date:'" + today
				+ "',startdate_hour:'0',startdate_minute:'0',enddate_date:'" + tomorrow + "',enddate_hour:'23',enddate_minute:'0',"
				+ "totalminute:60,paperpolicyid:" + pp.getInt("id") + ",papercount:1,examinee_config:'" + people(9202, 9203)
				+ "',eval_config:'" + people(9201) + "',result_escape_set:[]";
		// The first editItem with id 0 creates the exam set but reports that no paper has been
		// made; the returned id drives generatePaper.
		JSONObject e = new JSONObject(admin.zrpc("educ.exam.ExamSet", "editItem", exam + ",id:0}"));
		assertTrue(e.toString(), e.getString("message").contains("试卷尚未生成"));
		int id = e.getInt("id");
		assertTrue(admin.zrpc("educ.exam.ExamSet", "generatePaper", "{id:" + id + "}").contains("\"success\":true"));
		// The generated paper holds the four items that TYPES asks for.
		assertEquals(4, new JSONObject(admin.zrpc("educ.exam.ExamSet", "getTestPaper", "{id:" + id + ",paperno:1}"))
				.getJSONArray("itemConfig").length());
		// Saving the exam again with its id after generation gives the plain saved message; the
		// examinees' result rows appear only afterwards.
		assertEquals("保存成功", new JSONObject(admin.zrpc("educ.exam.ExamSet", "editItem", exam + ",id:" + id + "}")).getString("message"));
		// Polls up to 100 times at 100 ms until both examinees have a result row, since the
		// evaluation below needs them.
		for (int i = 0; i < 100 && !"2".equals(one("select count(*) from edu_exam_result where examid=?", id)); i++)
			Thread.sleep(100);
		// two students answer and hand in
		AppServer.Client li = login("edli", "pw2"), wang = login("edwang", "pw3");
		assertTrue(li.zrpc("educ.exam.Exam", "getExamListNow", "{type:'now'}").contains("期末考试9201"));
		JSONObject paper = new JSONObject(li.zrpc("educ.exam.Exam", "getMyDoingPaper", "{id:" + id + "}"));
		// li answers c2 to both single-choice items, false to the true/false item and c1 alone to
		// the multiple-choice item. wang answers c1, true, and c1 with c2.
		li.zrpc("educ.exam.Exam", "saveAnswerPaper", answers(id, paper, "c2", false, "['c1']"));
		li.zrpc("educ.exam.Exam", "submitAnswerPaper", "{id:" + id + "}");
		paper = new JSONObject(wang.zrpc("educ.exam.Exam", "getMyDoingPaper", "{id:" + id + "}"));
		wang.zrpc("educ.exam.Exam", "saveAnswerPaper", answers(id, paper, "c1", true, "['c1','c2']"));
		wang.zrpc("educ.exam.Exam", "submitAnswerPaper", "{id:" + id + "}");
		// only the evaluating teacher scores: right 10+10, true/false 10, multiple choice in part by share, a wrong choice 0
		assertTrue(li.zrpc("educ.exam.ExamEval", "autoEval", "{id:" + id + "}").contains("不是阅卷人"));
		assertTrue(login("edzhang", "pw1").zrpc("educ.exam.ExamEval", "autoEval", "{id:" + id + "}").contains("\"success\":true"));
		// For li: 10 + 10 for single choice, 0 for true/false, and 5 for multiple choice (one of
		// two right choices, half of 10), giving 25. Scaled from 40 to 100 that is 62.5, shown as
		// 63, which passes the line of 60.
		assertEquals("25.00 63.00 1", one("select score||' '||escapedscore||' '||passed from edu_exam_result where examid=? and userid=9202", id));
		// For wang: 0 for each single-choice item, 10 for true/false, and 0 for multiple choice
		// because c2 is a wrong choice. That gives 10, scaled to 25, which fails.
		assertEquals("10.00 25.00 0", one("select score||' '||escapedscore||' '||passed from edu_exam_result where examid=? and userid=9203", id));
		// The query range is today to today, and it still finds the result of the exam taken
		// today.
		String mine = li.zrpc("educ.exam.ExamResult", "queryMyScore", "{rq1:'" + today + "',rq2:'" + today + "'}");
		assertTrue(mine, mine.contains("\"escapedscore\":63"));
		// An empty start date is refused, and a start date carrying quotes fails the date-format
		// check before any query runs.
		assertTrue(li.zrpc("educ.exam.ExamResult", "queryMyScore", "{rq1:'',rq2:'" + today + "'}").contains("必须选择查询起始日期"));
		assertTrue(li.zrpc("educ.exam.ExamResult", "queryMyScore", "{rq1:\"1' or '1'='1\",rq2:'" + today + "'}").contains("参数格式不正确"));
	}

	@Test
	public void libraryItemsExportedAndImportedIntoAnother() throws Exception {
		// Code m9200 is already held by the library from start, so a second library with that code
		// is refused.
		assertTrue(admin.zrpc("educ.library.Librarylist", "editLibrary", "{id:'',name:'重复9200',code:'m9200'}").contains("该代码已经存在"));
		String other = new JSONObject(admin.zrpc("educ.library.Librarylist", "editLibrary",
				"{id:'',name:'代数9200',code:'a9200',ver:'1',pid:'',provider:'',copyright:'',summary:''}")).getString("id");
		// Filtering by itemtype DX lists only the two single-choice items; both are exported by
		// id.
		JSONArray items = new JSONObject(admin.zrpc("educ.library.Library", "getList", "{libraryId:'" + lib + "',keys:'',itemtype:'DX'}"))
				.getJSONArray("datas");
		String out = admin.zrpc("educ.library.Library", "exportItems", "{libraryId:'" + lib + "',whole:false,itemids:['"
				+ items.getJSONObject(0).getString("id") + "','" + items.getJSONObject(1).getString("id") + "']}");
		// The package name is cut from the export reply, from the library name followed by '[' up
		// to, but not including, '.zip'.
		String pkg = out.substring(out.indexOf("数学9200["), out.indexOf(".zip"));
		// The first import adds both items. The second import of the same package updates them
		// rather than adding copies, so the count stays 2.
		assertTrue(admin.zrpc("educ.library.Library", "importItems", "{libraryId:'" + other + "',package:'" + pkg + "'}")
				.contains("\"success\":true,\"message\":\"有 2 题被成功导入。\""));
		assertTrue(admin.zrpc("educ.library.Library", "importItems", "{libraryId:'" + other + "',package:'" + pkg + "'}")
				.contains("题库中有 2 题被更新"));
		// A package path that leaves the package folder is answered as a missing file.
		assertTrue(admin.zrpc("educ.library.Library", "importItems", "{libraryId:'" + other + "',package:'../x'}").contains("指定的文件不存在"));
		assertEquals(2, new JSONObject(admin.zrpc("educ.library.Library", "getList", "{libraryId:'" + other + "',keys:''}")).getInt("count"));
	}

	@Test
	public void exerciseDrawsItemsAndScoresTheAnswer() throws Exception {
		AppServer.Client li = login("edli", "pw2");
		// The exercise asks for true/false items of difficulty 1 on the knowledge point from the
		// library; the true/false item made in start is the only one that matches.
		int ex = new JSONObject(li.zrpc("educ.exercise.Exercise", "newExercise", "{itemtype:'PD',difficulty:1,knowledgepoint:'加法',"
				+ "librarynamelist:'数学9200',librarylist:['" + lib + "']}")).getInt("id");
		JSONObject item = new JSONObject(li.zrpc("educ.exercise.Exercise", "getNext", "{id:" + ex + "}")).getJSONObject("item");
		// Exercise answers are keyed by library id and item id joined with an underscore, unlike
		// the exam sheet's plain item id.
		JSONObject sheet = new JSONObject().put(lib + "_" + item.getString("itemid"), new JSONObject("{answer:{answer:true}}"));
		li.zrpc("educ.exercise.Exercise", "saveAnswerPaper",
				new JSONObject().put("id", ex).put("exerciseid", item.getInt("id")).put("answer", sheet.toString()).toString());
		JSONObject scored = new JSONObject(li.zrpc("educ.exercise.Exercise", "getItem", "{id:" + ex + ",exerciseid:" + item.getInt("id") + "}"))
				.getJSONObject("item");
		// True is that item's right answer, so the whole item scores 100 percent.
		assertEquals(100.0, scored.getDouble("rightpercent", 0), 0);
		// The library holds no JD items, so getNext answers that no item meets the conditions.
		int none = new JSONObject(li.zrpc("educ.exercise.Exercise", "newExercise", "{itemtype:'JD',difficulty:0,knowledgepoint:'',"
				+ "librarynamelist:'x',librarylist:['" + lib + "']}")).getInt("id");
		assertTrue(li.zrpc("educ.exercise.Exercise", "getNext", "{id:" + none + "}").contains("没有满足条件的题目"));
	}

	@Test
	public void teachingPlanSetsTeachersAndStudentsOfTheCourse() throws Exception {
		String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		String tomorrow = new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + 86400000L));
		// Base plan JSON, left open after courseid so each call appends its name, guid and
		// teacher_config and closes it. The students are the whole of group 9200.
		String plan = "{id:0,pid:0,summary:'',showorder:10,startdate_date:'" + today + "',startdate_hour:'0',"
				+ "startdate_minute:'0',enddate_date:'" + tomorrow + "',enddate_hour:'23',enddate_minute:'0',student_alluser:0,"
				+ "student_config:'<rowcount>1</rowcount><r_0c_0>绝对部门</r_0c_0><r_0c_1>9200</r_0c_1>',student_excludeuser:'',"
				+ "courseid:" + course + ",";
		assertTrue(admin.zrpc("educ.teachingplan.TeachingPlan", "editItem", plan + "name:'计划一',guid:'tp9201',teacher_config:'" + people(9201) + "'}")
				.contains("保存成功"));
		// a second plan of the same course is refused and leaves the course's teachers as they were
		assertTrue(admin.zrpc("educ.teachingplan.TeachingPlan", "editItem", plan + "name:'计划二',guid:'tp9202',teacher_config:''}")
				.contains("每门课程只允许存在一个有效的教学计划"));
		// edzhang, the teacher set by the first plan, sees the course in his teaching list, so the
		// refused second plan did not clear it.
		assertTrue(login("edzhang", "pw1").zrpc("educ.teachingplan.TeachingPlan", "getMyCourseList", "{}").contains("测试课程9200"));
		// rebuild:true rebuilds the learning list before reading it; edwang is a student of the
		// group, so iamteacher is 0.
		String learn = login("edwang", "pw3").zrpc("educ.teachingplan.TeachingPlan", "getMyLearningCourseList", "{rebuild:true}");
		assertTrue(learn, learn.contains("测试课程9200") && learn.contains("\"iamteacher\":0"));
	}

	@Test
	public void simulatedExamOfALibraryAndTheCourseLibraries() throws Exception {
		AppServer.Client wang = login("edwang", "pw3");
		// A simulated exam built from one library answers its examid and then shows in the
		// student's simulated list as valid.
		assertTrue(wang.zrpc("educ.exam.ExamSet", "newSimuliteExam", "{paperpolicyid:0,totalminute:30,name:'模拟9200',libraryid:'" + lib + "'}")
				.contains("\"examid\""));
		String list = wang.zrpc("educ.exam.Exam", "getExamListNow", "{type:'now',simulate:true}");
		assertTrue(list, list.contains("模拟9200") && list.contains("\"isvalidate\":1"));
		// Linking the library to the course makes its checkbox render checked in the course's
		// library tree.
		admin.zrpc("educ.library.Librarylist", "setLibraryCourse", "{id:'" + course + "',ids:['" + lib + "']}");
		String tree = admin.bean("educ.course.CourseLinkedLibrary", "id", "" + course);
		assertTrue(tree, tree.contains("name=\"library_" + lib + "\"   checked"));
	}
}
