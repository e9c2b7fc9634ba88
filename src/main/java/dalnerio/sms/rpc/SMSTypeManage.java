/*
 * Remote-call handlers that add, edit and delete rows of the oa_smstype table, each answering with
 * an XML-like fragment of <ok>, <id>, <name> or <error> elements. Each instance method takes a
 * pooled connection from DBF, turns any thrown exception into an <ok>false</ok> reply carrying the
 * exception message, and hands the connection back in finally. A new row gets a sort number ten
 * above the highest under its parent, and names must be unique per parent and unit. Delete refuses
 * while oa_sms_service rows still reference the type.
 */
package dalnerio.sms.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.util.FF;

public class SMSTypeManage extends RemoteScripting {

	private User user;

	public void log(String msg) {
	}

	/**
	 * Wraps the static AddSubGroup with a connection of its own; an empty pid means the top level,
	 * stored as 0. A failure inside the try, including a non-numeric pid, comes back as an error
	 * reply rather than an exception.
	 */
	public String AddSubGroup(String pid, String name) {

		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		if (pid.equals("")) {
			pid = "0";
		}
		String ret;
		try {
			con = dbf.getConnection();

			ret = AddSubGroup(con, pid, name, user);
			return ret;
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			// Runs on both paths so the pooled connection is returned even when the insert fails.
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * Works on a caller-supplied connection and throws on failure instead of formatting an error,
	 * so it can be called from other code; it does not release con itself.
	 */
	public static String AddSubGroup(Connection con, String pid, String name,
			User user) throws Exception {

		if (pid.equals("")) {
			pid = "0";
		}
		// values are placed into SQL text: ids must be numbers, quotes in names are doubled
		pid = String.valueOf(Long.parseLong(pid.trim()));
		String sqlName = name == null ? null : name.replace("'", "''");

		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select * from oa_smstype  where  pid=" + pid + " and unit="
						+ user.getUnit() + " and     name='" + sqlName + "'");

		ds.retrieve();
		// A name already used under the same parent and unit is rejected before anything is
		// written.
		if (ds.getRowCount() == 1) {
			throw new Exception("该名称已经存在");
		}
		// 计算最大排序数
		ds
				.setSelect("select  max(no ) from  oa_smstype  where   pid ="
						+ pid);
		ds.retrieve();
		// The maximum is taken over the parent alone, not the unit; with siblings numbered 10, 20
		// and 30 the new row gets 40.
		int showorder = ds.getInt(0, 0) + 10;

		ds.setSelect("select * from oa_smstype");
		ds.setUpdateProperty("oa_smstype", "id", "*|~id", "id");
		ds.insertRow(0);
		ds.setValue(0, "pid", pid);
		ds.setValue(0, "unit", user.getUnit());
		ds.setValue(0, "name", name);
		ds.setValue(0, "no", showorder);

		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}

		// The new id is found by searching again on parent, unit and name, so that combination
		// must identify exactly one row or the call fails.
		ds.retrieve("    pid=" + pid + " and  unit=" + user.getUnit()
				+ "   and  name='" + sqlName + "'");
		if (ds.getRowCount() != 1) {
			throw new Exception("出现意外");
		}

		String ret = "<ok>true</ok><id>" + ds.getString(0, "id") + "</id>";

		return ret;
	}

	/**
	 * Renames or moves a type; an empty id becomes -1, which matches no row and ends in the
	 * already-deleted error. The name must be non-empty and contain no space, and no is written as
	 * given.
	 */
	public String Edit(String id, String pid, String name, String no) {
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest(this);
		Connection con = null;

		if (id.equals("")) {
			id = "-1";
		}
		if (pid.equals("")) {
			pid = "0";
		}
		String ret;
		try {
			// ids are placed into SQL text, accept numbers only
			id = String.valueOf(Long.parseLong(id.trim()));
			pid = String.valueOf(Long.parseLong(pid.trim()));

			con = dbf.getConnection();

			if (name.equals("")) {
				throw new Exception("名称不能为空。");
			}

			if (name.indexOf(" ") >= 0) {
				throw new Exception("名称不能有空格。");
			}

			// The id<>id condition leaves the edited row out, so saving a row under its own
			// unchanged name passes the check.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id  from oa_smstype   where  pid=" + pid
							+ " and  unit= " + user.getUnit()
							+ " and     id<>" + id + " and  name='"
							+ name.replace("'", "''") + "'");

			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("名称已经存在.");
			}

			ds
					.setSelect("select  *  from oa_smstype   where id="
							+ id);
			ds.retrieve();

			// A row removed since the page was loaded gives an error instead of a silent no-op.
			if (ds.getRowCount() == 0) {
				throw new Exception("已经被删除了");
			}

			ds.setUpdateProperty("oa_smstype", "id", "*", "id");
			ds.setValue(0, "name", name);
			ds.setValue(0, "pid", pid);
			ds.setValue(0, "no", no);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			// Echoes the saved id and name so the client can update its view.
			ret = "<ok>true</ok><id>" + id + "</id><name>" + name + "</name>";
			return ret;
		} catch (Exception e) {
			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Deletes a type only when no oa_sms_service row has it as typeid.
	 */
	public String Delete(String id) {
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;

		if (id.equals("")) {
			id = "-1";
		}

		String ret;
		try {
			// the id is placed into SQL text, accept numbers only
			id = String.valueOf(Long.parseLong(id.trim()));

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  count(id)    from oa_sms_service    where typeid="
							+ id);
			ds.retrieve();
			if (ds.getInt(0, 0) > 0) {
				throw new Exception("该分类下已经存在短信服务定义，不允许删除.");
			}

			FF.SafeExecute(con, "delete from oa_smstype   where id=" + id);

			ret = "<ok>true</ok>";
			return ret;
		} catch (Exception e) {

			ret = "<ok>false</ok><error>" + e.getMessage() + "</error>";
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

}
