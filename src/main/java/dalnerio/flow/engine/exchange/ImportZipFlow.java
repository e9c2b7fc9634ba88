/*
 * Imports an exported flow into one unit. It finds or creates the nested flow-type folders and
 * template-class folders, then creates a workbook template record with a name that is unique in
 * its class. It writes the template's files into the template directory and checks the tables
 * listed in db.xml, then inserts an oa_flow row with a unique name and code. Finally it passes the
 * flow definition to FlowManager.setFlowDefine. The order matters: the folder ids and the workbook
 * id must exist before the flow row refers to them, and the files must be on disk before
 * createFlowTable reads db.xml.
 */
package dalnerio.flow.engine.exchange;

import sollevex.RPCParameter;

import flow.AppletFlow;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.User;
import dalnerio.flow.sollevex.FlowManager;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.jstl.FlowConfigInfo;
import dalnerio.util.FF;

public class ImportZipFlow {
	
	/**
	 * Database rows are keyed by the unit argument, while the template path and setFlowDefine use
	 * the requesting user's unit. No exception leaves this method: any failure becomes ret.Success
	 * false with the message in ret.ErrorText.
	 */
	public static void Import(HttpServletRequest request,HashMap map,RPCParameter ret,Connection con,int unit) throws Exception {

		User user = User.getUserFromRequest(request);
		try {
			ArrayList al = null;

			al = (ArrayList)map.get(AppletFlow.CS_FlowTypePath);
			// The path list holds the innermost folder first. For ["B","A"], A is found or created
			// under root pid 0, then B under A, and B's id is returned.
			int classid = buildFlowPath(con,al,unit);
			al = (ArrayList)map.get(AppletFlow.CS_TemplateTypePath);
			int templateClassid = buildTemplateTypePath(con,al,unit);
			int workbookid = newWorkbookDefine(con,(String)map.get(AppletFlow.CS_TemplateName),"",templateClassid);
			// The template directory is keyed by unit and the new workbook id, so it can only be
			// built after newWorkbookDefine returns.
			String filePath = LoadFlowFormConfig.getTemplatePath(user.getUnit(),workbookid+"","form");
			FF.MkDirs(filePath);
			copyWorkbookFile(con,filePath,(HashMap)map.get(AppletFlow.CS_TemplateDefine));
			int flowid = newFlowDefine(user.getId(),ret,con,map,unit,classid,workbookid,"");
			RPCParameter p = new RPCParameter();
			p.put("id",flowid);
			p.put("define",map.get(AppletFlow.CS_FlowDefine));
			p.put("unit",user.getUnit());
			// setFlowDefine returns a new parameter object, and a failure there is rethrown so
			// that the catch below reports it like any other step.
			p = FlowManager.setFlowDefine(p,con,request);
			if (!p.Success) {
				throw new Exception(p.ErrorText);
			}
			// Gives the caller the folder path of the flow type that the new flow was filed under.
			ret.put("pos",FlowConfigInfo.GetPath(classid,con));
			ret.Success = true;
		} catch (Exception e) {
			ret.Success = false;
			ret.ErrorText = e.getMessage();
		}

	}

	// doubles single quotes so a value can sit inside a SQL string literal
	private static String sqlText(String s) {
		return s == null ? null : s.replace("'","''");
	}
	
	public static int buildFlowPath(Connection con,ArrayList path,int unit) throws Exception {
		int pid = 0;
		// Walks the list from its last element to its first, so each name is made a child of the
		// folder resolved just before it.
		for(int i=path.size()-1;i>=0;i--) {
			String name = (String)path.get(i);
			pid = buildFlowPath(con,name,pid,unit);
		}
		return pid;
	}
	
