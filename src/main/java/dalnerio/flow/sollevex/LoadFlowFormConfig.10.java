package dalnerio.flow.sollevex;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTaskManage;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.util.FF;

/**
 * <p>
 * Title: 构造流程表单用服务类
 * </p>
 */

public class LoadFlowFormConfig extends RemoteCaller {

	public static RPCParameter newColumn(RPCParameter param,
			HttpServletRequest request) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {

			con = dbf.getConnection();

			String table = param.get("table", "");
			String col = param.get("col", "");
			String caption = param.get("caption", "");
			String colType = param.get("type", "");
			int size = param.get("size", 0);
			int decimalCount = param.get("decimalcount", 0);

			if (!FF.isValidName(col)) {
				throw new Exception("字段名称不合法");
			}
			// 第一步，取回db.xml的内容
			String templateid = param.get("templateid", "");
			String type = param.get("ttype", "form");
			String path = getTemplatePath(user.getUnit(), templateid, type);

			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			org.kxml.kdom.Document document = new org.kxml.kdom.Document();
			org.kxml.kdom.Element root = null;
			org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
			document.parse(xml);
			root = document.getRootElement();
			org.kxml.kdom.Element[] dsc = root.getElements("datasource");
			for (int di = 0; di < dsc.length; di++) {
				org.kxml.kdom.Element e = dsc[di];
				String dsname = e.getAttributeValue("name", "");
				String eType = e.getAttributeValue("type", "table");
				if (dsname.equalsIgnoreCase(table)) {
					if (eType.equalsIgnoreCase("table")) {
						org.kxml.kdom.Element tableE = e.getElement("table");
						String tableE_name = tableE
								.getAttributeValue("name", "");
						org.kxml.kdom.Element[] es = tableE
								.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}
						// 如果存在这个字段，那么值不允许再
						es = tableE.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						org.kxml.kdom.Element colE = newColE(col, caption,
								colType, size, decimalCount);
						tableE.addChild(4, colE);
					}
					if (eType.equalsIgnoreCase("sql")
							&& dsname.equals(table)) {

						org.kxml.kdom.Element[] es = e.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}

						// 如果存在这个字段，那么值不允许再
						es = e.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						org.kxml.kdom.Element colE = newColE(col, caption,
								eType, size, decimalCount);
						e.addChild(4, colE);

					}
				}

			}
			java.io.StringWriter sw = new java.io.StringWriter();

			org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);

			document.write(xw);
			backSomeOneFlowForm(path, user.getUnit(), templateid);
			FF.DeleteFile(path + "/db.xml");
			java.io.FileOutputStream fos = new java.io.FileOutputStream(
					new java.io.File(path + "/db.xml"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}


	public static RPCParameter newComputer(RPCParameter param,
			HttpServletRequest request) {

		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		User user = User.getUserFromRequest(request);
		try {

			con = dbf.getConnection();

			String table = param.get("table", "");
			String col = param.get("col", "");
			String caption = param.get("caption", "");

			String define = param.get("define", "");
			define = define.trim();

			String fillback = param.get("fillback", "");

			if (!FF.isValidName(col)) {
				throw new Exception("计算列名称不合法");
			}
			if (define.equals("")) {
				throw new Exception("请设置计算表达式");
			}
			// 第一步，取回db.xml的内容
			String templateid = param.get("templateid", "");

			String ttype = param.get("ttype", "form");

			String path = getTemplatePath(user.getUnit(), templateid, ttype);

			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			org.kxml.kdom.Document document = new org.kxml.kdom.Document();
			org.kxml.kdom.Element root = null;
			org.kxml.parser.KXML xml = org.kxml.parser.KXML.newInstance(db);
			document.parse(xml);
			root = document.getRootElement();
			org.kxml.kdom.Element[] dsc = root.getElements("datasource");
			for (int di = 0; di < dsc.length; di++) {
				org.kxml.kdom.Element e = dsc[di];
				String dsname = e.getAttributeValue("name", "");
				String eType = e.getAttributeValue("type", "table");
				if (dsname.equalsIgnoreCase(table)) {
					if (eType.equalsIgnoreCase("table")) {
						org.kxml.kdom.Element tableE = e.getElement("table");
						String tableE_name = tableE
								.getAttributeValue("name", "");
						org.kxml.kdom.Element[] es = tableE
								.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}
						// 如果存在这个字段，那么值不允许再
						es = tableE.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						org.kxml.kdom.Element colE = newComputerE(col, caption,
								define, fillback);
						tableE.addChild(4, colE);
					}
					if (eType.equalsIgnoreCase("sql")
							&& dsname.equals(table)) {

						org.kxml.kdom.Element[] es = e.getElements("column");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的字段");
							}
						}

						// 如果存在这个字段，那么值不允许再
						es = e.getElements("computer");
						for (int ei = 0; ei < es.length; ei++) {
							org.kxml.kdom.Element ce = es[ei];
							String colname = ce.getAttributeValue("name", "")
									.toLowerCase().trim();
							if (colname.equalsIgnoreCase(col)) {
								throw new Exception("已经存在名为" + col + "的计算列");
							}
						}

						org.kxml.kdom.Element colE = newComputerE(col, caption,
								define, fillback);
						e.addChild(4, colE);

					}
				}

			}
			java.io.StringWriter sw = new java.io.StringWriter();

			org.kxml.io.XmlWriter xw = new org.kxml.io.XmlWriter(sw);

			document.write(xw);
			backSomeOneFlowForm(path, user.getUnit(), templateid);
			FF.DeleteFile(path + "/db.xml");
			java.io.FileOutputStream fos = new java.io.FileOutputStream(
					new java.io.File(path + "/db.xml"));
			fos.write(sw.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	public static org.kxml.kdom.Element newColE(String name, String label,
			String type, int size, int decimalCount) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("column");
		colE.setValue("name", name);
		colE.setValue("type", buildColType(type, size, decimalCount));
		colE.setValue("label", label);
		colE.setValue("defaultvalue", "");
		colE.setValue("search", "false");
		colE.setValue("modifylog", "false");
		return colE;
	}

	public static org.kxml.kdom.Element newQueryColE(String name, String label) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("column");
		colE.setValue("name", name);
		colE.setValue("label", label);
		return colE;
	}

	public static org.kxml.kdom.Element newComputerE(String name, String label,
			String define, String fillback) {
		org.kxml.kdom.Element colE = new org.kxml.kdom.Element();
		colE.setName("computer");
		colE.setValue("name", name);
		colE.setValue("label", label);
		colE.setValue("expression", define);
		colE.setValue("fillback", fillback);

		return colE;
	}

	public static String buildColType(String type, int size, int decimalCount) {
		if (type.equalsIgnoreCase("varchar")) {
			return "varchar(" + size + ")";
		}
		if (type.equalsIgnoreCase("decimal")) {
			return "decimal(" + size + "," + decimalCount + ")";
		}
		return type;
	}

	public RPCParameter RemoteEditFile(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) param.request();
		User user = User.getUserFromRequest(request);
		try {

			String path = param.get("path", "");
			if (path.equals("@")) {
				path = FF.parentPath(System_BaseInfo
						.GetFlowFormDefaultRootPath());
			}
			String fileName = param.get("filename", "");
			String t = param.get("define", "");
			FF.log("保存文件路径：" + path + "  文件名：" + fileName);
			if (t.equals("\n")) {
				t = "";
			}
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			if (fileName.startsWith("\\")) {
				fileName = fileName.substring(1);
			}
			String tag0 = "readFlowFormConfig.jsp?file=";
			String tag1 = "servlet/dalnerio.task.jstl.TaskScript?id=";
			String tag3 = "dalnerio.task.jstl.TaskScript?id=";
			String tag4 = "servlet/dalnerio.task.jstl.TaskScript?forwhat=wss";
			String tag2 = "servlet/dalnerio.sms.jstl.SMSScript?id=";
			if (fileName.startsWith(tag0)) {
				String s = fileName.substring(tag0.length());
				int p = s.lastIndexOf("/");
				String shortFile = s.substring(p + 1);
				s = s.substring(0, p);
				p = s.lastIndexOf("/");
				String templateid = s.substring(p + 1);
				String formPath = getTemplatePath(user.getUnit(),
						templateid, "form");
				// 备份
				backSomeOneFlowForm(formPath, user.getUnit(), templateid);
				FF.SaveToFile(formPath, shortFile, t);
			} else if (fileName.startsWith(tag1)) {
				String s = fileName.substring(tag1.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveTaskScript(id, t);

			} else if (fileName.startsWith(tag3)) {
				String s = fileName.substring(tag3.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveTaskScript(id, t);

			} else if (fileName.startsWith(tag2)) {
				String s = fileName.substring(tag2.length());
				s = s.substring(0, s.length() - 9);
				int id = FF.String2Int(s);
				return saveSMSScript(id, t);

			} else if (fileName.startsWith(tag4)) {
				int p1 = fileName.indexOf("id=");
				int p2 = fileName.indexOf("&file=");
				String fid = fileName.substring(p1 + 3, p2);
				path = getTemplatePath(0, fid, "wss");
				String fn = fileName.substring(p2 + 6);
				FF.SaveToFile(path, fn, t);

			} else {
				if (!t.equals("") && !t.equals("\n")) {
					FF.log("保存到：" + path + "  文件名：" + fileName);
					FF.SaveToFile(path, fileName, t);
				} else {
					String file = path + "/" + fileName;
					FF.DeleteFile(file);
				}
			}

			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		}

		return ret;
	}


	public RPCParameter saveTaskScript(int id, String t) {
		return $saveTaskScript(id, t);

	}

	public static RPCParameter $saveTaskScript(int id, String t) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory
					.newDataStore(con,
							"select  *  from oa_task where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了。");
			}
			ds.setUpdateProperty("oa_task", "id", "*", "id");
			ds.setValue(0, "taskscript", t);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}

			ret.Success = true;
			String appPath = System_BaseInfo.AppRoot;
			DalnerioTaskManage.ResetTask(id);
			FF.runService("service_ResetTask.jsp?taskid=" + id);

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public RPCParameter saveSMSScript(int id, String t) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  *  from oa_sms_service  where id=" + id);
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				throw new Exception("已经不存在了。");
			}
			ds.setUpdateProperty("oa_sms_service", "id", "*", "id");
			ds.setValue(0, "taskscript", t);

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			ret.Success = true;

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();

		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	public RPCParameter relativeDepartmentId(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String groupCode = param.get("groupcode", "");
			String path = param.get("path", "");
			con = dbf.getConnection();
			StringTokenizer stk = new StringTokenizer(path, ".");
			ArrayList pathList = new ArrayList();
			while (stk.hasMoreTokens()) {
				String t = stk.nextToken().trim();
				if (t.equals("")) {
					continue;
				}
				pathList.add(t);
			}

			if (pathList.size() == 0) {
				throw new Exception("指定的部门路径不合法");
			}
			String bmmc = (String) (pathList.get(0));
			// 单引号转义，防止SQL注入
			String groupCodeSql = groupCode.replace("'", "''");
			String bmmcSql = bmmc.replace("'", "''");

			DataStore_2 ds = DataStoreFactory
					.newDataStore(
							con,
							"select  id   from oa_mygroup  where    groupcode='"
									+ groupCodeSql
									+ "' and  id>0 and  ( name='"
									+ bmmcSql
									+ "' or code='" + bmmcSql + "'  ) ");
			ds.retrieve();
			int bmid = 0;
			if (ds.getRowCount() == 1) {
				bmid = ds.getInt(0, "id");
			} else {
				ds.setSelect("select  id   from oa_mygroup  where    groupcode='"
						+ groupCodeSql
						+ "' and  pid=0  and  id<0 and  ( name='"
						+ bmmcSql
						+ "' or code='" + bmmcSql + "'  ) ");

				ds.retrieve();
				if (ds.getRowCount() != 1) {
					throw new Exception("指定的部门路径不合法");
				} else {
					bmid = ds.getInt(0, "id");
				}
			}

			for (int i = 1; i < pathList.size(); i++) {
				bmid = getIdOfSubDepartment(con, bmid, (String) pathList.get(i));

			}

			ret.put("groupid", bmid);
			ret.Success = true;

		} catch (Exception ex) {
			ret.Success = false;
			ret.ErrorText = ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);

		}
		return ret;
	}

	public RPCParameter getRelativeGroupNameHTML(RPCParameter param) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String s = param.get("groupid", "");

			StringTokenizer stk = new StringTokenizer(s, ",");
			StringBuffer sb = new StringBuffer(1024);
			sb
					.append("<table border=0   bgcolor=#909090 cellpadding=2 cellspacing=1>");

			while (stk.hasMoreElements()) {
				String t = stk.nextToken().trim();
				if (t.equals("")) {
					continue;
				}
				int groupid = FF.String2Int(t);
				if (groupid == 0) {
					continue;
				}

				String h = getRelativeFullName(con, groupid);
				sb
						.append("<tr><td bgcolor=white>")
						.append(h)
						.append(
								"</td><td  bgcolor=white><span class='asbutton' onclick=' removeRelativeGroup(")
						.append(t).append("); '>删除</span></td></tr>");

			}
			sb
					.append("<tr><td colspan=2  align='right' bgcolor=white ><span class='asbutton' onClick='selectRelativeGroup();'><u>增加相对部门或岗位</u></span></td></tr>");
			sb.append("</table>");

			ret.put("relativename", sb.toString());
			ret.Success = true;

		} catch (Exception ex) {
			ret.Success = false;
			ret.ErrorText = ex.getMessage();
		} finally {
			dbf.ReleaseConnection(con);

		}
		return ret;

	}
}
