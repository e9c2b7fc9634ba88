/*
 * Builds a download of one workflow: its flow settings, flow type path, template class path and
 * template files are gathered into one HashMap. The map is written as a single serialized Java
 * object through GZIP into the response. doPost calls the four save helpers in a fixed order.
 * saveFlowDefine must run before the template helpers, because it returns the template id, and
 * before the header is set, because it fills the name field used for the filename. Failures go to
 * the user as a system feedback message, not into the response.
 */
package dalnerio.flow.jsprpc;

import IM.server.Server;

import flow.AppletFlow;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

/**
 * 打包流程
 */
@SuppressWarnings("serial")
public class ExportFlow   extends HttpServlet
{
	/**
	 * Holds the flow name that saveFlowDefine copies from the oa_flow row; doPost reads it
	 * afterwards to build the download filename.
	 */
	private String name = "";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}
	
	

	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		User user = User.getUserFromRequest(req);
		// Both parameters fall back to 0 when absent; a classid of 0 gives an empty flow type
		// path.
		int id = FF.GetIntFromRequest(req, "id", 0);
		int classid = FF.GetIntFromRequest(req, "classid", 0);
		DBF dbf = DBF.getInstance();
		Connection con = null;
		ObjectOutputStream os = null;
		try
		{
			con = dbf.getConnection();
			FF.setResponseCharacterEncoding(req, res, "UTF-8");
			String mimeType = "application/vnd.ms-excel";
			// The layers are buffer, then GZIP, then the raw response stream, so everything that
			// writeObject emits is compressed.
			GZIPOutputStream gos = new GZIPOutputStream(res.getOutputStream());
			os = new ObjectOutputStream(new BufferedOutputStream(gos));
			@SuppressWarnings("rawtypes")
			HashMap ret = new HashMap();
			this.saveFlowPath(ret, classid, con);
			int template_id = this.saveFlowDefine(ret, id, con);
			this.saveTemplatePath(ret, template_id, con);
			this.saveTemplateDefine(ret, template_id, con, req, user.getUnit());
			String filename = name + ".zip";
			// Percent-encodes the name in UTF-8 so a non-ASCII flow name fits in the header; a
			// space becomes a plus sign.
			filename = URLEncoder.encode(filename, "UTF-8");
			res.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			// Everything goes out as one object, so a reader gets all keys from a single
			// readObject call.
			os.writeObject(ret);
			os.flush();
			os.close();
		}
		catch (Exception e)
		{
			Server.SystemFeedbackMessage(user.getId(), null, "打包发生错误" + e.getMessage());
		}
		finally
		{
			// The connection is released first; the second flush and close of the stream is
			// wrapped so any error it raises is ignored.
			dbf.ReleaseConnection(con);
			try
			{
				if (os != null)
				{
					os.flush();
					os.close();
				}
			}
			catch (Exception e1)
			{
			}
		}

	}

	/**
	 * Walks up the oa_flowtype tree from classid through the pid links and collects names from
	 * leaf to root, stopping once pid is not positive. For example, classid 7 named B with pid 3,
	 * and row 3 named A with pid 0, gives [B, A].
	 */
	@SuppressWarnings(
	{ "unused", "unchecked" })
	private void saveFlowPath(@SuppressWarnings("rawtypes") HashMap ret, int classid, Connection con)
	{
		ArrayList path = new ArrayList();
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  id , name , pid from  oa_flowtype ");
		while (classid > 0) {
			ds.retrieve("id="+classid+"");
			path.add(ds.getString(0, "name"));
			classid = ds.getInt(0, "pid");
		}
		ret.put(AppletFlow.CS_FlowTypePath, path);
	}

	/**
	 * Reads the oa_flow row for id and copies its definition, name and settings into ret. Most
	 * settings come from columns named exactly like the AppletFlow keys they are stored under.
	 * Returns the row's template_id, which both template helpers use.
	 */
	@SuppressWarnings({ "unchecked" })
	private int saveFlowDefine(@SuppressWarnings("rawtypes") HashMap ret, int id, Connection con)
	{
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *  from  oa_flow ");
		ds.retrieve("id="+id+"");
		ret.put(AppletFlow.CS_FlowDefine, ds.getString(0, "define"));
		name = ds.getString(0, "name");
		ret.put(AppletFlow.CS_FlowName ,name);
		ret.put(AppletFlow.CS_FlowIsPublic, ds.getString(0, AppletFlow.CS_FlowIsPublic));
		ret.put(AppletFlow.CS_FlowShowHeader, ds.getString(0, AppletFlow.CS_FlowShowHeader));
		ret.put(AppletFlow.CS_FlowViewPublic, ds.getString(0, AppletFlow.CS_FlowViewPublic));
		ret.put(AppletFlow.CS_FlowNeedAssess, ds.getString(0, AppletFlow.CS_FlowNeedAssess));
		ret.put(AppletFlow.CS_FlowTType, ds.getString(0, AppletFlow.CS_FlowTType));
		ret.put(AppletFlow.CS_FlowTemplate, ds.getString(0, AppletFlow.CS_FlowTemplate));
		ret.put(AppletFlow.CS_FlowSummary, ds.getString(0, AppletFlow.CS_FlowSummary));
		ret.put(AppletFlow.CS_FlowNeedDays, ds.getString(0, AppletFlow.CS_FlowNeedDays));
		ret.put(AppletFlow.CS_FlowAutoTitle, ds.getString(0, AppletFlow.CS_FlowAutoTitle));
		ret.put(AppletFlow.CS_FlowCode ,ds.getString(0, AppletFlow.CS_FlowCode));
		ret.put(AppletFlow.CS_FlowThirdConfig, ds.getString(0, AppletFlow.CS_FlowThirdConfig));
		ret.put(AppletFlow.CS_FlowCreateType, ds.getString(0, AppletFlow.CS_FlowCreateType));
		return ds.getInt(0, "template_id");
	}

	@SuppressWarnings("unchecked")
	private void saveTemplatePath(@SuppressWarnings("rawtypes") HashMap ret, int templateid, Connection con)
	{
		ArrayList path = new ArrayList();
		DataStore_2 ds = DataStoreFactory.newDataStore(con, "select * from oa_workbook_template");
		ds.retrieve("id="+templateid+"");	
		// With no template row the method returns early, so the map then lacks both the template
		// name and the template type path.
		if (ds.getRowCount() == 0)
			return;
		int classid = ds.getInt(0, "class_id");
		ret.put(AppletFlow.CS_TemplateName, ds.getString(0, "name"));
		// Points the same data store at oa_workbook_class and walks the class tree upward, as
		// saveFlowPath does.
		ds.setSelect(" select  id , name , pid from  oa_workbook_class ");
		while(classid>0){
			ds.retrieve("id="+classid+"");
			path.add(ds.getString(0, "name"));
			classid = ds.getInt(0, "pid");
		}
		ret.put(AppletFlow.CS_TemplateTypePath, path);
	}

	@SuppressWarnings(
	{ "unchecked" })
	private void saveTemplateDefine(@SuppressWarnings("rawtypes") HashMap ret, int templateid, Connection con,
	        HttpServletRequest req, int unit)
	{
		// Resolves the unit's form directory for this template and reads eleven fixed files into a
		// map keyed by file name without extension. This runs even when saveTemplatePath found no
		// template row.
		String path = LoadFlowFormConfig.getTemplatePath(unit, String.valueOf(templateid), "form");
		HashMap templateMap = new HashMap();
		templateMap.put("autocomplete", FF.readBytesFromFile(path + "/autocomplete.xml"));
		templateMap.put("bind", FF.readBytesFromFile(path + "/bind.xml"));
		templateMap.put("brick", FF.readBytesFromFile(path + "/brick.xml"));
		templateMap.put("db", FF.readBytesFromFile(path + "/db.xml"));
		templateMap.put("editstyle", FF.readBytesFromFile(path + "/editstyle.xml"));
		templateMap.put("relative", FF.readBytesFromFile(path + "/relative.xml"));
		templateMap.put("script", FF.readBytesFromFile(path + "/script.js"));
		templateMap.put("security", FF.readBytesFromFile(path + "/security.xml"));
		templateMap.put("ui", FF.readBytesFromFile(path + "/ui.xml"));
		templateMap.put("include", FF.readBytesFromFile(path + "/include.xml"));
		templateMap.put("codehelp", FF.readBytesFromFile(path + "/codehelp.xml"));
		ret.put(AppletFlow.CS_TemplateDefine, templateMap);
	}

}
