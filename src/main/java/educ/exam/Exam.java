/*
 * Exam-taking RPC methods: each reads the requesting user, borrows a connection from the DBF
 * singleton and returns a JSON object with success and message, turning any exception into success
 * false plus its message. getExamListNow pages a student's exams by state, and hadLoginedBeforeNow
 * reports whether the student has entered an exam. getMyDoingPaper checks access, locks the paper
 * for grading and calls getMyDoingPageNo to create or start the edu_exam_result row. It then loads
 * the paper and saved answers from a BDB store. saveAnswerPaper hands answers to ExamSave, and
 * submitAnswerPaper marks the result row submitted, which needs the row getMyDoingPageNo creates.
 */
package educ.exam;

import IM.server.Server;

import educ.util.EducUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.Random;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.BDB;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.flow.applet.DateTool;
import dalnerio.util.FF;

/**
 * Public methods take the caller's parameters as a JSONObject; the current user always comes from
 * the inherited request field, not from the parameters.
 */
public class Exam extends ZRPC {

	/**
	 * 获取正在进行，或者到期时间之前可以进入的考试
	 */
	public JSONObject getExamListNow(JSONObject p) {
		// 返回结构{success:true , message:''}
		JSONObject ret = new JSONObject("{success:true , message:''}");
		// Lists the student's exams joined with their result rows, filtered by the type parameter
		// and the simulate flag, four per page.
		DBF dbf = DBF.getInstance();
		User user = dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		try {
			// type参数意义： 空或不传-now: 当前的,预备参加的-will ; 还是过往的-past ,已经提交的 -over；未提交-unsubmit
			String type = "";
			type = p.getString("type", "now");
			boolean simulate = p.getBoolean("simulate", false);
			int PageNo = p.getInt("page", 1);
			int studentID = user.getId();
			// In test mode the student id comes from the userid parameter (default 0) instead of
			// the logged-in user.
			if (p.getBoolean("test", false)) {
				studentID = p.getInt("userid", 0);
			}
			con = dbf.getConnection();
			// The current time is put into the SQL as quoted text, so the date comparisons depend
			// on how the database compares this yyyy.MM.dd HH:mm:ss text with the date columns.
			String now = FF.date2String(new Date(), "yyyy.MM.dd HH:mm:ss");
			String sql = "select a.id , a.isvalidate , a.name,a.validatetesttip ,a.startdate, a.enddate, a.totalminute, a.summary , b.firstlogindate, b.passed ,b.costtime, b.scoreshow , b.isevaled , b.issimulate "
					+ "  from edu_exam_set a , edu_exam_result b "
					+ "  where a.disabled=0 and a.id=b.examid and b.userid=" + studentID;

			/**
			 * 增加一个条件，就是“启用模拟考试”
			 */
			String where = "";
			String orderBy = "";
			// The type values are distinct, so at most one branch sets the filter: now means
			// started, not ended and not submitted, ordered by earliest start.
			if (type.equals("now")) {
				where = " a.startdate<='" + now + "' and a.enddate>'" + now + "'   and  b.issubmitted=0 ";
				orderBy = " a.startdate asc ";
			}
			// past means ended and never entered (no first login), newest start first.
			if (type.equals("past")) {
				where = " a.enddate<'" + now + "' and    ( b.firstlogindate is null )";
				orderBy = " a.startdate desc ";
			}
			// over means entered and submitted, ordered by most recent first login; it has no date
			// condition.
			if (type.equals("over")) {
				where = "   ( not ( b.firstlogindate is null ))  and b.issubmitted=1 ";
				orderBy = " b.firstlogindate desc ";
			}
			
			// will means not yet started, the alarm date has passed and the student has never
			// logged in.
			if (type.equals("will")) {
				where = "   a.startdate>='"+now+"' and    b.alarmdate<'"+now+"'  and  b.logincount=0 " ;
				orderBy = " a.startdate asc ";
			}

			// unsubmit means entered but not submitted, whatever the exam dates.
			if (type.equals("unsubmit")) {
				where = " ( not ( b.firstlogindate is null ) )   and b.issubmitted=0 ";
				orderBy = " a.startdate asc ";
			}
			where = FF.appendWhere(where, " b.issimulate=" + (simulate ? "1" : "0"), "and");
			// 追加where子句
			sql += " and " + where + " order by " + orderBy;
			System.out.println(sql);
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();
			// 进行分页
			int pc = 4;
			// Page size pc is 4, so page 3 skips (3-1)*4 = 8 rows before reading up to 4.
			ds.ignoreTopRow((PageNo - 1) * pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve();
			// Integer division gives the page count: 9 rows give 8/4+1 = 3 pages, and 0 rows give
			// -1/4+1 = 1 page, so the count is never below one.
			int PageCount = (ds.getDBRowCount() - 1) / pc + 1;
			// A page number past the end is pulled back to the last page and re-read, e.g. page 5
			// of 3 reads page 3 with a skip of 8.
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc);
				ds.retrieve();
			}

			user.getId();
			JSONArray ar = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject obj = FF.dataStoreRow2JSONObject(ds, i);
				// Each row's raw start and end dates are replaced by formatted values before the
				// row goes into the list.
				obj.put("startdate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, "startdate")));
				obj.put("enddate", FF.Get_yyyyMMdd_HHmm_FormatedDate(ds.getValue(i, "enddate")));

				ar.put(obj);
			}
			ret.put("list", ar);
			// totalCount is the full row count across all pages, not the rows on this page.
			ret.put("totalCount", ds.getDBRowCount());
			String url = "search";
			ret.put("navigateHTML", FF.BuildPageNavigateHTML2(PageNo, pc, 5, PageCount, url));

		} catch (Exception e) {
			// On failure list, totalCount and navigateHTML are absent.
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;

	}

