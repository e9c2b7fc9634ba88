/*
 * Exposes server-side operations as RPC methods on a RemoteCaller subclass. Almost every instance
 * method reads named values, with defaults, from the incoming RPCParameter, calls a static worker
 * of the same name, and packs the result or the exception text into a fresh RPCParameter. The
 * workers cover internal and outer mail, work dispatch, attachments, tree codes, schedules,
 * favorites and role grants, HTTP and SOAP calls, FTP, SAP RFC calls, image merging, templating
 * and user records. Each method that borrows a connection from DBF.getInstance() releases it in a
 * finally block, so one call never leaks a connection into the next. Outcomes are reported in
 * mixed styles: the Success/ErrorText fields, "success"/"response" keys in the payload, an empty
 * string meaning no error, or -1 for a failed insert.
 */
package dalnerio.flow.sollevex;

import IM.server.PushServer;
import IM.server.Server;

import System.WiseScript;

import sollevex.RPCParameter;
import sollevex.RemoteCaller;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

import excel.core.impl.DelayRun;

import flow.ZDataParser;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.core.ObjectTool;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base64Coder;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kxml.parser.KXML;

import evvobex.SapExecutor;
import evvobex.SapHelper;
import evvobex.EvvoBexStore;
import evvobex.SapProxy;

import taobao.top.TaoBaoTOP;

import dalnerio.DBF;
import dalnerio.Encoding;
import dalnerio.RBAC.RoleRightManage;
import dalnerio.User;
import dalnerio.DalnerioTask;
import dalnerio.bill.rpc.UploadBillAttaichment;
import dalnerio.code.rpc.TreeCodeClassManage;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.StringZIP;
import dalnerio.flow.engine.FE_Dispatch;
import dalnerio.flow.engine.FlowEngine;
import dalnerio.flow.engine.im.FlowScriptEngineOnServer;
import dalnerio.flow.jsprpc.SaveMyWork;
import dalnerio.flow.jsprpc.WorkToExcel;
import dalnerio.flow.mobile.MFlowOne2Image;
import dalnerio.mail.jstl.MyDir;
import dalnerio.mail.jstl.MyFile;
import dalnerio.mail.jstl.System_BaseInfo;
import dalnerio.mail.jstl.UserAndGroupCache;
import dalnerio.mail.rpc.FavoriteSysClassManage;
import dalnerio.mail.rpc.InnerMailManage;
import dalnerio.mail.rpc.LayoutCompiler;
import dalnerio.mail.rpc.Schedule;
import dalnerio.news.jstl.StringTemplateLoader;
import dalnerio.util.DirCopyUtil;
import dalnerio.util.FF;
import dalnerio.util.SendMail;

import zjdf.dalnerio.LDAP_AD;

/**
 * Declares no fields of its own. The only shared state it touches lives in other classes' static
 * caches: LoadFlowFormConfig.globalDDLBCache in clearDDLBCache, and the DalnerioTask maps in
 * getRunTaskShowInfo.
 */
public class ExtendedFunction extends RemoteCaller {

