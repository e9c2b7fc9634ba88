/*
 * Loads, for the taskid request parameter, the task name, its oa_task_datamining settings row and
 * its steps ordered by displayorder, exposing them as public fields for a page. The settings query
 * adds two empty columns that are filled with escaped copies of constscript and funcscript. A
 * blank row is inserted when none exists so info is still produced; exceptions are swallowed.
 */
package dalnerio.task.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class TaskDataMiningInfo {

	public int taskID;
	public String taskName;
	public HashMap info;
	public ArrayList stepInfo;

	public TaskDataMiningInfo(HttpServletRequest req) {
		taskID = FF.GetIntFromRequest(req, "taskid", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			taskName = FF.GetStringFromSQL(con,
					"select name from oa_task where id=" + taskID);

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select oa_task_datamining.*  ,  '' as escapeconstscript , '' as escapefuncscript   from oa_task_datamining where taskid="
									+ taskID);
			ds.retrieve();

			if (ds.getRowCount() == 0) {
				ds.insertRow(0);
			}

			// The escaped copies go into the extra columns, so info carries both the raw and the
			// escaped scripts.
			ds.setValue(0, "escapeconstscript", Escape.escape(ds.getString(0,
					"constscript")));
			ds.setValue(0, "escapefuncscript", Escape.escape(ds.getString(0,
					"funcscript")));

			info = (HashMap) ds.getData().get(0);

			ds = DataStoreFactory
					.newDataStore(
							con,
							"select  *   from oa_task_datamining_step where taskid="
									+ taskID
									+ " order by displayorder asc ");
			ds.retrieve();
			stepInfo = ds.getData();

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

}
