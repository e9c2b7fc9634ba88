/*
 * Runs a full-text search over a Lucene index kept under the application root, screens each hit
 * with per-table visibility rules and exposes one page of at most ten results through public
 * fields for a page to render. The constructor reads the search text and the paging cursors
 * ("first", "last", "gotowhere") from the request. It walks the ranked hits forward or backward
 * from a cursor, asking Varify whether the user may see each hit. Kept hits become rows of a
 * DataStore_2 whose data ends up in results. Varify uses selectInts for its parameterized lookups,
 * and GetURL builds the link for each forward-paged row.
 */
package dalnerio.fullsearch.jstl;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyDir;
import dalnerio.util.FF;

public class FullContentSearch {

	private User user;
	private HttpServletRequest request;

	/**
	 * Stays null if anything outside the inner search block throws, since the outer catch returns
	 * before this is assigned.
	 */
	public ArrayList results;
	/**
	 * Total Lucene hit count, including hits that Varify later hides.
	 */
	public int RowCount;
	public String key;
	/**
	 * Paging cursors are primary keys rather than offsets: on input they come from the request, on
	 * output they hold the keys of the page's first and last visible rows.
	 */
	public String First="";
	public String Last="";
	private int CountPerPage = 10;
	public Boolean isFirst = false;
	public Boolean isLast = false;
	/**
	 * Set as soon as any scanned hit fails Varify, so the page can tell the user some matches were
	 * hidden.
	 */
	public Boolean NotAllCanSee=false;

