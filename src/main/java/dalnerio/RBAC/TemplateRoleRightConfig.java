/*
 * Builds, for one role and one form template, the data a page needs to show and edit that role's
 * grant state on each template resource: datasource columns, sheet visibility and print
 * visibility, command bricks and cell-click links. The constructor reads roleid, templateid,
 * billtype and action from the request, loads the role row, its ancestor path and a role tree,
 * then caches a resource-name-to-id map and a role-resource-to-row map. It then walks db.xml,
 * brick.xml and cellclick.xml in the template directory. For each item it builds a resource name,
 * looks up its id and grant state, fills the shared checked array and renders radio-button HTML
 * into the public lists. Any exception is printed and leaves the fields filled only up to that
 * point, and the connection is released in every case.
 */
package dalnerio.RBAC;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.TimeMark;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.mail.jstl.MyFile;
import dalnerio.util.FF;

public class TemplateRoleRightConfig {
	
	private User user;
	private javax.servlet.http.HttpServletRequest request;
	/**
	 * Taken from request parameter roleid, 0 when absent; 0 also makes GetPath return "/".
	 */
	public int roleID;
	/**
	 * Parent role id read from oa_role; when it is 0 no inherit radio is rendered and the checked
	 * rules differ.
	 */
	public int rolePID;
	public int templateID;
	/**
	 * Defaults to -999999 when the request has no billtype; the value still goes into every
	 * resource name and the billtype.xml lookup.
	 */
	public int billType;
	public String action;
	/**
	 * Row of oa_role for roleID, or a placeholder with id 0, pid 0, the user's unit and an empty
	 * name when no row matches.
	 */
	public HashMap roleInfo;
	public String masterTableName="";
	public String rolePath;
	public String roleTreeHTML;
	public String title,unescapedTitle;
	/**
	 * One map per datasource with name, comment, type and a columns list; each column map holds
	 * name, label, resourcename and RightHTML.
	 */
	public ArrayList columnInfoList = new ArrayList();
	/**
	 * One map per visible worksheet with visibility and print HTML plus a bricks list, added even
	 * when the sheet has no qualifying bricks.
	 */
	public ArrayList sheetBrickList = new ArrayList();
	/**
	 * Only worksheets that are visible and have at least one cellclick element get an entry here.
	 */
	public ArrayList sheetCellClickList = new ArrayList();
	
	/**
	 * 取得模板的授权情况
	 */
	public TemplateRoleRightConfig(HttpServletRequest req)
	{
		// Passes true so every segment of rolePath is rendered as a clickable link.
		this(req,true);
	}
	
