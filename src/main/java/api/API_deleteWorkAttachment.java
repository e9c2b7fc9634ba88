/*
 * Deletes one attachment of a work after checking the process state, that the attachment exists
 * for that work, and that the caller uploaded it. The user id here comes from the param userid
 * field. Each failed check throws a message that is returned with success false.
 */
package api;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;

/**
 * 删除工作附件，只允许删除自己上传的附件
 */
public class API_deleteWorkAttachment {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		int userid = param.getInt("userid", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);
			int id = param.getInt("id", 0);
			if (FF.GetIntFromSQL(con, " select id from oa_mywork_process where workid=" + workid
					+ " and executorid=" + userid + " and state=0 ") == 1) {
				throw new Exception("仅当工作在您受理时，才允许删除附件");
			}

			// The lookup uses both id and workid, so an attachment belonging to another work is
			// reported as missing.
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  uploaduserid   from "
					+ "oa_mywork_attachment  where id=" + id + " and workid=" + workid);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("该附件不存在。");
			}

			if (ds.getInt(0, "uploaduserid") != userid) {
				throw new Exception("不是您上传的附件不允许删除。");
			}

			// The delete repeats the uploader condition alongside the id.
			FF.SafeExecute(con, "delete from oa_mywork_attachment   "
					+ " where uploaduserid=" + userid + " and id=" + id);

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
