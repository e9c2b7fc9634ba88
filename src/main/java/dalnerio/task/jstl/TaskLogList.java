/*
 * Lists the files in a task's log directory as rows with a Base32-encoded name, a display name and
 * a formatted size, sorted by display name descending. A DataStore over news_user is not retrieved
 * here; it serves as a row container shaped by its select's columns, with one row inserted per
 * file. Subdirectories are skipped, a missing directory gives an empty list, and fullPath carries
 * the Base32-encoded directory path.
 */
package dalnerio.task.jstl;

import java.io.File;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.util.FF;

public class TaskLogList {

	private User user;
	private HttpServletRequest request;

	public int taskID;
	public ArrayList infos;
	public String fullPath;

	public TaskLogList(HttpServletRequest req) {

		this.request = req;
		this.user = User.getUserFromRequest(req);
		this.taskID = FF.GetIntFromRequest(req, "taskid", 0);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			FF.GetStringFromSQL(con,
					"select tasktype from oa_task where id=" + taskID);

			String path = "";

			path = DalnerioTask.getTaskLogPath(taskID);

			String[] files = null;

			File dir = new File(Encoding.FileName4ReadWrite(path));
			if ((!dir.exists()) || (!dir.isDirectory())) {
				files = new String[0];
			} else {
				files = dir.list();
			}

			DecimalFormat df = new DecimalFormat("###,###,###.0");
			DecimalFormat df2 = new DecimalFormat("###,###,###");
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  name , showname , '' filesize from news_user ");
			for (int i = 0; i < files.length; i++) {
				dir = new File(Encoding.FileName4ReadWrite(path) + File.separator + files[i]);
				if (!dir.isDirectory()) {
					// Name and showname are written to index 0, where insertRow(0) places the new
					// row; filesize goes to the returned row index.
					int row = ds.insertRow(0);
					ds.setValue(0, "name", Base32Coder.encode(
							Encoding.FileName4Show(files[i]).getBytes()));
					ds.setValue(0, "showname", Encoding.FileName4Show(files[i]));
					long fl = dir.length();
					String size = "";
					// Under 1024 bytes shows 1KB; below 1048576 shows kilobytes with one decimal,
					// e.g. 1536 bytes gives 1.5KB; larger files use MB, e.g. 3145728 gives 3.0MB.
					// The tooltip holds the exact byte count grouped by thousands.
					if (fl < 1024) {
						size = "1KB";
					} else if (fl < 1048576) {
						size = df.format(fl / 1024.00) + "KB";
					} else {
						size = df.format(fl / 1048576.00) + "MB";
					}
					size = "<span title='" + df2.format(fl) + "字节'>" + size
							+ "</span>";
					ds.setValue(row, "filesize", size);
				}
			}

			ds.setOrderBy(" showname desc");
			ds.sort();
			this.infos = ds.getData();

			this.fullPath = Base32Coder.encode(path.getBytes());

		} catch (Exception e) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