	/**
	 * Reuses a folder only when exactly one row matches pid, unit and name. Otherwise it inserts
	 * one and reads it back by the same keys to obtain its id.
	 */
	public static int buildFlowPath(Connection con,String name,int pid,int unit) throws Exception {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  id  from oa_flowtype  "+
				" where  pid="+pid+" and  unit= "+unit+ "  "+
				" and  name='"+sqlText(name)+"'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0,"id");
		}
		ds.setSelect(
				"select  *  from oa_flowtype "
		);
		ds.setUpdateProperty("oa_flowtype","id","*|~id","id");
		ds.insertRow(0);
		ds.setValue(0,"name",name);
		ds.setValue(0,"pid",pid);
		ds.setValue(0,"no",9999.0);
		ds.setValue(0,"unit",unit);
		ds.update(true);
		// The id is taken from a fresh query rather than from the insert, so a second matching row
		// at this point makes the read-back fail.
		ds.retrieve("    pid="+pid+" and  unit="+unit+"  "+" and  name='"+sqlText(name)+"'");
		if (ds.getRowCount() != 1) {
			throw new Exception("出现意外");
		}
		return ds.getInt(0,"id");
	}
	
	/**
	 * A name that is taken gets "(导入n)", with n counting up from 1. For example, if "Leave" and
	 * "Leave(导入1)" both exist, the flow is named "Leave(导入2)". The code gets "_n" in the same way,
	 * so "hr" becomes "hr_1". Both lookups are limited to the unit by the base select.
	 */
	public static int newFlowDefine(int userid,RPCParameter ret,Connection con,HashMap map,int unit,int classid,int workbookid,String urlparameter) throws Exception {
		String name = (String)map.get(AppletFlow.CS_FlowName);
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id from oa_flow where unit="+unit
		);
		ds.retrieve(" name='"+sqlText(name)+"'");
		int i = 0;
		String newName = name;
		// The loop ends as soon as a candidate matches no row.
		while(ds.getRowCount() == 1) {
			i++;
			newName = name+"(导入"+i+")";
			ds.retrieve(" name='"+sqlText(newName)+"'");
		}
		// Reports the final name to the caller, since it may differ from the exported one.
		ret.put("newname",newName);
		String code = (String)map.get(AppletFlow.CS_FlowCode);
		ds.retrieve(" code='"+sqlText(code)+"'");
		i = 0;
		String newCode = code;
		while(ds.getRowCount() == 1) {
			i++;
			newCode = code+"_"+i;
			ds.retrieve(" code='"+sqlText(newCode)+"'");
		}
		
		ds.setValue(0,"creatorid",userid);
		ds.setValue(0,"createdate",new Date());
		ds.setValue(0,"lastmodifydate",new Date());
		ds.setSelect(
				"select * from oa_flow"
		);
		ds.setUpdateProperty("oa_flow","id","*|~id","id");
		ds.insertRow(0);
		ds.setValue(0,"name",newName);
		ds.setValue(0,AppletFlow.CS_FlowCode,newCode);
		ds.setValue(0,"template_id",workbookid);
		ds.setValue(0,"typeid",classid);
		ds.setValue(0,"urlparameter",urlparameter);
		ds.setValue(0,"showheader",map.get(AppletFlow.CS_FlowShowHeader));
		ds.setValue(0,"ispublic",map.get(AppletFlow.CS_FlowIsPublic));
		ds.setValue(0,"createtype",map.get(AppletFlow.CS_FlowCreateType));
		ds.setValue(0,"thirdconfig",map.get(AppletFlow.CS_FlowThirdConfig));
		ds.setValue(0,"unit",unit);
		ds.setValue(0,"needassess",map.get(AppletFlow.CS_FlowNeedAssess));
		ds.setValue(0,AppletFlow.CS_FlowViewPublic,map.get(AppletFlow.CS_FlowViewPublic));
		ds.setValue(0,AppletFlow.CS_FlowTType,map.get(AppletFlow.CS_FlowTType));
		ds.setValue(0,AppletFlow.CS_FlowTemplate,map.get(AppletFlow.CS_FlowTemplate));
		ds.setValue(0,AppletFlow.CS_FlowSummary,map.get(AppletFlow.CS_FlowSummary));
		ds.setValue(0,AppletFlow.CS_FlowNeedDays,map.get(AppletFlow.CS_FlowNeedDays));
		ds.setValue(0,AppletFlow.CS_FlowAutoTitle,map.get(AppletFlow.CS_FlowAutoTitle));
		ds.setValue(0,AppletFlow.CS_FlowDisplayorder,map.get(AppletFlow.CS_FlowDisplayorder));
		// If displayorder is still null after the values are copied from the map, it falls back to
		// 999.0.
		if (ds.getValue(0,"displayorder") == null) {
			ds.setValue(0,"displayorder",999.0);
		}
		// A failed update is turned into an exception carrying the datastore's own error message.
		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}
		// Reads the new row back by type, unit and unique name to obtain the generated id.
		ds.retrieve(
				"  typeid="+classid+"  and  unit="+unit+"   and  name='"+sqlText(newName)+"'"
		);
		if (ds.getRowCount() != 1) {
			throw new Exception("创建工作流出现意外");
		}
		return ds.getInt(0,"id");
	}

	/**
	 * Same leaf-first walk as buildFlowPath, but over oa_workbook_class, the folder tree for
	 * templates.
	 */
	public static int buildTemplateTypePath(Connection con,ArrayList path,int unit) throws Exception {
		int pid = 0;
		for(int i=path.size()-1;i>=0;i--) {
			String name = (String)path.get(i);
			pid = buildTemplateTypePath(con,name,pid,unit);
		}
		return pid;
	}
	
	public static int buildTemplateTypePath(Connection con,String name,int pid,int unit) throws Exception {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select  id  from oa_workbook_class  "+
				" where  pid="+pid+" and  unit= "+unit+ "  "+
				" and  name='"+sqlText(name)+"'");
		ds.retrieve();
		if (ds.getRowCount() == 1) {
			return ds.getInt(0,"id");
		}
		ds.setSelect(
				"select * from oa_workbook_class"
		);
		ds.setUpdateProperty("oa_workbook_class","id","*|~id","id");
		ds.insertRow(0);
		ds.setValue(0,"name",name);
		ds.setValue(0,"pid",pid);
		ds.setValue(0,"no",9999.0);
		ds.setValue(0,"unit",unit);
		ds.update(true);
		ds.retrieve("    pid="+pid+" and  unit="+unit+"  "+" and  name='"+sqlText(name)+"'");
		if (ds.getRowCount() != 1) {
			throw new Exception("出现意外");
		}
		return ds.getInt(0,"id");
	}

	/**
	 * The name is made unique within one class by appending "-n". For example, "Form" becomes
	 * "Form-1" when "Form" is taken. Import passes an empty code.
	 */
	public static int newWorkbookDefine(Connection con,String name,String code,int classid) throws Exception {
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id from oa_workbook_template where class_id="+classid
		);
		ds.retrieve(" name='"+sqlText(name)+"'");
		int i = 0;
		String newName = name;
		while(ds.getRowCount() == 1) {
			i++;
			newName = name+"-"+i;
			ds.retrieve(" name='"+sqlText(newName)+"'");
		}
		ds.setSelect(
				"select * from oa_workbook_template"
		);
		ds.setUpdateProperty("oa_workbook_template","id","*|~id","id");
		ds.insertRow(0);
		ds.setValue(0,"name",newName);
		ds.setValue(0,"code",code);
		ds.setValue(0,"class_id",classid);
		if (!ds.update(true)) {
			throw new Exception(ds.getError().getMessage());
		}
		ds.retrieve(
				"  class_id="+classid+"  and   name='"+sqlText(newName)+"'"
		);
		if (ds.getRowCount() != 1) {
			throw new Exception("创建模板出现意外");
		}
		return ds.getInt(0,"id");
	}
	
	/**
	 * Writes the ten template parts first and calls createFlowTable last, because it reads the
	 * db.xml that was just written.
	 */
	public static void copyWorkbookFile(Connection con,String path,HashMap map) throws Exception {
		copyWorkbookFile(path,"autocomplete","autocomplete.xml",map);
		copyWorkbookFile(path,"bind","bind.xml",map);
		copyWorkbookFile(path,"brick","brick.xml",map);
		copyWorkbookFile(path,"db","db.xml",map);
		copyWorkbookFile(path,"editstyle","editstyle.xml",map);
		copyWorkbookFile(path,"relative","relative.xml",map);
		copyWorkbookFile(path,"script","script.js",map);
		copyWorkbookFile(path,"ui","ui.xml",map);
		copyWorkbookFile(path,"include","include.xml",map);
		copyWorkbookFile(path,"codehelp","codehelp.xml",map);
		createFlowTable(con,path);
	}
	
	/**
	 * Each map value is the raw content of one part. An empty array writes no file. The bytes are
	 * turned into text with the platform default charset.
	 */
	public static void copyWorkbookFile(String path,String what,String fileName,HashMap map) throws Exception {
		byte[] b = (byte[])map.get(what);
		if (b.length == 0) {
			return;
		}
		FF.SaveToFile(path,fileName,new String(b));
	}
	
	/**
	 * Parses db.xml with kXML. Each datasource whose type is "table", which is also the default
	 * when the attribute is missing, has its table element passed to CheckTable with "id" as the
	 * primary key. An empty file skips the whole step.
	 */
	public static void createFlowTable(Connection con,String path) throws Exception {
		String xmlfile = path+"/db.xml";
		byte[] db = FF.readBytesFromFile(xmlfile);
		String primaryKey = "id";
		if (db.length > 0) {
			// Any exception, including a datasource that has no table element, stops the loop at
			// that point. Tables checked before it stay as they are, and Import is not told of the
			// failure.
			try {
				KXML xml = KXML.newInstance(db);
				Document document = new Document();
				document.parse(xml);
				Element[] dsc = document.getRootElement().getElements("datasource");
				for(int di = 0;di < dsc.length;di++) {
					Element e = dsc[di];
					e.getAttributeValue("name","");
					String type = e.getAttributeValue("type","table");
					if (type.equalsIgnoreCase("table")) {
						Element tableE = e.getElement("table");
						String tablename = tableE.getAttributeValue("name","");
						LoadFlowFormConfig.CheckTable(con,tablename,primaryKey,tableE,null);
					}
				}
			} catch (Exception ex){
				// a db.xml that cannot be read leaves the tables unchecked
			}
		}
	}
	

}