	public FullContentSearch(HttpServletRequest request) {
		this.request = request;
		this.user = User.getUserFromRequest(request);
		key = FF.GetStringFromRequest(request, "keys", "").trim();
		First = FF.GetStringFromRequest(request, "first", "").trim();
		Last = FF.GetStringFromRequest(request, "last", "").trim();
		String goWhere =FF.GetStringFromRequest(request, "gotowhere", "next").trim();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			int rc=0;

			// This query only gives ds its five columns (no, title, summary, indextype, url),
			// which the loops below fill per hit.
			String sql = "select  0  as no  , ''  as   title  , ''  as summary  , '' as  indextype  ,  ''  as url  from oa_unit   ";
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			// Scratch store passed to Varify, which replaces its select for each news permission
			// lookup.
			DataStore_2 tempds = DataStoreFactory.newDataStore();
			tempds.setConnection(con);

			if (key.length() > 0) {
				try {

					String indexdir = MyDir.GetRootPath()+File.separator+"全文检索";

					FF.MkDirs(indexdir);

					Searcher searcher = new IndexSearcher(indexdir);
					// The query targets the indexed "body" field; CJKAnalyzer splits CJK text into
					// overlapping bigrams so Chinese words match without spaces.
					Query query = QueryParser.parse(key, "body",	new CJKAnalyzer());
					Hits hits = searcher.search(query);
					int n = hits.length();

					RowCount = n;

					int start = 0;
					if (goWhere.equals("next") ) //向后翻页
					{
						//从上一页最后一条之后开始
						if ( !Last.equals("")   ) {
							// Linear scan for the previous page's last key; start becomes the hit
							// after it. If the key is not found, start ends at n and no rows are
							// added.
							for ( start = 0; start < n; start++) {
								Document doc = hits.doc(start);
								if (doc.get("primarykey").equals(Last)) {  //找到继续值了
									start++;
									break;
								}
							}
						}else
							start = 0 ;

						if (start ==0)
							isFirst = true;

						int i; 
						// Hits rejected by Varify don't count toward rc, so a page of ten rows may
						// cover more than ten hits.
						for ( i = start; i < n; i++) {
							Document doc = hits.doc(i);


							if (Varify( request, tempds,  doc, con
									, user)==false)
							{
								NotAllCanSee = true;
								continue;
							}


							rc = rc + 1;

							String pk = doc.get("primarykey");

							// If fewer than CountPerPage rows are kept, Last keeps the incoming
							// cursor value.
							if (rc == 1)  First = pk;
							if (rc == CountPerPage) Last = pk;


							// The backward loop visits hits in descending order and inserts at 0
							// instead, so both branches store rows in ascending hit order.
							int row = ds.insertRow(99999);
							// "no" is the hit's rank index in the full result list, not its
							// position on the page.
							ds.setValue(row, "no", i);
							ds.setValue(row, "indextype", doc.get("indextype"));
							ds.setValue(row, "title", doc.get("title"));
							ds.setValue(row, "summary", doc.get("summary"));
							ds.setValue(row, "url", GetURL(doc));

							if (rc==CountPerPage)
								break;
						}
						// isLast covers running off the end (i == n) and breaking on the final
						// hit; e.g. n = 25 and the tenth row found at i = 24.
						if (i==n)  isLast = true;
						if (i+1==n)  isLast = true;
					}
					else  //向前
					{

						//从当前页第一条之前开始
						if ( !First.equals("")   ) {
							// Finds the current page's first key and steps one hit before it. A
							// match at hit 0 gives -1, and a missing key leaves n; both are
							// clamped below.
							for ( start = 0; start < n; start++) {
								Document doc = hits.doc(start);

								if (doc.get("primarykey").equals(First)) {  //找到继续值了
									start--;
									break;
								}
							}
						}else
							start = 0 ;

						if (start < 0) start =0;
						if (start >= n) start = n-1;


						if (start == n-1)
							isFirst = true;

						int i;
						// Walking toward hit 0, the first kept row is the page's highest hit and
						// becomes Last, and the tenth becomes First.
						for ( i = start; i >= 0; i--) {
							Document doc = hits.doc(i);

							if (Varify( request, tempds,  doc, con
									, user) ==false) 
							{
								NotAllCanSee = true;
								continue;
							}



							rc = rc + 1;
							String pk = doc.get("primarykey");

							if (rc == 1)  Last = pk;
							if (rc == CountPerPage) First= pk;

							int row = ds.insertRow(0);
							ds.setValue(row, "no", i);
							ds.setValue(row, "indextype", doc.get("indextype"));
							ds.setValue(row, "title", doc.get("title"));
							ds.setValue(row, "summary", doc.get("summary"));

							if (rc==CountPerPage)
								break;
						}
						if (i<=0) isFirst=true;
						if (i<=1) isFirst=true;
					}
				} catch (Exception ex) {
				}

			}else
			{
				// Without search text no search runs and both paging flags are set so neither
				// navigation link is offered.
				isFirst = true;
				isLast = true;
			}

			results = ds.getData();

		} catch (Exception e) {
			return;
		}
		finally {
			// Runs on every path, including the early return, so the pooled connection is always
			// handed back.
			dbf.ReleaseConnection(con);
		}

	}





	/**
	 * Dispatches on the stored "tasktable" field, with "userid" as the owner. A missing or
	 * non-numeric userid throws, which ends the page at the inner catch with the rows gathered so
	 * far. Tables not listed below are visible to everyone.
	 */
	boolean Varify(HttpServletRequest request, DataStore_2 ds, Document doc, Connection con
			, User user ) {

		String table = doc.get("tasktable");
		doc.get("taskid");
		String s = doc.get("userid");
		int userid = new Integer( s);

		if (table.startsWith("oa_message_")    || table.equals("wise_mail_eml")   ) {
			if (userid == user.getId())
				return true;
			else
				return false;
		}

		// News is visible to users allowed to view all news, to its author, or when its subject id
		// exists in news_subject. A missing subject becomes "0", and an unparsable one denies
		// access.
		if (table.equals("news_news") || table.equals("news_critique")) {

			if (user.CanViewAllNews()) {
				return true;
			}

			if (userid == user.getId())
				return true;

			String subjectid = doc.get("subjectid");
			if (subjectid == null)
				subjectid = "0";

			long subjectNo;
			try {
				subjectNo = Long.parseLong(subjectid.trim());
			} catch (NumberFormatException nfe) {
				return false;
			}

			// subjectNo is a parsed long, so only digits reach this concatenated SQL.
			ds.setSelect(" select id from news_subject  where  id= " + subjectNo
					+ " ");
			ds.retrieve();

			if (ds.getRowCount() > 0)
				return true;
			else
				return false;
		}

		if (table.equals("oa_schedule")) {


			if ((userid == user.getId()) )
				return true;

			String isPublicToMaster = doc.get("ispublictomaster");
			if (isPublicToMaster == null) isPublicToMaster="";

			// "ispublic" must be stored on every schedule document; a null here throws.
			boolean ispublic =doc.get("ispublic").equals("1");
			boolean ispublictomaster = isPublicToMaster.equals("1");

			if (ispublictomaster  )
			{
				if (User.SomeoneIsMasterOfOtherOne(con, user.getId(), userid))
					return true;
			}
			if (ispublic )
			{
				String guid = doc.get("guid");
				if (guid==null)
					guid = "";

				// Requires exactly one coadjutant row for this guid and user.
				if (selectInts(con, " select id , user_id from oa_schedule_coadjutant where guid=? and user_id=?",
						new Object[] { guid, user.getId() }, new String[] { "user_id" }).size()==1)  return true;

				if (ispublictomaster   )
				{

					// With both flags set, the user may also see the schedule as master of any
					// coadjutant.
					ArrayList<int[]> rows = selectInts(con, " select id , user_id from oa_schedule_coadjutant where guid=?",
							new Object[] { guid }, new String[] { "user_id" });
					for (int i=0; i<rows.size(); i++)
					{
						if (User.SomeoneIsMasterOfOtherOne(con, user.getId(), rows.get(i)[0]))
							return true;
					}

					return false;
				}
			}

			return false;
		}




		if (table.equals("oa_schedule_run_log")    ) {


			if ((userid == user.getId()) )
				return true;

			String guid =   doc.get("guid");
			if (guid==null)
				guid = "";

			// Run logs take their public flags from the live schedule row with the same guid; zero
			// or several matching rows deny access.
			ArrayList<int[]> schedule = selectInts(con, "  select  is_public , is_public_tomaster from oa_schedule where guid=?",
					new Object[] { guid }, new String[] { "is_public", "is_public_tomaster" });

			if (schedule.size() != 1)
				return false;

			// Array positions follow the columns argument: [0] is is_public and [1] is
			// is_public_tomaster.
			boolean ispublic = schedule.get(0)[0]==1 ;
			boolean ispublictomaster = schedule.get(0)[1]==1 ;

			if (ispublictomaster  )
			{
				if (User.SomeoneIsMasterOfOtherOne(con, user.getId(), userid))
					return true;
			}
			if (ispublic )
			{
				if (guid==null)
					guid="";

				if (selectInts(con, " select id , user_id from oa_schedule_coadjutant where guid=? and user_id=?",
						new Object[] { guid, user.getId() }, new String[] { "user_id" }).size()==1)  return true;

				if (ispublictomaster   )
				{

					ArrayList<int[]> rows = selectInts(con, " select id , user_id from oa_schedule_coadjutant where guid=?",
							new Object[] { guid }, new String[] { "user_id" });
					for (int i=0; i<rows.size(); i++)
					{
						if (User.SomeoneIsMasterOfOtherOne(con, user.getId(), rows.get(i)[0]))
							return true;
					}

					return false;
				}
			}

			return false;
		}



		if (table.equals("oa_mylog")) {


			if ((userid == user.getId()) )
				return true;

			if (User.SomeoneIsMasterOfOtherOne(con, user.getId(), userid))
				return true;

			return false;
		}


		if (table.equals("oa_mywork")) {


			if ((userid == user.getId()) )
				return true;

			String flowid= doc.get("flowid");
			if (flowid==null) flowid="0"  ;

			int workid = 0;

			try {
				// An unparsable taskid leaves workid at 0 for RightVerify.
				workid = new Integer(doc.get("taskid"));
			}
			catch(Exception ef)
			{
			}

			if (FlowUtil.RightVerify(request, con,  user.getId(), workid , false,  ((User)user).getUnit()))
				return true;
			else
				return false;

		}


		if (table.equals("oa_mywork_process")) {

			if ((userid == user.getId()) )
				return true;

			String executorid    = doc.get("executorid");
			if (executorid==null) executorid="0";

			if (executorid.equals(String.valueOf(user.getId())))
				return true;

			String workid = doc.get("workid");
			if (workid==null) workid="0";

			// Unlike oa_mywork, a non-numeric workid throws here instead of defaulting.
			if (FlowUtil.RightVerify(request, con,  user.getId(), new Integer(workid) , false,  ((User)user).getUnit()))
				return true;
			else
				return false;
		}


		return true;


	}

	/**
	 * Binds params to the 1-based placeholders in order and reads each named column as an int per
	 * row; by JDBC rules SQL NULL reads as 0. SQLException is rethrown unchecked, and the
	 * statement and result set are closed in finally.
	 */
	private static ArrayList<int[]> selectInts(Connection con, String sql, Object[] params, String[] columns) {
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int p = 0; p < params.length; p++)
					ps.setObject(p + 1, params[p]);
				ResultSet rs = ps.executeQuery();
				try {
					ArrayList<int[]> rows = new ArrayList<int[]>();
					while (rs.next()) {
						int[] row = new int[columns.length];
						for (int c = 0; c < columns.length; c++)
							row[c] = rs.getInt(columns[c]);
						rows.add(row);
					}
					return rows;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a relative page link for each indexed table and returns an empty string for any other
	 * table. Critiques link to their parent news item through "newsid", and schedule run logs pass
	 * "runid" where plain schedules pass id=0.
	 */
	String GetURL(Document doc)
	{
		String id = doc.get("taskid");
		String table = doc.get("tasktable");

		if (table.startsWith("oa_message_")  ) {
			return "msgsearchbycontent.jsp?id=" + id;
		}



		if (table.equals("news_news"  ) ) {
			return "viewnews.jsp?newsid=" + id;
		}

		if (table.equals("news_critique"  ) ) {
			return "viewnews.jsp?newsid=" + doc.get("newsid");
		}


		if (  table.equals("oa_mylog")  ) {
			return "mylog_day_view.jsp?searchtype=fullsearch&fid=" + id ;
		}



		if (  table.equals("oa_schedule")  ) {
			return "schedule_view.jsp?id=0&guid=" + doc.get("guid") ;
		}

		if (  table.equals("oa_schedule_run_log")  ) {
			return "schedule_view.jsp?id=" + doc.get("runid") +"&guid=" + doc.get("guid") ;
		}

		if (  table.equals("wise_mail_eml")  ) {
			return "viewemail.jsp?accounts=" + doc.get("accounts_id") +"&mailbox=" + doc.get("mailbox_id") + "&id=" + id;
		}

		if (  table.equals("oa_mywork")  ) {
			return "flow_step.jsp?action=view&id=" + id
			+"&flow=" + doc.get("flowid");
		}

		if (  table.equals("oa_mywork_process")  ) {
			return  "flow_step.jsp?action=view&id="  + doc.get("workid")
			+"&flow=" + doc.get("flowid");
		}



		return "";
	}

}
