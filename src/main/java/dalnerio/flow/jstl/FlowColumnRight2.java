/*
 * Builds the HTML of a permission editor for one workflow node of a form template, with per-column
 * edit, view, check and auto-fill settings, sheet visibility, button enabling and cell-click
 * disabling. The constructor does all the work. It reads the node row from oa_flow_node and loads
 * the template's security.xml into the list and map fields. It then walks db.xml, ui.xml and
 * brick.xml to emit rows whose checkbox values are space-joined keys of node guid, data source and
 * column. CanEdit, CanView, needCheck, autoFillValue, sheetVisible, brickEnabled and
 * isDisabledAllCellClick read those fields, so the security file must be loaded before any row is
 * built. The result is left in HTML and StepSelectHTML, and the static helpers render the
 * auto-fill picker from a fixed map of runtime placeholders.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.parser.KXML;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.flow.applet.FlowForm;
import dalnerio.flow.applet.ZExcelTool;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.flow.engine.ui.FlowUtil;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class FlowColumnRight2 {

    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    
    
    /**
     * Rows of the node query (guid and name), or the single in-memory row added for the view case.
     */
    public ArrayList NodeInfo;

    public ArrayList ColumnInfo;

    
    public HashMap NodeColumnChecked = new HashMap();

    
    /**
     * Display name of the flow looked up by FlowID, read before the node query.
     */
    public String FlowName; 
    
    /**
     * Full editor markup; it is assigned only near the end of the constructor, so it stays null if
     * an exception is thrown earlier.
     */
    public String HTML;  

    /**
     * A disabled select with one option per node row, whose option value is the row index k
     * matching the table id table+k.
     */
    public String StepSelectHTML;
    
    /**
     * Number of node rows; also the index of the trailing placeholder table, so table ids run from
     * table0 to tableN.
     */
    public int StepCount;

    
    /**
     * Read from the flowid request parameter, -1 when absent; used in the flow name lookup and the
     * node query.
     */
    public int FlowID ;
    
    /**
     * Read from templateid, -1 when absent; together with the user's unit it selects the directory
     * holding the XML files.
     */
    public int TemplateID;

    /**
     * Node guid from the request; the value view switches to a layout that shows only the view
     * checkbox column.
     */
    public String NodeGuid ="";
    
    
    /**
     * Keys of node guid, data source and column joined by single spaces, for example n1 orders
     * amount; stays null when security.xml is missing or empty, and then CanEdit denies every
     * column.
     */
    public ArrayList editableColumnList = null;
    /**
     * Same key form, but membership means hidden: a listed column is not viewable, and a null list
     * makes every column viewable.
     */
    public ArrayList visibleColumnList = null;
    /**
     * A column whose key is listed here gets its check box ticked; a null list means none.
     */
    public ArrayList checkColumnList = null;
    /**
     * Handed unchanged to FlowForm.brickEnabledInFlow; null when no security file was loaded.
     */
    public ArrayList brickList = null;
    /**
     * Holds node guid plus all for nodes whose cell clicks are all disabled, and entries prefixed
     * config:node:sheet: that carry per-sheet cell lists.
     */
    public ArrayList cellList = null;
    /**
     * Maps the space-joined column key to its auto-fill expression or placeholder key.
     */
    public HashMap autoFillValueMap = null;
    

    /**
     * Node guid and sheet guid joined by a space; membership hides that sheet for the node.
     */
    public ArrayList sheetVisibleList = null;
    

    /**
     * Editing needs both visibility and an explicit listing: n1 orders amount is editable only if
     * it is in editableColumnList and absent from visibleColumnList.
     */
    public boolean CanEdit( String nodeGuid , String dataSource , String col){
        if (CanView(nodeGuid, dataSource, col) == false){
            return false;
        }
        
        if(editableColumnList == null) {
            return false;
        }
        
        if(editableColumnList.contains(nodeGuid+" "+dataSource+" "+col) ) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Inverted list semantics: a hit returns false, so without a security file every column is
     * viewable.
     */
    public boolean CanView( String nodeGuid , String dataSource , String col){
        if(visibleColumnList == null) {
           return true;
        }
        
        if(visibleColumnList.contains(nodeGuid+" "+dataSource+" "+col) ) {
            return false; //不可显示
         }else {
            return true;
         }
    }
    
    /**
     * Same inversion as CanView, keyed by node guid and sheet guid only.
     */
    public boolean sheetVisible( String nodeGuid , String sheetGuid){
        if(sheetVisibleList == null) {
            return true;
        }
        
        if(sheetVisibleList.contains(nodeGuid+" "+sheetGuid) ) {
            return false; //不可显示
         }else {
            return true;
         }
    }
    
    
    /**
     * Delegates to FlowForm with the loaded brick list, which is null when no security file was
     * read.
     */
    public boolean brickEnabled( String nodeGuid  , String sheetGuid , String brickName){
        return FlowForm.brickEnabledInFlow(nodeGuid, sheetGuid, brickName, brickList);
    }
    
    /**
     * True only for the exact entry of node guid, a space and all; per-sheet config entries do not
     * count.
     */
    public boolean isDisabledAllCellClick( String nodeGuid ){
        if(cellList == null) {
            return false;
         }
        
        return cellList.contains(nodeGuid+" "+"all" );
    }
    
    
    /**
     * Unlike CanView, a listing means true, and a missing list means no column needs checking.
     */
    public boolean needCheck ( String nodeGuid , String dataSource , String col) {
        if(checkColumnList == null) {
            return false;
        }
        
        if(checkColumnList.contains(nodeGuid+" "+dataSource+" "+col) ) {
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Returns an empty string both when no map is loaded and when the key is absent, so callers
     * see the two cases alike.
     */
    public String autoFillValue ( String nodeGuid , String dataSource , String col) {
        if(autoFillValueMap == null) {
            return "";
        }
        
        String key = nodeGuid+" "+dataSource+" "+col;
        if(autoFillValueMap.containsKey(key) ) {
            return (String)autoFillValueMap.get(key);
        }else {
            return "";
        }
    }
    
    
    /**
     * Background for data source heading rows and section heading rows.
     */
    private String dsnBGColor = "#daff90";
    
    /**
     * Background for the two header rows written by appendNode.
     */
    private String titleBGColor = "#e4ddbc";

    /**
     * Option tags for every placeholder in flowInfoMap, preceded by a blank option; built once per
     * instance.
     */
    public String selectOptionSource = "";
    
    /**
     * Runs the whole build on one connection that is released in finally; any exception is logged
     * by its message only and leaves HTML and StepSelectHTML unset.
     */
    public FlowColumnRight2(HttpServletRequest req) {

        User user = User.getUserFromRequest(req);
        
        int userid = user.getId();
        
        FlowID = FF.GetIntFromRequest(req , "flowid", -1);
    
        TemplateID = FF.GetIntFromRequest(req , "templateid", -1);
        
        NodeGuid = FF.GetStringFromRequest(req , "nodeguid", "");
       
        DBF dbf = DBF.getInstance();

        Connection con = null;
        try {
            
            con = dbf.getConnection();
          
            //step 1 取得流程的名称 ...
        
            FlowName = FlowUtil.getFlowName( con , FlowID );
            
            //step 2 去的流程中的节点
            
            DataStore_2 ds = DataStoreFactory.newDataStore(con,   "Select guid , name from oa_flow_node " + 
                                                                                 "where (  type_=1 or  type_=2) and  flowid=" + String.valueOf(FlowID)
                                                                                 +"  and guid='"+NodeGuid.replace("'", "''")+"'" );
            // Selects nodes of type 1 or 2 in this flow whose guid equals the request guid; single
            // quotes in the guid are doubled inside the literal.
            ds.retrieve();
            
            // The pseudo guid view matches no stored node, so a row is added in memory, letting
            // the loop below still render one table for it.
            if(ds.getRowCount()==0 && NodeGuid.equals("view") ) {
                ds.insertRow(0);
                ds.setValue(0, "guid", NodeGuid );
                ds.setValue(0, "name", "工作查看" );
            }
            
            NodeInfo = ds.getData();
                                     
            // step 3 取得所有节点的字段的设置 
    
            String path = LoadFlowFormConfig.getTemplatePath(
                   user.getUnit(),
                    TemplateID+"",
                    "form" );
    
            // Security settings are optional: a null or empty file leaves every list and map field
            // null, and the query methods fall back to their defaults.
            byte[] securityBytes = FF.readBytesFromFile(
                    path+"/security.xml");
            
            if(  securityBytes != null && securityBytes.length > 0 ) {
                KXML xml = KXML.newInstance(securityBytes);
                Document document = new Document();
                document.parse(xml);
            
                    // The file is parsed once, and the same document is handed to each loader in
                    // turn.
                    editableColumnList = ZExcelTool.LoadEditSecurity(document);
                    
                    xml = KXML.newInstance(securityBytes);
                    
                    visibleColumnList = ZExcelTool.LoadVisibleSecurity(document);
                            
                    xml = KXML.newInstance(securityBytes);
                    checkColumnList = ZExcelTool.LoadCheckSecurity(document);
                    
                    xml = KXML.newInstance(securityBytes);
                    autoFillValueMap = ZExcelTool.LoadAutoFillValue(document);
                    
                    xml = KXML.newInstance(securityBytes);
                    sheetVisibleList = ZExcelTool.LoadSheetVisibleList(document);
                    
                    xml = KXML.newInstance(securityBytes);
                    brickList = ZExcelTool.LoadBrickEnabledList(document);
                    
                    xml = KXML.newInstance(securityBytes);
                    cellList = ZExcelTool.LoadCellClickDisabledList(document);
                
            }
           
            // Built before the loop because the option source and every auto-fill cell share this
            // placeholder map.
            HashMap map= flowInfoMap();
            
            selectOptionSource = getHTMLScriptSource(map);
            
            StringBuffer sb = new StringBuffer(1024);
            StringBuffer sb2 = new StringBuffer(1024);
            
            sb.append("<div id='div1' style=' overflow-y: auto; overflow-x:none;height:420; width:100% ; border:1px solid lightgray;' >");
            
            sb2.append("<select  disabled  id='nodeselect'   name='nodeselect'    style='font-size:12px' >");
            
            StepCount = ds.getRowCount();
            
            String nodeguid ;
            
            // db.xml describes the data sources; when it cannot be read, the loop below stops
            // after writing the first node header.
            byte[] db = FF.readBytesFromFile(
                    path+"/db.xml");
            
            KXML xml = KXML.newInstance(db);
            Document document = new Document();
            document.parse(xml);
            
            // Sheet guid to sheet name in file order, reused by the sheet, button and cell-click
            // sections.
            LinkedHashMap sheetMap = new LinkedHashMap();
            
            // ui.xml is optional: any failure while reading it is swallowed and leaves sheetMap
            // empty, so those sections render only their heading rows.
            try {
            
                 byte[] ui = FF.readBytesFromFile(
                        path+"/ui.xml");
                 
                 KXML uixml = KXML.newInstance(ui);
                 Document uidocument = new Document();
                 uidocument.parse(uixml);
                 Element root_ui = uidocument.getRootElement();
                 Element[] sheets_ui = root_ui.getElements("worksheet");
                 
                 for(int si = 0 ; si < sheets_ui.length ; si++) {
                     Element sheet_ui = sheets_ui[si];
                     String guid = sheet_ui.getAttributeValue("guid","");
                     String name = sheet_ui.getAttributeValue("name","");
                     sheetMap.put(guid, name);
                 }
                 
            }catch(Exception ex) {
                
            }
            
            // One table per node row; for k = 0 the option value is 0 and the table id is table0,
            // tying the select entry to its table.
            for (int k = 0; k < StepCount; k++) {
                
                // Guid of the current row, used by every section below to build this node's keys.
                nodeguid = ds.getString(k, "guid");
                sb2.append("<option value='" + k + "'>" + ds.getString(k, "name")  + "</option>" );
                
                sb.append("<table  id=table"+k+"   name=table"+k+"   width='664'  cellspacing=1 cellpadding=1 bgcolor='#909090' border=0>");
                appendNode(sb, ds, k);
                
                int count = ds.getRowCount();
                
                if(db == null){
                    //db.xml 没找到，不处理
                    break;
                }
               
                    Element[] dsc = document.getRootElement().getElements("datasource");
                    
                    for(int di = 0 ; di < dsc.length ; di++) {
                        Element e = dsc[di];
                        // The type attribute defaults to table when absent, so a data source
                        // without a type takes the table branch.
                        String dsname = e.getAttributeValue("name","");
                        String comment= e.getAttributeValue("comment","");
                        String type = e.getAttributeValue("type","table");
                        
                        // Table sources list their columns under a nested table element; a table
                        // source without one is skipped along with its heading.
                        if(type.equalsIgnoreCase("table")) {
                            
                            Element tableE = e.getElement("table");
                            if(tableE==null){
                                continue ;
                            }
                            String tablename = tableE.getAttributeValue("name","");
                            
                            sb.append("<tr height=24    align='center' valign='middle'>");
                            sb.append("<td  nowrap bgcolor='" + dsnBGColor + "'  align=left  colspan="+6+">"  + tablename + comment +  "</td></tr>");
                            
                            Element[] es = tableE.getElements("column");
                            boolean odd = false;
                            for(int ei = 0 ; ei < es.length; ei++) {
                                
                              
                                Element ce = es[ei];
                                
                                // Names and labels are lowercased and trimmed, so the keys built
                                // from them are lower case.
                                String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
                                String colLabel = ce.getAttributeValue("label", "").toLowerCase().trim();
                                
                                // The id and gguid columns never get permission rows.
                                if(colname.equalsIgnoreCase("id") ||
                                        colname.equalsIgnoreCase("gguid")) {
                                    continue; //不显示ID 和 guid 
                                }
                               
                                String label = ce.getAttributeValue("label", colname).toLowerCase().trim();
                                
                                sb.append("<tr bgcolor='#ffffff'>");
                                sb.append("<td  nowrap>" + colname + "</td>"); 
                                sb.append("<td  >" + colLabel + "</td>"); 
                                
                                String checked = "";
                                String checked2 = "";
                                String checked3 = "";
                                
                                String value = this.autoFillValue(nodeguid, dsname, colname);
                                
                                // Each flag becomes the checked attribute of its checkbox; the
                                // checkbox value repeats the key with the data source name passed
                                // through Escape.escape.
                                if(CanEdit( nodeguid , dsname, colname)){
                                    checked = " checked ";
                                }
                                
                                if(CanView( nodeguid ,  dsname, colname)){
                                    checked2 = " checked ";
                                }
                                
                                if(needCheck(nodeguid, dsname, colname)){
                                    checked3 = " checked ";
                                }
                                
                                // In view mode only the view checkbox is written, matching the
                                // header cells appendNode emits for that mode.
                                if(!this.NodeGuid.equals("view")) {
                                    sb.append("<td align='center'><input type='checkbox'  id=chk_edit  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname+ "'"+checked+ "></td>"); 
                                }
                                
                                sb.append("<td align='center'><input type='checkbox'  id=chk_visible  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname+ "'"+checked2+ "></td>"); 
                                
                                if(!this.NodeGuid.equals("view")) {
                                    sb.append("<td align='center'><input type='checkbox'  id=chk_check  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname + "'"+checked3+ "></td>");
                                    // The hidden input inside the auto-fill cell is named by the
                                    // same key, so the submitted value pairs with its column.
                                    sb.append("<td align='left'>"  + this.flowInfoHTML(nodeguid+" "+Escape.escape(dsname)+" "+colname , value , map)+"</td>");
                                }
                                
                                sb.append("</tr>" );
                            }
                            
                        } //end if type = table 
                        
                        // SQL sources keep their columns directly under the data source element
                        // and use its name in the heading; a source with no columns gets no
                        // heading.
                        if(type.equalsIgnoreCase("sql")) {
                            
                            Element[] es = e.getElements("column");
                            
                            if(es.length == 0) {
                                continue;
                            }
                            
                            sb.append("<tr height=24    align='center' valign='middle'>");
                            sb.append("<td  bgcolor='" + dsnBGColor + "'  align=left  colspan="+6+">"  + dsname + comment +  "</td></tr>");
                            
                            for(int ei = 0 ; ei < es.length; ei++) {
                                
                              
                                Element ce = es[ei];
                                
                                String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
                                String colLabel = ce.getAttributeValue("label", "").toLowerCase().trim();
                                
                                if(colname.equalsIgnoreCase("id") ||
                                        colname.equalsIgnoreCase("gguid")) {
                                    continue; //不显示ID 和 guid 
                                }
                               
                                String label = ce.getAttributeValue("label", colname).toLowerCase().trim();
                                
                                sb.append("<tr bgcolor='#ffffff'>");
                                sb.append("<td  nowrap>" + colname + "</td>"); 
                                sb.append("<td  >" + colLabel + "</td>"); 
                                
                                String checked = "";
                                String checked2 = "";
                                String checked3 = "";
                                
                                String value = this.autoFillValue(nodeguid, dsname, colname);
                                
                                if(CanEdit( nodeguid , dsname, colname)){
                                    checked = " checked ";
                                }
                                
                                if(CanView( nodeguid ,  dsname, colname)){
                                    checked2 = " checked ";
                                }
                                
                                if(needCheck(nodeguid, dsname, colname)){
                                    checked3 = " checked ";
                                }
                                
                                if(!this.NodeGuid.equals("view")) {
                                    sb.append("<td align='center'><input type='checkbox'  id=chk_edit  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname+ "'"+checked+ "></td>"); 
                                }
                                sb.append("<td align='center'><input type='checkbox'  id=chk_visible  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname+ "'"+checked2+ "></td>"); 
                                
                                if(!this.NodeGuid.equals("view")) {
                                    sb.append("<td align='center'><input type='checkbox'  id=chk_check  value='"+nodeguid+" "+Escape.escape(dsname)+" "+colname + "'"+checked3+ "></td>");
                                    sb.append("<td align='left'>"  + this.flowInfoHTML(nodeguid+" "+Escape.escape(dsname)+" "+colname , value , map)+"</td>");
                                }
                                
                                sb.append("</tr>" );
                            }
                        }//end if type = sql 
                    
                   }// end for
                
                    // Sheet visibility section: one checkbox per sheet in ui.xml order, valued
                    // with node guid and sheet guid.
                    sb.append("<tr><td height=24   bgcolor='" + this.dsnBGColor + "' colspan=6>&nbsp;在本步骤中哪些表单需要显示" + 
                    		"&nbsp;&nbsp;&nbsp;&nbsp;" +
                    		"<input type='checkbox'  onpropertychange=\"selectAllOrNot( 'chk_sheetvisible',this.checked);\"  >全选/取消全选" + 
                    		"</td></tr>");
                    
                    
                    Iterator it = sheetMap.keySet().iterator();
                    
                    while(it.hasNext()) {
                        String sheetGuid = (String)it.next();
                        
                        
                        String sheetName = (String)sheetMap.get(sheetGuid);
                        
                        String checked = sheetVisible(nodeguid,sheetGuid) ? " checked " : "";
                        
                        sb.append("<tr><td   bgcolor= white  colspan=6>&nbsp;<input type='checkbox'  id=chk_sheetvisible  value='"+nodeguid+" "+sheetGuid+"' "+checked+">"+sheetName+"</td></tr>");
                    
                    }
                
                    // Button section built from brick.xml; any failure while reading or parsing it
                    // is swallowed, leaving only the heading row.
                    sb.append("<tr><td height=24   bgcolor='" + this.dsnBGColor + "' colspan=6>&nbsp;<b>在本步骤中哪些按钮允许点击</b>" + 
                            "&nbsp;&nbsp;&nbsp;&nbsp;" +
                            "<input type='checkbox'  onpropertychange=\"selectAllOrNot( 'chk_button',this.checked);\"  >全选/取消全选" + 
                            "</td></tr>");
                    
                    
                    byte[] brickBytes = FF.readBytesFromFile(
                            path+"/brick.xml");
                     
                    xml = KXML.newInstance(brickBytes);
                    
                    try {
                    
                    document = new Document();
                    document.parse(xml);
                    
                    Element brickConfig =document.getRootElement();
                    
                    Element[] sheetsE = brickConfig.getElements("worksheet");
                    
                    int brickCount = 0;
                    
                    for(int si = 0 ; si < sheetsE.length ; si++) {
                        Element sheetE = sheetsE[si];
                        
                        String sheetGuid = sheetE.getAttributeValue("guid","");
                        
                        // Looked up in the ui.xml map; a sheet guid missing there yields null and
                        // is concatenated into the label as is.
                        String sheetName = (String)sheetMap.get(sheetGuid);
                        
                        Element[] cellsE = sheetE.getElements("brick");
                        
                        for(int ci = 0; ci < cellsE.length ; ci++) {
                            
                            Element brickE = cellsE[ci];
                            
                            String btype = brickE.getAttributeValue("type","").toLowerCase();
                            
                            // Only the five listed brick types get a row; any other type is
                            // skipped before counting.
                            if(btype.equals("dbbar") ||
                                    btype.equals("button") ||
                                    btype.equals("retrievebutton")|| 
                                    btype.equals("loadimagebutton")  || 
                                    btype.equals("loadcamerabutton") ) {
                            }else {
                                continue;
                            }
                            
                            brickCount++;
                            
                        
                            String name = brickE.getAttributeValue("name","");
                            
                            String caption = brickE.getAttributeValue("caption","").toLowerCase();
                            
                            String checked = brickEnabled(nodeguid,sheetGuid, name) ? " checked " : "";
                            
                            // The checkbox value is node guid, sheet guid and brick name joined by
                            // spaces, the same triple brickEnabled receives.
                            sb.append("<tr><td   bgcolor= white  colspan=6>&nbsp;<input type='checkbox'  id=chk_button   value='"+nodeguid+" "+sheetGuid+" "+name+"' "+checked+">"+name + " " + caption+" ("  + sheetName +")" + "</td></tr>");
                            
                            
                        }
                    }
                    
                    // When no brick qualifies, a single explanatory row is written instead.
                    if(brickCount == 0) {
                        sb.append( "<tr><td   bgcolor= white  colspan=10>&nbsp;没有按钮需要进行权限控制</td></tr>");
                    }
                    
                    }catch(Exception nu) {
                        
                    }
                    
                    // Exactly one of the two radios is checked, both decided by
                    // isDisabledAllCellClick for this node.
                    sb.append("<tr><td height=24   bgcolor='" + this.dsnBGColor + "' colspan=6>&nbsp;<b>本步骤中,表单的单元格点击事件禁用设置：</b>" + 
                            "<br>&nbsp;&nbsp;&nbsp;&nbsp;" +
                            "<input type='radio'  id=rd_cellclicked  name=rd_cellclicked value='disabledall'  "+( isDisabledAllCellClick(nodeguid) ? "checked" : "")  + " >"+"禁用所有工作表中所有单元格的点击事件" + 
                            "<br>&nbsp;&nbsp;&nbsp;&nbsp;" +
                            "<input type='radio'  id=rd_cellclicked  name=rd_cellclicked   value='disabledsome'  "+( isDisabledAllCellClick(nodeguid) ? "" : "checked")  + " >禁用如下指定单元格的点击事件<br>" + 
                            "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+
                            "输入单元格名称或别名，多个名称之间用空格分隔，all 表示所有单元格，名称前加!表示排除该单元格。" + 
                            "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+
                            "示例：  <font color=red>all &nbsp;&nbsp;&nbsp;!a1 </font>表示除a1单元格之外的所有单元格禁用点击事件 </td></tr>");
                    
                    
                    it = sheetMap.keySet().iterator();
                    
                    // An empty list lets the scan below run when no security file was loaded.
                    if(cellList == null) {
                        cellList = new ArrayList();
                    }
                    
                    while(it.hasNext()){
                        String sheetGuid = (String)it.next();
                        
                        String sheetName = (String)sheetMap.get(sheetGuid);
                        
                        String v = "";
                        // The last entry with the prefix config, node guid and sheet guid wins;
                        // for example, config:n1:s1:all !a1 pre-fills the box with all !a1.
                        for(int ci = 0; ci < cellList.size() ; ci++) {
                            String cells = (String) cellList.get(ci);
                            
                            String startWith = "config:"+nodeguid+":"+sheetGuid+":";
                            if(cells.startsWith(startWith)) {
                                v =cells.substring(startWith.length());
                            }
                            
                        }
                        
                        sb.append("<tr><td  bgcolor=#f7f7f7>"+sheetName+"</td><td   bgcolor= white  colspan=6><input type='text' class=textbox  id=sle_celllist  sheetguid='"+sheetGuid+"'  value="
                                +"\""+v+"\""
                                + " ></td></tr>");
                        
                    }
                   
                
            }
            // A trailing table numbered StepCount holds one blank row; with one node it is table1.
            sb.append("<table  id=table" + (StepCount) + "   name=table" + (StepCount) + "   width='664'  cellspacing=1 cellpadding=1 bgcolor='#909090' border=0>");
            
            sb.append("<tr><td>&nbsp;</td></tr></table>");
                   
            //结尾
            sb.append("</div>");
            sb2.append("</select></span>");
            
            HTML = sb.toString();          
            
            StepSelectHTML = sb2.toString();
         
        }catch(Exception e) {
            // Only the message is logged, and the partly built markup is discarded.
            FF.log(e.getMessage());
        }finally {
            dbf.ReleaseConnection(con); 
        }
        
    }

    /**
     * Writes two header rows for node k: a title row spanning ten columns, then the column
     * captions; the inline style uses an IE expression so the rows follow the scroll position of
     * the surrounding div.
     */
    public void appendNode( StringBuffer sb , DataStore_2 ds , int k) {
        
        int count = ds.getRowCount();
        
        String style = "style='position:relative;top:expression(this.offsetParent.scrollTop);background:#a0a0a0;color:black; z-index:99'";
        sb.append("<tr  "+style +" height=24    align='center' valign='middle'>");
        
        sb.append(" <td  bgcolor='"+this.titleBGColor+"'  align=center colspan="+10+">" + ds.getString(k, "name") + "</td>");
            
        sb.append("</tr>");
        sb.append("<tr   " +style+"   height=24  align='center' valign='middle'>");
        sb.append("<td   bgcolor='"+ this.titleBGColor +"'  align=center>  字段 </td><td  with='50%' bgcolor='"+this.titleBGColor+"'  align=center>   说明 </td>"); 
        
        // The edit, check and auto-fill headers exist only outside view mode, mirroring the row
        // cells.
        if(!this.NodeGuid.equals("view")) {
            sb.append("<td align='center'  bgcolor='"+this.titleBGColor+"' nowrap>编辑<br><input type='checkbox'  onpropertychange=\"selectAllOrNot( 'chk_edit',this.checked);\"  title='点击全选，或者取消全选'></td>");
        }
        
        // The select-all box of the view column starts ticked.
        sb.append("<td align='center'  bgcolor='"+this.titleBGColor+"' nowrap>查看<br><input type='checkbox'  onpropertychange=\"selectAllOrNot( 'chk_visible',this.checked);\"  title='点击全选，或者取消全选'  checked></td>"); 
        
        if(!this.NodeGuid.equals("view")) {
            sb.append("<td align='center'  bgcolor='"+this.titleBGColor+"' nowrap>校验<br><input type='checkbox'  onpropertychange=\"selectAllOrNot( 'chk_check',this.checked);\"  title='点击全选，或者取消全选'></td>");
            sb.append("<td align='center'  bgcolor='"+this.titleBGColor+"' nowrap>自动赋值<br><font color=red>在同一步骤中当多次打开工作进行处理，<br>自动赋值都会触发，并以当前数据覆盖上次数据。<br>如果是以公式定义的缺省值，仅在字段中无数据时才生效</font></td>");
        }
        sb.append("</tr>");
        
        return;
    }



    /**
     * Renders one auto-fill cell with a hidden input named by the column key and holding value, a
     * span showing the placeholder label or the raw value, and buttons. For value username the
     * span shows its label from map; a value not in map, such as one starting with =, is shown as
     * is.
     */
    public static String flowInfoHTML(String id , String value , HashMap map) {
        
        StringBuffer sb =new StringBuffer(1024);
        sb.append("<div>");
    
        sb.append("<input type='hidden'    id='select'   name='"+id+"'   value='"+value+"'  >");
        
        
        String ret = (String)map.get(value);
        if(ret == null){
            ret =value;
        }
        ret = ret.trim();
        
        sb.append("<span> "  + ret + "&nbsp;</span>");
        
        String escapedValue = Escape.escape(value); 
        
        // Values starting with = get no select button, only the edit button.
        if(    !value.startsWith("=") )
       sb.append("<span class=asbutton onclick=\" changeHTML( this , '"+id+"' , '"+value+"' ); \">选择</span>&nbsp;");
        
        // The edit button receives the escaped value, while the select button above passes the raw
        // one.
        sb.append("<span class=asbutton onclick=\" changeHTML2( this , '"+id+"' , '"+escapedValue+"' ); \">编辑</span>");
        
        sb.append("</div>");
        
        return sb.toString();
        
    }
    
    /**
     * Emits a blank option, then one option per map key in the map's iteration order, which for
     * flowInfoMap is insertion order.
     */
    public static String getHTMLScriptSource( HashMap map ) {
        
        StringBuffer sb =new StringBuffer(1024);
        
        sb.append( "<option value=''  > </option>");
        
        for(Iterator it = map.keySet().iterator() ; it.hasNext() ;  ) {
            String key = (String)it.next();
            sb.append("<option value='"+key+"'  >" + map.get(key) + "</option>" );
        }
        return sb.toString();
    }
    
    /**
     * Returns a new ordered map of fourteen placeholder keys, each labelled with the runtime value
     * it stands for, such as the current executor, department, post, unit, work owner, annotation,
     * date or date-time.
     */
    public static HashMap flowInfoMap() {
        
        LinkedHashMap ret = new LinkedHashMap();
        
        ret.put("userid",  "当前执行人ID");
        ret.put("username", "当前执行人登录名");
        ret.put("usershowname", "当前执行人实名");
        ret.put("userssoname", "当前执行人单点登录名");
        ret.put("content", "当前批注");
        ret.put("departmentid", "当前执行人所属部门ID");
        ret.put("departmentname", "当前执行人所属部门名称");
        ret.put("groupid", "当前执行人当前上岗的岗位或部门ID");
        ret.put("groupname", "当前执行人当前上岗的岗位或部门名称");
        ret.put("ownerid", "当前工作执行步骤的工作属主");
        ret.put("unitid", "当前执行人所属核算单位ID");
        ret.put("unitname", "当前执行人所属核算单位名称");
        ret.put("today","当前日期(不包括时间)");
        ret.put("now", "当前日期(包括时间)");
        
        return ret;
        
    }
    
}
