/*
 * Exposes remote calls that edit form-type workbook templates: creating a template under a class
 * path, adding or removing tables and queries, choosing the master table, adding and editing
 * columns and computed columns, and reading back one column's definition as JSON. Most calls read
 * named values from the RPCParameter, resolve the caller's User from the request, and delegate to
 * FlowManage, LoadFlowFormConfig or the WorkBookDB* column classes. Most FlowManage results come
 * back as a ZDataParser string whose "ok" and "error" values become Success and ErrorText. Methods
 * that open their own connection release it in a finally block.
 */
package dalnerio.flow.sollevex;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jun.db.util.ZDataParser;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.engine.exchange.ImportZipFlow;
import dalnerio.flow.jsprpc.FlowManage;
import dalnerio.formdesign.jstl.WorkBookDBComputer;
import dalnerio.formdesign.jstl.WorkBookDBSQLColumn;
import dalnerio.formdesign.jstl.WorkBookDBTableColumn;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class TemplateUtil extends RemoteCaller {
	/**
	 * Takes a slash-separated "path", "name" and "code" and returns the new workbook id under
	 * "return". The caller's unit scopes the template class tree.
	 */
	public RPCParameter newTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String path = p.get("path", "");
		String name = p.get("name", "");
		String code = p.get("code", "");
		DBF dbf = DBF.getInstance();
		User user = User.getUserFromRequest((HttpServletRequest) p.request());
		Connection con = null;
		try {
			con = dbf.getConnection();
			// Success is set to true even when the static overload returns 0. That overload
			// swallows its own errors, so callers must check for 0 as well as Success.
			ret.put("return", newTemplate(con, user.getUnit(), path, name,
					code));
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			// Runs on both success and failure, so the pooled connection is returned even when
			// getConnection or the creation step throws.
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Builds or reuses the template class chain for the path, then creates the workbook definition
	 * inside the deepest class. Returns the new workbook id, or 0 after logging any exception.
	 */
	public static int newTemplate(Connection con, int unit, String paths,
			String name, String code) {
		paths = FF.replaceAll(paths, "\\\\", "/");
		// The large limit keeps trailing empty segments instead of dropping them. The loop below
		// discards every empty segment anyway, so leading, trailing and doubled slashes are
		// harmless.
		String path[] = paths.split("/", 9999);
		ArrayList pathList = new ArrayList();
		// Walks backwards, so pathList holds the segments deepest first. For example, "/a/b/c/"
		// splits to ["", "a", "b", "c", ""] and becomes [c, b, a].
		for (int i = path.length - 1; i >= 0; i--) {
			if (!path[i].equals("")) {
				pathList.add(path[i]);
			}
		}

		try {
			// The class id from the path must exist before the workbook definition can be attached
			// to it, so the two calls must stay in this order.
			int templateClassid = ImportZipFlow.buildTemplateTypePath(con,
					pathList, unit);
			int workbookid = ImportZipFlow.newWorkbookDefine(con, name,
					code, templateClassid);
			return workbookid;
		} catch (Exception e) {
			FF.log(e);
			return 0;
		}
	}

	/**
	 * add table to define of template
	 * 
	 * @param p
	 * @return RPCParameter
	 */
	public RPCParameter addTableToTemplate(RPCParameter p) {
		// Delegates completely to LoadFlowFormConfig.$newTable with the same parameters and
		// request. The result it returns is passed back unchanged.
		RPCParameter ret = LoadFlowFormConfig.$newTable(p,
				(HttpServletRequest) p.request());
		return ret;
	}

	public RPCParameter deleteTableOrQueryFromTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		User user = User.getUserFromRequest((HttpServletRequest) p.request());
		int unit = user.getUnit();

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String ttype = "form";
			String templateid = p.get("templateid", "");
			String queryName = p.get("table", "");
			// The client's "table" value is passed as the data-source name, so one call removes
			// either a table or a query from the "form" template.
			String sret = FlowManage.dropDataSource((HttpServletRequest) p
					.request(), con, unit, ttype, templateid, queryName, true);
			ZDataParser zdp = new ZDataParser(sret);
			// "ok" defaults to "true", so a result string without an "ok" entry counts as success.
			// ErrorText is then empty.
			ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
			ret.ErrorText = zdp.get("error", "");
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public RPCParameter addQueryToTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		User user = User.getUserFromRequest((HttpServletRequest) p.request());
		int unit = user.getUnit();
		try {
			String ttype = "form";
			String templateid = p.get("templateid", "");
			String queryName = p.get("queryname", "");
			String comment = p.get("comment", "");
			String dsn = p.get("dsn", "");
			// "multi" defaults to the literal "multi" when the client omits it. Every other field
			// defaults to an empty string.
			String multi = p.get("multi", "multi");
			String define = p.get("define", "");
			String autoRetrieve = p.get("autoretrieve", "");
			String autoTrim = p.get("autotrim", "");
			String table = p.get("table", "");
			String pk = p.get("primarykey", "");

			// Unlike the table calls, this one opens no connection here; FlowManage.newQuery
			// receives only the request and unit.
			String sret = FlowManage.newQuery((HttpServletRequest) p
					.request(), unit, ttype, templateid, queryName, comment,
					dsn, multi, define, autoRetrieve, autoTrim, table, pk);
			ZDataParser zdp = new ZDataParser(sret);
			ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
			ret.ErrorText = zdp.get("error", "");
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		return ret;
	}

	public RPCParameter setMasterTableToTemplate(RPCParameter p) {
		String templateid = p.get("templateid", "");
		String tablename = p.get("tablename", "");
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest((HttpServletRequest) p.request());
		int unit = user.getUnit();
		try {
			con = dbf.getConnection();
			// Marks tablename as the master table of the template identified by templateid, scoped
			// to the caller's unit. The result string is then parsed for "ok" and "error".
			String s = FlowManage.setMasterTable(con, (HttpServletRequest) p
					.request(), user.getUnit(), MyFile.FORM, templateid,
					tablename);
			ZDataParser zdp = new ZDataParser(s);
			ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
			ret.ErrorText = zdp.get("error", "");
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public RPCParameter addColumnToTemplate(RPCParameter p) {
		// Forces "ttype" to MyFile.FORM before delegating, which overwrites any "ttype" the client
		// sent.
		p.put("ttype", MyFile.FORM);
		RPCParameter ret = LoadFlowFormConfig.newColumn(p,
				(HttpServletRequest) p.request());
		return ret;
	}

	public RPCParameter addComputerToTemplate(RPCParameter p) {
		// Same forcing of "ttype" as addColumnToTemplate, then delegates to
		// LoadFlowFormConfig.newComputer.
		p.put("ttype", MyFile.FORM);
		RPCParameter ret = LoadFlowFormConfig.newComputer(p,
				(HttpServletRequest) p.request());
		return ret;
	}

	public RPCParameter refreshQueryColumnForTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		User user = User.getUserFromRequest((HttpServletRequest) p.request());
		String templateid = p.get("templateid", "");
		String table = p.get("table", "");

		// There is no try/catch in this method or in the methods down to editComputerForTemplate.
		// An exception here therefore leaves the method instead of becoming Success=false.
		String s = FlowManage.refreshQueryColumn((HttpServletRequest) p
				.request(), user.getUnit(), MyFile.FORM, templateid, table);
		ZDataParser zdp = new ZDataParser(s);
		ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
		ret.ErrorText = zdp.get("error", "");
		return ret;
	}

	public RPCParameter refreshTableColumnForTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String templateid = p.get("templateid", "");
		String table = p.get("table", "");
		// Unlike the query refresh, this call passes no unit, only the request, form type,
		// template and table.
		String s = FlowManage.refreshTableColumn((HttpServletRequest) p
				.request(), MyFile.FORM, templateid, table);
		ZDataParser zdp = new ZDataParser(s);
		ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
		ret.ErrorText = zdp.get("error", "");
		return ret;
	}

	public RPCParameter editColumnForTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String ttype = MyFile.FORM;
		String templateid = p.get("templateid", "");
		String tablename = p.get("tablename", "");
		String col = p.get("col", "");
		String label = p.get("label", "");
		String description = p.get("description", "");
		String defaultvalue = p.get("defaultvalue", "");
		String showwidth = p.get("showwidth", "");
		String search = p.get("search", "");
		String modifylog = p.get("modifylog", "");
		String checknull = p.get("checknull", "");
		String usedAsGroupCol = p.get("usedAsGroupCol", "");
		String usedAsAggregateCol = p.get("usedAsAggregateCol", "");
		String synchro = p.get("synchro", "");
		// Every flag is forwarded as the raw client string. Interpreting an empty value as true or
		// false is left to FlowManage.editColumn.
		String s = FlowManage.editColumn((HttpServletRequest) p.request(),
				ttype, templateid, tablename, col, label, description,
				defaultvalue, showwidth, search, modifylog, checknull,
				usedAsGroupCol, usedAsAggregateCol, synchro);
		ZDataParser zdp = new ZDataParser(s);
		ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
		ret.ErrorText = zdp.get("error", "");
		return ret;
	}

	public RPCParameter editMoreColumnForTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String ttype = MyFile.FORM;
		String templateid = p.get("templateid", "");
		String config = p.get("config", "");
		// "config" is passed through untouched, so its format is whatever
		// FlowManage.editMoreColumn parses.
		String s = FlowManage.editMoreColumn((HttpServletRequest) p.request(),
				ttype, templateid, config);
		ZDataParser zdp = new ZDataParser(s);

		ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
		ret.ErrorText = zdp.get("error", "");
		return ret;
	}

	public RPCParameter editComputerForTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String ttype = MyFile.FORM;
		String templateid = p.get("templateid", "");
		String tablename = p.get("tablename", "");
		String col = p.get("col", "");
		String label = p.get("label", "");
		String newName = p.get("newName", "");
		String expression = p.get("expression", "");
		String fillback = p.get("fillback", "");
		String usedAsGroupCol = p.get("usedAsGroupCol", "");
		String usedAsAggregateCol = p.get("usedAsAggregateCol", "");
		// newName is passed before label, while the reads above come in the opposite order. The
		// argument order must follow FlowManage.editComputer's parameters, not the order of the
		// reads.
		String s = FlowManage.editComputer((HttpServletRequest) p.request(),
				ttype, templateid, tablename, col, newName, label, expression,
				fillback, usedAsGroupCol, usedAsAggregateCol);
		ZDataParser zdp = new ZDataParser(s);
		ret.Success = zdp.get("ok", "true").equalsIgnoreCase("true");
		ret.ErrorText = zdp.get("error", "");
		return ret;
	}

	/**
	 * Loads one physical table column's settings and returns them as a JSON string under "return".
	 * The "pp" name keeps "p" free for the JSON object.
	 */
	public RPCParameter getTableColumnDefineFromTemplate(RPCParameter pp) {
		RPCParameter ret = new RPCParameter();
		String templateid = pp.get("templateid", "");
		String table = pp.get("table", "");
		String col = pp.get("col", "");
		WorkBookDBTableColumn wc = new WorkBookDBTableColumn(
				(HttpServletRequest) pp.request(), MyFile.FORM, templateid,
				table, col);
		JSONObject p = new JSONObject();
		p.put("reserved",wc .reserved);
		p.put("templateid", templateid);
		p.put("tablename", table);
		p.put("col", col);
		p.put("label", wc.label);
		p.put("description", wc.description);
		p.put("defaultvalue", wc.defaultvalue);
		p.put("showwidth", wc.showwidth);
		// search, modifylog and checknull are unboxed with booleanValue(), so each must be
		// non-null on the loaded column.
		p.put("search", wc.search.booleanValue());
		p.put("modifylog", wc.modifylog.booleanValue());
		p.put("checknull", wc.checknull.booleanValue());
		// Table columns always report false for the grouping and aggregation flags. Query and
		// computed columns read these flags from their definitions instead.
		p.put("usedAsGroupCol", false);
		p.put("usedAsAggregateCol", false);

		ret.Success = true;
		ret.put("return", p.toString());
		return ret;
	}

	public RPCParameter getQueryColumnDefineFromTemplate(RPCParameter pp) {
		RPCParameter ret = new RPCParameter();
		String templateid = pp.get("templateid", "");
		String table = pp.get("table", "");
		String col = pp.get("col", "");
		// A query column's JSON carries only the label and the two grouping flags, with no
		// default, width or null-check settings.
		WorkBookDBSQLColumn wc = new WorkBookDBSQLColumn((HttpServletRequest) pp
				.request(), MyFile.FORM, templateid, table, col);
		JSONObject p = new JSONObject();
		p.put("templateid", templateid);
		p.put("tablename", table);
		p.put("col", col);
		p.put("label", wc.label);
		p.put("usedAsGroupCol",wc.usedAsGroupCol);
		p.put("usedAsAggregateCol",wc .usedAsAggregateCol);

		ret.Success = true;
		ret.put("return", p.toString());
		return ret;
	}

	public RPCParameter getComputerDefineFromTemplate(RPCParameter pp) {
		RPCParameter ret = new RPCParameter();
		String templateid = pp.get("templateid", "");
		String table = pp.get("table", "");
		String col = pp.get("col", "");
		// A computed column's JSON adds the expression, fillback and reserved values to the label
		// and grouping flags.
		WorkBookDBComputer wc = new WorkBookDBComputer(
				(HttpServletRequest) pp.request(), MyFile.FORM, templateid, table,
				col);
		JSONObject p = new JSONObject();
		p.put("templateid", templateid);
		p.put("tablename", table);
		p.put("col", col);
		p.put("label", wc.label);
		p.put("expression", wc.expression);
		p.put("fillback",wc .fillback);
		p.put("reserved", wc.reserved);
		p.put("usedAsGroupCol",wc .usedAsGroupCol);
		p.put("usedAsAggregateCol", wc.usedAsAggregateCol);

		ret.Success = true;
		ret.put("return", p.toString());
		return ret;
	}
}