	/**
	 * RPC entry for internal mail: it always passes deleteAfterSend=false and returns the new
	 * mail's guid under "guid"; any exception from the worker becomes Success=false with its
	 * message.
	 */
	public RPCParameter sendInnerMail(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();

		String senderName = p.get("senderName", "");
		String title = p.get("title", "");
		String cc = p.get("cc", "");
		String sendToList = p.get("sendToList", "");
		String body = p.get("body", "");
		String refData = p.get("refdata", "");
		String attachmentConfig = p.get("attachmentConfig", "");
		try {
			ret.put("guid", sendInnerMail(request, senderName, title, sendToList, cc, body, attachmentConfig, refData,
					false));
			ret.Success = true;

		} catch (Exception e) {

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	/**
	 * 
	 * @param request
	 * @param senderName
	 * @param title
	 * @param sendToList
	 * @param cc
	 * @param body
	 * @param attachmentConfig
	 *            {"workid":600}
	 * @param refData
	 * @param deleteAfterSend
	 * @return
	 */
	public static String sendInnerMail(HttpServletRequest request, String senderName, String title, String sendToList,
			String cc, String body, String attachmentConfig, String refData, boolean deleteAfterSend) throws Exception {
		// Inserts one oa_mail_send row, looks up its database id by guid, optionally attaches an
		// Excel export of a work, and only then hands that id to InnerMailManage.sendMail, so the
		// row and its attachment exist before sending starts.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from  oa_mail_send");
			// Row 0 created here is the only row in the store; every later setValue(0, ...) fills
			// this new mail.
			ds.insertRow(0);
			// Registers oa_mail_send, keyed by id, as the update target so that update(true) at
			// the end writes the inserted row there.
			ds.setUpdateProperty("oa_mail_send", "id", "*|~id", "id");
			int senderID = User.UserName2ID(senderName);
			// An unknown sender name (id 0 or negative) falls back to user id 1, so the mail is
			// still stored with a valid sender.
			if (senderID <= 0) {
				senderID = 1;
			}
			// The guid is the only handle on the row before the insert; it is used to read back
			// the database id and is returned to the caller.
			String guid = DataStoreFactory.newGUID();
			ds.setValue(0, "guid", guid);
			// The flag, delay and delete columns start at zero, so the new mail begins as unsent,
			// with no receipt and no delayed send.
			ds.setValue(0, "hadsend", 0.0);
			ds.setValue(0, "needreceipt", 0.0);
			ds.setValue(0, "userid", senderID);

			ds.setValue(0, "delaysend", 0.0);
			ds.setValue(0, "delaysendhour", 0.0);
			ds.setValue(0, "delaysendminute", 0.0);

			ds.setValue(0, "emltitle", title);
			ds.setValue(0, "emldate", new Date());
			ds.setValue(0, "sendto", sendToList);
			ds.setValue(0, "cc", cc);

			ds.setValue(0, "refdata", refData);

			ds.setValue(0, "deleteflag", 0.0);
			// Stored as 1 or 0; the RPC entry above always passes false.
			ds.setValue(0, "deleteaftersend", deleteAfterSend ? 1 : 0);

			// Recipients and cc are joined with a space and read back from the store, so a single
			// tokenizer pass builds display names for both lists.
			String sendto = ds.getString(0, "sendto") + " " + ds.getString(0, "cc");

			// Full-width spaces (U+3000) become ASCII spaces so the tokenizer splits names
			// separated by either kind.
			sendto = sendto.replaceAll("　", " ");

			StringTokenizer stk = new StringTokenizer(sendto, " ");
			StringBuffer sb = new StringBuffer(1024);
			while (stk.hasMoreElements()) {
				String name = (String) stk.nextElement();
				name = name.trim();
				// Everything from the first "[" onward is dropped before the lookup, e.g.
				// "userA[dept]" becomes "userA".
				int p = name.indexOf("[");
				if (p >= 0) {
					name = name.substring(0, p).trim();
				}

				// Skips tokens that end up empty, such as a token that was only "[...]", so no
				// stray comma appears.
				if (name.equals("")) {
					continue;
				}
				// A comma goes only between entries, giving text such as "Show A,Show B".
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(User.UserName2ShowName(name));
			}

			ds.setValue(0, "sendtoccshowname", sb.toString());

			String emlbody = body;

			emlbody = FF.removeAbsoluteURLPath(request, emlbody);

			ds.setValue(0, "emlbody", emlbody);

			// If the insert fails, the store's error message is thrown and nothing else happens:
			// no attachment and no send.
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			// The id is read back by the guid written above; it links the attachment rows and the
			// send call to this mail.
			int ID = FF.GetIntFromSQL(con, "select id from oa_mail_send where guid='" + guid + "'");

			// attachmentConfig is JSON object text such as {"workid":600}; without a positive
			// workid no attachment is made.
			JSONObject jo = new JSONObject(attachmentConfig);

			int workid = jo.getInt("workid", -1);
			if (workid > 0) {
				// The attachment is named after the work's subject plus ".xls", passed through
				// FF.checkStringAsFileName before use as a file name.
				String aname = FF.GetStringFromSQL(con, "select subject from oa_mywork where id=" + workid) + ".xls";
				aname = FF.checkStringAsFileName(aname);

				String content = FF.GetStringFromSQL(con, "select  ui2xml from oa_mywork where id=" + workid);
				// Stored ui2xml longer than 10 characters is treated as zipped and unpacked with
				// StringZIP.unzip; shorter values are used as they are.
				if (content.length() > 10) {
					content = StringZIP.unzip(content);
				}

				// convertToXLS returns the temp path whether or not writing succeeded.
				String tempFile = convertToXLS(aname, content);

				// The global flag innermailattachmentsavetodb equal to 1 selects the mode given to
				// SaveFileToDB; with a null request the config comes from
				// System_BaseInfo.getInstance(1).
				boolean innermailattachmentsavetodb = FF.getIntFromMap(
						(request == null ? System_BaseInfo.getInstance(1) : System_BaseInfo.getInstance(request))
								.GlobalConfig,
						"innermailattachmentsavetodb", 0) == 1;

				InnerMailManage.SaveFileToDB(tempFile, aname, con, guid, ID, senderID, innermailattachmentsavetodb);

				// The temp file is deleted only after SaveFileToDB has returned.
				FF.DeleteFile(tempFile);

			}
			InnerMailManage.sendMail(con, ID);

			return guid;
		} catch (Exception e) {
			// Rethrown unchanged so the RPC wrapper reports the message; the finally block still
			// releases the connection.
			throw e;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * Builds AppRoot/temp/<aname>, parses content as XML with KXML, lets WorkToExcel.InitUI fill a
	 * new HSSFWorkbook, and writes it there. Exceptions are caught and dropped, and the path is
	 * returned in every case.
	 */
	public static String convertToXLS(String aname, String content) {
		String filename = System_BaseInfo.AppRoot + "/temp/";
		// The temp directory is created first so that FileOutputStream does not fail on a missing
		// folder.
		FF.MkDirs(filename);
		// aname is appended as given, so two exports with the same subject share one temp path.
		filename = filename + aname;

		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(new File(filename)));
			HSSFWorkbook book = new HSSFWorkbook();

			KXML xml = KXML.newInstance(content);
			WorkToExcel.InitUI(xml, book);
			book.write(bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {

		}
		return filename;

	}

	/**
	 * 调度指定的工作
	 * 
	 * @param p
	 *            参数列表
	 * @return
	 */
	public RPCParameter dispatchWork(RPCParameter p) {
		// workid defaults to 0. The static dispatchWork handles its own exceptions, so this method
		// sets Success=true once it returns.
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		HttpServletResponse response = (HttpServletResponse) p.response();
		int workid = p.get("workid", 0);
		String toList = p.get("toList", "");

		try {

			dispatchWork(request, response, workid, toList);

			ret.Success = true;
		} catch (Exception e) {

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public static void dispatchWork(HttpServletRequest request, HttpServletResponse response, int workid,
			String toList) {
		// A connection is opened and released around the dispatch, while FE_Dispatch.Dispatch
		// receives the request, the response, an empty string, the work id as text and the target
		// list.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			FE_Dispatch.Dispatch(request, response, "", workid + "", toList);

		} catch (Exception e) {
			// The exception is passed to FF.log and not rethrown.
			FF.log(e);
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 将图片保存为附件
	 * 
	 * @param p
	 *            参数列表
	 * @return
	 */
	public RPCParameter saveAsAttachment(RPCParameter p) {
		// Writes the image bytes into a fresh timestamp-named folder under
		// MyDir.GetUserRootPath(1), registers the file as a bill attachment (type "bill") or a
		// work attachment (type "flow"), then deletes the folder. With any other type the file is
		// written and removed, nothing is registered, and Success is still true.
		RPCParameter ret = new RPCParameter();

		int workid = p.get("workid", 0);
		String guid = p.get("guid", "");
		int userid = p.get("userid", 0);
		String name = p.get("name", "");
		byte b[] = (byte[]) p.get("image");
		String type = p.get("type", "");
		String atype = p.get("atype", "");
		String tableName = p.get("tablename", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// A timestamp folder per call means the DelTree below removes only the folder written
			// here.
			String path = MyDir.GetUserRootPath(1) + "/" + FF.Get_yyyyMMddHHmmss_noDotFormatedString(new Date());
			FF.MkDirs(path);
			String file = path + "/" + name;
			FF.SaveToFile(path, name, b);
			if (type.equals("bill")) {

				UploadBillAttaichment.newAttachmentForBillToSave(userid, file, name, con, tableName, guid, false,
						false);
			}
			if (type.equals("flow")) {

				SaveMyWork.newAttachmentForWorkToSave(userid, file, name, con, workid, guid, false, false, atype);
			}
			// Runs after both attachment helpers have returned, which were given the full path in
			// file.
			FF.DelTree(path);
			ret.Success = true;
		} catch (Exception e) {

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Overwrites the ui2xml column of one oa_mywork row. A missing id throws the message below,
	 * which ends up in ErrorText with Success=false.
	 */
	public RPCParameter setWorkUI2XML(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		int workid = p.get("id", 0);
		String xml = p.get("ui2xml", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id, ui2xml from  oa_mywork");
			// The update target is set before the retrieve so that update(true) writes the changed
			// row back to oa_mywork by id.
			ds.setUpdateProperty("oa_mywork", "id", "*|~id", "id");
			ds.retrieve("id=" + workid);

			if (ds.getRowCount() == 0) {
				throw new Exception("指定的工作 id=" + workid + "不存在，无法更新UI2XML ");
			}

			// Stored as passed in; sendInnerMail unzips any stored ui2xml longer than 10
			// characters, so the value is read back in that form there.
			ds.setValue(0, "ui2xml", xml);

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

	/**
	 * The request text arrives under the key "request" and goes to the worker as the API body.
	 * Timeouts default to 0, and Success is set true after the call returns.
	 */
	public RPCParameter callTaobaoTOP(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String method = p.get("method", "");
		String api = p.get("request", "");
		int connectTimeout = p.get("connectTimeout", 0);
		int readTimeout = p.get("readTimeout", 0);

		ret.put("response", callTaobaoTOP(method, api, connectTimeout, readTimeout));
		ret.Success = true;

		return ret;
	}

	/**
	 * Server URL, app key, secret and session come from the global config of instance 1 under the
	 * keys topappserverurl, topappkey, topappsecret and topappsession; a missing key passes null
	 * on to TaoBaoTOP.doPost.
	 */
	public static String callTaobaoTOP(String method, String request, int connectTimeout, int readTimeout) {
		System_BaseInfo sys = System_BaseInfo.getInstance(1);
		String serverUrl = (String) sys.GlobalConfig.get("topappserverurl");
		String appKey = (String) sys.GlobalConfig.get("topappkey");
		String appSecret = (String) sys.GlobalConfig.get("topappsecret");
		String session = (String) sys.GlobalConfig.get("topappsession");
		return TaoBaoTOP.doPost(serverUrl, method, request, appKey, appSecret, session, connectTimeout, readTimeout);
	}

	/**
	 * A new GUID becomes the id of the new tree node and is returned under "id". NewSubItem's
	 * result text is parsed, but Success depends only on whether an exception is thrown.
	 */
	public RPCParameter createCodeItem(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String table = p.get("table", "");
		String pid = p.get("pid", "");
		String internalCode = p.get("internalCode", "");
		String className = p.get("className", "");
		String shortCut = p.get("shortCut", "");
		boolean isLeaf = p.get("isLeaf", false);
		String summary = p.get("summary", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String id = DataStoreFactory.newGUID();
			String s = TreeCodeClassManage.NewSubItem(con, table, pid, id, internalCode, className, shortCut, isLeaf,
					summary);
			ZDataParser zdp = new ZDataParser(s);
			ret.put("id", id);
			ret.Success = true;
		} catch (Exception e) {

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}

		return ret;
	}

	/**
	 * Passes url, username and pwd to LDAP_AD and returns its result under "data"; Success is not
	 * assigned here.
	 */
	public RPCParameter getUserInfoFromActiveDirectory(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String url = p.get("url", "");
		String username = p.get("username", "");
		String pwd = p.get("pwd", "");
		ret.put("data", LDAP_AD.getUserInfoFromActiveDirectory(url, username, pwd));

		return ret;
	}

	public RPCParameter getServerName(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.put("serverName", Server.COMPUTERNAME);
		return ret;
	}

	public RPCParameter getServerIPAddress(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.put("serverIPAddress", Server.IPADDRESS);
		return ret;
	}

	/**
	 * Removes the cached drop-down list stored under the given name, so the next use of that name
	 * finds no cache entry; an empty name removes the key "".
	 */
	public RPCParameter clearDDLBCache(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String ddlbName = p.get("ddlb", "");
		LoadFlowFormConfig.globalDDLBCache.remove(ddlbName);
		ret.Success = true;
		return ret;
	}

	/**
	 * Reads group.json from the form template folder of the calling user's unit. The value under
	 * key dsn must be an array of objects, and the first object whose "name" equals the requested
	 * name is returned as JSON text under "define". With no match, "define" is absent and Success
	 * is still true.
	 */
	public RPCParameter getReportGroupDefine(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String templateID = p.get("templateid", "");
		String dsn = p.get("dsn", "");
		String name = p.get("name", "");
		HttpServletRequest request = (HttpServletRequest) p.request();
		// The request must carry a logged-in user, because user.getUnit() selects the template
		// folder.
		User user = User.getUserFromRequest(request);
		String path = LoadFlowFormConfig.getTemplatePath(user.getUnit(), templateID, MyFile.FORM);
		String fileName = path + "/group.json";
		JSONObject js = new JSONObject(FF.ReadFile(fileName));
		JSONArray ja = js.getJSONArray(dsn, null);
		if (ja == null) {
			// The empty array is added only to the in-memory object; group.json is not written
			// back.
			ja = new JSONArray();
			js.put(dsn, ja);
		}
		for (int i = 0; i < ja.length(); i++) {
			JSONObject one = ja.getJSONObject(i);
			if (one.getString("name", "").equals(name)) {
				ret.put("define", one.toString());
				break;
			}
		}
		ret.Success = true;
		return ret;
	}

	public RPCParameter freemaker(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String html = p.get("html", "");
		String data = p.get("data", "");
		ret.put("html", freemaker(html, data));

		ret.Success = true;
		return ret;
	}

	/**
	 * Renders the html text as a FreeMarker template against a data model built from the JSON text
	 * in data. Any exception's message is returned in place of rendered output, so callers receive
	 * error text where they expect html.
	 */
	public static String freemaker(String html, String data) {

		Configuration cfg = new Configuration();
		cfg.setDefaultEncoding("UTF-8");

		// The loader wraps the html text itself, and the template is then fetched under the empty
		// name.
		cfg.setTemplateLoader(new StringTemplateLoader(html));

		Template t;
		try {
			t = cfg.getTemplate("");

			StringWriter out = new StringWriter();
			JSONObject js = new JSONObject(data);
			HashMap root = new HashMap();

			FF.addJSON2Map(js, root);

			FF.checkNullObjectOfMap(root);

			t.process(root, out);

			String ret = out.toString();

			return ret;
		} catch (Exception e) {
			return e.getMessage();
		}

	}

	/**
	 * Returns the JSON text built by the worker, {"success":...,"response":...}, under "response";
	 * Success is not assigned here.
	 */
	public RPCParameter httpPost(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String url = p.get("url", "");
		String config = p.get("config", "");
		ret.put("response", httpPost(url, config));
		return ret;
	}

	/**
	 * Config keys: "header" (object), "proxy" {address, port default 8080}, "json" or "body" for
	 * JSON posts, "file" (array of paths) and "field" (object) for multipart posts, and "response"
	 * {saveToFile, charset default UTF-8}. Every outcome comes back as JSON text.
	 */
	public static String httpPost(String url, String config) {
		HttpClient client = new DefaultHttpClient();

		JSONObject ret = new JSONObject();
		ret.put("success", true);
		ret.put("response", "");

		try {
			JSONObject cfg = new JSONObject(config);

			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpPost post = new HttpPost(url);

			boolean applicationJSON = false;
			JSONObject headerConfig = cfg.getJSONObject("header", null);
			if (headerConfig != null) {
				Iterator it = headerConfig.getMap().keySet().iterator();
				while (it.hasNext()) {
					String k = ((String) it.next()).trim();
					String v = headerConfig.getString(k, "").trim();

					// Only a trimmed, case-insensitive exact "application/json" header switches to
					// JSON mode; "application/json; charset=utf-8" does not match and falls
					// through to multipart.
					if (k.equalsIgnoreCase("content-type") && v.equalsIgnoreCase("application/json")) {
						applicationJSON = true;
					}
					post.setHeader(k, v);
				}
			}

			JSONObject proxyConfig = cfg.getJSONObject("proxy", null);
			if (proxyConfig != null) {
				String address = proxyConfig.getString("address", "");
				if (!address.equals("")) {
					// The proxy is used only when address is non-empty; port 8080 applies when the
					// key is absent.
					HttpHost proxy = new HttpHost(address, proxyConfig.getInt("port", 8080));
					post.getParams().setParameter("http.route.default-proxy", proxy);
				}
			}

			if (applicationJSON) {

				// A "json" object takes precedence over "body"; body is sent through toString(),
				// so it may be a string or a JSON value.
				JSONObject jsonParam = cfg.getJSONObject("json", null);
				if (jsonParam == null) {
					Object b = cfg.get("body");
					if (b == null) {
						// With neither key present the exception lands in the outer catch and
						// yields success=false with this message.
						throw new Exception("json, body 必须存在一个");
					}

					StringEntity entity = new StringEntity(b.toString(), "utf-8");
					entity.setContentEncoding("UTF-8");
					entity.setContentType("application/json");
					post.setEntity(entity);
				} else {
					StringEntity entity = new StringEntity(jsonParam.toString(), "utf-8");
					entity.setContentEncoding("UTF-8");
					entity.setContentType("application/json");
					post.setEntity(entity);
				}
			} else {
				JSONArray files = cfg.getJSONArray("file", null);
				MultipartEntity mpEntity = new MultipartEntity();
				if (files != null) {
					for (int i = 0; i < files.length(); i++) {

						// Each path becomes a part named by its index, "file0", "file1" and so on,
						// after Encoding.FileName4ReadWrite is applied.
						File file = new File(Encoding.FileName4ReadWrite(files.getString(i)));
						ContentBody cbFile = new FileBody(file);
						mpEntity.addPart("file" + i, cbFile);
					}
				}

				JSONObject fields = cfg.getJSONObject("field", null);

				if (fields != null) {
					Iterator it = fields.keys();
					while (it.hasNext()) {
						String name = (String) it.next();
						String value = fields.getString(name, "");
						// Each field value is sent as a UTF-8 text part; non-string values are
						// read with getString and default "".
						mpEntity.addPart(new FormBodyPart(name, new StringBody(value, Charset.forName("UTF-8"))));
					}
				}

				post.setEntity(mpEntity);
			}

			JSONObject responseConfig = cfg.getJSONObject("response", new JSONObject());
			String responseToFile = responseConfig.getString("saveToFile", "");
			String responseCharset = responseConfig.getString("charset", "UTF-8");

			HttpResponse response = client.execute(post);

			// Only status 200 reads the body; any other status puts the status line, such as
			// "HTTP/1.1 404 Not Found", into response with success=false.
			if (200 == response.getStatusLine().getStatusCode()) {
				BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
				BufferedOutputStream bos = null;
				ByteArrayOutputStream baos = null;

				// A non-empty saveToFile streams the body into that file and leaves response as
				// ""; otherwise the body is buffered in memory and decoded with the configured
				// charset.
				if (!responseToFile.equals("")) {
					bos = new BufferedOutputStream(
							new FileOutputStream(new File(Encoding.FileName4ReadWrite(responseToFile))));
				} else {
					baos = new ByteArrayOutputStream();
					bos = new BufferedOutputStream(baos);
				}

				// The body is copied in 32768-byte chunks until read returns nothing more.
				int once = 32768;
				byte[] buffer = new byte[once];
				int actually = 0;
				while ((actually = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, actually);
				}

				bos.flush();
				bos.close();
				bis.close();

				if (responseToFile.equals("")) {
					ret.put("response", new String(baos.toByteArray(), responseCharset));
				}

			} else {
				ret.put("success", false);
				ret.put("response", response.getStatusLine().toString());
			}

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("response", e.getMessage());
		} finally {

			// Each call builds its own DefaultHttpClient, so shutting its connection manager down
			// here affects only this request.
			client.getConnectionManager().shutdown();
		}

		return ret.toString();
	}

	public RPCParameter fileCopy(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String fromFile = p.get("fromFile", "");
		String toFile = p.get("toFile", "");
		boolean overWrite = p.get("overWrite", false);
		// An empty string from FF.fileCopy leaves ret at its defaults; any other text sets
		// Success=false with that text as ErrorText.
		String err = FF.fileCopy(fromFile, toFile, overWrite);
		if (err.equals("")) {
			return ret;
		}
		ret.Success = false;
		ret.ErrorText = err;
		return ret;
	}

	public RPCParameter fileDelete(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String fileName = p.get("fileName", "");

		// The result of FF.DeleteFile is not reported, and Success is always true;
		// deleteFileOnServer returns that result under "ok".
		FF.DeleteFile(fileName);

		ret.Success = true;
		ret.ErrorText = "";

		return ret;
	}

	public RPCParameter safeURL(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String url = p.get("url", "");

		ret.put("url", FF.URLEncoder(url));

		ret.Success = true;
		ret.ErrorText = "";

		return ret;
	}

	public RPCParameter newSchedule(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String configs = p.get("configs", "");
		ZDataParser zdp = new ZDataParser(newSchedule(configs));

		// The worker returns Schedule.Edit's reply; ok="true" means Success with the new guid,
		// anything else means failure with the error text and an empty guid.
		if (zdp.get("ok", "").equals("true")) {
			ret.Success = true;
			ret.ErrorText = zdp.get("error", "");
			ret.put("guid", zdp.get("guid", ""));
		} else {
			ret.Success = false;
			ret.ErrorText = zdp.get("error", "");
			ret.put("guid", "");
		}

		return ret;
	}

	/**
	 * Every top-level key of the config JSON is copied into the map as a string for Schedule.Edit.
	 * user_id defaults to 0 and creator_id defaults to user_id, e.g. {"user_id":7} makes both 7.
	 */
	public static String newSchedule(String configs) {

		JSONObject js = new JSONObject(configs);
		Iterator it = js.keys();
		HashMap map = new HashMap();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = js.getString(key, "");
			map.put(key, value);
		}

		int user_id = js.getInt("user_id", 0);
		int creator_id = js.getInt("creator_id", user_id);

		String ret = Schedule.Edit(map, creator_id, user_id);

		return ret;
	}

	public RPCParameter setParentSchedule(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String guid = p.get("guid", "");
		String parentGuid = p.get("parentGuid", "");
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			String err = setParentSchedule(con, guid, parentGuid);

			// An empty error string from the worker means success.
			ret.Success = err.equals("");
			ret.ErrorText = err;

		} catch (Exception e) {
			// Exceptions here are written as "success"/"response" payload keys, not into the
			// Success and ErrorText fields.
			ret.put("success", false);
			ret.put("response", e.getMessage());
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	/**
	 * Turns Schedule.setParent's reply into an error string: "" when ok is "true", otherwise the
	 * reply's error text.
	 */
	public static String setParentSchedule(Connection con, String guid, String parentGuid) {
		String ret = Schedule.setParent(con, guid, parentGuid);
		ZDataParser zdp = new ZDataParser(ret);

		if (zdp.get("ok", "").equals("true")) {

			return "";
		}
		return zdp.get("error", "");
	}

	public RPCParameter fileExistsOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String file = p.get("fileName", "");
		// fileExistsOnServer and deleteFileOnServer apply only FF.replaceTokerInFileName, while
		// getFileSizeOnServer also applies Encoding.FileName4ReadWrite.
		file = FF.replaceTokerInFileName(file);

		ret.put("exists", FF.fileExists(file));

		ret.Success = true;
		return ret;
	}

	public RPCParameter deleteFileOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String file = p.get("fileName", "");
		file = FF.replaceTokerInFileName(file);

		ret.put("ok", FF.DeleteFile(file));

		ret.Success = true;
		return ret;
	}

	public RPCParameter getFileSizeOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String file = p.get("fileName", "");
		FF.log("取文件大小：" + file);
		file = FF.replaceTokerInFileName(file);
		file = Encoding.FileName4ReadWrite(file);
		FF.log("整理后的文件名为：" + file);

		// File.length() returns 0 for a missing file, so "filesize" cannot tell an absent file
		// from an empty one.
		File f = new File(file);
		FF.log(file + "文件大小是" + f.length());
		ret.put("filesize", f.length());

		ret.Success = true;
		return ret;
	}

	public RPCParameter encrypt(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String str = p.get("str", "");
		String key = p.get("key", "");

		// encrypt and decrypt take the same str/key pair and return the result under "ret" with
		// Success=true.
		ret.put("ret", FF.EncryptString(str, key));

		ret.Success = true;
		return ret;
	}

	public RPCParameter decrypt(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		String str = p.get("str", "");
		String key = p.get("key", "");

		ret.put("ret", FF.DecryptString(str, key));

		ret.Success = true;
		return ret;
	}

	/**
	 * 合并服务上的一系列照片
	 * 
	 * @param p
	 *            RPCParameter参数，包括如下参数<br>
	 *            jsonSoureFiles 要合并的文件 json 数组 <br>
	 *            toFile 合并完成后，保存的文件 <br>
	 *            dir 方向 1为垂直方向，0为水平方向
	 * @return
	 */
	public RPCParameter mergeImagesOnServer(RPCParameter p) {
		// dir defaults to 1 (vertical). An exception puts success=false and its message into the
		// payload, but Success is still set true afterwards.
		RPCParameter ret = new RPCParameter();
		String jsonSoureFiles = p.get("jsonSoureFiles", "");
		String toFile = p.get("toFile", "");
		int dir = p.get("dir", 1);
		try {
			mergeImagesOnServer(jsonSoureFiles, toFile, dir);
		} catch (Exception e) {
			ret.put("success", false);
			ret.put("response", e.getMessage());

		}
		ret.Success = true;
		return ret;
	}

	/**
	 * Uses two passes over the files: the first measures each image to size the canvas, and the
	 * second copies pixels and whitens the gaps. Vertically the canvas is max width by summed
	 * height; horizontally it is summed width by max height. An empty list gives a 0x0 canvas,
	 * which BufferedImage rejects with an IllegalArgumentException.
	 */
	public static void mergeImagesOnServer(String jsonSoureFiles, String toFile, int direction) throws Exception {

		JSONArray ja = new JSONArray(jsonSoureFiles);

		// The output format is the text after the last dot, e.g. "out.png" gives "png"; a name
		// without a dot is rejected before any file is read.
		int p = toFile.lastIndexOf(".");
		if (p < 0) {
			throw new Exception("合并后的文件名，没有扩展名，无法确定图片文件格式");
		}
		String type = toFile.substring(p + 1);
		ArrayList list = new ArrayList();
		for (int i = 0; i < ja.length(); i++) {
			list.add(ja.getString(i));
		}

		int width = 0;
		int height = 0;
		int ImageArrayTmp[] = null;
		int widthmax = 0;
		int widthtt = 0;
		int heightmax = 0;
		int heighstt = 0;
		String iRtn = "";

		// 统计最大值
		for (int i = 0; i < list.size(); i++) {
			File fileOne = new File(list.get(i).toString());

			BufferedImage ImageRead = ImageIO.read(fileOne);
			width = ImageRead.getWidth();
			height = ImageRead.getHeight();
			if (direction == 1) {
				if (width > widthmax) {
					widthmax = width;
				}
				heightmax += height;
			} else {
				if (height > heightmax) {
					heightmax = height;
				}
				widthmax += width;
			}

			ImageRead.flush();

		}

		// TYPE_INT_RGB has no alpha channel, so any transparency in the sources is lost.
		BufferedImage ImageNew = new BufferedImage(widthmax, heightmax, BufferedImage.TYPE_INT_RGB);

		for (int bi = 0; bi < list.size(); bi++) {
			File fileOne = new File(list.get(bi).toString());

			BufferedImage ImageRead = ImageIO.read(fileOne);
			width = ImageRead.getWidth();
			height = ImageRead.getHeight();

			ImageArrayTmp = null;
			ImageArrayTmp = ImageRead.getRGB(0, 0, width, height, null, 0, width);
			// Example: images of 100x50 and 80x30 stacked vertically give a 100x80 canvas; the
			// second is drawn at y=50, and columns 80 to 99 of rows 50 to 79 are filled white.
			if (direction == 1) {

				ImageNew.setRGB(0, heighstt, width, height, ImageArrayTmp, 0, width);
				// Hex FFFFFF parsed in base 16 is the RGB value for white.
				int white = Integer.parseInt("FFFFFF", 16);
				for (int i = width; i < widthmax; i++) {
					for (int j = heighstt; j < (height + heighstt); j++) {
						ImageNew.setRGB(i, j, white);
					}
				}
				heighstt += height;
			} else {
				// Horizontally each image starts at x=widthtt, and rows from its height down to
				// heightmax are filled white in its columns.
				ImageNew.setRGB(widthtt, 0, width, height, ImageArrayTmp, 0, width);
				int white = Integer.parseInt("FFFFFF", 16);
				for (int i = height; i < heightmax; i++) {
					for (int j = widthtt; j < (width + widthtt); j++) {
						ImageNew.setRGB(j, i, white);
					}
				}
				widthtt += width;
			}

			ImageRead.flush();
		}

		File outFile = new File(toFile);
		// If no ImageIO writer exists for the extension, write returns false and no exception is
		// thrown.
		ImageIO.write(ImageNew, type, outFile);
		ImageNew.flush();
	}

	/**
	 * isleaf defaults to true. An exception puts success=false and its message into the payload,
	 * but Success is still set true.
	 */
	public RPCParameter newTreeCode(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String table = p.get("table", "");
		String parentID = p.get("parentID", "");
		String thisID = p.get("thisID", "");
		String internalCode = p.get("internalCode", "");
		String classname = p.get("classname", "");
		boolean isleaf = p.get("isleaf", true);
		String jsonData = p.get("jsonData", "");

		try {

			newTreeCode(table, parentID, thisID, internalCode, classname, isleaf, jsonData);

		} catch (Exception e) {
			ret.put("success", false);
			ret.put("response", e.getMessage());

		}

		ret.Success = true;
		return ret;
	}

	/**
	 * 
	 * @param table
	 * @param parentID
	 * @param thisID
	 * @param internalCode
	 * @param classname
	 * @param isleaf
	 * @param jsonData
	 *            其它列的数据，JSON对象，键为列名
	 * @throws Exception
	 */
	public static void newTreeCode(String table, String parentID, String thisID, String internalCode, String classname,
			boolean isleaf, String jsonData) throws Exception {

		// Creates the node through TreeCodeClassManage.NewSubItem with an empty shortcut and
		// summary, then reloads that row by thisID and writes each key of jsonData into the column
		// of the same name before saving.
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// "root" maps to an empty parent id, which is passed to NewSubItem for a top-level
			// node.
			if (parentID.equals("root")) {
				parentID = "";
			}
			TreeCodeClassManage.NewSubItem(con, table, parentID, thisID, internalCode, classname, "", isleaf, "");

			String sql = "select * from " + table;
			DataStore_2 ds = DataStoreFactory.newDataStore(con, sql);

			ds.setUpdateProperty(table, "id", "*", "id");

			// Single quotes are doubled inside the literal, e.g. a'b becomes 'a''b'.
			ds.retrieve(" id='" + thisID.replace("'", "''") + "'");

			JSONObject js = new JSONObject(jsonData);
			Iterator it = js.getMap().keySet().iterator();
			while (it.hasNext()) {
				String col = (String) it.next();

				Object v = js.get(col);

				// Row 0 must be the node NewSubItem just created; column names come straight from
				// the JSON keys.
				ds.setValue(0, col, v);
			}

			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
		} catch (Exception e) {
			FF.log(e);
			// Passed to FF.log and rethrown, so the wrapper sees the message.
			throw e;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public RPCParameter sendOuterMail(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String fromMailAddress = p.get("fromMailAddress", "");
		String fromSMTP = p.get("fromSMTP", "");
		String name = p.get("name", "");
		String pwd = p.get("pwd", "");
		String sendto = p.get("sendto", "");
		String bc = p.get("bc", "");
		String cc = p.get("cc", "");
		String title = p.get("title", "");
		String body = p.get("body", "");

		// The payload "success" turns false when sending fails, while the Success field is always
		// true.
		ret.put("success", true);
		if (!sendOuterMail(fromMailAddress, fromSMTP, name, pwd, sendto, bc, cc, title, body)) {
			ret.put("success", false);
		}
		ret.Success = true;

		return ret;
	}

	/**
	 * Sends through SendMail with authentication always on. Any exception is passed to FF.log and
	 * returns false, so callers get only a boolean.
	 */
	public static boolean sendOuterMail(String fromMailAddress, String fromSMTP, String name, String pwd, String sendto,
			String bc, String cc, String title, String body) {
		try {
			SendMail themail = new SendMail(fromSMTP);
			themail.setNamePass(name, pwd);
			themail.setNeedAuth(true);
			String subject = title;
			// The subject becomes a MIME encoded word, =?GB2312?B?<base64>?=; getBytes() uses the
			// platform default charset while the label names GB2312.
			subject = new String(Base64Coder.encode(subject.getBytes()));
			subject = "=?GB2312?B?" + subject + "?=";
			themail.setSubject(subject);
			themail.setBody(body);
			themail.setTo(sendto);
			themail.setFrom(fromMailAddress);
			themail.setCopyTo(cc);
			themail.setBCC(bc);
			FF.log("发向" + sendto + "主题为[" + title + "]的邮件");

			return themail.sendout();

		} catch (Exception e) {
			FF.log(e);
			return false;
		}

	}

	public static void main(String[] arg) {

	}

	public RPCParameter printFormOnServer(RPCParameter p) {
		// Success is set before the work runs, and the worker's return value is dropped.
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		String homeURL = p.get("homeURL", "");

		int sheetIndex = p.get("sheetIndex", 0);
		int templateid = p.get("templateid", 0);
		String param = p.get("param", "");
		String printConfig = p.get("printConfig", "");
		printFormOnServer(homeURL, sheetIndex, templateid, param, printConfig);
		return ret;
	}

	/**
	 * Builds a report form config with templateid, type FT_Report and AutoDoSomething
	 * CS_AUTODO_EXPORT, merges in every non-null top-level value of param as text, runs the form
	 * synchronously in server mode, and prints one sheet. It always returns "".
	 */
	public static String printFormOnServer(String homeURL, int sheetIndex, int templateid, String param,
			String printConfig) {

		JSONObject js = new JSONObject();
		js.put("templateid", templateid);
		js.put("type", FlowForm.FT_Report);
		js.put("AutoDoSomething", FlowForm.CS_AUTODO_EXPORT);
		JSONObject js2 = new JSONObject(param);
		HashMap map = js2.getMap();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = (Object) map.get(key);

			if (value == null) {
				continue;
			}
			// Values are stored as text, e.g. {"n":5} becomes "n":"5"; a key in param that matches
			// one set above replaces it.
			js.put(key, value.toString());
		}

		FlowForm flowform = new FlowForm(homeURL, js, param, null, null);
		flowform.initSync = Boolean.TRUE;
		flowform.serverMode = true;
		flowform.columnViewNeedCheck = false;
		flowform.systemout = System.out;
		flowform.start();

		// An out-of-range sheetIndex prints nothing, but the form is still started and stopped.
		if (sheetIndex < flowform.book.getWorkSheetCount()) {
			flowform.book.getWorkSheet(sheetIndex).getWorkSheetView().printWithDefaultDevice();
		}

		flowform.stop();

		return "";
	}

	public RPCParameter callWebService(RPCParameter p) {

		String endPointReference = p.get("endPointReference", "");
		String targetNameSpace = p.get("targetNameSpace", "");
		String serviceName = p.get("serviceName", "");
		String param = p.get("param", "");

		return callWebService(endPointReference, targetNameSpace, serviceName, param);
	}

	/**
	 * Calls a SOAP operation through Axis2. The operation element is named serviceName in
	 * targetNameSpace, with one child element per key of the param JSON, and any failure gives
	 * Success=false with an empty "return".
	 */
	public static RPCParameter callWebService(String endPointReference, String targetNameSpace, String serviceName,
			String param) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;

		FF.log(endPointReference);

		EndpointReference targetEPR = new EndpointReference(endPointReference);

		try {
			Options options = new Options();
			options.setTo(targetEPR);

			// An endpoint containing ".asmx" (not at position 0) gets chunking turned off and a
			// SOAP action of namespace plus "/" plus serviceName, e.g. "urn:a" and "GetX" give
			// "urn:a/GetX"; a namespace that already ends in "/" gets no second slash.
			if (endPointReference.indexOf(".asmx") > 0) {

				options.setProperty("__CHUNKED__", false);

				String action = targetNameSpace + (targetNameSpace.endsWith("/") ? "" : "/") + serviceName;
				FF.log(action);
				options.setAction(action);
			}

			ServiceClient sender = new ServiceClient();
			sender.setOptions(options);

			OMFactory fac = OMAbstractFactory.getOMFactory();
			// Uses an empty prefix, so the elements are written in the target namespace without a
			// named prefix.
			OMNamespace omNs = fac.createOMNamespace(targetNameSpace, "");

			OMElement methodSH = fac.createOMElement(serviceName, omNs);

			JSONObject js = new JSONObject(param);
			Iterator it = js.getMap().keySet().iterator();
			while (it.hasNext()) {

				String paramName = (String) it.next();
				String value = js.getString(paramName, "");
				OMElement valueSH = fac.createOMElement(paramName, omNs);

				// .asmx parameters get their text set directly; for other endpoints a text node is
				// created and appended as a child.
				if (endPointReference.indexOf(".asmx") > 0) {
					valueSH.setText(value);
				} else {
					valueSH.addChild(fac.createOMText(valueSH, value));
				}
				methodSH.addChild(valueSH);
			}

			OMElement result = sender.sendReceive(methodSH);

			// .asmx endpoints return the whole response element as XML text; other endpoints
			// return only the text of its first child element.
			if (endPointReference.indexOf(".asmx") > 0) {
				ret.put("return", result.toString());
			} else {
				ret.put("return", result.getFirstElement().getText());
			}

		} catch (Exception axisFault) {

			ret.Success = false;
			ret.ErrorText = axisFault.getMessage();

			ret.put("return", "");
		}

		return ret;
	}

	public RPCParameter exportToExcelToServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String xml = p.get("xml", "");
		// The incoming xml is unzipped with StringZIP.unzip before WorkToExcel.exportToFile, whose
		// result goes under "ok".
		xml = StringZIP.unzip(xml);
		String fileName = p.get("fileName", "");
		ret.put("success", true);
		ret.put("ok", WorkToExcel.exportToFile(xml, fileName));

		return ret;
	}

	public RPCParameter getDalneRioFileRoot(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		ret.put("success", true);
		ret.put("DalneRioFileRoot", System_BaseInfo.GetFileRoot());
		ret.put("DalneRioAppRoot", System_BaseInfo.AppRoot);

		return ret;
	}

	/**
	 * 通过FTP上传文件
	 * 
	 * @param p
	 * @return
	 */
	public RPCParameter ftpUpload(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String url = p.get("url", "");
		// Port and chunk size arrive as text and are converted; the defaults are 21 and 1024.
		int port = FF.String2Int(p.get("port", "21"));
		String name = p.get("name", "");
		String password = p.get("password", "");
		String srcFullName = p.get("srcFullName", "");
		String destPath = p.get("destPath", "");
		String renameTo = p.get("renameTo", "");
		int onceSize = FF.String2Int(p.get("onceSize", "1024"));
		ret.put("success", true);
		ret.put("ok", ftpUpload(url, port, name, password, srcFullName, destPath, renameTo, onceSize));
		return ret;
	}

	/**
	 * Returns "" both after storing the file and when the reply after login is not a positive
	 * completion, so an empty result alone does not show that the file was stored.
	 */
	public static String ftpUpload(String url, int port, String name, String password, String srcFullName,
			String destPath, String renameTo, int onceSize) {
		FTPClient ftpClient = new FTPClient();
		FileInputStream fis = null;
		boolean success = false;
		try {
			ftpClient.connect(url, port);
			ftpClient.login(name, password);
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				return "";
			}
			File srcFile = new File(Encoding.FileName4ReadWrite(srcFullName));
			fis = new FileInputStream(srcFile);
			// 设置上传目录
			destPath = destPath.replaceAll("\\\\", "/");
			// Backslashes are turned into slashes before splitting, and each non-empty segment is
			// created and entered in turn, e.g. "a\b/c" walks a, then b, then c.
			String dirs[] = destPath.split("/");
			for (int i = 0; i < dirs.length; ++i) {
				if (!dirs[i].equals("")) {
					// Re-reads the bytes in the default charset as ISO-8859-1, so each byte passes
					// through the FTP library as one char.
					String subdir = new String(dirs[i].getBytes(), "iso-8859-1");
					ftpClient.makeDirectory(subdir);
					ftpClient.changeWorkingDirectory(subdir);
				}

			}

			ftpClient.changeWorkingDirectory(new String(destPath.getBytes(), "iso-8859-1"));
			ftpClient.setBufferSize(onceSize);
			ftpClient.setControlEncoding("GBK");// 控制连接使用GBK编码
			// 设置文件类型（二进制）
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			// The remote file name is renameTo, re-encoded the same way, and it is written after
			// binary mode is set.
			ftpClient.storeFile(new String(renameTo.getBytes(), "iso-8859-1"), fis);

			success = true;

		} catch (IOException e) {
			// Only IOException is caught; the message gets a prefix.
			return "FTP客户端出错！" + e.getMessage();
		} finally {
			IOUtils.closeQuietly(fis);
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				// A return in finally replaces whatever the try block returned, so a failure while
				// closing reports this message even after a successful upload.
				return "关闭FTP连接发生异常！" + e.getMessage();
			}
		}
		return "";
	}

	public RPCParameter ftpDownload(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String url = p.get("url", "");
		int port = FF.String2Int(p.get("port", "21"));
		String name = p.get("name", "");
		String password = p.get("password", "");
		String srcFullName = p.get("srcFullName", "");
		String destFullName = p.get("destFullName", "");
		int onceSize = FF.String2Int(p.get("onceSize", "1024"));

		ret.put("success", true);
		ret.put("ok", ftpDownload(url, port, name, password, srcFullName, destFullName, onceSize));

		return ret;
	}

	/**
	 * Creates the local parent folder, then downloads srcFullName in binary mode into
	 * destFullName. Result strings follow ftpUpload: "" on success or on a negative login reply,
	 * otherwise prefixed error text.
	 */
	public static String ftpDownload(String url, int port, String name, String password, String srcFullName,
			String destFullName, int onceSize) {
		FTPClient ftpClient = new FTPClient();
		FileOutputStream fos = null;
		boolean success = false;
		try {
			ftpClient.connect(url, port);
			ftpClient.login(name, password);
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				return "";
			}
			String remoteFileName = srcFullName;

			// The parent folder is cut at the last "/" or, only if there is none, at the last "\",
			// e.g. "d:/x/y.txt" gives "d:/x". Since p must be above 0, a name with no separator or
			// with one only at index 0 creates no folder.
			int p = destFullName.lastIndexOf("/");
			if (p < 0) {
				p = destFullName.lastIndexOf("\\");
			}
			if (p > 0) {
				FF.MkDirs(destFullName.substring(0, p));
			}

			fos = new FileOutputStream(Encoding.FileName4ReadWrite(destFullName));
			ftpClient.setBufferSize(onceSize);
			// 设置文件类型（二进制）
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			ftpClient.retrieveFile(new String(remoteFileName.getBytes(), "iso-8859-1"), fos);
			success = true;
		} catch (IOException e) {
			return "FTP客户端出错！" + e.getMessage();
		} finally {
			IOUtils.closeQuietly(fos);
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				return "关闭FTP连接发生异常！" + e.getMessage();
			}
		}

		return "";
	}

	/**
	 * Deletes depth first: a missing path counts as done (true), a plain file is deleted directly,
	 * and a directory's entries are removed before the directory. Only the final delete decides
	 * the result, so a child that could not be removed shows up as false here.
	 */
	public static boolean delTreeOnServer(String path) {

		File dir = new File(path);

		if (!dir.exists()) {
			return true;
		}

		if (!dir.isDirectory()) {
			return deleteFile(path);
		}

		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			if ((files[i].equals(".")) || (files[i].equals(".."))) {
				continue;
			}
			delTreeOnServer(path + File.separator + files[i]);
		}
		return dir.delete();
	};