	/**
	 * 取得模板的授权情况
	 */
	public TemplateRoleRightConfig(HttpServletRequest req,boolean withLink)
	{
		// Timer whose stamp calls mark the resource-cache and permission-building steps.
		TimeMark tm = new TimeMark();
		this.request = req;
		user = User.getUserFromRequest(req);
		int unit = user.getUnit();
		roleID = FF.GetIntFromRequest(req, "roleid",0);
		templateID = FF.GetIntFromRequest(req, "templateid",0);
		billType = FF.GetIntFromRequest(req, "billtype",-999999);
		action = FF.GetStringFromRequest(req, "action","");
		DBF dbf = DBF.getInstance();
		java.sql.Connection con=null;

		try{
			con = dbf.getConnection();
			// Shares this connection and is handed to every buildRadioInput call for the
			// parent-role inheritance lookup.
			GetGrantStateFromDB gsFromDB = new GetGrantStateFromDB(con);
			rolePID = FF.GetIntFromSQL(con,"select pid from oa_role where id="+roleID);

			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select *  from  oa_role  where    id="+String.valueOf(roleID));
			ds.retrieve();
			// The placeholder row keeps ret.get(0) below from failing when roleID is 0 or matches
			// no role.
			if (ds.getRowCount()==0){ ds.insertRow(0);ds.setValue(0,"id",0.0);ds.setValue(0,"pid",0.0); ds.setValue(0,"unit",user.getUnit());ds.setValue(0,"name","");}
			//-----------------------取数据结构--------------------
			ArrayList ret = ds.getData();
			roleInfo =(java.util.HashMap) ret.get(0);

			String charsetName = "UTF-8";
			rolePath = GetPath(roleID, templateID,billType,action, con,withLink);
			
			masterTableName = FlowUtil.getTemplateMasteTable(req, templateID+"", MyFile.FORM,user.getUnit());
			

			// roleID is passed as the excluded id, so the tree omits this role and, through the
			// recursion, all of its descendants.
			roleTreeHTML = BuildGroupTreeHTML(roleID,con,user.getUnit());
			
			//构建授权资源数据集,资源名到资源ID的映射
			DataStore_2 rbacResourceDs = DataStoreFactory.newDataStore(con, "select * from oa_rbac_resource");
			// Only resources of this template with flowid 0 are loaded; rn is the number of rows
			// retrieved.
			int rn = rbacResourceDs.retrieve(" templateid="+templateID+" and flowid=0 ");
			

			HashMap rbacResourceMap = new HashMap();
			// Maps resource name to id; if two rows share a name the later row's id wins.
			for (int i=0;i<rn;i++)
				rbacResourceMap.put(rbacResourceDs.getString(i,"name"),new Integer(rbacResourceDs.getInt(i,"id")));
			tm.stamp("缓存资源ID");
			
			//构建授权数据集
			DataStore_2 roleRightDs = DataStoreFactory.newDataStore(con, "select * from oa_role_right");
			roleRightDs.setGuardLineOnRetrieve(9999999);
			HashMap roleRightMap = new HashMap();
			// Keys take the form roleid-resourceid, so role 5 with resource 12 gives "5-12",
			// mapped to its row index in roleRightDs; getGrantState reads grantstate from that
			// row.
			for (int i=0,n=roleRightDs.getRowCount();i<n;i++)
			{
				int roleid = roleRightDs.getInt(i, "roleid");
				int resourceid = roleRightDs.getInt(i, "resourceid");
				String key = String.valueOf(roleid)+"-"+resourceid;
				roleRightMap.put(key, new Integer(i));
			}

			// Directory that holds billtype.xml, db.xml, brick.xml and cellclick.xml for this
			// template and unit.
			String path = LoadFlowFormConfig.getTemplatePath(request,user.getUnit(), templateID+"");
			//每张表的可见性或不可见性描述
			String unVisibleSheetGuids = FlowForm.getUnVisibleForBillType(billType+"", FF.readBytesFromFile(path+"/billtype.xml",charsetName));

			//处理数据源
			byte[] db = FF.readBytesFromFile(path+"/db.xml",charsetName);
			KXML xml = KXML.newInstance(db);
			Document document = new Document();
			document.parse(xml);

			// Only slots 1 to 3 are used, matching radio values 1 to 3; the one array is
			// overwritten by buildRadioInputChecked before each buildRadioInput reads it.
			String[] checked = new String[4];
			Element[] dsc = document.getRootElement().getElements("datasource");
			for (int di=0;di<dsc.length;di++){
				Element e = dsc[di];
				String dsname = e.getAttributeValue("name","");
				String comment = e.getAttributeValue("comment","");
				String type = e.getAttributeValue("type","table");
				HashMap map = new HashMap();
				// The map is added before the table element is checked, so a datasource without a
				// table or columns still appears with an empty columns list.
				columnInfoList.add(map);
				map.put("name", dsname);
				map.put("comment", comment);
				map.put("type", type);
				ArrayList columnsList = new ArrayList();
				map.put("columns", columnsList);
				
				//表
				if (type.equalsIgnoreCase("table")){					
					Element tableE = e.getElement("table");
					if (tableE==null)continue;
					String tn = tableE.getAttributeValue("name","");
					Element[] es = tableE.getElements("column");
					boolean odd=false;
					for (int ei=0;ei<es.length;ei++){
						Element ce = es[ei];
						String colname = ce.getAttributeValue("name","").toLowerCase().trim();
						String label = ce.getAttributeValue("label","").toLowerCase().trim();
						// id and gguid columns are never offered as grantable resources.
						if (colname.equalsIgnoreCase("id"))continue;
						if (colname.equalsIgnoreCase("gguid"))continue;
						// The label falls back to the column name, and both are lowercased.
						String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
						HashMap colMap = new HashMap();
						columnsList.add(colMap);
						colMap.put("name", colname);
						colMap.put("label", collabel);
						
						String resName = RBAC_cache.buildTemplateResourceName(templateID,billType,0,RBAC_cache.RESOURCE_TYPE_COLUMN,dsname,colname,action);
						colMap.put("resourcename", resName);
						// Resources with no row in oa_rbac_resource get id 0, which getGrantState
						// turns into state 0 without a lookup.
						int resID = rbacResourceName2Id(rbacResourceMap,resName);
						int grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
						buildRadioInputChecked(grantState,roleID,rolePID,checked);
						String html = buildRadioInput(con,request, resName,resID, unit,roleID, rolePID, grantState, checked,gsFromDB);		
						
						colMap.put("RightHTML", html);
					}
				}
				
				//SQL数据源
				if (type.equalsIgnoreCase("sql")){
					// For SQL datasources the column elements sit directly under the datasource
					// element rather than under a table element.
					Element[] es = e.getElements("column");
					if (es.length==0)continue;
					for (int ei=0;ei<es.length;ei++){
						Element ce = es[ei];
						String colname = ce.getAttributeValue("name","").toLowerCase().trim();
						String label = ce.getAttributeValue("label","").toLowerCase().trim();
						if (colname.equalsIgnoreCase("id"))continue;
						if (colname.equalsIgnoreCase("gguid"))continue;
						String collabel = ce.getAttributeValue("label",colname).toLowerCase().trim();
						HashMap colMap = new HashMap();
						columnsList.add(colMap);
						colMap.put("name", colname);
						colMap.put("label", collabel);
						
						String resName = RBAC_cache.buildTemplateResourceName(templateID,billType,0,RBAC_cache.RESOURCE_TYPE_COLUMN,dsname,colname,action);
						colMap.put("resourcename", resName);
						int resID = rbacResourceName2Id(rbacResourceMap,resName);
						int grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
						buildRadioInputChecked(grantState,roleID,rolePID,checked);
						String html = buildRadioInput(con,request, resName,resID, unit,roleID, rolePID, grantState, checked,gsFromDB);

						colMap.put("RightHTML", html);
					}
				}
			}
			//命令按钮(含查询按钮)
			byte[] b = FF.readBytesFromFile(path+"/brick.xml");
			xml = KXML.newInstance(b);
			document = new Document();
			document.parse(xml);
			Element brickConfig = document.getRootElement();
			Element[] sheetsE = brickConfig.getElements("worksheet");
			int brickCount=0;
			for (int si=0;si<sheetsE.length;si++){
				Element sheetE = sheetsE[si];
				String sheetGuid = sheetE.getAttributeValue("guid","");
				String sheetName = sheetE.getAttributeValue("name",sheetGuid);
				//判断是否展示该表,取决于是否可见该表或可见性
				if ( unVisibleSheetGuids.indexOf(sheetGuid)>=0)continue;
				Element[] cellsE = sheetE.getElements("brick");

				HashMap map = new HashMap();
				sheetBrickList.add(map);
				map.put("name", sheetName);
				map.put("guid", sheetGuid);
				
				//表可见性
				String resName = dalnerio.RBAC.RBAC_cache.buildTemplateResourceName(templateID,billType,0,dalnerio.RBAC.RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid,"visible",action);
				map.put("resourcename", resName);
				int resID =  rbacResourceName2Id(rbacResourceMap,resName);
				int grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
				buildRadioInputChecked(grantState,roleID,rolePID,checked);
				String html  =buildRadioInput(con,request, resName,resID,unit,roleID, rolePID, grantState, checked,gsFromDB);
				

				map.put("RightHTML", html);
				
				//表打印可见性
				resName = dalnerio.RBAC.RBAC_cache.buildTemplateResourceName(templateID,billType,0,dalnerio.RBAC.RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE,sheetGuid,"printable",action);
				map.put("resourcename_print", resName);
				resID =  rbacResourceName2Id(rbacResourceMap,resName);
				grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
				buildRadioInputChecked(grantState,roleID,rolePID,checked);
				html  =buildRadioInput(con,request, resName,resID,unit,roleID, rolePID, grantState, checked,gsFromDB);
				
				map.put("RightHTML_print", html);		
				
				ArrayList bricksList = new ArrayList();
				map.put("bricks", bricksList);
				
				//表命令按钮
				for (int ci=0;ci<cellsE.length;ci++){
						Element brickE = cellsE[ci];
						String btype = brickE.getAttributeValue("type","").toLowerCase();
						// Only these five brick types are grantable; every other brick is skipped.
						if( //按钮  查询按钮  图片按钮  摄像按钮  
							( 
								btype.equals("dbbar")  || 
								btype.equals("button") || 
								btype.equals("retrievebutton")||
								btype.equals("loadimagebutton")||
								btype.equals("loadcamerabutton")
							)==false 
						 )
						{
							continue; //普通单元格不在模板访问权限范围内
						}
						
						String name = brickE.getAttributeValue("name","");
						String caption = brickE.getAttributeValue("caption","").toLowerCase();
						HashMap brickMap = new HashMap();
						bricksList.add(brickMap);
						brickMap.put("name", name);
						brickMap.put("label", caption);
						
						resName = dalnerio.RBAC.RBAC_cache.buildTemplateResourceName(templateID,billType,0,dalnerio.RBAC.RBAC_cache.RESOURCE_TYPE_BRICK,sheetGuid,name,action);
						brickMap.put("resourcename", resName);
						resID = rbacResourceName2Id(rbacResourceMap,resName);
						grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
						buildRadioInputChecked(grantState,roleID,rolePID,checked);
						html = buildRadioInput(con,request, resName,resID, unit,roleID, rolePID, grantState, checked,gsFromDB);	
						brickMap.put("RightHTML", html);
				}
			}
			
			//超级链接
			b = FF.readBytesFromFile(path+"/cellclick.xml");
			xml = KXML.newInstance(b);
			document = new Document();
			document.parse(xml);
			Element cellClickConfig = document.getRootElement();
			sheetsE = cellClickConfig.getElements("worksheet");
			for (int si=0;si<sheetsE.length;si++){
				Element sheetE = sheetsE[si];
				String sheetGuid = sheetE.getAttributeValue("guid","");
				String sheetName = sheetE.getAttributeValue("name",sheetGuid);
				//判断是否展示该表,取决于是否可见该表或可见性
				if ( unVisibleSheetGuids.indexOf(sheetGuid)>=0)continue;
				Element[] cellsE = sheetE.getElements("cellclick");
				// Unlike the brick loop, sheets with no cellclick elements add nothing at all.
				if (cellsE.length==0)continue;
				
				HashMap map = new HashMap();
				sheetCellClickList.add(map);
				map.put("name", sheetName);
				map.put("guid", sheetGuid);
				
				ArrayList cellList = new ArrayList();
				map.put("cells", cellList);
				
				//单元格点击
				for (int ci=0;ci<cellsE.length;ci++){
					Element cellE = cellsE[ci];
					// The alias attribute becomes the resource item name and the tip attribute
					// becomes the lowercased label.
					String name = cellE.getAttributeValue("alias","");
					String caption = cellE.getAttributeValue("tip","").toLowerCase();
					HashMap cellMap = new HashMap();
					cellList.add(cellMap);
					cellMap.put("name", name);
					cellMap.put("label", caption);
					
					String resName = dalnerio.RBAC.RBAC_cache.buildTemplateResourceName(templateID,billType,0,dalnerio.RBAC.RBAC_cache.RESOURCE_TYPE_CELLCLICK,sheetGuid,name,action);					
					cellMap.put("resourcename", resName);

					int resID = rbacResourceName2Id(rbacResourceMap,resName);
					int grantState = getGrantState(roleRightMap,roleRightDs,resID,roleID);
					buildRadioInputChecked(grantState,roleID,rolePID,checked);
					String html = buildRadioInput(con,request, resName,resID, unit,roleID, rolePID, grantState, checked,gsFromDB);
										
					cellMap.put("RightHTML", html);
				}

			}
			


			tm.stamp("获取步骤的权限进行设置");

			

		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Runs after success or a caught exception, so the connection is always returned.
			dbf.ReleaseConnection(con);
		}
	}
	
