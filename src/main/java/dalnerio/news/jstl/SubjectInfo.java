/*
 * Builds, for one request, the HTML fragments and row data a subject page renders, and exposes
 * them as public fields. The main constructor reads request parameters and opens one connection,
 * which it releases in finally. It turns the subject's property config into a filter map that
 * feeds both the search panel and the news list query, then fills the group options, lists,
 * navigation, child subjects and grid layout. The static builders take caller-owned StringBuffers
 * and append to them, so the form inputs, the panel rows and the tip text for all properties end
 * up in three shared buffers.
 */
package dalnerio.news.jstl;

import IM.server.Server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class SubjectInfo {
	/**
	 * Two non-breaking-space entities used as padding around button labels and between tip
	 * entries.
	 */
	public static String space = "&nbsp;&nbsp;";
	/**
	 * True only when the user id is negative and the subject config has unloginunvisible equal to
	 * 1. When true, the constructor returns early, so the list, panel and child fields keep their
	 * initial values.
	 */
	public boolean subjectUnloginUnvisible = false;
	public String subjectTreeHTML = "";
	public String newsLisForSubjectHTML = "";
	public String navigateHTML = "";
	public HashMap subjectConfig;
	public String subjectRouteHTML = "";
	public String topOneNewsContent = "";
	public String customContent = "";
	public int rowCount = 0;
	/**
	 * Rows of enabled child subjects, each with a background string filled in by the constructor.
	 * It stays null if the constructor returns or throws before that step.
	 */
	public ArrayList subSubject;
	public String hotNewsHTML = "";
	/**
	 * These three buffers are filled in one pass by buildSearchPanelHTML: hidden inputs that carry
	 * filter values, the visible filter table, and the readable list of active conditions.
	 */
	public StringBuffer searchPanelHTML = new StringBuffer();
	public StringBuffer searchWhereTipHTML = new StringBuffer();
	public StringBuffer searchFormHTML = new StringBuffer();
	public String groupHTML = "";
	public String paramStyle = "";
	public String keys = "";
	public String which = "";
	public int SubjectID = 0;
	/**
	 * The constructor overwrites this with the request's page parameter, which defaults to 0, not
	 * 1.
	 */
	public int PageNo = 1;
	public String resizeImageScript = "";
	public String gridLayout = "";

	/**
	 * Takes the subject id from the subjectid parameter, defaulting to 0. It passes an empty group
	 * code and a null style, so the style is resolved from the subject config.
	 */
	public SubjectInfo(HttpServletRequest req) {
		this(req, FF.GetIntFromRequest(req, "subjectid", 0), "", null, true,
				false);
	};

	public SubjectInfo(HttpServletRequest req, int SubjectID, String groupCode,
			String style, boolean usedForSubject) {
		this(req, SubjectID, groupCode, style, usedForSubject, false);
	};

	/**
	 * Steps run in this order: parse request filters, load config and groups, run the
	 * anonymous-visibility check, build the search panel, optionally build lists, then load child
	 * subjects and the grid layout. Each later step depends on subjectConfig or propertys built
	 * earlier.
	 */
	public SubjectInfo(HttpServletRequest req, int SubjectID, String groupCode,
			String style, boolean usedForSubject, boolean onlySearchInfo) {
		User user = User.getUserFromRequest(req);
		Server.rebuildHomeURL(req);
		int unit = user.getUnit();
		DBF dbf = DBF.getInstance();
		// con starts as null so the finally block can pass whatever was obtained even when
		// getConnection throws.
		Connection con = null;
		try {

			con = dbf.getConnection();
			this.PageNo = FF.GetIntFromRequest(req, "page", 0);
			keys = FF.GetStringFromRequest(req, "keys", "");
			which = FF.GetStringFromRequest(req, "which", "");
			int group_id = FF.GetIntFromRequest(req, "groupid", 0);
			// The keyword tip is written first, so property conditions follow it. The ";"
			// separator is added only when a keyword exists.
			searchWhereTipHTML.append(encodeHTML(keys));
			if (keys.length() > 0)
				searchWhereTipHTML.append(";");
			paramStyle = FF.GetStringFromRequest(req, "viewstyle", "");

			// For each configured property this map holds the submitted value under its name, plus
			// $$typeof_name and $$operator_name entries. buildSearchPanelHTML reads only the plain
			// name keys, while the list builder receives the whole map.
			HashMap propertys = new HashMap();
			JSONArray ja = NewsUtil.getSubjectPropertyConfig(con, unit,
					SubjectID);
			for (int i = 0; i < ja.length(); i++) {

				JSONObject item = ja.getJSONObject(i);
				String name = item.getString("name", "");
				String type = item.getString("type", "");
				String editType = item.getString("edittype", "normal");
				String value = FF.GetStringFromRequest(req, "property_" + name,
						"");
				propertys.put("$$typeof_" + name, item.getString("type", ""));
				// Operator choice: select or radiobutton edit types match exactly with "=",
				// varchar and text columns use "like", and every other type is a range. Keep this
				// branch order in step with buildSearchPanelHTML.
				if (editType.equalsIgnoreCase("select")
						|| editType.equalsIgnoreCase("radiobutton")) {
					propertys.put("$$operator_" + name, "=");
				} else if (type.equalsIgnoreCase("varchar")
						|| type.equalsIgnoreCase("text")) {
					propertys.put("$$operator_" + name, "like");
				} else {
					propertys.put("$$operator_" + name, "range");
					String valueGT = FF.GetStringFromRequest(req, "property_"
							+ name + "_gt", "").trim();
					String valueLT = FF.GetStringFromRequest(req, "property_"
							+ name + "_lt", "").trim();
					// A range value is always "gt;lt", so it contains at least one ";". For
					// example, price_gt=10 with no price_lt gives "10;". buildSearchPanelHTML then
					// splits with a limit of 2 and gets ["10", ""].
					value = valueGT + ";" + valueLT;
				}
				propertys.put(name, value);
			}

			this.subjectConfig = SubjectInfoCache.getSubjectConfig(con,
					SubjectID);
			this.groupHTML = buildGropuHTMLForSubject(con, SubjectID, group_id);
			this.resizeImageScript = NewsView
					.buildResizeUploadImageResizeScript(con, SubjectID, 0);
			// Both conditions must hold: a negative user id and the config flag set to 1.
			this.subjectUnloginUnvisible = (user.getId() < 0)
					&& (1 == FF.getIntFromMap(this.subjectConfig,
							"unloginunvisible", 0));


			// Returning here skips everything below, but the finally block still releases the
			// connection.
			if (subjectUnloginUnvisible)
				return;

			buildSearchPanelHTML(req, con, unit, SubjectID, propertys,
					searchFormHTML, searchPanelHTML, searchWhereTipHTML);

			// Fallback label used when neither the keyword nor any property builder appended a
			// condition.
			if (searchWhereTipHTML.length() == 0)
				searchWhereTipHTML.append("全部");

			// With onlySearchPanel=1, the tree, route, top news, custom content and list fields
			// stay empty, but child subjects and the grid layout are still built below.
			if (1 != FF.GetIntFromRequest(req, "onlySearchPanel", 0)) {

				this.subjectTreeHTML = SubjectInfoCache.getSubjectSubTree(req,
						SubjectID + "");
				this.subjectRouteHTML = SubjectInfoCache.getSubjectPath(req,
						SubjectID + "");

				boolean showtopdetail = (1 == FF.getIntFromMap(subjectConfig,
						"showtopdetail", 0));
				if (showtopdetail && usedForSubject) {
					String where = "  subject_id = " + SubjectID;
					DataStore_2 ds = DataStoreFactory
							.newDataStore(
									con,
									"select * from news_news  where "
											+ where
											+ "   order by totop desc , totopdate desc ,lastmodifydate  desc  , readcount desc");
					// Only the first row of the ordered query is fetched: pinned news first, then
					// pin date, last modification and read count, all descending.
					ds.setOnceRetrieveCount(1);
					ds.retrieve();
					this.topOneNewsContent = ds.getString(0, "content");
				}
				this.customContent = SubjectInfoCache.getSubjectCustomContent(con,
						SubjectID);

				if (usedForSubject) {
					String hotStyle = FF.getStringFromMap(this.subjectConfig,
							"showhotwithstylename", "hot");
					this.hotNewsHTML = NewsUtil.BuildSubjectNewsListHTML(req,
							SubjectID + "", groupCode, hotStyle, null, null);
				}

				// Style precedence: the viewstyle request parameter, then the passed style, then
				// the config's showwithstylename when style is null. For example, with style null,
				// no viewstyle and a config value of "grid", paramStyle becomes "grid".
				if (style == null) {
					style = FF.getStringFromMap(this.subjectConfig,
							"showwithstylename", "");
					if (paramStyle.equals(""))
						paramStyle = style;
				} else {
					if (paramStyle.equals(""))
						paramStyle = style;
				}

				// moreRet is an out-map that the list builder fills with navigateHTML and
				// rowcount. Missing entries are normalised to "" for the HTML fields below.
				HashMap moreRet = new HashMap();
				String newListHTML = NewsUtil.BuildSubjectNewsListHTML(req,
						SubjectID + "", groupCode, paramStyle, propertys, moreRet);
				this.navigateHTML = (String) moreRet.get("navigateHTML");
				this.rowCount = FF.String2Int((String) moreRet.get("rowcount"));
				this.newsLisForSubjectHTML = newListHTML;
				if (this.navigateHTML == null)
					this.navigateHTML = "";

				if (this.newsLisForSubjectHTML == null)
					this.newsLisForSubjectHTML = "";
			}

			// The background column is selected as an empty placeholder so setValue can fill it
			// per row.
			DataStore_2 tds = DataStoreFactory
					.newDataStore(
							con,
							"select id , name ,'' as background from news_subject where disabled=0 and pid="
									+ SubjectID
									+ " order by showorder asc ");
			tds.retrieve();
			FF.log(tds.getSelect());
			String[] bgcolor = { "409da5", "4849a6", "cd432d", "da8515",
					"7d9f2a", "672c9b", "621354", "03417a", "008040" };
			int bi = 0;
			// Colours are assigned cyclically with i % 9, so the tenth child reuses the first
			// entry.
			for (int i = 0; i < tds.getRowCount(); i++) {
				bi = i % bgcolor.length;
				tds.setValue(i, "background", bgcolor[bi]);
			}
			this.subSubject = tds.getData();

			if (1 == FF.getIntFromMap(this.subjectConfig, "gridlayout", 0))
			{
				gridLayout = NewsHome.BuildMainBodyHTML(req, user, con, unit,
						SubjectID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds select options for the groups used by news in this subject's id list, without
	 * duplicates and ordered by parent then number. A blank option with value 0 always comes
	 * first. Only the row whose id equals groupid gets selected, so a groupid of 0 marks none.
	 */
	public static String buildGropuHTMLForSubject(Connection con,
			int SubjectID, int groupid) {
		String groupSQL = "select distinct b.id,b.name ,b.pid, b.no from news_news a , oa_mygroup b where  a.group_id=b.id and a.subject_id in ("
				+ NewsUtil.BuildSubjectIDList(con, SubjectID)
				+ ")  order by b.pid, b.no";
		DataStore_2 gds = DataStoreFactory.newDataStore(con, groupSQL);
		gds.retrieve();
		FF.log(gds.getSelectLastRetrieved());
		StringBuffer sb = new StringBuffer();
		sb.append("<option value='0'  " + "" + " > </option>");
		for (int i = 0; i < gds.getRowCount(); i++) {
			sb.append("<option value='"
					+ gds.getString(i, "id")
					+ "'  "
					+ (gds.getInt(i, "id") == groupid ? "selected" : "")
					+ " >" + gds.getString(i, "name") + "</option>");
		}
		return sb.toString();
	}

	/**
	 * For each property config item, this appends hidden inputs to searchFormHTML, a label row to
	 * searchPanelHTML and active conditions to searchWhereTipHTML through the matching builder.
	 * The edit type is checked before the data type, so a select on a numeric column is rendered
	 * as an enum.
	 */
	public static void buildSearchPanelHTML(HttpServletRequest req,
			Connection con, int unit, int subjectid, HashMap propertys,
			StringBuffer searchFormHTML, StringBuffer searchPanelHTML,
			StringBuffer searchWhereTipHTML) {

		JSONArray ja = NewsUtil
				.getSubjectPropertyConfig(con, unit, subjectid);
		for (int i = 0; i < ja.length(); i++) {

			JSONObject item = ja.getJSONObject(i);
			String name = item.getString("name", "");
			String propertyValue = propertys.containsKey(name) ? (String) propertys
					.get(name) : "";
			String type = item.getString("type", "");
			String editType = item.getString("edittype", "normal");
			if (editType.equals("select") || editType.equals("radiobutton"))
			{

				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "  name=property_" + name);
				searchFormHTML.append("  value=\"" + encodeHTML(propertyValue) + "\">");
				searchPanelHTML
						.append("<tr><td nowrap align='right'  class=property_where>"
								+ item.getString("label", "") + "：</td><td width=95%  class=property_where>");
				searchPanelHTML.append(buildPropertyEnumSearchHTML(req, con,
						item, unit, propertyValue, searchWhereTipHTML));
				searchPanelHTML.append("</td></tr>");
			} else if (type.equals("varchar") || type.equals("text"))
			{
				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "  name=property_" + name);
				searchFormHTML.append("  value=\"" + encodeHTML(propertyValue) + "\">");
				searchPanelHTML
						.append("<tr><td nowrap align='right'  class=property_where>"
								+ item.getString("label", "") + "：</td><td width=95%  class=property_where>");
				searchPanelHTML.append(buildPropertyStringSearchHTML(req, con,
						item, propertyValue, searchWhereTipHTML));
				searchPanelHTML.append("</td></tr>");
			} else if (type.equalsIgnoreCase("datetime"))
			{
				// Range values carry two hidden fields, name_gt and name_lt. vr[1] exists because
				// the constructor always stores a ";" for range properties.
				String[] vr = propertyValue.split(";", 2);
				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "_gt" + "  name=property_" + name + "_gt");
				searchFormHTML.append("  value=\"" + encodeHTML(vr[0]) + "\">");
				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "_lt" + "  name=property_" + name + "_lt");
				searchFormHTML.append("  value=\"" + encodeHTML(vr[1]) + "\">");
				searchPanelHTML
						.append("<tr><td nowrap align='right'  class=property_where>"
								+ item.getString("label", "") + "：</td><td width=95%  class=property_where>");
				searchPanelHTML.append(buildPropertyDatetimeSearchHTML(req,
						con, item, vr[0], vr[1], searchWhereTipHTML));
				searchPanelHTML.append("</td></tr>");
			} else
			{

				// Other non-text, non-datetime types are treated as numeric ranges with the same
				// two hidden fields.
				String[] vr = propertyValue.split(";", 2);
				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "_gt" + "  name=property_" + name + "_gt");
				searchFormHTML.append("  value=\"" + encodeHTML(vr[0]) + "\">");
				searchFormHTML.append("<input type='hidden' id=property_"
						+ name + "_lt" + "  name=property_" + name + "_lt");
				searchFormHTML.append("  value=\"" + encodeHTML(vr[1]) + "\">");
				searchPanelHTML
						.append("<tr><td nowrap align='right'  class=property_where>"
								+ item.getString("label", "") + "：</td><td width=95%  class=property_where>");
				searchPanelHTML.append(buildPropertyNumericSearchHTML(req, con,
						item, vr[0], vr[1], searchWhereTipHTML));
				searchPanelHTML.append("</td></tr>");
			}
		}
		// The table wrapper is added only when at least one row was written, so callers can test
		// for an empty panel by its length.
		if (searchPanelHTML.length() > 0) {
			searchPanelHTML
					.insert(
							0,
							"<table border=0 cellspacing=2 width='100%'><tr><td colspan=2  class='property_where_top_band property_where'>筛选条件：</td></tr>");
			searchPanelHTML.append("</table>");
		}
	}

	/**
	 * Renders one clickable block per choice. The "全部" block comes first and is selected when
	 * selectedValue is empty. Clicking a block writes its value into the hidden property_name
	 * field and submits frmSearch. The selected block gets property_selected, has no onclick and
	 * adds "label：text" to the tip.
	 */
	public static String buildPropertyEnumSearchHTML(HttpServletRequest req,
			Connection con, JSONObject item, int unit, String selectedValue,
			StringBuffer searchWhereTipHTML) {
		StringBuffer sb = new StringBuffer(1024);
		String name = item.getString("name", "");
		String label = item.getString("label", "");
		String editType = item.getString("edittype", "normal");
		if (editType.equals("radiobutton") || editType.equals("select")) {
			boolean selected = "".equals(selectedValue);
			String script = " onclick=\"$E('property_" + name
					+ "').value='';  $E('frmSearch').submit(); \" ";
			String cssClass = "property_normal  asbutton";
			if (selected) {
				cssClass = "property_selected";
				script = "";
			}

			sb.append("<div class= '" + cssClass + "' " + script
					+ " ><table border=0 cellspacing=0 cellpadding=0 ><tr><td nowrap height=16>" + space
					+ "全部" + space + "</td></tr></table></div>");
			String editstyle = item.getString("editstyle", "");
			try {
				LinkedHashMap map = new LinkedHashMap();
				// getDDLBMap fills a LinkedHashMap with value-to-label pairs, so buttons appear in
				// insertion order. An exception here leaves the blocks built so far and returns
				// them.
				LoadFlowFormConfig.getDDLBMap(req, unit, editstyle, map, null);
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String dv = (String) it.next();
					String sv = (String) map.get(dv);
					selected = dv.equals(selectedValue);
					script = " onclick=\"$E('property_" + name + "').value='"
							+ dv + "';  $E('frmSearch').submit(); \" ";
					cssClass = "property_normal  asbutton";
					if (selected) {
						cssClass = "property_selected";
						searchWhereTipHTML.append(label
								+ "：<span class=property_where_key_tip>" + sv
								+ "</span>" + space);
						script = "";
					}

					sb.append("<div   class= '" + cssClass + "' " + script
							+ "  ><table border=0  cellspacing=0 cellpadding=0><tr><td nowrap height=16>" + space);
					sb.append(sv + space + "</td></tr></table></div>");
				}
			} catch (Exception e) {
			}
		}

		return sb.toString();
	}

	/**
	 * Renders a text box that copies its value into the hidden field on change and submits the
	 * form on Enter (keyCode 13). A non-empty value adds "label包含value" to the tip.
	 */
	public static String buildPropertyStringSearchHTML(HttpServletRequest req,
			Connection con, JSONObject item, String selectedValue,
			StringBuffer searchWhereTipHTML) {
		StringBuffer sb = new StringBuffer(1024);
		String name = item.getString("name", "");
		String label = item.getString("label", "");
		String script =

		"  onchange=\" $E('property_" + name
				+ "').value=this.value;\"   onkeyup=\" if( event.keyCode==13) {  $E('property_"
				+ name + "').value=this.value;  $E('frmSearch').submit(); }\" ";
		String cssClass = "property_normalkey";
		sb.append("<input  type='text'   title='包含' class= '" + cssClass
				+ "' " + script + "  value='" + FF.Escape(selectedValue)
				+ "' >");
		if (selectedValue.length() > 0) {
			searchWhereTipHTML.append(label
					+ "包含<span class=property_where_key_tip>" + encodeHTML(selectedValue)
					+ "</span>" + space);
		}
		return sb.toString();
	}

	/**
	 * Renders two read-only date boxes. Each has a calendar icon that calls setday and a clear
	 * icon that empties the box and fires its onchange, which copies the value to the hidden field
	 * and submits.
	 */
	public static String buildPropertyDatetimeSearchHTML(
			HttpServletRequest req, Connection con, JSONObject item,
			String gt, String lt, StringBuffer searchWhereTipHTML) {
		StringBuffer sb = new StringBuffer(1024);
		String name = item.getString("name", "");
		String label = item.getString("label", "");
		String script1 = " onchange =\"   $E('property_" + name
				+ "_gt').value=this.value;  $E('frmSearch').submit();  \" ";
		String script2 = " onchange =\"   $E('property_" + name
				+ "_lt').value=this.value;  $E('frmSearch').submit();  \" ";

		sb.append("<input  type='text'  title='大于等于'  readonly id=news_property_"
				+ name
				+ "_gt size=10 class='property_datetimekey' "
				+ script1 + "  value='" + FF.Escape(gt) + "' >");
		sb
				.append("<img src='image/calendar18.gif' width='18' height='18' align='absmiddle' class='asbutton'   title='选择日期' ");
		sb
				.append(" onClick=\"setday(this,document.getElementById('news_property_"
						+ name + "_gt')); \">");

		sb
				.append("<img src='image/earse_grey.gif'  align='absmiddle' class='asbutton'   title='清除日期' ");
		sb
				.append(" onClick=\"$E('news_property_"
						+ name
						+ "_gt').value='' ;$E('news_property_"
						+ name
						+ "_gt').onchange(); \">");

		// This markup closes the caller's value cell and opens a new table row, so the "to" box
		// sits on its own line. It relies on buildSearchPanelHTML wrapping the result in a td and
		// closing it with "</td></tr>".
		sb.append("</td></tr><tr><td nowrap align='right'  class=property_where>");
		sb.append("&nbsp;到：</td><td>");

		sb
				.append("<input  type='text'   title='小于等于' readonly  id=news_property_"
						+ name
						+ "_lt size=10 class='property_datetimekey' "
						+ script2 + "  value='" + FF.Escape(lt) + "' >");
		sb
				.append("<img src='image/calendar18.gif' width='18' height='18' align='absmiddle' class='asbutton'  title='选择日期'  ");
		sb
				.append(" onClick=\"setday(this,document.getElementById('news_property_"
						+ name + "_lt')); \">");

		sb
				.append("<img src='image/earse_grey.gif'  align='absmiddle' class='asbutton'   title='清除日期' ");
		sb
				.append(" onClick=\"$E('news_property_"
						+ name
						+ "_lt').value='' ; $E('news_property_"
						+ name
						+ "_lt').onchange()\">");

		// The label is written once when either bound is set, then each non-empty bound follows.
		// For example, gt="a" and lt="" give "label&gt;=<span…>a</span>".
		if ((gt.length() + lt.length()) > 0)
			searchWhereTipHTML.append(label);
		if (gt.length() > 0)
			searchWhereTipHTML.append("&gt;=<span class=property_where_key_tip>"
					+ encodeHTML(gt) + "</span>" + space);
		if (lt.length() > 0)
			searchWhereTipHTML.append("&lt;=<span class=property_where_key_tip>"
					+ encodeHTML(lt) + "</span>" + space);

		return sb.toString();
	}

	/**
	 * Renders editable lower and upper bound boxes laid out like the datetime version.
	 * KeyDownFilterLong runs on each key press, and Enter copies the value to the hidden field and
	 * submits.
	 */
	public static String buildPropertyNumericSearchHTML(HttpServletRequest req,
			Connection con, JSONObject item, String gt, String lt,
			StringBuffer searchWhereTipHTML) {
		StringBuffer sb = new StringBuffer(1024);
		String name = item.getString("name", "");
		String label = item.getString("label", "");
		String script1 = " onkeydown='KeyDownFilterLong();'  onchange=\" $E('property_" + name
				+ "_gt').value=this.value;\"  onkeyup=\" if( event.keyCode==13) {  $E('property_"
				+ name
				+ "_gt').value=this.value;  $E('frmSearch').submit(); } \" ";
		String script2 = " onkeydown='KeyDownFilterLong();'  onchange=\" $E('property_" + name
				+ "_lt').value=this.value;\" onkeyup=\" if( event.keyCode==13) {  $E('property_"
				+ name
				+ "_lt').value=this.value;  $E('frmSearch').submit();  }\" ";

		sb.append("<input  type='text'   title='大于等于'  class='property_numberkey' "
				+ script1 + "  value='" + FF.Escape(gt) + "' >");
		sb.append("</td></tr><tr><td nowrap align='right'  class=property_where>");
		sb.append("&nbsp;到：</td><td>");
		sb
				.append("<input  type='text'   title='小于等于' class='property_numberkey' "
						+ script2 + "  value='" + FF.Escape(lt) + "' >");
		// Tip rules match the datetime builder: gt="10" and lt="20" give the label followed by
		// "&gt;=10" and "&lt;=20" spans.
		if ((gt.length() + lt.length()) > 0)
			searchWhereTipHTML.append(label);
		if (gt.length() > 0)
			searchWhereTipHTML.append("&gt;=<span class=property_where_key_tip>"
					+ encodeHTML(gt) + "</span>" + space);
		if (lt.length() > 0)
			searchWhereTipHTML.append("&lt;=<span class=property_where_key_tip>"
					+ encodeHTML(lt) + "</span>" + space);

		return sb.toString();
	}

	/**
	 * Null becomes "". Only & < > " and ' are replaced, so "a<b" becomes "a&lt;b" and all other
	 * characters pass through.
	 */
	private static String encodeHTML(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
