/*
 * Loads one code-table configuration from oa_code by the request's tableid and derives the grid's
 * column list from that configuration's form template. It builds comma-separated per-column
 * display settings, then reads the table's leaf rows (isleaf=1) one page at a time. Rows are
 * filtered either by parent id or by a keyword matched against string columns. The rows become a
 * grid data script plus page-navigation HTML. All work runs in the constructor and the results are
 * left in public fields. On any exception the trace is printed and the fields keep whatever was
 * assigned before the failure.
 */
package dalnerio.code.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.Escape;
import dalnerio.util.FF;

public class TreeCodeSearchResult {


private User user;
private HttpServletRequest request;
private String userGroupHTML = "";
private String iframeSrc = "treecode_list_frame.jsp";
public String TreeHTML = "";
public int PageNo = 1;
public int PageCount = 1;
public int CountPerPage = 50000;
public String tableName = "";
public String codeName = "";
public String columns = "";
public String dsn = "";
public String pid  = "";
public String keys =""; 
public String CodeScript = "";
public int CodeCount = 0;
public int tableID ; 


public String dataScript = "";
public int RowCount = 0;
public int dbRowCount=0;
public String NavigateHTML = "";
public int ColumnCount = 0;
public String columnLabels = "";
public String columnWidths = "";
public String columnAlighs = "";
public String columnEdits = "";
public String columnSorts = "";
public String columnColors = "";

public String  errorInfo = "";

public TreeCodeSearchResult(HttpServletRequest req)
{
request = req;
user = User.getUserFromRequest(request);
tableID = FF.GetIntFromRequest(req ,"tableid", 0 ) ;
String pid  = FF.GetStringFromRequest(req ,"pid","") ;
// A pid of "root" is treated like no pid, so the query returns top-level nodes.
if( pid.equals("root")) pid = "";
String keys = FF.GetStringFromRequest(req ,"key","") ;
PageNo = FF.GetIntFromRequest(request , "page", 1);
DBF dbf = DBF.getInstance();
Connection con = null;



try
{
con = dbf.getConnection();
DataStore_2 ds =DataStoreFactory.newDataStore(con, "select * from oa_code  where id=" + tableID );
ds.retrieve();

if( ds.getRowCount() == 0 )
{
throw new Exception("代码配置不存在");
}
tableName = ds.getString(0, "tablename");
codeName =  ds.getString(0, "name");
// The configuration row can exist before its physical table does, so the table is checked before
// any query runs against it.
if( ! FF.tableExists(con , tableName ) ){
  throw new Exception("代码表尚未创建");
}

int templateid = ds.getInt( 0 , "template_id");
String path = FF.getFlowDefineDir(request ,user.getUnit() , templateid );
ArrayList columnNameList = new ArrayList();
HashMap colName2Element = new HashMap();
// This fills colName2Element and columnNameList from the template at path. The returned map
// supplies the orderby, charset, tocharset and table-element entries read further down.
HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path ,con , colName2Element , columnNameList , "");


// The three tree columns are forced into the grid list even when the template omits them. They
// still need an element in colName2Element, or the loop skips them with an error.
if( !  columnNameList.contains("internalcode") ) columnNameList.add("internalcode");
if( ! columnNameList.contains("classcode"))  columnNameList.add("classcode");
if( ! columnNameList.contains("classname"))   columnNameList.add("classname");

HashMap  editStyleMap  = BillUtil.getEditStyleConfig( path ) ;
HashMap config = BillUtil.getConfig(path , tableName ,    columnNameList , editStyleMap ) ;

ColumnCount = columnNameList.size();

StringBuffer sb = new StringBuffer(1024);

StringBuffer sbLabel = new StringBuffer(1024);
StringBuffer sbWidth = new StringBuffer(1024);
StringBuffer sbAlign = new StringBuffer(1024);
StringBuffer sbEdit = new StringBuffer(1024);
StringBuffer sbSort = new StringBuffer(1024);
StringBuffer sbColor = new StringBuffer(1024);

ArrayList virtualColumnNameList = new ArrayList();

for( int i=0 ;i< ColumnCount ; i++ )
{
String col = (String) columnNameList.get(i);
Element colE = (Element)  colName2Element.get(col);
// An unknown column adds to errorInfo and is skipped entirely, so it gets no label, width or other
// setting.
if( colE  == null )
{
this.errorInfo += "列表显示中指定的" + col +"不存在";
FF.log("指定的"+col +"不存在");
continue;
}
// Only elements named column join the SELECT list; other element kinds still receive grid
// settings.
if( colE.getName().equals("column") )
{
  sb.append( col ).append(",");
}
sbLabel.append( colE.getAttributeValue("label", col)); 
sbWidth.append( BillUtil.calculateWidth( colE ) );
sbAlign.append( BillUtil.getAlign(col, config , BillUtil.autoAlign(colE) ));
sbEdit.append("ro");
sbSort.append( BillUtil.autoSort(col, colE , config ));
// Background colour alternates by list index: index 0 gets #f7f7f7, index 1 gets #ffffff, and so
// on.
if( i  % 2 == 0 )
{ 
sbColor.append("#f7f7f7");
}else
{
  sbColor.append("#ffffff");
}
if( i!= ColumnCount -1 )
{
 sbLabel.append( ",");
 sbWidth.append( ",");
 sbAlign.append( ",");
  sbEdit.append( ",");
  sbSort.append( ",");
  sbColor.append( ",");
}
}

columnLabels = sbLabel.toString();
columnWidths = sbWidth.toString();
columnAlighs = sbAlign.toString();
columnEdits = sbEdit.toString();
columnSorts = sbSort.toString();
columnColors = sbColor.toString();
// Removes the trailing comma left by the loop above.
sb.delete( sb.length() -1 , sb.length() ) ;

if( ! columnNameList.contains("id"))  sb.append(",id ");
String orderBy =  tableInfo.get("orderby").toString();

if(orderBy.equals("")) orderBy = "internalcode asc";

// For example, "internalcode asc, sortno desc" yields internalcode and sortno. Any of these not in
// the grid list is added to the SELECT so the ORDER BY can reference it.
String[] orderByCols = orderBy.split(",", 1000);
for( int oi=0;oi<orderByCols.length;oi++)
{
String t = orderByCols[oi].trim();
if( t.equals("") ) continue;
int p = t.indexOf(" ");
if( p >0 ) t = t.substring( 0 , p ).trim();
if( ! columnNameList.contains(t) )  sb.append( "," + t );
}
columns  = sb.toString();

String sql = " select  " +  columns + " from " + tableName;

tableInfo.get("primarykey").toString();
String sC = tableInfo.get("charset").toString();
String tC = tableInfo.get("tocharset").toString();
int timeout = DBF.getConnectMaximumActiveTime("");
ds = DataStoreFactory.newDataStore(con,sql + " order by " + orderBy, sC, tC, timeout);
LoadFlowFormConfig.createComputer( ds  , (Element)tableInfo.get("table-element") );

// With CountPerPage 50000, page 3 skips 100000 rows and fetches at most 50000.
ds.ignoreTopRow(( PageNo -1 ) * CountPerPage ) ;
ds.setOnceRetrieveCount( CountPerPage ) ;
String where = "";

if( keys.equals("")) 
{
if( pid.equals("") )
{
where = "   parentid='' or parentid is null ";
}else
{
where = "   parentid='" + pid.replace("'", "''") + "' ";
}
}else
{
where = buildWhere(con , keys ,tableName );
}
where = FF.appendWhere( where , " isleaf=1 " , "and") ;
ds.retrieve(  where );
dbRowCount  = ds.getDBRowCount();
// Integer division gives 100001 rows → 100000/50000+1 = 3 pages. Zero rows → -1/50000+1 = 1 page.
PageCount = ( dbRowCount - 1 ) / CountPerPage + 1;

// A requested page past the end is clamped to the last page and the query is rerun with the new
// offset.
if(PageNo  > PageCount )
{
PageNo = PageCount;
ds.ignoreTopRow(( PageNo -1 ) * CountPerPage ) ;
ds.retrieve(   where );
}
RowCount = ds.getRowCount();
dataScript = BillUtil.BuildDataScript(req ,user.getUnit() ,  ds ,  "mygrid", config ,  columnNameList , true );
String func = "  gotopage " ;
NavigateHTML = FF.BuildPageNavigateHTML2( PageNo, CountPerPage , PageCount , func );
}catch(Exception e){
e.printStackTrace();
}finally{
dbf.ReleaseConnection( con);
con = null;
}

}



public String buildWhere( Connection con , String keys , String table)
{
// Builds an OR of LIKE clauses, one per string column other than id, gguid and pid, with single
// quotes doubled. For example, O'Neil becomes like '%O''Neil%'. The data store here is used only
// for column metadata.
keys = Escape.unescape( keys );
DataStore_2 ds = DataStoreFactory.newDataStore(con,  "select * from " + table);
String where = "";
for( int i=0;i<ds.getColumnCount();i++)
{
String col = ds.getColumnName(i).toLowerCase();
FF.log(col);
// only string-typed columns (uniform data type 3) are searched
if( (ds.getColumnProperty(i).getUniformDataType() == 3) && !col.equals("id")  && !col.equals("gguid")  && !col.equals("pid") )
{
where = FF.appendWhere( where ,   col +"  like '%"+  keys.replace("'", "''") +"%'  " , "or" );
}
}
FF.log(where);
return where;
}

}
