/*
 * Methods on a ZRPC subclass that read dictionary tables and return their rows as JSON. Each
 * method gets a connection from DBF, runs one select through a DataStore_2, turns every row into a
 * JSON object under "data", and releases the connection in finally. The lists narrow step by step:
 * get_dict_college filters by shen, get_dict_academy by college, and get_dict_major by college and
 * academy. loadMyCollege instead reads wx_my_college through a connection chosen by the requesting
 * user's id. Any exception gives success false with its message.
 */
package weixin;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;

public class MyCollege extends ZRPC
{
	public JSONObject get_dict_ky_shen(JSONObject p)
	{
		// The template is lenient JSON with unquoted keys and single quotes. Only the catch block
		// changes success.
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// There is no filter, so the whole table comes back ordered by code.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from dict_ky_shen order by code ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				// Rows stay in query order. An empty table yields an empty data array with success
				// still true.
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			// The connection is released on both the success path and the failure path.
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject get_dict_college(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			// getString without a default throws when "shen" is absent, so the call returns
			// success false.
			String shen = p.getString("shen");
			con = dbf.getConnection();
			// Single quotes are doubled before concatenation, so a value like a'b becomes a''b
			// inside the SQL literal.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,   "select * from dict_college where shen_name='" +shen.replace("'", "''")+  "' order by college_no ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject get_dict_shenAndCollege(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			// This reads the same table as get_dict_college but unfiltered, sorted by shen_no and
			// then college_no.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,   "select * from dict_college order by  shen_no,college_no ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject get_dict_academy(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			String college = p.getString("college");
			con = dbf.getConnection();
			// distinct collapses the many subject rows into one row per yxs_name, so each object
			// carries only that column.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,   "select distinct  yxs_name from dict_college_subject where college_name='" +college.replace("'", "''")+  "' order by yxs_name ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject get_dict_major(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			String college = p.getString("college");
			String academy = p.getString("academy");
			con = dbf.getConnection();
			// Both filters are required, and a missing "academy" key fails the whole call.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,   "select distinct zy_name from dict_college_subject where college_name='" +college.replace("'", "''")+  "'  and yxs_name='" +academy.replace("'", "''")+  "' order by zy_name ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(con);
		}
	}

	public JSONObject loadMyCollege(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection userCon = null;
		try
		{
			int userid=user.getId();
			// Unlike the dictionary methods, this connection is obtained for the user's id. The
			// select has no user filter, so which rows return depends on that connection.
			userCon=dbf.getConnection(userid);
			DataStore_2 ds = DataStoreFactory.newDataStore(userCon, "select * from wx_my_college  order by xh asc   ");
			ds.retrieve();
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				ja.put(ds.getJSON(i, true));
			}
			ret.put("data", ja);
			return ret;
		} catch (Exception e)
		{
			ret.put("success", false);
			ret.put("message", e.getMessage());
			return ret;
		} finally
		{
			dbf.ReleaseConnection(userCon);
		}
	}


}
