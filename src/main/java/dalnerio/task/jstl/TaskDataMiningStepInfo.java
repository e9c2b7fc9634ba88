/*
 * Loads one data-mining step by guid for an edit page, or builds an unsaved default step when the
 * guid matches nothing; without a guid parameter a new GUID is used. The row is exposed as the
 * info map, and lineCount gives the number of lines in its SQL script.
 */
package dalnerio.task.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.util.FF;

public class TaskDataMiningStepInfo {

	public HashMap info;
	public int lineCount;

	public TaskDataMiningStepInfo(HttpServletRequest req) {
		int taskID = FF.GetIntFromRequest(req, "taskid", 0);
		String guid = FF.GetStringFromRequest(req, "guid", DataStoreFactory
				.newGUID());
		String sqlscript;

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			// quotes are doubled so the guid stays inside the SQL literal
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select *   from oa_task_datamining_step where  guid='"
							+ (guid == null ? null : guid.replace("'", "''")) + "'");
			ds.retrieve();

			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
				ds.setValue(0, "guid", guid);
				ds.setValue(0, "taskid", taskID);
				ds.setValue(0, "type_", "table");
				ds.setValue(0, "forcetolowercase", 1.0);
				ds.setValue(0, "needimport", 1.0);
				ds.setValue(0, "delta", 10.0);
				ds.setValue(0, "deltaunit", 1.0);
				ds.setValue(0, "disabled", 0.0);
				ds.setValue(0, "rowcountexportonce", 2000.0);
				ds.setValue(0, "rowcountverifytype", 1.0);
				// A new step goes ten after the task's highest displayorder, e.g. steps at 10 and
				// 20 give 30.
				ds.setValue(
						0,
						"displayorder",
						10 + FF
								.GetIntFromSQL(con,
										"select max(displayorder)  from oa_task_datamining_step where  taskid="
												+ taskID));
				ds.setValue(0, "dsn_to", "default");

			}

			// Stored rows with a null deltaunit show 0, while new rows start at 1 from the
			// defaults above.
			if (ds.getValue(0, "deltaunit") == null) {
				ds.setValue(0, "deltaunit", 0.0);
			}

			sqlscript = ds.getString(0, "sqlscript");
			// One more than the number of newlines, so a script with two newline characters counts
			// as 3 lines.
			this.lineCount = FF.countOfStr(sqlscript, "\n") + 1;

			info = (HashMap) ds.getData().get(0);
			FF.log(info);
		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