	/**
	 * Filters the given data store to one exam and user; it returns a not-taken text for no row,
	 * an in-grading text while isevaled is 0, and the stored scoreshow otherwise.
	 */
	String getMyScoreTip(DataStore_2 ds, int examid, int userid) {
		ds.retrieve(" examid=" + examid + " and userid=" + userid);
		if (ds.getRowCount() == 0)
			return "您没有参加本场考试";
		if (ds.getInt(0, "isevaled") == 0)
			return "您的试卷尚在评分中";
		return ds.getString(0, "scoreshow");

	}

	// 获取我的试卷页面，以及试卷内容
	public JSONObject getMyDoingPaper(JSONObject p) {
		int id = p.getInt("id", 0);
		int userid = p.getInt("userid", 0);
		boolean test = p.getBoolean("test", false);
		String forWhat = p.getString("forwhat", "");

		// A missing userid (0) means the requester is opening their own paper.
		if (userid == 0)
			userid = dalnerio.User.getUserFromRequest(request).getId();
		return this.getMyDoingPaper(id, userid, forWhat, test);
	}

	// 获取我的试卷页面，以及试卷内容
	public JSONObject getMyDoingPaper(int examid, int studentID, String forWhat, boolean justTest) {
		// 返回结构{success:true , message:''}
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		try {
			con = dbf.getConnection();
			int curUserId = user.getId();
			String studentShowName = dalnerio.User.UserID2ShowName(studentID);
			ret.put("usershowname", studentShowName);
			// isViewing is true when someone other than the student opens the paper;
			// getMyDoingPageNo then refuses to start an exam the student never entered.
			boolean isViewing = curUserId != studentID;
			ret.put("isViewing", isViewing);
			ret.put("canSave", true);
			// 如果当前用户不是测试用户 也不是自己参加本场考试，那么只有老师才能查看，其他人都无权查看。
			if (curUserId != studentID && justTest == false) {
				boolean b = EducUtil.someoneCanViewOtheronesPaper(con, examid, curUserId, studentID);
				if (b == false)
					throw new Exception("抱歉，您不能查看“" + studentShowName + "”的答卷");
			}

			// The eval path requires a grader (or test mode) and existing answer-paper rows, then
			// takes the per-student grading lock.
			if (forWhat.equals("eval")) {

				boolean b = EducUtil.isEvalTeacherOfExam(con, curUserId, examid) || justTest;
				ret.put("canEval", b);
				if (b == false)
					throw new Exception("不是阅卷人，不允许操作。");
				// 如果不存在试卷记录，那么不能阅卷
				if (FF.GetIntFromSQL(con, " select count( *) from  edu_exam_answerpaper where  examid=" + examid
						+ " and userid=" + studentID) == 0) {
					throw new Exception(
							"请先执行“客观题自动评分”，然后才能对" + studentShowName + "的主观题进行评分。 ");
				}

				// 如果正在锁定，而锁定老师不是curUserId,那么不允许继续阅卷。
				DataStore_2 tds = DataStoreFactory.newDataStore(con,
						"select  lockingteacherid, locking from edu_exam_result where examid=" + examid
								+ "  and  userid=" + studentID);
				tds.retrieve();
				// Assumes a result row exists for the student. The lock stays with the first
				// teacher, who can reopen freely; any other teacher gets an exception. Nothing
				// here clears the lock.
				boolean locked = tds.getInt(0, "locking") == 1;
				if (locked) {
					int teacherid = tds.getInt(0, "lockingteacherid");
					if (teacherid != curUserId) {
						String evalTeacherName = dalnerio.User.UserID2ShowName(teacherid);
						throw new Exception("正在被" + evalTeacherName + "老师阅卷，其他人不允许阅卷及查看，直到" + evalTeacherName
								+ "老师结束阅卷.");
					}
				} else {
					// 设置锁
					FF.SafeExecute(con,
							" update edu_exam_result  set  locking=1 ,  lockingteacherid=" + curUserId
									+ " where  examid=" + examid + "  and  userid=" + studentID);
				}
			}

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  * from  " + ExamSet.$TABLE);
			ds.retrieve("id=" + examid);
			// Exactly one settings row must match; zero rows fail the whole request.
			if (ds.getRowCount() != 1) {
				throw new Exception("考试设置已经不存在");
			}
			ret.put("config", FF.dataStoreRow2JSONObject(ds));
			int paperpolicyid = ds.getInt(0, "paperpolicyid");
			int paperCount = ds.getInt(0, "papercount");
			int totalMinute = ds.getInt(0, "totalminute");
			// 获取randlistsubject randlistcandidate
			ret.put("randlistsubject", ds.getInt(0, "randlistsubject") == 1 ? true : false);
			ret.put("randlistcandidate", ds.getInt(0, "randlistcandidate") == 1 ? true : false);

			// 获取试卷编号、firstlogindate、logincount，如果记录表中不存在记录或者字段为空，那么会视为是第一次登录，则写入编号、firstlogindate和logincount字段。
			JSONObject json = getMyDoingPageNo(con, examid, studentID, paperCount, isViewing);
			if (json == null)
				throw new Exception(studentShowName + "尚未进入考场");
			int paperNo = json.getInt("paperno", 1);
			json.getInt("logincount", 0);
			Date firstLoginDate = json.getDate("firstlogindate", new Date());
			ret.put("firstlogindate", FF.date2String(firstLoginDate, "yyyy.MM.dd HH:mm:ss"));
			// 获取剩余时间

			Date now = new Date();
			// Remaining time is the exam length minus MinutesBetween, floored at zero; a 60-minute
			// exam with 75 elapsed gives -15, reported as 0.
			long leftminute = totalMinute - FF.MinutesBetween(now, firstLoginDate);
			if (leftminute < 0)
				leftminute = 0;
			ret.put("leftminute", leftminute);

			// Only the student's own non-test visit registers an unlock time with Server, computed
			// by DateTool as firstLoginDate plus totalMinute minutes.
			if (curUserId == studentID && justTest == false) {
				DateTool dt = new DateTool();
				Date unlockTime = dt.nextDate(firstLoginDate, totalMinute, "minute");
				Server.getInstance().setUnlockTime(curUserId, unlockTime);
			}
			boolean isSubmitted = json.getInt("issubmitted", 0) == 1;
			ret.put("issubmitted", json.getInt("issubmitted", 0));
			ret.put("escapedscore", json.getDouble("escapedscore", 0));
			ret.put("scoreshow", json.getString("scoreshow", ""));
			ret.put("passscore", json.getDouble("passscore", 0));
			ret.put("passed", json.getInt("passed", 0));
			// 获取当前时间，计算是否超时
			now = new Date();
			ret.put("timeout", 0);
			// The check is strict: elapsed minutes equal to totalMinute are not yet a timeout.
			if (FF.MinutesBetween(now, firstLoginDate) > totalMinute) {
				ret.put("timeout", 1);
			}
			// Every visit by the student, test mode included, increments logincount.
			if (curUserId == studentID)
				FF.SafeExecute(con, "update edu_exam_result  set  logincount =logincount+1 where userid=" + studentID
						+ "  and  examid=" + examid);
			BDB db = new BDB();
			// Paper content and type definitions are keyed by exam, policy and paper number, so
			// students with the same paperno get the same paper; answers are keyed by exam and
			// student.
			String contentKey = EducUtil.getPaperContentKey(examid, paperpolicyid, paperNo);
			String content = db.get(contentKey);
			String typeDefineKey = EducUtil.getPaperTypeDefineKey(examid, paperpolicyid, paperNo);
			String typeDefine = db.get(typeDefineKey);
			String answerKey = EducUtil.getAsnserPaperKey(examid, studentID);
			String answerPaper = db.get(answerKey);
			db.close();
			ret.put("answer", answerPaper);

			// The stored XML is loaded into data stores shaped by ExamSet, turned into JSON
			// arrays, then each item's candidate and answer fields are parsed in place.
			DataStore_2 dsPaper = ExamSet.createPaperDataStore(con);
			DataStore_2 dsType = ExamSet.createPaperTypeDataStore(con);
			dsType.importXMLSource(typeDefine);
			dsPaper.importXMLSource(content);
			ret.put("typeConfig", FF.dataStore2JSONArray(dsType));
			ret.put("itemConfig", FF.dataStore2JSONArray(dsPaper));

			// 解析itemconfig中的candidate和 answer字段。
			JSONArray itemConfig = ret.getJSONArray("itemConfig");
			for (int i = 0; i < itemConfig.length(); i++) {
				JSONObject item = itemConfig.getJSONObject(i);
				EducUtil.parseCandidateAndAnswer(item, "candidate", "answer");
			}
			// Students still taking the exam get no score data; it is added only for grading or
			// after submission.
			if (!forWhat.equals("eval") && !isSubmitted) {// 如果操作不是老师评分操作，并且尚未提交，那么不会获取评分情况。
				return ret;
			}

			DataStore_2 tds = DataStoreFactory.newDataStore(con,
					" select  id,   libraryid , itemid , itemtype ,userscore , itemscore , rightpercent ,teacherid ,evaldate , evaled, evaltip    from  edu_exam_answerpaper where  examid="
							+ examid + " and userid=" + studentID);
			tds.retrieve();
			ret.put("evalResult", FF.dataStore2JSONArray(tds));

			// totalScore sums only graded items; ungraded items are counted separately and
			// allEvaled is true when that count is zero.
			double finalScore = FF
					.GetDoubleFromSQL(con,
							"select sum( userscore) from  edu_exam_answerpaper  where  examid=" + examid
									+ " and userid=" + studentID + " and evaled=1  ");
			ret.put("totalScore", finalScore);

			// 获取未评分的题目量
			int unEvalCount = FF
					.GetIntFromSQL(con,
							"select count(*) from  edu_exam_answerpaper  where  examid=" + examid + " and userid="
									+ studentID + " and evaled=0  ");
			ret.put("unEvalCount", unEvalCount);
			ret.put("allEvaled", unEvalCount == 0);
		} catch (Exception e) {
			// Any failure also sets canSave false, overriding the earlier true.
			ret.put("canSave", false);
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * With no result row, inserts one with a new GUID, the exam name, first login now, counts 0
	 * and a random paper number, even when view is true. A row with null first login is started
	 * the same way unless view is true, which returns null. paperCount must be positive:
	 * nextInt(3)+1 yields 1 to 3, and nextInt(0) throws.
	 */
	public static JSONObject getMyDoingPageNo(Connection con, int examid, int userid, int paperCount,
			boolean view) {

		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from edu_exam_result");
		ds.retrieve("userid=" + userid + "  and  examid=" + examid);
		// Marks id as the key so update(true) writes the new or changed row back to
		// edu_exam_result.
		ds.setUpdateProperty("edu_exam_result", "id", "*", "id");
		if (ds.getRowCount() == 0) {
			ds.insertRow(0);

			ds.setValue(0, "id", DataStoreFactory.newGUID());
			ds.setValue(0, "userid", userid);
			ds.setValue(0, "examid", examid);
			ds.setValue(0, "examname", FF.GetStringFromSQL(con, "select name from edu_exam_set where id= " + examid));
			ds.setValue(0, "firstlogindate", new Date());
			Random r = new Random();
			ds.setValue(0, "paperno", r.nextInt(paperCount) + 1);
			ds.setValue(0, "logincount", 0);
			ds.setValue(0, "issubmitted", 0);
			ds.update(true);
		} else {
			if (ds.getValue(0, "firstlogindate") == null) {
				if (view)
					return null;
				ds.setValue(0, "firstlogindate", new Date());
				Random r = new Random();
				ds.setValue(0, "paperno", r.nextInt(paperCount) + 1);
				ds.setValue(0, "logincount", 0);
				ds.update(true);
			}
		}
		JSONObject ret = FF.dataStoreRow2JSONObject(ds);
		return ret;
	}

	/**
	 * Reports three states: no row (not entered, not submitted), row without first login (not
	 * entered), or entered, with the row returned as config.
	 */
	public JSONObject hadLoginedBeforeNow(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		try {
			int examid = p.getInt("id", 0);
			int userid = user.getId();
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from edu_exam_result");
			ds.retrieve("userid=" + userid + "  and  examid=" + examid);
			if (ds.getRowCount() > 0) {
				if (ds.getValue(0, "firstlogindate") == null) {
					ret.put("issubmitted", (ds.getInt(0, "issubmitted") == 1));
					ret.put("hadlogined", false);
				} else {
					ret.put("issubmitted", (ds.getInt(0, "issubmitted") == 1));
					ret.put("hadlogined", true);
					JSONObject obj = FF.dataStoreRow2JSONObject(ds);
					// The config copy carries a formatted first login date in place of the raw
					// value.
					obj.put("firstlogindate", FF.Get_yyyyMMdd_HHmm_FormatedDate(obj.getDate("firstlogindate", new Date())));
					ret.put("config", obj);
				}
			} else {
				ret.put("issubmitted", false);
				ret.put("hadlogined", false);
			}
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;

	}

	// 保存答卷
	public JSONObject saveAnswerPaper(JSONObject p) {
		// 返回结构{success:true , message:''}
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		try {
			int examid = p.getInt("id", 0);
			String answer = p.getString("answer");
			int userid = user.getId();
			// Test mode saves under a random user id from 0 to 99999.
			if (p.getBoolean("test", false)) {
				Random r = new Random();
				userid = r.nextInt(100000);
			}
			Date firstLoginDate = p.getDate("firstLoginDate", new Date());
			int totalminute = p.getInt("totalminute", 0);

			ExamSave.getInstance().newSaveTask(examid, userid, answer);
			// Remaining time uses the firstLoginDate and totalminute sent by the client, not the
			// stored result row.
			long leftminute = totalminute - FF.MinutesBetween(new Date(), firstLoginDate);
			if (leftminute < 0)
				leftminute = 0;
			ret.put("leftminute", leftminute);
			ret.put("savedate", FF.date2String(new Date(), "HH:mm"));
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Requires the result row created on entry; sets submitdate to now, costtime in minutes since
	 * first login (0 if first login is null) and issubmitted to 1.
	 */
	public JSONObject submitAnswerPaper(JSONObject p) {
		// 返回结构{success:true , message:''}
		JSONObject ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User user = dalnerio.User.getUserFromRequest(request);
		Connection con = null;
		try {
			int examid = p.getInt("id", 0);
			int userid = user.getId();
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from edu_exam_result");
			ds.retrieve("userid=" + userid + "  and  examid=" + examid);
			ds.setUpdateProperty("edu_exam_result", "id", "*", "id");
			if (ds.getRowCount() == 0) {
				throw new Exception("没有参加考试，不存在交卷（原因是无法在edu_exam_result中检索出" + user.getShowName() + "的进入考场的信息。");
			} else {
				// 获取考试花费时间
				Date d1 = ds.getDate(0, "firstlogindate");
				Date d2 = new Date();
				if (d1 == null)
					d1 = d2;
				ds.setValue(0, "submitdate", d2);
				ds.setValue(0, "costtime", FF.MinutesBetween(d2, d1));
				ds.setValue(0, "issubmitted", 1);
				// A failed write raises an exception carrying the data store's error message, so
				// success is false.
				if (!ds.update(true)) {
					throw new Exception("保存考试成绩异常：" + ds.getError().getMessage());
				}

			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