	/**
	 * Returns the cached id for the name, or 0 when the name is not in the map.
	 */
	public int rbacResourceName2Id(HashMap map,String resName)
	{
		if (map.containsKey(resName))
			return  ((Integer)map.get(resName)).intValue();
		else
			return 0;
	}
	
	public static int getGrantState(HashMap map,DataStore_2 rolRightDs,int resID,int roleID)
	{
			// Id 0 means the resource does not exist, so state 0 is returned and roleRightDs is
			// not touched.
			if (resID==0)return 0;
			String key = String.valueOf(roleID)+"-"+resID;
			int row = 0;
			if (map.size()>0)
			{
				// A role-resource pair missing from a non-empty map yields 0; otherwise the stored
				// index selects the row to read.
				Object v = map.get(key);
				if (v==null) return 0;
				row = ((Integer)v).intValue();
			}
			else
			{
				// With an empty map the datastore is re-retrieved filtered to this role and
				// resource, replacing its rows, and row 0 is read.
				rolRightDs.retrieve(" roleid="+roleID+" and resourceid="+resID);
				row = 0;
			}
			return rolRightDs.getInt(row,"grantstate");
	}	
	
	
	//根据授权状态设置三个单选按钮的选中状态
	public static void  buildRadioInputChecked(int grantstate,int roldid,int rolepid,String[] checked)
	{
		// States 1, 2 and 3 match the grant, deny and inherit radios. With parent 7 and state 0
		// both checked1 and checked3 are set; with parent 0 and state 3 only checked2 is set.
		String checked1 = (grantstate==1||grantstate==0)  ? "checked":"";
		String checked2 = (rolepid==0 && grantstate>1)||(rolepid>0 && grantstate==2)?"checked" :"";
 
		String checked3 = (rolepid>0 && (grantstate==3||grantstate==0)) ?"checked" : "";

		checked[1] = checked1;
		checked[2] = checked2;
		checked[3] = checked3;
	}
	