	public RPCParameter delTreeOnServer(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String path = p.get("path", "");

		// The worker's boolean is dropped, and the payload always reports success.
		delTreeOnServer(path);

		ret.put("success", true);

		return ret;
	}

	public static boolean deleteFile(String file) {
		File f = new File(file);
		return f.delete();
	}

	public RPCParameter javaRPC(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String className = p.get("class", "");
		String funcName = p.get("function", "");
		String param = p.get("param", "");

		String s = javaRPC(className, funcName, param);

		ret.Success = true;
		ret.put("return", s);
		return ret;
	}

	/**
	 * Loads className, creates it with its public no-arg constructor, and invokes the public
	 * method funcName that takes exactly one String. It returns the result's toString(), "" for
	 * null, or the message of any exception.
	 */
	public static String javaRPC(String className, String funcName, String param) {

		try {
			FF.log(" rpc call " + className + "  method:" + funcName + "  param: " + param);
			Class c = Class.forName(className);

			Object invokertester = c.newInstance();

			Class paracs[] = new Class[1];
			paracs[0] = String.class;
			Object params[] = new Object[1];
			params[0] = param;

			Method m = c.getMethod(funcName, paracs);

			FF.log(" m is null: " + m.toString());
			Object v = m.invoke(invokertester, params);

			FF.log(" after call");
			if (v == null) {
				return "";
			}

			return v.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}

	}

