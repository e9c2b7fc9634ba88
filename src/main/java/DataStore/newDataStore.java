/*
 * Describes the columns of an ad-hoc query without returning rows. It builds a DataStore_2 from
 * select on the dsn connection and emits one JSON object of metadata per column. It also creates a
 * unique query name, newDataStore_ plus a GUID. tableid is returned as that name encrypted with
 * itself as key, and templateid is re-encrypted under that name, the same pairing getDBRowCount
 * checks when it decrypts id and templateid keyed by the control name.
 */
package DataStore;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.ColumnProperty;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.util.FF;
import dalnerio.util.TimeStamp;

@WebServlet(name = "newDataStore", urlPatterns = { "/DataStore/newDataStore", })
public class newDataStore extends RPC {
	@Override
	protected JSONObject execute(HttpServletRequest request, HttpServletResponse response, JSONObject parm) throws ServletException, IOException {
		TimeStamp tm = new TimeStamp(true);
		String dsn = parm.getString("dsn", "");
		String select = parm.getString("select", "");

		String newQueryId = parm.getString("newQueryId", "");
		String templateId = parm.getString("templateId", "");

		JSONObject ret = new JSONObject();
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			// The incoming templateId is encrypted with newQueryId as its key.
			templateId = FF.DecryptString(templateId, newQueryId);
			con = dbf.getConnection(dsn);

			DataStore_2 ds = DataStoreFactory.newDataStore(con, select);

			JSONArray colConfigs = new JSONArray();
			int CN = ds.getColumnCount();

			for (int i = 0; i < CN; i++) {
				JSONObject oneCol = new JSONObject();
				ColumnProperty cp = ds.getColumnProperty(i);
				// name and columnName carry the same value, as do label and columnLabel;
				// schemaName also takes the database column name.
				oneCol.put("name", cp.getDBName());
				oneCol.put("columnName", cp.getDBName());
				oneCol.put("label", cp.getColumnLabel());
				oneCol.put("columnLabel", cp.getColumnLabel());
				oneCol.put("tableName", cp.getDBTable());
				oneCol.put("schemaName", cp.getDBName());
				oneCol.put("isWritable", cp.isUpdatable());
				oneCol.put("objType", cp.getObjType());
				oneCol.put("dataType", cp.getDataType());
				oneCol.put("dataTypeName", cp.getDataTypeName());

				oneCol.put("type", cp.getObjType());
				// readOnly is always false, whatever isWritable reports.
				oneCol.put("readOnly", false);

				oneCol.put("precision", cp.getPrecision());
				oneCol.put("scale", cp.getScale());
				oneCol.put("columnDisplaySize", cp.getColumnDisplaySize());

				colConfigs.put(oneCol);
			}
			ret.put("success", true);
			// The dialect is reported as sqlserver for every connection.
			ret.put("dialect", "sqlserver");
			ret.put("value", colConfigs);
			String queryName = "newDataStore_" + DataStoreFactory.newGUID();
			ret.put("table", queryName);
			ret.put("tableid", FF.EncryptString(queryName, queryName));
			ret.put("templateid", FF.EncryptString(templateId, queryName));

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("message", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

}
