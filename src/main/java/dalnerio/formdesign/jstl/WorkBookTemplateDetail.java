/*
 * Gathers, for the category id in the request's "id" parameter, the category's path via
 * WorkBookTemplateClassInfo.GetPath, and the name, id and code of each template in that category.
 * FF.BuildDataScript serializes those templates into dataScript, and RowCount holds their count.
 * The single connection is released in finally. On an exception, dataScript keeps its initial
 * empty value.
 */
package dalnerio.formdesign.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 工作簿模板明细
 *
 */
public class WorkBookTemplateDetail {

	private User user;
	private HttpServletRequest request;
	public int class_id;
	public HashMap docInfo;
	public String classPath;
	public String userListTextFile;
	public String dataScript = "";
	public int RowCount;

	public WorkBookTemplateDetail(HttpServletRequest request) {
		this.request = request;
		this.user = User.getUserFromRequest(request);
		this.class_id = FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			this.classPath = WorkBookTemplateClassInfo.GetPath(this.class_id,
					con);
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  name, id,code    from  oa_workbook_template where class_id="
									+ String.valueOf(this.class_id));
			ds.retrieve();
			this.RowCount = ds.getRowCount();

			this.dataScript = FF.BuildDataScript(ds);

		} catch (Exception ex) {
		} finally {
			dbf.ReleaseConnection(con);
		}
	}
}
