/*
 * For the category named by the request's id, collects its path and the name and id of every
 * oa_code row with that typeid. It keeps the row count and a data script built from those rows for
 * the page. The path comes from CodeConfigInfo.GetPath on the same connection. If anything throws,
 * dataScript stays "", RowCount 0 and classPath null.
 */
package dalnerio.code.jstl;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CodeTypeCodesList {
	private User                        user;
	private HttpServletRequest request;
	//当前代码分类
	public int          class_id;
	//分类信息
	public HashMap                      docInfo;
	//分类路径
	public String                	    classPath;
	public String						userListTextFile; 
	
	public String						dataScript = "";
	public int  RowCount;
	public CodeTypeCodesList(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		class_id=FF.GetIntFromRequest(request, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		
		try
		{
			con = dbf.getConnection();
			this.classPath = CodeConfigInfo.GetPath(class_id,con);
			DataStore_2 ds=DataStoreFactory.newDataStore(con,"select  name , id    from  oa_code  where typeid="+String.valueOf(class_id));
			ds.retrieve();
			RowCount=ds.getRowCount();
			dataScript=FF.BuildDataScript(ds);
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
