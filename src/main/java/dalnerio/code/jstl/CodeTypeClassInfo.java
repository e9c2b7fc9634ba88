/*
 * Loads the code-type category named by the request's id for editing. Alongside the category it
 * builds the category's slash-separated path and a list of select options for choosing a parent.
 * The constructor queries the row, builds a blank default when none matches, and then calls
 * GetPath and BuildGroupTreeHTML on the same connection. On an exception, the fields not yet set
 * stay null.
 */
package dalnerio.code.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CodeTypeClassInfo {
	private User				user;
	private HttpServletRequest	request;
	public int					groupID;
	// 分类信息
	public HashMap				groupInfo;
	// 代码分类路径
	public String				groupPath;
	// 代码树的页面代码
	public String				groupTreeHTML;

	// 构造器
	public CodeTypeClassInfo(HttpServletRequest req)
	{
		request = req;
		user = User.getUserFromRequest(req);
		groupID = FF.GetIntFromRequest(req, "id", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try
		{
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select *  from oa_codetype " +
							"  where "+
							" " +
							"   id=" + String.valueOf(groupID));
			ds.retrieve();
			// No row matches for id 0 or an unknown id. In that case a blank row with id 0, pid 0
			// and the user's unit is inserted, so element 0 of getData() exists for the form.
			if (ds.getRowCount() == 0)
			{
				ds.insertRow(0);
				ds.setValue(0, "id", 0.0);
				ds.setValue(0, "pid", 0.0);
				ds.setValue(0, "unit",user.getUnit());
				ds.setValue(0, "name", "");
			}
			ArrayList ret = ds.getData();
			this.groupInfo = (HashMap) ret.get(0);
			this.groupPath = GetPath(groupID, con);
			this.groupTreeHTML = BuildGroupTreeHTML(groupID, con, user.getUnit());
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

	/**
	 * Climbs the pid links one query per level, putting each name after its parent's path. For
	 * example, id 9 "B" with pid 4 "A", whose pid is 0, gives "/A/B". Id 0 gives "/" and an
	 * unknown id gives "". If an ancestor is missing, the path starts from that empty string, e.g.
	 * "/B".
	 */
	public static String GetPath(int id, Connection con)
	{
		if (id == 0)
			return "/";
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, pid , name  from oa_codetype  " +
						"  where "+
						" " +
						" id=" + String.valueOf(id));
		ds.retrieve();
		if (ds.getRowCount() == 0)
			return "";
		else
		if (ds.getInt(0, "pid") != 0)
			return GetPath(ds.getInt(0, "pid"), con) + "/" + ds.getString(0, "name");
		else
			return "/" + ds.getString(0, "name");
	}

	// 构造代码树
	public static String BuildGroupTreeHTML(int exceptID, Connection con,int unit)
	{
		// The fixed first option, value 0, stands for the top level.
		return "<option value=\"0\">顶级分类</option>\n" + BuildGroupTreetHTML(0, 0, "&nbsp;", exceptID, con,unit);
	}

	/**
	 * Rows of one parent become options prefixed by preLine and a branch glyph. The last sibling
	 * gets └ and passes spaces down to its children, and the others get ├ and pass │. The query
	 * leaves out exceptID, so that category's whole subtree is never reached. This keeps a
	 * category from listing itself or its descendants as a possible parent.
	 */
	public static String BuildGroupTreetHTML(int pid, int level, String preLine, int exceptID, Connection con,int unit)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select   id, name  from oa_codetype  " +
						"  where "+
						" " +
						"   id<>" + String.valueOf(exceptID) +
						"   and   unit="+unit+""+
						" and   pid=" + String.valueOf(pid) + " order by no  asc");
		ds.retrieve();
		StringBuffer html = new StringBuffer(1024);
		int n = ds.getRowCount();
		for (int i = 0; i < n; i++)
		{
			int id = ds.getInt(i, "id");
			String line = "├&nbsp;";
			String subLine = "│&nbsp;";
			if (i == n -1)
			{
				line = "└&nbsp;";
				subLine = "&nbsp;&nbsp;";
			}
			html.append("<option value=\"" + String.valueOf(id) + "\">" + preLine + line + ds.getString(i, "name") + "</option>\n");
			html.append(BuildGroupTreetHTML(id, level +1, preLine + subLine, exceptID, con,unit));
		}
		return html.toString();
	}
}