	public RPCParameter pushMessage(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		int toWhom = p.get("userid", 0);
		String msg = p.get("msg", "");
		// msg is placed between the info tags as is, so markup inside it becomes part of the
		// pushed text.
		PushServer.sendMessage(toWhom, "", "<action>message</action><info>" + msg + "</info>");
		ret.Success = true;
		return ret;
	}

	public RPCParameter sapCall(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String funcName = p.get("funcName", "");
		String config = p.get("config", "");

		return sapCall(funcName, config);
	}

	/**
	 * Initializes the SAP store from System_BaseInfo.evvobexConfig under the pool name
	 * "PoolForDalneRio", fetches the RFC function, fills it from the config JSON, runs it through
	 * SapExecutor, and returns the outputs as JSON text under "ret". A null result is turned into
	 * an exception, so any failure gives Success=false with its message.
	 */
	public static RPCParameter sapCall(String funcName, String config) {

		String sapConfig = System_BaseInfo.evvobexConfig;

		RPCParameter ret = new RPCParameter();
		String poolName = "PoolForDalneRio";
		try {

			/** 初始化属性,构造JCoDestination **/
			FF.log("****开始连接sap");

			EvvoBexStore.initStore(sapConfig, poolName);
			/** 构造JCoFunction **/
			JCoFunction func = SapHelper.getRfcFunction(funcName, poolName);

			// 注意这里对内表和结构的数据进行转换

			// 填充参数
			JSONObject inputParam = new JSONObject(config);

			func = fillData(func, inputParam);

			SapProxy proxy = new SapProxy();
			SapExecutor exec = new SapExecutor(proxy);

			FF.log("****开始执行");
			/** 执行sap,调用rfc方法 **/
			JCoFunction result = (JCoFunction) exec.processSap(poolName, func);

			if (result == null) {
				throw new Exception("result is null ");
			}

			JSONObject js = new JSONObject();
			FF.log("****解析返回值");
			buildResult(result, js);

			ret.put("ret", js.toString());
			ret.Success = true;
			return ret;
		} catch (Exception e) {
			FF.log(e);
			e.printStackTrace();
			ret.Success = false;
			ret.ErrorText = e.getMessage();
			return ret;
		}
	}

