/*
 * Loads one news record, chosen by the request id and limited to the user's unit, for a view or
 * edit page, and precomputes HTML fragments as public fields: subject tree options, topic options
 * and custom property editors. The constructor does all the work on one borrowed connection. When
 * no row matches, it builds a new record with defaults and editing allowed; otherwise it asks
 * NewsUtil for edit rights and may stop early with errorInfo set. Static builders render the
 * subject tree recursively and choose property widgets from each property's type and edittype
 * config.
 */
package dalnerio.news.mobile;

import System.WiseScript;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.ToString;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.news.jstl.SubjectInfoCache;
import dalnerio.util.DBFunction;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class NewsInfo {
    private User user;

    private HttpServletRequest request;

    /**
     * Row map of the loaded or new record, plus content_old and answer_old, which keep the
     * unescaped text.
     */
    public	 HashMap Info;
	public int ID ;
	/**
	 * Holds a full option list, a single option, or placeholder text while delayLoadSubjectHTML is
	 * true.
	 */
	public String subjectHTML;

	public boolean disableDelayLoad = false;

	public boolean delayLoadSubjectHTML = true;
	
	public String topicHTML;

	public String otherInfoHTML;

	public String authorName;

	public String subjectPath;

	public ArrayList subjectKeys = new ArrayList();


	public String newsPropertyEditHTML = "";

	public int latestSubjectId = 0;

	public boolean isRSS = false;

	public String rssLink = "";

	public	boolean isprivateCanEdit = true;
	
	public boolean canEdit = false;

	public String errorInfo = "";

	public int  isGoods = 0;
	
	public int flowid = 0;
	
	public boolean isQAMode = false;
	
	public HashMap subjectConfig ;

	
	public NewsInfo(HttpServletRequest req) {
		// Uses needEscape false and action "view", so content is left unescaped and no
		// property-edit HTML is built.
		this(req, false, "view");
	}
	public NewsInfo(HttpServletRequest req, boolean needEscape,
			String action) {
        request = req;
        user = User.getUserFromRequest(req);


        this.ID = FF.GetIntFromRequest(req, "id", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			// The last subject this user used is read from the per-user config key
			// userId\last_subject.
			latestSubjectId = FF.String2Int(WiseScript.GetScript(con,
					"wise_config", user.getId() + "\\last_subject"));

			int paramSubjectId = FF.GetIntFromRequest(req, "subjectid",
					0);
			int subjectid = paramSubjectId;
			int unit = user.getUnit();

			// Because the query is limited to the user's unit, an id from another unit finds no
			// row and takes the new-record branch.
			String sql = "select  *   from news_news  where  id="
					+ String.valueOf(ID)
					+ "  and unit= " + unit;
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
			ds.retrieve();

			// Columns whose uniform data type is 4 report an empty string instead of null.
			for (int i = 0; i < ds.getColumnCount(); i++) {
				if (ds.getColumnProperty(i).getUniformDataType() == 4) {
					ds.getColumnProperty(i)
							.setValueInsteadOfNull("");

				}
			}

			

			// No matching row: a fresh record is built in memory, and flowid comes from the
			// requested subject.
			if (ds.getRowCount() == 0) {
				flowid = FF.GetIntFromSQL(con,
						"select flowid from news_subject where id="
								+ paramSubjectId);
				this.canEdit = true;
				ds.insertRow(0);

				ds.setValue(0, "autotitle", 1.0);
				// The request's subjectid wins when positive. Otherwise latestSubjectId is used,
				// unless that subject belongs to a course, which gives 0. Example: param 0, latest
				// 12, no course: the subject is 12.
				ds.setValue(0, "subject_id",paramSubjectId > 0 ? paramSubjectId
								: ((NewsUtil.getCourseId(con,
										latestSubjectId) > 0) ? 0
										: latestSubjectId));

				int sid = ds.getInt(0, "subject_id");
				// New items go after the subject's current maximum, e.g. a max of 40 gives 50.
				ds.setValue(0, "displayorder", FF.GetIntFromSQL(con,
						"select max(displayorder) from news_news where subject_id="
								+ sid) + 10);
				ds.setValue(0, "autopop", 0.0);
				ds.setValue(0, "automove", 0.0);

				ds.setValue(0, "popwidth", 300.0);
				ds.setValue(0, "popheight", 30.0);
				ds.setValue(0, "popleft", 300.0);
				ds.setValue(0, "popwidth", 200.0);
				ds.setValue(0, "persistdate", FF.NextDay(new Date(), 1));

				ds.setValue(0, "locked", 0.0);
				ds.setValue(0, "assessor_id", 0.0);
				ds.setValue(0, "revert_", 0.0);
				
				ds.setValue(0, "critiqueanonymous", 0.0);
				ds.setValue(0, "researchanonymous", 0.0);
				
				ds.setValue(0, "workid", 0.0);
				ds.setValue(0, "isprivate", 0.0);
				ds.setValue(0, "isprivate0", 0.0);
				isprivateCanEdit = true;

				subjectid = ds.getInt(0, "subject_id");

				this.subjectConfig = SubjectInfoCache 
				           .getSubjectConfig(con, subjectid);
				this.isQAMode = false;
			} else {
				subjectid = ds.getInt(0, "subject_id");
				flowid = ds.getInt(0,"flowid");
				this.subjectConfig = SubjectInfoCache 
				            .getSubjectConfig(con, subjectid);
				
				this.isQAMode = FF.getIntFromMap(this.subjectConfig, "qamode", 0)==1;
				
				HashMap moreRet =new HashMap();
				// canEditNews puts its reason into moreRet; on refusal the "error" entry becomes
				// errorInfo.
				this.canEdit = NewsUtil.canEditNews(req, con, subjectid,
						user.getId(), ds, moreRet);
				if (!this.canEdit) {
					// Refusal only stops loading when the item is not in a flow. The early return
					// leaves Info, subjectHTML and topicHTML unset, while finally still releases
					// the connection.
					if (flowid==0)
					{
						this.errorInfo=moreRet.get("error").toString();		
						return;
					}						
				}
				// The owner may always edit privacy; anyone else only while isprivate0 is 0.
				isprivateCanEdit = user.getId() == ds.getInt(0, "user_id")? true
						: ds.getInt(0, "isprivate0") == 0;
				
				FF.log(ds.getInt(0, "user_id") + "    " + ds.getInt(0,
						"isprivate0"));
			}

			isRSS = (ds.getInt(0, "isrss") == 1);
			this.rssLink = ds.getString(0, "rsslink");

			this.Info = (HashMap)ds.getSafeData().get(0);

			String s = (String) this.Info.get("content");
			this.Info.put("content_old", s);
			// Escaping happens only after the raw text is saved as content_old, so both forms stay
			// available.
			if (needEscape) {
				String content = Escape.escape(s);
				this.Info.put("content", content);
			}
			
			s = (String) this.Info.get("answer");
			this.Info.put("answer_old", s);
			if (needEscape) {
				String content = Escape
						.escape(s );				
				this.Info.put("answer", content);
			}

			

			// This local lookup shadows the subjectConfig field with the same subject's config.
			HashMap subjectConfig = SubjectInfoCache
				     .getSubjectConfig(con, subjectid);
			String defaultkeys = FF.getStringFromMap(subjectConfig,
					"defaultkeys", "");
			// Splits on whitespace, '|' or the full-width space, and skips empty pieces. Example:
			// " news|sport" gives ["", "news", "sport"], which keeps news and sport.
			String[] keys = defaultkeys.split("[\\s||　]+");
			for (int i = 0; i < keys.length; i++) {
				if (!keys[i].trim().equals("")) {
					subjectKeys.add(keys[i]);
				}
			}

			this.isGoods = FF.getIntFromMap(subjectConfig, "goods", 0);
			// An explicit subject yields just that one option, and the full tree is left for later
			// loading.
			if (paramSubjectId > 0) {
				this.delayLoadSubjectHTML = true;
				this.subjectHTML = "<option value='" + paramSubjectId + "'>"
						+ NewsUtil.SubjectID2Name(con, paramSubjectId)
						+ "</option>";
			} else {
				if (this.disableDelayLoad) {
					this.delayLoadSubjectHTML = false;
					this.subjectHTML = BuildSubjectHTML(con, latestSubjectId,
							user.getUnit(), false, user.getId());
				} else {
					this.delayLoadSubjectHTML = true;
					this.subjectHTML = "正在加载栏目树";
				}
			}
			
			// The current subject's own option is appended when it belongs to a course or differs
			// from a positive requested subject, so the record's subject always appears in the
			// list.
			if (NewsUtil.getCourseId(con, subjectid) > 0
					|| (subjectid > 0 && (subjectid != paramSubjectId &&paramSubjectId > 0)))
			{
				this.delayLoadSubjectHTML = true;
				this.subjectHTML += "<option value='" + subjectid + "'>"
						+ NewsUtil.SubjectID2Name(con, subjectid) + "</option>";
			}

			this.topicHTML = BuildTopicHTML(con, user);

			// Property editors are built only for action "edit"; otherwise newsPropertyEditHTML
			// stays empty.
			if (action.equals("edit"))				
				this.newsPropertyEditHTML = getNewsPropertyEditHTML(req, con,
						unit, this.ID, subjectid, true);						
					

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Returns the name only when exactly one row matches, otherwise an empty string.
	 */
	public String GetUserName(Connection con, int id) {
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con, "select name from news_user where id="
						+ String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getString(0, "name");
		}

		return "";
	}

	public static String BuildSubjectHTML(Connection con, int selectedSubject,
			int unit, boolean needRightVerify, int userid) {
		// Delegates with all=false, so only the filtered subject set is listed.
		return BuildSubjectHTML(con, selectedSubject, unit, false,
				needRightVerify, userid);
	}
	
	public static String BuildSubjectHTML(Connection con, int selectedSubject,
			int unit, boolean all, boolean needRightVerify, int userid) {
		// Starts the recursion at the root (pid 0) with a non-breaking-space prefix and exceptID
		// -1.
		return BuildSubjectHTML(con, 0, 0, "&nbsp;", -1, selectedSubject, unit,
				all, needRightVerify, userid);
	}

	/**
	 * Emits one option per child of pid and then recurses into that child, so every level runs its
	 * own query.
	 */
	private static String BuildSubjectHTML(Connection con, int pid, int level,
			String preLine, int exceptID, int selectedSubject, int unit,
			boolean all, boolean needRightVerify, int userid) {

		// Unless all is set, only enabled, shown, non-redirecting, non-integrated subjects of
		// category subject are listed.
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select   id, name , integrate_third  from news_subject  where "
						+ (all ? ""
								: ("category ='subject' and  "
										+ DBFunction.dbf_isnull(con) + "( sendredirect ,'-')  in ( '', '-')"
										+ " and  integrate_third=0 and showorder>0 and disabled=0  and "))

								+ "  id<>" + exceptID + "   and pid=" + pid
								+ "  and  unit=" + unit
								+ " order by showorder asc");

		FF.log(ds.getSelect());
		ds.retrieve();

		int n = ds.getRowCount();
		if (n == 0)
			return "";

		StringBuffer html = new StringBuffer(1024);
		boolean b = true;
		for (int i = 0; i < n; i++) {
			int id = ds.getInt(i, "id");

			// The last sibling gets └ and a blank continuation, while the others get ├ and │, so
			// vertical lines stop under the last child. Example: roots A (with child C) and B
			// render as ├A, │└C, └B.
			String line = "├&nbsp;";
			String subLine = "│&nbsp;";

			if (i == (n - 1)) {
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}

			b = true;
			// With verification on, a subject the user cannot write to keeps its row but gets an
			// empty value and a [无权限] suffix.
			if (needRightVerify) {
				b = id == selectedSubject;
				if (!b)
				    b = ds.getInt(i, "integrate_third")==0;
				 
				if (b) {
					b = NewsUtil.canWriteNewsInSubject(con, id, userid);
				}
			}

			String selected = (id == selectedSubject) ? " selected " : "";

			html.append("<option  " + selected + " value=\""
					+ (b ? (id + "") : "") + "\">" + preLine + line
					+ FixLengthString(ds.getString(i, "name"), 18)
					+ (b ? "" : "[无权限]") + "</option>\n");

			html.append(BuildSubjectHTML(con, id, level + 1, preLine
					+ subLine, exceptID, selectedSubject, unit, all,
					needRightVerify, userid));
		}

		return html.toString();
	}

	public static String FixLengthString(String s, int n) {
		// Pads with FF.HTMLSpace(n - length), e.g. 14 for a four-character name when n=18.
		String ret = s + FF.HTMLSpace(n - s.length());
		return ret;
	}

	public String BuildTopicHTML(Connection con, User user) {
		String sql = "select * from news_topic  where     "
				+ dalnerio.news.jstl.NewsHome.GetTopicRightWhere(user);
		DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);
		ds.retrieve();

		StringBuffer html = new StringBuffer(1024);

		int ll = 18;
		// The first option has value 0 and only padding, which allows "no topic"; the listed
		// topics are filtered by the user's topic rights.
		html.append("<option value=\"0\">" + FF.HTMLSpace(ll)
				+ "</option>\n");
		for (int i = 0; i < ds.getRowCount(); i++) {
			int id = ds.getInt(i, "id");
			html.append("<option value=\"" + id + "\">"
					+ FixLengthString(ds.getString(i, "name"), ll)
					+ "</option>\n");
		}

		return html.toString();
	}

	public static String getNewsPropertyEditHTML(HttpServletRequest req,
			Connection con, int unit, int newsid, int subjectid,
			boolean editable) {
		// Each entry of the subject's property config yields one table row labelled by its label.
		JSONArray ja = NewsUtil.getSubjectPropertyConfig(con, unit,
				subjectid);

		StringBuffer sb = new StringBuffer(1024);

		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select * from news_property where news_id=" + newsid);
		ds.retrieve();

		for (int i = 0; i < ja.length(); i++) {
			JSONObject item = ja.getJSONObject(i);
			String name = item.getString("name", "");
			String type = item.getString("type", "");

			// The stored value is read from the column named after the type plus "_", e.g. type
			// "int" reads "int_". No matching row leaves v null.
			int fr = ds.find(" propertyname==\"" + name + "\"", 0, 99999);

			Object v = null;
			if (fr >= 0) {
				v = ds.getValue(fr, type + "_");
			}

			sb.append("<tr id=newsPropertyTR><td class=col15  nowrap align='right'>"
					+ item.getString("label", "") + "：</td><td class=col85>");

			sb
					.append(buildPropertyEditHTML(req, con, item, v, unit,
							editable));

			sb.append("</td></tr>");
		}

		// The table wrapper is added only when at least one row was produced; otherwise the result
		// is empty.
		if (sb.length() > 0) {
			sb
					.insert(0,
							"<TABLE width= 100%  cellSpacing=0 cellPadding=0   border=0  > ");
			sb.append("</table>");
		}

		return sb.toString();
	}

	public static String buildPropertyEditHTML(HttpServletRequest req,
			Connection con, JSONObject item, Object value, int unit,
			boolean editable) {
		StringBuffer sb = new StringBuffer(1024);

		String name = item.getString("name", "");
		String type = item.getString("type", "varchar");
		String svalue = "";

		try {
			if (value != null) {
				if (type.equals("varchar"))
					svalue = value.toString();
				if (type.startsWith("decimal")) {
					// A type such as "decimal2" gives scale 2 from the text after "decimal", so
					// 3.14159 is formatted with two decimals.
					int scale = FF.String2Int(type.substring(7));
					double d = (Double) ObjectTool.ChangeType(value,
							"java.lang.Double");
					svalue = ToString.double2String(d, false, scale);
				}
				if (type.equals("int"))
					svalue = value.toString();
				if (type.equals("datetime"))
					svalue = FF.Get_yyyyMMdd_Date(value);
				if (type.equals("text"))
					svalue = value.toString();
			}
		} catch (Exception e) {
		}

		String editType = item.getString("edittype", "normal");
		// Plain inputs are 50 wide, 30 for decimals and 12 for ints. Datetime is left to the
		// branch below.
		if (editType.equals("normal") && !type.equals("datetime")) {
			int size = 50;
			if (type.startsWith("decimal"))
				size = 30;
			if (type.equals("int"))
				size = 12;

			sb
					.append("<input  type='text'  "
							+ (editable ? "" : " readonly disabled ")
							+ " size=")
					.append(size)
					.append(
							"  class='news_property flatbox'  id=news_property_"
									+ name);
			sb.append("  value='").append(encodeAttribute(svalue)).append("'  ");
			if (type.equals("int") || type.startsWith("decimal"))
				sb.append("   onkeydown='KeyDownFilterLong();' ");
			sb.append(">");
		}
		if (editType.equals("radiobutton")) {
			String editstyle = item.getString("editstyle", "");
			sb
					.append("<fieldset  style='width:100%; padding :3px;'><legend style='color:black;'>请选择：</legend>");

			try {
				LinkedHashMap map = new LinkedHashMap();
				// Choices come from the DDLB map named by editstyle, in insertion order; the radio
				// whose key equals svalue is checked.
				LoadFlowFormConfig.getDDLBMap(req, unit, editstyle, map, null);

				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String dv = (String) it.next();
					String selected = dv.equals(svalue) ? " checked " : "";

					sb.append("<div style='float:left'  style='width:10px;'>"
							+ "<table border=0><tr><td><input type='radio'  "
							+ (editable ? "" : " readonly disabled ")
							+ "  class='news_property'  name= news_property_"
									+ name + "   id=news_property_" + name);
					sb.append("  value=\"" + dv + "\"  " + selected
							+ "></td><td nowrap width=99%>");
					sb.append((String) map.get(dv)).append(
							"</td></tr></table></div>");

				}
				sb.append("</fieldset>");
			} catch (Exception ex) {
			}
		}
		if (editType.equals("select")) {
			String editstyle = item.getString("editstyle", "");
			try {
				LinkedHashMap map = new LinkedHashMap();
				LoadFlowFormConfig.getDDLBMap(req, unit, editstyle, map, null);

				sb.append("<select  "
						+ (editable ? "" : " disabled ")
						+ "   class='news_property'  id=news_property_" + name
						+ ">");

				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String dv = (String) it.next();
					String selected = dv.equals(svalue) ? " selected " : "";

					sb.append("<option " + selected + "  value=\"" + dv + "\">").append(
							(String) map.get(dv)).append("</option>");
				}
				sb.append("</select>");
			} catch (Exception ex) {
			}
		}
		// Datetime fields always get a read-only text box, plus a calendar picker image when
		// editable, whatever their edittype.
		if (type.equals("datetime")) {
			sb.append(
					"<input "
							+ (editable ? "" : " readonly ")
							+ " type='text'    size=10  readonly class='news_property flatbox'  id=news_property_")
					.append(name);
			sb.append("  value='").append(encodeAttribute(svalue)).append("'>");
			if (editable) {
				sb
						.append("<img src='image/calendar18.gif' width='18' height='18' align='absmiddle' class='asbutton'  ");
				sb.append(" onClick=\"setday(this,document.getElementById('"
						+ "news_property_" + name + "'));\">");
			}
		}

		return sb.toString();
	}

	/**
	 * Escapes the five HTML-special characters so values fit inside quoted attributes, e.g. a'b
	 * becomes a&#39;b; null gives an empty string.
	 */
	private static String encodeAttribute(String s) {
		if (s == null)
			return "";
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"')
				out.append("&quot;");
			else if (c == '\'')
				out.append("&#39;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
