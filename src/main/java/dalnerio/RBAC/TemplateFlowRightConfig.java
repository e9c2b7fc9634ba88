/*
 * Builds the permission grid that a role-right setup page shows for one flow node of a form
 * template. It covers column view, edit, required and formula rights, worksheet visibility and
 * printing, button rights and cell-click rights. The constructor reads the template, flow and
 * action from the request, caches the resource table as a name-to-id map and the role rights as a
 * role-resource-key-to-row index. It then walks db.xml, brick.xml and cellclick.xml in the
 * template folder and fills the public lists with plain maps. Each built resource name is turned
 * into an id by rbacResourceName2Id and resolved through getGrantState or getGrantValue, while the
 * static helpers render option lists and the formula widget as HTML escaped by htmlEncode and
 * jsAttr.
 */
package dalnerio.RBAC;

import IM.util.Escape;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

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

/**
 * All work happens in the constructor; afterwards the public fields are only read, typically by
 * the page that renders the grid.
 */
public class TemplateFlowRightConfig {

    private User user;
    private HttpServletRequest request;
    
    /**
     * The constructor sets this to 0 and every grant lookup uses it, so role-right keys look like
     * "0-57" for resource 57.
     */
    public int roleID;
    public int templateID;
    /**
     * Fixed at -999999 in the constructor and passed into every resource name, so no name built
     * here depends on a real bill type.
     */
    public int billType;
    public int flowID;
    /**
     * Either "view" or a flow node GUID; it is also the last part of every resource name, so each
     * node has its own set of resources.
     */
    public String action;
    /**
     * HTML note set only when exactly one bill is linked to the flow; otherwise it stays empty.
     */
    public String billTip = "";
    public int tableid = 0;
    
    public String nodeName;
    public String masterTableName = "";
    public String rolePath;
    public String roleTreeHTML;
    
    public String title;
    
    /**
     * Option markup built from FlowForm.flowInfoMap keys and labels, for the page's default-value
     * selector.
     */
    public String selectOptionSource;
    
    /**
     * One map per datasource with keys name, comment, type and columns. Each column map holds
     * name, label, resource name and grant state for view, edit and checknull, and for table
     * sources also a formula widget.
     */
    public ArrayList columnInfoList = new ArrayList();
    /**
     * One map per visible worksheet with name, guid, the visible and printable resource names and
     * grant states, and a bricks list of button entries.
     */
    public ArrayList sheetBrickList = new ArrayList();
    /**
     * Same shape as sheetBrickList but with a cells list, and only sheets that declare at least
     * one cellclick appear.
     */
    public ArrayList sheetCellClickList = new ArrayList();
    public ArrayList sheetVisibleList = new ArrayList();
    
    
    /**
     * Same as the two-argument form with withLink set to true.
     */
    public TemplateFlowRightConfig( HttpServletRequest req ) {
        this( req , true );
    }    
    
