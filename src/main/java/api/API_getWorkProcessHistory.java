/*
 * Returns a work item's handling history as one timeline. Each call first deletes surplus pending
 * first-step records, so this read also writes. It then unions process records with withdraw
 * records, sorts them by commit and process date, and converts each content field from HTML to
 * plain text before adding it to "data". Errors return success false with the message, and the
 * connection is released in finally.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;

public class API_getWorkProcessHistory {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		String token = param.getString("token", "");
		int userid = WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		JSONArray list = new JSONArray();//列表
		ret.put("data", list);
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			String hql = "";
			// 删除同一节点同一执行人重复的未处理记录，只保留 id 最大的一条
			hql = " delete from oa_mywork_process where workid=" + workid + " and  id in ( "
					+ "\tselect a.id  from oa_mywork_process  a ,  "
					+ "\t( "
					+ "\tselect workid , executorid , nodeguid , max(id) as max_id, min(id) as min_id  , count(*) as c  from  "
					+ "\toa_mywork_process where workid=" + workid
					+ "  and isfirst=1 and state=0 group by workid , executorid , nodeguid having count(*)>1  "
					+ "\t) b where  a.workid= " + workid
					+ " and a.workid=b.workid  and a.executorid=b.executorid and a.nodeguid=b.nodeguid and a.isfirst=1 and a.state=0   "
					+ "\t  and a.id<> b.max_id   "
					+ "\t) ";
			// Runs before the select, so the history never shows the removed rows. For example,
			// pending ids 10, 12 and 15 for one executor and node leave only 15; rows with isfirst
			// other than 1 are not touched.
			FF.SafeExecute(con, hql);
			// Withdraw rows get the fixed node name '退回' and null executor, state and user fields,
			// and their withdrawdate fills both date columns so they sort among process rows.
			// isnull turns a null process content into an empty string.
			hql = "select * from ( "
					+ "select b.name as nodename" + " , a.executorid" + ", a.state" + " , c.id" + ", c.showname"
					+ ", a.commitdate"
					+ ",   processdate "
					+ ",isnull( a.content ,'') as content "
					+ " , a.handdraw "
					+ " from oa_mywork_process a , oa_flow_node b, news_user c"
					+ " where  a.workid=" + workid + " and a.nodeguid=b.guid "
					+ " and a.executorid=c.id "
					+ " union all "
					+ "  select '退回' as nodename, null as executorid "
					+ " ,null as state"
					+ " , null as id"
					+ " , null as showname"
					+ " ,withdrawdate as commitdate"
					+ " , withdrawdate as processdate"
					+ ",  summary as content"
					+ " ,handdraw "
					+ " from oa_mywork_withdraw " + " where workid=" + workid + " ) a"
					+ " order by  commitdate , processdate ";

			DataStore_2 ds = DataStoreFactory.newDataStore(con, hql);
			// retrieve returns the row count, which bounds the loop.
			int n = ds.retrieve();
			FF.log(ds.getSelectLastRetrieved());
			for (int i = 0; i < n; i++) {
				String content = ds.getString(i, "content");
				// The converted text is written back into ds before getJSON, so the JSON carries
				// plain text rather than HTML.
				content = FF.HTML2Text(content).toString();
				ds.setValue(i, "content", content);
				list.put(ds.getJSON(i, false));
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
