/*
 * Lists oa_ldxc rows for one rq whose '|'-separated ryid column contains the requesting user's id.
 * Each row is enriched with an ismine flag and a ryids array that holds an image and a display
 * name for every id listed.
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
import dalnerio.mail.jstl.MyselfInfo;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class MyLDXC extends ZRPC
{

	public JSONObject loadLDXC(JSONObject p)
	{
		JSONObject ret = new JSONObject("{success:true , message:'' , errorcode:0}");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(request);
		Connection userCon = null;
		try
		{
			String rq=p.getString("rq" , "");
			int userid = user.getId();
			userCon = dbf.getConnection();
			// Appending '|' to ryid lets the pattern match the last id in the list. The pipes
			// around the id keep user 12 from matching 112 or 123.
			DataStore_2 ds = DataStoreFactory.newDataStore(userCon, "select * from   oa_ldxc  where " + DBFunction.dbf_plus(userCon, " ryid ", "'|'")+"   like '%|" + userid + "|%'  and   rq='"+rq.replace("'", "''")+"' order by sjs , sjf  asc   ");
			ds.retrieve();
			FF.log(ds.getSelectLastRetrieved());
			JSONArray ja = new JSONArray();
			for (int i = 0; i < ds.getRowCount(); i++)
			{
				JSONObject js= ds.getJSON(i, true);
				// ismine starts at 0 and is switched to 1 in the loop below when a listed id
				// matches the current user.
				js.put("ismine" , 0);
				ja.put(js);
				String ryid=ds.getString(i, "ryid");
				// The array is attached to the row before it is filled, so the entries added below
				// appear in the output.
				String[] rys=ryid.split("\\|");
				JSONArray jr=new JSONArray();
				js.put("ryids" , jr);
				for(int j=0;j<rys.length;j++)
				{
					JSONObject one=new JSONObject();
					String t=rys[j].trim();
					// Empty pieces from leading, trailing or doubled pipes are skipped, so only
					// real ids get an entry.
					if(!t.equals(""))
					{
						jr.put(one);
						if(FF.String2Int(t)==user.getId())
							js.put("ismine" , 1);
						one.put("user_image" , MyselfInfo.getImg(request , FF.String2Int(t)) );
						one.put("name" , User.UserID2ShowName(FF.String2Int(t)) );
					}
				}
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
