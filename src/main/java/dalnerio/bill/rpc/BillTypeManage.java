/*
 * Maintains the oa_billtype category tree for the caller's unit: adding a child under a parent,
 * renaming or moving a category, and deleting one no bill uses. Each public entry takes the user
 * from the request, borrows a connection from DBF and releases it in finally. It answers with an
 * XML-like fragment: <ok>true</ok> plus id or name on success, or <ok>false</ok><error>…</error>
 * carrying the exception message on failure. Ids pass through numericId and names through
 * escapeSql before they are joined into SQL.
 */
package dalnerio.bill.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class BillTypeManage extends RemoteScripting
{

	private User user;

	// 转义 SQL 字符串常量中的单引号
	private static String escapeSql(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}

	// 将编号规范为整数形式
	private static String numericId(String s)
	{
		return String.valueOf(Long.parseLong(s.trim()));
	}

	/**
	 * The body is empty, so messages passed to log are dropped.
	 */
	@Override
	public void log(String msg)
	{
	}

	public String AddSubGroup(String pid, String name)
	{

		User user = User.getUserFromRequest(request());

		DBF dbf = DBF.getInstance();

		String ret = "";
		Connection con = null;

		if (pid.equals(""))
			pid = "0";

		try
		{
			con = dbf.getConnection();
			ret = AddSubGroup(con, pid, name, user);
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Works on a connection the caller supplies and throws rather than formatting the error, so
	 * the caller owns both the connection and the error text; an empty pid means the top level, 0.
	 */
	public static String AddSubGroup(Connection con, String pid, String name,
			User user) throws Exception
	{
		String ret;
		if (pid.equals(""))
			pid = "0";

		pid = numericId(pid);

		// 检测是否存在重名
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select * from oa_billtype  where  pid="
								+ pid
								+ " and unit="
								+ user.getUnit()
								+ " and     name='" + escapeSql(name) + "'");

		ds.retrieve();

		if (ds.getRowCount() == 1)
		{

			throw new Exception("该名称已经存在");

		}
		else
		{

			// 产生序号
			ds.setSelect("select  max(no ) from  oa_billtype  where   pid ="
					+ pid);
			ds.retrieve();
			// A new sibling goes 10 after the largest no under the same parent; with a maximum of
			// 30 the new row gets 40.
			int showorder = ds.getInt(0, 0) + 10;

			// 插入 数据。
			ds.setSelect("select * from oa_billtype");

			ds.setUpdateProperty("oa_billtype", "id", "*|~id", "id");

			ds.insertRow(0);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "unit", user.getUnit());
			ds.setValue(0, "name", name);
			ds.setValue(0, "no", showorder);

			if (!ds.update(true))
				throw new Exception(ds.getError().getMessage());

			// 判断是否插入成功
			ds
					.retrieve("    pid="
							+ pid
							+ " and  unit="
							+ user.getUnit()
							+ "   and  name='" + escapeSql(name) + "'");

			if (ds.getRowCount() == 1)
			{

				ret = "<ok>true</ok><id>" + ds.getString(0, "id") + "</id>";

			}
			else
			{
				throw new Exception("出现意外");
			}

		}

		return ret;

	}

	public String Edit(String id, String pid, String name, String no)
	{
		DBF dbf = DBF.getInstance();

		User user = User.getUserFromRequest(request());

		String ret = "";

		Connection con = null;

		// An empty id becomes -1 so numericId does not throw on it.
		if (id.equals(""))
			id = "-1";

		if (pid.equals(""))
			pid = "0";

		try
		{
			con = dbf.getConnection();

			id = numericId(id);
			pid = numericId(pid);

			if (name.equals(""))
				throw new Exception("名称不能为空。");

			if (name.indexOf(" ") >= 0)
				throw new Exception("名称不能有空格。");

			// The duplicate check skips the row being edited, so saving a category under its
			// current name passes.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id  from oa_billtype   where  pid=" + pid
							+ " and  unit= " + user.getUnit()
							+ " and     id<>" + id + " and  name='" + escapeSql(name)
							+ "'");

			ds.retrieve();
			if (ds.getRowCount() > 0)
			{
				throw new Exception("名称已经存在.");
			}

			ds
					.setSelect("select  *  from oa_billtype   where id="
							+ id);
			ds.retrieve();

			if (ds.getRowCount() == 0)
				throw new Exception("已经被删除了");

			ds.setUpdateProperty("oa_billtype", "id", "*", "id");

			// 再更名。
			ds.setValue(0, "name", name);
			ds.setValue(0, "pid", pid);
			// no is written as the caller gives it, unlike the computed order in AddSubGroup.
			ds.setValue(0, "no", no);

			if (!ds.update(true))
			{
				throw new Exception(ds.getError().getMessage());
			}

			ret = "<ok>true</ok><id>" + id + "</id><name>" + name
					+ "</name>";

			return ret;
		}
		catch (Exception e)
		{
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public String Delete(String id)
	{

		DBF dbf = DBF.getInstance();

		@SuppressWarnings("unused")
		User user = User.getUserFromRequest(request());

		String ret = "";

		Connection con = null;

		if (id.equals(""))
			id = "-1";

		try
		{
			con = dbf.getConnection();

			id = numericId(id);

			// A category that any oa_bill row still points to through typeid cannot be deleted.
			DataStore_2 ds = DataStoreFactory.newDataStore(
					con,
					"select  count(id)    from oa_bill    where typeid="
							+ id);
			ds.retrieve();
			if (ds.getInt(0, 0) > 0)
			{
				throw new Exception("该分类下已经存在单据定义，不允许删除.");
			}
			else
			{
				FF.SafeExecute(con, "delete from oa_billtype   where id="
						+ id);
			}

			ret = "<ok>true</ok>";
			return ret;
		}
		catch (Exception e)
		{

			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
		}
		finally
		{
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

}
