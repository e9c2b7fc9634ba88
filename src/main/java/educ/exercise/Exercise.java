/*
 * Manages a user's practice exercises. newExercise saves a config row in edu_exercise_config, then
 * creates a per-exercise table on the user's H2 connection and a view over the chosen libraries,
 * filtered by a WHERE clause from buildWhere. confirmViewExists rebuilds that view, recounts its
 * rows and caches the config row as JSON in BDB under EducUtil.getExerciseKey. getNext reads the
 * cache, draws a random view row and appends it to the per-exercise table, which getItem,
 * getNavigate and saveAnswerPaper then read or update. So newExercise must run first for an id,
 * and the cache is rebuilt on demand. Every RPC method catches exceptions and returns them as
 * success false with a message.
 */
package educ.exercise;

import educ.exam.ExamEval;
import educ.util.EducUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.StringTokenizer;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.BDB;
import dalnerio.DBF;
import dalnerio.DBInit;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

public class Exercise extends ZRPC {

	

	/**
	 * Needs itemtype, difficulty, knowledgepoint, librarynamelist and a librarylist JSON array in
	 * p, and returns the new config id. Any missing key throws and is reported in the response.
	 * The shared connection holds the config and the view, while the per-user H2 connection holds
	 * the exercise table.
	 */
	public JSONObject newExercise(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection conh2 = null;
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			conh2 = dbf.getH2Connection(user.getId());
			con = dbf.getConnection();
			p.toString();
			String itemType = p.getString("itemtype");
			int difficulty = p.getInt("difficulty");
			String knowledgePoint = p.getString("knowledgepoint");
			knowledgePoint = FF.removeMoreSpace(knowledgePoint);

			// save the newExercise
			String table = "edu_exercise_config";
			String path = System_BaseInfo.AppRoot + "/" + "config/db"
					+ "/persional";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from   " + table);
			ds.setUpdateProperty(table, "id", "*|~id", "id");
			ds.insertRow(0);
			// The fresh GUID lets the row be read back after the insert to learn the id the
			// database assigned to it.
			String guid = DataStoreFactory.newGUID();
			ds.setValue(0, "userid", user.getId());
			ds.setValue(0, "guid", guid);
			ds.setValue(0, "firstdate", new java.util.Date());
			ds.setValue(0, "lastdate", new java.util.Date());
			ds.setValue(0, "librarynamelist", p.getString("librarynamelist"));
			// Starts at zero, and getNext overwrites it with the number of items drawn so far.
			ds.setValue(0, "itemcount", 0.0);
			ds.setValue(0, "itemtype", itemType);
			ds.setValue(0, "difficulty", difficulty);
			ds.setValue(0, "knowledgepoint", knowledgePoint);

			ds.setValue(0, "librarylist", p.getJSONArray("librarylist")
					.toString());
			// The clause keeps the @table@ placeholder, is stored as retrievewhere and is later
			// handed to EducUtil.buildCreateLibraryViewSQL.
			String where = buildWhere(itemType, difficulty, knowledgePoint);
			ds.setValue(0, "retrievewhere", where);
			// 缺省标题为日期+题型
			ds.setValue(
					0,
					"title",
					FF.Get_yyyyMMdd_HHmm_FormatedDate(new java.util.Date())
							+ "的"
							+ EducUtil.itemType2Name(p.getString("itemtype"))
							+ "练习");
			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());
			ds.retrieve("guid='" + guid + "'");
			// Unless exactly one row comes back, the method stops before any table or view is
			// created.
			if (ds.getRowCount() != 1)
				throw new Exception("刚才保存的记录无法检索出来");

			// init the target table
			int id = ds.getInt(0, "id");
			// The table name comes from the config id, so id 42 gives edu_exercise_42. getNext,
			// getItem, getNavigate and saveAnswerPaper build the same name.
			String exerciseTable = "edu_exercise_" + id;
			DBInit.InitTable(conh2, path, exerciseTable, "edu_exercise.sql",
					null, null, false);

			// Seeds the sequence from the table's current max id, so Sequence.NextSequence in
			// getNext continues from there.
			Sequence.InitSequence(conh2, exerciseTable + ".id",
					" select max( id ) from " + exerciseTable);
			String librarylist = ds.getString(0, "librarylist");

