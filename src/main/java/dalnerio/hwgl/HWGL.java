/*
 * Static handlers that read and update hq_hw_hyap_kzcx rows for the logged-in user and return
 * JSON. Each handler sets UTF-8, takes the user id from the request, borrows a connection and
 * releases it in finally. Rows are filtered on whether the zrr or the jcr column holds the user
 * id; where an action parameter exists, it chooses which. Errors are logged and leave a partly
 * filled or ok=false result instead of propagating.
 */
package dalnerio.hwgl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;

import org.json.JSONObject;

import dalnerio.User;
import dalnerio.util.FF;

public class HWGL
{

	/**
	 * Any failure here is swallowed, and the calling handler carries on.
	 */
	public static void setCharacterEncoding(HttpServletRequest req,
			HttpServletResponse res)
	{
		try
		{
			req.setCharacterEncoding("UTF-8");
			FF.setResponseContentType(res);
		}
		catch (Exception e)
		{
		}
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getHWKZD(HttpServletRequest req,
			HttpServletResponse res)
	{
		setCharacterEncoding(req, res);

		JSONObject ret = new JSONObject();

		User user = User.getUserFromRequest(req);
		int userid = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// Only rows whose yqwcsj is not before today's Get_yyyyMMdd_Date string are listed.
			// The empty s_yqwcsj column is a slot filled in with the formatted yqwcsj below.
			String sql = "select '' as s_yqwcsj , b.id ,a.hymc ,b.kzd, b.yqwcsj,b.wcqk, b.jcqk   from hq_hw_hyap a , hq_hw_hyap_kzcx b  "
					+ "where a.gguid=b.gguid and b.yqwcsj>='"
					+ FF.Get_yyyyMMdd_Date(new Date())
					+ "' order by yqwcsj asc";
			FF.log(sql);
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					sql);

			// The same store is retrieved twice with different filters. Rows where zrr is the user
			// go into "info", then rows where jcr is the user go into "info2".
			int n = ds.retrieve(" b.zrr=" + userid);

			for (int i = 0; i < n; i++)
			{
				ds.setValue(
						i,
						"s_yqwcsj",
						FF.Get_MMdd_HHmm_FormatedDate(ds.getValue(i,
								"yqwcsj")));
			}
			ArrayList info = ds.getData();
			ret.put("info", info);

			n = ds.retrieve(" b.jcr=" + userid);
			for (int i = 0; i < n; i++)
			{
				ds.setValue(
						i,
						"s_yqwcsj",
						FF.Get_MMdd_HHmm_FormatedDate(ds.getValue(i,
								"yqwcsj")));
			}
			ArrayList info2 = ds.getData();
			ret.put("info2", info2);

			return ret;
		}
		catch (Exception e)
		{
			FF.log(e);
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		// Reached only after an exception. Any keys already put before the error are still
		// returned.
		return ret;
	}