	/**
	 * Input shape: {"struct":{...}} fills the import parameter list and {"table":{...}} fills the
	 * table parameter list; an absent key is skipped by the null check in fillAllParameter.
	 */
	public static JCoFunction fillData(JCoFunction jcoFunc, JSONObject inputParam) throws Exception {
		FF.log("****开始连接填充参数");

		// 导入参数
		fillAllParameter(jcoFunc.getImportParameterList(), "struct", inputParam.getJSONObject("struct", null));

		// 表参数
		fillAllParameter(jcoFunc.getTableParameterList(), "table", inputParam.getJSONObject("table", null));

		return jcoFunc;
	}

	/**
	 * Walks the record's metadata. A structure field recurses with the JSON object of the same
	 * name, a table field appends one row per array element and fills that row, and a scalar field
	 * is set from the JSON value. Example: {"T1":[{"A":1},{"A":2}]} appends two rows to table T1
	 * and sets A in each.
	 */
	public static void fillAllParameter(JCoRecord obj, String parent, JSONObject inputParam) throws Exception {
		if (obj == null) {
			return;
		}
		if (inputParam == null) {
			return;
		}

		JCoMetaData md = obj.getMetaData();

		for (int i = 0; i < md.getFieldCount(); i++) {
			int propType = md.getType(i);
			String subName = md.getName(i);

			if (propType == JCoMetaData.TYPE_STRUCTURE) {
				FF.log("  STRUCTURE===" + subName);

				fillAllParameter(obj.getStructure(i), subName, inputParam.getJSONObject(subName, null));

			} else if (propType == JCoMetaData.TYPE_TABLE) {

				FF.log("  table=====" + subName);

				JCoTable table = obj.getTable(i);

				JSONArray tableData = inputParam.getJSONArray(subName, null);
				if (tableData != null) {
					int tableIndex = 0;
					for (tableIndex = 0; tableIndex < tableData.length(); tableIndex++) {

						// appendRow makes the new row current, so the recursive call fills that
						// row and not an earlier one.
						table.appendRow();
						fillAllParameter(table, subName, tableData.getJSONObject(tableIndex));
					}
				}

			} else {
				// Date fields are always set after conversion with ObjectTool.ChangeType, passing
				// null when the key is absent; other scalars are set only when the key exists.
				if (md.getType(i) == JCoMetaData.TYPE_DATE) {

					obj.setValue(subName,
							ObjectTool.ChangeType(inputParam.get(subName, null), "java.util.Date"));
				} else {
					if (inputParam.getMap().containsKey(subName)) {
						obj.setValue(subName, inputParam.get(subName, null));
					}

				}
				FF.log((parent.equals("") ? "" : parent + ".") + md.getName(i) + "  type=" + md.getTypeAsString(i));

			}
		}

	}

