/*
 * Prepares an edit page for one record of a code table. It resolves tableid to the oa_code
 * configuration (table name, display name and template id) and fixes the record key GGUID. The key
 * is taken from the gguid parameter, or newly generated when that parameter is empty. A missing
 * configuration or table throws, and the exception is swallowed: fields assigned before the
 * failing check keep their values and the rest keep their defaults.
 */
package dalnerio.code.jstl;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class TreeCodeEdit {
	private User	                        user;
	private HttpServletRequest request;
	//代码表对应表
	public String                         tableName       ="";
	//代码名称
	public String                         codeName        ="";
	//代码配置记录
	public int                            tableID;
	public String                         GGUID;
	public int                            templateID      =0;
	public TreeCodeEdit(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		tableID=FF.GetIntFromRequest(request, "tableid", 0);
		GGUID=FF.GetStringFromRequest(request, "gguid","");
		// GGUID is settled before any database work, so it is set even when the later lookup
		// fails.
		if(GGUID.equals(""))
		{
			GGUID=DataStoreFactory.newGUID();
		}
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			DataStore_2 ds=DataStoreFactory.newDataStore(con, "select * from oa_code  where id="+tableID);
			ds.retrieve();
			if(ds.getRowCount() ==0)
				throw new Exception("代码配置不存在");
			tableName=ds.getString(0,"tablename");
			codeName=ds.getString(0,"name");
			templateID=ds.getInt(0,"template_id");
			if(!FF.tableExists(con, tableName))
				throw new Exception("代码表尚未创建");
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}
	}
}
