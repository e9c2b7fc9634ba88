/*
 * Builds the pieces of a search screen for one bill: an HTML option list of searchable columns,
 * and the source of a JavaScript function getColType(col) that returns the value-input markup for
 * a column. The constructor picks the oa_bill_flow row for the bill type and takes its column
 * list. It then resolves each column through the template's column definitions and edit style
 * config, building both strings in one pass. Any exception is logged, and both strings stay empty.
 */
package dalnerio.bill.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import org.kxml.kdom.Element;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.bill.engine.BillUtil;
import dalnerio.flow.sollevex.LoadFlowFormConfig;
import dalnerio.util.FF;

public class BillSearchDefine {
	private User user;
	private HttpServletRequest request;
	public int billID;
	public String billName;
	public String tableName;
	public String columns = "";
	public String dsn = "";

	public int templateid = 0;
	/**
	 * Concatenated option elements, one per column defined by a column element, with labels passed
	 * through SafeHTMLSource.
	 */
	public String ColumnSelect = ""; 
	public String ColumnTypeScript = ""; 
	
	public BillSearchDefine( HttpServletRequest req ){
		request = req;
		user = User.getUserFromRequest(req);
		
		billID = FF.GetIntFromRequest(req, "id", 0);
		String billType  = FF.GetStringFromRequest(req, "billtype", "");
		
		
		DBF dbf = DBF.getInstance();
		Connection con = null ;
		Connection billCon = null ;

		try {
			con = dbf.getConnection();
			
			
			DataStore_2 ds_billTypeInfo = DataStoreFactory.newDataStore(con, "select * from  oa_bill_flow where billid=" + billID);
			// An empty bill type and the literal -999999 both select the billtype=-999999 row;
			// other values must parse as integers.
			if (!billType.equals("") && !billType.equals(String.valueOf(-999999) ))
				ds_billTypeInfo.retrieve(" billtype=" + Integer.parseInt(billType.trim()));
			else
				ds_billTypeInfo.retrieve(" billtype=-999999");

			DataStore_2 ds = DataStoreFactory.newDataStore(con, "select  *    from oa_bill    where  id=" +String.valueOf( billID) );
			ds.retrieve();
			
			billName = ds.getString(0 , "name"  );
			this.templateid = ds.getInt(0 ,  "template_id");
			
			String path = FF.getFlowDefineDir(request ,  user.getUnit() ,  this.templateid );


			ArrayList columnNameList = new ArrayList();
			HashMap colName2Element = new HashMap();

			// The column list string from the first bill-flow row decides which columns appear and
			// in what order; tableInfo supplies the table name and the connection name.
			HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path, con, colName2Element,
					columnNameList, ds_billTypeInfo.getString(0 , "columnlist"));
			tableName = tableInfo.get("tablename").toString();
			
			StringBuffer sb = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();

			sb2.append(" function  getColType( col )\n{\n");
			
			int ColumnCount = columnNameList.size();
			String dsn = tableInfo.get("connection").toString();
			// A second connection is opened on the bill's own data source name.
			billCon = dbf.getConnection(dsn);

			ds = DataStoreFactory.newDataStore(billCon, "select * from "
					+ tableName);

			HashMap editStyleMap = BillUtil.getEditStyleConfig(path);
			HashMap config = BillUtil.getConfig(path, tableName, columnNameList,
					editStyleMap);

			HashMap ddlbMap = new HashMap();
			
			
			for (int i = 0; i < ColumnCount; i++) {
				String col = (String) columnNameList.get(i);


				Element colE = (Element) colName2Element
						.get(col);
				// Names without a definition are logged and skipped; definitions whose element is
				// not named column are skipped without a log entry.
				if (colE == null) {
					FF.log("指定的" + col + "不存在");
				} else if (colE.getName().equals("column")) {
					Element e = (Element) config.get(col);
					String et = "normal";
					// Without config the type stays normal; with config but no edittype attribute
					// it becomes empty. Both leave html empty, so getColType returns '' for that
					// column.
					if (e != null)
						et = e.getAttributeValue("edittype", "");
					String html = "";
					
					
					if( et.equalsIgnoreCase("numeric" )){
					}
					
					if( et.equalsIgnoreCase("datetime" )){
						// Date columns return the literal $date instead of markup.
						html = "$date";
					}

					if ( et.equalsIgnoreCase("checkbox" ) ) {
						String CheckOnValue = e.getAttributeValue(
								"check-on-value", "");
						String CheckOffValue = e.getAttributeValue(
								"check-off-value", "");
						String CheckBoxTipText = e.getAttributeValue(
								"checkbox-tip-text", "");
						html = "<select  class=valueselect  ><optional value=\""
								+ CheckOnValue + "\" >" + CheckBoxTipText + "</optional>"
								+ "<optional value=\"" + CheckOffValue
								+ "\" >否</optional></select>";
					}
					if (et.equalsIgnoreCase("ddlb") ) {
						String editstyle = e.getAttributeValue("editstyle", "");
						LinkedHashMap map = null;
						// Drop-down values are loaded once per edit style name and reused for
						// later columns with the same style.
						if ( ddlbMap.containsKey(editstyle ) ) {
							map = (LinkedHashMap) ddlbMap.get(editstyle);
						} else {
							try {
								if ( editstyle.equals("selfvalue") || editstyle.equals("自己的值") ) {
									map = LoadFlowFormConfig.getSelfValueDDLBMap("", tableName, col);
								} else {
									map = new LinkedHashMap();
									LoadFlowFormConfig.getDDLBMap(request, user
											.getUnit(), editstyle, map, null);
								}
								ddlbMap.put(editstyle, map);
							} catch (Exception e1) {
							}
						}
						
						StringBuffer tsb = new StringBuffer( 1024 );
						// Quotes are written as backslash-quote because this markup ends up inside
						// a single-quoted JavaScript string in getColType. Picking the
						// manual-entry option replaces the select with a plain text input.
						tsb.append("<select onchange=\"if(this.value==\\'wise_search_input_select_value\\') this.outerHTML=\\'<input type=text>\\' ;\"   class=valueselect  >" );
						tsb.append("<option value=\"wise_search_input_select_value\" >******手工输入******</option>");
						Iterator it = map.keySet().iterator();
			            while( it.hasNext() )
			            {
			                String name = (String)it.next();
			                String showname = (String)map.get(name);
			                tsb.append("<option value=\"" + name + "\" >" + showname + "</option>");
			            }
			            tsb.append("</select>");
			            html = tsb.toString();
					}

					// Adds one branch per column, e.g. for a datetime column named amount: if (
					// col=='amount') return '$date' ;
					sb2.append( "  if ( col=='" + col + "') return   '" + html + "' ;\n" );
					

				
					
					
					String label = colE.getAttributeValue("label", col );
					
					
					label = FF.SafeHTMLSource(request, label, true);
					sb.append("<option value=\"" + col + "\">" + label
							+ "</option>");
					
				}

			}
			ddlbMap = null;
			
			this.ColumnSelect = sb.toString();
			
			
			// The closing brace is appended after the loop, so the function is complete even when
			// no column qualifies.
			sb2.append( "}\n" );		
			
			
			
			this.ColumnTypeScript =  sb2.toString();

		} catch (Exception e) {
			FF.log(e.getMessage());
			return;
		} finally {
			dbf.ReleaseConnection(con);
			// Both connections are released whether or not building succeeded.
			dbf.ReleaseConnection(billCon);
		}
	}
}