	/**
	 * The output mirrors the input of fillData: export parameters go under "struct", changing
	 * parameters under "changing" and table parameters under "table".
	 */
	public static void buildResult(JCoFunction jcoFunction, JSONObject ret) {
		JSONObject export = new JSONObject();
		JSONObject changing = new JSONObject();
		JSONObject table = new JSONObject();

		ret.put("struct", export);
		ret.put("changing", changing);
		ret.put("table", table);

		FF.log(" getExportParameterList");
		getAll(jcoFunction.getExportParameterList(), "", export);

		FF.log(" getChangingParameterList");

		getAll(jcoFunction.getChangingParameterList(), "", changing);

		FF.log(" getTableParameterList");

		getAll(jcoFunction.getTableParameterList(), "", table);

	}

	/**
	 * Copies a record into JSON: structures become nested objects, tables become arrays of row
	 * objects, and scalars are stored through getValue. A null record leaves ret unchanged.
	 */
	public static void getAll(JCoRecord obj, String parent, JSONObject ret) {

		// 此处有疑问，当obj为空时，是否要继续执行？
		if (obj == null) {
			FF.log("****返回为null ");

			return;
		}

		FF.log(obj.toString());
		JCoMetaData md = obj.getMetaData();

		for (int i = 0; i < md.getFieldCount(); i++) {
			int propType = md.getType(i);
			String subName = md.getName(i);

			if (propType == JCoMetaData.TYPE_STRUCTURE) {
				FF.log(" ****  struct **** " + subName);

				JSONObject subRet = new JSONObject();
				ret.put(subName, subRet);

				getAll(obj.getStructure(i), subName, subRet);

			} else if (propType == JCoMetaData.TYPE_TABLE) {
				FF.log(" ****  Table **** " + subName);

				JSONArray table = new JSONArray();
				ret.put(subName, table);

				JCoTable jcoTable = obj.getTable(i);

				// The row count is read once; firstRow and nextRow move the table cursor so that
				// each recursive getAll reads the current row.
				int rc = jcoTable.getNumRows();
				jcoTable.firstRow();
				for (int ri = 0; ri < rc; ri++) {

					System.out.println(" ****  Table *** 循环");
					JSONObject jsRow = new JSONObject();

					table.put(jsRow);
					System.out.println(table.toString());
					getAll(jcoTable, subName, jsRow);

					jcoTable.nextRow();
				}

			} else {
				ret.put(subName, obj.getValue(i));

				FF.log((parent.equals("") ? "" : parent + ".") + md.getName(i) + "  type=" + md.getTypeAsString(i)
						+ "   value=" + obj.getValue(i));
			}
		}

	}

