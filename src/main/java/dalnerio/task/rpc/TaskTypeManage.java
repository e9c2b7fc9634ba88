/*
 * Maintains the oa_tasktype category tree through remote calls that return small XML fragments:
 * adding a child category, renaming or moving one, and deleting one. Each public instance method
 * resolves the current User from the request, borrows a connection from DBF, does the work and
 * releases the connection in a finally block. Any exception becomes
 * <ok>false</ok><error>message</error>. Ids arrive as strings and pass through toId before being
 * put into SQL, and names are quoted by doubling single quotes. The static AddSubGroup takes a
 * connection owned by the caller, so it can run without a request.
 */
package dalnerio.task.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

/**
 * 
 * 任务分类管理
 *
 */
public class TaskTypeManage extends RemoteScripting {
	private User user;

	/**
	 * Empty body, so log output from this class is dropped.
	 */
	@Override
	public void log(String s) {
	}

	/**
	 * 任务分类表  增加对应数据
	 * 
	 * @param pid   上级分类id
	 * @param name   名称
	 * @return  id	,  或错误信息
	 * <ok>true</ok><id>1</id> 
	 * <ok>false</ok><error>
	 */
	public String AddSubGroup(String pid, String name) {
		User user = User.getUserFromRequest(this);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		// A blank parent means a top-level category under root id 0.
		if (pid.equals(""))
			pid = "0";
		try {
			con = dbf.getConnection();
			// Any exception from the static overload, including a parse failure in toId, is turned
			// into the error fragment here.
			return AddSubGroup(con, pid, name, user);
		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 任务分类表  增加对应数据
	 * 
	 * @param pid   上级分类id
	 * @param name   名称
	 * @return  <ok>true</ok><id>1</id>
	 * @throws Exception 
	 */
	public static String AddSubGroup(Connection con, String pid, String name,
			User user) throws Exception {
		if (pid.equals(""))
			pid = "0";
		pid = toId(pid);
		// 先检测 名称的唯一性，因为下边的 入库是没有的。
		DataStore_2 ds = DataStoreFactory
				.newDataStore(con,
						"select * from oa_tasktype  where  pid=" + pid
								+ " and unit=" + user.getUnit()
								+ " and     name='" + name.replace("'", "''") + "'");
		ds.retrieve();
		// Names are unique per parent and unit, so a matching row means the name is already taken.
		if (ds.getRowCount() == 1) {
			throw new Exception("该名称已经存在");
		}

		ds
				.setSelect("select  max(no ) from  oa_tasktype  where   pid ="
						+ pid);
		ds.retrieve();
		// New entries go after existing siblings in steps of 10: a max no of 30 gives 40. The max
		// is taken over the parent across all units, not just the caller's unit.
		int showorder = ds.getInt(0, 0) + 10;

		// 回写式datastore操作
		ds.setSelect("select * from oa_tasktype");
		ds.setUpdateProperty("oa_tasktype", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0, "pid", pid);
		ds.setValue(0, "unit", user.getUnit());
		ds.setValue(0, "name", name);
		ds.setValue(0, "no", showorder);
		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}

		// Reads the new row back by parent, unit and name, the key the uniqueness check relies on,
		// to learn its generated id.
		ds.retrieve("    pid=" + pid + " and  unit=" + user.getUnit()
				+ "   and  name='" + name.replace("'", "''") + "'");
		if (ds.getRowCount() != 1)
			throw new Exception("出现意外");
		return "<ok>true</ok><id>" + ds.getString(0, "id") + "</id>";
	}

	/**
	 * 任务分组维护树中的， 修改名称
	 * 
	 * 
	 * @param id
	 * @param name
	 * @return 
	 * <ok>true</ok><id>1</id><name>abcf</name>
	 *  <ok>false</ok><error>
	 */
	public String Edit(String id, String pid, String name, String no) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con = null;
		// A blank id becomes -1 so toId can parse it, and the row lookup below then usually finds
		// nothing and reports the category as deleted.
		if (id.equals(""))
			id = "-1";
		if (pid.equals(""))
			pid = "0";
		try {
			id = toId(id);
			pid = toId(pid);
			con = dbf.getConnection();
			if (name.equals(""))
				throw new Exception("名称不能为空。");
			// 名称不允许有空格
			if (name.indexOf(" ") >= 0)
				throw new Exception("名称不能有空格。");
			// 有同名字段则不能改
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id  from oa_tasktype   where  pid="
									+ pid + " and  unit= " + user.getUnit()
									+ " and     id<>" + id
									+ " and  name='" + name.replace("'", "''") + "'");
			// The row being edited is excluded, so saving it with its own unchanged name passes.
			ds.retrieve();
			if (ds.getRowCount() > 0)
				throw new Exception("名称已经存在.");

			// 入库
			ds.setSelect("select  *  from oa_tasktype   where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0)
				throw new Exception("已经被删除了");
			ds
					.setUpdateProperty("oa_tasktype", "id",
							"*","id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "no", no);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			return "<ok>true</ok><id>" + id + "</id>" + "<name>" + name
					+ "</name>";

		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 删除  任务分组维护/自定义数据  树中的记录
	 * 
	 * 如果 有记录关联，那么不允许删除！
	 * 
	 * @param id 树中的自定义数据
	 * @return
	 * <ok>true</ok>
	 * <ok>false</ok><error>
	 *  
	 */
	public String Delete(String id) {
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		if (id.equals(""))
			id = "-1";
		try {
			id = toId(id);
			con = dbf.getConnection();

			// 类型下是否有已经发送的 任务
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  count(id)    from oa_task    where typeid=" + id);
			ds.retrieve();
			// Deletion is refused while any oa_task row has this typeid.
			if (ds.getInt(0, 0) > 0) {
				throw new Exception("该分类下已经存在任务调度定义，不允许删除.");
			}

			FF.SafeExecute(con, "delete from oa_tasktype   where id=" + id);
			return "<ok>true</ok>";
		} catch (Exception e) {
			return "<ok>false</ok><error>" + e.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Trims, parses and re-renders the number, so the result holds only digits and an optional
	 * minus sign: " 012 " becomes "12". Non-numeric input throws NumberFormatException.
	 */
	private static String toId(String s) {
		return String.valueOf(Long.parseLong(s.trim()));
	}

}
