package dalnerio.flow.sollevex;
import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import excel.core.impl.DelayRun;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.impl.Sequence;
import jun.db.util.Base64Coder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.PictureData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;
import dalnerio.DBF;
import dalnerio.User;
import dalnerio.DalnerioTaskManage;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.DBFunction;
import dalnerio.util.FF;

public class LoadFlowFormConfig extends RemoteCaller{

	public static RPCParameter getSQLFromTemplate(
			HttpServletRequest request, int unit, String templateid,
			String queryName, boolean formatIt) {
		RPCParameter ret = new RPCParameter();
		try {
			String path = getTemplatePath(unit, templateid, MyFile.FORM);
			byte[] db = FF.readBytesFromFile(path + "/db.xml");
			if (db != null && db.length > 0) {
				try {
					KXML xml = KXML.newInstance(db);
					Document document = new Document();
					document.parse(xml);
					Element[] dsc = document.getRootElement().getElements(
							"datasource");
					String firstTable = "";
					for (int di = 0; di < dsc.length; di++) {

						Element e = dsc[di];
						String dsname = e.getAttributeValue("name", "");
						String type = e.getAttributeValue("type", "table");
						if (dsname.equals(queryName)) {
							if (type.equalsIgnoreCase("table")) {
								Element tableE = e.getElement("table");
								String tablename = tableE.getAttributeValue(
										"name", "");
								ret.put("sql", "select * from " + tablename);
							}
							if (type.equalsIgnoreCase("sql")) {
								Element sqle = e.getElement("sql");
								if (sqle != null) {
									String sql = sqle.getText();
									ret.put("sql", sql);
								}
							}

						}
					}
				} catch (Exception e) {
					FF.log(e.getMessage());
				}
			}

			String sql = ret.get("sql", "");
			if (formatIt) {
				sql = FF.removeInvalidCharOfSQL(sql);
				ret.put("sql", sql);
			}
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		return ret;
	}

	public static RPCParameter buildCtaisParam(String param) {
		JSONObject js = new JSONObject(param);
		String service = js.getString("service", "");
		JSONObject jp = js.getJSONObject("param", null);
		StringBuffer ps = new StringBuffer(1024);
		ps.append(
				"<business id=\"" + service + "\"  comment=\"" + "接口调用"
						+ "\">\r\n").append("<group>\r\n");

		Iterator it = jp.keys();
		while (it.hasNext()) {
			String pn = (String) it.next();
			String v = jp.getString(pn, "");
			ps.append("<data name=\"" + pn + "\" value=\"" + v + "\"/>\r\n");
		}

		ps.append("</group>\r\n</business>\r\n");
		String pp = ps.toString();
		try {
			pp = new String(pp.getBytes(), "GBK");
		} catch (Exception ex) {

		}
		System.out.println(pp);

		RPCParameter ret = new RPCParameter();
		ret.put("service", service);
		ret.put("param", pp);
		return ret;

	}

	public RPCParameter ctaisEJB(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String param = p.get("param", "");
		String url = p.get("url", "");
		String user = p.get("user", "");
		String pwd = p.get("pwd", "");

		RPCParameter pp = buildCtaisParam(param);

		String s = ctaisEJB(url, user, pwd, pp.get("service", ""),
				pp.get("param", ""));

		FF.log(s);
		ret.put("result", s);
		ret.Success = true;
		return ret;

	}

	public static String ctaisEJB(String url, String user, String pwd,
			String id, String param) {

		try {
			String s = CtaisEJB.doService(url, user, pwd, id, param);

			FF.log(s);
			JSONObject ret = new JSONObject();
			JSONObject da = new JSONObject();
			ret.put("data", da);
			ret.put("xmlsource", s);
			KXML xml = KXML.newInstance(s);
			Document document = new Document();
			document.parse(xml);
			Element[] scriptEs = document.getRootElement().getElement("group")
					.getElements("data");

			for (int si = 0; si < scriptEs.length; si++) {
				Element e = scriptEs[si];
				String name = e.getAttributeValue("name", "");
				String value = e.getAttributeValue("value", "");
				if (name.equals("returnCode")) {
					ret.put("returnCode", value);
				} else if (name.equals("returnMessage")) {
					ret.put("returnMessage", value);
				} else {
					da.put(name.toLowerCase(), value);
				}
			}

			Element[] business = document.getRootElement().getElement("group")
					.getElements("business");
			if (business.length > 0) {
				JSONArray ja_business = new JSONArray();
				ret.put("business", ja_business);
				for (int bi = 0; bi < business.length; bi++) {
					JSONArray ja_groups = new JSONArray();
					ja_business.put(ja_groups);

					Element[] groups = business[bi].getElements("group");
					for (int gi = 0; gi < groups.length; gi++) {
						JSONObject tjs = new JSONObject();
						ja_groups.put(tjs);

						Element[] datas = groups[gi].getElements("data");
						for (int si = 0; si < datas.length; si++) {
							Element e = datas[si];
							String name = e.getAttributeValue("name", "");
							String value = e.getAttributeValue("value", "");
							tjs.put(name.toLowerCase(), value);
						}
					}
				}

			}

			return ret.toString();
		} catch (Exception e) {
			FF.log(e.getMessage());
			return "";
		}

	}

	public RPCParameter initSequence(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String dsn = p.get("dsn", "");
		String key = p.get("key", "");
		String maxSQL = p.get("maxSQL", "");

		String error = initSequence(dsn, key, maxSQL);

		ret.Success = true;
		if (!error.equals("")) {
			ret.Success = false;
			ret.ErrorText = error;
		}

		return ret;
	}

	public static String initSequence(String dsn, String key, String maxSQL) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			Sequence.InitSequence(con, key, maxSQL);
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";

	}