	public RPCParameter saveDialogReportBound(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String templateID = p.get("templateID", "");
		int userid = p.get("userid", 1);
		String bound = p.get("bound", "");

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			// The setting key combines a fixed label, the template id and the user id, e.g.
			// template 12 and user 5 give "弹出窗口尺寸//12//5" in wise_config.
			WiseScript.SetScript(con, "wise_config", "弹出窗口尺寸//" + templateID + "//" + userid, bound);
		} catch (Exception e) {
			FF.log(e);
		} finally {
			dbf.ReleaseConnection(con);
		}

		ret.Success = true;
		return ret;
	}

	public RPCParameter loadDialogReportBound(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String templateID = p.get("templateID", "");
		int userid = p.get("userid", 1);

		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			String bound = WiseScript.GetScript(con, "wise_config", "弹出窗口尺寸//" + templateID + "//" + userid);

			// With no value for this user, the entry saved for user 1 is used, so user 1's size
			// acts as the default.
			if (bound.equals("")) {
				bound = WiseScript.GetScript(con, "wise_config", "弹出窗口尺寸//" + templateID + "//" + 1);
			}

			// On an exception "bound" is never set, yet Success is still true.
			ret.put("bound", bound);
		} catch (Exception e) {
			FF.log(e);
		} finally {
			dbf.ReleaseConnection(con);
		}

		ret.Success = true;
		return ret;
	}

	public RPCParameter getRunTaskShowInfo(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		String clientguid = p.get("clientguid", "");

		// Records the time of this poll for the client before draining its queue.
		DalnerioTask.showInfoLastPoolDateCache.put(clientguid, new Date());

		ArrayList<String> infos = new ArrayList<String>();
		ConcurrentLinkedQueue<String> queue = DalnerioTask.showInfoPaneInfoCache.get(clientguid);
		if (queue != null) {
			// poll removes each message, so every message is delivered to one poll only; an
			// unknown clientguid returns an empty list.
			while (true) {
				String info = queue.poll();
				if (info == null) {
					break;
				}
				infos.add(info);
			}
		}

		ret.put("info", infos);

		ret.Success = true;

		return ret;
	}

	public RPCParameter newsCompile(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		HttpServletRequest request = (HttpServletRequest) p.request();
		User user = User.getUserFromRequest(request);
		String source = p.get("source", "");
		// LayoutCompiler.init is called with AppRoot on every request, before compiling for the
		// user's unit.
		LayoutCompiler.init(System_BaseInfo.AppRoot);

		source = LayoutCompiler.compile(source, user.getUnit(), "");

		ret.put("source", source);
		ret.Success = true;
		return ret;
	}

	public RPCParameter rebuildUserGroupFlatInfo(RPCParameter p) {
		return rebuildUserGroupFlatInfo();
	}

	public static RPCParameter rebuildUserGroupFlatInfo() {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select id from oa_unit");
			int n = ds.retrieve();
			// Rebuilds unit by unit; an exception stops the loop, and units already rebuilt stay
			// rebuilt.
			for (int i = 0; i < n; i++) {
				int unit = ds.getInt(i, "id");
				UserAndGroupCache.rebuildUserGroupFlatInfo(con, unit);
			}
		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return ret;
	}

	public RPCParameter cloneTemplate(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";

		try {
			int fromTemplateid = p.get("fromTemplateid", 0);
			int toTemplateid = p.get("toTemplateid", 0);

			String s = cloneTemplate(fromTemplateid, toTemplateid);
			// A non-empty result from the worker is thrown so that it lands in ErrorText with
			// Success=false.
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	/**
	 * Unit is fixed at 1. DirCopyUtil.copy receives the source template folder, the unit folder
	 * under the flow form root, the new id as text and overwrite=true; any exception's message is
	 * returned, otherwise "".
	 */
	public static String cloneTemplate(int fromTemplateid, int toTemplateid) {
		int unit = 1;
		String path1 = LoadFlowFormConfig.getTemplatePath(unit, fromTemplateid + "", MyFile.FORM);
		String flowFormRoot = LoadFlowFormConfig.getFlowFormRoot();
		String path2 = flowFormRoot + "/" + unit + "/";

		boolean overWrite = true;

		try {
			DirCopyUtil.copy(new File(Encoding.FileName4ReadWrite(path1)),
					new File(Encoding.FileName4ReadWrite(path2)), toTemplateid + "", overWrite);
		} catch (Exception e) {
			e.printStackTrace();

			return e.getMessage();
		}
		return "";
	}

	public RPCParameter resetUserPassword(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";

		try {
			int userid = p.get("userid", 0);
			String pwd = p.get("pwd", "");
			// mustChangeAfterFirstLogin defaults to true when the caller omits it.
			boolean mustChangeAfterFirstLogin = p.get("mustChangeAfterFirstLogin", true);
			String s = resetUserPassword(userid, pwd, mustChangeAfterFirstLogin);
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	/**
	 * 更新指定用户的密码，同时可将“是否需要在下次登录时修改密码”设置为true
	 * 
	 * @param userid
	 *            用户的id号
	 * @param pwd
	 *            密码
	 * @param mustChangeAfterFirstLogin
	 *            是否要在下次首次登录后，立即更改密码
	 * @return
	 */
	public static String resetUserPassword(int userid, String pwd, boolean mustChangeAfterFirstLogin) {
		// Updates the news_user row for userid: password as passed in, needresetpwd as 1 or 0, and
		// a fresh pwdresetguid only when a change is required. User.delayRefreshUserInfo runs only
		// after a successful update.
		DBF dbf = DBF.getInstance();
		Connection con = null;

		try {
			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_user");
			ds.retrieve(" id=" + userid);
			ds.setUpdateProperty("news_user", "id", "*", "id");
			ds.setValue(0, "password", pwd);
			ds.setValue(0, "needresetpwd", mustChangeAfterFirstLogin ? 1 : 0);
			if (mustChangeAfterFirstLogin) {
				String guid = DataStoreFactory.newGUID();
				ds.setValue(0, "pwdresetguid", guid);
			}
			if (!ds.update(true)) {
				throw new Exception(ds.getError().getMessage());
			}
			User.delayRefreshUserInfo();
		} catch (Exception e) {
			FF.log(e);
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";
	}

	public RPCParameter sysFavoriteClassAddSub(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int pid = p.get("pid", 0);
			String name = p.get("name", "");
			String shortName = p.get("shortName", "");
			String summary = p.get("summary", "");
			int showOrder = p.get("showOrder", 0);
			// The worker returns -1 on failure without throwing, so Success stays true and "id" is
			// -1.
			int id = sysFavoriteClassAddSub(pid, name, shortName, summary, showOrder);

			ret.put("id", id);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public RPCParameter getSysFavoriteClassInfo(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);

			// The worker returns "" on failure without throwing, so an empty "info" with
			// Success=true can mean an error.
			String s = getSysFavoriteClassInfo(id);

			ret.put("info", s);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter sysFavoriteClassEdit(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);
			int pid = p.get("pid", 0);
			String name = p.get("name", "");
			String shortName = p.get("shortName", "");
			String summary = p.get("summary", "");
			int showOrder = p.get("showOrder", 0);

			String s = sysFavoriteClassEdit(id, pid, name, shortName, summary, showOrder);
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter deleteSysFavoriteClass(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);
			String s = deleteSysFavoriteClass(id);
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter sysFavoriteItemAddSub(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int classid = p.get("classid", 0);
			String name = p.get("name", "");
			String url = p.get("url", "");
			String summary = p.get("summary", "");
			int showOrder = p.get("showOrder", 0);
			String pos = p.get("pos", "");

			int id = sysFavoriteItemAddSub(classid, name, url, summary, showOrder, pos);

			ret.put("id", id);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter getSysFavoriteItemInfo(RPCParameter p) {
		RPCParameter ret = new RPCParameter();

		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);

			String s = getSysFavoriteItemInfo(id);

			ret.put("info", s);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter sysFavoriteItemEdit(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);
			int pid = p.get("pid", 0);
			String name = p.get("name", "");
			String url = p.get("url", "");
			String summary = p.get("summary", "");
			int showOrder = p.get("showOrder", 0);
			String pos = p.get("pos", "");

			String s = sysFavoriteItemEdit(id, pid, name, url, summary, showOrder, pos);

			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter deleteSysFavoriteItem(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);

			String s = deleteSysFavoriteItem(id);
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter setFavoriteGrantStateForRole(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			String resourcetype = p.get("resourcetype", "");
			int resourceid = p.get("resourceid", 0);
			int operationid = p.get("operationid", 0);
			int roleid = p.get("roleid", 0);
			int grantstate = p.get("grantstate", 0);

			String s = setFavoriteGrantStateForRole(resourcetype, roleid, resourceid, operationid, grantstate);
			if (!s.equals("")) {
				throw new Exception(s);
			}

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	/**
	 * 添加一个收藏目录
	 * 
	 * @param pid
	 *            父ID号
	 * @param name
	 *            目录名
	 * @param shortName
	 *            简称
	 * @param summary
	 *            目录说明
	 * @param showOrder
	 *            同一级下的显示顺序
	 * @return
	 */
	public static int sysFavoriteClassAddSub(int pid, String name, String shortName, String summary, int showOrder) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			int unit = 1;
			con = dbf.getConnection();

			String ret = FavoriteSysClassManage.AddSubGroup(con, pid + "", name, 1);
			ZDataParser zdp = new ZDataParser(ret);

			// ok defaults to "false", so a reply without ok counts as failure; any other value
			// counts as success.
			if (zdp.get("ok", "false").equals("false")) {
				throw new Exception(zdp.get("error", ""));
			}
			int id = zdp.get("id", 0);

			ret = FavoriteSysClassManage.Edit(con, unit, id + "", pid + "", name, shortName, showOrder + "", "1",
					summary);

			zdp = new ZDataParser(ret);
			if (zdp.get("ok", "false").equals("false")) {
				throw new Exception(zdp.get("error", ""));
			}

			return id;
		} catch (Exception e) {
			FF.log(e.getMessage());
			return -1;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static String getSysFavoriteClassInfo(int id) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_favorite_sys_class");
			ds.retrieve(" id=" + id);

			// Returns the first matching row as JSON text; any exception gives "".
			String ret = ds.getJSONRow(0);

			return ret;

		} catch (Exception e) {
			FF.log(e.getMessage());
			return "";
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	/**
	 * 修改一个收藏目录
	 * 
	 * @param id
	 *            要修改的目录节点
	 * @param pid
	 *            父ID号
	 * @param name
	 *            目录名
	 * @param shortName
	 *            简称
	 * @param summary
	 *            目录说明
	 * @param showOrder
	 *            同一级下的显示顺序
	 * @return
	 */
	public static String sysFavoriteClassEdit(int id, int pid, String name, String shortName, String summary,
			int showOrder) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			int unit = 1;
			con = dbf.getConnection();

			String ret = FavoriteSysClassManage.Edit(con, unit, id + "", pid + "", name, shortName, showOrder + "", "1",
					summary);

			ZDataParser zdp = new ZDataParser(ret);
			if (zdp.get("ok", "false").equals("false")) {
				throw new Exception(zdp.get("error", ""));
			}
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";
	}

	public static String deleteSysFavoriteClass(int id) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();
			return FavoriteSysClassManage.Delete(con, id + "");

		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	/**
	 * 添加一个系统收藏
	 * 
	 * @param classid
	 *            所属的收藏根目录
	 * @param name
	 *            收藏的名字
	 * @param url
	 *            收藏的地址
	 * @param summary
	 *            收藏的说明
	 * @param showOrder
	 *            在同一根目录下的显示顺序
	 * @param pos
	 *            收藏操作的操作位置，取值如下： ALL 全部 item 收藏按钮 icon 右键菜单下
	 * @return 成功则返回收藏的id号，失败则返回-1
	 */
	public static int sysFavoriteItemAddSub(int classid, String name, String url, String summary, int showOrder,
			String pos) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			int unit = 1;

			String ret = FavoriteSysClassManage.EditFavorite(con, unit, "", classid + "", name, url, showOrder + "",
					pos, summary, "", "", "");

			ZDataParser zdp = new ZDataParser(ret);

			if (zdp.get("ok", "false").equals("false")) {
				throw new Exception(zdp.get("error", ""));
			}
			int id = zdp.get("id", 0);

			return id;
		} catch (Exception e) {
			FF.log(e.getMessage());
			return -1;
		} finally {
			dbf.ReleaseConnection(con);
		}

	}

	public static String getSysFavoriteItemInfo(int id) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {

			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_favorite_sys");
			ds.retrieve(" id=" + id);

			String ret = ds.getJSONRow(0);

			return ret;

		} catch (Exception e) {
			FF.log(e.getMessage());
			return "";
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static String sysFavoriteItemEdit(int id, int pid, String name, String url, String summary, int showOrder,
			String pos) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			int unit = 1;
			con = dbf.getConnection();

			// Same call as the add path, but with the existing id, so the entry named by id is
			// edited; the reply's error text is returned, "" on success.
			String ret = FavoriteSysClassManage.EditFavorite(con, unit, id + "", pid + "", name, url, showOrder + "",
					pos, summary, "", "", "");

			ZDataParser zdp = new ZDataParser(ret);
			if (zdp.get("ok", "false").equals("false")) {
				throw new Exception(zdp.get("error", ""));
			}
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
		return "";

	}

	public static String deleteSysFavoriteItem(int id) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			int unit = 1;
			con = dbf.getConnection();

			// Returns FavoriteSysClassManage's reply as is, or the exception message.
			return FavoriteSysClassManage.DeleteFavorite(con, unit, id + "");

		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public static String setFavoriteGrantStateForRole(String resourcetype, int roleid, int resourceid, int operationid,
			int grantstate) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			int unit = 1;
			String sessionid = "";
			con = dbf.getConnection();
			// Uses unit 1 and an empty session id, and returns RoleRightManage's reply or the
			// exception message.
			return RoleRightManage.setGrantStateSimple(con, unit, sessionid, resourcetype, roleid, resourceid,
					operationid, grantstate);

		} catch (Exception e) {
			return e.getMessage();
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public RPCParameter setUserInfo(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		int userid = p.get("userid", 0);
		String what = p.get("what", "");
		String value = p.get("value", "");

		// The worker reports nothing back, so Success is always true.
		setUserInfo(userid, what, value);

		return ret;
	}

	/**
	 * 设置用户属性信息
	 * 
	 * @param userid
	 *            用户ID号
	 * @param what
	 *            属性字段
	 * @param value
	 *            属性值
	 */
	public static void setUserInfo(int userid, String what, String value) {
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try {
			con = dbf.getConnection();

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from news_user where id=" + userid);
			ds.setUpdateProperty("news_user", "id", "*", "id");
			ds.retrieve();
			if (ds.getRowCount() == 0) {
				return;
			}

			ds.setValue(0, what, value);

			if (!ds.update(true)) {
				return;
			}

			User.setUserInfo(userid, what, ds.getValue(0, what));

		} catch (Exception e) {
			FF.log(e);
			return;
		} finally {
			dbf.ReleaseConnection(con);
		}
	}

	public RPCParameter getUserInfo(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int userid = p.get("userid", 0);
			String what = p.get("what", "");

			// Reads through User.getUserInfo, not from the database directly.
			ret.put("value", User.getUserInfo(userid, what));
		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	/**
	 * Appends to the script a function $$$main that returns the run expression, e.g. run "a+1"
	 * adds "function $$$main (){ return a+1 ;}", then runs $$$main with no arguments and 300 as
	 * the last argument. The value comes back under "ret".
	 */
	public RPCParameter remoteScriptRun(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			String client = p.get("client", "");
			String script = p.get("script", "");
			String run = p.get("run", "");

			FlowScriptEngineOnServer fse = null;
			String workGuid = "";

			// The engine gets the user resolved from a null request, -1 and an empty work guid.
			fse = new FlowScriptEngineOnServer(User.getUserFromRequest((HttpServletRequest) null), -1, workGuid,
					script);
			fse.SafeAddScript("\r\n" +
					" function $$$main (){ return " + run + " ;}\r\n ");

			Object v = fse.RunScript("$$$main", new Object[] {}, 300);

			ret.put("ret", v);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public RPCParameter verifyBill_trigger_dalnerio_system_work_or_bill_state_change(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			String table = p.get("table", "");
			String id = p.get("id", "");
			String action = p.get("action", "");

			HttpServletRequest request = (HttpServletRequest) p.request();

			// Forwards table, id and action with the current request to FlowEngine; only
			// exceptions change the result.
			FlowEngine.dalnerio_system_work_or_bill_state_change(request, table, id, action);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public RPCParameter updateFormImage(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int id = p.get("id", 0);

			HttpServletRequest req = (HttpServletRequest) p.request();
			HttpServletResponse res = (HttpServletResponse) p.response();

			// The MFlowOne2Image constructor does all the work, and the object is not kept.
			new MFlowOne2Image(req, res, id);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public RPCParameter triggerCodeChangedTask(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			String id = p.get("id", "");
			JSONArray cols = (JSONArray) p.get("cols");
			String table = p.get("table", "");

			// The scheduling key depends only on the table, e.g. table "t1" gives "t1_id" for
			// every id; the task calls triggerCodeChangedTask with the captured table, id and
			// cols, and 100 is passed as the delay.
			DelayRun.delayRun(table + "_id", new TimerTask() {
				@Override
				public void run() {
					TreeCodeClassManage.triggerCodeChangedTask(table, id, cols);
				}
			}, 100);

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;
	}

	public RPCParameter dd_sendMessage(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int userid = p.get("userid", 0);

			String info = p.get("info", "");
			// The result of DalnerioTask.$dd_sendMessage is returned under "ret"; only an
			// exception sets Success=false.
			ret.put("ret", DalnerioTask.$dd_sendMessage(userid, info));

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

	public RPCParameter dd_sendLink(RPCParameter p) {
		RPCParameter ret = new RPCParameter();
		ret.Success = true;
		ret.ErrorText = "";
		try {
			int userid = p.get("userid", 0);
			String title = p.get("title", "");
			String info = p.get("info", "");
			String href = p.get("href", "");

			// Same pattern as dd_sendMessage, with title and href added for
			// DalnerioTask.$dd_sendLink.
			ret.put("ret", DalnerioTask.$dd_sendLink(userid, title, info, href));

		} catch (Exception e) {
			FF.log(e);

			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

		return ret;

	}

}
