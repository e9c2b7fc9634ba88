/*
 * Remote-callable operations on oa_workbook_template: adding a template to a category, renaming
 * it, changing its code, deleting it when nothing refers to it, and writing its document HTML to
 * disk. Replies follow the <ok>…</ok> fragment convention, with each exception's message carried
 * in <error>. Rename and recode check uniqueness across all templates whose category (joined
 * through oa_workbook_class) belongs to the caller's unit. Adding checks only within the target
 * category.
 */
package dalnerio.formdesign.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Escape;

import dalnerio.DBF;
import dalnerio.RemoteScripting;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

/**
 * 工作簿模板明细页面
 */
public class Admin_System_workbook_template_detail extends RemoteScripting {
	public void log(String msg) {
	}

	/**
	 * Creates a template named name in category classid, where empty means 0. A template with that
	 * name already in the category is refused, and only class_id and name are set on the new row.
	 */
	public String AddFriend(String classid, String name) {
		User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		if (classid.equals("")) {
			classid = "0";
		}
		
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select * from oa_workbook_template  where  class_id="
									+ String.valueOf(sqlId(classid))
									+ "  and   name='" + sqlText(name) + "'");
			ds.retrieve();
			if (ds.getRowCount() == 1) {
				throw new Exception("该模板已经存在");
			}
			
			ds.setSelect("select * from oa_workbook_template");
			ds.setUpdateProperty("oa_workbook_template", "id", "*|~id", "id");

			ds.insertRow(0);
			ds.setValue(0, "class_id", classid);
			ds.setValue(0, "name", name);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Looks for another template in the unit with the same name, then loads the row by id, sets
	 * the name and saves it. A missing row gives the no-longer-exists error.
	 */
	public String Rename(String id, String name) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  a.id  from oa_workbook_template a  ,oa_workbook_class b   where  a.class_id = b.id and b.unit= "
									+ user.getUnit()
									+ " and   a.id<>"
									+ sqlId(id) + "  and   a.name='" + sqlText(name) + "'");
			ds.retrieve();
			if (ds.getRowCount() == 1) {
				throw new Exception("名称已经存在");
			}
			ds.setSelect("select * from oa_workbook_template");
			ds.setUpdateProperty("oa_workbook_template", "id", "*|~id", "id");

			ds.retrieve(" id=" + id);
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了.");
			}

			ds.setValue(0, "name", name);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * The code is trimmed first. The lookup always runs, but for an empty code the result is
	 * ignored, so any number of templates may have no code. A non-empty code already held by
	 * another template in the unit is refused.
	 */
	public String ReCode(String id, String code) {
		User user = User.getUserFromRequest(this);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		String ret;
		try {
			code = code.trim();
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  a.id  from oa_workbook_template a  ,oa_workbook_class b   where  a.class_id = b.id and b.unit= "
									+ user.getUnit()
									+ " and   a.id<>"
									+ sqlId(id) + "  and   a.code='" + sqlText(code) + "'");
			ds.retrieve();
			if (!code.equals("")) {
				if (ds.getRowCount() == 1) {
					throw new Exception("代码已经存在");
				}
			}

			ds.setSelect("select * from oa_workbook_template");
			ds.setUpdateProperty("oa_workbook_template", "id", "*|~id", "id");

			ds.retrieve(" id=" + id);
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了.");
			}

			ds.setValue(0, "code", code);
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Refuses deletion while the template is used by a flow with ttype 2, by a report or by a code
	 * entry, checked in that order. Each message names the first matching record. An empty id
	 * becomes -1.
	 */
	public String Delete(String id) {
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(this);
		Connection con = null;
		String ret;

		if (id.equals("")) {
			id = "-1";
		}

		try {
			con = dbf.getConnection();
			con.createStatement();
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id , name  from oa_flow where ttype=2 and template_id=" + sqlId(id));
			ds.retrieve();
			if (ds.getRowCount() > 0) {
				throw new Exception("该模板已经被名为[" + ds.getString(0, "name")
						+ "]工作流使用，不允许删除");
			}
			ds.setSelect("select name from  oa_report  where template_id="+id);
			ds.retrieve();
			if(ds.getRowCount()>0){
				throw new Exception("该模板已经被名为["+ds.getString(0,"name")+"]报表使用，不允许删除");
			}
			ds.setSelect("select name from  oa_code   where template_id="+id);
			ds.retrieve();
			if(ds.getRowCount()>0){
				throw new Exception("该模板已经被名为["+ds.getString(0,"name")+"]代码使用，不允许删除");
			}
			FF.SafeExecute(con,
					"delete from oa_workbook_template   where   id=" + id);
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Writes content to doc/doc.htm under the directory that LoadFlowFormConfig.getTemplatePath
	 * returns for the user's unit, the template id and ttype. No database is touched.
	 */
	public String saveDocument(String ttype, String templateid, String content) {
		User user = User.getUserFromRequest(this);
		String ret;
		try {
			String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(),
					templateid, ttype);
			String fileName = path + "/doc/doc.htm";
			FF.SaveToFile(fileName, content);
			ret = "<ok>true</ok>";
		} catch (Exception ex) {
			Escape.escape("&nbsp;");
			ret = "<ok>false</ok><error>" + ex.getMessage() + "</error>";

		}
		return ret;
	}

	// 只允许整数形式的ID拼入SQL
	private static String sqlId(String id) {
		// Throws NumberFormatException for a value that is not an integer, such as "3x", and
		// returns the original string otherwise. Null passes through.
		if (id != null) {
			Long.parseLong(id.trim());
		}
		return id;
	}

	// 转义单引号，用于拼入SQL字符串常量
	private static String sqlText(String value) {
		// Null is returned as is. Otherwise each single quote is doubled, so a'b becomes a''b.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

}