	public static JSONObject getHWKZD_one(HttpServletRequest req,
			HttpServletResponse res)
	{
		setCharacterEncoding(req, res);

		JSONObject ret = new JSONObject();

		User user = User.getUserFromRequest(req);
		int userid = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		// action defaults to "zx", and only "jc" switches the filter to the jcr column.
		String id = FF.GetStringFromRequest(req, "id", "");
		String action = FF.GetStringFromRequest(req, "action", "zx");
		try
		{
			con = dbf.getConnection();
			// The user joins match zrr and jcr against either the numeric id or the name column,
			// so both forms yield zrrxm and jcrxm.
			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select '' as s_yqwcsj , b.id ,a.hymc ,b.kzd, b.yqwcsj,b.wcqk, b.jcqk , c.showname as zrrxm , d.showname as jcrxm "
							+ "  from hq_hw_hyap a , hq_hw_hyap_kzcx b  , news_user c , news_user d "
							+ "  where (b.zrr=convert(varchar(20),c.id) or b.zrr=c.name) and  (b.jcr=convert(varchar(20),d.id) or b.jcr=d.name)  "
							+ " and a.gguid=b.gguid and  b.id='" + id.replace("'", "''") + "'");

			String where = " b.zrr='" + userid + "' ";
			if (action.equals("jc"))
			{
				where = " b.jcr='" + userid + "' ";
			}
			ds.retrieve(where);

			ds.setValue(
					0,
					"s_yqwcsj",
					FF.Get_MMdd_HHmm_FormatedDate(ds.getValue(0, "yqwcsj")));

			HashMap info = (HashMap) ds.getData().get(0);

			ret.put("info", info);
		}
		catch (Exception e)
		{
			FF.log(e);
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getHWKZD_SaveOne(HttpServletRequest req,
			HttpServletResponse res)
	{
		setCharacterEncoding(req, res);

		JSONObject ret = new JSONObject();

		User user = User.getUserFromRequest(req);
		int userid = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		String id = FF.GetStringFromRequest(req, "id", "");
		String action = FF.GetStringFromRequest(req, "action", "");
		String wcqk = FF.GetStringFromRequest(req, "wcqk", "");
		String jcqk = FF.GetStringFromRequest(req, "jcqk", "");
		try
		{
			con = dbf.getConnection();
			// Ownership is part of the query. "zx" limits it to rows whose zrr is the user; any
			// other action, including the empty default, limits it to rows whose jcr is the user.
			String owner = " and zrr='" + userid + "' ";
			if (!action.equals("zx"))
			{
				owner = " and jcr='" + userid + "' ";
			}
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *" + "  from   hq_hw_hyap_kzcx   where   id='"
							+ id.replace("'", "''") + "'" + owner);

			ds.retrieve();
			// Exactly one row must match. An unknown id, or a row held by another user, is
			// rejected with a fixed message before anything is written.
			if (ds.getRowCount() != 1)
			{
				throw new Exception("\u6307\u5b9a\u7684\u4f1a\u52a1\u63a7\u5236\u70b9\u4e0d\u5b58\u5728 \u3002");
			}
			ds.setUpdateProperty("hq_hw_hyap_kzcx", "id", "*", "id");

			// The action picks the single column written: wcqk for "zx", jcqk otherwise, matching
			// the ownership filter above.
			if (action.equals("zx"))
			{
				ds.setValue(0, "wcqk", wcqk);
			}
			else
			{
				ds.setValue(0, "jcqk", jcqk);
			}
			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}

			ret.put("ok", true);
			ret.put("action", action);
			ret.put("info", "\u63d0\u4ea4\u6210\u529f");
		}
		catch (Exception e)
		{
			FF.log(e);
			ret.put("ok", false);
			ret.put("info", e.getMessage());
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getHWKZD_XGMM(HttpServletRequest req,
			HttpServletResponse res)
	{
		setCharacterEncoding(req, res);

		JSONObject ret = new JSONObject();

		User user = User.getUserFromRequest(req);
		int userid = user.getId();

		DBF dbf = DBF.getInstance();
		Connection con = null;

		String mm0 = FF.GetStringFromRequest(req, "mm0", "");
		String mm1 = FF.GetStringFromRequest(req, "mm1", "");
		String mm2 = FF.GetStringFromRequest(req, "mm2", "");
		String action = FF.GetStringFromRequest(req, "action", "");

		ret.put("action", action);

		try
		{
			con = dbf.getConnection();

			// With no action the method stops with an empty message, so info holds only the back
			// link.
			if (action.equals(""))
			{
				throw new Exception("");
			}

			// Before the update runs, mm0 must equal the stored password exactly, and mm1 and mm2
			// must be identical.
			if (!FF.GetStringFromSQL(
					"select password from news_user where id=" + userid)
					.equals(mm0))
			{
				throw new Exception("\u5f53\u524d\u5bc6\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u5148\u8f93\u5165\u6b63\u786e\u7684\u5bc6\u7801\u3002");
			}

			if (!mm1.equals(mm2))
			{
				throw new Exception("\u65b0\u5bc6\u7801\u4e0e\u786e\u8ba4\u7684\u5bc6\u7801\u4e0d\u4e00\u81f3\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
			}

			FF.SafeExecute(con, "update news_user set password='" + mm1.replace("'", "''")
					+ "'  where id=" + userid);
			// The refresh of cached user info is deferred rather than done here.
			User.delayRefreshUserInfo();

			ret.put("ok", true);
			ret.put("info", "\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff0c\u57281\u5206\u949f\u540e\u751f\u6548<br><br><br>"
					+ "<a href='hwgl_index.jsp'>\u8fd4\u56de\u9996\u9875</a></p>");
		}
		catch (Exception e)
		{
			FF.log(e);
			ret.put("ok", false);
			// On any failure the message is followed by an HTML link back to hwgl_xgmm.jsp.
			ret.put("info", e.getMessage() + "<br>"
					+ "<p align='center'><a href='hwgl_xgmm.jsp'>\u8fd4\u56de</a></p>");
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

}
