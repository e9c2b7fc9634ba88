/*
 * Searches active users by a key, joined with their group code and group name. The key is matched
 * as a substring against name, show name and sso name, and exactly against the first-character
 * columns. Each result gets a user_image from MyselfInfo.getImg. The data array is attached first,
 * so a failure returns whatever rows were already added.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.mail.jstl.MyselfInfo;

public class API_getUserList {
	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		WorkFlow.getUserId(param, request);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();
		ret.put("data", list);
		try {
			con = dbf.getConnection();
			// Doubling quotes keeps the key inside the string literals; an empty key gives '%%',
			// which matches any non-null name.
			String s = param.getString("key", "").replace("'", "''");

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select news_user.id , news_user.name,news_user.showname , oa_mygroup.groupcode , oa_mygroup.name as groupname "
							+ " from news_user  left join oa_mygroup on (news_user.groupid=oa_mygroup.id) where news_user.state=1 "
							+ "and (news_user.name like '%" + s + "%' or " + " news_user.showname like '%" + s + "%' "
							+ " or "
							+ "  news_user.ssoname like '%" + s + "%'  or "
							+ "  news_user.name_firstchar= '" + s + "'   or "
							+ "  news_user.showname_firstchar= '" + s + "' ) ");

			// 当数据量非常大的时候，需要分次装载
			ds.setOnceRetrieveCount(50);
			// 查询员工的数据
			ds.retrieve("oa=1 and freezed=0 and state=1");
			for (int i = 0; i < ds.getRowCount(); i++) {
				JSONObject info = ds.getJSON(i, true);
				// The image is looked up by the row's user id.
				info.put("user_image", MyselfInfo.getImg(request, ds.getInt(i, "id")));
				list.put(info);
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
