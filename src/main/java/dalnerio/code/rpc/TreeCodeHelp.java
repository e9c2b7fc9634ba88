/*
 * Builds the HTML for the direct children of one node in a code tree table for a JSON RPC call.
 * The table name, the parent id and an optional Base32-encoded extra filter come from params. Rows
 * come back with inner nodes first, then by internalcode, and are rendered as checkbox lines for
 * leaves or expandable folder lines for inner nodes. The HTML is put under ZRPC.flatReturn. On
 * failure, success is set to false and the exception message is returned.
 */
package dalnerio.code.rpc;

import java.sql.Connection;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;
import jun.db.util.Base32Coder;
import jun.db.util.TimeMark;

import org.json.JSONObject;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.ZRPC;
import dalnerio.util.FF;

public class TreeCodeHelp extends ZRPC{
	public JSONObject  getChildrenCode(JSONObject params) {
		JSONObject  ret = new JSONObject("{success:true , message:''}");
		DBF dbf = DBF.getInstance();
		User.getUserFromRequest(request);
		Connection con = null;
		try {
			TimeMark tm = new TimeMark();
		    String table=params.getString("table","");
	    	String parentid=params.getString("parentid","");
	    	String codeWhere=params.getString("codewhere","");
	    	
			// The extra filter arrives Base32-encoded and is decoded into a raw SQL condition,
			// which is ANDed with the parent condition below.
			if (!(codeWhere.equals("")))  codeWhere = new String(Base32Coder.decode(codeWhere));

			con = dbf.getConnection();
			DataStore_2 ds = DataStoreFactory.newDataStore(con ,  "select  id , internalcode , classcode , classname  , isleaf   , haschild , hasleaf from   " +  table + "  order by isleaf asc, internalcode asc" );
			String where = codeWhere;
			// An empty parentid asks for root rows, whose parentid is either an empty string or
			// null.
			if( parentid.equals(""))
			    where = FF.appendWhere( where ,  "  parentid = ''  or  parentid is null " ,"and");
			else
				where = FF.appendWhere( where , "  parentid='" +parentid.replace("'", "''") +"'","and");

			ds.retrieve(where);
			tm.stamp("检索数据"); 

			StringBuffer sb = new StringBuffer();

			for( int i = 0 ; i< ds.getRowCount(); i++){
				// Leaf rows get a checkbox and a clickable name that both carry the row id for
				// selectitem on the page.
				if( ds.getInt( i, "isleaf") == 1 ) { // 叶节点来了
					sb.append("<img src='image/dot3_16.gif' align='absmiddle'>&nbsp;").append("<input type='checkbox' value='"  + ds.getString( i, "id") +  "'>" ).append( "[<font color=green>").append( ds.getString( i, "internalcode") ).append("</font>]") .append( "<span style='color:blue; cursor:hand;' onclick='selectitem( this);' value='"+ds.getString( i, "id") +"' >").append(ds.getString( i, "classname")  ).append("</span>").append(   "<br>"); 
				} else { //非叶子节点来了
					// An inner node shows haschild plus hasleaf as its child count; for example, 2
					// and 3 display [5]. Its plus icon carries the id so OpenOrClose can load the
					// next level.
					sb.append("<div ><div><img onclick='OpenOrClose( this);'  style='cursor:hand' value='"  + ds.getString( i, "id") + "'  src='image/plus.gif' align='absmiddle'>")
					            .append("<img src='image/folderclosed.gif' align='absmiddle'>&nbsp;[<font color=green>").append( ds.getString( i, "internalcode") ).append("</font>]" ) 
					            .append (ds.getString( i, "classname")).append( "<font color=gray>[").append(ds.getInt(i, "haschild")+  ds.getInt(i, "hasleaf")  ).append("]</font>")
					            .append("</div></div> ") ;
					
				}
			}
			 // With no rows, a placeholder line is returned instead of an empty string.
			 if(ds.getRowCount()==0) sb.append("<div>&nbsp;&nbsp;&nbsp;&nbsp;没有子项</div>");

			String s = sb.toString();
			tm.stamp("结束"+ ds.getRowCount());
			ret.put(ZRPC.flatReturn, s);

		} catch (Exception e) {
				ret.put("success", false);
				ret.put("message", e.getMessage());

		} finally {
			dbf.ReleaseConnection(con);
		}
		
		return ret;
 
	}
  
	

}
