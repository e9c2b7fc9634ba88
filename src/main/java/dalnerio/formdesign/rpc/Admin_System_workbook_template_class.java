/*
 * Remote-callable operations that add, edit and delete workbook template categories in
 * oa_workbook_class. Each replies with a small fragment, either <ok>true</ok> with extra fields or
 * <ok>false</ok><error>message</error>. Each public method gets a connection from DBF, turns any
 * exception into the error fragment, and releases the connection in finally.
 */
package dalnerio.formdesign.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class Admin_System_workbook_template_class extends RemoteScripting {
	public void log(String msg) {
	}

	/**
	 * Wraps the static overload with a pooled connection. An empty pid means the top level 0, and
	 * any failure, including a duplicate name, comes back as the error fragment.
	 */
	public String AddSubGroup(String pid, String name) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		if (pid.equals("")) {
			pid = "0";
		}
		try {
			con = dbf.getConnection();
			ret = AddSubGroup(con, pid, name, user);
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}
	
	/**
	 * Throws instead of building an error fragment, so callers must catch. A name already used
	 * under the same parent in the user's unit is refused. The new id is found by reading the row
	 * back by pid, unit and name, and anything but exactly one match is an error.
	 */
	public static String AddSubGroup(Connection con,String pid,String name,User user) throws Exception{
		if (pid.equals("")) {
			pid = "0";
		}
		String ret;
		DataStore_2 ds = DataStoreFactory
				.newDataStore(
						con,
						"select * from oa_workbook_class  where    pid="
								+ sqlId(pid)
								+ " and  unit="
								+ user.getUnit()
								+ "  and   name='" + sqlText(name)
								+ "'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			throw new Exception("该名称已经存在");
		}
		// The order number is the largest no among all children of pid, regardless of unit, plus
		// 10. Siblings at 10 and 20 make the new row 30.
		ds.setSelect("select  max(no ) from  oa_workbook_class  where   pid ="
				+ pid);
		ds.retrieve();
		int showorder = ds.getInt(0, 0) + 10;
		// Re-pointing the same data store at the whole table with update properties keyed on id
		// lets it insert the new row.
		ds.setSelect("select * from oa_workbook_class");
		ds.setUpdateProperty("oa_workbook_class", "id", "*|~id", "id");

		ds.insertRow(0);
		ds.setValue(0, "pid", pid);
		ds.setValue(0, "name", name);
		ds.setValue(0, "unit", user.getUnit());
		ds.setValue(0, "no", showorder);
		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}
		ds.retrieve("    pid=" + pid + " and  unit=" + user.getUnit()
				+ " and  name='" + sqlText(name) + "'");
		if (ds.getRowCount() != 1) {
			throw new Exception("出现意外");
		} else {
			ret = "<ok>true</ok><id>" + ds.getString(0, "id") + "</id>";
		}
		return ret;
	}

	/**
	 * Renames and moves a category and sets its order number. An empty id becomes -1, and an empty
	 * pid becomes 0.
	 */
	public String Edit(String id, String pid, String name, String no) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con = null;
		String ret;

		if (id.equals("")) {
			id = "-1";
		}

		if (pid.equals("")) {
			pid = "0";
		}

		try {
			con = dbf.getConnection();

			// These checks sit inside the try so that they reach the caller as error fragments.
			// The name must be non-empty and contain no space.
			if (name.equals("")) {
				throw new Exception("名称不能为空。");
			}

			if (name.indexOf(" ") >= 0) {
				throw new Exception("名称不能有空格。");
			}

			// Uniqueness is checked among the other categories (id excluded) under the new parent
			// in the caller's unit, so keeping a category's own name is allowed.
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id  from oa_workbook_class   where    pid="
									+ sqlId(pid) + " and  unit=" + user.getUnit()
									+ "  and     id<>" + sqlId(id) + " and  name='"
									+ sqlText(name) + "'");

			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("名称已经存在.");
			}

			ds
					.setSelect("select  *  from oa_workbook_class   where id="
							+ id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}
			ds.setUpdateProperty("oa_workbook_class", "id", "*", "id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "no", no);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok><id>" + id + "</id><name>" + name
					+ "</name>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public String Delete(String id) {
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		String ret;

		if (id.equals("")) {
			id = "-1";
		}

		// The category is deleted only when no oa_workbook row has it as class_id. Otherwise the
		// count check throws and the delete is never run.
		try {
			con = dbf.getConnection();

			// 检测分类下面是否还有模板在使用
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  count(id)    from oa_workbook    where class_id="
									+ sqlId(id));
			ds.retrieve();
			if (ds.getInt(0, 0) > 0) {
				throw new Exception("该分类下已经存在模板，不允许删除.");
			}

			FF.SafeExecute(con,
					"delete from oa_workbook_class   where id=" + id);
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	// 只允许整数形式的ID拼入SQL
	private static String sqlId(String id) {
		// Long.parseLong is called only so it throws. "3x" raises NumberFormatException, which
		// ends as an error fragment. The untrimmed original is returned, and null passes through.
		if (id != null) {
			Long.parseLong(id.trim());
		}
		return id;
	}

	// 转义单引号，用于拼入SQL字符串常量
	private static String sqlText(String value) {
		// Null passes through unchanged. Otherwise a'b becomes a''b.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