	//构建授权单选按钮,有上级角色时才有"继承"选项
	public static String buildRadioInput(Connection con,javax.servlet.http.HttpServletRequest request, String name, int resID,int unit, int roleid, int rolepid, int grantstate, String[] checked,GetGrantStateFromDB gsFromDB)
	{

		StringBuffer sb = new StringBuffer();
		// The name sits in a JS string inside a single-quoted onclick attribute, so it is
		// JS-escaped first and then HTML-escaped.
		String jsName = escapeHtml(escapeJs(name));
		String attrName = escapeHtml(name);
		String checked1 = checked[1];
		String checked2 = checked[2];
		String checked3 = checked[3];
		String inheritState = "";
		if (rolepid>0){
			// The inherit label shows the parent role's result for this resource id from
			// RBAC_cache, green when it is granted and gray when it is not.
			boolean grant = RBAC_cache.getInstance(con,unit).onCommission(rolepid,"url",resID,0,gsFromDB);
			inheritState = "<font color='"+(grant?"green":"gray")+"'>"+((grant)?"(授予)":"(不授予)")+"</font>";

		}

				// All radios share name so one resource forms one group; ids end in _1, _2 and _3,
				// and a click calls grantState with the resource name and 1, 2 or 3.
				sb.append("<input onclick='grantState(\""+jsName+"\", 1);' "+" "+checked1+" "+" name='"+attrName+"' "+" id='"+attrName+"_1' type='radio'"+">授予");
				sb.append("<input onclick='grantState(\""+jsName+"\", 2);' "+" "+checked2+" "+" name='"+attrName+"' "+" id='"+attrName+"_2' type='radio'"+">不授予");
				// The inherit choice and its label only exist for roles with a parent.
				if (rolepid!=0)
				sb.append("<input onclick='grantState(\""+jsName+"\", 3);' "+" "+checked3+" "+" name='"+attrName+"' "+" id='"+attrName+"_3' type='radio'"+">继承"+inheritState);
 
		return sb.toString();
		
	}
 
	
	/**
	 * 构造路径
	 */
	public static String  GetPath(int roleid,int templateid,int billType,String action,Connection con,boolean withLink)
	{
		// Role 0 is the root, so its path is "/".
		if (roleid==0){ return "/";}
		DataStore_2 ds = DataStoreFactory.newDataStore(con,"select id, pid , name  from oa_role   where id="+String.valueOf(roleid));
		ds.retrieve();
		// An unknown role id ends the chain with "", so the returned path starts at the nearest
		// existing ancestor without a leading slash.
		if (ds.getRowCount()==0) return "";

		String s = ds.getString(0,"name");
		// Each segment links back to this page for that ancestor role. action is URL-encoded and
		// &amp; becomes & once the attribute is decoded.
		if (withLink) s="<u><span style='cursor:hand;   '  onclick=' window.location.href=\"system_template_role_right.jsp?action="+encodeUrlParam(action)+"&amp;billtype="+billType+"&amp;roleid="+ds.getInt(0,"id")+"&amp;templateid="+templateid+"\"; ' >"+escapeHtml(ds.getString(0,"name"))+"</span></u>";
		// Walks up through pid and prepends ancestors; a role B whose parent A has pid 0 gives
		// "/A/B".
		if ( ds.getInt(0,"pid")!=0) return GetPath(ds.getInt(0,"pid"),templateid,billType,action, con,withLink)+"/"+s;
		return "/"+s;
		
	}
	public static String  BuildGroupTreeHTML(int exceptID,Connection con,int unit)
	{
			// The top-level choice has value 0, followed by the indented tree of roles in this
			// unit.
			return  "<option value=\"0\">顶级角色</option>"+"\n"+BuildGroupTreetHTML(0,0,"&nbsp;", exceptID,con,unit);
	}
	
