/*
 * Builds two strings for a flow's condition-search page from the request's "id" parameter: an HTML
 * option list of the flow's form columns, and the source of a JavaScript function getColType that
 * returns the value editor for a column. The constructor reads the flow's name and template id,
 * resolves the form definition directory, and loads the column elements and edit-type config
 * through BillUtil. It then walks the columns once, filling both buffers. The default connection
 * and the bill table's own connection are released in finally. On an exception the message is
 * logged, and ColumnSelect and ColumnTypeScript keep their empty defaults.
 */
package dalnerio.flow.jstl;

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

public class FlowConditionSearchDefine 
{
	private User user;
	private HttpServletRequest request ;
	
	public int flowID ;
	public String flowName ;
	public String tableName ;

	/**
	 * Empty-string defaults let a page read these fields even when the constructor failed before
	 * assigning them.
	 */
	public String columns ="";
	public String dsn ="";
	public int templateid=0;
	public String ColumnSelect="";
	public String ColumnTypeScript="";
	 
	
	public FlowConditionSearchDefine(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(request);
		this.flowID = FF.GetIntFromRequest(request, "id",0) ;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		Connection billCon = null;
		try
		{
			con = dbf.getConnection();
			//获取流程信息
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  id , name , template_id     from oa_flow    where  id=" + String.valueOf(this.flowID));
			ds.retrieve();
			flowName = ds.getString(0,"name");
			templateid = ds.getInt(0,"template_id");
			String path = FF.getFlowDefineDir(request, user.getUnit(),templateid) ;
		    ArrayList columnNameList = new ArrayList();
		    HashMap colName2Element = new HashMap();
		    
		    // colName2Element and columnNameList are filled in place as out-parameters. The
		    // returned map supplies the "tablename" and "connection" entries read below.
		    HashMap tableInfo = BillUtil.getColumnListAndTableInfo(path, con , colName2Element , columnNameList,"");
		   
		    this.tableName=tableInfo.get("tablename").toString() ;

		    StringBuffer optionBuilder = new StringBuffer();
		    StringBuffer scriptBuilder = new StringBuffer();
		   
		   

		    scriptBuilder.append( " function  getColType( col )\n{\n" );
 
		    int ColumnCount = columnNameList.size();
		    
		    
		    String dsn=tableInfo.get("connection").toString() ;
		    // The bill table may live in a different data source, named by the form definition's
		    // "connection" entry.
		    billCon  = dbf.getConnection(dsn);

		    ds = DataStoreFactory.newDataStore(billCon, "select * from "+ tableName);
		    HashMap editStyleMap = BillUtil.getEditStyleConfig( path );
		    HashMap config = BillUtil.getConfig( path, tableName, columnNameList, editStyleMap );
		    
		    HashMap ddlbMap = new HashMap ();
		    // Columns run in columnNameList order. A name with no element is logged and skipped,
		    // and an element whose tag is not "column" is skipped too, so such entries appear in
		    // neither output.
		    for ( int i = 0; i < ColumnCount; i++ )
		    {
		      String col = (String)columnNameList.get(i);
		      Element colE = (Element)colName2Element.get(col);
		      if (colE == null)
		      {
		    	  FF.log("指定的"+ col + "不存在");
		    	  continue;
		      }
		      if ( colE.getName().equals("column") == false ) continue;

		      Element e = (Element)config.get(col);
		      // et stays "normal" only when the column has no config element. This means the
		      // checkbox and ddlb branches below only run with e set. A config element without an
		      // edittype attribute gives "", which, like "normal", leaves html empty.
		      String et="normal";
		      if ( e != null ) et= e.getAttributeValue("edittype", "");  
		      String html = ""; 
		      /* 根据字段不同的数据类型，返回相应的编辑框的HTML源代码 */
		      if ( et.equalsIgnoreCase("numeric") ) {}
		      
		      // "$date" is a marker returned to the page script in place of HTML markup.
		      if ( et.equalsIgnoreCase("datetime") ) 
		    	  html = "$date";
		      
		      if ( et.equalsIgnoreCase("checkbox") )  
		      {
		    	  String CheckOnValue = e.getAttributeValue("check-on-value", "");
		    	  String CheckOffValue = e.getAttributeValue("check-off-value", "");
		    	  String CheckBoxTipText= e.getAttributeValue("checkbox-tip-text", "");

		    	  html= "<select  class=valueselect  >"
		    	  +  "<optional value=\"" + escapeHtml(CheckOnValue)+"\" >" + escapeHtml(CheckBoxTipText) + "</optional>" 
		    	  +  "<optional value=\"" + escapeHtml(CheckOffValue)+"\" >否</optional>" 
		    	  +"</select>" ;
		      }
		      if ( et.equalsIgnoreCase("ddlb") )
		      {
		        String editstyle = e.getAttributeValue("editstyle", "");
		        LinkedHashMap map = null;
		        // ddlbMap caches lists by editstyle for this call only, so columns sharing a style
		        // load the list once.
		        if (ddlbMap.containsKey(editstyle)) {
		          map = (LinkedHashMap)ddlbMap.get(editstyle);
		        }
		        else {
		          try
		          {
		            // The "selfvalue" style and its Chinese alias both build the list from values
		            // of this column in tableName.
		            if ((editstyle.equals("selfvalue")) || (editstyle.equals("自己的值")))
		              map = LoadFlowFormConfig.getSelfValueDDLBMap("", tableName, col);
		            else
		            {
		              map = new LinkedHashMap();
		              LoadFlowFormConfig.getDDLBMap(request, user.getUnit(), 
		                editstyle, map, null);
		            }
		            ddlbMap.put(editstyle, map);
		          }
		          catch (Exception ex) {
		          }
		        }
		        StringBuffer selectBuilder = new StringBuffer(1024);
		        selectBuilder.append("<select    class=valueselect  >");
		        Iterator it = map.keySet().iterator();
		        while (it.hasNext()) {
		          String name = (String)it.next();
		          String showname = (String)map.get(name);
		          selectBuilder.append("<option value=\"" + escapeHtml(name) + "\" >" + escapeHtml(showname) + "</option>");
		        }
		        selectBuilder.append("</select>");
		        html = selectBuilder.toString();    
		      }
		      // Emits one if-line per column. For example, column a'b with html $date becomes: if
		      // ( col=='a\'b') return '$date' ; A column not listed falls through, and getColType
		      // returns undefined.
		      scriptBuilder.append("  if ( col=='" + escapeScriptString(col) + "') return   '" + escapeScriptString(html)+"' ;\n" );

		      String label = colE.getAttributeValue("label", col);
		      // The label falls back to the column name when the element has no label attribute.
		      label = FF.SafeHTMLSource( request, label , true) ;
		      optionBuilder.append("<option value=\""+col+"\">"+label+"</option>");
		    }
		    ddlbMap = null;
		    this.ColumnSelect = optionBuilder.toString() ;
		    scriptBuilder.append("}\n");
		    this.ColumnTypeScript = scriptBuilder.toString();
		     
		}
		catch(Exception e)
		{
			FF.log(e.getMessage()) ;
		}
		finally
		{
			dbf.ReleaseConnection(con) ;
			dbf.ReleaseConnection(billCon) ;
		}

		
		
	}

	/**
	 * Returns null for null. Escapes the five characters that would end a double-quoted attribute
	 * or open markup, for example a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return s;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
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

	/**
	 * Escapes backslash, single quote, CR and LF so the text fits inside a single-quoted script
	 * literal. It also writes '<' as \x3C, so x</y becomes x\x3C/y and no closing script tag
	 * appears in the page. Null is returned unchanged.
	 */
	private static String escapeScriptString(String s)
	{
		if (s == null) return s;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\x3C"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