    /**
     * Needs a request from which User.getUserFromRequest yields a user, since its unit selects the
     * template path and master table. A single connection serves every query and is released in
     * the finally block.
     */
    public TemplateFlowRightConfig( HttpServletRequest req , boolean withLink ) {
        
        this.request = req; 
        this.user = User.getUserFromRequest( req );
        user.getUnit();
        
        roleID = 0;
        // Missing parameters default to 0, so an absent templateid or flowid produces lookups and
        // resource names for id 0.
        templateID = FF.GetIntFromRequest( req , "templateid" , 0 );
        flowID = FF.GetIntFromRequest( req , "flowid" , 0 );
        billType = -999999;
        action = FF.GetStringFromRequest( req , "action" , "" );
        
        DBF dbf = DBF.getInstance();
        Connection con = null;
        try{
            con = dbf.getConnection();
            
            // For "view" the node label is the flow name plus a fixed suffix; any other action is
            // treated as a node GUID and resolved to its node name.
            if( action.equals( "view" ) ){
                nodeName = FlowUtil.getFlowName( con , flowID ) + "->查看";    
            }else{
                nodeName = FlowUtil.getFlowName( con , flowID ) + "->" +FlowUtil.GUID2NodeName( con , action );    
            }
            
            // The same map feeds the option list here and the label lookup in defaultValueHTML for
            // each formula column.
            HashMap defaultValueMap = FlowForm.flowInfoMap();
            
            this.selectOptionSource = getHTMLScriptSource( defaultValueMap );
            String charset = "UTF-8";
            this.masterTableName = FlowUtil.getTemplateMasteTable( req , templateID + "" , MyFile.FORM , user.getUnit() );
            
            TimeMark tm = new TimeMark();
            
            // ---------------------------------------------------------------------
            // 先缓存资源ID
            // ---------------------------------------------------------------------
            DataStore_2 rbacResourceDs = DataStoreFactory.newDataStore(con , "select * from oa_rbac_resource");
            // Only resources of this template and flow are loaded; the returned row count bounds
            // the loop below.
            int rbacRowCount = rbacResourceDs.retrieve( "  templateid = " + templateID + "   and flowid= " + flowID );
            HashMap rbacResourceMap = new HashMap();            
            for(int i=0; i<rbacRowCount; i++){
                // If two rows share a name, the later row's id wins.
                rbacResourceMap.put(rbacResourceDs.getString(i, "name") , new Integer(rbacResourceDs.getInt(i, "id")) );
            }
            
            tm.stamp( "缓存资源ID" );
            
            
            // ---------------------------------------------------------------------
            // 先缓存 oa_role_right
            // ---------------------------------------------------------------------
            DataStore_2 roleRightDs = DataStoreFactory.newDataStore(con , "select * from oa_role_right");
            roleRightDs.setGuardLineOnRetrieve( 9999999 );
            
            tm.stamp( "缓存 oa_role_right" );
            
            HashMap roleRightMap = new HashMap();
            // Maps "roleid-resourceid" to the row index in roleRightDs, so a lookup reads the row
            // directly. A duplicate key keeps the later row. If the store holds no rows here, the
            // map stays empty and the two grant helpers fall back to querying per lookup.
            for(int i=0; i<roleRightDs.getRowCount(); i++){
                int roleid     = roleRightDs.getInt(i, "roleid");
                int resourceid = roleRightDs.getInt(i, "resourceid");
                String key = roleid + "-" + resourceid;
                roleRightMap.put( key , new Integer( i ) );
            }
            
            tm.stamp( "将缓存的oa_role_right 做映射" );
            
            
            
            // Folder that holds billtype.xml, db.xml, brick.xml and cellclick.xml for this
            // template and unit.
            String path = LoadFlowFormConfig.getTemplatePath( request , user.getUnit(), templateID + "" );
            
            // --------------------------------------------------------------------
            //  取得表单表单，根据表单表单将不可见的表单（对本流程而言）的按钮按键去掉
            // --------------------------------------------------------------------
            String unVisibleSheetGuids = "";
            DataStore_2 bds = DataStoreFactory.newDataStore(con , "select   oa_bill.id as tableid , oa_bill.name as billname , billid, billtype from oa_bill_flow , oa_bill  where flowid=" + flowID + "  and oa_bill_flow.billid= oa_bill.id ");
            bds.retrieve();
            // With zero or several linked bills, no sheets are hidden and billTip stays empty;
            // with exactly one, row 0 supplies the link, the bill name and the bill type.
            if (bds.getRowCount()==1) {
                int billidx = 0;
                this.billTip = "单据：【<a href='system_bill_set.jsp?id=" + bds.getInt( billidx , "tableid" ) + "' target='_blank'><u>" + bds.getString( billidx , "billname" ) + "</u></a>】中单据类型为【" + bds.getInt( billidx , "billtype" ) + " 】挂接了本流程，因此本流程只在该类型单据可见工作表的基本上进行设置。";
                // billtype.xml is decoded as UTF-8 and the result is a text of GUIDs that later
                // sheet loops search by substring.
                unVisibleSheetGuids =  FlowForm.getUnVisibleForBillType( bds.getString( billidx , "billtype" ) ,    FF.readBytesFromFile( path + "/billtype.xml" , charset ) ) ;
            }    
            
            
            KXML xml;
            Document document;    
            // ---------------------------------------------------------------------
            //  取得字段的可见性配置
            // ---------------------------------------------------------------------
            byte[] dbBytes = FF.readBytesFromFile( path + "/db.xml");
            
            xml = KXML.newInstance( dbBytes );
            document = new Document();
            document.parse( xml );
            
            Element docRoot = document.getRootElement();
            // Each datasource element becomes one entry of columnInfoList, in document order.
            Element[] dataSources = docRoot.getElements( "datasource" );
            for (int i=0; i<dataSources.length; i++) {
                Element e = dataSources[i];
                
                
                String dsname  = e.getAttributeValue("name", "");
                String comment = e.getAttributeValue("comment", "");
                // A datasource without a type attribute is handled as a table.
                String type    = e.getAttributeValue("type", "table");
                
                
                HashMap map = new HashMap();
                // The map is added before the column checks, so a table source lacking a table
                // element still appears, with an empty columns list.
                this.columnInfoList.add( map );
                
                map.put("name", dsname );
                map.put("comment", comment );
                map.put("type", type );
                
                ArrayList columnsList = new ArrayList();
                map.put("columns", columnsList );
                
                // One resource per datasource and right kind, with the fixed column part
                // "all-columns". Its config holds the affected column names wrapped in commas.
                String columnVisibleResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_VIEW, dsname ,"all-columns" , action); 
                int resID = rbacResourceName2Id( rbacResourceMap , columnVisibleResName );
                // Empty when the resource name is unknown or the role has no right row, which
                // makes every column fall to the default state below.
                String unvisibleColumns = getGrantValue( roleRightMap , roleRightDs , resID , this.roleID ) ;
                
                String columnEditableResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_EDIT, dsname ,"all-columns" , action); 
                resID = rbacResourceName2Id( rbacResourceMap , columnEditableResName );
                String editableColumns = getGrantValue( roleRightMap , roleRightDs , resID , this.roleID ) ;
                
                String columnChecknullResName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_CHECKNULL, dsname ,"all-columns" , action); 
                resID = rbacResourceName2Id( rbacResourceMap , columnChecknullResName );
                String checknullColumns = getGrantValue( roleRightMap , roleRightDs , resID , this.roleID ) ;
                
                
                // Table sources read columns from the nested table element, and only they get a
                // per-column formula resource.
                if( type.equalsIgnoreCase( "table" ) ){
                    Element tableE = e.getElement("table");
                    if( tableE == null ){
                        continue;
                    }
                    
                    String tableName = tableE.getAttributeValue("name", "");
                    
                    Element[] columnEls = tableE.getElements("column");
                    
                    boolean odd = false;
                    for (int k=0; k<columnEls.length; k++){
                        Element ce = columnEls[k];
                        String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
                        
                        String collabel = ce.getAttributeValue("label", "").toLowerCase().trim();
                        // The key columns id and gguid never get rights.
                        if( colname.equalsIgnoreCase( "id" ) || colname.equalsIgnoreCase( "gguid" ) ){
                            continue;
                        }
                        // The label falls back to the column name and, like the name, is
                        // lowercased and trimmed.
                        collabel = ce.getAttributeValue("label" , colname).toLowerCase().trim();
                        HashMap colMap = new HashMap();
                        columnsList.add( colMap );
                        colMap.put("name", colname );
                        colMap.put("label", collabel );
                        
                        colMap.put("resourcename_view", columnVisibleResName );
                        // Lookup is wrapped in commas so only whole names match. With config
                        // ",amount,memo,", column "amount" is found and gets 2, while "amt" looks
                        // for ",amt," and gets 1. Membership here means hidden, so found gives 2.
                        colMap.put("grantstate_view", new Integer( unvisibleColumns.indexOf( "," + colname + "," ) >= 0 ? 2 : 1 ) );
                        
                        colMap.put("resourcename_edit", columnEditableResName );
                        // For edit and checknull the sense is reversed: a listed column is
                        // granted, 1, and an unlisted one gets 2.
                        colMap.put("grantstate_edit", new Integer( editableColumns.indexOf( "," + colname + "," ) >=0 ? 1 : 2 ) );
                        
                        
                        colMap.put("resourcename_checknull", columnChecknullResName );
                        colMap.put("grantstate_checknull", new Integer( checknullColumns.indexOf( "," + colname + "," ) >=0 ? 1 : 2 ) );
                        
                        
                        // Unlike view, edit and checknull, the formula resource is per column,
                        // with the column name in place of "all-columns".
                        String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_COLUMN_FORMULA, dsname ,colname , action); 
                        resID = rbacResourceName2Id( rbacResourceMap , resName );
                        colMap.put("resourcename_formula", resName );
                        // The widget's value is the concatenated config text of the formula right,
                        // or empty when none exists.
                        colMap.put("formula", 
                        this.defaultValueHTML( resName , 
                                getGrantValue( roleRightMap , roleRightDs , resID , this.roleID )   
                                , defaultValueMap  ) );
                    }
                }
                
                // SQL sources list their column elements directly under the datasource and get no
                // formula widget.
                if( type.equalsIgnoreCase( "sql" ) ){
                    Element[] columnEls = e.getElements("column");
                    // This continue also skips the timing stamp for that datasource, though its
                    // empty entry stays in columnInfoList.
                    if(columnEls.length==0){
                        continue;
                    }    
                    
                    for (int k=0; k<columnEls.length; k++){
                        Element ce = columnEls[k];
                        String colname = ce.getAttributeValue("name", "").toLowerCase().trim();
                        
                        String collabel = ce.getAttributeValue("label", "").toLowerCase().trim();
                        if( colname.equalsIgnoreCase( "id" ) || colname.equalsIgnoreCase( "gguid" ) ){
                            continue;
                        }
                        collabel = ce.getAttributeValue("label" , colname).toLowerCase().trim();
                        HashMap colMap = new HashMap();
                        columnsList.add( colMap );
                        colMap.put("name", colname );
                        colMap.put("label", collabel );
                        
                        colMap.put("resourcename_view", columnVisibleResName );
                        colMap.put("grantstate_view", new Integer( unvisibleColumns.indexOf( "," + colname + "," ) >= 0 ? 2 : 1 ) );
                        
                        colMap.put("resourcename_edit", columnEditableResName );
                        colMap.put("grantstate_edit", new Integer( editableColumns.indexOf( "," + colname + "," ) >=0 ? 1 : 2 ) );
                        
                        
                        colMap.put("resourcename_checknull", columnChecknullResName );
                        colMap.put("grantstate_checknull", new Integer( checknullColumns.indexOf( "," + colname + "," ) >=0 ? 1 : 2 ) );
                    }
                    
                    tm.stamp( "取得字段权限" );
                    
                }else{
                    tm.stamp( "取得字段权限" );
                }
                
            }
            
            // ---------------------------------------------------------------------
            //  取得表单可见性配置，及按钮点击权限
            // ---------------------------------------------------------------------
            byte[] brickBytes = FF.readBytesFromFile( path + "/brick.xml");
            
            xml = KXML.newInstance( brickBytes );
            document = new Document();
            document.parse( xml );
            
            docRoot = document.getRootElement();
            // Second pass: one entry per worksheet in brick.xml, carrying visibility, print and
            // button rights.
            Element[] sheetsE = docRoot.getElements( "worksheet" );
            for (int i=0; i<sheetsE.length; i++) {
                Element sheetE   = sheetsE[i];
                String  sheetGuid     = sheetE.getAttributeValue("guid", "");
                // A sheet without a name attribute is labelled by its GUID.
                String  sheetName     = sheetE.getAttributeValue("name" , sheetGuid);
                
                
                // Sheets hidden for the linked bill type are dropped. The test is a substring
                // search in the GUID text from billtype.xml.
                if( unVisibleSheetGuids.indexOf( sheetGuid ) >=0 ){
                    continue;
                }
                
                Element[] cellsE = sheetE.getElements( "brick" );
                
                HashMap map = new HashMap();
                // Added even when the sheet has no matching bricks, so every visible sheet shows
                // its visible and print rights.
                this.sheetBrickList.add( map );
                map.put("name", sheetName );
                map.put("guid", sheetGuid );
                
                String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE, sheetGuid ,"visible" , action); 
                map.put("resourcename", resName );
                int resID = rbacResourceName2Id( rbacResourceMap , resName );
                // Holds 0, 1 or 2 as described at getGrantState; 0 also covers an unknown resource
                // name.
                int grantState        = getGrantState( roleRightMap , roleRightDs , resID , this.roleID ) ;
                map.put("grantstate", new Integer( grantState ) );
                
                resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_SHEETVISIBLE, sheetGuid ,"printable" , action); 
                map.put("resourcename_print", resName );
                resID = rbacResourceName2Id( rbacResourceMap , resName );
                grantState        = getGrantState( roleRightMap , roleRightDs , resID , this.roleID ) ;
                map.put("grantstate_print", new Integer( grantState ) );
                
                
                ArrayList bricksList = new ArrayList();
                map.put("bricks", bricksList );
                
                for (int j=0; j<cellsE.length; j++){
                    Element brickE = cellsE[j];
                    
                    String btype     = brickE.getAttributeValue("type", "").toLowerCase();
                    
                    // Only these five brick types get a right entry; other bricks, compared
                    // lowercased, are ignored.
                    if( btype.equals( "dbbar" ) || 
                            btype.equals( "button" ) || 
                            btype.equals( "retrievebutton" ) || 
                            btype.equals( "loadimagebutton" ) || 
                            btype.equals( "loadcamerabutton" )   ){
                        String name      = brickE.getAttributeValue("name" , "");   
                        String caption = brickE.getAttributeValue("caption", "").toLowerCase();
                        
                        
                        HashMap brickMap = new HashMap();
                        bricksList.add( brickMap );
                        brickMap.put("name", name );
                        brickMap.put("label", caption );    
                        
                        // Brick resources are keyed by sheet GUID plus brick name, so equal names
                        // on different sheets stay separate.
                        resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_BRICK, sheetGuid ,name , action); 
                        brickMap.put("resourcename", resName );
                        resID = rbacResourceName2Id( rbacResourceMap , resName );
                        grantState        = getGrantState( roleRightMap , roleRightDs , resID , this.roleID ) ;
                        brickMap.put("grantstate", new Integer( grantState ) );
                    }
                    
                }
            }
            
            
            
            tm.stamp( "取得表单可见及按钮点击权限" );
            
            // ---------------------------------------------------------------------
            //  取得单元格点击权限
            // ---------------------------------------------------------------------
            brickBytes = FF.readBytesFromFile( path + "/cellclick.xml");
            
            xml = KXML.newInstance( brickBytes );
            document = new Document();
            document.parse( xml );
            
            docRoot = document.getRootElement();
            sheetsE = docRoot.getElements( "worksheet" );
            for (int i=0; i<sheetsE.length; i++) {
                Element sheetE   = sheetsE[i];
                String  sheetGuid     = sheetE.getAttributeValue("guid", "");
                String  sheetName     = sheetE.getAttributeValue("name" , sheetGuid);
                
                if( unVisibleSheetGuids.indexOf( sheetGuid ) >=0 ){
                    continue;
                }
                
                Element[] cellsE = sheetE.getElements( "cellclick" );
                // Unlike the brick pass, sheets without cellclick elements are left out of
                // sheetCellClickList entirely.
                if(cellsE.length==0){
                    continue;
                }
                
                HashMap map = new HashMap();
                this.sheetCellClickList.add( map );
                map.put("name", sheetName );
                map.put("guid", sheetGuid );
                
                ArrayList cellList = new ArrayList();
                map.put("cells", cellList );
                
                for (int j=0; j<cellsE.length; j++){
                    Element cellE = cellsE[j];
                    
                    // The alias attribute names the cell in the resource name, and the tip
                    // attribute, lowercased, serves as its label.
                    String  name      = cellE.getAttributeValue("alias" , "");   
                    String caption = cellE.getAttributeValue("tip", "").toLowerCase();
                    
                    
                    
                    HashMap cellMap = new HashMap();
                    cellList.add( cellMap );
                    cellMap.put("name", name );
                    cellMap.put("label", caption );    
                    
                    String resName = RBAC_cache.buildTemplateResourceName(templateID, billType, flowID, RBAC_cache.RESOURCE_TYPE_CELLCLICK, sheetGuid ,name , action); 
                    cellMap.put("resourcename", resName );
                    int resID = rbacResourceName2Id( rbacResourceMap , resName );
                    int grantState        = getGrantState( roleRightMap , roleRightDs , resID , this.roleID ) ;
                    cellMap.put("grantstate", new Integer( grantState ) );
                }
            }
            
            tm.stamp( "取得单元格点击权限" );
            
        }
        
        catch( Exception e ){
        }        
        finally{
            // Runs on every path, so the connection is returned even when a read or parse step
            // throws.
            dbf.ReleaseConnection( con );
        }    
        
        
        
        
        
    }
    
    /**
     * Unknown names give 0, which both grant helpers treat as "no resource" and answer with 0 or
     * an empty string without touching the store.
     */
    public int rbacResourceName2Id( HashMap map , String resName ){
        if( !map.containsKey( resName ) ){
            return 0;
        }
        
        Integer v = (Integer) map.get( resName );
        return v.intValue();
    }
    
    //  读取授权状态: 0 正常，不报错，不授权 ; 1-授权 2- 未授权 
    public static int getGrantState( HashMap map , DataStore_2 rolRightDs , int resID , int roleID  ){
        if( resID == 0 ){
            return 0;
        }
        String key = roleID + "-" + resID;
        int row = 0;
        if( map.size() > 0){
            Object v = map.get(key);
            if( v==null ){
                return 0;
            }
            row = ((Integer) v).intValue();
        }else{
            // This retrieve replaces the store's rows with the query result, so row 0 is the
            // matching right.
            rolRightDs.retrieve( " roleid=" + roleID +" and resourceid=" + resID ); 
            row = 0;
        }
        return rolRightDs.getInt( row , "grantstate" )   ;
    }
    
    
    /**
     * Same key and fallback rules as getGrantState, but returns the right's config text and gives
     * an empty string when the resource or the right is missing.
     */
    public static String getGrantValue( HashMap map , DataStore_2 rolRightDs ,  int resID , int roleID  ){
        if( resID == 0 ){
            return "";
        }
        String key = roleID + "-" + resID;
        int row = 0;
        if( map.size() > 0){
            Object v = map.get(key);
            if( v==null ){
                return "";
            }
            row = ((Integer) v).intValue();
        }else{
            rolRightDs.retrieve( " roleid=" + roleID +" and resourceid=" + resID );
            row = 0;
        }    
        // The config may span three columns, so the parts are joined in the order config, config2,
        // config3.
        return rolRightDs.getString( row , "config" ) + rolRightDs.getString( row , "config2" ) + rolRightDs.getString( row , "config3" );
        
    }
    
    /**
     * Starts with an empty option so nothing is preselected, then adds one option per key with the
     * map value as its text. The order follows HashMap iteration and is not fixed.
     */
    public static String getHTMLScriptSource( HashMap map ){
        StringBuffer sb = new StringBuffer( 1024 );
        
        sb.append( "<option value=''  > </option>" );
        
        for( Iterator it = map.keySet().iterator(); it.hasNext(); ){
            String key = (String) it.next() ;
            sb.append( "<option value='" + key + "'  >" +  map.get( key ) + "</option>" );
        }
        
        return sb.toString();
    }
    
    /**
     * Renders a hidden input named after the resource, which carries the raw value, plus a label
     * and action buttons for the page's changeHTML and changeHTML2 scripts.
     */
    public static String defaultValueHTML( String resourceName ,String value , HashMap map  ){
        StringBuffer sb = new StringBuffer( 1024 );
        sb.append( "<div><input type='hidden'    id='" + htmlEncode( resourceName ) + "'   name='" + htmlEncode( resourceName ) + "'   value='" + htmlEncode( value ) + "'  >" );
        
        // A value that is a key of the map is shown by its label; any other value, such as a typed
        // expression, is shown as it is.
        String ret = (String) map.get( value );
        if(ret==null){
            ret = value;
        }
        ret = ret.trim();
        sb.append( "<span> " + htmlEncode( ret ) + "&nbsp;</span>" );
        
        // The edit button passes this escaped form, while the choose button passes the raw value;
        // both then go through jsAttr.
        String escapedValue = Escape.escape( value );
        
        // Values starting with "=" get only the edit button, not the choose button for picking
        // from the list.
        if( !value.startsWith("=") ){
            sb.append( "<span class=asbutton onclick=\" changeHTML( this , '" + jsAttr( resourceName ) + "' , '" + jsAttr( value ) + "' ); \">选择</span>&nbsp;" );    
        }
        sb.append( "<span class=asbutton onclick=\" changeHTML2( this , '" + jsAttr( resourceName ) + "' , '" + jsAttr( escapedValue ) + "' ); \">编辑</span>" );   
        sb.append( "</div>" );
        return sb.toString();
    }
    
    /**
     * Null gives "". The input is encoded one char at a time, so an existing "&amp;" becomes
     * "&amp;amp;" and is never skipped.
     */
    private static String htmlEncode( String s ){
        // Null gives an empty string, so callers can pass config text straight through.
        if( s == null ){
            return "";
        }
        StringBuffer sb = new StringBuffer( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ){
            char c = s.charAt( i );
            switch( c ){
                case '&':  sb.append( "&amp;" );  break;
                case '<':  sb.append( "&lt;" );   break;
                case '>':  sb.append( "&gt;" );   break;
                case '"':  sb.append( "&quot;" ); break;
                // Single quotes are encoded because the attributes built in defaultValueHTML are
                // single-quoted.
                case '\'': sb.append( "&#39;" );  break;
                default:   sb.append( c );
            }
        }
        return sb.toString();
    }
    
    /**
     * Output goes inside a single-quoted JS string within a double-quoted onclick attribute. JS
     * escaping must come first and HTML encoding last, because the browser decodes the attribute
     * before running the script. For example, O'Neil becomes O\'Neil and then O\&#39;Neil, which
     * the browser turns back into O\'Neil for the script.
     */
    private static String jsAttr( String s ){
        if( s == null ){
            return "";
        }
        StringBuffer sb = new StringBuffer( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ){
            char c = s.charAt( i );
            switch( c ){
                // Each char is handled once, so a doubled backslash cannot combine with the escape
                // added for a following quote.
                case '\\': sb.append( "\\\\" );    break;
                case '\'': sb.append( "\\'" );     break;
                case '"':  sb.append( "\\\"" );    break;
                case '\n': sb.append( "\\n" );     break;
                case '\r': sb.append( "\\r" );     break;
                // These become JS unicode escapes, so the script source holds no literal angle
                // bracket or ampersand, and the JS engine turns them back into the characters at
                // run time.
                case '<':  sb.append( "\\u003c" ); break;
                case '>':  sb.append( "\\u003e" ); break;
                case '&':  sb.append( "\\u0026" ); break;
                default:   sb.append( c );
            }
        }
        return htmlEncode( sb.toString() );
    }
}