	//递归构建树HTML
	public static String  BuildGroupTreetHTML(int pid,int level ,String preLine,int exceptID,Connection con,int unit)
	{
			// Children of pid in this unit, ordered by the no column and excluding exceptID;
			// descendants of the excluded role are never reached because recursion only passes
			// through listed rows.
			DataStore_2 ds = DataStoreFactory.newDataStore(con,"select   id, name  from oa_role   where    id<>"+String.valueOf(exceptID)+"   and   unit="+unit+" and   pid="+String.valueOf(pid)+" order by no  asc");
			ds.retrieve();
			StringBuffer html = new StringBuffer(1024);
			int n = ds.getRowCount();
			for (int i=0;i<n;i++)
			{
				 int id = ds.getInt(i,"id");
				 String line = "├&nbsp;";
				 String subLine =  "│&nbsp;";
				 // The last sibling uses the corner glyph and passes blank indentation down
				 // instead of the vertical bar, so its subtree shows no continuing line.
				 if (i==n-1) {line = "└&nbsp;";subLine="&nbsp;&nbsp;";}  //最后一个树杈
				 html.append("<option value=\""+String.valueOf(id)+"\">"+preLine+line+escapeHtml(ds.getString(i,"name"))+"</option>"+"\n");
				 html.append(BuildGroupTreetHTML(id,level+1, preLine+subLine,exceptID,con,unit));
			}
			return html.toString();
	}

	/**
	 * Escapes the five HTML-special characters, and returns "" for null so callers can concatenate
	 * without checks.
	 */
	private static String escapeHtml(String s)
	{
		if (s==null) return "";
		StringBuffer sb = new StringBuffer(s.length()+16);
		for (int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s)
	{
		if (s==null) return "";
		StringBuffer sb = new StringBuffer(s.length()+16);
		for (int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * URL-encodes as UTF-8 and treats null as empty; UTF-8 is a charset every Java platform must
	 * support.
	 */
	private static String encodeUrlParam(String s)
	{
		try {
			return java.net.URLEncoder.encode(s==null?"":s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}

}