			// build the view
			String viewName = getLibraryView(user.getId(), id);
			FF.SafeExecute(con, "drop view " + viewName);
			// Passing the values just saved spares confirmViewExists a re-read. It also fills
			// retrievecount and the cache.
			confirmViewExists(con, user.getId(), id, librarylist, where);

			ret.put("id", id);

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(conh2);
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	// 确保与选择条件匹配的view真实存在，并更新缓冲中的练习配置
	public static void confirmViewExists(Connection con, int userid,
			int exerciseID, String librarylist, String where) {
		// 先drop
		String viewName = getLibraryView(userid, exerciseID);
		// Dropping first lets the view be recreated with the current library list and filter.
		FF.SafeExecute(con, " drop view " + viewName);

		// A null librarylist means the caller lacks the config, as getNext does. Both the library
		// list and the filter are then read from the config row, which must exist because row 0 is
		// read directly.
		if (librarylist == null) {
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  librarylist ,retrievewhere  from edu_exercise_config  where  id="
									+ exerciseID);
			ds.retrieve();
			librarylist = ds.getString(0, "librarylist");
			where = ds.getString(0, "retrievewhere");
		}

		// create or update
		String sql = EducUtil.buildCreateLibraryViewSQL(con, librarylist,
				viewName, where);
		FF.SafeExecute(con, sql);

		// 重新计算 每个配置对应的数据内容的总数
		int retrievecount = FF.GetIntFromSQL(con, "select  count(*) from  "
				+ viewName);
		FF.SafeExecute(con,
				" update   edu_exercise_config    set   retrievecount= "
						+ retrievecount + "  where  id=" + exerciseID);

