/*
 * Loads the oa_code row named by the request's "id" parameter and exposes it to a page as public
 * fields: the row map, its template id, the slash-separated path of its category, and HTML option
 * elements for a category picker. The constructor opens one pooled connection, passes it to the
 * static helpers GetPath and BuildGroupTreeHTML, and releases it in finally. Exceptions are
 * swallowed, so fields after a failing step keep their defaults.
 */
package dalnerio.code.jstl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DataStore_2;
import jun.db.impl.DataStoreFactory;

import dalnerio.DBF;
import dalnerio.User;
import dalnerio.util.FF;

public class CodeConfigInfo
{
 private User user;
 private HttpServletRequest request;
 
 public int groupID;
 public HashMap groupInfo;
 public String groupPath;
 public String groupTreeHTML;
 public int templateid=0;
 
	public CodeConfigInfo(HttpServletRequest req)
		{
		request=req;		
	    user=User.getUserFromRequest(request);
		groupID=FF.GetIntFromRequest(request,"id",0);		
		DBF dbf = DBF.getInstance();
		Connection con=null;		
		try
		{
	    con = dbf.getConnection();		
	    String sql="select  *    from oa_code    where  id="+String.valueOf(groupID);
	    DataStore_2 ds=DataStoreFactory.newDataStore (con,sql);
	    ds.retrieve();	  
	    // When no row matches, a blank row is inserted into the data store at index 0 so the row-0
	    // reads below still have a row to use.
	    if(ds.getRowCount()==0)
	    	{
	    	ds.insertRow(0);
	    	ds.setValue(0,"id",0D);
	    	ds.setValue(0,"pid",0D);
	    	ds.setValue(0,"name","");	    	
	    	ds.setValue(0,"template_id","0");	    	
	    	}	    
	    this.templateid=ds.getInt(0,"template_id");	        
	    ArrayList ret=ds.getData();
	    this.groupInfo=(HashMap)ret.get(0);
	    this.groupPath=GetPath(ds.getInt(0,"typeid"),con);	    
	    this.groupTreeHTML=BuildGroupTreeHTML(ds.getInt(0,"typeid"),con);			    	
		} catch (Exception e) { }
		finally { dbf.ReleaseConnection(con); }
		}
	
	/**
	 * Recurses from the given oa_codetype id up through its pid links and joins the names from the
	 * root down. For example, id 5 named "b" with parent 2 named "a" (pid 0) gives "/a/b". Id 0
	 * yields "/". An id with no row yields "", so a broken parent link drops the segments above
	 * it.
	 */
	public static String GetPath(int id,Connection con)
	{
		if(id==0) return "/";
		String sql="select id, pid , name  from oa_codetype   where id="+String.valueOf(id);
	    DataStore_2 ds=DataStoreFactory.newDataStore (con,sql);
	    ds.retrieve();	
	    if(ds.getRowCount()==0) return "";
	    if(ds.getInt(0,"pid")!=0)
	    return GetPath(ds.getInt(0,"pid"),con)+"/"+ds.getString(0,"name");
	    else
	    return "/"+ds.getString(0,"name");
	    
	}
	
	
	/**
	 * Emits a first option with value 0, then the whole category tree starting from the roots (pid
	 * 0).
	 */
	public static String BuildGroupTreeHTML(int exceptID,Connection con)
	{	
		StringBuilder html=new StringBuilder();
		html.append("<option value=\"0\">无类别</option>\n");			
		html.append(BuildGroupTreetHTML(0,0,"&nbsp;",con));
		return html.toString();
	}
	
	/**
	 * Works depth-first with one query per node, reading its children in "no" order. Each child
	 * becomes an option labelled with preLine plus a branch glyph, followed by its own subtree
	 * with preLine extended. The last child gets the corner glyph, and its descendants get blank
	 * padding instead of the vertical bar, so the guide line ends under the last branch.
	 */
	public static String BuildGroupTreetHTML(int pid,int level,String preLine,Connection con)
	{		
		String sql="select   id, name  from oa_codetype   where  pid="+String.valueOf(pid)+" order by no  asc";
		DataStore_2 ds=DataStoreFactory.newDataStore (con,sql);
	    ds.retrieve();
	    StringBuffer html=new StringBuffer(1024);
	    int n=ds.getRowCount();
	    for(int i=0;i<n;i++)
	    {
	    	int id=ds.getInt(i,"id");
	    	String line="├&nbsp;";
	    	String subLine="│&nbsp;";
	    	if(i==n-1) { line="└&nbsp;";subLine="&nbsp;&nbsp;"; }	    	
	    		html.append("<option value=\"" + String.valueOf(id) + "\">"+ preLine +line+ds.getString(i,"name")+"</option>\n");	    		
	    	html.append(BuildGroupTreetHTML(id,level+1,preLine+subLine,con));
	    }		    
	    return html.toString();
	}
	
	
}
