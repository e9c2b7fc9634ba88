/*
 * Converts a form template's security.xml rules into role resource grants for every flow that uses
 * the template. upgrade() first fills the instance lists from security.xml. It then reads sheets
 * from ui.xml, datasources and columns from db.xml, and bricks from brick.xml. For each flow and
 * each node it asks CanView, CanEdit, needCheck, autoFillValue, sheetVisible and brickEnabled, and
 * turns the answers into resource names and values. Those are written through RoleRightManage
 * while progress messages go to the user over PushServer. The query methods answer from whatever
 * lists the instance currently holds, so they reflect security.xml only after upgrade has loaded
 * it.
 */
package dalnerio.flow.jstl;

import IM.server.PushServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.RBAC.RBAC_cache;
import dalnerio.RBAC.RoleRightManage;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.ZExcelTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class FlowColumnRightUpgrade
{
	   	 
	 	/**
	 	 * Entries are strings of the form "nodeGuid dataSource column", matched exactly by
	 	 * CanEdit.
	 	 */
	 	public ArrayList editableColumnList = null ;
		/**
		 * Holds the keys of hidden columns: CanView answers false for a listed key.
		 */
		public ArrayList  visibleColumnList = null ; 
		public ArrayList  checkColumnList = null ;
		public ArrayList  brickList = null ;
		/**
		 * isDisabledAllCellClick looks for entries of the form "nodeGuid all".
		 */
		public ArrayList  cellList = null ; 
		/**
		 * Maps a "nodeGuid dataSource column" key to the formula text stored as a column formula
		 * resource.
		 */
		public HashMap autoFillValueMap = null ;
		public ArrayList  sheetVisibleList = null ;  

		
		

		 
	   
	   	/**
	   	 * A column must be visible before it can be editable, so a hidden key never counts as
	   	 * editable even if listed. For example, "n1 main amount" present in both lists gives
	   	 * false. With no editable list, nothing is editable.
	   	 */
	   	public boolean CanEdit(String nodeGuid, String dataSource, String col  )
	   	{
	   	  if( !CanView( nodeGuid,  dataSource,  col))
	   		  return false ; 
		  if(FlowColumnRightUpgrade.this.editableColumnList==null) 
		    return false ; 
	       if(editableColumnList.contains(nodeGuid + " " + dataSource + " " + col))
	       {
		    return true ; 
	       }
	       else
	       {
	    	   return false ; 
	       }
	   	}
	   	
	   	/**
	   	 * With no list, every column is visible. A listed key marks the column as hidden.
	   	 */
	   	public boolean CanView(String nodeGuid, String dataSource, String col  )
	   	{
		  if(  FlowColumnRightUpgrade.this.visibleColumnList==null) 
		    return true ; 
	       if(visibleColumnList.contains(nodeGuid + " " + dataSource + " " + col))
	       {
		    return false ; 
	       }
	       else
	       {
	    	   return true ; 
	       }
	   	}	
	   	
	   	/**
	   	 * Follows the same rule for sheets, using the key "nodeGuid sheetGuid": no list means
	   	 * visible, and a listed key means hidden.
	   	 */
	   	public boolean sheetVisible( String nodeGuid, String  sheetGuid)
	   	{
	   	  if( sheetVisibleList==null) 
		    return true ; 
	       if(sheetVisibleList.contains(nodeGuid + " " + sheetGuid ))
	       {
		    return false ; 
	       }
	       else
	       {
	    	   return true ; 
	       }
		}
	   	/**
	   	 * Passes brickList to FlowForm as it stands, including null when security.xml was not
	   	 * loaded.
	   	 */
	   	public boolean brickEnabled(String nodeGuid, String sheetGuid, String brickName) {
			return FlowForm.brickEnabledInFlow(nodeGuid, sheetGuid,
					brickName, FlowColumnRightUpgrade.this.brickList);
		}
	   	public boolean isDisabledAllCellClick(String nodeGuid )
	   	{
	       if( cellList ==null) 
	    	    return false ; 
	       return  cellList.contains(nodeGuid + " all");
	   	}
	   	
	   	public boolean needCheck(String nodeGuid, String dataSource, String col  )
	   	{
		  if( checkColumnList==null) 
		    return false ; 
	       if(checkColumnList.contains(nodeGuid + " " + dataSource + " " + col))
	       {
		    return true ; 
	       }
	       else
	       {
	    	   return false ; 
	       }
	   	}
	   	
	   	/**
	   	 * Answers "" both when there is no map and when there is no entry. upgrade treats "" as no
	   	 * formula.
	   	 */
	   	public String autoFillValue(String nodeGuid, String dataSource, String col  )
	   	{
		    if( autoFillValueMap==null) 
		    	return "" ;
		    String key = nodeGuid + " " + dataSource + " " + col;
		    if(autoFillValueMap.containsKey(key))
		    	return (String) autoFillValueMap.get(key);
		    else
		    	return "";
	   	}

	 
		/**
		 * billType stays at a fixed value for every resource name built here. msgType tags all
		 * progress messages sent to this user.
		 */
		public void upgrade(HttpServletRequest request, int unit , int templateID)
		{
			 
			int billType = -999999 ; 
			
			DBF dbf= DBF.getInstance() ; 
			User user = User.getUserFromRequest(request) ; 
			int userid = user.getId() ; 
			String msgType = "upgrade_flow" ; 
			java.sql.Connection con = null ; 
			try
			{
			 con = dbf.getConnection(); 
			 
			 String path = LoadFlowFormConfig.getTemplatePath(unit, templateID + "" , "form" ); 
		     byte[] s = FF.readBytesFromFile(path+  "/security.xml" ) ;
			 // The lists are loaded only when security.xml has content. Otherwise they keep their
			 // current values, which on a fresh instance are null and give the defaults: all
			 // visible, none editable, none checked.
			 if(s!=null && s.length>0)
			 {
				KXML xml = KXML.newInstance( s    );
				Document document = new  Document();
				document.parse(xml);
				 // Every loader reads the same parsed document.
				 this. editableColumnList = ZExcelTool.LoadEditSecurity(document  ) ;
				 
				 //visible
				 xml = KXML.newInstance( s    );
				 this.visibleColumnList = ZExcelTool.LoadVisibleSecurity(document  ) ;

				 
				 //check
				 xml = KXML.newInstance( s    );
				 this.checkColumnList = ZExcelTool.LoadCheckSecurity(document  ) ;
				 
				 
				 
				 xml = KXML.newInstance( s    );
				 this. autoFillValueMap  = ZExcelTool.LoadAutoFillValue(document  ) ;
				 
				 xml = KXML.newInstance( s    );
				 this. sheetVisibleList  = ZExcelTool.LoadSheetVisibleList(document  ) ;
				 
				 xml = KXML.newInstance( s    );
				 this. brickList  = ZExcelTool.LoadBrickEnabledList(document  ) ;
				 
				 xml = KXML.newInstance( s    );
				 this.cellList  = ZExcelTool.LoadCellClickDisabledList(document) ;
			  }
			 
			  // A LinkedHashMap keeps the sheets in ui.xml order, so the sheet loops below visit
			  // them in document order.
			  LinkedHashMap sheetMap = new LinkedHashMap()  ; 
			  
			 byte[] ui = FF.readBytesFromFile(path+  "/ui.xml" ) ;
			 
			 KXML uixml = KXML.newInstance( ui    );
			 Document uidocument = new  Document();
			uidocument.parse(uixml);
			Element  root = uidocument.getRootElement(); // 根
			 Element[] sheets  = root.getElements("worksheet");
			 for(int si = 0 ;si<sheets.length;si++)
			 {
				  Element sheet=  sheets[si] ;
				  String guid= sheet.getAttributeValue("guid", "");
				  String name= sheet.getAttributeValue("name", "") ;
				  sheetMap.put(guid,name) ; 
			 }
			 
			 
			 byte[] db = FF.readBytesFromFile(path+  "/db.xml" ) ;
		     KXML db_xml = KXML.newInstance( db    );
		     Document document = new  Document();
		     document.parse(db_xml);
		     
		     
			 byte[] b = FF.readBytesFromFile(path+  "/brick.xml" ) ;
		     KXML brick_xml = KXML.newInstance( b    );
		     Document brick_document = new  Document();
		     brick_document.parse(brick_xml);
		     
			 
			   //循环每一个流程实例
			  jun.db.core.DataStore_2  dsFlow=jun.db.impl.DataStoreFactory.newDataStore(con,
			    		"    select id from oa_flow where template_id= " + templateID 
			    		) ; 
			   dsFlow.retrieve(); 
			  
			  // One datastore is reused for all flows. Each pass re-retrieves it filtered by the
			  // current flow id.
			  jun.db.core.DataStore_2 ds=jun.db.impl.DataStoreFactory.newDataStore(con,
			    		"select guid  , name, flowid ,type_  from oa_flow_node where   type_ <>0    ") ; 

			  int FlowCount =  dsFlow.getRowCount();
			  
			  for(int fi=0,sf=FlowCount;fi<sf;fi++)
			  {
				  int flowID= dsFlow.getInt(fi, "id");
				  PushServer.sendMessage(userid, msgType,
				   "flow:第"+(fi+1)+"个，共"+FlowCount+"个流程共用本模板") ;
				  
				  ds.retrieve(   " flowid=" + flowID );
				  
				  for(int i=0 ;i<ds.getRowCount();i++)
				  {
					 // Nodes of type -1 get the guid "view" in memory only, so their rights match
					 // security entries keyed by "view".
					 if(ds.getInt(i,"type_")==-1)
					 {
						 ds.setValue(i, "guid", "view");
					 }
				  }
				  
				  // StepCount is read after the retrieve for this flow, so it counts that flow's
				  // nodes with a nonzero type.
				  int StepCount =  ds.getRowCount();
				  JSONArray grantRes = new JSONArray(); // 需要加到授权的资源名称列表
				  JSONArray ungrantRes = new JSONArray(); // 需要加到禁用的资源列表
				  
				  // Collects resource name to value pairs for all nodes of this flow before
				  // anything is written.
				  HashMap configValue = new HashMap();
				  
				  PushServer.sendMessage(userid, msgType,
						   "共有"+StepCount+"个步骤需要升级权限") ;
				  
				  for(int k=0 ;k<StepCount;k++)
				  {
					  String nodeguid =  ds.getString(k, "guid");
					   
					  PushServer.sendMessage(userid, msgType,
							   "升级步骤："+nodeguid +"的权限 ") ;
					  
					  PushServer.sendMessage(userid, msgType,
							   "percent"+(k+1)+"/"+StepCount) ;
					  
					  // The node guid becomes the action part of every resource name built for
					  // this node.
					  String action = nodeguid ; 
					  
						Element[] dsc = document.getRootElement().getElements("datasource");

						for (int di = 0; di < dsc.length; di++) {

							Element e = dsc[di];

							String dsname = e.getAttributeValue("name", "");

							String dataNodeCaption = e.getAttributeValue("comment", "");
							String type = e.getAttributeValue("type", "table");// table/sql
							
							

							// Each buffer starts with "," and every column adds a trailing ",".
							// Columns a and b give ",a,b,", and an empty set gives ",".
							StringBuffer editableColumns = new StringBuffer(",");
							StringBuffer unvisibleColumns = new StringBuffer(",");
							StringBuffer checknullColumns = new StringBuffer(",");
							

							if (type.equalsIgnoreCase("table")) {
								Element tableE = e.getElement("table");
								// A table datasource with no table element is skipped, so no
								// resources are written for it.
								if (tableE == null)
									continue;

								String tname = tableE.getAttributeValue("name", "");
								Element[] es = tableE.getElements("column");

								boolean odd = false;
								for (int ei = 0; ei < es.length; ei++) {
									Element ce = es[ei];
									// Names are lower-cased and trimmed before lookup, so security
									// keys match only in lower case.
									String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
									String colimportValue = ce.getAttributeValue("label", "").toLowerCase().trim();

									// The id and gguid columns never receive any rights.
									if (colname.equalsIgnoreCase("id") || colname.equalsIgnoreCase("gguid"))
										continue;
							
									
									//autofill
									String value = autoFillValue(nodeguid, dsname, colname);
									// Formula resources are produced only for table datasources.
									// The sql branch below does not ask autoFillValue.
									if (!value.equals(""))
									{
										String resName = RBAC_cache.buildTemplateResourceName(templateID, billType,
												flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA, dsname, colname, action);
										
										configValue.put(resName, value);
									 }
									if (!CanView(nodeguid, dsname, colname)) {

										unvisibleColumns.append(colname).append(",");
									}
									// 可以编辑
									if (CanEdit(nodeguid, dsname, colname)) {
										editableColumns.append(colname).append(",");
									}
									if (needCheck(nodeguid, dsname, colname)) {
										checknullColumns.append(colname).append(",");
									}
	
								}
							}
							
							

							// For sql datasources the columns sit directly under the datasource
							// element. If there are none, the datasource is skipped without
							// writing anything.
							if (type.equalsIgnoreCase("sql")) {
								Element[] es = e.getElements("column");
								if (es.length == 0)
									continue;

								for (int ei = 0; ei < es.length; ei++) {
									Element ce = es[ei];
									String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
									if (colname.equalsIgnoreCase("id") || colname.equalsIgnoreCase("gguid"))
										continue;

									if (!CanView(nodeguid, dsname, colname)) {
										unvisibleColumns.append(colname).append(",");
									}

									if (CanEdit(nodeguid, dsname, colname)) {
										editableColumns.append(colname).append(",");
									}
									
									if (needCheck(nodeguid, dsname, colname)) {
										checknullColumns.append(colname).append(",");
									}
								}
							}
							 
							// Each datasource gets three resources per node: hidden columns,
							// editable columns and check columns. All three use "all-columns" as
							// the item name.
							String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID,
									RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname, "all-columns", action);
							
							configValue.put(resName, unvisibleColumns.toString());
							resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID,
									RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname, "all-columns", action);
							configValue.put(resName, editableColumns.toString());
							
							resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID,
									RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname, "all-columns", action);
							configValue.put(resName, checknullColumns.toString());
						}
						
						   Iterator it=  sheetMap.keySet().iterator() ;
						   while(it.hasNext())
						   {
							   String  sheetGuid= (String) it.next();
							   String sheetName = (String) sheetMap.get(sheetGuid);

							   // Only hidden sheets produce a resource, which is added to
							   // ungrantRes.
							   boolean sv =sheetVisible(nodeguid,  sheetGuid) ; 
							   String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID,
										RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE, sheetGuid, "visible", action);
								if (!sv) {
									ungrantRes.put(resName);
								}
								
						   }
						   
						  
						   
						  // 循环所有的sheet
							Element brickConfig = brick_document.getRootElement();
							Element[] sheetsE = brickConfig.getElements("worksheet");
							int brickCount = 0;
							for (int si = 0; si < sheetsE.length; si++) {
								Element sheetE = sheetsE[si];
								String sheetGuid = sheetE.getAttributeValue("guid", "");
								String sheetName = (String) sheetMap.get(sheetGuid);

								Element[] cellsE = sheetE.getElements("brick");
								for (int ci = 0; ci < cellsE.length; ci++) {
									Element brickE = cellsE[ci];
									String btype = brickE.getAttributeValue("type", "").toLowerCase();
									// Only these brick types are turned into resources; any other
									// brick is skipped.
									if (btype.equals("dbbar") || btype.equals("button") 
											|| btype.equals("retrievebutton") || btype.equals("loadimagebutton") || btype.equals("loadcamerabutton"))
									{
									} 
									else continue;

									brickCount++;
									String name = brickE.getAttributeValue("name", "");
									String caption = brickE.getAttributeValue("caption", "").toLowerCase();

									boolean enabled = brickEnabled(nodeguid, sheetGuid,name) ;
									
									  
									String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID,
											RBAC_cache.RESOURCE_TYPE_BRICK, sheetGuid, name, action);
									
									// Only disabled bricks are recorded, in ungrantRes.
									if (!enabled) {
										ungrantRes.put(resName);
									}
								}
							}
							
							
						   it=  sheetMap.keySet().iterator() ;
						   if(cellList==null)   
							   cellList = new ArrayList() ; 
						   while(it.hasNext())
						   {
							   String  sheetGuid= (String) it.next();
							   String sheetName = (String) sheetMap.get(sheetGuid);
							    String v ="" ; 
							   for(int ci =0,sc=cellList.size();ci<sc;ci++)
							   {
								   String cells = (String) cellList.get(ci) ; 
								   String startWith = "config:" + nodeguid + ":" + sheetGuid + ":";
								    if(cells.startsWith(startWith))
								    {
								    	 v = cells.substring(startWith.length());  
								    }
							   }
							   	
							   
							   
							   
						   }
						
				  }
				  
				
				  // Each collected value is written on its own with state 1, and progress is
				  // reported as "percent" followed by k/CC.
				  Iterator it = configValue.keySet().iterator() ;
				  int CC = configValue.size() ; 
				  int k =0 ; 
				  while(it.hasNext())
				  {
				  	 String resName=  (String) it.next();
				  	 String value = (String) configValue.get(resName) ;
				  	 RoleRightManage.setResourceGrantState(resName, unit, 0, templateID , flowID , 1, value, false, userid, msgType);
				  	 k++ ; 
                   PushServer.sendMessage(userid, msgType,
                  "percent"+(k)+"/"+CC) ;
				  }

				
				  PushServer.sendMessage(userid, msgType,
				   "字段权限开始升级到数据库") ;
				  // The two name lists are sent as JSON array text, with state 1 for granted
				  // resources and state 2 for disabled ones.
				  RoleRightManage.setResourceGrantState(grantRes.toString(), unit, 0, templateID , flowID , 1, "", false, userid, msgType);
				  RoleRightManage.setResourceGrantState(ungrantRes.toString(), unit, 0, templateID , flowID , 2, "", false, userid, msgType);
				  
				  
				  //清空授权文件权
				  RBAC_cache.service_clearCache(unit);
				  
				  FF.runService("service_Reset_RBAC_cache.jsp?unit="+unit );
				  
			   }
			   
			  
			  FF.log("升级结束") ; 
			 }
    		 catch( Exception e)
    		 {
    			 // Only the exception message is logged. Flows after the failing one are not
    			 // processed.
    			 FF.log(e.getMessage());  
    		 }
    		 finally
    		 {
    			 dbf.ReleaseConnection(con) ; 
    		 }
    		 
	    }
	   
	 
}