		// Re-reads the whole row after the count update, so the cached JSON carries the new
		// retrievecount. The cache key depends on the exercise id only.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  *  from  edu_exercise_config  where  id="
						+ exerciseID);
		ds.retrieve();
		JSONObject obj = FF.dataStoreRow2JSONObject(ds, 0);
		BDB db = new BDB();
		String key = EducUtil.getExerciseKey(exerciseID);
		String value = obj.toString();
		db.set(key, value);
		db.close();
	}

	public static String buildWhere(String itemType, int difficulty,
			String knowledgePoint) {
		String table = "@table@";
		String where = "";
		// 单引号转义，防止SQL注入
		where = FF.appendWhere(where, table + ".itemtype='"
				+ itemType.replace("'", "''") + "'", "and");

		// difficulty
		if (difficulty > 0) {
			where = FF.appendWhere(where, table + ".difficulty=" + difficulty,
					"and");
		}

		// knowledgePoint
		StringTokenizer stk = new StringTokenizer(knowledgePoint, " ");
		String w = "";
		// Splits on spaces and skips empty tokens. Each word's single quotes are doubled before it
		// is embedded in a LIKE pattern.
		while (stk.hasMoreElements()) {
			String t = stk.nextToken().trim();
			if (t.equals(""))
				continue;
			w = FF.appendWhere(w, table + ".knowledgepoint  like '%"
					+ t.replace("'", "''") + "%' ", "or");
		}
		where = FF.appendWhere(where, w, "and");
		return where;
	}

	/**
	 * User 7 and exercise 42 give v_exerciselib_7_42, so every caller must pass the same user and
	 * exercise pair to reach the same view.
	 */
	public static String getLibraryView(int userid, int id) {
		return "v_exerciselib_" + userid + "_" + id;
	}

	/**
	 * Returns one page of four of the user's configs, newest lastdate first. The page comes from
	 * "page" and defaults to 1.
	 */
	public JSONObject getExerciseHistoryList(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			con = dbf.getConnection();
			p.toString();
			int PageNo = p.getInt("page", 1);

			String table = "edu_exercise_config";
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from   " + table + "  where  userid="
							+ user.getId() + " order by lastdate desc");
			int pc = 4;
			ds.ignoreTopRow((PageNo - 1) * pc);
			ds.setOnceRetrieveCount(pc);
			ds.retrieve();
			// With 9 rows, (9-1)/4+1 gives 3 pages. With 0 rows, integer division gives (0-1)/4 =
			// 0, so there is still 1 page.
			int PageCount = (ds.getDBRowCount() - 1) / pc + 1;

			// A page past the end is clamped to the last page and retrieved again. For example,
			// page 5 with 9 rows becomes page 3, which skips 8 rows.
			if (PageNo > PageCount) {
				PageNo = PageCount;
				ds.ignoreTopRow((PageNo - 1) * pc);
				ds.retrieve();
			}

			ret.put("list", FF.dataStore2JSONArray(ds));
			String url = "edu_exercise_list.jsp";
			ret.put("navigateHTML",
					FF.BuildPageNavigateHTML(PageNo, pc, 5, PageCount, url));
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	// id 是练习配置id
	public JSONObject getNext(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection conh2 = null;
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			con = dbf.getConnection();

			p.toString();
			int id = p.getInt("id", 0);

			// 获得自组卷配置
			BDB db = new BDB();
			// An empty cached value counts as missing. The view and the cache are then rebuilt
			// once, and if the value is still empty the method fails.
			String key = EducUtil.getExerciseKey(id);
			String value = db.get(key);
			db.close();
			if( value.equals("")){
				// 赶紧重建吧
				confirmViewExists( con , user.getId() , id , null , null );
				db = new BDB();
				value = db.get(key);
				db.close();
				if( value.equals("")){
					throw new Exception("无法在缓冲中得到练习配置");
				}
			}
			JSONObject exerciseConfig = new JSONObject(value);
			// 检索
			String viewName = getLibraryView(user.getId(), id);
			// A retrievecount of zero means no library item matches the filter, so nothing can be
			// drawn.
			int totalCount = exerciseConfig.getInt("retrievecount", 0);
			if( totalCount == 0 )
				throw new Exception("没有满足条件的题目");
			// 随机1个
			int ri = (int) Math.floor(Math.random() * totalCount);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from " + viewName);
			ds.ignoreTopRow(ri);
			ds.setOnceRetrieveCount(1);
			ds.retrieve();
			// An empty result means the cached count overstates the view's rows. The view and
			// count are rebuilt and an offset is drawn again; if the new count is 0, the check
			// below reports that nothing matches.
			if (ds.getRowCount() == 0) {
				confirmViewExists(con, user.getId(), id, null, null);
				// 再来一把
				db = new BDB();
				value = db.get(key);
				db.close();
				exerciseConfig = new JSONObject(value);
				totalCount = exerciseConfig.getInt("retrievecount", 0);
				ri = (int) Math.floor(Math.random() * totalCount);
				ds.ignoreTopRow(ri);
				ds.retrieve();
			}
			if( ds.getRowCount() == 0 )
				throw new Exception("没有满足条件的题目");
			// 保存到题练中
			conh2 = dbf.getH2Connection(user.getId());
			String exerciseTable = "edu_exercise_" + id;
			DataStore_2 dsSave = DataStoreFactory.newDataStore(conh2,
					"select * from " + exerciseTable);
			dsSave.setUpdateProperty(exerciseTable, "id", "*", "id");
			dsSave.insertRow(0);
			// Items are numbered 1, 2, 3 in draw order. The same number is written to itemcount in
			// the config below.
			int no = FF.GetIntFromSQL(conh2, "select count(*) from "
					+ exerciseTable) + 1;
			// Takes its id from the sequence seeded in newExercise.
			dsSave.setValue(0, "id", Sequence.NextSequence(conh2, exerciseTable
					+ ".id"));
			dsSave.setValue(0, "no", no);
			dsSave.setValue(0, "libraryid", ds.getString(0, "libraryid"));
			dsSave.setValue(0, "itemid", ds.getString(0, "id"));
			dsSave.setValue(0, "itemtype", ds.getString(0, "itemtype"));
			dsSave.setValue(0, "body", ds.getString(0, "body"));
			dsSave.setValue(0, "difficulty", ds.getInt(0, "difficulty"));
			dsSave.setValue(0, "candidate", ds.getString(0, "candidate"));
			String answer = ds.getString(0, "answer");
			dsSave.setValue(0, "itemanswer", answer);
			// Each drawn item is worth 1.0 and stays unevaluated until saveAnswerPaper scores it.
			dsSave.setValue(0, "itemscore", 1.0);
			dsSave.setValue(0, "evaled", 0.0);
			if (!dsSave.update(true))
				throw new Exception("无法保存取得的试题:"
						+ dsSave.getError().getMessage());
			// 重算数量
			FF.SafeExecute(con, " update edu_exercise_config set  itemcount= "
					+ no + "  where id=  " + id);

			// item
			JSONObject item = FF.dataStoreRow2JSONObject(dsSave);
			EducUtil.parseCandidateAndAnswer(item, "candidate", "itemanswer");
			item.put("typename",
					EducUtil.itemType2Name(item.getString("itemtype", "")));
			// Only the response shows a score of 0. The stored itemscore stays 1.0.
			item.put("itemscore", 0);
			ret.put("item", item);

			// navigate
			dsSave
					.setSelect("select  id,  libraryid , itemid , no  from "
							+ exerciseTable + "  order by no asc ");
			dsSave.retrieve();
			ret.put("list", FF.dataStore2JSONArray(dsSave));

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(conh2);
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Here id picks the per-exercise table and exerciseid picks the row within it, the same
	 * pairing that saveAnswerPaper uses.
	 */
	public JSONObject getItem(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection conh2 = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			conh2 = dbf.getH2Connection(user.getId());

			int id = p.getInt("id", 0);
			int exerciseId = p.getInt("exerciseid", 0);

			// 从题练中读取
			String exerciseTable = "edu_exercise_" + id;
			DataStore_2 dsSave = DataStoreFactory.newDataStore(conh2,
					"select * from " + exerciseTable);
			dsSave.retrieve("id=" + exerciseId);

			// item
			JSONObject item = FF.dataStoreRow2JSONObject(dsSave);
			EducUtil.parseCandidateAndAnswer(item, "candidate", "itemanswer");
			item.put("typename",
					EducUtil.itemType2Name(item.getString("itemtype", "")));
			item.put("itemscore", 0);
			ret.put("item", item);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(conh2);
		}
		return ret;
	}

	/**
	 * Lists the id, title and rqserver of oa_mylog rows with the given thirdrelation, newest
	 * first. Quotes in the value are doubled before it is embedded.
	 */
	public JSONObject getItemLogs(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User.getUserFromRequest(request);
		try {
			con = dbf.getConnection();

			String thirdrelation = p.getString("thirdrelation");

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select   id, title,rqserver   from  oa_mylog  "
							+ "where thirdrelation='"
							+ thirdrelation.replace("'", "''")
							+ "'  order by rqserver desc ");
			ds.retrieve();

			// item
			JSONArray item = FF.dataStore2JSONArray(ds);
			ret.put("logs", item);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	// 取得导航
	public JSONObject getNavigate(JSONObject p) {

		DBF dbf = DBF.getInstance();
		Connection conh2 = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			conh2 = dbf.getH2Connection(user.getId());

			int id = p.getInt("id", 0);

			String exerciseTable = "edu_exercise_" + id;
			DataStore_2 dsSave = DataStoreFactory
					.newDataStore(
							conh2,
							"select  id,  libraryid , itemid , no  from "
									+ exerciseTable
									+ "  order by no asc ");
			dsSave.retrieve();

			// navigate
			ret.put("list", FF.dataStore2JSONArray(dsSave));

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(conh2);
		}
		return ret;
	}

	/**
	 * A blank answer returns success without touching the table.
	 */
	public JSONObject saveAnswerPaper(JSONObject p) {
		JSONObject ret = new JSONObject("{success:true , message:''}");

		DBF dbf = DBF.getInstance();
		Connection conh2 = null;
		User user = User.getUserFromRequest(request);
		try {
			conh2 = dbf.getH2Connection(user.getId());

			int id = p.getInt("id", 0);
			int exerciseid = p.getInt("exerciseid", 0);
			String answer = p.getString("answer").trim();
			if (answer.equals(""))
				return ret;

			// 保存答案
			String exerciseTable = "edu_exercise_" + id;
			DataStore_2 dsSave = DataStoreFactory.newDataStore(conh2,
					"select * from " + exerciseTable);
			dsSave.setUpdateProperty(exerciseTable, "id", "*", "id");
			dsSave.retrieve("id=" + exerciseid);
			dsSave.setValue(0, "answerpaper", answer);
			// 解析出来保存
			JSONObject obj = new JSONObject(answer);
			obj = obj.getJSONObject(dsSave.getString(0, "libraryid") + "_"
					+ dsSave.getString(0, "itemid"));
			obj = obj.getJSONObject("answer");
			// 保存答案
			dsSave.setValue(0, "useranswer", obj.toString());
			// 评分
			ExamEval.evalScore(dsSave, 0);
			if (!dsSave.update(true))
				throw new Exception("无法保存答案纸:" + dsSave.getError().getMessage());
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(conh2);
		}
		return ret;
	}

	// 查询在一个时间范围内，用户做过的各种题目数量
	public JSONObject queryCount(JSONObject p) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			// 参数rq1，rq2
			String rq1 = p.getString("rq1", "").trim();
			String rq2 = p.getString("rq2", "").trim();
			int userid = p.getInt("userid", 0);
			if (userid == 0)
				userid = user.getId();
			if (rq1.equals(""))
				throw new Exception("必须选择查询起始日期");
			if (rq2.equals(""))
				throw new Exception("必须选择查询终止日期");
			con = dbf.getConnection();
			String table = "edu_exercise_config";
			// Groups by library name list and item type. cc sums itemcount, and c0 to c5 sum it
			// per difficulty 0 to 5, so any other difficulty counts only in cc.
			String sql = " select librarynamelist , itemtype , sum( itemcount) as cc , "
					+ "sum( case difficulty when 0  then   itemcount else 0 end ) as c0 ,"
					+ "sum( case difficulty when 1  then   itemcount else 0 end ) as c1 ,"
					+ "sum( case difficulty when 2  then   itemcount else 0 end ) as c2,"
					+ "sum( case difficulty when 3  then   itemcount else 0 end ) as c3 ,"
					+ "sum( case difficulty when 4  then   itemcount else 0 end ) as c4,"
					+ "sum( case difficulty when 5  then   itemcount else 0 end ) as c5 "
					+ "from edu_exercise_config where not(librarynamelist is null) and "
					+ "userid="
					+ userid
					+ " group by librarynamelist , itemtype "
					+ " order by librarynamelist ,  itemtype ";

			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Appending 23:59:59 to rq2 makes the end date cover that whole day. Quotes in both
			// dates are doubled.
			ds.retrieve(" firstdate>='" + rq1.replace("'", "''")
					+ "' and  firstdate<='" + rq2.replace("'", "''")
					+ " 23:59:59' ");
			ds.createAggregate(0, 0, "sum_cc", "cc");
			for (int i = 0; i < 6; i++) {
				ds.createAggregate(0, 0, "sum_c" + i, "c" + i);
			}
			ret.put("list", FF.dataStore2JSONArray(ds));
			// The totals are read from row 0 of the store after the aggregates are created.
			ret.put("sum_cc", ds.getInt(0, "sum_cc"));
			for (int i = 0; i < 6; i++) {
				ret.put("sum_c" + i, ds.getInt(0, "sum_c" + i));
			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Drops the view and removes the cached config, but leaves the config row and the per-exercise
	 * table. A later getNext sees the empty cache and rebuilds both through confirmViewExists.
	 */
	public JSONObject clear(JSONObject p) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONObject ret = new JSONObject("{success:true , message:''}");
		User user = User.getUserFromRequest(request);
		try {
			con = dbf.getConnection();
			int id = p.getInt("id", 0);
			// 删除缓冲中的exercise
			// 删除db中的view
			String viewName = getLibraryView(user.getId(), id);
			FF.SafeExecute(con, "drop view " + viewName);
			BDB db = new BDB();
			String key = EducUtil.getExerciseKey(id);
			db.delete(key);
			db.close();

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	
	
	/**
	 * Prints 100 offsets from the same formula getNext uses with a count of 100, each from 0 to
	 * 99.
	 */
	public static void main(String[] arg) {

		int totalCount = 100;
		for (int i = 0; i < 100; i++) {
			int ri = (int) Math.floor(Math.random() * totalCount);
			System.out.print(ri);
			System.out.print("  ");
		}
		System.out.println();
	}
}