	public RPCParameter nextSequence(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String dsn = p.get("dsn", "");
		String key = p.get("key", "");

		ret.put("next", nextSequence(dsn, key));
		ret.Success = true;

		return ret;
	}

	public static int nextSequence(String dsn, String key) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection(dsn);
			return Sequence.NextSequence(con, key);
		} catch (Exception e) {
			return -1;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	public RPCParameter readXLS(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		byte[] b = (byte[]) p.get("xls");
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(b);
			ret.put("json", readXLS(bai));
			bai.close();
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public static String readXLS(InputStream is) throws Exception {
		JSONObject book = new JSONObject();
		HSSFWorkbook wb = new HSSFWorkbook(is);
		int sheetNum = wb.getNumberOfSheets();

		JSONArray jsSheets = new JSONArray();
		book.put("sheets", jsSheets);

		for (int i = 0; i < sheetNum; i++) {
			HSSFSheet childSheet = wb.getSheetAt(i);

			int rowNum = childSheet.getLastRowNum();
			JSONObject jsSheet = new JSONObject();
			jsSheets.put(jsSheet);

			JSONObject jsCells = new JSONObject();
			jsSheet.put("cells", jsCells);

			for (int j = 0; j <= rowNum; j++) {
				HSSFRow row = childSheet.getRow(j);
				if (row != null) {
					int cellNum = row.getLastCellNum();
					for (int k = 0; k <= cellNum; k++) {
						HSSFCell cell = row.getCell(k);
						if (cell == null) {
							continue;
						}

						String t = "";
						int ct = cell.getCellType();
						if (ct == HSSFCell.CELL_TYPE_FORMULA)
							ct = cell.getCachedFormulaResultType();
						if (ct == HSSFCell.CELL_TYPE_BLANK)
							continue;

						if (ct == HSSFCell.CELL_TYPE_NUMERIC) {

							try {
								t = (String) ObjectTool.ChangeType(
										new BigDecimal(cell
												.getNumericCellValue()),
										"java.lang.String");
							} catch (Exception er) {
								t = String.valueOf(cell.getNumericCellValue());
							}

							try {
								if (HSSFDateUtil.isCellDateFormatted(cell)
										|| HSSFDateUtil
												.isCellInternalDateFormatted(cell)
										|| HSSFDateUtil
												.isValidExcelDate(cell
														.getNumericCellValue())) {
									Date date = HSSFDateUtil
											.getJavaDate(cell
													.getNumericCellValue());
									jsCells.put(
											"r" + (j + 1) + "c" + (k + 1)
													+ "_date",
											FF.Get_yyyyMMdd_Date(date));
								}
							} catch (Exception e) {

							}

						}
						if (ct == HSSFCell.CELL_TYPE_BOOLEAN) {
							t = String.valueOf(cell.getBooleanCellValue());
						}
						if (ct == HSSFCell.CELL_TYPE_STRING) {
							t = cell.getStringCellValue();
						}

						if (t.length() > 0) {
							jsCells.put("r" + (j + 1) + "c" + (k + 1), t);
						}

					}
				}
			}
		}

		JSONArray jsImages = new JSONArray();
		book.put("images", jsImages);

		List lst = wb.getAllPictures();
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			PictureData pict = (PictureData) it.next();
			pict.suggestFileExtension();
			byte[] bs = pict.getData();
			StringBuffer sb = new StringBuffer(1024);
			sb.append("$#{image}#$");
			sb.append(Base64Coder.encode(bs));
			jsImages.put(sb.toString());

		}
		book.put("success", true);
		return book.toString();
	}

	public RPCParameter deleteStringOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		String key = p.get("key", "-");
		String userid = p.get("userid", "0");

		try {
			String addr = FF.getClientIpAddr(request);
			key = addr + "/" + userid + "/" + key;

			if (User.DATA.containsKey(key)) {
				User.DATA.remove(key);
			}
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		ret.Success = true;
		return ret;
	}

	public RPCParameter uploadStringToServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		String key = p.get("key", "-");
		String userid = p.get("userid", "0");
		String str = p.get("string", "");

		try {
			String addr = FF.getClientIpAddr(request);
			key = addr + "/" + userid + "/" + key;

			if (User.DATA.containsKey(key)) {
				String t = (String) User.DATA.get(key);
				User.DATA.put(key, t + str);
			} else
				User.DATA.put(key, str);
			ret.put("key", key);

		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}
		ret.Success = true;
		return ret;
	}

	public static HashMap buildUserInfo(HttpServletRequest request) {
		User user = User.getUserFromRequest(request);
		HashMap map = new HashMap();
		map.put("name", user.getName());
		int userid = user.getId();	
		map.put("ssoname", User.getUserInfo(userid, "ssoname"));
		map.put("id", new Integer(userid));
		map.put("unit", new Integer(user.getUnit()));
		map.put("showname", user.getShowName());
		map.put("mobile", User.getUserInfo(userid, "mobile"));
		return map;
	}

	public RPCParameter runTask(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();

		HashMap map = buildUserInfo(request);

		String taskCode = p.get("taskCode", "");
		String args = p.get("args", "");
		String clientguid = p.get("clientguid", "");
		int delayMS = p.get("delayms", 0);
		try {
			ret.put("ret", runTask(taskCode, args, clientguid, map, delayMS));
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			ret.put("ret", ret.ErrorText);
		}
		return ret;
	}

	public static Object runTask(HttpServletRequest request, String taskCode,
			String args) {

		HashMap currentUserInfo = buildUserInfo(request);

		int delayMS = 0;
		try {
			Object v = runTask(taskCode, args, "", currentUserInfo, delayMS);
			return v;
		} catch (Exception e) {
			return null;
		}

	}

	public static Object runTask(String taskCode, String args, String clientguid,
			HashMap currentUserInfo, int delayMS) throws Exception {
		return runTask(taskCode, args, clientguid, currentUserInfo, false,
				delayMS);
	}

	public static Object runTask(String taskCode, String args, String clientguid,
			HashMap currentUserInfo, boolean runAsRPCCall, int delayMS)
			throws Exception {

		DBF dbf = DBF.getInstance();
		Connection con = null;
		int taskID = 0;
		try {
			if (taskCode.startsWith("id=")) {
				taskCode = taskCode.substring(3);
				taskID = FF.String2Int(taskCode);
			} else {
				con = dbf.getConnection();
				String t = taskCode;
				if (t.indexOf(";") > 0) {
					t = t.substring(0, t.indexOf(";"));
				}
				// quotes are doubled so the code stays inside the SQL literal
				String sql = "select id from oa_task where code='"
						+ t.replace("'", "''") + "'";
				if (runAsRPCCall) {
					sql += "  and  runasrpccall=1";
				}

				taskID = FF.GetIntFromSQL(con, sql);

			}
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		if (taskID > 0) {
			if (delayMS == 0) {
				return DalnerioTaskManage.runTask("", taskID, args, clientguid,
						currentUserInfo);
			} else {

				String key = taskCode + "-" + args + "-" + clientguid + "-"
						+ currentUserInfo.toString();

				final int $taskID = taskID;
				final String $args = args;
				final String $clientguid = clientguid;
				final HashMap $currentUserInfo = currentUserInfo;

				DelayRun.delayRun(key, new TimerTask() {
					@Override
					public void run() {
						DalnerioTaskManage.runTask("", $taskID, $args,
								$clientguid, $currentUserInfo);
					}
				}, delayMS);

				return "异步执行时，无返回结果";
			}

		}
		FF.log("指定的任务不存在或禁止调用");
		return null;
	}

	public RPCParameter buildTreeJSONData(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			String dataSource = p.get("datasource", "");
			String sql = p.get("sql", "");
			String rootValue = p.get("rootValue", "");
			String rootLabel = p.get("rootLabel", "");
			String group = p.get("group", "");

			String id = p.get("id", (String) null);

			con = dbf.getConnection(dataSource);

			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select * from (" + sql + " ) a ");
			FF.log(sql);
			if (ds.getColumnCount() == 0) {
				throw new Exception("SQL不合法");
			}
			String suffix = (ds.getColumnProperty("id").getUniformDataType() == 3) ? "'"
					: "";

			if (id == null) {

				ds.retrieve();

				// rows whose parent is not present in the result hang under the root
				HashMap<String, String> pidMap = new HashMap<String, String>();
				pidMap.put(rootValue, "");
				for (int i = 0; i < ds.getRowCount(); i++) {

					String tid = ds.getString(i, "id");
					String pid = ds.getString(i, "pid");

					pidMap.put(tid, pid);
				}
				for (int i = 0; i < ds.getRowCount(); i++) {
					String pid = ds.getString(i, "pid");
					if (!pidMap.containsKey(pid)) {
						ds.setValue(i, "pid", rootValue);
					}
				}

			} else {

				String null_value = id;
				if (DBFunction.isOracle(con)) {
					if (null_value.equals("")) {
						null_value = "-";
					}

				}

				sql = " select * from (" + sql + ") a where  "
						+ DBFunction.dbf_isnull(con) + " (pid ," + suffix
						+ null_value + suffix + ") ="
						+ DBFunction.dbf_isnull(con) + " (" + suffix + id
						+ suffix + " ," + suffix + null_value + suffix + ")  ";

				ds = DataStoreFactory.newDataStore(con, sql);
				ds.retrieve();

			}

			JSONArray ja = new JSONArray();

			HashMap exist = new HashMap();
			StringBuffer log = new StringBuffer();

			buildTreeJSONData(ja, ds, (id == null ? rootValue : id), group,
					suffix, exist, log);
			ret.put("treedata", ja);
			ret.put("log", log.toString());
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;

	}

	public static void buildTreeJSONData(JSONArray ja, DataStore_2 ds,
			String pValue, String group, String suffix, HashMap exist,
			StringBuffer log) {

		// each parent key is expanded at most twice to stop cycles
		String key = group + "-" + pValue;
		if (exist.containsKey(key)) {
			log.append(key + "存在循环。");
			if (((Integer) exist.get(key)).intValue() == 2) {
				return;
			}
		} else {
			exist.put(key, 0);
		}
		exist.put(key, ((Integer) exist.get(key)).intValue() + 1);
		int n = ds.getRowCount();

		boolean existsChildrenCOunt = ds.col2Index("childrencount") >= 0;

		for (int i = 0; i < n; i++) {

			String id = ds.getString(i, "id");
			String pid = ds.getString(i, "pid");
			String caption = ds.getString(i, "caption");

			if (id.equals("")) {
				continue;
			}

			if (pid.equals(pValue)) {
				JSONObject node = new JSONObject();

				node.put("text", caption);
				node.put("id", id);
				node.put("pid", pid);
				node.put("value", ds.getString(i, "value"));
				node.put("keys", ds.getString(i, "keys"));

				node.put("group", group);

				if (existsChildrenCOunt) {
					node.put("childrencount", ds.getInt(i, "childrencount"));
				}

				ja.put(node);
			}
		}

		for (int i = 0; i < ja.length(); i++) {
			JSONObject node = ja.getJSONObject(i);
			String id = node.getString("id", "");
			JSONArray subitems = new JSONArray();
			buildTreeJSONData(subitems, ds, id,
					node.getString("group", ""), suffix, exist, log);
			if (subitems.length() > 0) {
				node.put("subitems", subitems);
			}
		}

	}
	

}
