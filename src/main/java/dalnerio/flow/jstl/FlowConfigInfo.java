/*
 * Loads one oa_flow row chosen by the request's "id" parameter for display in an edit form, and
 * provides static helpers that render the flow-type hierarchy. If no row matches, a blank row with
 * default values is inserted so that groupInfo is still a map. The row's template_name and
 * template_type are filled from document templates when ttype is 1, or from workbook templates
 * when ttype is 2. groupPath is the slash-separated path of the row's typeid. Any exception is
 * ignored, leaving the fields unset.
 */
package dalnerio.flow.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class FlowConfigInfo 
{
	private User user;
	private HttpServletRequest request ;
	
	public int groupID ;
	public HashMap groupInfo ;
	
	public String groupPath ;
	
	/**
	 *  获取表中已经存的数据以便显示
	 */
	public FlowConfigInfo(HttpServletRequest req)
	{
		this.request = req;
		this.user = User.getUserFromRequest(request);
		this.groupID = FF.GetIntFromRequest(request, "id",0) ;
		DBF dbf = DBF.getInstance();
		Connection con = null;
		try
		{
			con = dbf.getConnection();
			//以id查询流程的信息
			DataStore_2 ds = DataStoreFactory.newDataStore(con,
					"select  oa_flow.*  , ''   as template_name   , " +
					" ''  as   template_type    from oa_flow   where    id=" + String.valueOf(this.groupID)
					);
			ds.retrieve();
			if ( ds.getRowCount()==0 )
			{
				// The blank row stands for a new flow: id and pid 0, empty name and code, not
				// public, header shown.
				ds.insertRow(0);
				ds.setValue(0,"id", 0.0 );
				ds.setValue(0,"pid", 0.0 );
				ds.setValue(0,"name","" );
				ds.setValue(0,"code","" );
				ds.setValue(0,"viewpublic", 0.0 );
				ds.setValue(0,"showheader", 1.0 );
			}
			
			DataStore_2 dsDocTemplate = DataStoreFactory.newDataStore(con,
					"select   id, name ,type_ from  oa_document_template "  );
			dsDocTemplate.retrieve() ;
			
			DataStore_2 dsWorkBookTemplate = DataStoreFactory.newDataStore(con,
					"select   id, name from  oa_workbook_template "  );
			dsWorkBookTemplate.retrieve() ;
			for ( int i=0 ;i<ds.getRowCount() ;i++)
			{
				int ttype = ds.getInt(i,"ttype"); 
				int templateid = ds.getInt(i,"template_id"); 
				
				if ( ttype==1 )
				{
					// find evaluates the expression over rows 0 to 999999 and returns a negative
					// index when no row matches. In that case the placeholders stay empty.
					int fr = dsDocTemplate.find( " id==" + templateid , 0 , 999999); 
					if ( fr>=0 ) {
						ds.setValue(i,"template_name", dsDocTemplate.getString(fr,"name"));
						ds.setValue(i,"template_type", dsDocTemplate.getString(fr,"type_"));
					}
				}
				if ( ttype==2 )
				{
					int fr = dsWorkBookTemplate.find( " id==" + templateid , 0 , 999999); 
					if ( fr>=0 ) {
						ds.setValue(i,"template_name", dsWorkBookTemplate.getString(fr,"name"));
						// Workbook templates have no type column, so their type is always
						// "database".
						ds.setValue(i,"template_type", "database");
					}
				}
				
			}
			
			ArrayList ret = ds.getData();	
			this.groupInfo = (HashMap) ret.get(0);
			
			// A typeid of 0 yields "/".
			this.groupPath = GetPath(ds.getInt(0,"typeid"),con);
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			dbf.ReleaseConnection(con) ;
		}
		
	}
	
	
	
	/**
	 * Returns "/" for id 0 and "" when the id has no row. Otherwise it prepends the parent's path
	 * recursively until it reaches a type whose pid is 0. For example, type B with parent A, where
	 * A has pid 0, gives "/A/B".
	 */
	public static String GetPath(int id ,Connection con)
	{
		if ( id==0) return "/";
		DataStore_2 ds = DataStoreFactory.newDataStore(con,
				"select id, pid , name  from oa_flowtype   where id=" + String.valueOf(id)) ;
		ds.retrieve();
		if ( ds.getRowCount()==0) return "";
		if ( ds.getInt(0,"pid")!=0)  {
			
			return GetPath(ds.getInt(0,"pid"),con) + "/" + ds.getString(0,"name") ;
		}
		else  
		{
			return "/" + ds.getString(0,"name") ;
		}
		
	}
	

	
	
	/**
	 * 制作下拉树
	 */
	public static String  BuildGroupTreeHTML(Connection con) {
    // The leading value-0 entry stands for "no category" and matches GetPath's "/" for id 0.
    String html="<option value=\"0\">无类别</option>\n"
		    + BuildGroupTreetHTML( 0,0,"&nbsp;",con);
		return html;
	} 
	
	/**
	 * Emits each child of pid, ordered by the no column, followed at once by its own subtree, with
	 * preLine carrying the indentation. The last child gets └ and passes spaces down, while
	 * earlier children get ├ and pass │ down. For example, roots X and Y, with Z under Y, give
	 * &nbsp;├&nbsp;X, then &nbsp;└&nbsp;Y, then &nbsp;&nbsp;&nbsp;└&nbsp;Z.
	 */
	public static String BuildGroupTreetHTML(int pid, int level, String preLine,Connection con  ) 
	{
	  DataStore_2 ds = DataStoreFactory.newDataStore(con,
			  "select   id, name  from oa_flowtype   where  pid="+ String.valueOf(pid) + " order by no  asc"
			  ) ;
	  ds.retrieve();
	  
	  StringBuffer html = new StringBuffer(1024);
	  String line;
	  String subLine;
	  int n = ds.getRowCount();
	  for (int i = 0; i < n; ++i) 
	  {
		int id = ds.getInt(i,"id") ; 
	    line = "├&nbsp;";
	    subLine = "│&nbsp;";
       
        	if (i == n - 1) {
	        line = "└&nbsp;";
	        subLine = "&nbsp;&nbsp;";
        	}
   
        	html.append( "<option value=\"" + String.valueOf(id) + "\">" + preLine + line +  escapeHtml(ds.getString(i,"name")) + "</option>\n" ) ;
	    html.append(  BuildGroupTreetHTML(id, level + 1, preLine+subLine,con));
	  }
	  	return html.toString() ;
	}

	/**
	 * Returns null for null. Otherwise it replaces & < > " and ' with entities, so a type name
	 * cannot break out of the option text.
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

}
