/*
 * Lists the attachments of a work. It looks up the work's guid, unions work attachments with bill
 * attachments (each joined to the uploader's show name), filters by that guid and orders by upload
 * date. Before returning, each row gets a 1-based sequence number, a formatted upload time, and a
 * flag marking .doc and .xls files as editable online.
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

/**
 * 返回工作的附件列表
 */
public class API_getWorkAttachmentList {

	public static JSONObject run(JSONObject param, HttpServletRequest request) {
		JSONObject ret = new JSONObject().put("success", true);
		param.getString("token", "");
		WorkFlow.getUserId(param, request);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			int workid = param.getInt("workid", 0);

			String thisWorkGUID = FF.GetStringFromSQL(con, "select guid from oa_mywork where id=" + workid);
			// Both halves of the union expose the same columns, with placeholder 0 or empty values
			// for caneditonline, no and c_uploaddate that the loop below fills in.
			DataStore_2 dsA = DataStoreFactory.newDataStore(con,
					"select * from ( "
							+ " select "
							+ " 0 as caneditonline , "
							+ " 0 as no ,"
							+ " a.id , "
							+ " a.atype,"
							+ "a.name,"
							+ "a.uploaduserid  as userid, "
							+ " b.showname as c_updateusername , "
							+ " a.uploaddate , "
							+ " '' as c_uploaddate, "
							+ " work_guid as gguid "
							+ " from oa_mywork_attachment a , news_user b "
							+ " where a.uploaduserid=b.id "
							+ " union all "
							+ " select "
							+ " 0 as caneditonline , "
							+ " 0 as no ," + " a.id , " + " a.atype,"
							+ " a.name,"
							+ " a.userid , "
							+ " b.showname as c_updateusername , "
							+ " a.uploaddate , "
							+ " '' as c_uploaddate, " + " bill_guid as gguid "
							+ " from oa_bill_attachment a , news_user b " + " where a.userid=b.id "
							+ " ) a   " + " order by uploaddate asc  ");
			// The guid filter applies to the union's gguid column, so it matches work_guid for
			// work attachments and bill_guid for bill attachments.
			dsA.retrieve("gguid='" + thisWorkGUID + "'");
			for (int ti = 0; ti < dsA.getRowCount(); ti++) {
				// Numbers follow upload order starting at 1, e.g. the third row gets 3.
				dsA.setValue(ti, "no", ti + 1);
				dsA.setValue(ti, "c_uploaddate",
						FF.Get_yyyyMMdd_HHmm_FormatedDate(dsA.getValue(ti, "uploaddate")));
				String name = dsA.getString(ti, "name").toLowerCase();

				// The name is lowercased first, so REPORT.DOC matches too; names ending in .docx
				// or .xlsx do not.
				if (name.endsWith(".doc") || name.endsWith(".xls")) {
					dsA.setValue(ti, "caneditonline", 1.0);
				}
			}
			JSONArray ja = new JSONArray();
			ret.put("items", ja);
			for (int i = 0; i < dsA.getRowCount(); i++) {
				JSONObject info = dsA.getJSON(i, true);
				ja.put(info);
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
